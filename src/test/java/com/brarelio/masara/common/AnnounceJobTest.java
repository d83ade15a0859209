package com.brarelio.masara.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.SharedPreferences;

import com.brarelio.masara.Await;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import site.ShopSite;

/** Jobs 6, 8 and 9: announcements and the notice service against the site stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AnnounceJobTest {
    private static final String SHOP = "store-api.php?action=announce&app=shop";
    private Application c;
    private SharedPreferences ann;

    @Before
    public void setUp() throws Exception {
        ShopSite.start();
        c = RuntimeEnvironment.getApplication();
        ann = c.getSharedPreferences("masara_ann", Context.MODE_PRIVATE);
    }

    private List<Notification> posted() {
        return shadowOf(c.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    @Test
    public void itemsNotifyAndTheWatermarkFollowsTheServer() throws Exception {
        ShopSite.announce("shop", "a1", 1010, "New in", "Fresh dates", "shop.html");
        ShopSite.announce("shop", "a0", 900, "Old", "Seen already", "");
        ann.edit().putString("path", SHOP).putLong("since", 1000).apply();
        long before = System.currentTimeMillis() / 1000;
        AnnounceJob.check(c);
        List<Notification> n = posted();
        assertEquals(1, n.size());
        assertEquals("info", n.get(0).getChannelId());
        assertEquals("New in", n.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertTrue(ann.getLong("since", 0) >= before);
    }

    @Test
    public void offersSwitchMutesShopItems() throws Exception {
        ShopSite.announce("shop", "a1", 1010, "New in", "Fresh dates", "");
        ann.edit().putString("path", SHOP).putLong("since", 1000).apply();
        AppSettings.prefs(c).edit().putBoolean("notes_offers", false).apply();
        AnnounceJob.check(c);
        assertEquals(0, posted().size());
        assertTrue(ann.getLong("since", 0) > 1010);
    }

    @Test
    public void forbiddenStopsPollingAndTheNoticeService() throws Exception {
        ann.edit().putString("path", "store-api.php?action=announce&app=hr").putLong("since", 1000).apply();
        AnnounceJob.check(c);
        assertFalse(ann.contains("path"));
        assertEquals(NoticeService.class.getName(),
                shadowOf(c).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void hrPathStartsNoticeServiceAndBadPathStopsBoth() {
        AnnounceJob.setPath(c, "store-api.php?action=announce&app=hr");
        JobScheduler js = c.getSystemService(JobScheduler.class);
        assertNotNull(js.getPendingJob(3300));
        assertEquals(NoticeService.class.getName(),
                shadowOf(c).getNextStartedService().getComponent().getClassName());

        AnnounceJob.setPath(c, "https://elsewhere.example/");
        assertNull(js.getPendingJob(3300));
        assertFalse(ann.contains("path"));
        assertNotNull(shadowOf(c).getNextStoppedService());
    }

    @Test
    public void noticeServiceRunsInTheForegroundAndChecks() throws Exception {
        ShopSite.announce("hr", "h1", 1010, "Staff meeting", "At ten", "");
        ann.edit().putString("path", "store-api.php?action=announce&app=hr").putLong("since", 1000).apply();
        ServiceController<NoticeService> s = Robolectric.buildService(NoticeService.class).create().startCommand(0, 1);
        assertNotNull(shadowOf(s.get()).getLastForegroundNotification());
        Await.until(() -> posted().stream().anyMatch(
                x -> "Staff meeting".equals(x.extras.getString(Notification.EXTRA_TITLE))));
        s.destroy();
    }
}
