/*
 * Shows a two-button confirmation as a system window that can sit above the lock screen. Builder
 * collects the text and button resources and their listeners. create() inflates the layout and
 * binds them, show() adds the root view to the WindowManager and dismiss() removes it. mShowing
 * makes both calls idempotent, so the same dialog can be shown again after a dismiss.
 */
package com.obririo.lockscreen;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

/**
 * A confirmation shown as its own window above the lock screen, where an ordinary dialog could
 * not appear. Build it with Builder, then show(); the button listeners dismiss it.
 */
public class LockedDialog {

    public interface IOnClickListener {
        void onClick(LockedDialog dialog);
    }

    public static class Builder {
        private final Context mContext;
        private int mContentId;
        private int mOkayId;
        private IOnClickListener mOkayListener;
        private int mCancelId;
        private IOnClickListener mCancelListener;

        public Builder(Context context) {
            // Only the application context is kept, so the builder holds no activity alive.
            mContext = context.getApplicationContext();
        }

        public Builder setContent(int resId) {
            mContentId = resId;
            return this;
        }

        public Builder setOkayButton(int resId, IOnClickListener listener) {
            mOkayId = resId;
            mOkayListener = listener;
            return this;
        }

        public Builder setCancelButton(int resId, IOnClickListener listener) {
            mCancelId = resId;
            mCancelListener = listener;
            return this;
        }

        public LockedDialog create() {
            LockedDialog dialog = new LockedDialog(mContext);
            dialog.mDescription.setText(mContentId);
            // A button never set keeps id 0 and is hidden by bindButton.
            dialog.bindButton(dialog.mConfirm, mOkayId, mOkayListener);
            dialog.bindButton(dialog.mCancel, mCancelId, mCancelListener);
            return dialog;
        }
    }

    private final WindowManager mWindowManager;
    private final View mRoot;
    private final TextView mDescription;
    private final TextView mConfirm;
    private final TextView mCancel;
    private boolean mShowing;

    private LockedDialog(Context appContext) {
        mWindowManager = (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE);
        // Inflated without a parent; the window params set its size.
        mRoot = LayoutInflater.from(appContext).inflate(R.layout.dialog_style, null);
        mDescription = (TextView) mRoot.findViewById(R.id.tool_bar_dialog_description);
        mConfirm = (TextView) mRoot.findViewById(R.id.confirm);
        mCancel = (TextView) mRoot.findViewById(R.id.cancel);
    }

    /**
     * A button with no text given stays hidden.
     */
    private void bindButton(TextView button, int resId, final IOnClickListener listener) {
        if (resId == 0) {
            button.setVisibility(View.GONE);
            return;
        }
        button.setText(resId);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A button with text but no listener is shown, does nothing when clicked and
                // leaves the dialog up.
                if (listener != null) {
                    listener.onClick(LockedDialog.this);
                }
            }
        });
    }

    /**
     * Added after the lock screen window with the same window type, so it lies above it.
     */
    @SuppressWarnings("deprecation")
    public void show() {
        if (mShowing) {
            return;
        }
        // Without FLAG_NOT_FOCUSABLE or FLAG_NOT_TOUCHABLE the dialog window takes the key focus
        // and its touches, so the lock screen below gets none while it is up; TRANSLUCENT lets the
        // dim show around the dialog's own shape.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_DIM_BEHIND,
                PixelFormat.TRANSLUCENT);
        // With FLAG_DIM_BEHIND, everything below is darkened by this amount, 0.6 of full black.
        lp.dimAmount = 0.6f;
        lp.setTitle(LockedDialog.class.getSimpleName());
        mWindowManager.addView(mRoot, lp);
        // Set only after addView returns, so a failed add leaves the dialog marked as not showing.
        mShowing = true;
    }

    public void dismiss() {
        if (mShowing) {
            mWindowManager.removeView(mRoot);
            mShowing = false;
        }
    }
}
