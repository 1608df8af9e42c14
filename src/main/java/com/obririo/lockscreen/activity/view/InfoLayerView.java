/*
 * Draws the lock screen's information layer and keeps it current through setters the lock view
 * calls. The constructor inflates the layout into this view, finds every child once and starts
 * empty: counts and battery hidden, time and date filled in. It also tracks whether the current
 * touch began on the camera icon. dispatchTouchEvent clears that flag on each new touch, the
 * icon's listener sets it, and the lock view reads it while handling the gesture.
 */
package com.obririo.lockscreen.activity.view;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.obririo.lockscreen.R;

import java.util.Calendar;

/**
 * The full-screen layer over the wallpaper: time and date, battery, missed calls and unread
 * messages, the image's copyright line, the first-start tip, the slide-to-unlock hint and the
 * camera icon.
 */
public class InfoLayerView extends FrameLayout {
    /**
     * Indexed by Calendar.DAY_OF_WEEK minus 1, so week_0 is Sunday, Calendar's day 1.
     */
    private static final int[] WEEK_DAYS = { R.string.week_0, R.string.week_1, R.string.week_2,
            R.string.week_3, R.string.week_4, R.string.week_5, R.string.week_6 };
    /**
     * Indexed by Calendar.MONTH, which counts from 0 for January.
     */
    private static final int[] MONTHS = { R.string.month_0, R.string.month_1, R.string.month_2,
            R.string.month_3, R.string.month_4, R.string.month_5, R.string.month_6,
            R.string.month_7, R.string.month_8, R.string.month_9, R.string.month_10,
            R.string.month_11 };

    private TextView mTime;
    private TextView mDate;
    private View mBatteryIcon;
    private TextView mBatteryNum;
    private View mCallIcon;
    private TextView mCall;
    private View mMessageIcon;
    private TextView mMessage;
    private TextView mImageMeta;
    private View mTips;
    private View mUnlockHint;
    private Animation mUnlockAnimation;

    private boolean mCameraTouched;

    public InfoLayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflated with this as root and attached, so the layout's views become children of this
        // frame.
        LayoutInflater.from(context).inflate(R.layout.view_info_layer, this);
        mTime = (TextView) findViewById(R.id.view_info_layer_datetime_time);
        mDate = (TextView) findViewById(R.id.view_info_layer_datetime_date);
        mBatteryIcon = findViewById(R.id.view_info_layer_battery);
        mBatteryNum = (TextView) findViewById(R.id.view_info_layer_battery_num);
        mCallIcon = findViewById(R.id.view_info_layer_notification_call_icon);
        mCall = (TextView) findViewById(R.id.view_info_layer_notification_call);
        mMessageIcon = findViewById(R.id.view_info_layer_notification_message_icon);
        mMessage = (TextView) findViewById(R.id.view_info_layer_notification_message);
        mImageMeta = (TextView) findViewById(R.id.view_info_layer_image_meta);
        mTips = findViewById(R.id.tips);
        mUnlockHint = findViewById(R.id.view_info_layer_unlock_gif);

        // A view animation runs only while the hint is drawn, so it stops with the window.
        mUnlockAnimation = new AlphaAnimation(1f, 0.3f);
        // Fades from full to 0.3 alpha over 1s and back in reverse, one full pulse every 2s, until
        // cleared.
        mUnlockAnimation.setDuration(1000);
        mUnlockAnimation.setRepeatCount(Animation.INFINITE);
        mUnlockAnimation.setRepeatMode(Animation.REVERSE);

        // The camera icon only notes that the touch began on it; returning false lets the
        // touch fall through to the lock screen's gesture handling.
        findViewById(R.id.view_info_layer_camera).setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    mCameraTouched = true;
                }
                return false;
            }
        });

        // Counts and battery start hidden until real values arrive.
        setMissedCall(0);
        setUnreadSMS(0);
        updateBattery(false, 0, 0);
        updateDateTime();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Each new touch starts off the camera; the icon's listener sets it again.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mCameraTouched = false;
        }
        // The reset happens before super hands the down to the children, so on a down that lands
        // on the icon the listener's true is the value that stays.
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Time as the system's 12/24-hour setting says, date as "Monday, August 3".
     */
    public void updateDateTime() {
        Calendar now = Calendar.getInstance();
        boolean is24 = DateFormat.is24HourFormat(getContext());
        // "h:mm" has no AM/PM marker: 14:05 shows as 2:05, or as 14:05 in 24-hour mode.
        mTime.setText(DateFormat.format(is24 ? "HH:mm" : "h:mm", now));
        // For a Wednesday in January, DAY_OF_WEEK 4 gives WEEK_DAYS[3] and MONTH 0 gives
        // MONTHS[0]; the day of month counts from 1.
        mDate.setText(getResources().getString(WEEK_DAYS[now.get(Calendar.DAY_OF_WEEK) - 1])
                + ", " + getResources().getString(MONTHS[now.get(Calendar.MONTH)]) + " "
                + now.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * A count of 0 hides the missed-call icon and number.
     */
    public void setMissedCall(int count) {
        showCount(mCallIcon, mCall, count);
    }

    public void setUnreadSMS(int count) {
        showCount(mMessageIcon, mMessage, count);
    }

    private static void showCount(View icon, TextView number, int count) {
        int visibility = count > 0 ? VISIBLE : GONE;
        icon.setVisibility(visibility);
        number.setVisibility(visibility);
        // The number is set even when hidden, so a later count needs no separate update.
        number.setText(String.valueOf(count));
    }

    /**
     * Shows the level as a percentage of scale; with no scale known yet the battery is hidden.
     * Charging is not shown apart.
     */
    public void updateBattery(boolean charging, int scale, int level) {
        // The arguments come as charging, scale, level, in that order.
        if (scale > 0) {
            // Multiplying before the integer division keeps small fractions from becoming 0: level
            // 45 of 100 gives 45%, and level 7 of 9 gives 700 / 9 = 77%.
            mBatteryNum.setText(level * 100 / scale + "%");
            mBatteryIcon.setVisibility(VISIBLE);
            mBatteryNum.setVisibility(VISIBLE);
        } else {
            mBatteryIcon.setVisibility(GONE);
            mBatteryNum.setVisibility(GONE);
        }
    }

    public void setImageMeta(String meta) {
        mImageMeta.setText(meta);
    }

    public void firstTipsVisibility(int visibility) {
        mTips.setVisibility(visibility);
    }

    /**
     * Whether the current touch began on the camera icon.
     */
    public boolean getCameraTouchState() {
        return mCameraTouched;
    }

    public void resetCameraTouchState() {
        // Lets the lock view clear the flag once it has acted on a touch, before the next down
        // would.
        mCameraTouched = false;
    }

    /**
     * The slide-to-unlock hint pulses while enabled and is hidden otherwise.
     */
    public void enableUnlockAnimation(boolean enable) {
        if (enable) {
            mUnlockHint.setVisibility(VISIBLE);
            // Starting only when no animation is attached keeps repeated calls from restarting the
            // pulse.
            if (mUnlockHint.getAnimation() == null) {
                mUnlockHint.startAnimation(mUnlockAnimation);
            }
        } else {
            mUnlockHint.clearAnimation();
            // INVISIBLE keeps the hint's space in the layout, so nothing moves when it hides.
            mUnlockHint.setVisibility(INVISIBLE);
        }
    }
}
