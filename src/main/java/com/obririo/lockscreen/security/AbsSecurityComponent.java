/*
 * Base class for the input views, such as the pattern grid, that pass passwords to their host
 * through ISecurityComponentCallback. Each request is tagged with the mode the view was built for,
 * and the register flag tells the subclass whether input sets a password or checks one.
 */
package com.obririo.lockscreen.security;

import android.content.Context;
import android.view.View;

abstract class AbsSecurityComponent extends View {

    protected SecurityMode mMode;
    protected boolean mIsRegisterMode;
    protected ISecurityComponentCallback mCallback;

    interface ISecurityComponentCallback {
        // change view's notification
        public void onNotificationChanged(boolean isTemp, String text);

        public void setupPassword(SecurityMode mode, String password);

        public boolean verifyPassword(SecurityMode mode, String password);

        public void onResult(boolean result);
    }

    public AbsSecurityComponent(Context context, SecurityMode mode, ISecurityComponentCallback callback) {
        super(context);
        mMode = mode;
        mCallback = callback;
    }

    public void setRegisterMode(boolean mode) {
        mIsRegisterMode = mode;
    }

    /**
     * Both helpers pass mMode, so a component only stores or checks passwords for its own mode.
     */
    protected void savePassword(String password) {
        mCallback.setupPassword(mMode, password);
    }

    protected boolean verifyPassword(String password) {
        return mCallback.verifyPassword(mMode, password);
    }
}
