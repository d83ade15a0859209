package com.brarelio.masara.common;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/** Receives FCM messages and token refreshes for the app. */
public class PushService extends FirebaseMessagingService {

    /** A push landed - refresh the alerts. */
    @Override
    public void onMessageReceived(RemoteMessage msg) {
        // A server-side test carries the marker "w" = "test" and shows a
        // visible notification; anything else checks quietly.
        if ("test".equals(msg.getData().get("w"))) {
            // The test notification opens the launcher activity. Fixed id 4242 means each test
            // replaces the last.
            try {
                String cls = getPackageManager().getLaunchIntentForPackage(getPackageName())
                        .getComponent().getClassName();
                Class<?> act = Class.forName(cls);
                Notes.channels(this);
                // An empty url adds no url extra, so the app opens where it normally would.
                Notes.show(this, act, R.drawable.ic_tab_bell, Notes.CH_ALERT,
                        4242, "Test: instant notifications work",
                        "This came from the website at once, even if the "
                        + "screen was off.", "");
            } catch (Throwable ignored) {}
            return;
        }
        // Data pushes show nothing themselves. The checks decide what to alert.
        Push.checkAll(this);
    }

    /** Token minted or rotated: register it. */
    @Override
    public void onNewToken(String token) {
        // Application context, because registration runs on its own thread.
        Push.register(getApplicationContext(), token);
    }
}
