/*
 * Base subscriber for one-shot requests: subclasses handle each item in dealData and may override
 * dealError, which by default only logs. When built with a view, onStart opens a ProgressDialog on
 * that view's Activity, and onComplete dismisses it; onError also goes through onComplete.
 */
package common.app.im.base;

import android.app.ProgressDialog;

import common.app.utils.LogUtil;

import io.reactivex.subscribers.DisposableSubscriber;

/** Built with a view and a message, it shows a loading dialog until the answer arrives. */
public abstract class NextSubscriber<T> extends DisposableSubscriber<T> {
    private BaseView mView;
    private String mMessage;
    private ProgressDialog mDialog;

    public NextSubscriber() {
    }

    public NextSubscriber(BaseView view, String message) {
        mView = view;
        mMessage = message;
    }

    public abstract void dealData(T t);

    protected void dealError(Throwable t) {
        LogUtil.d("NextSubscriber", String.valueOf(t));
    }

    @Override
    protected void onStart() {
        // With the no-argument constructor mView is null, so no dialog opens and onComplete has
        // nothing to dismiss.
        if (mView != null)
            mDialog = ProgressDialog.show(mView.getActivity(), null, mMessage);
        super.onStart();
    }

    @Override
    public void onNext(T t) {
        dealData(t);
    }

    @Override
    public void onError(Throwable t) {
        // The dialog closes before dealError runs, so error handling starts with the loading
        // dialog already gone.
        onComplete();
        dealError(t);
    }

    @Override
    public void onComplete() {
        if (mDialog != null)
            mDialog.dismiss();
    }
}
