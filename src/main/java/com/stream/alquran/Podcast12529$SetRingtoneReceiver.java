/*
 * Holds the podcast list activity it was created for. The activity registers it in onStart for the
 * ringtone service's RINGTONE_SET and ERROR broadcasts, and unregisters it in onStop.
 */
package com.stream.alquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast12529$SetRingtoneReceiver extends BroadcastReceiver {

    final Podcast12529 podcast;

    public Podcast12529$SetRingtoneReceiver(Podcast12529 podcast) {
        this.podcast = podcast;
    }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!"com.stream.alquran.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.stream.alquran.SetRingtoneService.ERROR".equals(action);
            }

        }
    }
