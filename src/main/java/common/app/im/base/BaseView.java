/*
 * Minimal view contract through which presenters and subscribers reach an Activity and a Context.
 */
package common.app.im.base;

import android.app.Activity;
import android.content.Context;

public interface BaseView {
    Activity getActivity();

    Context getContext();
}
