/*
 * Screen for registering a password. It shows the entry view in register mode and closes with
 * RESULT_OK once the view reports success.
 */
package com.obririo.lockscreen.security;

import android.content.Intent;
import android.os.Bundle;

import com.obririo.lockscreen.R;

public class SecuritySetupActivity extends AbsSecurityActivity {

    public static final String EXTRA_MODE = "SECURITY_MODE";

    private SecurityMode mRequestMode = null;

    @Override
    protected int getTitleId() {
        return R.string.unlock_pattern_register;
    }

    @Override
    protected SecurityView getSecurityView(SecurityMode mode) {
        // Register mode is passed down to the input component, and the prompt comes from the
        // pattern strings.
        SecurityView view = mSecurityManager.getSecurityView(mode, mCallback);
        view.setNotification(R.string.unlock_pattern_draw);
        view.setRegisterMode(true);
        return view;
    }

    private SecurityView.ISecurityViewCallback mCallback = new SecurityView.ISecurityViewCallback() {
        @Override
        public void onResult(boolean result) {
            // A false result is ignored, which leaves the screen open for another attempt.
            if (result) {
                SecuritySetupActivity.this.setResult(RESULT_OK);
                finish();
            }
        }
    };

    @Override
    protected void handleIntent(Intent data) {
        if (data != null) {
            Bundle extra = data.getExtras();
            if (extra != null) {
                // getInt returns 0 for a missing key, so extras without a mode request None.
                int modeIndex = extra.getInt(EXTRA_MODE);
                mRequestMode = SecurityMode.valueOf(modeIndex);
            }
        }
    }

    @Override
    protected SecurityMode getRequestSecurityMode() {
        // The stored mode is used only when the intent had no extras at all.
        return mRequestMode != null ? mRequestMode : mSecurityManager.getSecurityMode();
    }

    @Override
    protected void handleCancel() {
        // do nothing
    }
}
