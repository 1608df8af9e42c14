/*
 * Starts the system's set-new-password screen, where the user can change or remove the system
 * screen lock, and shows a toast when the device has no such screen.
 */
package com.obririo.lockscreen.launcher;

import android.app.admin.DevicePolicyManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.obririo.lockscreen.R;
import com.obririo.lockscreen.util.DebugLog;

/**
 * Opens the system's screen-lock settings, where the user can set the system lock screen to none.
 */
public class ScreenLockerLauncher {
    private static final String TAG = ScreenLockerLauncher.class.getSimpleName();

    /**
     * Callers pass the application context, so the page opens in a new task. A toast tells the user
     * when no activity handles the request.
     */
    public static void launch(Context context) {
        Intent intent = new Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD);
        // This flag is needed because an application context is not an activity, and without it
        // startActivity throws.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            DebugLog.w(TAG, "No system screen lock settings.", e);
            // Only a missing screen is caught here; the failure is logged and the user is told,
            // and the method does not throw.
            Toast.makeText(context, R.string.tip_open_system_lockscreen_failed, Toast.LENGTH_SHORT).show();
        }
    }
}
