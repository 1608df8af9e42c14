/*
 * Screen under the action bar that checks the current password and can remove the lock after a
 * correct entry. Success sends MSG_VERIFY_OKAY, sets RESULT_OK and finishes. The home button sends
 * MSG_VERIFY_CANCEL through handleCancel, then the base class finishes with RESULT_CANCELED.
 */
package com.obririo.lockscreen.security;

import android.content.Intent;
import android.os.Bundle;

import com.obririo.lockscreen.LockScreenApplication;
import com.obririo.lockscreen.MessageDefinition;
import com.obririo.lockscreen.R;

public class SecurityVerifyActivity extends AbsSecurityActivity {

    public static final String EXTRA_CLEAR = "CLEAR_PASSWORD";

    /**
     * Set from the CLEAR_PASSWORD extra. getBoolean gives false when the key is absent.
     */
    private boolean mClearPassword = false;

    @Override
    protected int getTitleId() {
        return R.string.unlock_pattern_current;
    }

    @Override
    protected SecurityView getSecurityView(SecurityMode mode) {
        SecurityView view = mSecurityManager.getSecurityView(mode, mCallback);
        view.setNotification(R.string.unlock_pattern_draw);
        view.setRegisterMode(false);
        return view;
    }

    private SecurityView.ISecurityViewCallback mCallback = new SecurityView.ISecurityViewCallback() {
        @Override
        public void onResult(boolean result) {
            if (result) {
                if (mClearPassword) {
                    // Saving mode None with an empty password turns the lock off before the okay
                    // message goes out.
                    mSecurityManager.setupPassword(SecurityMode.None, "");
                }
                okay();
                SecurityVerifyActivity.this.setResult(RESULT_OK);
                finish();
            }
        }
    };

    @Override
    protected void handleIntent(Intent data) {
        if (data != null) {
            Bundle extra = data.getExtras();
            if (extra != null) {
                mClearPassword = extra.getBoolean(EXTRA_CLEAR);
            }
        }
    }

    @Override
    protected SecurityMode getRequestSecurityMode() {
        // This is always the stored mode, so a caller can't ask to verify a different one.
        return mSecurityManager.getSecurityMode();
    }

    private void cancel() {
        LockScreenApplication.sendMessage(this, MessageDefinition.MSG_VERIFY_CANCEL, null);
    }

    private void okay() {
        LockScreenApplication.sendMessage(this, MessageDefinition.MSG_VERIFY_OKAY, null);
    }

    @Override
    protected void handleCancel() {
        this.cancel();
    }
}
