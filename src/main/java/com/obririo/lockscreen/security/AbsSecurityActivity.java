/*
 * Base class for the security screens that show one SecurityView under a styled action bar.
 * onCreate gets the application's SecurityManager and lets the subclass read its intent. It then
 * picks the mode, which is the subclass's request or else the stored mode, builds the subclass's
 * view and adds it to the host. The action bar home button runs the subclass's handleCancel, then
 * finishes with RESULT_CANCELED.
 */
package com.obririo.lockscreen.security;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.obririo.lockscreen.LockScreenApplication;
import com.obririo.lockscreen.R;
import com.obririo.lockscreen.activity.SettingsActionBarHelper;

abstract class AbsSecurityActivity extends Activity {

    protected LockScreenApplication mApplication;
    protected SecurityManager mSecurityManager;
    protected SecurityMode mMode;
    protected SecurityView mContentView;
    protected SecurityHostView mHost;
    protected boolean mIsRegisterMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mApplication = (LockScreenApplication) getApplication();
        mSecurityManager = mApplication.getSecurityManager();
        this.setContentView(R.layout.base_security_activity);
        mHost = (SecurityHostView) findViewById(R.id.security_host_view);

        // This must run before getRequestSecurityMode, because subclasses read their requested
        // mode or flags from the intent here.
        handleIntent(getIntent());

        mMode = getRequestSecurityMode();
        if (mMode == null) {
            mMode = mSecurityManager.getSecurityMode();
        }

        setupActionBar();

        // If the subclass returns null, the activity finishes at once instead of showing an empty
        // host.
        mContentView = getSecurityView(mMode);
        if (mContentView != null) {
            Resources res = getResources();
            DisplayMetrics dm = res.getDisplayMetrics();
            int height = dm.heightPixels;
            int width = dm.widthPixels;
            // The view is 100 pixels smaller than the display on each axis, so a 1080 by 1920
            // display gives a centered 980 by 1820 view.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width - 100, height - 100);
            lp.gravity = Gravity.CENTER;
            mHost.addView(mContentView, lp);
            mContentView.invalidate();
        } else {
            finish();
        }
    }

    private void setupActionBar() {
        SettingsActionBarHelper.setActionbarBacground(this, getResources().getColor(R.color.regist_actionbar_bg));
        SettingsActionBarHelper.setActionBarTitle(this, getTitleId());
        SettingsActionBarHelper.setActionbarIcon(this, getResources().getDrawable(R.drawable.setting_actionbar_home_btn_unlock_select));
        SettingsActionBarHelper.setActionBarHomeBtnClickListener(this,
                getActionBarHomeBtnClickListener());
    }

    protected abstract void handleIntent(Intent intent);
    protected abstract SecurityMode getRequestSecurityMode();
    protected abstract SecurityView getSecurityView(SecurityMode mode);
    protected abstract int getTitleId();
    protected abstract void handleCancel();

    /**
     * The subclass's cancel hook runs first, and the result is set before finish so the caller
     * receives RESULT_CANCELED.
     */
    private View.OnClickListener getActionBarHomeBtnClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleCancel();
                AbsSecurityActivity.this.setResult(RESULT_CANCELED);
                finish();
            }
        };
    }
}
