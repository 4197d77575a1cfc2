package it.talmevio.routine;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the Routine web server, which can't be had here: pairing, the snapshot (protocol 1)
 * and acks, served over HTTPS on localhost from a routine file whose times are minutes from the
 * server's start. Its certificate is the build's self-signed localhost.p12, the same file the test
 * JVM trusts (javax.net.ssl.trustStore).
 */
public class RoutineServer {
    final JSONObject routine;
    final long start = System.currentTimeMillis();
    final String code = token(), secret = token();
    final Set<String> acked = ConcurrentHashMap.newKeySet();
    final HttpsServer server;

    static String token() {
        byte[] b = new byte[16];
        new SecureRandom().nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    public static RoutineServer start(File routine) throws Exception { return new RoutineServer(routine); }

    RoutineServer(File file) throws Exception {
        routine = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) { keys.load(in, password); }
        KeyManagerFactory km = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        km.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(km.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        server.start();
    }

    String base() { return "https://localhost:" + server.getAddress().getPort(); }
    public String link() { return base() + "/pair?code=" + code; }
    public void stop() { server.stop(0); }

    long at(long minutes) { return start + minutes * 60_000L; }

    void handle(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath(), method = x.getRequestMethod(), query = x.getRequestURI().getRawQuery();
        boolean signed = ("Bearer " + secret).equals(x.getRequestHeaders().getFirst("Authorization"));
        int status = 200;
        JSONObject body = new JSONObject();
        try {
            if (path.equals("/pair") && method.equals("GET")) {
                if (!("code=" + code).equals(query)) status = 403;
                else body.put("secret", secret).put("sync", base() + "/sync").put("ack", base() + "/ack")
                    .put("user", routine.optString("user"));
            } else if (path.equals("/sync") && method.equals("GET")) {
                if (!signed) status = 401;
                else body = snapshot();
            } else if (path.equals("/ack") && method.equals("POST")) {
                String form;
                try (InputStream in = x.getRequestBody()) { form = new String(in.readAllBytes(), StandardCharsets.UTF_8); }
                if (!signed) status = 401;
                else if (!form.startsWith("id=")) status = 400;
                else acked.add(URLDecoder.decode(form.substring(3), "UTF-8"));
            } else status = 404;
        } catch (Exception e) { status = 500; }
        byte[] out = (status == 200 ? body.toString() : "{}").getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json");
        x.sendResponseHeaders(status, out.length);
        try (OutputStream o = x.getResponseBody()) { o.write(out); }
    }

    JSONObject snapshot() throws Exception {
        JSONArray quiet = new JSONArray(), items = new JSONArray();
        JSONArray q = routine.optJSONArray("quiet");
        for (int i = 0; q != null && i < q.length(); i++)
            quiet.put(new JSONArray().put(at(q.getJSONArray(i).getLong(0))).put(at(q.getJSONArray(i).getLong(1))));
        JSONArray list = routine.getJSONArray("items");
        for (int i = 0; i < list.length(); i++) {
            JSONObject it = new JSONObject(list.getJSONObject(i).toString());
            long due = at(it.getLong("due"));
            it.put("due", due).put("expires", at(it.getLong("expires")))
                .put("date", new SimpleDateFormat("yyyy-MM-dd").format(new Date(due)))
                .put("complete", acked.contains(it.getString("id")));
            if (it.has("repeat")) it.put("repeat", it.getLong("repeat") * 60_000L);
            items.put(it);
        }
        return new JSONObject().put("protocol", 1).put("valid_until", System.currentTimeMillis() + 24 * 3_600_000L)
            .put("quiet", quiet).put("items", items);
    }
}
