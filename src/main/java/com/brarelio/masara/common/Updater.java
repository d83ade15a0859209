/*
 * Finds a newer build of the given app kind in a version file on the site, streams it into a
 * PackageInstaller session and commits it; the installer's result comes back through
 * UpdateReceiver to onStatus. check() serves screens with an hourly limit and toasts,
 * backgroundCheck() serves the periodic UpdateJob, and both end in install(). Shared static state
 * ties the steps together. busy keeps one session in flight from install until onStatus, "last" in
 * preferences throttles checks and is cleared on failure, and pendingPermission carries a trip to
 * the install-permission setting into the next check.
 */
package com.brarelio.masara.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Self-updater shared by every build.  Asks the site for the newest version
 * of this kind of app and, when it is newer, downloads it and installs it
 * through PackageInstaller — without a prompt where the system allows that.
 *
 * Only a download URL on our own site is accepted.
 */
public final class Updater {
    /**
     * Both the commit callback intent and UpdateReceiver match on this action.
     */
    static final String ACTION_DONE = "com.brarelio.masara.UPDATE_STATUS";

    /**
     * Filled from the server's entry for this kind; code is compared with the running versionCode.
     */
    static final class Info {
        long code;
        String url;
        String name;
        String notes;
    }

    /**
     * Set in install and cleared by a failure there or by onStatus, so it stays set between commit
     * and the installer's answer.
     */
    private static volatile boolean busy;     // one download at a time, whatever the screen does
    static volatile boolean foreground;       // the currently open screen, if any

    private static final long EVERY = 60 * 60 * 1000;

    private Updater() {}

    /**
     * Check for an update and install it, if there is one.  Unless
     * {@code manual}, this runs at most once an hour.
     */
    public static void check(final Activity a, final String kind, boolean manual) {
        // Arm the periodic background check first.
        schedule(a, kind);

        SharedPreferences sp = prefs(a);
        long now = System.currentTimeMillis();
        if (pendingPermission && a.getPackageManager().canRequestPackageInstalls()) {
            // They went to the setting and switched it on: do the update, once.
            pendingPermission = false;
            manual = true;
        }
        // A check at 10:00 followed by an automatic call at 10:30 gives 30 min < 60 min, so it
        // returns. A first run sees last = 0 and goes on.
        if (!manual && now - sp.getLong("last", 0) < EVERY) return;
        // Stamped before the network work so quick repeat calls are throttled while this one runs;
        // install failures reset it to 0.
        sp.edit().putLong("last", now).apply();

        // manual is reassigned above, so the thread lambda needs this final copy.
        final boolean wasManual = manual;

        new Thread(() -> {
            Info info = latest(a, kind);
            if (info == null) {
                if (wasManual) toast(a, "Could not check for updates. Try again later.");
                return;
            }
            long mine = versionCode(a);
            // An equal or lower server code means there is nothing to do, and a missing code reads
            // as 0.
            if (info.code <= mine) {
                if (wasManual) toast(a, "You have the latest version.");
                return;
            }
            // Either the install permission or a silent update is enough to go on; otherwise the
            // dialog is shown on the UI thread.
            if (!a.getPackageManager().canRequestPackageInstalls()
                    && !silentAllowed(a)) {
                // The app may not install packages yet: ask the user for the
                // permission first.
                a.runOnUiThread(() -> askPermission(a, kind, info));
                return;
            }
            toast(a, "Updating to version " + info.name + "\u2026");
            // Application context: the download outlives this screen.
            install(a.getApplicationContext(), info);
        }).start();
    }

    /** What the periodic job calls: installs a newer version if there is one. */
    static void backgroundCheck(Context a, String kind) {
        // No toasts and no permission dialog here; a commit that needs the user is turned into a
        // notification by onStatus.
        Info info = latest(a, kind);
        if (info == null || info.code <= versionCode(a)) {
            return;
        }
        install(a.getApplicationContext(), info);
    }

    /**
     * Remembers the app kind and schedules the persisted background check,
     * every six hours on any network, unless it is already scheduled.
     */
    static void schedule(Context a, String kind) {
        try {
            // The kind is saved every time, even when a job already exists, because UpdateJob
            // reads it from these preferences.
            prefs(a).edit().putString("kind", kind).apply();
            JobScheduler js
                    = a.getSystemService(JobScheduler.class);
            // Returning keeps an existing job as it is, so opening the app does not restart the
            // six-hour period of 21,600,000 ms.
            if (js.getPendingJob(UpdateJob.JOB) != null) {
                return;
            }
            JobInfo ji = new JobInfo
                    .Builder(UpdateJob.JOB, new ComponentName(a, UpdateJob.class))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPeriodic(6 * 60 * 60 * 1000)
                    .setPersisted(true)
                    .build();
            js.schedule(ji);
        } catch (Exception e) {
            // No job scheduler, no background help; nothing to do about it.
        }
    }

    private static Info latest(Context a, String kind) {
        try {
            // Expects {"apps": {kind: {code, url, name, notes}}}. A non-200 answer, bad JSON, or a
            // missing entry or url all give null.
            Http.Res r = Http.get(Site.SITE + "app-version.php", null);
            if (r.code != 200) return null;
            JSONObject j = new JSONObject(r.body);
            JSONObject apps = j.optJSONObject("apps");
            JSONObject mine = apps == null ? null : apps.optJSONObject(kind);
            if (mine == null || mine.optString("url").isEmpty()) return null;
            Info info = new Info();
            info.code = mine.optLong("code");
            info.url = mine.optString("url");
            info.name = mine.optString("name");
            info.notes = mine.optString("notes");
            // "http" also covers https, so only values that don't start with it get the site base
            // put in front.
            if (!info.url.startsWith("http")) {
                // A relative path is on our own site.
                info.url = Site.SITE + info.url;
            }
            // Checked after joining, so an absolute url on another host is rejected.
            if (!Site.ours(Uri.parse(info.url))) return null;
            return info;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * True on Android 12 or newer when this app is its own installer of
     * record, so an update can be committed without a prompt.
     */
    private static boolean silentAllowed(Context a) {
        // VERSION_CODES.S is Android 12; any lookup failure below counts as not allowed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return false;
        try {
            String rec = a.getPackageManager().getInstallSourceInfo(a.getPackageName())
                    .getInstallingPackageName();
            // Any other installer of record, or none, gives false.
            return a.getPackageName().equals(rec);
        } catch (Exception e) {
            return false;
        }
    }

    private static void install(Context a, Info info) {
        // Check and set happen under one lock so two threads cannot both start a session; other
        // reads rely on volatile.
        synchronized (Updater.class) {
            if (busy) return;
            busy = true;
        }

        PackageInstaller.Session s = null;
        try {
            PackageInstaller inst = a.getPackageManager().getPackageInstaller();
            PackageInstaller.SessionParams p
                    = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            p.setAppPackageName(a.getPackageName());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Let the system commit without a prompt where it is allowed to.
                p.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
            }

            // sid is also the PendingIntent request code, which keeps each session's callback
            // distinct.
            int sid = inst.createSession(p);
            s = inst.openSession(sid);
            HttpURLConnection c = (HttpURLConnection) new URL(info.url).openConnection();
            c.setConnectTimeout(20000);
            c.setReadTimeout(60000);
            c.setRequestProperty("User-Agent", "StoreAndroid/1");
            if (c.getResponseCode() != 200) throw new Exception("HTTP " + c.getResponseCode());
            // An unknown length of -1 or 0 is passed to openWrite as -1.
            long len = c.getContentLengthLong();
            try (InputStream in = c.getInputStream();
                 OutputStream out = s.openWrite("update.apk", 0, len > 0 ? len : -1)) {
                byte[] buf = new byte[65536];
                int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                // fsync forces the staged bytes to storage before commit reads them.
                s.fsync(out);
            }
            c.disconnect();

            Intent cb = new Intent(a, UpdateReceiver.class).setAction(ACTION_DONE)
                    .putExtra("name", info.name);
            // The delivered PendingIntent is FILLED IN by the system with status
            // extras; without MUTABLE those extras are dropped on the way here.
            int fl = PendingIntent.FLAG_UPDATE_CURRENT
                    | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
            // After commit, busy stays true until onStatus clears it when the installer answers.
            s.commit(PendingIntent.getBroadcast(a, sid, cb, fl).getIntentSender());
            s.close();
        } catch (Exception e) {
            // Abandoning frees the staged session, the reset lets the next check run at once, and
            // clearing busy allows a new attempt.
            if (s != null) try { s.abandon(); } catch (Exception ignored) {}
            prefs(a).edit().putLong("last", 0).apply(); // let the next check run at once
            busy = false;
        }
    }

    /**
     * The installer's answer.  A confirmation the system asks for is shown at
     * once when a screen is open, otherwise posted as a notification; a
     * failure clears the last-check time so the next check runs at once.
     */
    static void onStatus(Context a, Intent i) {
        int st = i.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        if (st == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirm = i.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirm == null) {
                // Nothing to show, so busy is released and a later check can try again.
                busy = false;
                return;
            }
            // Needed to start an activity from the receiver's non-activity context.
            confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (foreground) {
                // A screen is open: show the confirmation right away.
                try {
                    a.startActivity(confirm);
                    busy = false;
                    return;
                } catch (Exception ignored) {}
            }
            // No screen open, or it could not be shown: post a notification
            // that opens the confirmation.
            Notes.channels(a);
            // Request code and notification id are both 7701, so a newer confirmation replaces the
            // earlier notification and its intent.
            PendingIntent tap = PendingIntent.getActivity(a, 7701, confirm,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            String who = String.valueOf(a.getApplicationInfo().loadLabel(a.getPackageManager()));
            Notification n = new Notification.Builder(a, Notes.CH_INFO).setSmallIcon(R.drawable.ic_tab_bell)
                .setContentTitle(who + " update ready")
                .setContentText("Tap to finish updating (keeps your login).")
                .setContentIntent(tap).setAutoCancel(true).build();
            a.getSystemService(NotificationManager.class).notify(7701, n);
        } else if (st != PackageInstaller.STATUS_SUCCESS) {
            // Any failure: let the next check run at once.
            prefs(a).edit().putLong("last", 0).apply();
        }
        // Every path that reaches here ends the session in flight, so busy is released.
        busy = false;
    }

    // Set while the user is sent to the install-permission setting.
    private static boolean pendingPermission;
    /**
     * The kind to recheck with on return; like the flag, it is held only in memory for the
     * process's life.
     */
    private static String pendingKind;

    /** Back from the install-permission setting: check again, which installs once allowed. */
    public static void resumePending(Activity a) {
        // Calls the normal check; with the permission now granted, check itself upgrades this to a
        // manual run.
        if (pendingPermission && pendingKind != null) check(a, pendingKind, false);
    }


    /** Asks the user to let this app install updates, then sends them to the setting. */
    private static void askPermission(final Activity a, final String kind, final Info info) {
        // A finishing screen cannot show the dialog, and no flag is set.
        if (a.isFinishing()) return;
        // Set before the dialog so resumePending recognises the return from settings.
        pendingPermission = true;
        pendingKind = kind;
        new AlertDialog.Builder(a)
            .setTitle("Turn on automatic updates")
            .setMessage("Version " + info.name + " is ready. To keep itself up to date "
                + "automatically, this app needs Android's permission to install updates. "
                + "On the next screen switch on \u201cAllow from this source\u201d, then come back. "
                + "You only do this once.")
            .setPositiveButton("Open settings", (d, w) -> {
                try {
                    // The package: URI opens this app's own toggle for installing unknown apps.
                    a.startActivity(new Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + a.getPackageName())));
                } catch (Exception e) {
                    // No settings screen: start the install anyway, off the UI thread.
                    pendingPermission = false;
                    // install does network and disk work, so it runs on a new thread.
                    new Thread(() -> install(a.getApplicationContext(), info)).start();
                }
            })
            .setNegativeButton("Later", (d, w) -> pendingPermission = false)
            .show();
    }

    private static void toast(Activity a, String s) {
        // Callable from any thread: the toast is posted to the UI thread and skipped once the
        // screen is finishing.
        a.runOnUiThread(() -> { if (!a.isFinishing()) Toast.makeText(a, s, Toast.LENGTH_SHORT).show(); });
    }

    static SharedPreferences prefs(Context c) {
        // Keys used here are "last" (time of the last check in ms) and "kind" (the app kind for
        // the job).
        return c.getSharedPreferences("masara_updater", Context.MODE_PRIVATE);
    }

    /** The version code of the running build. */
    public static long versionCode(Context c) {
        try {
            return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).getLongVersionCode();
        } catch (Exception e) {
            // On failure 0 is returned, so any positive server code looks newer.
            return 0;
        }
    }

    public static String versionName(Context c) {
        try {
            return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "?";
        }
    }
}
