/*
 * Checks Tones through Robolectric: the channel id for a type carries its tone, picking a new tone
 * in the settings dialogs replaces that channel, and in the delivery build a channel whose sound
 * was switched off is renewed under a new id.
 */
package com.brarelio.masara.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Looper;

import com.brarelio.masara.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 13: the ringtone picker and the channels it makes. */
@RunWith(RobolectricTestRunner.class)
public class TonesTest {

    @Test
    public void pickerListsTypesAndChosenToneGetsTheChannel() {
        Activity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        NotificationManager nm = a.getSystemService(NotificationManager.class);
        // Before any choice, orders start on rt_order_3_1, and the pick below must move them to
        // rt_order_4_1.
        assertEquals("rt_order_3_1", Tones.channel(a, "order"));

        Tones.showSettings(a);
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(3, list.getListView().getCount());
        // Each row shows the type's label, then its current tone on a second line after a note
        // sign.
        assertEquals("New order\n\u266a Marimba", list.getListView().getAdapter().getItem(0));
        shadowOf(list).clickOnItem(0);

        AlertDialog pick = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(pick).clickOnItem(4); // Horn, previewed
        pick.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs whatever the button posted, so it finishes before the
        // channels are read.
        shadowOf(Looper.getMainLooper()).idle();

        NotificationChannel ch = nm.getNotificationChannel("rt_order_4_1");
        assertNotNull(ch);
        // Compared as text, the sound must be an android.resource URI made of the app package and
        // this resource id.
        assertEquals("android.resource://com.brarelio.masara/" + 0x7f090003, ch.getSound().toString());
        // The old channel must be deleted rather than left beside the new one.
        assertNull(nm.getNotificationChannel("rt_order_3_1"));
    }

    @Test
    public void deliveryBuildRenewsASilencedChannel() {
        // Only the package name is overridden, so Tones sees the delivery build while everything
        // else comes from the test application.
        Context delivery = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override public String getPackageName() { return "com.brarelio.masaradelivery"; }
        };
        NotificationManager nm = delivery.getSystemService(NotificationManager.class);
        String first = Tones.channel(delivery, "job");
        // While the sound is still set, asking again must return the same id.
        assertEquals(first, Tones.channel(delivery, "job"));
        nm.getNotificationChannel(first).setSound(null, null); // the user switched its sound off
        String next = Tones.channel(delivery, "job");
        // The silenced channel must give way to a new id that has a sound, and the old channel
        // must be gone.
        assertNotEquals(first, next);
        assertNotNull(nm.getNotificationChannel(next).getSound());
        assertNull(nm.getNotificationChannel(first));
    }
}
