/*
 * Full-screen unlock screen shown over the keyguard, started by
 * SecurityManager.showVerifyActivity. It builds the entry view for the stored mode in check mode,
 * with an urgent-call button at the bottom. Success sends MSG_VERIFY_OKAY through the application,
 * sets RESULT_OK and finishes. The bottom button sends MSG_VERIFY_CANCEL and finishes, while the
 * back key only sends MSG_VERIFY_CANCEL.
 */
package com.obririo.lockscreen.security;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.obririo.lockscreen.LockScreenApplication;
import com.obririo.lockscreen.MessageDefinition;
import com.obririo.lockscreen.R;

public class SecurityUnlockActivity extends Activity {
    protected LockScreenApplication mApplication;
    protected SecurityManager mSecurityManager;
    protected SecurityMode mMode;
    protected SecurityView mContentView;
    protected SecurityHostView mHost;
    protected boolean mIsRegisterMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setWindowParameters();
        hideSystemUI(this);
        mApplication = (LockScreenApplication) getApplication();
        mSecurityManager = mApplication.getSecurityManager();
        this.setContentView(R.layout.security_unlock_activity);
        mHost = (SecurityHostView) findViewById(R.id.security_host_view);

        mMode = getRequestSecurityMode();
        if (mMode == null) {
            mMode = mSecurityManager.getSecurityMode();
        }

        mContentView = getSecurityView(mMode);
        if (mContentView != null) {
            // Register mode is off, so the component is told that input is a check and not a new
            // password.
            mContentView.setRegisterMode(false);
            mContentView.setNotification(R.string.unlock_pattern_draw);
            mContentView.setBottomButton(R.string.urgent_call);
            // Pressing the urgent-call button counts as a cancel: the cancel message goes out
            // before the screen closes.
            mContentView.setBottomButtonClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cancel();
                    finish();
                }
            });
            Resources res = getResources();
            DisplayMetrics dm = res.getDisplayMetrics();
            int height = dm.heightPixels;
            int width = dm.widthPixels;
            // Uses the same sizing as the setup screens: 100 pixels smaller than the display on
            // each axis, centered in the host.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width - 100, height - 100);
            lp.gravity = Gravity.CENTER;
            mHost.addView(mContentView, lp);
            mContentView.invalidate();
        } else {
            finish();
        }
    }

    /**
     * Both paths make the window a system overlay that dismisses the keyguard, shows when locked
     * and fills the screen. API 19 and later also get a translucent status bar.
     */
    private void setWindowParameters() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            setWindowParametersUpper19();
        }
        else {
            setWindowParametersLower19();
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void setWindowParametersUpper19() {
        getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    private void setWindowParametersLower19() {
        getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    private void hideSystemUI(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            hideSystemUILower16(activity);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            hideSystemUIUpper19(activity);
        } else {
            hideSystemUI16To19(activity);
        }
    }

    /**
     * Before API 16 only the fullscreen window flag and the navigation-hiding flag are used,
     * because the layout flags arrive in API 16.
     */
    @SuppressWarnings("deprecation")
    private void hideSystemUILower16(Activity activity) {
        activity.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        View decorView = activity.getWindow().getDecorView();
        int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION; // hide navigation bar
        decorView.setSystemUiVisibility(uiOptions);
    }

    /**
     * On API 16 to 18 both bars are hidden and the layout extends behind them. Because no
     * immersive flag is set, any touch brings the bars back.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void hideSystemUI16To19(Activity activity) {
        activity.getWindow().getDecorView()
                .setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide navigation bar
                                | View.SYSTEM_UI_FLAG_FULLSCREEN); // hide status bar

    }

    /**
     * From API 19 the immersive flag keeps the bars hidden while the user touches the screen. An
     * edge swipe shows them again and clears these flags.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void hideSystemUIUpper19(Activity activity) {
        // Set the IMMERSIVE flag.
        activity.getWindow().getDecorView()
                .setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide navigation bar
                                | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                                | View.SYSTEM_UI_FLAG_IMMERSIVE);
    }

    /**
     * The manager's view reports to mCallback below, which reacts only to success.
     */
    protected SecurityView getSecurityView(SecurityMode mode) {
        SecurityView view = mSecurityManager.getSecurityView(mode, mCallback);
        view.setRegisterMode(false);
        return view;
    }

    /**
     * A false result does nothing here, so the screen stays up until a correct entry or a cancel.
     */
    private SecurityView.ISecurityViewCallback mCallback = new SecurityView.ISecurityViewCallback() {
        @Override
        public void onResult(boolean result) {
            if (result) {
                okay();
                SecurityUnlockActivity.this.setResult(RESULT_OK);
                finish();
            }
        }
    };

    protected SecurityMode getRequestSecurityMode() {
        return mSecurityManager.getSecurityMode();
    }

    /**
     * Both messages go out through LockScreenApplication.sendMessage with no payload, and they are
     * this screen's only outcome signal besides its result code.
     */
    private void cancel() {
        LockScreenApplication.sendMessage(this, MessageDefinition.MSG_VERIFY_CANCEL, null);
    }

    private void okay() {
        LockScreenApplication.sendMessage(this, MessageDefinition.MSG_VERIFY_OKAY, null);
    }

    /**
     * super is not called, so the back key does not close the screen. It only sends the cancel
     * message.
     */
    @Override
    public void onBackPressed() {
        cancel();
    }
}
