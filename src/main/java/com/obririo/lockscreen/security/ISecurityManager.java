/*
 * Contract for reading the stored lock mode, building a password-entry view for a mode, and
 * starting a verify screen that reports back through IVerifyCallback.
 */
package com.obririo.lockscreen.security;

public interface ISecurityManager {
    public static interface IVerifyCallback {
        public void passed();
        public void canceled();
    }

    public SecurityMode getSecurityMode();

    public boolean isSecure();

    public SecurityView getSecurityView(SecurityMode mode, SecurityView.ISecurityViewCallback callback);

    public void showVerifyActivity(IVerifyCallback callback);
}
