/*
 * Receives the outcome of a ringtone request made from the Podcast12517 list by comparing the
 * broadcast action with RINGTONE_SET and ERROR. Any other action falls through with no effect.
 */
package com.stream.alquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives ringtone creation notifications.
 */
public class Podcast12517$SetRingtoneReceiver extends BroadcastReceiver {
	/**
	 * The list activity this receiver was created for, fixed at construction.
	 */
	final Podcast12517 activity;
	
	
	/**
	 * Constructor.
	 */
	public Podcast12517$SetRingtoneReceiver(Podcast12517 activity) {
		super();
		
		this.activity = activity;
	}
  
	
	/**
	 * Receives system broadcasts.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		// These are the two actions the activity registers this receiver for in onStart.
		// SetRingtoneService sends them after it handles a request.
		String action = intent.getAction();
		
		if ("com.stream.alquran.SetRingtoneService.RINGTONE_SET".equals(action)) {
		} else if ("com.stream.alquran.SetRingtoneService.ERROR".equals(action)) {
		}
	}
}
