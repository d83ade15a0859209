package com.brarelio.masara;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;

import com.brarelio.masara.common.AppSettings;
import com.brarelio.masara.common.Http;
import com.brarelio.masara.common.Notes;
import com.brarelio.masara.common.Push;
import com.brarelio.masara.common.Site;

import org.json.JSONArray;
import org.json.JSONObject;

public class FeedJob extends JobService {

    private static final int JOB = 3101;

    /** Stores the feed path reported by the page and schedules the periodic check; an invalid path stops it. */
    static void setFeed(Context ctx, String feed) {
        SharedPreferences p = ctx.getSharedPreferences("masara_feed", Context.MODE_PRIVATE);
        JobScheduler js = (JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (feed == null || !feed.startsWith("store-api.php?action=app_feed&")) {
            p.edit().remove("feed").apply();
            js.cancel(JOB);
            return;
        }
        if (!feed.equals(p.getString("feed", ""))) {
            p.edit().putString("feed", feed).apply();
            Push.start(ctx);
        }
        SharedPreferences.Editor e = p.edit().putString("feed", feed);
        // The "since" value is in epoch seconds, the same unit the server's "at" values are
        // compared in.
        if (!p.contains("since")) e.putLong("since", System.currentTimeMillis() / 1000); // never replay history
        e.apply();
        // An already scheduled job is left alone, so repeated reports from the page do not restart
        // the 15-minute period.
        if (js.getPendingJob(JOB) != null) return;
        try {
            // Fifteen minutes is the shortest period JobScheduler allows for a periodic job.
            js.schedule(new JobInfo.Builder(JOB, new ComponentName(ctx, FeedJob.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setPeriodic(15 * 60 * 1000L)
                .setPersisted(true).build());
        } catch (Exception e1) {
            try { // persisting needs the boot permission; fall back to a non-persisted job
                js.schedule(new JobInfo.Builder(JOB, new ComponentName(ctx, FeedJob.class))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setPeriodic(15 * 60 * 1000L).build());
            } catch (Exception ignored) {}
        }
    }

    /** Run a feed check right now on a background thread (used when the app goes to background). */
    static void checkSoon(Context ctx) {
        final Context app = ctx.getApplicationContext();
        new Thread(() -> {
            try { new FeedJob().attach(app).check(); } catch (Exception ignored) {}
        }).start();
    }

    /**
     * Instances made with new FeedJob() have no base context until this runs, and check() needs
     * one to open preferences.
     */
    private FeedJob attach(Context base) { attachBaseContext(base); return this; }

    @Override
    public boolean onStartJob(JobParameters params) {
        new Thread(() -> {
            try { check(); } catch (Exception ignored) {}
            jobFinished(params, false);
        }).start();
        // Returning true keeps the job open until jobFinished runs on the worker thread. Passing
        // false there asks for no retry.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) { return true; }

    static void checkNow(Context ctx) throws Exception { check(ctx); }

    private void check() throws Exception { check(this); }

    /** Fetch the account's event feed and show any new events as notifications. */
    private static void check(Context ctx) throws Exception {
        SharedPreferences p = ctx.getSharedPreferences("masara_feed", Context.MODE_PRIVATE);
        String feed = p.getString("feed", null);
        if (feed == null) return;
        // With no stored watermark, only events from now on are asked for.
        long since = p.getLong("since", System.currentTimeMillis() / 1000);
        Http.Res r = Http.get(Site.SITE + feed + "&since=" + since, null);
        if (r.code == 403) { // stop polling until the page reports the feed again
            p.edit().remove("feed").apply();
            return;
        }
        // Other failures keep the watermark, so the same window is asked for again on the next
        // run.
        if (r.code != 200) return;
        JSONArray notes = new JSONObject(r.body).optJSONArray("notes");
        if (notes == null) return;
        long newest = since;
        // Only the first six notes are read, and the watermark moves only as far as those six
        // reach.
        for (int i = 0; i < notes.length() && i < 6; i++) { // cap a flood to a few alerts
            JSONObject n = notes.getJSONObject(i);
            // A missing "at" reads as 0, so it never moves the watermark back.
            newest = Math.max(newest, n.optLong("at"));
            String kind = n.optString("kind");
            // the user's per-category switches decide what gets a system alert
            String toggle = "order".equals(kind) ? "notes_orders" : "coupon".equals(kind) ? "notes_coupons"
                : "wallet".equals(kind) ? "notes_wallet" : "notes_offers";
            if (!AppSettings.on(ctx, toggle, true)) continue;
            Notes.show(ctx, MainActivity.class, R.drawable.ic_stat_note,
                "order".equals(kind) ? Notes.CH_ALERT : Notes.CH_INFO, // order events use the alerts channel
                n.optString("id").hashCode(), n.optString("title"), n.optString("text"),
                n.optString("link").isEmpty() ? "account.html?tab=notes" : n.optString("link"));
        }
        // The watermark also moves past events muted by a switch, so those events are never shown
        // later.
        p.edit().putLong("since", newest).apply();
    }
}
