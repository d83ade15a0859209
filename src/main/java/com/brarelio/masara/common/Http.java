package com.brarelio.masara.common;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** The apps' small HTTP client: one request, its status and its body (an error's body too).
 *  A network failure throws; every caller catches it. */
public final class Http {

    /** A response: the status code and the body as text. */
    public static final class Res {
        public final int code;
        public final String body;
        Res(int code, String body) { this.code = code; this.body = body; }
    }

    private Http() {}

    /** GET {@code url}; {@code auth}, when not null, goes as the Authorization header. */
    public static Res get(String url, String auth) throws Exception {
        return send(url, auth, null);
    }

    /** POST {@code json} to {@code url}; {@code auth} as in {@link #get}. */
    public static Res postJson(String url, String auth, String json) throws Exception {
        return send(url, auth, json);
    }

    private static Res send(String url, String auth, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            c.setConnectTimeout(20000);
            c.setReadTimeout(30000);
            c.setRequestProperty("User-Agent", "StoreAndroid/1");
            if (auth != null) c.setRequestProperty("Authorization", auth);
            if (json != null) {
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = c.getOutputStream()) {
                    out.write(json.getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = c.getResponseCode();
            InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (in != null) {
                try (InputStream i = in) {
                    byte[] buf = new byte[8192];
                    int n;
                    while ((n = i.read(buf)) > 0) body.write(buf, 0, n);
                }
            }
            return new Res(code, body.toString(StandardCharsets.UTF_8.name()));
        } finally {
            c.disconnect();
        }
    }
}
