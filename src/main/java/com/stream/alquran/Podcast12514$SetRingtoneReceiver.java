package com.stream.alquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered in the activity's onStart and unregistered in its onStop. It takes no action on
 * either outcome.
 */
public class Podcast12514$SetRingtoneReceiver extends BroadcastReceiver
	{
	final Podcast12514 activity;

	public Podcast12514$SetRingtoneReceiver(Podcast12514 audioActivity)
		{
		activity = audioActivity;
		}

	@Override
	public void onReceive(Context context, Intent intent)
		{
		// Determine what kind of notification we received
		String action = intent.getAction();
		
		// If set ringtone was successful
		if ("com.stream.alquran.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
		// Else if something went wrong
		else if ("com.stream.alquran.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}
