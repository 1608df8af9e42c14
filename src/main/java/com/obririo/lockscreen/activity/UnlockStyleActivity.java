/*
 * Lets the user choose an unlock style, None or Pattern, shown as two text rows with a radio-style
 * drawable on the right. The current mode comes from the application's SecurityManager. When a
 * mode is already set, a tap first starts SecurityVerifyActivity; otherwise it goes straight to
 * the next step. onActivityResult picks the next step from the request code. After each successful
 * step the radio drawables are redrawn from the manager's mode, not from the row that was tapped.
 */
package com.obririo.lockscreen.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.obririo.lockscreen.LockScreenApplication;
import com.obririo.lockscreen.R;
import com.obririo.lockscreen.security.SecurityMode;
import com.obririo.lockscreen.security.SecuritySetupActivity;
import com.obririo.lockscreen.security.SecurityVerifyActivity;

public class UnlockStyleActivity extends Activity implements View.OnClickListener {
    private static final int REQUEST_CODE_NONE = 0x01;
    private static final int REQUEST_CODE_PATTERN = 0x02;
    /**
     * A separate bit that is ORed with an item code: 0x1000|0x01 = 0x1001 for None and 0x1000|0x02
     * = 0x1002 for Pattern, so one result handler can tell which choice a verification belongs to.
     */
    private static final int REQUEST_CODE_VERIFY = 0x1000;
    private TextView mNone = null;
    private TextView mPattern = null;
    private com.obririo.lockscreen.security.SecurityManager mSecurityManager;
    /**
     * Drawable resource ids, 0 until initDrawable runs; setCompoundDrawablesWithIntrinsicBounds
     * treats 0 as no drawable.
     */
    private int mDrawableNormal = 0;
    private int mDrawableSelect = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.unlock_style_layout);
        mSecurityManager = ((LockScreenApplication)getApplication()).getSecurityManager();
        initial();
    }
    @Override
    public void onClick(View v) {
        //If a security mode is already set, the current password is verified first via
        //SecurityVerifyActivity; otherwise choosing None just refreshes the items and
        //choosing Pattern starts SecuritySetupActivity to set a new password.
        switch (v.getId()) {
            case R.id.unlock_style_none:
                if (mSecurityManager.getSecurityMode() != SecurityMode.None) {
                    Intent intent = new Intent(this, SecurityVerifyActivity.class);
                    int requestCode = REQUEST_CODE_VERIFY | REQUEST_CODE_NONE;
                    Bundle b = new Bundle();
                    // EXTRA_CLEAR set to true is sent only on the None path; the rows are redrawn
                    // only when RESULT_OK comes back.
                    b.putBoolean(SecurityVerifyActivity.EXTRA_CLEAR, true);
                    intent.putExtras(b);
                    startActivityForResult(intent, requestCode);
                } else {
                    // The mode is already None, so there is nothing to verify and the rows are
                    // just redrawn from it.
                    setItemDrawable();
                }
                break;
            case R.id.unlock_style_pattern:
                if (mSecurityManager.getSecurityMode() != SecurityMode.None) {
                    Intent intent = new Intent(this, SecurityVerifyActivity.class);
                    startActivityForResult(intent, REQUEST_CODE_VERIFY | REQUEST_CODE_PATTERN);
                } else {
                    Intent intent = new Intent(this, SecuritySetupActivity.class);
                    Bundle b = new Bundle();
                    // The setup screen is given the wanted mode as its index.
                    b.putInt(SecuritySetupActivity.EXTRA_MODE, SecurityMode.Pattern.getIndex());
                    intent.putExtras(b);
                    startActivityForResult(intent, REQUEST_CODE_PATTERN);
                }
                break;
            default:
                break;
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed result leaves the selection unchanged.
        if (resultCode == RESULT_OK) {
            // The bit test separates the verify codes 0x1001 and 0x1002 from the plain setup code
            // 0x02, because 0x02 & 0x1000 is 0.
            if ((requestCode & REQUEST_CODE_VERIFY) == REQUEST_CODE_VERIFY) {
                if (requestCode == (REQUEST_CODE_VERIFY | REQUEST_CODE_PATTERN)) {
                    // A successful verification moves on to setup under REQUEST_CODE_PATTERN, so
                    // that setup's result lands in the branch below.
                    Intent intent = new Intent(this, SecuritySetupActivity.class);
                    startActivityForResult(intent, REQUEST_CODE_PATTERN);
                } else if (requestCode == (REQUEST_CODE_VERIFY | REQUEST_CODE_NONE)) {
                    setItemDrawable();
                }
            } else if (requestCode == REQUEST_CODE_PATTERN) {
                setItemDrawable();
            }
        }
    }
    /**
     * Order matters: the views must be found and the drawable ids loaded before defaultSelectItem
     * uses them.
     */
    private void initial() {
        setupActionBar();
        initView();
        initDrawable();
        defaultSelectItem();
        setListener();
    }
    /**
     * Sets both rows from the mode; any mode other than None or Pattern leaves the drawables as
     * they were.
     */
    private void setItemDrawable() {
        SecurityMode mode = mSecurityManager.getSecurityMode();
        if (mode == SecurityMode.None) {
            mNone.setCompoundDrawablesWithIntrinsicBounds(0, 0, mDrawableSelect, 0);
            mPattern.setCompoundDrawablesWithIntrinsicBounds(0, 0, mDrawableNormal, 0);
        } else if (mode == SecurityMode.Pattern) {
            mNone.setCompoundDrawablesWithIntrinsicBounds(0, 0, mDrawableNormal, 0);
            mPattern.setCompoundDrawablesWithIntrinsicBounds(0, 0, mDrawableSelect, 0);
        }
    }
    /**
     * Marks only the selected row; the other row keeps whatever drawable the layout gave it.
     */
    private void defaultSelectItem() {
        SecurityMode mode = mSecurityManager.getSecurityMode();
        if (SecurityMode.None == mode) {
            mNone.setCompoundDrawablesWithIntrinsicBounds(0, 0, mDrawableSelect, 0);
        }
        if (SecurityMode.Pattern == mode) {
            mPattern.setCompoundDrawablesWithIntrinsicBounds(0, 0, mDrawableSelect, 0);
        }
    }
    private void initView() {
        mNone = (TextView) findViewById(R.id.unlock_style_none);
        mPattern = (TextView) findViewById(R.id.unlock_style_pattern);
    }
    private void initDrawable() {
        mDrawableNormal = R.drawable.radio_btn_off;
        mDrawableSelect = R.drawable.radio_btn_on;
    }
    private void setListener() {
        mNone.setOnClickListener(this);
        mPattern.setOnClickListener(this);
    }
    private void setupActionBar() {
        SettingsActionBarHelper.setActionBarTitle(this, getActionBarTitle());
        SettingsActionBarHelper.setActionBarHomeBtnClickListener(this, getActionBarHomeBtnClickListener());
    }
    private String getActionBarTitle() {
        return getString(R.string.unlock_choose_style);
    }
    private View.OnClickListener getActionBarHomeBtnClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        };
    }
}
