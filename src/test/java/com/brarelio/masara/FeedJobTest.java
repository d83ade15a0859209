package com.brarelio.masara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.brarelio.masara.common.AppSettings;
import com.brarelio.masara.common.Site;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import site.ShopSite;

/** Jobs 5 and 7: the account feed against the site stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FeedJobTest {
    private static final String FEED = "store-api.php?action=app_feed&feed=k1";
    private Context c;
    private SharedPreferences feed;

    @Before
    public void setUp() throws Exception {
        ShopSite.start();
        c = RuntimeEnvironment.getApplication();
        feed = c.getSharedPreferences("masara_feed", Context.MODE_PRIVATE);
        feed.edit().putString("feed", FEED).putLong("since", 1000).apply();
    }

    private List<Notification> posted() {
        return shadowOf(c.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    @Test
    public void reportedFeedIsKeptAndForeignOneCancels() {
        FeedJob.setFeed(c, FEED);
        JobScheduler js = c.getSystemService(JobScheduler.class);
        assertEquals(15 * 60 * 1000L, js.getPendingJob(3101).getIntervalMillis());
        FeedJob.setFeed(c, "https://elsewhere.example/feed");
        assertNull(js.getPendingJob(3101));
        assertFalse(feed.contains("feed"));
    }

    @Test
    public void notesBecomeNotificationsBehindTheirSwitches() throws Exception {
        ShopSite.note("k1", "old", 900, "order", "Old", "Seen already", "");
        ShopSite.note("k1", "n1", 1010, "order", "Packed", "Your order is packed", "");
        ShopSite.note("k1", "n2", 1020, "wallet", "Wallet", "Money added", "wallet.html");
        ShopSite.note("k1", "n3", 1030, "offer", "Sale", "Half price", "https://www.masaraonline.com/sale.html");
        AppSettings.prefs(c).edit().putBoolean("notes_wallet", false).apply();
        FeedJob.checkNow(c);

        List<Notification> n = posted();
        assertEquals(2, n.size());
        Notification order = n.stream().filter(x -> "alerts".equals(x.getChannelId())).findFirst().get();
        assertEquals("Packed", order.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(Site.SITE + "account.html?tab=notes",
                shadowOf(order.contentIntent).getSavedIntent().getStringExtra("url"));
        assertTrue(n.stream().anyMatch(x -> "info".equals(x.getChannelId())));
        assertEquals(1030, feed.getLong("since", 0));
    }

    @Test
    public void atMostSixNotesARun() throws Exception {
        for (int i = 1; i <= 8; i++) ShopSite.note("k1", "n" + i, 1000 + i, "coupon", "C" + i, "", "");
        FeedJob.checkNow(c);
        assertEquals(6, posted().size());
        assertEquals(1006, feed.getLong("since", 0));
    }

    @Test
    public void forbiddenStopsPollingOtherFailuresKeepTheWatermark() throws Exception {
        ShopSite.note("k1", "n1", 1010, "order", "Packed", "", "");
        ShopSite.outage = 503;
        FeedJob.checkNow(c);
        assertEquals(1000, feed.getLong("since", 0));
        assertEquals(FEED, feed.getString("feed", null));

        ShopSite.outage = 0;
        feed.edit().putString("feed", "store-api.php?action=app_feed&feed=unknown").apply();
        FeedJob.checkNow(c);
        assertFalse(feed.contains("feed"));
        assertEquals(0, posted().size());
    }

    @Test
    public void leavingTheAppChecksTheFeed() throws Exception {
        ShopSite.note("k1", "n1", 1010, "order", "Packed", "", "");
        Robolectric.buildActivity(MainActivity.class).setup().pause();
        Await.until(() -> posted().size() == 1);
    }

    @Test
    public void siteAcceptsOwnPagesOnly() {
        assertTrue(Site.ours(Uri.parse("https://www.masaraonline.com/shop.html")));
        assertTrue(Site.ours(Uri.parse("http://masaraonline.com/")));
        assertFalse(Site.ours(Uri.parse("https://masaraonline.com.evil.example/")));
        assertFalse(Site.ours(Uri.parse("javascript://www.masaraonline.com/")));
    }
}
