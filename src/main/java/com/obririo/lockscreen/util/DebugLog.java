/*
 * Thin static wrappers that pass each tag, message and optional throwable to the android.util.Log
 * method of the same level and drop its return value. forceFlushLog exists only as a call point
 * and does nothing.
 */
package com.obririo.lockscreen.util;

import android.util.Log;

/**
 * The app's log. Every line goes straight to android.util.Log.
 */
public final class DebugLog {

    private DebugLog() {
    }

    /**
     * Nothing is filtered here, so debug lines reach Log in every build.
     */
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void d(String tag, String msg, Throwable tr) {
        Log.d(tag, msg, tr);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void i(String tag, String msg, Throwable tr) {
        Log.i(tag, msg, tr);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void w(String tag, String msg, Throwable tr) {
        Log.w(tag, msg, tr);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }

    /**
     * Nothing is buffered, since each line is written as it comes, so there is nothing left to
     * write out here.
     */
    public static void forceFlushLog() {
    }
}
