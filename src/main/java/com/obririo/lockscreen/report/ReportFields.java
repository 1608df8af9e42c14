/*
 * Names every field a report can carry. ReportData uses each constant's name() as both the map key
 * and the XML tag, so renaming a constant changes the saved format. Only the fields listed in the
 * ErrorReportService layouts are ever filled.
 */
package com.obririo.lockscreen.report;

public enum ReportFields {
    /* System */
    REPORT_ID,
    REPORT_TYPE,
    USER_ID,

    /* System info */
    ANDROID_VERSION,
    ANDROID_BUILD_INFO,
    TOTAL_MEM_SIZE,
    AVAILABLE_MEM_SIZE,
    DEVICE_FEATURES,
    
    /* App info */
    // Application version code, declared in AndroidManifest.xml
    IME_VERSION_CODE,
    // Application version name, declared in AndroidManifest.xml
    IME_VERSION_NAME,
    IME_PACKAGE_NAME,

    /* Time */
    START_AT,
    CRASH_AT,

    /* Crash info */
    THREAD_DETAILS,
    STACK_TRACE,
    MEMDUMP,
    LOGCAT,
    EVENTSLOG,
    RADIOLOG,
    ENVIRONMENT,

    SHARED_PREFERENCES,

    INITIAL_CONFIGURATION,
    CRASH_CONFIGURATION,

    IME_LOG
}
