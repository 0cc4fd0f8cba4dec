/*
 * Keeps the running Application in a static field, set in onCreate, together with the signed-in
 * Account, so code without a Context can reach both.
 */
package common.app;

import android.app.Application;

import common.app.lg4e.entity.Account;

public class AppApplication extends Application {
    private static AppApplication sInstance;
    private Account mAccount;

    /**
     * Null until onCreate has run, and callers such as SpUtil do not check.
     */
    public static AppApplication getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
    }

    public Account getAccount() {
        return mAccount;
    }

    /** Sign-in, not part of this project, hands the account over here. */
    public void setAccount(Account account) {
        mAccount = account;
    }
}
