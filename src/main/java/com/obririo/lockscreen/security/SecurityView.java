/*
 * Composite entry view made of a notification line, a host holding the mode's input component, and
 * an optional bottom button. The component talks to this view through mCallback. mCallback shows
 * the component's prompts, shaking temporary ones, forwards password saves and checks to
 * SecurityManager, and passes results up to the ISecurityViewCallback given by the activity.
 */
package com.obririo.lockscreen.security;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obririo.lockscreen.R;

public class SecurityView extends LinearLayout {
    /**
     * Receives each outcome that the input component reports through onResult.
     */
    public static interface ISecurityViewCallback {
        public void onResult(boolean result);
    }

    protected SecurityMode mMode;
    protected SecurityManager mSecurityManager;
    protected ISecurityViewCallback mViewCallback;

    protected Animation mShakeAnimation;
    protected TextView mNotification;
    protected SecurityHostView mHost;
    protected TextView mBottomButton;

    /**
     * The input component built by SecurityManager.getSecurityCompoment. setRegisterMode is
     * forwarded to it.
     */
    protected AbsSecurityComponent mSecurityView;

    public SecurityView(Context context, SecurityMode mode,
            SecurityManager manager, ISecurityViewCallback callback) {
        super(context);

        mMode = mode;
        mSecurityManager = manager;
        mViewCallback = callback;

        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.security_view, this);

        mShakeAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.shake);
        mNotification = (TextView) findViewById(R.id.security_view_notification);
        mHost = (SecurityHostView) findViewById(R.id.security_view_host);
        mBottomButton = (TextView) findViewById(R.id.security_view_bottom_button);
        // mCallback is a field initializer, and those run right after super(context), so it is
        // already set when passed here even though it is declared further down.
        mSecurityView = manager.getSecurityCompoment(mode, mCallback);

        // The fixed handler is installed once, so changing the listener later only swaps the field
        // it delegates to.
        mBottomButton.setOnClickListener(mBottomButtonClickHandler);

        mHost.addView(mSecurityView);
        mSecurityView.invalidate();
    }

    /**
     * A null listener hides the button completely, and any other listener shows it.
     */
    public void setBottomButtonClickListener(OnClickListener listener) {
        if (listener != null) {
            mBottomButton.setVisibility(View.VISIBLE);
            mBottomButtonClickListener = listener;
        } else {
            mBottomButton.setVisibility(View.GONE);
            mBottomButtonClickListener = null;
        }
    }

    public void setBottomButtonEnable(boolean enable) {
        mBottomButton.setEnabled(enable);
    }

    public void setNotification(int stringResId) {
        mNotification.setText(stringResId);
    }

    public void setBottomButton(int stringResId) {
        mBottomButton.setText(stringResId);
    }

    private OnClickListener mBottomButtonClickListener;
    private OnClickListener mBottomButtonClickHandler = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mBottomButtonClickListener != null) {
                mBottomButtonClickListener.onClick(v);
            }
        }
    };

    private AbsSecurityComponent.ISecurityComponentCallback mCallback = new AbsSecurityComponent.ISecurityComponentCallback() {
        @Override
        public void onResult(boolean result) {
            // Results are dropped when the view was built without a callback.
            if (mViewCallback != null) {
                mViewCallback.onResult(result);
            }
        }

        @Override
        public void onNotificationChanged(boolean isTemp, String text) {
            // Null or empty text is ignored and the previous prompt stays. Temporary messages also
            // shake the line.
            if (!TextUtils.isEmpty(text)) {
                mNotification.setText(text);
                if (isTemp) {
                    mNotification.startAnimation(mShakeAnimation);
                }
            }
        }

        @Override
        public void setupPassword(SecurityMode mode, String password) {
            mSecurityManager.setupPassword(mode, password);
        }

        @Override
        public boolean verifyPassword(SecurityMode mode, String password) {
            return mSecurityManager.verifyPassword(mode, password);
        }
    };

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    public void setRegisterMode(boolean mode) {
        mSecurityView.setRegisterMode(mode);
    }
}
