// Stand-in for Firebase (its push service can't be had here): only what the app calls.
package com.google.firebase.messaging;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;

import java.util.UUID;

/** This device's messaging token, minted once and kept for the process. */
public final class FirebaseMessaging {
    private static FirebaseMessaging instance;
    private String token;

    private FirebaseMessaging() {}

    /** Needs an initialised Firebase app, as the real one does. */
    public static synchronized FirebaseMessaging getInstance() {
        if (FirebaseApp.getApps((Context) null).isEmpty()) {
            throw new IllegalStateException("Default FirebaseApp is not initialized");
        }
        if (instance == null) instance = new FirebaseMessaging();
        return instance;
    }

    public synchronized Task<String> getToken() {
        // Makes a random local token, unlike Firebase, which gets one from its servers.
        if (token == null) token = UUID.randomUUID().toString().replace("-", "");
        return new Task<>(token);
    }
}
