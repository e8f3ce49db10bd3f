/*
 * Receives the broadcasts the ringtone service sends after setting a ringtone or failing to,
 * matching each action by name; neither branch changes the screen. The activity registers it in
 * onStart and removes it in onStop.
 */
package com.stream.alquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast12527$SetRingtoneReceiver extends BroadcastReceiver
{
   final Podcast12527 activity;

   public Podcast12527$SetRingtoneReceiver(Podcast12527 activity)
   {
      super();
      this.activity = activity;
   }

   @Override
   public void onReceive(Context context, Intent intent)
   {
      String action = intent.getAction();
      if ("com.stream.alquran.SetRingtoneService.RINGTONE_SET".equals(action))
      {
      }
      else if ("com.stream.alquran.SetRingtoneService.ERROR".equals(action))
      {
      }
   }
}
