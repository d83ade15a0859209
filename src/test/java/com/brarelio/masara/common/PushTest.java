package com.brarelio.masara.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.brarelio.masara.Await;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.RemoteMessage;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import site.ShopSite;

/** Job 10: push set-up, registration and messages, against the site stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private static final String FEED = "store-api.php?action=app_feed&feed=k1";
    private Application c;

    @Before
    public void setUp() throws Exception {
        ShopSite.start();
        c = RuntimeEnvironment.getApplication();
        c.getSharedPreferences("masara_feed", Context.MODE_PRIVATE).edit()
                .putString("feed", FEED).putLong("since", 1000).apply();
    }

    private List<Notification> posted() {
        return shadowOf(c.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    @Test
    public void startFetchesConfigInitialisesOnceAndRegisters() throws Exception {
        ShopSite.pushConfig("shop", "1:42:android:ab", "key", "masara", "42");
        Push.start(c);
        Await.until(() -> c.getSharedPreferences(Push.PREFS, Context.MODE_PRIVATE).contains("sent"));
        JSONObject reg = ShopSite.registrations.get(0);
        assertEquals("shop", reg.getString("app"));
        assertEquals(FEED, reg.getString("feed"));
        assertTrue(c.getSharedPreferences(Push.PREFS, Context.MODE_PRIVATE).getString("cfg", "").contains("masara"));
        assertEquals(1, FirebaseApp.getApps(c).size());

        Push.start(c); // unchanged: not sent again
        Thread.sleep(500);
        assertEquals(1, ShopSite.registrations.size());
        assertEquals(1, FirebaseApp.getApps(c).size());

        Robolectric.buildService(PushService.class).create().get().onNewToken("rotated");
        Await.until(() -> ShopSite.registrations.size() == 2);
        assertEquals("rotated", ShopSite.registrations.get(1).getString("token"));
    }

    @Test
    public void pushServiceShowsTestAndChecksOnData() throws Exception {
        PushService s = Robolectric.buildService(PushService.class).create().get();
        s.onMessageReceived(new RemoteMessage(Map.of("w", "test")));
        assertEquals(Notes.CH_ALERT, posted().get(0).getChannelId());

        ShopSite.note("k1", "n1", 1010, "order", "Packed", "", "");
        s.onMessageReceived(new RemoteMessage(Map.of("w", "feed")));
        assertEquals(2, posted().size());
        assertEquals(1010, c.getSharedPreferences("masara_feed", Context.MODE_PRIVATE).getLong("since", 0));
    }
}
