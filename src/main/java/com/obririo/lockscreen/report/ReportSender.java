/*
 * Uploads every stored error report to the error-report URL and returns how long the run took in
 * milliseconds. For each file the persister lists, it loads the report, turns it into a UTF-8 XML
 * string entity and passes it to an HttpSender together with a shared header map. A file is
 * deleted only when the server answers 204 No Content, so reports that fail to load, encode or
 * upload stay on disk for a later call.
 */
package com.obririo.lockscreen.report;

import com.obririo.lockscreen.util.DebugLog;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.entity.StringEntity;

public class ReportSender implements Callable<Long> {
    private static final String LOG_TAG = ReportSender.class.getSimpleName();

    private final String mUrl; // URL got from GlobalConstants
    /**
     * Built once and handed to every HttpSender this instance creates.
     */
    private final Map<String, String> mHttpHeader;
    private ReportPersister mPersister;

    public ReportSender(ReportPersister persister) {
        mUrl = GlobalConstants.getErrReportUrl();
        mPersister = persister;
        mHttpHeader = new HashMap<String, String>(3);
        mHttpHeader.put("User-Agent", GlobalConstants.getUserAgent());
        mHttpHeader.put("Connection", "Keep-Alive");
        mHttpHeader.put("Charset", "UTF-8");
    }

    @Override
    public Long call() throws Exception {
        long startTime = System.currentTimeMillis();

        File[] files = mPersister.getReportFiles();

        ReportData report;
        // A report that fails to load or encode is logged and skipped, and the loop goes on with
        // the next file.
        for (final File file : files) {
            report = mPersister.loadFromFile(file);
            if (report != null) {
                // A new HttpSender is built for each report, while the URL and header map are
                // shared.
                HttpSender sender = new HttpSender(mUrl, mHttpHeader);
                HttpEntity payload = null;
                try {
                    payload = new StringEntity(report.toXmlString(), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    DebugLog.e(LOG_TAG, "sendReport: " + e.getMessage(), e);
                } catch (IOException e) {
                    DebugLog.e(LOG_TAG, "sendReport: " + e.getMessage(), e);
                }

                if (payload != null) {
                    DebugLog.d(LOG_TAG, "Try to send report :" + file.getAbsolutePath());
                    sender.send(payload, new HttpSender.HttpSenderObserver() {
                        @Override
                        public void onResult(int statusCode, HttpEntity rspContent) {
                            // Only 204 counts as delivered; any other status leaves the file on
                            // disk.
                            if (statusCode == HttpStatus.SC_NO_CONTENT) {
                                mPersister.deleteFile(file);
                            }
                        }
                    });
                }
            } else {
                DebugLog.w(LOG_TAG, "load report : " + file.getName() + " failed! ");
            }
        }

        return System.currentTimeMillis() - startTime;
    }
}
