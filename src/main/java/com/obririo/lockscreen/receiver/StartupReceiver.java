/*
 * Starts LockScreenService on boot completion or when the user unlocks, provided the lock-screen
 * preference is enabled, and afterwards keeps the service in step with that preference. The first
 * broadcast an instance handles reads the preference key from resources, caches the enabled flag
 * and installs a listener that restarts the service when the preference turns on and stops it when
 * it turns off. Whether the service runs is decided by finding its class name among
 * ActivityManager's running services, a lookup repeated in isServiceRunning, startService and
 * stopService.
 */
package com.obririo.lockscreen.receiver;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.obririo.lockscreen.R;
import com.obririo.lockscreen.service.LockScreenService;
import com.obririo.lockscreen.util.DebugLog;

import java.util.List;

public class StartupReceiver extends BroadcastReceiver
{
    private static final String TAG = StartupReceiver.class.getSimpleName();

    /**
     * Null until this instance handles its first broadcast; it gates the one-time setup below.
     */
    private SharedPreferences mPrefs;

    private String mKey;

    /**
     * Read once at setup, then updated by the listener.
     */
    private boolean mEnabled;

    /**
     * Cached on first use from the application context.
     */
    private ActivityManager mActivityManager;

    // SharedPreferences holds its listeners weakly, so the newest receiver's listener is kept
    // here; the receiver itself is dropped once its broadcast is handled.
    private static SharedPreferences.OnSharedPreferenceChangeListener sListener;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // The listener captures this application context, which outlives the receiver instance.
        final Context appContext = context.getApplicationContext();
        if (mActivityManager == null)
        {
            mActivityManager = (ActivityManager) appContext
                    .getSystemService(Context.ACTIVITY_SERVICE);
        }
        // The listener is registered once per instance, captures appContext and replaces the
        // listener of the receiver before.
        if (mPrefs == null)
        {
            mKey = appContext.getString(R.string.prefs_id_basic_enable_lock_screen);
            mPrefs = PreferenceManager.getDefaultSharedPreferences(appContext);
            if (sListener != null)
            {
                mPrefs.unregisterOnSharedPreferenceChangeListener(sListener);
            }
            sListener = new SharedPreferences.OnSharedPreferenceChangeListener()
                    {

                        @Override
                        public void onSharedPreferenceChanged(
                                SharedPreferences sp,
                                String key)
                        {
                            // Changes to any other key are ignored.
                            if (key.equals(mKey))
                            {
                                mEnabled = sp.getBoolean(mKey, true);
                                if (mEnabled)
                                {
                                    // restart the service so it picks up the change
                                    if (isServiceRunning())
                                    {
                                        stopService(appContext);
                                    }
                                    startService(appContext);
                                }
                                else
                                {
                                    if (isServiceRunning())
                                    {
                                        stopService(appContext);
                                    }
                                }
                            }
                        }
                    };
            mPrefs.registerOnSharedPreferenceChangeListener(sListener);
            // An absent key reads as false here, so boot and unlock start nothing until the
            // preference has been stored; the listener, which runs only after a write, defaults to
            // true instead.
            mEnabled = mPrefs.getBoolean(mKey, false);
        }

        final String action = intent.getAction();

        DebugLog.d(TAG, "Got action " + action);
        // Both actions take the same path; the service is started only when enabled and not
        // already running, and other actions do nothing.
        if (action.equals(Intent.ACTION_BOOT_COMPLETED)
                || action.equals(Intent.ACTION_USER_PRESENT))
        {
            if (mEnabled && !isServiceRunning())
            {
                startService(appContext);
            }
        }
    }

    /**
     * Integer.MAX_VALUE asks for every entry, and the match is on the fully qualified class name.
     */
    private boolean isServiceRunning()
    {
        boolean isRunning = false;
        List<ActivityManager.RunningServiceInfo> services = mActivityManager
                .getRunningServices(Integer.MAX_VALUE);
        for (ActivityManager.RunningServiceInfo service : services)
        {
            if (LockScreenService.class.getName().equals(service.service.getClassName()))
            {
                isRunning = true;
                break;
            }
        }
        return isRunning;
    }

    /**
     * Repeats the running check, so a call while the service is listed only logs.
     */
    private void startService(Context appContext)
    {
        List<ActivityManager.RunningServiceInfo> services = mActivityManager
                .getRunningServices(Integer.MAX_VALUE);
        for (ActivityManager.RunningServiceInfo service : services)
        {
            if (LockScreenService.class.getName().equals(service.service.getClassName()))
            {
                DebugLog.i(TAG, "Service is already running");
                return;
            }
        }
        Intent startup = new Intent(appContext, LockScreenService.class);
        appContext.startService(startup);
        DebugLog.i(TAG, "There is no service running, starting service..");
    }

    /**
     * Context.stopService is called only when the service is listed as running; otherwise the
     * method only logs.
     */
    private void stopService(Context appContext)
    {
        List<ActivityManager.RunningServiceInfo> services = mActivityManager
                .getRunningServices(Integer.MAX_VALUE);
        for (ActivityManager.RunningServiceInfo service : services)
        {
            if (LockScreenService.class.getName().equals(service.service.getClassName()))
            {
                Intent startup = new Intent(appContext, LockScreenService.class);
                appContext.stopService(startup);
                DebugLog.i(TAG, "Service is stopping....");
                return;
            }
        }
        DebugLog.i(TAG, "Service is not running.");
    }
}
