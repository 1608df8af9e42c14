/*
 * Drives the daily gallery update end to end through LockScreenService's message handling, with
 * ImageServer either serving or never started. setUp aligns the framework clock with the real one,
 * records every MSG_UPDATE_FINISHED into mUpdated, turns the lock screen on and creates the
 * service. Each test then only changes network state or preferences and pumps the main looper with
 * settle until an outcome shows. Outcomes are read from GalleryDatabase, GalleryManager and the
 * AlarmManager shadow. tearDown stops the server and resets AppStatics so no state carries into
 * the next test.
 */
package com.obririo.lockscreen.gallery;

import static com.obririo.lockscreen.LockScreenDriver.connect;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.obririo.lockscreen.AppStatics;
import com.obririo.lockscreen.LockScreenApplication;
import com.obririo.lockscreen.LockScrennMsgHdlr;
import com.obririo.lockscreen.MessageDefinition;
import com.obririo.lockscreen.R;
import com.obririo.lockscreen.receiver.ScheduleTaskReceiver;
import com.obririo.lockscreen.service.LockScreenService;
import com.obririo.stubs.ImageServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * The daily update driven through LockScreenService's messages against the image server stub.
 */
@RunWith(RobolectricTestRunner.class)
public class GalleryUpdateTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * Holds the what of each MSG_UPDATE_FINISHED delivered; its size counts finished updates, and
     * the first polling loop stops as soon as it is non-empty.
     */
    private final List<Integer> mUpdated = new ArrayList<Integer>();

    @Before
    public void setUp() {
        // Robolectric's framework clock starts in 1970; GalleryUpdater reads "today" from it.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        // Registered before the service is created, so no finish message posted after creation can
        // be missed.
        LockScreenApplication.registerMessage(mApp, MessageDefinition.MSG_UPDATE_FINISHED,
                new LockScrennMsgHdlr.IMessageHandler() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        mUpdated.add(msg.what);
                        return false;
                    }
                });
        // The service is created only after the lock-screen preference is on, since both tests
        // need it running.
        setPref(R.string.prefs_id_basic_enable_lock_screen, true);
        Robolectric.buildService(LockScreenService.class).create();
    }

    @After
    public void tearDown() {
        ImageServer.stop();
        AppStatics.reset();
    }

    @Test
    public void updateOnWifiStoresTheSixNewestWithFilesAndPostsUpdateFinished() throws Exception {
        ImageServer.start();
        connect(true, true);
        // Polls at most 600 rounds of about 50 ms, roughly 30 seconds, and leaves early once a
        // finish message arrives; each round idles the main looper around a real sleep so work
        // handed back to it runs.
        for (int i = 0; i < 600 && mUpdated.isEmpty(); i++) {
            settle(50);
        }
        // Exactly one finish message, so a second update would fail here.
        assertEquals(1, mUpdated.size());

        // Builds six keys, today and the five days before it, in BASIC_ISO_DATE form: eight digits
        // of year, month and day. The TreeSet therefore sorts them oldest first, and last() is
        // today.
        TreeSet<String> expected = new TreeSet<String>();
        for (int i = 0; i < 6; i++) {
            expected.add(LocalDate.now().minusDays(i).format(DateTimeFormatter.BASIC_ISO_DATE));
        }
        // The stored keys must be exactly these six, no more and no fewer.
        assertEquals(expected, new TreeSet<String>(new GalleryDatabase(mApp).readDatabase().keySet()));

        // reload makes GalleryManager read what the update stored before getFresh is checked; the
        // fresh entry must be today's.
        GalleryManager.getInstance().reload();
        GalleryData fresh = GalleryManager.getInstance().getFresh();
        assertEquals(expected.last(), fresh.getKey());
        // Width, thumbnail count and thumbnail info count must match what ImageServer serves, and
        // the entry's text must not be empty.
        assertEquals(1920, fresh.getWallpaper().getWidth());
        assertEquals(5, fresh.getThumbnails().size());
        assertEquals(5, fresh.getThumbnailInfo().size());
        assertFalse(fresh.getText().isEmpty());
        // A successful update leaves no retry alarm armed.
        assertFalse(retryArmed());
    }

    @Test
    public void settingsGateTheUpdateAndAFailedOneArmsRetryKeepingTheGallery() throws Exception {
        // The image server is down throughout: an update that runs fails and arms the retry.
        setPref(R.string.prefs_id_advanced_update_image_daily, false);
        // With the daily update off, even coming online arms no retry, which shows no update ran.
        connect(true, true);
        settle(500);
        assertFalse(retryArmed());

        // Daily update on, wifi-only on (default), on mobile data: neither
        // MSG_CONNECTIVITY_CHANGED nor MSG_SCHEDULED_TASK_DAILY_UPDATE fetches.
        setPref(R.string.prefs_id_advanced_update_image_daily, true);
        connect(true, false);
        // The scheduled daily-update message is sent directly to show it is gated by the same
        // settings as the connectivity change.
        LockScreenApplication.sendMessage(mApp, MessageDefinition.MSG_SCHEDULED_TASK_DAILY_UPDATE,
                null);
        settle(500);
        assertFalse(retryArmed());

        // With wifi-only off, the same message starts an update, which fails because ImageServer
        // was never started.
        setPref(R.string.prefs_id_advanced_update_image_wifi_only, false);
        LockScreenApplication.sendMessage(mApp, MessageDefinition.MSG_SCHEDULED_TASK_DAILY_UPDATE,
                null);
        // Polls for up to about 30 seconds for the failed update to arm its retry alarm.
        for (int i = 0; i < 600 && !retryArmed(); i++) {
            settle(50);
        }
        assertTrue(retryArmed());
        // A failed update posts no MSG_UPDATE_FINISHED.
        assertTrue(mUpdated.isEmpty());
        // The database holds exactly these three keys and the current item is the newest of them,
        // so the failure left the gallery as it was.
        assertEquals("[20160101, 20160102, 20160103]",
                new TreeSet<String>(new GalleryDatabase(mApp).readDatabase().keySet()).toString());
        assertEquals("20160103", GalleryManager.getInstance().getCurrent().getKey());
    }

    /**
     * commit writes synchronously, so the service sees the new value when it handles its next
     * message.
     */
    private void setPref(int key, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(mApp).edit()
                .putBoolean(mApp.getString(key), value).commit();
    }

    /**
     * Runs posted main-looper work, sleeps in real time so other threads can progress, then runs
     * whatever they posted back in the meantime.
     */
    private static void settle(long millis) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(millis);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * True only when an alarm for TASK_UPDATE_RETRY is scheduled with an interval of 10 * 60 *
     * 1000 ms, which is ten minutes. The first alarm with that action decides, so one with any
     * other interval gives false.
     */
    private boolean retryArmed() {
        AlarmManager am = (AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
            if (ScheduleTaskReceiver.TASK_UPDATE_RETRY.equals(
                    shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm.interval == 10 * 60 * 1000L;
            }
        }
        return false;
    }
}
