package com.stream.alquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered in onStart and unregistered in onStop together with the other receivers; it keeps the
 * activity reference.
 */
public class Podcast12530$SetRingtoneReceiver extends BroadcastReceiver {

	final Podcast12530 activity;
	
	public Podcast12530$SetRingtoneReceiver(Podcast12530 activity) {
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// Ringtone-set and error broadcasts are received but not acted on.
	}
}
