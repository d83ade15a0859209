/*
 * Stores a chosen tone per alert type in private preferences and turns it into a notification
 * channel whose id encodes type, tone and generation; channel() returns that id, creating the
 * channel if needed. setTone() saves a choice and calls channel() at once, so the old channel goes
 * away. The picker runs showSettings, then pick, then setTone, then showSettings again. Previews
 * play on one shared static MediaPlayer, and every way out of the picker stops it.
 */
package com.brarelio.masara.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Ringtones for push alerts: one notification channel per alert type and
 * tone, played on the alarm stream, plus a picker to hear and choose them.
 *
 * On Android 8 and newer a channel alone decides how a notification sounds,
 * so each tone gets its own channel; channels of the type that are no longer
 * used are deleted.  The delivery build ("strict") always rings at full alarm
 * volume; the other builds only raise a low alarm volume.
 */
public final class Tones {

    /**
     * Holds "tone_<type>" (an index into NAMES) and "gen_<type>" (the channel generation) for each
     * alert type.
     */
    private static final String PREFS = "masara_tones";
    private Tones() {}

    /** Display names of the bundled ringtones, by index. */
    public static final String[] NAMES = {"Phone bell", "Siren", "Alarm beeps", "Marimba", "Horn"};
    /**
     * Parallel to NAMES: the same index names the tone and its raw resource, which uri() looks up
     * by name.
     */
    private static final String[] FILES = {"ring_bell", "ring_siren", "ring_beep", "ring_marimba", "ring_horn"};

    /**
     * The alert types of this build: key, label, and the index of its default
     * ringtone.
     */
    public static String[][] types(Context c) {
        // The third field is a NAMES index kept as text; tone() parses it as the default.
        if (strict(c)) return new String[][] {
            {"job", "New delivery job", "0"},
            {"upi", "Office answer about a UPI payment", "3"},
        };
        return new String[][] {
            {"order", "New order", "3"},            // marimba
            {"refund", "Cancelled order: refund to make", "1"},   // siren
            {"verify", "Payment to verify (delivery person waiting)", "2"}, // alarm beeps
        };
    }

    /** True for the delivery build, which always rings at full alarm volume. */
    public static boolean strict(Context c) {
        return c.getPackageName().endsWith("delivery");
    }

    static int tone(Context c, String type) {
        int def = 0;
        for (String[] t : types(c)) if (t[0].equals(type)) def = Integer.parseInt(t[2]);
        int id = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt("tone_" + type, def);
        // Unknown types keep a default of 0, and a stored value outside NAMES falls back to the
        // type's default; with five names, a stored 7 gives the default.
        return id >= 0 && id < NAMES.length ? id : def;
    }

    static void setTone(Context c, String type, int id) {
        // No range check here, because tone() discards out-of-range values when it reads them. The
        // channel call creates the new tone's channel and deletes the previous one.
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putInt("tone_" + type, id).apply();
        channel(c, type);
    }

    static Uri uri(Context c, int id) {
        // getIdentifier finds the resource by name at run time, and its numeric id goes into an
        // android.resource URI for this package.
        int res = c.getResources().getIdentifier(FILES[id], "raw", c.getPackageName());
        return Uri.parse("android.resource://" + c.getPackageName() + "/" + res);
    }

    /**
     * The notification channel for pushes of the given type, set up for the
     * chosen tone.  A channel's sound and importance cannot be changed once it
     * exists, so its id carries the tone and a generation number; on the
     * delivery build a channel that lost its importance or sound is replaced
     * by a new generation.  Other channels of the type, and two legacy ones,
     * are deleted.
     */
    public static String channel(Context c, String type) {
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        SharedPreferences p = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        int tone = tone(c, type);
        int gen = p.getInt("gen_" + type, 1);
        // Type "order", tone 3 and generation 1 give "rt_order_3_1"; a changed tone or generation
        // yields a new id and so a fresh channel.
        String id = "rt_" + type + "_" + tone + "_" + gen;
        NotificationChannel ch = nm.getNotificationChannel(id);
        // Only the strict build rebuilds a channel that the user has muted or lowered; other
        // builds keep the user's changes.
        if (ch != null && strict(c) && (ch.getImportance() < NotificationManager.IMPORTANCE_HIGH || ch.getSound() == null)) {
            // Importance lowered or sound switched off: start a new
            // generation that rings.
            gen++;
            p.edit().putInt("gen_" + type, gen).apply();
            id = "rt_" + type + "_" + tone + "_" + gen;
            ch = null;
        }
        if (ch == null) {
            String label = type;
            for (String[] t : types(c)) if (t[0].equals(type)) label = t[1];
            ch = new NotificationChannel(id, label + " (" + NAMES[tone] + ")", NotificationManager.IMPORTANCE_HIGH);
            ch.setDescription("Rings loudly. Change the sound in the app: Ringtones.");
            ch.setSound(uri(c, tone), new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
            ch.enableVibration(true);
            // Three long buzzes, then a longer one.
            ch.setVibrationPattern(new long[]{0, 900, 400, 900, 400, 900, 400, 1500});
            ch.enableLights(true);
            ch.setLightColor(0xFFE3B95A);
            ch.setBypassDnd(true);
            ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            nm.createNotificationChannel(ch);
        }
        // Runs after creation so the current id is settled: every other rt_<type>_ id, from an
        // earlier tone or generation, is removed.
        for (NotificationChannel old : nm.getNotificationChannels()) {
            String oid = old.getId();
            // && binds tighter than ||, so the two legacy ids are deleted on every call, whatever
            // the type.
            if (oid.startsWith("rt_" + type + "_") && !oid.equals(id)
                    || oid.equals("urgent_alarm") || oid.equals("new_order_ring")) {
                nm.deleteNotificationChannel(oid);
            }
        }
        return id;
    }

    // ---- turning the phone up for an alert -------------------------------

    /**
     * Make sure an alert is heard on the alarm stream.  The delivery build
     * sets the alarm volume to its maximum; the other builds raise it to 70%
     * only when it is below half.
     */
    static void loud(Context c) {
        try {
            AudioManager am = c.getSystemService(AudioManager.class);
            int max = am.getStreamMaxVolume(AudioManager.STREAM_ALARM);
            if (strict(c)) {
                // Full alarm volume on the delivery build.
                am.setStreamVolume(AudioManager.STREAM_ALARM, max, 0);
                return;
            }
            // Integer halving: with a maximum of 7, a level below 3 is raised to ceil(4.9) = 5,
            // and a level of 3 or more is left alone.
            if (am.getStreamVolume(AudioManager.STREAM_ALARM) < max / 2) {
                am.setStreamVolume(AudioManager.STREAM_ALARM, (int) Math.ceil(max * 0.7), 0);
            }
        } catch (Exception e) {
            // Changing a volume is best-effort.
        }
    }

    // ---- listening before choosing ---------------------------------------

    private static MediaPlayer preview;

    /** Play a ringtone for a few seconds, stopping any that was already playing. */
    public static void preview(Context c, int id) {
        // Only one preview exists at a time, so the shared static player is stopped and released
        // before a new one is made.
        stopPreview();
        try {
            loud(c);
            preview = new MediaPlayer();
            preview.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
            preview.setDataSource(c, uri(c, id));
            // prepareAsync returns at once and the listener starts playback when the player is
            // ready, so the UI thread is not held while loading.
            preview.setOnPreparedListener(MediaPlayer::start);
            preview.prepareAsync();
            // Stop after four seconds — a preview is for deciding.
            final MediaPlayer mine = preview;
            // The timer checks identity: if another tone was picked within the four seconds,
            // preview is a newer player and this timer does nothing.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                if (preview == mine) stopPreview();
            }, 4000);
        } catch (Exception e) {
            // Any failure during setup releases the half-built player and clears the field.
            stopPreview();
        }
    }

    public static void stopPreview() {
        if (preview != null) {
            // Stop and release are tried separately so a failing stop still lets release run;
            // nulling the field makes repeat calls harmless.
            try { preview.stop(); } catch (Exception e) {}
            try { preview.release(); } catch (Exception e) {}
            preview = null;
        }
    }

    // ---- the picker: one screen, every tone, try before you choose --------

    public static void showSettings(Activity a) {
        String[][] ts = types(a);
        String[] items = new String[ts.length];
        for (int i = 0; i < ts.length; i++)
            items[i] = ts[i][1] + "\n♪ " + NAMES[tone(a, ts[i][0])];
        // Tapping a row opens pick for that type, and which indexes ts in the same order as items.
        // Dismissing the list stops any preview.
        new AlertDialog.Builder(a)
            .setTitle("Ringtones for alerts")
            .setItems(items, (d, which) -> pick(a, ts[which]))
            .setMessage(null)
            .setNegativeButton("Done", null)
            .setOnDismissListener(d -> stopPreview())
            .show();
        // Shown each time the list opens, including when pick reopens it after a choice or a
        // cancel.
        Toast.makeText(a, strict(a)
            ? "Alerts always ring at full alarm volume and cannot be switched off."
            : "Alerts ring on the alarm sound, even when the phone is on silent.",
            Toast.LENGTH_LONG).show();
    }

    private static void pick(Activity a, String[] t) {
        // A one-element array, so the click lambda can change the choice while the variable stays
        // effectively final.
        int[] chosen = {tone(a, t[0])};
        new AlertDialog.Builder(a)
            .setTitle(t[1])
            .setSingleChoiceItems(NAMES, chosen[0], (d, which) -> {
                chosen[0] = which;
                preview(a, which);          // hear it NOW, before it is kept
            })
            .setPositiveButton("Use this sound", (d, w) -> {
                stopPreview();
                setTone(a, t[0], chosen[0]);
                Toast.makeText(a, t[1] + ": " + NAMES[chosen[0]], Toast.LENGTH_SHORT).show();
                // The list is rebuilt so its rows show the new tone. Cancel also reopens it, while
                // back or an outside touch only stops the preview.
                showSettings(a);
            })
            .setNegativeButton("Cancel", (d, w) -> { stopPreview(); showSettings(a); })
            .setOnCancelListener(d -> stopPreview())
            .show();
    }
}
