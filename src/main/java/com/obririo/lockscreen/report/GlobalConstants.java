/*
 * Fixed values for error reporting: the upload endpoint, the User-Agent value that ErrorReporter
 * puts in its headers, and the file extension for saved reports, each read through a static
 * getter.
 */
package com.obririo.lockscreen.report;

public final class GlobalConstants {
    private static final String REPORT_FILENAME_EXT = ".xml";
    private static final String ERR_URL = "https://errors.example:9001/ErrorReportCollector.aspx";
    private static final String USER_AGENT = "BingLockScreen.Android";
    
    public static final String getErrReportUrl() {
        return ERR_URL;
    }
    
    public static final String getUserAgent() {
        return USER_AGENT;
    }
    
    public static final String getErrorReportExt() {
        return REPORT_FILENAME_EXT;
    }
}
