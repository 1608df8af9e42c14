/*
 * Exercises the settings screen end to end, starting from the launcher entry. It covers the
 * first-run tutorial and the lock-screen switch with its effect on the service and on boot and
 * unlock broadcasts. It also covers the update switches that gate the service's image fetch, the
 * about, rate, share and system-lock rows, and the update check against the UpdateServer stub.
 * launch resolves and builds the launcher activity, and click finds a preference's row in the list
 * and taps it. Most steps idle the main looper so posted work lands before the asserts.
 */
package com.obririo.lockscreen.activity;

import static com.obririo.lockscreen.LockScreenDriver.connect;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obririo.lockscreen.AppStatics;
import com.obririo.lockscreen.LockScreenApplication;
import com.obririo.lockscreen.R;
import com.obririo.lockscreen.gallery.GalleryUpdater;
import com.obririo.lockscreen.service.LockScreenService;
import com.obririo.lockscreen.settings.SettingManager;
import com.obririo.stubs.UpdateServer;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    private final Application mApp = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        UpdateServer.stop();
        AppStatics.reset();
    }

    @Test
    public void launcherOpensSettingsAndTheTutorialOnlyOnTheFirstRun() throws Exception {
        launch();
        // The first launch also starts the tutorial, and its intent is built into a real activity
        // so the close button can be pressed.
        Intent tutorial = shadowOf(mApp).getNextStartedActivity();
        assertEquals(TutorialActivity.class.getName(), tutorial.getComponent().getClassName());
        TutorialActivity page = Robolectric.buildActivity(TutorialActivity.class, tutorial).setup().get();
        page.findViewById(R.id.close).performClick();
        assertTrue(page.isFinishing());

        // Released settings are set up again by the next launch.
        SettingManager.release();
        launch();
        // The second launch starts no tutorial, so the first launch used up the first-run flag,
        // and the lock-screen switch still reads on.
        assertNull(shadowOf(mApp).getNextStartedActivity());
        assertTrue(SettingManager.getInstance().getBoolean(
                R.string.prefs_id_basic_enable_lock_screen, false));
    }

    @Test
    public void lockScreenSwitchStartsAndStopsTheServiceAndGatesStartup() throws Exception {
        SettingActivity settings = launch();
        // Application startup and the launch have already queued service starts; they are cleared
        // so the next read sees only what the switch does.
        drainServices();
        click(settings, R.string.prefs_id_basic_enable_lock_screen);
        // The switch starts on, so this first tap turns it off and stops the service.
        assertService(shadowOf(mApp).getNextStoppedService());
        // With the switch off, the boot receiver must start nothing.
        broadcast(Intent.ACTION_BOOT_COMPLETED);
        assertNull(shadowOf(mApp).getNextStartedService());

        click(settings, R.string.prefs_id_basic_enable_lock_screen);
        // Turning the switch on starts the service again, and after draining, a user-present
        // broadcast starts it too.
        assertService(shadowOf(mApp).getNextStartedService());
        drainServices();
        broadcast(Intent.ACTION_USER_PRESENT);
        assertService(shadowOf(mApp).getNextStartedService());

        // Long after the broadcasts, the preference going off and on restarts the service.
        collectGarbage();
        // The value is written to storage directly rather than through the screen, and commit
        // stores it at once. The off-then-on pair must still end in a fresh start.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mApp);
        String key = mApp.getString(R.string.prefs_id_basic_enable_lock_screen);
        prefs.edit().putBoolean(key, false).commit();
        prefs.edit().putBoolean(key, true).commit();
        assertService(shadowOf(mApp).getNextStartedService());

        // While it is off, a service the host creates sets nothing up and ends cleanly.
        prefs.edit().putBoolean(key, false).commit();
        // Creating and then destroying the service must not throw while the switch is off.
        Robolectric.buildService(LockScreenService.class).create().destroy();
    }

    @Test
    public void updateSwitchesAreKeptAndGateTheServiceFetch() throws Exception {
        SettingActivity settings = launch();
        // A service is built directly, and its private updater is replaced by one that only counts
        // invoke calls.
        LockScreenService service = Robolectric.buildService(LockScreenService.class).create().get();
        final int[] fetches = new int[1];
        Field updater = LockScreenService.class.getDeclaredField("mGalleryUpdater");
        updater.setAccessible(true);
        updater.set(service, new GalleryUpdater(mApp) {
            @Override
            public void invoke(IUpdateResult resultHandler) {
                fetches[0]++;
            }
        });

        // Defaults: daily update and Wi-Fi only, so mobile data alone fetches nothing.
        connect(true, false);
        assertEquals(0, fetches[0]);
        // This tap turns daily update off, and the tap is logged under the Usage tag.
        click(settings, R.string.prefs_id_advanced_update_image_daily);
        assertTrue(ShadowLog.getLogsForTag("Usage").toString().contains("click UpdateImageDaily"));
        connect(true, true);
        // With daily update off, even a Wi-Fi connection fetches nothing.
        assertEquals(0, fetches[0]);

        click(settings, R.string.prefs_id_advanced_update_image_daily);
        // Daily update is back on and Wi-Fi only is off, so mobile data alone now gives exactly
        // one fetch.
        click(settings, R.string.prefs_id_advanced_update_image_wifi_only);
        assertTrue(ShadowLog.getLogsForTag("Usage").toString().contains("click UpdateImageWifiOnly"));
        connect(true, false);
        assertEquals(1, fetches[0]);
    }

    @Test
    public void aboutShowsTheVersionAndOpensItsLinksInTheBrowser() throws Exception {
        SettingActivity settings = launch();
        // Activities started by launch are cleared, so the next started activity read is the about
        // page.
        shadowOf(mApp).clearNextStartedActivities();
        click(settings, R.string.prefs_id_other_about);
        SettingsAboutActivity about = Robolectric.buildActivity(SettingsAboutActivity.class,
                shadowOf(mApp).getNextStartedActivity()).setup().get();
        // This same 1.0 is what the same-version update test treats as no newer version.
        assertEquals("Version 1.0", text(about, R.id.about_version));

        int[][] links = {{R.id.about_privacy, R.string.url_string_legal},
                {R.id.about_legal, R.string.url_string_privacy}};
        // For each row, its first ClickableSpan is clicked and the started intent is built into
        // WebBrowserActivity. The WebView placed as the first child of the content view must have
        // loaded the string resource paired with that row.
        for (int[] link : links) {
            TextView tv = (TextView) about.findViewById(link[0]);
            Spanned text = (Spanned) tv.getText();
            text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(tv);
            Intent intent = shadowOf(mApp).getNextStartedActivity();
            WebBrowserActivity browser =
                    Robolectric.buildActivity(WebBrowserActivity.class, intent).setup().get();
            WebView web = (WebView) ((ViewGroup) browser.findViewById(android.R.id.content)).getChildAt(0);
            assertEquals(mApp.getString(link[1]), shadowOf(web).getLastLoadedUrl());
        }
    }

    @Test
    public void rateShareAndDisableSystemLockOpenTheirPages() throws Exception {
        SettingActivity settings = launch();
        shadowOf(mApp).clearNextStartedActivities();
        click(settings, R.string.prefs_id_other_rate);
        // Rate opens a store page for the app's own package.
        assertEquals("market://details?id=com.obririo.lockscreen",
                shadowOf(mApp).getNextStartedActivity().getDataString());

        click(settings, R.string.prefs_id_other_share);
        Intent chooser = shadowOf(mApp).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Share goes through a chooser, and the real share intent rides inside it as EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(mApp.getString(R.string.share_text_content), share.getStringExtra(Intent.EXTRA_TEXT));

        click(settings, R.string.prefs_id_advanced_disable_system_lock_screen);
        Intent system = shadowOf(mApp).getNextStartedActivity();
        assertEquals(DevicePolicyManager.ACTION_SET_NEW_PASSWORD, system.getAction());
        // The system password page must be started with FLAG_ACTIVITY_NEW_TASK set.
        assertTrue((system.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // No activity answers: a toast says so.
        shadowOf(mApp).checkActivities(true);
        // checkActivities makes Robolectric throw when no activity resolves the intent, and the
        // row turns that failure into the toast.
        click(settings, R.string.prefs_id_advanced_disable_system_lock_screen);
        assertEquals(mApp.getString(R.string.tip_open_system_lockscreen_failed),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void newerVersionShowsTheHintTellsTheAppAndDownloadsOnRequest() throws Exception {
        // The stub server reports 9.0, newer than the installed 1.0.
        UpdateServer.start("9.0");
        SettingActivity settings = launch();
        checkUpdate(settings);

        // After the check, the check-update row is removed and the hint row takes its place.
        assertNull(settings.findPreference(mApp.getString(R.string.prefs_id_other_check_update)));
        assertNotNull(settings.findPreference(mApp.getString(R.string.prefs_id_other_check_update_hint)));
        assertTrue(LockScreenApplication.hasNewVersion(settings));

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The dialog's positive button asks DownloadManager for the apk of the reported version.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        DownloadManager dm = (DownloadManager) mApp.getSystemService(Context.DOWNLOAD_SERVICE);
        // Exactly one download request is made, for the file named after version 9.0.
        assertEquals(1, shadowOf(dm).getRequestCount());
        assertEquals("https://update-server.example/lockscreenupdate/lockscreen-9.0.apk",
                shadowOf(shadowOf(dm).getRequest(0)).getUri().toString());
    }

    @Test
    public void sameVersionOrNoServerOnlyToasts() throws Exception {
        // The server reports the installed version, so the check ends with only the no-new-version
        // toast.
        UpdateServer.start("1.0");
        SettingActivity settings = launch();
        checkUpdate(settings);
        assertEquals(mApp.getString(R.string.update_no_new_version), ShadowToast.getTextOfLatestToast());

        // With the server gone, the check ends with an error toast and no dialog. The check-update
        // row stays and the new-version flag stays off.
        UpdateServer.stop();
        checkUpdate(settings);
        assertEquals(mApp.getString(R.string.update_get_error), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestDialog());
        assertNotNull(settings.findPreference(mApp.getString(R.string.prefs_id_other_check_update)));
        assertFalse(LockScreenApplication.hasNewVersion(settings));
    }

    /** Opens the activity the launcher resolves, as the launcher does. */
    private SettingActivity launch() throws Exception {
        // Only the launcher category in this package is resolved, so the manifest decides which
        // activity opens; the cast below fails if it is not SettingActivity.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(mApp.getPackageName());
        ResolveInfo info = mApp.getPackageManager().resolveActivity(main, 0);
        main.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        // setup runs the activity through create, start and resume.
        Activity activity = Robolectric.buildActivity(
                Class.forName(info.activityInfo.name).asSubclass(Activity.class), main).setup().get();
        idle();
        return (SettingActivity) activity;
    }

    /** Taps the list row of the preference with this key. */
    private void click(SettingActivity settings, int keyId) {
        // Idling first lets the preference list bind its rows before the adapter is searched.
        idle();
        ListView list = settings.getListView();
        ListAdapter adapter = list.getAdapter();
        String key = mApp.getString(keyId);
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                // The row position is the adapter index, and no row view is passed.
                list.performItemClick(null, i, adapter.getItemId(i));
                idle();
                return;
            }
        }
        // A key with no row fails the test rather than passing silently.
        fail("No row for " + key);
    }

    /** Taps Check update and waits for the result: a second toast or the dialog. */
    private void checkUpdate(SettingActivity settings) throws InterruptedException {
        // Toasts are counted from before the tap, and the loop ends at two new ones or at any
        // dialog. With 3 toasts shown before the tap, it stops once 5 have been shown.
        int toasts = ShadowToast.shownToastCount();
        click(settings, R.string.prefs_id_other_check_update);
        long end = System.currentTimeMillis() + 15000;
        // Real time passes between polls so work off the main thread can finish, and each idle
        // runs what that work posted back. After 15 seconds the test fails.
        while (System.currentTimeMillis() < end) {
            idle();
            if (ShadowToast.shownToastCount() >= toasts + 2 || ShadowAlertDialog.getLatestDialog() != null) {
                return;
            }
            Thread.sleep(20);
        }
        fail("The update check did not finish.");
    }

    /** Hands the broadcast to a new instance of each receiver the manifest declares for it. */
    private void broadcast(String action) throws Exception {
        // Receivers are found through the package manager and called directly rather than through
        // sendBroadcast, so only those the manifest declares for this action run.
        Intent intent = new Intent(action).setPackage(mApp.getPackageName());
        List<ResolveInfo> receivers = mApp.getPackageManager().queryBroadcastReceivers(intent, 0);
        // An empty list fails the test, so a receiver missing from the manifest is caught.
        assertFalse(receivers.isEmpty());
        for (ResolveInfo info : receivers) {
            ((BroadcastReceiver) Class.forName(info.activityInfo.name).newInstance()).onReceive(mApp, intent);
        }
        idle();
    }

    private static void collectGarbage() {
        // Loops until a weakly held object is collected, which shows at least one garbage
        // collection has run.
        WeakReference<Object> probe = new WeakReference<Object>(new Object());
        while (probe.get() != null) {
            System.gc();
        }
    }

    private void drainServices() {
        // Pops started-service intents until the queue is empty.
        while (shadowOf(mApp).getNextStartedService() != null) {
        }
    }

    private static void assertService(Intent intent) {
        assertEquals(LockScreenService.class.getName(), intent.getComponent().getClassName());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void idle() {
        // Runs only tasks already due; the clock is not advanced.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
