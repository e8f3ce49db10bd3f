package com.stream.alquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Broadcast receiver to receive ringtone assignments.
 */
public class Podcast12535$SetRingtoneReceiver extends BroadcastReceiver
{
	
	/**
	 * This broadcast receiver's parent activity.
	 */
	final Podcast12535 podcast;

	/**
	 * The coupling between the parent and its broadcast receiver.
	 * @param parent the parent activity
	 * @see #podcast
	 */
	public Podcast12535$SetRingtoneReceiver(Podcast12535 parent)
	{
		super();
		this.podcast = parent;
	}

	/**
	 * Receive a broadcast ringtone update or error intent.
	 * @param context the application context
	 * @param intent the intent
	 */
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Both the success and the error broadcast are received and consumed without any action.
		// onStart registers this receiver for exactly these two actions.
		final String action = intent.getAction();

		if ("com.stream.alquran.SetRingtoneService.RINGTONE_SET".equals(action))
		{
		}
		else if ("com.stream.alquran.SetRingtoneService.ERROR".equals(action))
		{
		}
	}
}
