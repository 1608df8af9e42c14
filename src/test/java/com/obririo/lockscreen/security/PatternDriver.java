/*
 * A static-only helper; the private constructor keeps it from being instantiated. draw finds the
 * first PatternView in a depth-first walk, maps each dot index to its cell centre in window
 * coordinates, and feeds the touch sequence in through the root view.
 */
package com.obririo.lockscreen.security;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * Draws a pattern with the finger's MotionEvents, sent to a window's root view at the window
 * position of the dots of the PatternView found under it, so only a pattern on screen gets them.
 */
final class PatternDriver {
    /**
     * Dots are numbered row by row on a 3 by 3 grid, 0 to 8.
     */
    private static final int GRID = 3;

    private PatternDriver() {
    }

    static void draw(Activity activity, int... dots) {
        draw(activity.getWindow().getDecorView(), dots);
    }

    /** DOWN on the first dot, a MOVE onto each next one, UP on the last. */
    static void draw(View root, int... dots) {
        View pattern = find(root);
        assertNotNull("no PatternView", pattern);
        assertTrue("PatternView not laid out", pattern.getWidth() > 0);
        int[] at = new int[2];
        pattern.getLocationInWindow(at);
        // Square cells are sized from the shorter side, so a non-square view still gets a 3 by 3
        // grid anchored at its top-left corner.
        float cell = (float) Math.min(pattern.getWidth(), pattern.getHeight()) / GRID;
        long t = SystemClock.uptimeMillis();
        // Runs dots.length + 1 times, and the extra pass sends UP on the last dot. For example,
        // {0, 1, 2, 5} gives DOWN 0, MOVE 1, MOVE 2, MOVE 5, UP 5. At least one dot is needed.
        for (int i = 0; i <= dots.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN
                    : i < dots.length ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP;
            int dot = dots[Math.min(i, dots.length - 1)];
            // Dot 5 on a 300-pixel view: cell is 100, column is 5 % 3 = 2 and row is 5 / 3 = 1, so
            // x = left + 250 and y = top + 150.
            float x = at[0] + (dot % GRID + 0.5f) * cell;
            float y = at[1] + (dot / GRID + 0.5f) * cell;
            // Every event uses t, the DOWN time, as its gesture start time, with meta state 0.
            MotionEvent ev = MotionEvent.obtain(t, SystemClock.uptimeMillis(), action, x, y, 0);
            // Dispatched to the root rather than to the pattern view, so the event must pass
            // through the window's view hierarchy to reach it.
            root.dispatchTouchEvent(ev);
            ev.recycle();
        }
    }

    private static View find(View view) {
        if (view instanceof PatternView) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
