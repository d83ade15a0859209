package com.brarelio.masara.common;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;

/** Small helper so every app behaves the same with its alerts. One place
 *  decides how a notification looks and where it goes. */
public final class Notes {

    /** Alerts worth interrupting for. */
    public static final String CH_ALERT = "alerts";
    /** Informational only (order status, offers). */
    public static final String CH_INFO = "info";
    /** Quiet: shown while background work is running. */
    public static final String CH_SERVICE = "service";

    /** Create the channels (after that, the user owns their settings).
     *  The alert channel carries the default notification sound. */
    public static void channels(Context c) {
        // Creating a channel whose id already exists keeps the user's choices for it. That is why
        // show() can call this before every notification.
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        NotificationChannel a = new NotificationChannel(CH_ALERT,
                "Important alerts", NotificationManager.IMPORTANCE_HIGH);
        a.setDescription("New orders, jobs and payments to check");
        a.enableVibration(true);
        a.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build());
        nm.createNotificationChannel(a);
        NotificationChannel info = new NotificationChannel(CH_INFO,
                "Updates", NotificationManager.IMPORTANCE_DEFAULT);
        info.setDescription("Order updates, offers and app updates");
        nm.createNotificationChannel(info);
        NotificationChannel s = new NotificationChannel(CH_SERVICE,
                "Running in the background", NotificationManager.IMPORTANCE_LOW);
        s.setDescription("Shown while the app works in the background");
        s.setShowBadge(false);
        nm.createNotificationChannel(s);
    }

    /** Show one notification that opens the app and lands on {@code url}. */
    public static void show(Context c, Class<?> activityCls, int icon,
                            String channel, int id, String title,
                            String body, String url) {
        // The channel must exist before a notification is posted to it.
        channels(c);
        Intent it = new Intent(c, activityCls)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (url != null && !url.isEmpty()) {
            // Relative paths are joined to the site root. The "http" check also matches "https".
            it.putExtra("url", url.startsWith("http") ? url
                    : Site.SITE + url);
        }
        // id is both the request code and the notification id. The same id replaces the earlier
        // notification and its extras, while different ids stay separate.
        PendingIntent pi = PendingIntent.getActivity(c, id, it,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification n = new Notification.Builder(c, channel)
                .setSmallIcon(icon)
                .setColor(0xFF1F3D1D)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new Notification.BigTextStyle().bigText(body))
                .setContentIntent(pi)
                .setAutoCancel(true)
                .build();
        ((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE))
                .notify(id, n);
    }

    private Notes() {}
}
