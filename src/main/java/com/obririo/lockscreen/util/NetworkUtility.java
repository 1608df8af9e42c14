/*
 * Performs one blocking HTTP request with HttpURLConnection and returns the response body as an
 * in-memory stream, so the connection can be closed before the caller reads. It sets the method,
 * optional timeouts, headers and an optional body, then checks the status and copies the body.
 * Every IOException or RuntimeException is logged and turned into null, and the finally block
 * always disconnects.
 */
package com.obririo.lockscreen.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public final class NetworkUtility {
    private static final String TAG = NetworkUtility.class.getSimpleName();

    private NetworkUtility() {
    }

    /**
     * Returns the whole response body, read into memory, or null on any failure or a status
     * other than 2xx. A timeout of -1 keeps the default.
     */
    public static InputStream sendHttpRequest(String method, String url, int connectTimeout,
            int readTimeout, Map<String, String> headers, byte[] body) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod(method);
            // Any other value is passed on: for HttpURLConnection zero means no timeout, and a
            // negative value other than -1 throws IllegalArgumentException, which the catch turns
            // into null.
            if (connectTimeout != -1) {
                conn.setConnectTimeout(connectTimeout);
            }
            if (readTimeout != -1) {
                conn.setReadTimeout(readTimeout);
            }
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    conn.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            // Output is enabled only when there is a body, so a request without one sends no
            // content.
            if (body != null) {
                conn.setDoOutput(true);
                OutputStream os = conn.getOutputStream();
                try {
                    os.write(body);
                } finally {
                    os.close();
                }
            }
            int status = conn.getResponseCode();
            // For example, 204 passes with an empty body, while 304 or 404 gives null.
            if (status < 200 || status >= 300) {
                DebugLog.w(TAG, url + " answered " + status);
                return null;
            }
            InputStream is = conn.getInputStream();
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int len;
                while ((len = is.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
                // The copy is complete before the finally block disconnects, so the returned
                // stream does not depend on the connection.
                return new ByteArrayInputStream(out.toByteArray());
            } finally {
                is.close();
            }
        } catch (IOException | RuntimeException e) {
            DebugLog.w(TAG, "Request to " + url + " failed.", e);
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
