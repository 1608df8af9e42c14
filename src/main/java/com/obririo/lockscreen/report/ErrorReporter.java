/*
 * Catches uncaught exceptions for the whole process and also records exceptions that the app
 * catches itself, writing each report to a file through ReportPersister. The constructor records
 * the start time and the initial configuration in a ReportDataFactory, remembers the previous
 * default handler, and then installs itself. On a crash it builds crash data, saves it, and passes
 * the throwable on to the previous handler so the process ends as it would without this class.
 * reportException goes through the same build-and-save steps but never ends the process.
 */
package com.obririo.lockscreen.report;

import android.content.Context;
import android.text.format.Time;

import com.obririo.lockscreen.report.collector.ConfigurationCollector;
import com.obririo.lockscreen.util.DebugLog;

import java.util.HashMap;
import java.util.Map;

public class ErrorReporter implements Thread.UncaughtExceptionHandler {
    
    private static final String LOG_TAG = ErrorReporter.class.getSimpleName();
    
    private final ReportPersister mPersister;
    /**
     * Three fixed request headers: the User-Agent from GlobalConstants, keep-alive, and an XML
     * content type in UTF-8.
     */
    private final Map<String, String> mHttpHeader;
    private final ReportDataFactory mCrashReportDataFactory;
    /**
     * The handler that was the default before this one was installed. Crashes are handed on to it.
     */
    private final Thread.UncaughtExceptionHandler mDefaultExceptionHandler;
    
    private Context mAppContext;
    
    public ErrorReporter(Context appContext) {
        mAppContext = appContext.getApplicationContext();
        
        mHttpHeader= new HashMap<String, String>(3);
        mHttpHeader.put("User-Agent", GlobalConstants.getUserAgent());
        mHttpHeader.put("Connection", "Keep-Alive");
        mHttpHeader.put("Content-Type", "text/xml; charset=UTF-8");
        
        Time startDate = new Time();
        startDate.setToNow();
        mPersister = new ReportPersister(appContext);
        mCrashReportDataFactory = new ReportDataFactory(
                startDate, ConfigurationCollector.collectConfiguration(mAppContext));
        // The old handler must be read before the replacement on the next line. Swapping the two
        // would capture this object itself, and a crash would then loop back into it.
        mDefaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    /* (non-Javadoc)
     * @see java.lang.Thread.UncaughtExceptionHandler#uncaughtException(java.lang.Thread, java.lang.Throwable)
     */
    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        DebugLog.e(LOG_TAG, "Exception: " + ex.getMessage(), ex);
        // If building or saving the report throws, the catch block still passes the original
        // exception to the previous handler.
        try {
            DebugLog.e(LOG_TAG, "Caught a " + ex.getClass().getSimpleName() + " exception => build report.");
            handleException(thread, ex);
        } catch (Throwable fatal) {
            DebugLog.e(LOG_TAG, "Try to handle exception failed.", fatal);
            if (null != mDefaultExceptionHandler) {
                mDefaultExceptionHandler.uncaughtException(thread, ex);
            }
            return;
        } finally {
            // Runs on every path, putting the previous default handler back. Any later uncaught
            // exception then bypasses this reporter.
            Thread.setDefaultUncaughtExceptionHandler(mDefaultExceptionHandler);
        }  
    }
    
    private void handleException(Thread thread, Throwable ex) {
        ReportData crashReportData = mCrashReportDataFactory.createCrashData(
                mAppContext, ex, thread);
        // A null path means no file was written. The crash still goes on to the previous handler.
        String filepath = mPersister.saveToFile(crashReportData);
        if (null == filepath) {
            DebugLog.w(LOG_TAG, "Save crash report failed.");
            // Do nothing at here. 
        }
        
        DebugLog.e(LOG_TAG, "End application with system exception handler.");
        // Hands control to the previous handler so the system ends the process once the report is
        // on disk.
        mDefaultExceptionHandler.uncaughtException(thread, ex);
    }
    
    /**
     * For exceptions the app caught itself. It saves an "Exception" report using EXCEPTION_FIELDS
     * and passes no thread, so THREAD_DETAILS is never filled, and the handler chain is left
     * unchanged.
     */
    public void reportException(Throwable ex) {
        ReportData exceptionReportData = mCrashReportDataFactory.createExceptionData(mAppContext, ex);
        String filepath = mPersister.saveToFile(exceptionReportData);
        if (null == filepath) {
            DebugLog.w(LOG_TAG, "Save exception report failed.");
            // Do nothing at here. 
        }
    }
}
