// Stand-in for Firebase (its push service can't be had here): only what the app calls.
package com.google.firebase;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/** The initialised Firebase apps of this process. */
public final class FirebaseApp {
    private static final List<FirebaseApp> APPS = new ArrayList<>();
    private final FirebaseOptions options;

    private FirebaseApp(FirebaseOptions options) { this.options = options; }

    public static synchronized List<FirebaseApp> getApps(Context c) {
        return new ArrayList<>(APPS);
    }

    /** Keeps the default app with its options; a second default app is refused. */
    public static synchronized FirebaseApp initializeApp(Context c, FirebaseOptions options) {
        if (!APPS.isEmpty()) throw new IllegalStateException("FirebaseApp [DEFAULT] already exists");
        // Context and options are only kept here, whereas Firebase also starts its components from
        // them.
        FirebaseApp app = new FirebaseApp(options);
        APPS.add(app);
        return app;
    }
}
