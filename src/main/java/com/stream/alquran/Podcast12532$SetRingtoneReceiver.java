/*
 * Receives the RINGTONE_SET and ERROR broadcasts of SetRingtoneService while the activity is
 * started, since it is registered in onStart and unregistered in onStop; onReceive reads the
 * action but changes no state and shows nothing.
 */
package com.stream.alquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives messages from the SetRingtoneService; they need no handling here.
 */
public class Podcast12532$SetRingtoneReceiver extends BroadcastReceiver {
    final Podcast12532 activity;

    public Podcast12532$SetRingtoneReceiver(Podcast12532 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (!"com.stream.alquran.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.stream.alquran.SetRingtoneService.ERROR".equals(action);
        }
    }
}
