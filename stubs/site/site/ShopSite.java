// Stand-in for the shop's site (store-api.php, app-version.php, app-push.php and the update
// download), which can't be had here. It serves what a test or a run put into it, over HTTPS
// on 127.0.0.1:443; the build points www.masaraonline.com at this machine and trusts its
// certificate.
package site;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ShopSite {
    private static HttpsServer server;

    /** Account feeds by their key: the notes, each with "at" in epoch seconds. */
    private static final Map<String, List<JSONObject>> feeds = new HashMap<>();
    /** Announcements by app, each with the time it was published. */
    private static final Map<String, List<JSONObject>> announce = new HashMap<>();
    private static final Map<String, JSONObject> versions = new HashMap<>();
    private static final Map<String, byte[]> files = new HashMap<>();
    private static final Map<String, JSONObject> pushConfigs = new HashMap<>();
    /** Every token registration received, oldest first. */
    public static final List<JSONObject> registrations = Collections.synchronizedList(new ArrayList<>());
    /** While not 0, the site is down: every request gets this status. */
    public static volatile int outage;
    /** While set, a download waits for it to open, five seconds at most. */
    public static volatile CountDownLatch hold;

    private ShopSite() {}

    /** Starts the site once per process and empties it. */
    public static synchronized void start() throws Exception {
        if (server == null) {
            char[] pass = System.getProperty("site.pass").toCharArray();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(System.getProperty("site.keystore"))) {
                ks.load(in, pass);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pass);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(ssl));
            server.createContext("/", ShopSite::handle);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "shop-site");
                t.setDaemon(true);
                return t;
            }));
            server.start();
        }
        clear();
    }

    public static synchronized void clear() {
        outage = 0;
        hold = null;
        feeds.clear();
        announce.clear();
        versions.clear();
        files.clear();
        pushConfigs.clear();
        registrations.clear();
    }

    /** Makes an account feed known, with no notes yet. */
    public static synchronized void feed(String key) {
        feeds.computeIfAbsent(key, k -> new ArrayList<>());
    }

    public static synchronized void note(String key, String id, long at, String kind, String title,
                                         String text, String link) throws Exception {
        feed(key);
        feeds.get(key).add(new JSONObject().put("id", id).put("at", at).put("kind", kind)
                .put("title", title).put("text", text).put("link", link));
    }

    /** Makes an app's announce feed known, with no items yet. */
    public static synchronized void announceFeed(String app) {
        announce.computeIfAbsent(app, k -> new ArrayList<>());
    }

    public static synchronized void announce(String app, String id, long at, String title,
                                             String text, String link) throws Exception {
        announceFeed(app);
        announce.get(app).add(new JSONObject().put("id", id).put("at", at).put("title", title)
                .put("text", text).put("link", link));
    }

    /** The newest version of an app kind, and its file, served under downloads/. */
    public static synchronized void version(String kind, long code, String name, String notes,
                                            byte[] file) throws Exception {
        String url = "downloads/" + kind + "-" + code + ".apk";
        versions.put(kind, new JSONObject().put("code", code).put("url", url).put("name", name)
                .put("notes", notes));
        files.put("/" + url, file);
    }

    public static synchronized void pushConfig(String app, String appId, String apiKey,
                                               String projectId, String sender) throws Exception {
        pushConfigs.put(app, new JSONObject().put("ok", true).put("appId", appId).put("apiKey", apiKey)
                .put("projectId", projectId).put("sender", sender));
    }

    private static void handle(HttpExchange x) throws java.io.IOException {
        int code = 200;
        byte[] body;
        try {
            Map<String, String> q = query(x.getRequestURI().getRawQuery());
            String path = x.getRequestURI().getPath();
            CountDownLatch h = hold;
            if (h != null && path.startsWith("/downloads/")) h.await(5, TimeUnit.SECONDS);
            synchronized (ShopSite.class) {
                if (outage != 0) {
                    code = outage; body = text("unavailable");
                } else if (path.equals("/store-api.php") && "app_feed".equals(q.get("action"))) {
                    List<JSONObject> notes = feeds.get(q.get("feed"));
                    if (notes == null) { code = 403; body = text("{\"error\":\"unknown feed\"}"); }
                    else body = text(new JSONObject().put("notes", after(notes, q)).toString());
                } else if (path.equals("/store-api.php") && "announce".equals(q.get("action"))) {
                    List<JSONObject> items = announce.get(q.get("app"));
                    if (items == null) { code = 403; body = text("{\"error\":\"unknown feed\"}"); }
                    else body = text(new JSONObject().put("now", System.currentTimeMillis() / 1000)
                            .put("items", after(items, q)).toString());
                } else if (path.equals("/app-version.php")) {
                    body = text(new JSONObject().put("apps", new JSONObject(versions)).toString());
                } else if (path.equals("/app-push.php") && "cfg".equals(q.get("a"))) {
                    JSONObject cfg = pushConfigs.get(q.get("app"));
                    body = text(cfg != null ? cfg.toString() : "{\"ok\":false}");
                } else if (path.equals("/app-push.php") && "reg".equals(q.get("a"))) {
                    JSONObject reg = new JSONObject(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                    if (reg.optString("token").isEmpty() || reg.optString("feed").isEmpty()) {
                        code = 400; body = text("{\"ok\":false}");
                    } else {
                        registrations.add(reg);
                        body = text("{\"ok\":true}");
                    }
                } else if (files.containsKey(path)) {
                    body = files.get(path);
                } else {
                    code = 404; body = text("not found");
                }
            }
        } catch (Exception e) {
            code = 500;
            body = text(String.valueOf(e));
        }
        x.sendResponseHeaders(code, body.length);
        try (OutputStream out = x.getResponseBody()) { out.write(body); }
    }

    /** The entries after the request's "since", oldest first. */
    private static JSONArray after(List<JSONObject> all, Map<String, String> q) {
        long since = Long.parseLong(q.getOrDefault("since", "0"));
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject o : all) if (o.optLong("at") > since) out.add(o);
        out.sort((a, b) -> Long.compare(a.optLong("at"), b.optLong("at")));
        return new JSONArray(out);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String kv : raw.split("&")) {
            int eq = kv.indexOf('=');
            if (eq > 0) q.put(kv.substring(0, eq), URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    private static byte[] text(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }
}
