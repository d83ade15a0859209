// Stand-in for Firebase (its push service can't be had here): only what the app calls.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** The service that push messages and new tokens are handed to. */
public class FirebaseMessagingService extends Service {
    /**
     * Nothing calls these here, whereas Firebase's service calls them as messages and new tokens
     * arrive.
     */
    public void onMessageReceived(RemoteMessage message) {}

    public void onNewToken(String token) {}

    @Override
    public IBinder onBind(Intent intent) { return null; }
}
