/*
 * Stand-in for the integrity report server (secure.service.example), which can't be reached here:
 * an HTTPS server on loopback with the key of the certificate the app ships
 * (src/main/resources/com/dornelor/lib/certificates.pem; key store report-server.p12 in the test
 * resources). GET /hash/s1?<APK report> answers SAME_HASH when the report's sha1 or sha256 is one of
 * the digests it was told are known, else DIFF_HASH; POST /report records the device report's form
 * fields.
 */
package com.dornelor.lib;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/** HTTPS stand-in for the integrity report server; see the head comment. */
public final class ReportServer {
    private final HttpsServer server;
    private final Set<String> knownDigests = new HashSet<String>();
    private final List<Map<String, String>> hashChecks = new ArrayList<Map<String, String>>();
    private final List<Map<String, String>> reports = new ArrayList<Map<String, String>>();

    /** Starts the server on a free loopback port. */
    public ReportServer() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = ReportServer.class.getResourceAsStream("report-server.p12")) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/hash/s1", this::hashCheck);
        server.createContext("/report", this::report);
        server.start();
    }

    /** Base URL, e.g. https://localhost:40123 (the certificate names localhost). */
    public String url() {
        return "https://localhost:" + server.getAddress().getPort();
    }

    /** Sets the system properties that point ServerReporter's two URLs at this server. */
    public void pointReporterHere() {
        System.setProperty("com.dornelor.lib.hashUrl", url() + "/hash/s1");
        System.setProperty("com.dornelor.lib.reportUrl", url() + "/report");
    }

    /** Marks an APK digest (SHA-1 or SHA-256, hex in either case) as known. */
    public synchronized void addKnownDigest(String hex) {
        knownDigests.add(hex.toUpperCase());
    }

    /** The APK reports received by the hash check, oldest first. */
    public synchronized List<Map<String, String>> hashChecks() {
        return new ArrayList<Map<String, String>>(hashChecks);
    }

    /** The device reports posted, oldest first. */
    public synchronized List<Map<String, String>> reports() {
        return new ArrayList<Map<String, String>>(reports);
    }

    public void stop() {
        server.stop(0);
    }

    private void hashCheck(HttpExchange exchange) throws IOException {
        Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
        boolean known;
        synchronized (this) {
            hashChecks.add(query);
            known = knownDigests.contains(String.valueOf(query.get("sha1")).toUpperCase())
                    || knownDigests.contains(String.valueOf(query.get("sha256")).toUpperCase());
        }
        answer(exchange, 200, known ? "SAME_HASH" : "DIFF_HASH");
    }

    private void report(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            answer(exchange, 405, "POST only");
            return;
        }
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        synchronized (this) {
            reports.add(parseForm(body));
        }
        answer(exchange, 200, "OK");
    }

    private static Map<String, String> parseForm(String form) {
        Map<String, String> fields = new HashMap<String, String>();
        if (form == null || form.isEmpty()) {
            return fields;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            fields.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return fields;
    }

    private static void answer(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
