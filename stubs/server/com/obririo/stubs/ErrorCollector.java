// Stand-in for the error collector that ReportSender posts reports to
// (https://errors.example:9001/ErrorReportCollector.aspx). It keeps the body of every report
// POSTed to it, in memory, and answers 204 No Content, after which the app deletes the report.
// It serves TLS with the key of the JVM's javax.net.ssl.keyStore (the build makes
// target/stubs-tls.p12).
// Run: java -Djdk.net.hosts.file=stubs/hosts -Djavax.net.ssl.keyStore=target/stubs-tls.p12 \
//      -Djavax.net.ssl.keyStorePassword=stubs-tls stubs/server/com/obririo/stubs/ErrorCollector.java
package com.obririo.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;

public final class ErrorCollector {
    public static final String HOST = "errors.example";
    public static final int PORT = 9001;
    public static final String PATH = "/ErrorReportCollector.aspx";

    private static final List<String> sReports = new ArrayList<String>();
    private static HttpsServer sServer;

    private ErrorCollector() {
    }

    /** Starts listening on the address errors.example resolves to, and forgets earlier reports. */
    public static synchronized void start() throws IOException {
        sReports.clear();
        sServer = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(HOST), PORT), 0);
        try {
            sServer.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        sServer.createContext(PATH, ErrorCollector::handle);
        sServer.start();
    }

    public static synchronized void stop() {
        if (sServer != null) {
            sServer.stop(0);
            sServer = null;
        }
    }

    /** The bodies of the reports received so far, in order. */
    public static List<String> reports() {
        synchronized (sReports) {
            return new ArrayList<String>(sReports);
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(405, -1);
                return;
            }
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (sReports) {
                sReports.add(body);
            }
            System.out.println("Report received (" + body.length() + " chars)");
            exchange.sendResponseHeaders(204, -1);
        } finally {
            exchange.close();
        }
    }

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("Error collector on https://" + HOST + ":" + PORT + PATH);
    }
}
