/*
 * Keeps a background loop calling AnnounceJob.check every 30 seconds while this foreground service
 * lives. start and stop only send intents and drop any exception. onStartCommand posts the ongoing
 * minimum-importance notification on each call, then starts the loop only if it is not already
 * running. The volatile running flag is shared by the main thread and the loop; onDestroy clears
 * it and interrupts the sleep so the thread ends.
 */
package com.brarelio.masara.common;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/** Foreground service that keeps an app checking for messages while it is
 *  closed. */
public class NoticeService extends Service {

    public static void start(Context c) {
        try {
            c.startForegroundService(new Intent(c, NoticeService.class));
        } catch (Exception ignored) {}
    }

    public static void stop(Context c) {
        try {
            c.stopService(new Intent(c, NoticeService.class));
        } catch (Exception ignored) {}
    }

    private static final String CH = "masara_live";
    private static final int NID = 3301;
    private volatile boolean running;
    private Thread loop;

    @Override
    public int onStartCommand(Intent i, int fl, int id) {
        NotificationManager nm = getSystemService(NotificationManager.class);
        nm.createNotificationChannel(new NotificationChannel(CH,
                "Staying connected", NotificationManager.IMPORTANCE_MIN));
        Notification.Builder b = new Notification.Builder(this, CH);
        b.setSmallIcon(R.drawable.ic_tab_bell)
                .setContentTitle("Orchard")
                .setContentText("Connected - you will get messages here")
                .setOngoing(true);
        // Called on every start, before the loop check, because a service launched with
        // startForegroundService must call startForeground promptly or the system stops it.
        startForeground(NID, b.build());
        if (!running) {
            running = true;
            // The same check the job runs, every 30 seconds while the
            // process stays alive.
            loop = new Thread(() -> {
                while (running) {
                    try { AnnounceJob.check(this); } catch (Exception ignored) {}
                    // An interrupt from onDestroy ends the sleep and the loop at once; a failed
                    // check is ignored and retried on the next round.
                    try { Thread.sleep(30_000); } catch (InterruptedException e) { break; }
                }
            });
            loop.start();
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        running = false;
        if (loop != null) loop.interrupt();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
