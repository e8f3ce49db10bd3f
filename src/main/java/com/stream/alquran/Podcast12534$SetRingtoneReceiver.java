/*
 * Listens for the ringtone service's success and error broadcasts while the activity is started;
 * onReceive reads the action but takes no step for either, so neither result has a visible effect
 * here.
 */
package com.stream.alquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast12534$SetRingtoneReceiver extends BroadcastReceiver {
	final Podcast12534 activity;
	
	public Podcast12534$SetRingtoneReceiver(Podcast12534 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.stream.alquran.SetRingtoneService.RINGTONE_SET".equals(action)) {	
		} else if ("com.stream.alquran.SetRingtoneService.ERROR".equals(action)) {
		}
	}	
	
}
