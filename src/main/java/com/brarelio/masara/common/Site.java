/*
 * Holds the app's web base and accepted hosts, and tests whether a link is http or https on one of
 * them.
 */
package com.brarelio.masara.common;

import android.net.Uri;

/**
 * The app's own site, and the test for whether a link belongs to it.
 */
public final class Site {
    /** The site's base address. */
    public static final String SITE = "https://www.masaraonline.com/";

    public static final String HOST = "masaraonline.com";
    // Former host, still accepted.
    public static final String OLD_HOST = "oldstore.example";

    /** True when {@code uri} is an http(s) address on one of our hosts or their subdomains. */
    public static boolean ours(Uri uri) {
        if (uri == null || uri.getHost() == null) return false;
        String host = uri.getHost().toLowerCase();
        String scheme = uri.getScheme();
        if (!"https".equals(scheme) && !"http".equals(scheme)) return false;
        // The leading dot means a host that merely ends in the same letters, with no dot before
        // them, fails; only the exact host or a subdomain passes.
        return host.equals(HOST) || host.endsWith("." + HOST)
                || host.equals(OLD_HOST) || host.endsWith("." + OLD_HOST);
    }

    private Site() {}
}
