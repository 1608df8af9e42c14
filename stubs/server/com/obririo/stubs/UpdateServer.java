/*
 * Stand-in for the update server that UpdateNotifyTask.checkUpdate reads at
 * https://update-server.example/lockscreenupdate/lockscreenupdateinfo.xml. It announces the version
 * it was started with, a download address on itself and an update ratio (1 unless given), and
 * serves that download (a small zip naming the version). It binds the address update-server.example
 * resolves to, on port 443, so it needs the project's hosts file, and it serves TLS with the key of
 * the JVM's javax.net.ssl.keyStore (the build makes target/stubs-tls.p12):
 *   java -Djdk.net.hosts.file=stubs/hosts -Djavax.net.ssl.keyStore=target/stubs-tls.p12 \
 *        -Djavax.net.ssl.keyStorePassword=stubs-tls stubs/server/com/obririo/stubs/UpdateServer.java 1.1
 * Tests call start(version) and stop().
 */
package com.obririo.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.SSLContext;

public final class UpdateServer {
    public static final String HOST = "update-server.example";
    public static final int PORT = 443;
    private static final String DIR = "/lockscreenupdate/";
    private static final String INFO_PATH = DIR + "lockscreenupdateinfo.xml";

    private static HttpsServer sServer;

    private UpdateServer() {
    }

    /** Starts serving (replacing a running instance) with version as the newest version. */
    public static void start(final String version) throws IOException {
        start(version, "1");
    }

    /** As start(version), with ratio as the text of the update_ratio element. */
    public static synchronized void start(final String version, final String ratio)
            throws IOException {
        stop();
        HttpsServer server = HttpsServer.create(
                new InetSocketAddress(InetAddress.getByName(HOST), PORT), 0);
        try {
            server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        server.createContext(DIR, exchange -> {
            try {
                handle(exchange, version, ratio);
            } finally {
                exchange.close();
            }
        });
        server.start();
        sServer = server;
    }

    /** Stops serving; requests are then refused. */
    public static synchronized void stop() {
        if (sServer != null) {
            sServer.stop(0);
            sServer = null;
        }
    }

    private static void handle(HttpExchange exchange, String version, String ratio)
            throws IOException {
        String path = exchange.getRequestURI().getPath();
        String apkPath = DIR + "lockscreen-" + version + ".apk";
        if (!"GET".equals(exchange.getRequestMethod())) {
            send(exchange, 405, "text/plain", "GET only\n".getBytes(StandardCharsets.UTF_8));
        } else if (INFO_PATH.equals(path)) {
            String host = exchange.getRequestHeaders().getFirst("Host");
            String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                    + "<lockscreenupdate>\n"
                    + "    <update_version>" + version + "</update_version>\n"
                    + "    <download_url>https://" + (host != null ? host : HOST) + apkPath
                    + "</download_url>\n"
                    + "    <update_ratio>" + ratio + "</update_ratio>\n"
                    + "</lockscreenupdate>\n";
            send(exchange, 200, "text/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
        } else if (apkPath.equals(path)) {
            send(exchange, 200, "application/vnd.android.package-archive", packageOf(version));
        } else {
            send(exchange, 404, "text/plain", ("No " + path + "\n").getBytes(StandardCharsets.UTF_8));
        }
    }

    /** A zip with one entry naming the version, standing in for the package. */
    private static byte[] packageOf(String version) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("version.txt"));
            zip.write((version + "\n").getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 1) {
            System.err.println("usage: UpdateServer <version>");
            System.exit(2);
        }
        start(args[0]);
        System.out.println("Update server at https://" + HOST + INFO_PATH + " offers version " + args[0]);
    }
}
