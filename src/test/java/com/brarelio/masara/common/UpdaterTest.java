/*
 * Tests Updater against ShopSite and Robolectric's package installer: a manual check's toasts, the
 * download and commit that starting MainActivity triggers, the install-permission dialog, and
 * UpdateReceiver's handling of installer statuses. Updater and ShopSite keep state across tests in
 * one process, so setUp empties the site and resets the updater and the install permission before
 * every test. Each test publishes a version first, then builds the activity and polls with Await
 * for the expected toast, dialog or commit.
 */
package com.brarelio.masara.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;

import com.brarelio.masara.Await;
import com.brarelio.masara.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.CountDownLatch;

import site.ShopSite;

/** Job 12: self-update against the site stand-in and the package installer. */
@RunWith(RobolectricTestRunner.class)
public class UpdaterTest {
    private Application c;

    @Before
    public void setUp() throws Exception {
        // start() also empties the site, so no version, hold or outage is left from an earlier
        // test.
        ShopSite.start();
        c = RuntimeEnvironment.getApplication();
        Updater.onStatus(c, new Intent()); // a failed status frees an updater another test left busy
        shadowOf(c.getPackageManager()).setCanRequestPackageInstalls(false); // kept from another test
    }

    @After
    public void tearDown() {
        ShopSite.clear(); // no newer version left for the next test's start
    }

    /** The installer answers a committed session on the status receiver. */
    private boolean committed() {
        // Both must hold: the installer broadcast a status for the receiver, and exactly one
        // session exists, so a second session also fails this check.
        return shadowOf(c).getBroadcastIntents().stream().anyMatch(i -> Updater.ACTION_DONE.equals(i.getAction()))
                && c.getPackageManager().getPackageInstaller().getAllSessions().size() == 1;
    }

    @Test
    public void manualCheckTellsLatestOrFailure() throws Exception {
        ShopSite.version("shop", 16, "2.5", "", new byte[] {1});
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Updater.check(a, "shop", true);
        Await.until(() -> "You have the latest version.".equals(ShadowToast.getTextOfLatestToast()));
        // The periodic update job must be scheduled every six hours: 6 × 3,600,000 ms = 21,600,000
        // ms.
        assertEquals(6 * 3600_000L, c.getSystemService(JobScheduler.class).getPendingJob(UpdateJob.JOB).getIntervalMillis());

        // The site still answers, but its apps object no longer has a shop entry, and Updater must
        // report that as a failed check.
        ShopSite.clear();
        Updater.check(a, "shop", true);
        Await.until(() -> "Could not check for updates. Try again later.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void newerVersionIsDownloadedAndCommittedOnStart() throws Exception {
        // With installs already allowed, starting the activity alone must lead to the commit.
        shadowOf(c.getPackageManager()).setCanRequestPackageInstalls(true);
        ShopSite.version("shop", 17, "2.6", "Faster", new byte[4096]);
        Robolectric.buildActivity(MainActivity.class).setup();
        Await.until(this::committed);
    }

    @Test
    public void updateFollowsOnceInstallsAreAllowed() throws Exception {
        ShopSite.version("shop", 17, "2.6", "Faster", new byte[4096]);
        ActivityController<MainActivity> ctl = Robolectric.buildActivity(MainActivity.class).setup();
        // The permission dialog appears asynchronously, so the test polls for it before reading
        // it.
        Await.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Turn on automatic updates", shadowOf(ask).getTitle());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        shadowOf(c.getPackageManager()).setCanRequestPackageInstalls(true);
        // Pausing and resuming after the permission is granted must carry on with the update
        // without a further tap.
        ctl.pause().resume();
        Await.until(this::committed);
    }

    @Test
    public void withNoSettingsScreenTheUpdateDownloadsOffTheUiThread() throws Exception {
        ShopSite.version("shop", 17, "2.6", "Faster", new byte[4096]);
        Robolectric.buildActivity(MainActivity.class).setup();
        Await.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // Robolectric now fails any activity start that nothing resolves, so the permission
        // settings screen cannot be opened.
        shadowOf(c).checkActivities(true); // no install-permission screen to open
        // The site holds the download on this latch for up to five seconds, so the test can see
        // the tap return first.
        ShopSite.hold = new CountDownLatch(1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle(); // the button's listener runs
        assertFalse(committed()); // the tap came back before the download ended
        ShopSite.hold.countDown();
        Await.until(this::committed);
    }

    @Test
    public void installerStatusNotifiesOrResetsTheTimer() {
        // With the app marked as not in the foreground, a pending-user-action status must post
        // notification 7701.
        Updater.foreground = false;
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        new UpdateReceiver().onReceive(c, new Intent(Updater.ACTION_DONE)
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, confirm));
        assertNotNull(shadowOf(c.getSystemService(NotificationManager.class)).getNotification(7701));

        // A nonzero value makes the reset to 0 visible, while the default of -1 would show a
        // removed key instead.
        Updater.prefs(c).edit().putLong("last", 123).apply();
        new UpdateReceiver().onReceive(c, new Intent(Updater.ACTION_DONE)
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE));
        assertEquals(0, Updater.prefs(c).getLong("last", -1));
    }
}
