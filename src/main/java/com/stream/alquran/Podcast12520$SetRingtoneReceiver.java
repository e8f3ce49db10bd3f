/*
 * Receives the ringtone service's success and error broadcasts for the Podcast12520 screen, which
 * registers it in onStart and unregisters it in onStop; both actions are matched and left without
 * handling.
 */
package com.stream.alquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast12520$SetRingtoneReceiver extends BroadcastReceiver
{
    final Podcast12520 activity;
    
    public Podcast12520$SetRingtoneReceiver(
            Podcast12520 activity)
    {
      super();
      this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        // Neither broadcast needs any handling here.
        if ("com.stream.alquran.SetRingtoneService.RINGTONE_SET".equals(action))
        {
        }
        else if ("com.stream.alquran.SetRingtoneService.ERROR".equals(action))
        {
        }
    }
}
