/*
 * Keeps one ErrorReporter for the whole process, plus the field layouts that decide which
 * ReportFields a crash report or an exception report carries. initialize must run before
 * getInstance. The first call builds the reporter, which installs itself as the default
 * uncaught-exception handler, and later calls do nothing. ReportDataFactory seeds each ReportData
 * from CRASH_FIELDS or EXCEPTION_FIELDS, so only the fields listed here are filled.
 */
package com.obririo.lockscreen.report;

import android.content.Context;

import com.obririo.lockscreen.util.DebugLog;

public final class ErrorReportService {
    public static final int LOGCAT_RECORD_COUNT = 100;
    public static final String IME_LOG_PATH = "";
    public static final int IME_LOG_UPLOAD_NUM = 100;
    
    /**
     * Twelve fields for crash reports. The index comments count array positions only: ReportData
     * stores fields in a HashMap, so this order does not carry into the output.
     */
    public static final ReportFields[] CRASH_FIELDS = new ReportFields[] {
            ReportFields.REPORT_ID, //0
            ReportFields.REPORT_TYPE,//1
            ReportFields.USER_ID,//2
            ReportFields.ANDROID_VERSION,//3
            ReportFields.ANDROID_BUILD_INFO,//4
            ReportFields.DEVICE_FEATURES,//5
            ReportFields.IME_VERSION_CODE,//6
            ReportFields.IME_VERSION_NAME,//7
            ReportFields.IME_PACKAGE_NAME,//8
            ReportFields.STACK_TRACE,//9
            ReportFields.ENVIRONMENT,//10
            ReportFields.SHARED_PREFERENCES//11
    };
    
    /**
     * A smaller set for caught exceptions. It leaves out device features, package name and
     * environment.
     */
    public static final ReportFields[] EXCEPTION_FIELDS = new ReportFields[] {
            ReportFields.REPORT_ID,
            ReportFields.REPORT_TYPE,
            ReportFields.USER_ID,
            ReportFields.ANDROID_VERSION,
            ReportFields.ANDROID_BUILD_INFO,
            ReportFields.IME_VERSION_CODE,
            ReportFields.IME_VERSION_NAME,
            ReportFields.STACK_TRACE,
            ReportFields.SHARED_PREFERENCES
    };
    
    
    /**
     * Set once by initialize and never cleared afterwards.
     */
    private static ErrorReporter sInstance;
    
    /**
     * Only the first call, while sInstance is still null, creates the reporter. ErrorReporter then
     * keeps just the application context of the context passed in.
     */
    public static void initialize(Context context) {
        if (sInstance == null) {
            sInstance = new ErrorReporter(context);
        }
    }
    
    /**
     * Logs a warning and returns null when initialize has not run yet, so callers must check for
     * null.
     */
    public static ErrorReporter getInstance() {
        if(null != sInstance) {
            return sInstance;
        } else {
            DebugLog.w("Report", "Should do initialization before using GalleryManager.");
            return null;
        }
    } 
}
