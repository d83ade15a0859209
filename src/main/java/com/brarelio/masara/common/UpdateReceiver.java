/*
 * Forwards the installer's session result broadcast to Updater.onStatus.
 */
package com.brarelio.masara.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the package installer's status for an update session and hands
 * it to the updater.
 */
public class UpdateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context c, Intent i) {
        // Other actions are ignored; only the commit callback carries this action.
        if (Updater.ACTION_DONE.equals(i.getAction())) {
            Updater.onStatus(c, i);
        }
    }
}
