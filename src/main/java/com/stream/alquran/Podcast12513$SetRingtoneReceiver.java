/*
 * Listens for the ringtone service's RINGTONE_SET and ERROR broadcasts for the list activity,
 * which registers it in onStart alongside its other receivers and unregisters it in onStop.
 */
package com.stream.alquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast12513$SetRingtoneReceiver extends BroadcastReceiver {

    public Podcast12513$SetRingtoneReceiver(final Podcast12513 activity) {
        this.activity = activity;
    }
    final Podcast12513 activity;
    @Override
    public void onReceive(final Context context, final Intent intent) {
        String action;
        action = intent.getAction();

        if (!"com.stream.alquran.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.stream.alquran.SetRingtoneService.ERROR".equals(action);
        }
    }
}
