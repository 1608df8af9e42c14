/*
 * Stand-in for the update server that UpdateNotifyTask.checkUpdate reads at
 * http://update-server.example/lockscreenupdate/lockscreenupdateinfo.xml. It announces the version
 * it was started with, a download address on itself and an update ratio of 1, and serves that
 * download (a small zip naming the version). It binds the address update-server.example resolves
 * to, on port 80, so it needs the project's hosts file:
 *   java -Djdk.net.hosts.file=stubs/hosts stubs/server/com/obririo/stubs/UpdateServer.java 1.1
 * Tests call start(version) and stop().
 */
package com.obririo.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class UpdateServer {
    public static final String HOST = "update-server.example";
    public static final int PORT = 80;
    private static final String DIR = "/lockscreenupdate/";
    private static final String INFO_PATH = DIR + "lockscreenupdateinfo.xml";

    private static HttpServer sServer;

    private UpdateServer() {
    }

    /** Starts serving (replacing a running instance) with version as the newest version. */
    public static synchronized void start(final String version) throws IOException {
        stop();
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getByName(HOST), PORT), 0);
        server.createContext(DIR, exchange -> {
            try {
                handle(exchange, version);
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

    private static void handle(HttpExchange exchange, String version) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String apkPath = DIR + "lockscreen-" + version + ".apk";
        if (!"GET".equals(exchange.getRequestMethod())) {
            send(exchange, 405, "text/plain", "GET only\n".getBytes(StandardCharsets.UTF_8));
        } else if (INFO_PATH.equals(path)) {
            String host = exchange.getRequestHeaders().getFirst("Host");
            String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                    + "<lockscreenupdate>\n"
                    + "    <update_version>" + version + "</update_version>\n"
                    + "    <download_url>http://" + (host != null ? host : HOST) + apkPath
                    + "</download_url>\n"
                    + "    <update_ratio>1</update_ratio>\n"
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
        System.out.println("Update server at http://" + HOST + INFO_PATH + " offers version " + args[0]);
    }
}
