/*
 * One instance, created eagerly, records when a session starts so that onStop can log how long it
 * lasted; clicks are logged without touching any state.
 */
package com.obririo.lockscreen.instrumentation;

import android.content.Context;

import com.obririo.lockscreen.util.DebugLog;

/**
 * The app's own usage log: each screen's start and stop and each click, written through DebugLog.
 */
public final class LoggerWithQuasar {
    private static final String TAG = "Usage";
    private static final LoggerWithQuasar sInstance = new LoggerWithQuasar();

    private long mStartedAt;

    private LoggerWithQuasar() {
    }

    public static LoggerWithQuasar getInstance() {
        return sInstance;
    }

    public synchronized void onStart(Context context) {
        // Each start overwrites the stamp, so after two starts onStop measures from the later one.
        mStartedAt = System.currentTimeMillis();
        DebugLog.i(TAG, "start " + context.getPackageName());
    }

    public synchronized void onStop() {
        DebugLog.i(TAG, "stop after " + (System.currentTimeMillis() - mStartedAt) + " ms");
    }

    /**
     * This method is not synchronized because it touches no shared field.
     */
    public void addClickEvent(String name) {
        DebugLog.i(TAG, "click " + name);
    }
}
