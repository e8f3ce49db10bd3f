/*
 * Receives the set-ringtone service's RINGTONE_SET and ERROR broadcasts for the activity,
 * registered in onStart and unregistered in onStop; neither action changes any state.
 */
package com.stream.alquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast12537$SetRingtoneReceiver extends BroadcastReceiver {

	final Podcast12537 activity;

	public Podcast12537$SetRingtoneReceiver(Podcast12537 activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		final String action = intent.getAction();
		if ("com.stream.alquran.SetRingtoneService.RINGTONE_SET".equals(action)) {
		} else if ("com.stream.alquran.SetRingtoneService.ERROR".equals(action)) {
		}
	}
}
