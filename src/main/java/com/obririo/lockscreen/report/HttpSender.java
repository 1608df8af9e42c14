/*
 * Posts an HTTP entity to one fixed URL with a given header map, using the Apache HTTP client.
 * Each send first resolves the host on a helper thread with a one-second limit, and skips the
 * request if resolution fails. The observer form reports the status code and response entity
 * through a callback; the other form returns only the status code. Both consume the response
 * entity at the end so the connection is released.
 */
package com.obririo.lockscreen.report;

import android.net.Uri;

import com.obririo.lockscreen.util.DebugLog;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

public class HttpSender {
    private static final String LOG_TAG = HttpSender.class.getSimpleName();
    private final Map<String, String> mHeader;
    private final Uri mUri;
    
    /**
     * Receives SC_REQUEST_TIMEOUT with a null entity when the host does not resolve, 0 with null
     * after an IOException, and otherwise the server's status and entity. It is not called at all
     * when execute returns null.
     */
    public interface HttpSenderObserver {
        public void onResult(int statusCode, HttpEntity respEntity);
    }
    
    /**
     * The header map is stored by reference, so changes the caller makes later show up in every
     * request.
     */
    public HttpSender(String url, Map<String, String> header) {
        mUri = Uri.parse(url);
        mHeader = header;
    }
    
    /**
     * Builds a new client for every request, so no connection is reused between sends.
     */
    private HttpClient getHttpClient() {
        return new DefaultHttpClient();
    }
    
    public void send(HttpEntity payload, HttpSenderObserver observer) {
        HttpResponse response = null;
        
        String host = mUri.getHost();
        // A host that does not resolve is reported as 408 without any network request being made.
        if (!testDNS(host)) {
            if (observer != null) {
                observer.onResult(HttpStatus.SC_REQUEST_TIMEOUT, null);
            }
            return;
        }
       
        HttpEntityEnclosingRequestBase request = new HttpPost(mUri.toString());
        for (String key : mHeader.keySet()) {
            request.addHeader(key, mHeader.get(key));
        }
        request.setEntity(payload);
        try {
            response = getHttpClient().execute(request);
            if (response != null) {
                int statusCode = response.getStatusLine().getStatusCode();
                DebugLog.d(LOG_TAG, "response status code = " + statusCode);

                HttpEntity respEntity = response.getEntity();
                if (observer != null) {
                    // The observer must read respEntity inside onResult, because the finally block
                    // consumes it as soon as onResult returns.
                    observer.onResult(statusCode, respEntity);
                }
            } else {
                DebugLog.e(LOG_TAG, "no response.");
            }
        } catch (IOException e) {
            DebugLog.e(LOG_TAG, "send failed. ", e);
            if (observer != null) {
                observer.onResult(0, null);
            }
        } finally {
            if (null != response) {
                HttpEntity respEntity = response.getEntity();
                if (null != respEntity) {
                    try {
                        respEntity.consumeContent();
                    } catch (IOException e) {
                        DebugLog.w(LOG_TAG, "Consume content failed.", e);
                    }
                }
            }
        }
    }
    
    /**
     * Returns 408 when the DNS check fails, 0 when execute throws an IOException or returns null,
     * and otherwise the server's status code.
     */
    public int send(HttpEntity payload) {
        int statusCode = 0;
        HttpResponse response = null;
        
        String host = mUri.getHost();
        if (!testDNS(host)) {
            statusCode = HttpStatus.SC_REQUEST_TIMEOUT;
            return statusCode;
        }
       
        HttpEntityEnclosingRequestBase request = new HttpPost(mUri.toString());
        for (String key : mHeader.keySet()) {
            request.addHeader(key, mHeader.get(key));
        }
        request.setEntity(payload);
        try {
            response = getHttpClient().execute(request);
            if (response != null) {
                statusCode = response.getStatusLine().getStatusCode();
                DebugLog.d(LOG_TAG, "response status code = " + statusCode);
            } else {
                DebugLog.e(LOG_TAG, "no response.");
            }
        } catch (IOException e) {
            DebugLog.e(LOG_TAG, "send failed. ", e);
        } finally {
            if (null != response) {
                HttpEntity respEntity = response.getEntity();
                if (null != respEntity) {
                    try {
                        respEntity.consumeContent();
                    } catch (IOException e) {
                        DebugLog.w(LOG_TAG, "Consume content failed.", e);
                    }
                }
            }
        }
        return statusCode;
    }
        
    /**
     * Does the lookup on its own thread so testDNS can stop waiting after the timeout. set and get
     * are synchronized so the waiting thread sees the address written by the resolver thread.
     */
    private static class DNSResolver implements Runnable {
        private String domain;
        private InetAddress inetAddr;

        public DNSResolver(String domain) {
            this.domain = domain;
        }

        /**
         * An UnknownHostException leaves inetAddr null, which testDNS reads as unreachable.
         */
        public void run() {
            try {
                InetAddress addr = InetAddress.getByName(domain);
                set(addr);
            } catch (UnknownHostException e) {
            }
        }

        public synchronized void set(InetAddress inetAddr) {
            this.inetAddr = inetAddr;
        }

        public synchronized InetAddress get() {
            return inetAddr;
        }
    }

    /**
     * Returns true only if the address arrives within the wait. Example: a lookup that takes 3 s
     * makes join return after 1000 ms, get returns null, and the answer is false while the
     * resolver thread keeps running. Any exception, including an interrupt, also gives false.
     */
    private static boolean testDNS(String hostname) {
        boolean reachable = false;
        try {
            DNSResolver dnsRes = new DNSResolver(hostname);
            Thread t = new Thread(dnsRes);
            t.start();
            t.join(1000);
            InetAddress inetAddr = dnsRes.get();
            reachable = inetAddr != null;
        } catch (Exception e) {
        }
        return reachable;
    }
}
