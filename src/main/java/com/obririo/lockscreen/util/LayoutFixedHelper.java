/*
 * Converts a float resource, read as a share of the screen height, into a pixel height taken from
 * the display metrics.
 */
package com.obririo.lockscreen.util;

import android.app.Activity;
import android.util.TypedValue;

public final class LayoutFixedHelper {

    private LayoutFixedHelper() {
    }

    /**
     * The dimen holds a share of the screen height, e.g. 0.08 of 1920 px gives 153 px.
     */
    public static int getFixedHeight(Activity activity, int dimenId) {
        TypedValue value = new TypedValue();
        // The resource must hold a float, and the int cast truncates the product toward zero.
        activity.getResources().getValue(dimenId, value, true);
        int screenHeight = activity.getResources().getDisplayMetrics().heightPixels;
        return (int) (screenHeight * value.getFloat());
    }
}
