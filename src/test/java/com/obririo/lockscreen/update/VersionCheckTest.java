/*
 * Checks the version-check task. Firing its alarm makes the service ask UpdateServer for a
 * version. It posts a notification and sets hasNewVersion only when the served version counts as
 * newer, and it re-arms the alarm NORMAL_INTERVAL later. The second test builds a state with wifi
 * connected and mobile disconnected and broadcasts a change for each, showing that the mobile drop
 * does not stop the check. fireVersionCheck sends the armed alarm's PendingIntent and waits on the
 * service; versionCheckAlarm finds that alarm by its intent action.
 */
package com.obririo.lockscreen.update;

import static com.obririo.lockscreen.LockScreenDriver.awaitServiceWork;
import static com.obririo.lockscreen.LockScreenDriver.connect;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.NetworkInfo.State;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.obririo.lockscreen.AppStatics;
import com.obririo.lockscreen.LockScreenApplication;
import com.obririo.lockscreen.R;
import com.obririo.lockscreen.receiver.ScheduleTaskReceiver;
import com.obririo.lockscreen.service.LockScreenService;
import com.obririo.stubs.UpdateServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;


@RunWith(RobolectricTestRunner.class)
public class VersionCheckTest {
    private final Context mContext = RuntimeEnvironment.getApplication();
    /**
     * Fetched once per test instance; their shadows record scheduled alarms and posted
     * notifications.
     */
    private final AlarmManager mAlarms =
            (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
    private final NotificationManager mNotifications =
            (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

    @After
    public void tearDown() {
        UpdateServer.stop();
        AppStatics.reset();
    }

    @Test
    public void versionCheckAlarmNotifiesOfNewerVersionOnlyAndArmsNextCheck() throws Exception {
        LockScreenService service = startService();
        // The service is running and online before the first check.
        connect(true, true);

        UpdateServer.start("1.1");
        fireVersionCheck(service);

        // Served 1.1 gives exactly one notification and sets the new-version flag.
        assertEquals(1, shadowOf(mNotifications).getAllNotifications().size());
        assertTrue(LockScreenApplication.hasNewVersion(mContext));
        // The check re-arms itself on ELAPSED_REALTIME exactly NORMAL_INTERVAL from now; the
        // equality holds only if elapsedRealtime has not moved since arming.
        ScheduledAlarm next = versionCheckAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME, next.type);
        assertEquals(SystemClock.elapsedRealtime() + UpdateNotifyTask.NORMAL_INTERVAL,
                next.triggerAtTime);

        // Notifications are cleared so the next count shows only what this check posts.
        mNotifications.cancelAll();
        UpdateServer.start("1.0");
        fireVersionCheck(service);

        assertEquals(0, shadowOf(mNotifications).getAllNotifications().size());
        // Served 1.0 posts nothing and turns the earlier true flag back to false.
        assertFalse(LockScreenApplication.hasNewVersion(mContext));

        // A ratio on lines of its own is still read as a number.
        UpdateServer.start("1.1", "\n        1\n    ");
        // Still one notification, so the padded value does not stop the newer version from being
        // reported.
        fireVersionCheck(service);
        assertEquals(1, shadowOf(mNotifications).getAllNotifications().size());
    }

    @Test
    public void wifiKeepsTheVersionCheckGoingWhenMobileDataDrops() throws Exception {
        LockScreenService service = startService();
        // Wifi is connected and active, mobile is disconnected, and background data is on.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, State.CONNECTED);
        ShadowConnectivityManager connectivity = shadowOf(
                (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE));
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_MOBILE,
                ShadowNetworkInfo.newInstance(DetailedState.DISCONNECTED,
                        ConnectivityManager.TYPE_MOBILE, 0, true, State.DISCONNECTED));
        connectivity.setActiveNetworkInfo(wifi);
        connectivity.setBackgroundDataSetting(true); // Always true on a device.
        // Broadcasts a change for each type, wifi then mobile, so the last event the service
        // handles is the mobile drop.
        networkChanged(ConnectivityManager.TYPE_WIFI);
        networkChanged(ConnectivityManager.TYPE_MOBILE);

        UpdateServer.start("1.1");
        fireVersionCheck(service);
        // The check still runs and notifies, because wifi is up.
        assertEquals(1, shadowOf(mNotifications).getAllNotifications().size());
    }

    /** The lock screen is on, and the service runs. */
    private LockScreenService startService() {
        PreferenceManager.getDefaultSharedPreferences(mContext).edit()
                .putBoolean(mContext.getString(R.string.prefs_id_basic_enable_lock_screen), true)
                .commit();
        return Robolectric.buildService(LockScreenService.class).create().get();
    }

    /** The system's broadcast that the network of this type changed. */
    private void networkChanged(int type) {
        // EXTRA_NETWORK_TYPE tells the receiver which network changed; idle then delivers the
        // broadcast on the main looper.
        Intent intent = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        intent.putExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, type);
        mContext.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Fires the armed version-check alarm and waits for its MSG_VERSION_UPDATE_CHECK to be
     * handled.
     */
    private void fireVersionCheck(LockScreenService service) throws Exception {
        // send() fires the PendingIntent. idle delivers it, awaitServiceWork waits for the
        // service's work, and the last idle runs whatever that work posted back.
        versionCheckAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        awaitServiceWork(service);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the first scheduled alarm whose saved intent has TASK_NEWVERSION_UPDATE. When none
     * is armed the test fails, so each call also checks that the alarm exists.
     */
    private ScheduledAlarm versionCheckAlarm() {
        for (ScheduledAlarm alarm : shadowOf(mAlarms).getScheduledAlarms()) {
            String action = shadowOf(alarm.operation).getSavedIntent().getAction();
            if (ScheduleTaskReceiver.TASK_NEWVERSION_UPDATE.equals(action)) {
                return alarm;
            }
        }
        throw new AssertionError("No version-check alarm armed.");
    }
}
