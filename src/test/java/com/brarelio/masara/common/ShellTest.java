package com.brarelio.masara.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brarelio.masara.Await;
import com.brarelio.masara.MainActivity;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 1 to 5 and 11: the shell as MainActivity joins it. */
@RunWith(RobolectricTestRunner.class)
public class ShellTest {
    private static final String SITE = "https://www.masaraonline.com/";

    private static String loaded(Shell s) {
        return shadowOf(s.web).getLastLoadedUrl();
    }

    private static int color(Shell s, int tab) {
        return ((TextView) ((LinearLayout) s.bar.getChildAt(tab)).getChildAt(1)).getCurrentTextColor();
    }

    @Test
    public void startShowsSplashTabsAndStartPage() {
        Shell a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(SITE + "index.html?source=android", loaded(a));
        assertEquals(View.VISIBLE, a.splash.getVisibility());
        shadowOf(a.web).getWebViewClient().onPageFinished(a.web, loaded(a));
        assertEquals(View.GONE, a.splash.getVisibility());

        assertEquals(5, a.bar.getChildCount());
        assertEquals("Shop", ((TextView) ((LinearLayout) a.bar.getChildAt(2)).getChildAt(1)).getText());
        assertEquals(0xFFD9AE4E, ((ColorDrawable) a.bar.getBackground()).getColor());
        assertEquals(0xFF14290F, color(a, 0));
        assertEquals(0xFF4F3F16, color(a, 3));
        assertEquals(0xFFD9AE4E, a.getWindow().getNavigationBarColor());
        assertTrue((a.getWindow().getDecorView().getSystemUiVisibility()
                & View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR) != 0);
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS",
                shadowOf(a).getNextStartedActivity().getAction());
    }

    @Test
    public void notificationUrlOpensItsPage() {
        Context c = org.robolectric.RuntimeEnvironment.getApplication();
        ActivityController<MainActivity> ctl = Robolectric.buildActivity(MainActivity.class,
                new Intent(c, MainActivity.class).putExtra("url", SITE + "account.html?tab=notes")).setup();
        assertEquals(SITE + "account.html?tab=notes", loaded((Shell) ctl.get()));
        ctl.newIntent(new Intent(c, MainActivity.class).putExtra("url", SITE + "orders.html"));
        assertEquals(SITE + "orders.html", loaded((Shell) ctl.get()));
    }

    @Test
    public void tabsLoadPagesChatAndMenu() {
        Shell a = Robolectric.buildActivity(MainActivity.class).setup().get();
        a.bar.getChildAt(2).performClick();
        assertEquals(SITE + "shop.html", loaded(a));
        assertTrue(a.bar.getChildAt(2).isSelected());
        assertEquals(0xFF14290F, color(a, 2));
        assertEquals(0xFF4F3F16, color(a, 0));

        a.bar.getChildAt(1).performClick();
        assertEquals(SITE + "chat.html", loaded(a));

        a.bar.getChildAt(4).performClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(2, menu.getListView().getCount());
        shadowOf(menu).clickOnItem(1);
        assertEquals(SITE + "app-about.html", loaded(a));
    }

    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test
    public void ownLinksStayForeignLinksLeave() {
        Shell a = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView w = a.web;
        shadowOf(a).getNextStartedActivity(); // the notification permission request
        assertFalse(shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, request(SITE + "shop.html")));
        assertNull(shadowOf(a).getNextStartedActivity());
        assertTrue(shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, request("https://maps.example.org/x")));
        Intent out = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals("https://maps.example.org/x", out.getDataString());
    }

    private static void drag(View v, float from, float to) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, from, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, 100, to, 0));
    }

    @Test
    public void pullingDownAtTheTopReloads() {
        Shell a = Robolectric.buildActivity(MainActivity.class).setup().get();
        drag(a.web, 10, 30);
        assertEquals(0, shadowOf(a.web).getReloadInvocations());
        drag(a.web, 10, 400);
        assertEquals(1, shadowOf(a.web).getReloadInvocations());
    }

    @Test
    public void pageFeedReportSchedulesTheFeedJob() {
        Shell a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((Shell.Bridge) shadowOf(a.web).getJavascriptInterface("Android"))
                .feed("store-api.php?action=app_feed&feed=k1");
        assertEquals("store-api.php?action=app_feed&feed=k1",
                a.getSharedPreferences("masara_feed", Context.MODE_PRIVATE).getString("feed", null));
        assertNotNull(a.getSystemService(JobScheduler.class).getPendingJob(3101));
    }

    private static void tap(Dialog d, String label) {
        ((View) Await.text(d.getWindow().getDecorView(), label).getParent().getParent()).performClick();
    }

    @Test
    public void settingsFromTheMenu() {
        Shell a = Robolectric.buildActivity(MainActivity.class).setup().get();
        a.bar.getChildAt(4).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Dialog settings = ShadowDialog.getLatestDialog();
        assertTrue(settings.isShowing());

        tap(settings, "Orders and delivery");
        assertFalse(AppSettings.on(a, "notes_orders", true));
        assertTrue(AppSettings.on(a, "notes_wallet", true));

        tap(settings, "Text size");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals(115, a.web.getSettings().getTextZoom());

        tap(settings, "Keep the screen on");
        assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        tap(settings, "Notification sound and style");
        Intent sound = shadowOf(a).getNextStartedActivity();
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", sound.getAction());
        assertEquals(a.getPackageName(), sound.getStringExtra("android.provider.extra.APP_PACKAGE"));

        tap(settings, "Privacy policy");
        assertEquals(SITE + "privacy-policy.html", loaded(a));
        assertFalse(settings.isShowing());
    }
}
