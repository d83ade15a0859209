package com.brarelio.masara.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.FirebaseMessaging;

import java.lang.reflect.Method;

import org.json.JSONObject;

/** FCM push for all the apps in ONE code path.
 *
 *  Which Firebase project to register with is decided at RUNTIME: the app key
 *  comes from the package name, and the Firebase config for it is fetched from
 *  the server (cached for six hours). */

public final class Push {

    static final String PREFS = "masara_push";

    /** App key for the server, from the installed package name. */
    static String app(Context c) {
        String pkg = c.getPackageName();
        if (pkg.endsWith("masaraadmin")) return "admin";
        if (pkg.endsWith("masaradelivery")) return "delivery";
        if (pkg.endsWith("masarahr")) return "hr";
        return "shop";
    }

    /** The audience to register this device under (matches server feed names). */
    static String feed(Context c) {
        // Admin uses its own feed. Others use the saved path, and shop prefers its feed when that
        // is set. An empty result makes register() send nothing.
        String app = app(c);
        if ("admin".equals(app))
            return c.getSharedPreferences("masara_admin", Context.MODE_PRIVATE)
                    .getString("feed", "");
        String audience = c.getSharedPreferences("masara_ann", Context.MODE_PRIVATE)
                .getString("path", "");
        if ("shop".equals(app)) {
            String feed = c.getSharedPreferences("masara_feed", Context.MODE_PRIVATE)
                    .getString("feed", "");
            if (!feed.isEmpty()) audience = feed;
        }
        return audience;
    }

    private Push() {}

    /** Sets up Firebase from the server's config if needed, then registers
     *  this device's token. */
    public static void start(Context c) {
        // Application context, so the background thread holds no activity.
        final Context a = c.getApplicationContext();
        new Thread(() -> {
            try {
                // Firebase is initialised only once per process.
                if (FirebaseApp.getApps(a).isEmpty()) {
                    SharedPreferences sp = a.getSharedPreferences(PREFS,
                            Context.MODE_PRIVATE);
                    String cfg = sp.getString("cfg", "");
                    long at = sp.getLong("cfg_at", 0L);
                    // Refetches when there is no cached config or it is older than 6 hours
                    // (21,600,000 ms). A failed fetch keeps the older copy.
                    if (cfg.isEmpty() || System.currentTimeMillis() - at > 6 * 3600_000L) {
                        Http.Res r = Http.get(Site.SITE + "app-push.php?a=cfg&app="
                                + app(a), null);
                        if (r.code == 200) {
                            cfg = r.body;
                            sp.edit().putString("cfg", cfg)
                              .putLong("cfg_at", System.currentTimeMillis()).apply();
                        }
                    }
                    // An empty config parses as "{}", so ok is false and no Firebase app is made.
                    // Missing keys throw and end this attempt.
                    JSONObject o = new JSONObject(cfg.isEmpty() ? "{}" : cfg);
                    if (!o.optBoolean("ok")) return;
                    FirebaseApp.initializeApp(a, new FirebaseOptions.Builder()
                            .setApplicationId(o.getString("appId"))
                            .setApiKey(o.getString("apiKey"))
                            .setProjectId(o.getString("projectId"))
                            .setGcmSenderId(o.optString("sender"))
                            .build());
                }
                FirebaseMessaging.getInstance().getToken()
                        .addOnSuccessListener(tok -> register(a, tok));
            } catch (Throwable e) {}
        }).start();
    }

    /** Send (or refresh) this device's token. Also used by PushService.onNewToken. */
    static void register(final Context a, final String token) {
        new Thread(() -> {
            try {
                String feed = feed(a);
                if (token == null || token.isEmpty() || feed == null || feed.isEmpty()) return;
                SharedPreferences sp = a.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
                // Combining token and feed makes a change in either one resend.
                String sig = token + "|" + feed;
                long at = sp.getLong("sent_at", 0L);
                // Re-send at most weekly if unchanged.
                if (sig.equals(sp.getString("sent", ""))
                        && System.currentTimeMillis() - at < 7 * 24 * 3600_000L) return;
                JSONObject body = new JSONObject().put("a", "reg").put("app", app(a))
                        .put("token", token).put("feed", feed);
                // The stamp is written only on 200, so a failed send is retried on the next call.
                if (Http.postJson(Site.SITE + "app-push.php?a=reg",
                        null, body.toString()).code == 200) {
                    sp.edit().putString("sent", sig)
                      .putLong("sent_at", System.currentTimeMillis()).apply();
                }
            } catch (Throwable e) {}
        }).start();
    }

    /** A push landed: refresh this app's alerts once. */
    static void checkAll(Context c) {
        String k = app(c);
        try { AnnounceJob.check(c); } catch (Throwable ignored) {}
        // Shop calls checkNow and the others call check. Apps with no class mapped here only run
        // AnnounceJob.
        String cls = null, meth = "check";
        // Looked up by name: these classes live in the individual apps, and a
        // missing class is a silent no-op instead of a crash.
        if ("admin".equals(k)) cls = "com.brarelio.masaraadmin.AdminFeed";
        else if ("delivery".equals(k)) cls = "com.brarelio.masaradelivery.Jobs";
        else if ("shop".equals(k)) { cls = "com.brarelio.masara.FeedJob"; meth = "checkNow"; }
        // Static method called with a Context argument.
        if (cls != null) try {
            Method m = Class.forName(cls)
                    .getDeclaredMethod(meth, Context.class);
            m.setAccessible(true);
            m.invoke(null, c);
        } catch (Throwable ignored) {}
    }
}
