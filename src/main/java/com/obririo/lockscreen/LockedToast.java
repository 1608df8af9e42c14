/*
 * Shows a text as a small, non-interactive system window near the bottom of the screen and removes
 * it after a fixed delay. makeText builds the styled TextView and picks the delay; show() adds the
 * window and posts its removal to the main looper.
 */
package com.obririo.lockscreen;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

/**
 * A short message shown as its own window above the lock screen, where a Toast would be hidden.
 * It takes no touches and goes away by itself.
 */
public class LockedToast {
    private static final long SHORT_DURATION_MS = 2000;
    private static final long LONG_DURATION_MS = 3500;

    private final WindowManager mWindowManager;
    private final TextView mView;
    private final long mDuration;

    private LockedToast(Context appContext, String text, int duration) {
        mWindowManager = (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE);
        mView = new TextView(appContext);
        mView.setText(text);
        mView.setTextColor(Color.WHITE);
        mView.setBackgroundColor(Color.BLACK);
        // 12dp in pixels; at density 2 that is 24px at the sides and 12px above and below.
        int padding = (int) (12 * appContext.getResources().getDisplayMetrics().density);
        mView.setPadding(padding, padding / 2, padding, padding / 2);
        // Any duration other than Toast.LENGTH_LONG uses the short delay.
        mDuration = (duration == Toast.LENGTH_LONG) ? LONG_DURATION_MS : SHORT_DURATION_MS;
    }

    /**
     * duration is Toast.LENGTH_SHORT or Toast.LENGTH_LONG.
     */
    public static LockedToast makeText(Context context, String text, int duration) {
        return new LockedToast(context.getApplicationContext(), text, duration);
    }

    @SuppressWarnings("deprecation")
    public void show() {
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,
                PixelFormat.TRANSLUCENT);
        lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        // With BOTTOM gravity, y is measured up from the bottom edge: 64dp, which is 96px at
        // density 1.5.
        lp.y = (int) (64 * mView.getResources().getDisplayMetrics().density);
        lp.setTitle(LockedToast.class.getSimpleName());
        mWindowManager.addView(mView, lp);
        // Posted to the main looper so removal runs on the main thread after mDuration ms,
        // whichever thread called show().
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                mWindowManager.removeView(mView);
            }
        }, mDuration);
    }
}
