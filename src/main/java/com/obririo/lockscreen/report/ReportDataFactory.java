/*
 * Builds crash reports and exception reports. Each create method makes a ReportData seeded with
 * its layout from ErrorReportService and passes it to collectData. collectData fills only the
 * fields the report already holds, using the device id, Build, StatFs, package info, the
 * collectors and the throwable. The start time and configuration passed to the constructor are
 * fixed once and reused for every report, while CRASH_AT and CRASH_CONFIGURATION are read at the
 * moment of the report. With the current layouts, the memory, time, thread and configuration
 * fields are never present, so those branches are skipped.
 */
package com.obririo.lockscreen.report;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.format.Time;

import com.obririo.lockscreen.report.collector.ConfigurationCollector;
import com.obririo.lockscreen.report.collector.DeviceFeaturesCollector;
import com.obririo.lockscreen.report.collector.ReflectionCollector;
import com.obririo.lockscreen.report.collector.SharedPrefersCollector;
import com.obririo.lockscreen.report.collector.ThreadInfoCollector;
import com.obririo.lockscreen.util.GUID;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class ReportDataFactory {
    private final Time mAppStartDate;
    private final String mInitialConfiguration;

    public ReportDataFactory(Time appStartDate, String initialConfiguration) {
        mAppStartDate = appStartDate;
        mInitialConfiguration = initialConfiguration;
    }

    /**
     * Crash reports carry the thread that threw, used for THREAD_DETAILS when the layout includes
     * it.
     */
    public ReportData createCrashData(Context appContext, Throwable th, Thread brokenThread) {
        ReportData data = new ReportData("LockScreenCrash",
                ErrorReportService.CRASH_FIELDS);
        return collectData(appContext, th, brokenThread, data);
    }

    public ReportData createExceptionData(Context appContext, Throwable th) {
        ReportData data = new ReportData("Exception",
                ErrorReportService.EXCEPTION_FIELDS);
        return collectData(appContext, th, null, data);
    }

    /**
     * Returns null when there is no PackageManager, when the package is not found, or when the
     * lookup throws a RuntimeException.
     */
    public PackageInfo getPackageInfo(Context context) {
        PackageInfo packageInfo = null;

        PackageManager pm = context.getPackageManager();
        if (pm == null) {
            return null;
        }

        try {
            packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            // noop
        }

        return packageInfo;
    }

    public ReportData collectData(Context appContext, Throwable th, Thread brokenThread,
            ReportData data) {
        String guid = GUID.getDeviceUniqueId(appContext);
        // USER_ID is set without a hasField check, so it would be added even if a layout left it
        // out; both current layouts include it.
        data.put(ReportFields.USER_ID, guid);

        if (data.hasField(ReportFields.ANDROID_VERSION)) {
            data.put(ReportFields.ANDROID_VERSION, Build.VERSION.RELEASE);
        }

        if (data.hasField(ReportFields.ANDROID_BUILD_INFO)) {
            data.put(ReportFields.ANDROID_BUILD_INFO,
                    ReflectionCollector.collectConstants(Build.class));
        }

        if (data.hasField(ReportFields.TOTAL_MEM_SIZE)) {
            data.put(ReportFields.TOTAL_MEM_SIZE, Long.toString(getTotalInternalMemorySize()));
        }

        if (data.hasField(ReportFields.AVAILABLE_MEM_SIZE)) {
            data.put(ReportFields.AVAILABLE_MEM_SIZE, Long.toString(getAvailableInternalMemorySize()));
        }

        if (data.hasField(ReportFields.DEVICE_FEATURES)) {
            data.put(ReportFields.DEVICE_FEATURES, DeviceFeaturesCollector.getFeatures(appContext
                    .getApplicationContext()));
        }

        if (data.hasField(ReportFields.INITIAL_CONFIGURATION)) {
            data.put(ReportFields.INITIAL_CONFIGURATION, mInitialConfiguration);
        }

        if (data.hasField(ReportFields.CRASH_CONFIGURATION)) {
            data.put(ReportFields.CRASH_CONFIGURATION,
                    ConfigurationCollector.collectConfiguration(appContext));
        }

        PackageInfo servPackageInfo = getPackageInfo(appContext);
        if (servPackageInfo != null) {
            if (data.hasField(ReportFields.IME_VERSION_CODE)) {
                data.put(ReportFields.IME_VERSION_CODE,
                        Integer.toString(servPackageInfo.versionCode));
            }

            if (data.hasField(ReportFields.IME_VERSION_NAME)) {
                data.put(ReportFields.IME_VERSION_NAME,
                        (servPackageInfo.versionName != null) ? servPackageInfo.versionName
                                : "not set");
            }
        } else {
            // With no package info, IME_VERSION_NAME is written whatever the layout, adding the
            // key if it is missing. IME_VERSION_CODE keeps its placeholder.
            data.put(ReportFields.IME_VERSION_NAME, "Package info unavailable");
        }

        if (data.hasField(ReportFields.IME_PACKAGE_NAME)) {
            data.put(ReportFields.IME_PACKAGE_NAME, appContext.getPackageName());
        }

        if (data.hasField(ReportFields.START_AT)) {
            data.put(ReportFields.START_AT, mAppStartDate.format3339(false));
        }

        if (data.hasField(ReportFields.CRASH_AT)) {
            Time curDate = new Time();
            curDate.setToNow();
            data.put(ReportFields.CRASH_AT, curDate.format3339(false));
        }

        // brokenThread is null for exception reports, so thread details can only appear on crash
        // reports.
        if (data.hasField(ReportFields.THREAD_DETAILS) && brokenThread != null) {
            data.put(ReportFields.THREAD_DETAILS, ThreadInfoCollector.collect(brokenThread));
        }

        if (data.hasField(ReportFields.STACK_TRACE)) {
            data.put(ReportFields.STACK_TRACE, getStackTrace(th));
        }

        if (data.hasField(ReportFields.ENVIRONMENT)) {
            data.put(ReportFields.ENVIRONMENT,
                    ReflectionCollector.collectStaticGettersResults(Environment.class));
        }

        if (data.hasField(ReportFields.SHARED_PREFERENCES)) {
            data.put(ReportFields.SHARED_PREFERENCES, SharedPrefersCollector.collect(appContext));
        }

        return data;
    }

    /**
     * Uses reflection to call the long getters on API 18 and later and the int getters before
     * that. The int results are widened to long before multiplying, so 4096-byte blocks times
     * 1,000,000 blocks gives 4,096,000,000 instead of overflowing int. Returns 0 if any reflective
     * call fails.
     */
    private static long getAvailableInternalMemorySize() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long ret = 0;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                final Method funcGetBlockSize = StatFs.class.getMethod("getBlockSizeLong");
                final Method funcGetAvailableBlocks = StatFs.class
                        .getMethod("getAvailableBlocksLong");
                final Long blockSize = (Long) funcGetBlockSize.invoke(stat);
                final Long availableBlocks = (Long) funcGetAvailableBlocks.invoke(stat);
                ret = blockSize * availableBlocks;
            } else {
                final Method funcGetBlockSize = StatFs.class.getMethod("getBlockSize");
                final Method funcGetAvailableBlocks = StatFs.class.getMethod("getAvailableBlocks");
                final Integer blockSize = (Integer) funcGetBlockSize.invoke(stat);
                final Integer availableBlocks = (Integer) funcGetAvailableBlocks.invoke(stat);
                ret = (long) blockSize * (long) availableBlocks;
            }
        } catch (NoSuchMethodException | IllegalAccessException | IllegalArgumentException
                | InvocationTargetException e) {
        }

        return ret;
    }

    /**
     * Same approach as the available-space method, but with the total block count; returns 0 if
     * any reflective call fails.
     */
    private static long getTotalInternalMemorySize() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long ret = 0;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                final Method funcGetBlockSize = StatFs.class.getMethod("getBlockSizeLong");
                final Method funcGetTotalBlocks = StatFs.class
                        .getMethod("getBlockCountLong");
                final Long blockSize = (Long) funcGetBlockSize.invoke(stat);
                final Long totalBlocks = (Long) funcGetTotalBlocks.invoke(stat);
                ret = blockSize * totalBlocks;
            } else {
                final Method funcGetBlockSize = StatFs.class.getMethod("getBlockSize");
                final Method funcGetTotalBlocks = StatFs.class.getMethod("getBlockCount");
                final Integer blockSize = (Integer) funcGetBlockSize.invoke(stat);
                final Integer totalBlocks = (Integer) funcGetTotalBlocks.invoke(stat);
                ret = (long) blockSize * (long) totalBlocks;
            }
        } catch (NoSuchMethodException | IllegalAccessException | IllegalArgumentException
                | InvocationTargetException e) {
        }

        return ret;
    }

    /**
     * The trace includes every cause. Closing the PrintWriter after reading the text is harmless,
     * because the string has already been taken.
     */
    private static String getStackTrace(Throwable th) {
        final Writer result = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(result);

        // printStackTrace prints the causes too.
        th.printStackTrace(printWriter);

        String stacktraceAsString = result.toString();
        printWriter.close();
        return stacktraceAsString;
    }
}
