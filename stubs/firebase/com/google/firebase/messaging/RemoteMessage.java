// Stand-in for Firebase (its push service can't be had here): only what the app calls.
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

/** One push message and its data pairs. */
public final class RemoteMessage {
    private final Map<String, String> data;

    /**
     * Built from a map here, whereas Firebase's public constructor takes a Bundle.
     */
    public RemoteMessage(Map<String, String> data) { this.data = new HashMap<>(data); }

    public Map<String, String> getData() { return data; }
}
