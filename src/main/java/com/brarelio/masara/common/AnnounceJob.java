package com.brarelio.masara.common;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

/** Polls this app's announce feed and posts system notifications for new entries.
 *  The feed path arrives from the page, like FeedJob's per-account path. */
public class AnnounceJob extends JobService {
  private static final int JOB = 3300;

  /** Called when the page reports its feed path. */
  public static void setPath(Context ctx, String path) {
    SharedPreferences p = ctx.getSharedPreferences("masara_ann", Context.MODE_PRIVATE);
    JobScheduler js = (JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    // Any path without this prefix clears polling and also stops the notice service.
    if (path == null || !path.startsWith("store-api.php?action=announce&")) {
      p.edit().remove("path").apply();
      js.cancel(JOB);
      // the notice service stands down with the feed
      NoticeService.stop(ctx);
      return;
    }
    // Only a changed path restarts Push.
    if (!path.equals(p.getString("path", ""))) {
      p.edit().putString("path", path).apply();
      Push.start(ctx);
    }
    SharedPreferences.Editor e = p.edit().putString("path", path);
    if (!p.contains("since")) e.putLong("since", System.currentTimeMillis() / 1000); // never replay history
    e.apply();
    // hr and delivery feeds also run the notice service
    if (path.contains("app=hr") || path.contains("app=delivery")) NoticeService.start(ctx);
    // An already scheduled job is kept, so its period is not reset.
    if (js.getPendingJob(JOB) != null) return;
    try {
      js.schedule(new JobInfo.Builder(JOB, new ComponentName(ctx, AnnounceJob.class))
        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setPeriodic(15 * 60 * 1000L)
        .setPersisted(true).build());
    } catch (Exception e1) {
      try { // persisting needs the boot permission; fall back to a non-persisted job
        js.schedule(new JobInfo.Builder(JOB, new ComponentName(ctx, AnnounceJob.class))
          .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setPeriodic(15 * 60 * 1000L).build());
      } catch (Exception ignored) {}
    }
  }

  /** Run a check right now on a background thread. */
  public static void checkSoon(Context ctx) {
    final Context app = ctx.getApplicationContext();
    new Thread(() -> { try { check(app); } catch (Exception ignored) {} }).start();
  }

  @Override public boolean onStartJob(JobParameters params) {
    // The worker reports finished whether check succeeds or throws.
    new Thread(() -> { try { check(this); } catch (Exception ignored) {} jobFinished(params, false); }).start();
    return true;
  }
  @Override public boolean onStopJob(JobParameters params) { return true; }

  static void check(Context ctx) throws Exception {
    SharedPreferences p = ctx.getSharedPreferences("masara_ann", Context.MODE_PRIVATE);
    String feed = p.getString("path", null);
    if (feed == null) return;
    long since = p.getLong("since", System.currentTimeMillis() / 1000);
    Http.Res r = Http.get(Site.SITE + feed + "&since=" + since, null);
    // A 403 stops both polling and the notice service until the page reports the path again.
    if (r.code == 403) { // stop polling until the page reports the path again
      p.edit().remove("path").apply();
      NoticeService.stop(ctx);
      return;
    }
    if (r.code != 200) return;
    JSONObject feedBody = new JSONObject(r.body);
    JSONArray items = feedBody.optJSONArray("items");
    // advance the watermark by the server's clock, not the phone's
    long newest = Math.max(since, feedBody.optLong("now", since));
    // A feed with no items still moves the watermark forward.
    if (items == null) {
      p.edit().putLong("since", newest).apply();
      return;
    }
    // only shop feeds are subject to the offers switch
    boolean broadcast = feed.contains("app=shop");
    // notifications open the launcher activity; without one, nothing is shown
    Intent li = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
    // With no launcher activity, host is null. The loop then posts nothing, but the watermark
    // still moves past the items.
    Class<?> host = (li != null && li.getComponent() != null) ? Class.forName(li.getComponent().getClassName()) : null;
    for (int i = 0; i < items.length() && host != null; i++) {
      JSONObject it = items.getJSONObject(i);
      // On shop feeds with offers switched off, every item is skipped and none is replayed later.
      if (broadcast && !AppSettings.on(ctx, "notes_offers", true)) continue;
      Notes.show(ctx, host,
        R.drawable.ic_tab_bell, Notes.CH_INFO,
        it.optString("id").hashCode(), it.optString("title"), it.optString("text"),
        it.optString("link"));
    }
    p.edit().putLong("since", newest).apply();
  }
}
