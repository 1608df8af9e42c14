/*
 * Gives the lock screen views their shared state and the two actions that open another app over
 * the lock. A subclass gets the security manager from the application at construction and the
 * manager's callback before onCreate. launchCamera and launchUrgentCall both go through
 * startAndUnlock, which resolves the intent and shows a LockedToast when nothing answers it.
 * Otherwise it starts the activity and then suspends or unlocks the lock screen.
 */
package com.obririo.lockscreen;

import android.content.Context;
import android.content.Intent;
import android.provider.MediaStore;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.obririo.lockscreen.security.SecurityManager;
import com.obririo.lockscreen.util.DebugLog;

/**
 * Base of the lock screen view. LockScreenManager builds it, sets mCallback, then calls
 * onCreate(), initUiLayout() and onShow(); onDestroy() follows the unlock.
 */
public abstract class LockScreenBaseView extends FrameLayout {
    private static final String TAG = LockScreenBaseView.class.getSimpleName();
    private static final String ACTION_EMERGENCY_DIAL = "com.android.phone.EmergencyDialer.DIAL";

    protected SecurityManager mSecurityManager;
    protected LockScreenManager.ILockScreenCallback mCallback;

    public LockScreenBaseView(Context context) {
        super(context);
        // Requires the application to be LockScreenApplication with its onCreate done; before that
        // the security manager is still null.
        mSecurityManager = ((LockScreenApplication) context.getApplicationContext())
                .getSecurityManager();
    }

    public abstract void onCreate();

    public abstract void initUiLayout();

    public abstract void onShow();

    public abstract void onDestroy();

    public abstract void updateTime();

    public abstract void updateMissedCall(int missedCall);

    public abstract void updateSMS(int smsUnread);

    public abstract void updateBattery(boolean charging, int level, int scale);

    public abstract void updateNewVersionHint(boolean hasNew);

    public abstract void reloadGallery();

    /**
     * Starts the still-image camera over the lock screen and tells whether it did; with no camera
     * app a toast says so and the lock screen stays.
     */
    protected boolean launchCamera() {
        Intent intent = new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA);
        // NEW_TASK is needed because the activity is started from the application context, which
        // has no task of its own.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return startAndUnlock(intent, R.string.not_found_camera_app);
    }

    /**
     * Opens the emergency dialer over the lock screen.
     */
    protected void launchUrgentCall() {
        Intent intent = new Intent(ACTION_EMERGENCY_DIAL);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The result is not used: with no dialer, the toast is all the user sees.
        startAndUnlock(intent, R.string.dial_warning_toast_message);
    }

    private boolean startAndUnlock(Intent intent, int notFoundResId) {
        Context appContext = getContext().getApplicationContext();
        // resolveActivity returns null when no installed activity handles the intent; starting it
        // anyway would throw ActivityNotFoundException.
        if (intent.resolveActivity(appContext.getPackageManager()) == null) {
            DebugLog.w(TAG, "No activity for " + intent.getAction());
            LockedToast.makeText(appContext, appContext.getString(notFoundResId),
                    Toast.LENGTH_SHORT).show();
            return false;
        }
        appContext.startActivity(intent);
        // With a pattern set the lock only steps aside for the started screen, so it cannot be
        // passed this way; without one the started screen simply unlocks.
        if (mSecurityManager.isSecure()) {
            mCallback.suspend();
        } else {
            mCallback.unlock();
        }
        return true;
    }
}
