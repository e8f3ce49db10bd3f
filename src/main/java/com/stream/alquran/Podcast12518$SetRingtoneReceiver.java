package com.stream.alquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Receives broadcasts from the SetRingtoneService. */
public class Podcast12518$SetRingtoneReceiver extends BroadcastReceiver
{
    /**
     * Registered in onStart and unregistered in onStop, so broadcasts reach it only while the
     * activity is started.
     */
    final Podcast12518 activity;
    
    public Podcast12518$SetRingtoneReceiver(Podcast12518 podcast)
    {
        activity = podcast;
    }
    
    /**
     * @param context A Context object
     * @param intent An Intent telling if a ringtone was set or could not be set
     */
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
