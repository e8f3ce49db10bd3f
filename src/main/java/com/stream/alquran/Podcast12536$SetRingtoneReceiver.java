/*
 * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts while the podcast list
 * activity is started; onReceive only compares the action against those names and changes no state
 * on the activity.
 */
package com.stream.alquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast12536$SetRingtoneReceiver extends BroadcastReceiver
{
    final Podcast12536 podcast;

    public Podcast12536$SetRingtoneReceiver(Podcast12536 activity)
    {
        podcast = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        if (!"com.stream.alquran.SetRingtoneService.RINGTONE_SET".equals(action))
        {
            "com.stream.alquran.SetRingtoneService.ERROR".equals(action);
        }
    }
}
