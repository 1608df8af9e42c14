/*
 * Computes, once per process, the pixel geometry the lock screen lays out against: screen size
 * stored in portrait terms, status and navigation bar heights, the bounds of an image of the given
 * size scaled to the screen's height or width, and lock-pattern sizes read from resources.
 * initialize must run before getInstance, which otherwise logs a warning and returns null. Static
 * helpers convert floats, dp and px values.
 */
package com.obririo.lockscreen.activity;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewConfiguration;

import com.obririo.lockscreen.R;
import com.obririo.lockscreen.gallery.GalleryManager;

import java.math.BigDecimal;

final public class LayoutConfig {
    private static final String TAG = GalleryManager.class.getSimpleName();

    // For lockpattern {
    private int mRadiusNormal = 0;
    private int mStrokeWidthNormal = 0;
    private int mRadiusPress = 0;
    private int mLineWidth = 0;
    // }

    private static LayoutConfig sInstance;

    private final int mJumpStep = 40;

    private final int mImageWidth;
    private final int mImageHeight;

    private final int mScreenWidthPx;
    private final int mScreenHeightPx;

    private final int mMaxImageWidth;
    private final int mMinImageHeight;
    private final int mMaxOffset;
    private final int mSidePagerWidth;

    private final int mStatusBarHeight;
    private final int mNavigationBarHeight;

    /**
     * Returns null until initialize has run, so callers need isInitialized or an earlier
     * initialize call.
     */
    public static LayoutConfig getInstance() {
        if (null != sInstance) {
            return sInstance;
        } else {
            Log.w(TAG, "Should do initialization before using LayoutConfig.");
            return null;
        }
    }

    public static boolean isInitialized() {
        return (null != sInstance);
    }

    public static void initialize(Context context,
            int imageWidth, int imageHeight) {
        // Only the first call builds the instance; later calls keep the first image size and only
        // log.
        if (null == sInstance) {
            sInstance = new LayoutConfig(context, imageWidth, imageHeight);
        } else {
            Log.w(TAG, "do initialization twice.");
        }
    }

    private LayoutConfig(Context context, int imageWidth, int imageHeight) {
        final Resources res = context.getResources();
        final DisplayMetrics dm = res.getDisplayMetrics();

        mImageWidth = imageWidth;
        mImageHeight = imageHeight;

        // The navigation bar height is read first because the screen height below may include it.
        mNavigationBarHeight = getNavigationBarHeight(res, context);
        mStatusBarHeight = getStatusBarHeight(res);

        int screenHeight = dm.heightPixels;
        int screenWidth = dm.widthPixels;
        float density = dm.density;

        // Values are stored as if in portrait: in landscape, the display height becomes
        // mScreenWidthPx and the display width is the base of mScreenHeightPx.
        if (res.getConfiguration().orientation
                == Configuration.ORIENTATION_PORTRAIT) {
            mScreenWidthPx = screenWidth;
            // From KitKat on, the navigation bar height is added, so the stored height also covers
            // the bar.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                mScreenHeightPx = screenHeight + mNavigationBarHeight;
            } else {
                mScreenHeightPx = screenHeight;
            }
        } else {
            mScreenWidthPx = screenHeight;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                mScreenHeightPx = screenWidth + mNavigationBarHeight;
            } else {
                mScreenHeightPx = screenWidth;
            }
        }

        // This is integer arithmetic, truncated before floatToInt, and the image sizes must be
        // nonzero. Example: a 1920x1080 image on a 1080x1920 screen gives 1920*1920/1080 = 3413.
        mMaxImageWidth = LayoutConfig.floatToInt(
                mImageWidth * mScreenHeightPx / mImageHeight, false);

        // Same example: 1080*1080/1920 = 607, plus 1dp, which is 3px at density 3.0, giving 610.
        mMinImageHeight = LayoutConfig.floatToInt(
                mImageHeight * mScreenWidthPx / mImageWidth, false)
                + LayoutConfig.dip2px(density, 1);

        // Half the extra width on each side: (3413 - 1080) / 2 = 1166 by integer division. The
        // result is negative when the scaled image is narrower than the screen.
        mMaxOffset = LayoutConfig.floatToInt(
                (mMaxImageWidth - mScreenWidthPx) / 2, false);

        // Capped at the screen width, so the example's 1166 becomes 1080.
        mSidePagerWidth = (mMaxOffset > mScreenWidthPx)?
                mScreenWidthPx : mMaxOffset;
        mRadiusNormal = context.getResources().getDimensionPixelSize(R.dimen.pattern_radius_normal);
        mStrokeWidthNormal = context.getResources().getDimensionPixelSize(R.dimen.pattern_stroke_width_normal);
        mRadiusPress = context.getResources().getDimensionPixelSize(R.dimen.pattern_radius_press);
        mLineWidth = context.getResources().getDimensionPixelSize(R.dimen.pattern_line_width);
    }

    public int getRadiusNormal() {
        return mRadiusNormal;
    }

    public int getStrokeWidthNormal() {
        return mStrokeWidthNormal;
    }

    public int getRadiusPress() {
        return mRadiusPress;
    }

    public int getLineWidth() {
        return mLineWidth;
    }

    public int getStatusBarHeight() {
        return mStatusBarHeight;
    }

    public int getNavigationBarHeight() {
        return mNavigationBarHeight;
    }

    public int getScreenWidthPx() {
        return mScreenWidthPx;
    }

    public int getScreenHeightPx() {
        return mScreenHeightPx;
    }

    public int getMaxImageWidth() {
        return mMaxImageWidth;
    }

    public int getMinImageHeight() {
        return mMinImageHeight;
    }

    public int getMaxOffset() {
        return mMaxOffset;
    }

    public int getSidePagerWidth() {
        return mSidePagerWidth;
    }

    public int getJumpStep() {
        return mJumpStep;
    }

    private int getStatusBarHeight(Resources res) {
        int result = 0;
        // Looks up the platform's status_bar_height dimension by name; an identifier of 0 means it
        // was not found, and the result stays 0.
        int resourceId = res.getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = res.getDimensionPixelSize(resourceId);
        }
        return result;
    }


    private int getNavigationBarHeight(Resources res, Context context) {
        int apiLevel = Build.VERSION.SDK_INT;
        // A height is read only on API 11 to 13, or on API 14 and later when the device has no
        // permanent menu key; otherwise the result is 0.
        if ((apiLevel >= Build.VERSION_CODES.HONEYCOMB
                && apiLevel <= Build.VERSION_CODES.HONEYCOMB_MR2)
                || (apiLevel >= Build.VERSION_CODES.ICE_CREAM_SANDWICH
                && !ViewConfiguration.get(context).hasPermanentMenuKey())) {
            int resourceId = res.getIdentifier("navigation_bar_height", "dimen", "android");
            if (resourceId > 0) {
                return res.getDimensionPixelSize(resourceId);
            }
        }
        return 0;
    }

    /**
     * Going through Float.toString gives BigDecimal the float's short decimal form instead of its
     * exact binary value. needCarry rounds half up (2.5 to 3); otherwise digits are cut toward
     * zero (2.9 to 2, -2.9 to -2).
     */
    public static int floatToInt(float val, boolean needCarry) {
        final int roundingMode = (needCarry)? BigDecimal.ROUND_HALF_UP : BigDecimal.ROUND_DOWN;
        return new BigDecimal(Float.toString(val))
                .setScale(0, roundingMode).intValue();
    }

    /**
     * Adds 0.5 before the cast to round positive results: 1dp at scale 1.5 is 2.0, so 2px; at
     * scale 1.3 it is 1.8, so 1px.
     */
    public static int dip2px(float scale, float dpValue) {
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Inverse of dip2px with the same rounding: 3px at scale 1.5 gives 2.5, which is cast to 2.
     */
    public static int px2dip(float scale, float pxValue) {
        return (int) (pxValue / scale + 0.5f);
    }

    /**
     * Logs under the tag Debug; the view must already have layout params, because their width and
     * height are read.
     */
    public static void printLocation(String tag, View v) {
        int[] ptr = new int[2];
        v.getLocationInWindow(ptr);
        Log.i("Debug", tag + ":getLocationInWindow: "
                + ptr[0] + " , " + ptr[1]);
        v.getLocationOnScreen(ptr);
        Log.i("Debug", tag + ":getLocationOnScreen: "
                + ptr[0] + " , " + ptr[1]);
        Log.i("Debug", tag + ": w = " + v.getLayoutParams().width
                + "; h = " + v.getLayoutParams().height);
        Log.i("Debug", tag + ": mw = " + v.getMeasuredWidth()
                + "; mh = " + v.getMeasuredHeight());
    }

}
