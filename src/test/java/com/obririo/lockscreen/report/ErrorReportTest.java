/*
 * Checks error reporting along three paths. First, ErrorReporter installed as the default
 * uncaught-exception handler writes a crash report and passes the throwable on to the handler that
 * was installed before it. Second, ErrorReportService.reportException writes an exception report.
 * Third, LockScreenService sends saved reports to ErrorCollector once the device comes online.
 * Reports are read back through ReportPersister, and onlyReport requires exactly one report file.
 * tearDown stops the collector and resets AppStatics.
 */
package com.obririo.lockscreen.report;

import static com.obririo.lockscreen.LockScreenDriver.awaitServiceWork;
import static com.obririo.lockscreen.LockScreenDriver.connect;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.FeatureInfo;
import android.preference.PreferenceManager;

import com.obririo.lockscreen.AppStatics;
import com.obririo.lockscreen.R;
import com.obririo.lockscreen.service.LockScreenService;
import com.obririo.stubs.ErrorCollector;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class ErrorReportTest {
    private final Context mContext = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        ErrorCollector.stop();
        AppStatics.reset();
    }

    @Test
    public void uncaughtExceptionWritesCrashReportAndHandsItOn() {
        final List<Throwable> handedOn = new ArrayList<Throwable>();
        // Installed before ErrorReporter is built, so this is the handler it passes the crash to;
        // handedOn records what arrives.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                handedOn.add(e);
            }
        });
        FeatureInfo feature = new FeatureInfo();
        feature.name = "android.hardware.touchscreen"; // A device lists its features.
        // Gives the package manager one system feature, so the device data in the report has
        // something to list; every CRASH_FIELDS entry must be non-empty.
        shadowOf(mContext.getPackageManager()).addSystemAvailableFeature(feature);
        new ErrorReporter(mContext);
        RuntimeException crash = new RuntimeException("crash-marker");

        // Calls the now-installed handler directly rather than throwing, so the test thread
        // survives and the handler runs synchronously.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);

        assertEquals(Arrays.asList(crash), handedOn);
        ReportData report = onlyReport();
        assertFilled(report, ErrorReportService.CRASH_FIELDS);
        assertEquals("LockScreenCrash", report.get(ReportFields.REPORT_TYPE));
        assertTrue(report.get(ReportFields.STACK_TRACE).contains("crash-marker"));
        // A getter that throws leaves no line behind.
        assertFalse(Pattern.compile("=(get|is)[A-Z]\\w*=")
                .matcher(report.get(ReportFields.ENVIRONMENT)).find());
        // The shared-preferences dump must have a key= entry for the lock-screen preference.
        assertTrue(report.get(ReportFields.SHARED_PREFERENCES)
                .contains(mContext.getString(R.string.prefs_id_basic_enable_lock_screen) + "="));
    }

    @Test
    public void reportExceptionWritesExceptionReport() {
        // Reported directly, without a service; the nested cause's message must appear in the
        // stack trace.
        ErrorReportService.getInstance().reportException(
                new IllegalStateException("outer", new Exception("cause-marker")));

        ReportData report = onlyReport();
        assertFilled(report, ErrorReportService.EXCEPTION_FIELDS);
        assertEquals("Exception", report.get(ReportFields.REPORT_TYPE));
        assertTrue(report.get(ReportFields.STACK_TRACE).contains("cause-marker"));
    }

    @Test
    public void comingOnlineOnWifiSendsPendingReportsAndKeepsThemWhileCollectorIsDown()
            throws Exception {
        // Lock screen on so the service runs; daily image update off so coming online starts no
        // gallery fetch.
        PreferenceManager.getDefaultSharedPreferences(mContext).edit()
                .putBoolean(mContext.getString(R.string.prefs_id_basic_enable_lock_screen), true)
                .putBoolean(mContext.getString(R.string.prefs_id_advanced_update_image_daily), false)
                .commit();
        LockScreenService service = Robolectric.buildService(LockScreenService.class).create().get();
        // Saved to a file first, where it stays until a send succeeds.
        ErrorReportService.getInstance().reportException(new Exception("pending-marker"));

        // Online while ErrorCollector is down: the send fails and the file is kept.
        comeOnline(service, true);
        assertEquals(1, new ReportPersister(mContext).getReportFiles().length);

        ErrorCollector.start();
        // Going offline and then online again gives the service a new change to online after the
        // collector has started.
        comeOnline(service, false);
        comeOnline(service, true);
        // A successful send removes the file, and the collector received exactly that one report.
        assertEquals(0, new ReportPersister(mContext).getReportFiles().length);
        assertEquals(1, ErrorCollector.reports().size());
        assertTrue(ErrorCollector.reports().get(0).contains("pending-marker"));
    }

    /**
     * Passes the same flag for both connect arguments, then waits until the service has finished
     * the work the change started.
     */
    private static void comeOnline(LockScreenService service, boolean online) throws Exception {
        connect(online, online);
        awaitServiceWork(service);
    }

    /**
     * Fails unless exactly one report file exists, then loads that file.
     */
    private ReportData onlyReport() {
        ReportPersister persister = new ReportPersister(mContext);
        File[] files = persister.getReportFiles();
        assertEquals(1, files.length);
        return persister.loadFromFile(files[0]);
    }

    /**
     * Every listed field must be non-empty, and the report must hold no other keys: a missing
     * field or an extra key fails the set comparison.
     */
    private static void assertFilled(ReportData report, ReportFields[] fields) {
        Set<String> names = new HashSet<String>();
        for (ReportFields field : fields) {
            names.add(field.name());
            assertFalse(field.name() + " is empty", report.get(field).isEmpty());
        }
        assertEquals(names, report.getContent().keySet());
    }
}
