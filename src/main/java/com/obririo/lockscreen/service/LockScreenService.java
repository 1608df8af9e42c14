/*
 * Keeps a background lock-screen service running while the lock-screen preference is on: it holds
 * the system keyguard disabled, registers a set of broadcast receivers and arms a daily
 * image-update alarm. Alarm and connectivity events reach the service as messages through handlers
 * registered with LockScreenApplication, which route them to gallery updates, retries, version
 * checks and report sending. Each of these is gated by preferences read fresh on each check and by
 * two cached connectivity flags that start false. Gallery updates go through GalleryUpdater, while
 * report sending and version checks run on a single-thread executor and post their results back
 * through mHandler. onDestroy undoes everything onCreate set up and starts the service again if
 * the preference is still on.
 */
package com.obririo.lockscreen.service;

import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.KeyguardManager.KeyguardLock;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.format.Time;

import com.obririo.lockscreen.LockScreenApplication;
import com.obririo.lockscreen.LockScrennMsgHdlr.IMessageHandler;
import com.obririo.lockscreen.MessageDefinition;
import com.obririo.lockscreen.R;
import com.obririo.lockscreen.gallery.GalleryUpdater;
import com.obririo.lockscreen.receiver.AbsServiceReceiver;
import com.obririo.lockscreen.receiver.BatteryStatusReceiver;
import com.obririo.lockscreen.receiver.ConnectivityReceiver;
import com.obririo.lockscreen.receiver.SMSReceiver;
import com.obririo.lockscreen.receiver.ScheduleTaskReceiver;
import com.obririo.lockscreen.receiver.ScreenStatusReceiver;
import com.obririo.lockscreen.receiver.TelephonyStatusReceiver;
import com.obririo.lockscreen.receiver.TimeUpdateReceiver;
import com.obririo.lockscreen.report.ReportPersister;
import com.obririo.lockscreen.report.ReportSender;
import com.obririo.lockscreen.update.UpdateNotifyTask;
import com.obririo.lockscreen.update.UpdateNotifyTask.UpdateInfo;
import com.obririo.lockscreen.util.DebugLog;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

public class LockScreenService extends Service {
    static final String TAG = LockScreenService.class.getSimpleName();

    /**
     * 86,400,000 ms, used both as the daily alarm's repeat interval and to push a past start time
     * into the next day.
     */
    private static final long FULL_DAY_MS = 24 * 60 * 60 * 1000l;

    private static final long DAILY_UPDATE_TASK_INTERVAL = FULL_DAY_MS;
    /**
     * 600,000 ms, used as both the first delay and the repeat interval of the retry alarm.
     */
    private static final long RETRY_TASK_INTERVAL = 10 * 60 * 1000l;

    private static final String KEY_GUARD_TAG = "BingLockScreen";

    /**
     * Left null when the service was disabled at onCreate, as are the executor, updater and
     * receiver list.
     */
    private Handler mHandler;
    /**
     * A single thread, so report sending and version checks run one at a time in submit order.
     */
    private ExecutorService mThreadPool;
    private GalleryUpdater mGalleryUpdater;
    /**
     * The lock currently holding the keyguard disabled; it is read and replaced only while
     * synchronized on TAG.
     */
    private KeyguardLock mKeyguard;
    private List<AbsServiceReceiver> mReceiverList;

    /**
     * Both flags start false, so alarm-driven tasks do nothing until a connectivity message
     * reports a network.
     */
    private boolean mIsNetworkAvailable;
    private boolean mIsWifiAvailable;

    /**
     * getService is package-private, so only code in this package can reach the service instance
     * through the binder.
     */
    public class LockScreenServiceBinder extends Binder {
        LockScreenService getService() {
            return LockScreenService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind call gets a fresh binder; all of them point at this same service.
        return new LockScreenServiceBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // With the preference off, nothing is registered or scheduled and the keyguard is left
        // alone, which is why onDestroy checks for null.
        if (isServiceEnabled(this)) {
            DebugLog.i(TAG, "Service create {");
            mHandler = LockScreenApplication.getMessageHandler(this);
            mThreadPool = Executors.newSingleThreadExecutor();
            mGalleryUpdater = new GalleryUpdater(getApplicationContext());

            registerMessageHandlers();
            mReceiverList = registerReceivers(this);

            DebugLog.i(TAG, "} Service create");

            disableKeyguard();

            setupDailyUpdateTask();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed; the intent's
        // contents are ignored.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        DebugLog.i(TAG, "Service onDestroy {");
        unregisterMessageHandlers();
        // Both alarms are cancelled by rebuilding the same PendingIntents that armed them.
        cancelScheduledTask(ScheduleTaskReceiver.TASK_UPDATE_DAILY);
        cancelScheduledTask(ScheduleTaskReceiver.TASK_UPDATE_RETRY);

        // Passing false for network clears both flags without triggering any task.
        updateConnectivityStatus(false, false); //Reset connectivity status.
        // Both are null when the preference was off at onCreate.
        if (mThreadPool != null) {
            mThreadPool.shutdownNow();
        }
        mThreadPool = null;
        mGalleryUpdater = null;

        if (mReceiverList != null) {
            unregisterReceivers(this, mReceiverList);
        }
        mReceiverList = null;

        // Same lock as disableKeyguard, so a re-enable here cannot interleave with a
        // disable-and-replace there.
        synchronized (TAG) {
            reenableKeyGuard(mKeyguard);
        }
        DebugLog.i(TAG, "} Service onDestroy");
        DebugLog.forceFlushLog();

        // Once the user turns the preference off, the service is allowed to stay stopped.
        if (isServiceEnabled(this)) {
            startService(new Intent(this, LockScreenService.class));
        }
    }

    /**
     * Re-enabling the previous lock before creating a new one keeps repeated calls from leaving an
     * older lock holding the keyguard disabled.
     */
    private void disableKeyguard() {
        DebugLog.i(TAG, "Disable keyguard {");
        synchronized (TAG) {
            reenableKeyGuard(mKeyguard);
            mKeyguard = disableKeyGuard(this);
        }
        DebugLog.i(TAG, "} Disable keyguard");
    }

    private void reenableKeyGuard(KeyguardLock keyguard) {
        if (keyguard != null) {
            keyguard.reenableKeyguard();
        }
    }

    private KeyguardLock disableKeyGuard(Context context) {
        KeyguardManager kgMgr = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        KeyguardLock kgLock = kgMgr.newKeyguardLock(KEY_GUARD_TAG);
        kgLock.disableKeyguard();
        return kgLock;
    }

    /**
     * Defaults differ by preference: the service is off unless set, while daily update and
     * wifi-only both default to on.
     */
    private boolean isServiceEnabled(Context context) {
        String key = context.getString(R.string.prefs_id_basic_enable_lock_screen);
        return isEnabled(context, key, false);
    }

    private boolean isUpdateEnabled(Context context) {
        String key = context.getString(R.string.prefs_id_advanced_update_image_daily);
        return isEnabled(context, key, true);
    }

    private boolean isOnlyViaWifi(Context context) {
        String key = context.getString(R.string.prefs_id_advanced_update_image_wifi_only);
        return isEnabled(context, key, true);
    }

    /**
     * The preferences are read on every call, so a changed setting applies at the next check
     * without restarting the service.
     */
    private boolean isEnabled(Context context, String key, boolean defValue) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(key, defValue);
    }

    /**
     * unregisterMessageHandlers must pass these same handler instances for each of the four
     * messages.
     */
    private void registerMessageHandlers() {
        LockScreenApplication.registerMessage(this,
                MessageDefinition.MSG_SCHEDULED_TASK_DAILY_UPDATE, mTaskUpdateDaily);
        LockScreenApplication.registerMessage(this,
                MessageDefinition.MSG_SCHEDULED_TASK_RETRY_UPDATE, mTaskUpdateRetry);
        LockScreenApplication.registerMessage(this,
                MessageDefinition.MSG_SCHEDULED_TASK_NEWVERSION_UPDATE, mTaskNewVersionUpdate);
        LockScreenApplication.registerMessage(this,
                MessageDefinition.MSG_CONNECTIVITY_CHANGED, mConnectivityChanged);
    }

    private void unregisterMessageHandlers() {
        LockScreenApplication.unregisterMessage(this,
                MessageDefinition.MSG_SCHEDULED_TASK_DAILY_UPDATE, mTaskUpdateDaily);
        LockScreenApplication.unregisterMessage(this,
                MessageDefinition.MSG_SCHEDULED_TASK_RETRY_UPDATE, mTaskUpdateRetry);
        LockScreenApplication.unregisterMessage(this,
                MessageDefinition.MSG_SCHEDULED_TASK_NEWVERSION_UPDATE, mTaskNewVersionUpdate);
        LockScreenApplication.unregisterMessage(this,
                MessageDefinition.MSG_CONNECTIVITY_CHANGED, mConnectivityChanged);
    }


    /**
     * Each receiver registers itself, and the list is kept so onDestroy unregisters the very same
     * objects.
     */
    private List<AbsServiceReceiver> registerReceivers(Service service) {
        List<AbsServiceReceiver> receiverList = new ArrayList<AbsServiceReceiver>();

        TimeUpdateReceiver timeReceiver = new TimeUpdateReceiver(service);
        timeReceiver.registerTo(service);
        receiverList.add(timeReceiver);

        ScreenStatusReceiver screenReceiver = new ScreenStatusReceiver(service);
        screenReceiver.registerTo(service);
        receiverList.add(screenReceiver);

        ConnectivityReceiver connectivityReceiver = new ConnectivityReceiver(service);
        connectivityReceiver.registerTo(service);
        receiverList.add(connectivityReceiver);

        ScheduleTaskReceiver taskReceiver = new ScheduleTaskReceiver(service);
        taskReceiver.registerTo(service);
        receiverList.add(taskReceiver);

        BatteryStatusReceiver batteryStatusReceiver = new BatteryStatusReceiver(service);
        batteryStatusReceiver.registerTo(service);
        receiverList.add(batteryStatusReceiver);

        SMSReceiver smsReceiver = new SMSReceiver(service);
        smsReceiver.registerTo(service);
        receiverList.add(smsReceiver);

        TelephonyStatusReceiver tStatusReceiver = new TelephonyStatusReceiver(service);
        tStatusReceiver.registerTo(service);
        receiverList.add(tStatusReceiver);

        return receiverList;
    }

    private void unregisterReceivers(Context context, List<AbsServiceReceiver> receivers) {
        for (AbsServiceReceiver receiver : receivers) {
            receiver.unregisterFrom(context);
        }
    }

    /**
     * Time.month is zero-based, so a month field of 0 prints as "01"; the result reads year,
     * month, day, then hour, minute and second.
     */
    private final String formatMillis(long ms) {
        Time tempTime = new Time();
        tempTime.set(ms);

        return String.format(Locale.US, "%04d%02d%02d-%02d:%02d:%02d",
                tempTime.year,
                (tempTime.month + 1),
                tempTime.monthDay,
                tempTime.hour,
                tempTime.minute,
                tempTime.second);
    }

    /**
     * Hours do not wrap at 24. For example, 9,000,000 ms gives 9000 s, hr 2 and min 150 - 120 =
     * 30, so the output is "02:30:00".
     */
    private final String formatMillis2(long ms) {
        long second = ms / 1000l;

        long hr = second / 3600l;
        long min = (second / 60l) - (hr * 60l);
        long sec = (second % 60l);

        return String.format(Locale.US,
                "%02d:%02d:%02d",
                hr, min, sec);
    }

    /**
     * Hour and minute come from the current second count: a count of 1001 gives hour 1 % 2 + 2 = 3
     * and minute 1001 % 60 = 41, so the target is 03:41 local time.
     */
    private void setupDailyUpdateTask() {
        long systemTime = System.currentTimeMillis();
        //this is a random generator.
        int hour = ((int) (systemTime / 1000l) % 2) + 2;//from 2 am to 4 am
        int min = ((int) (systemTime / 1000l) % 60);

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getTimeZone(Time.getCurrentTimezone()));
        calendar.setTimeInMillis(systemTime);
        calendar.set(Calendar.MINUTE, min);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        long selectTime = calendar.getTimeInMillis();

        // If 03:41 today has already passed (say it is 10:00), one day is added, so the first
        // delay is about 17h41m; an exact match is pushed forward too.
        if (selectTime <= systemTime) {
            selectTime += FULL_DAY_MS;
        }

        DebugLog.d(TAG, "setupDailyUpdateTask: " + this.formatMillis(systemTime));
        DebugLog.d(TAG, "scheduled at " + formatMillis(selectTime));
        DebugLog.d(TAG, "next after " + formatMillis2(selectTime - systemTime));

        // Only the delay is passed on, and setupScheduledTask adds it to a fresh clock reading, so
        // the first alarm lands a few milliseconds after the logged target.
        setupScheduledTask(ScheduleTaskReceiver.TASK_UPDATE_DAILY,
                DAILY_UPDATE_TASK_INTERVAL,
                (selectTime - systemTime));
    }

    /**
     * Called from the gallery update callback after a failed update; it logs an analytics event
     * and then arms the retry alarm.
     */
    private void setupRetryTask() {
        DebugLog.d(TAG, "setupRetryTask: " + this.formatMillis(System.currentTimeMillis()));
        String type = ConnectivityReceiver.getLastNetworkInfo();
        String event = "Update failed";
        // An empty or null last network type is reported as wifi; any other value is labelled as a
        // mobile network.
        if (TextUtils.isEmpty(type)) {
            type = "with wifi";
            MobclickAgent.onEvent(this, event, type);
            DebugLog.w(TAG, event + " " + type);
        } else {
            type = "with mobile network: " + type;
            MobclickAgent.onEvent(this, event, type);
            DebugLog.w(TAG, event + " " + type);
        }

        // Cancelling first leaves one retry alarm, whose 10-minute countdown restarts from this
        // failure.
        cancelScheduledTask(ScheduleTaskReceiver.TASK_UPDATE_RETRY);
        setupScheduledTask(ScheduleTaskReceiver.TASK_UPDATE_RETRY,
                RETRY_TASK_INTERVAL,
                RETRY_TASK_INTERVAL);
    }

    private void setupScheduledTask(String action, long interval, long firstDelay) {
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = makeRepeatPendingIntent(action);

        // RTC_WAKEUP fires on wall-clock time and wakes the device; the alarm repeats at the given
        // interval until cancelled.
        am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + firstDelay, interval, pendingIntent);
    }

    private void cancelScheduledTask(String action) {
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = makeRepeatPendingIntent(action);
        am.cancel(pendingIntent);
    }

    /**
     * With only the action, request code 0 and no flags, two calls with the same action produce
     * matching PendingIntents, which lets cancelScheduledTask find the alarm that
     * setupScheduledTask armed.
     */
    private PendingIntent makeRepeatPendingIntent(String action) {
        Intent intent = new Intent(action);
        return PendingIntent.getBroadcast(this, 0, intent, 0);
    }

    /**
     * Every report with network up triggers work right away, duplicates included: with wifi, an
     * update (if enabled) plus pending reports; on mobile only, an update only when wifi-only is
     * off.
     */
    private void updateConnectivityStatus(boolean networkAvailable, boolean wifiAvailbale) {
        mIsNetworkAvailable = networkAvailable;
        if (mIsNetworkAvailable) {
            mIsWifiAvailable = wifiAvailbale;
            if (mIsWifiAvailable) {
                executeTaskNeedWifiAvailable();
            } else {
                executeTaskNeedNetworkAvailble();
            }
        } else {
            mIsWifiAvailable = false;
        }
    }

    /**
     * Runs the update only when updates are enabled, a network is up, and either wifi-only is off
     * or wifi is up; with the default wifi-only on and only mobile data, it skips without arming a
     * retry.
     */
    private void executeScheduledTask() {
        Context appContext = getApplicationContext();
        if (isUpdateEnabled(appContext)
                && mIsNetworkAvailable) {
            if (!isOnlyViaWifi(appContext) || mIsWifiAvailable) {
                taskDailyUpdate(appContext);
            }
        }
    }

    /**
     * Uses the same gate as the scheduled task but cancels the retry alarm before updating, so
     * only a new failure re-arms it; if the gate fails, the alarm stays armed and fires again in
     * 10 minutes.
     */
    private void executeRetryTask() {
        Context appContext = getApplicationContext();
        if (isUpdateEnabled(appContext)
                && mIsNetworkAvailable) {
            if (!isOnlyViaWifi(appContext) || mIsWifiAvailable) {
                cancelScheduledTask(ScheduleTaskReceiver.TASK_UPDATE_RETRY);
                taskDailyUpdate(appContext);
            }
        }
    }

    /**
     * Same gate as the update tasks, but it runs the version check instead.
     */
    private void executeNewVersionUpdateTask() {
        Context appContext = getApplicationContext();
        if (isUpdateEnabled(appContext)
                && mIsNetworkAvailable) {
            if (!isOnlyViaWifi(appContext) || mIsWifiAvailable) {
                taskCheckVersionUpdate(appContext);
            }
        }
    }

    /**
     * Reports are sent whatever the update preference, and the wifi-only check is skipped because
     * wifi is up.
     */
    private void executeTaskNeedWifiAvailable() {
        Context appContext = getApplicationContext();
        if (isUpdateEnabled(appContext)) {
            taskDailyUpdate(appContext);
        }
        taskSendPendingReports(appContext);
    }

    private void executeTaskNeedNetworkAvailble() {
        Context appContext = getApplicationContext();
        if (isUpdateEnabled(appContext)) {
            if (!isOnlyViaWifi(appContext)) {
                taskDailyUpdate(appContext);
            }
        }
    }

    /**
     * Reached only through handlers registered while the service was enabled, so mGalleryUpdater
     * is set by then.
     */
    private void taskDailyUpdate(Context appContext) {
        mGalleryUpdater.invoke(new GalleryUpdater.IUpdateResult() {

            public void onResult(boolean isSuccess) {
                // A success posts MSG_UPDATE_FINISHED. A failure arms the 10-minute retry alarm.
                if (isSuccess) {
                    mHandler.sendEmptyMessage(MessageDefinition.MSG_UPDATE_FINISHED);
                } else {
                    setupRetryTask();
                }
            }
        });
    }

    /**
     * ReportSender serves as the Callable whose Long result is the elapsed milliseconds logged in
     * done().
     */
    private void taskSendPendingReports(Context appContext) {
        DebugLog.d(TAG, "\"taskSendPendingReports\" startup.");
        ReportSender sender = new ReportSender(new ReportPersister(appContext));

        FutureTask<Long> task = new FutureTask<Long>(sender) {

            @Override
            protected void done() {
                try {
                    if (!isCancelled()) {
                        long costed = get();
                        DebugLog.d(TAG, "\"taskSendPendingReports\" costed: " + costed + "ms");
                    } else {
                        DebugLog.w(TAG, "\"taskSendPendingReports\" canceled.");
                    }
                } catch (InterruptedException e) {
                    // Inside done() the future is already complete, so get() does not wait and an
                    // interrupt is not expected here.
                    throw new AssertionError(e);
                } catch (ExecutionException e) {
                    // A failure thrown inside the sender arrives here and is only logged; nothing
                    // retries it.
                    DebugLog.e(TAG, "Got exception during executing \"taskSendPendingReports\".", e);
                } finally {
                    DebugLog.d(TAG, "\"taskSendPendingReports\" finished.");
                }

            }
        };
        // submit wraps the FutureTask in another future whose result is dropped; completion is
        // seen only through done().
        mThreadPool.submit(task);
    }

    /**
     * Static, so it holds no reference to the service, only the application context.
     */
    private static class TaskCheckUpdate implements Callable<Boolean> {
        private Context mAppContext;

        public TaskCheckUpdate(Context appContext) {
            mAppContext = appContext.getApplicationContext();
        }

        public Boolean call() throws Exception {
            Boolean result = false;
            UpdateInfo info = UpdateNotifyTask.checkUpdate(mAppContext);
            // The checks run left to right, so a null info never reaches its fields; a null
            // downloadUrl would throw inside call and end as false in done().
            if (info != null && info.updateAvailable && (!info.downloadUrl.isEmpty())) {
                UpdateNotifyTask.reset(mAppContext, info);
                result = true;
            }
            return result;
        }

    }

    /**
     * done() runs on the executor thread, and posting through mHandler delivers the result on the
     * handler's thread instead.
     */
    private void taskCheckVersionUpdate(Context appContext) {
        final TaskCheckUpdate getter = new TaskCheckUpdate(appContext);
        FutureTask<Boolean> task = new FutureTask<Boolean>(getter) {
            @Override
            protected void done() {
                boolean newVersion = false;

                try {
                    if (!isCancelled()) {
                        newVersion = get();
                    }
                } catch (InterruptedException e) {
                    // As in taskSendPendingReports, get() on a completed future does not wait.
                    throw new AssertionError(e);
                } catch (ExecutionException ignore) {
                    // nop.
                } finally {
                    // In finally, MSG_VERSION_UPDATE_CHECK is always posted. EXTRA_HAS_NEW_VERSION
                    // is false on cancel or on failure.
                    Message msg = mHandler.obtainMessage();
                    msg.what = MessageDefinition.MSG_VERSION_UPDATE_CHECK;

                    Bundle data = new Bundle();
                    data.putBoolean(MessageDefinition.EXTRA_HAS_NEW_VERSION, newVersion);
                    msg.setData(data);

                    mHandler.sendMessage(msg);
                }
            }
        };
        mThreadPool.submit(task);
    }

    /**
     * Bound to MSG_SCHEDULED_TASK_DAILY_UPDATE in registerMessageHandlers; the message contents
     * are not read.
     */
    private final IMessageHandler mTaskUpdateDaily = new IMessageHandler() {

        public boolean handleMessage(Message msg) {
            executeScheduledTask();
            return true;
        }

    };

    /**
     * Bound to MSG_SCHEDULED_TASK_RETRY_UPDATE; the message contents are not read.
     */
    private final IMessageHandler mTaskUpdateRetry = new IMessageHandler() {

        public boolean handleMessage(Message msg) {
            executeRetryTask();
            return true;
        }

    };

    /**
     * Bound to MSG_SCHEDULED_TASK_NEWVERSION_UPDATE; the version check is gated like the updates.
     */
    private final IMessageHandler mTaskNewVersionUpdate = new IMessageHandler() {

        public boolean handleMessage(Message msg) {
            executeNewVersionUpdateTask();
            return true;
        }

    };

    private final IMessageHandler mConnectivityChanged = new IMessageHandler() {

        public boolean handleMessage(Message msg) {
            // A missing extra reads as false, so a message without data counts as no network at
            // all.
            Bundle data = msg.getData();
            boolean isNetworkedAvailble = data.getBoolean(
                    MessageDefinition.EXTRA_CONNECTIVITY_NETWORK, false);
            boolean isWifiAvailable = data.getBoolean(MessageDefinition.EXTRA_CONNECTIVITY_WIFI,
                    false);

            DebugLog.d(TAG, "New status : network = " + Boolean.toString(isNetworkedAvailble)
                    + "; wifi = " + Boolean.toString(isWifiAvailable));

            // This handler returns false, unlike the other three, which return true.
            updateConnectivityStatus(isNetworkedAvailble, isWifiAvailable);

            return false;
        }

    };
}
