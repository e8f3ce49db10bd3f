/*
 * Receives the ringtone service's success and error broadcasts for the podcast screen; both
 * branches are empty, so neither has any effect. The screen registers it in onStart and removes it
 * in onStop, along with its other receivers.
 */
package com.stream.alquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast12522$SetRingtoneReceiver extends BroadcastReceiver {
	final Podcast12522 podcast;

	public Podcast12522$SetRingtoneReceiver(Podcast12522 podcast) {
		super();
		this.podcast = podcast;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
    	if ("com.stream.alquran.SetRingtoneService.RINGTONE_SET".equals(action)) {
    	}
    	else if ("com.stream.alquran.SetRingtoneService.ERROR".equals(action)) {
    	}
	}
}
