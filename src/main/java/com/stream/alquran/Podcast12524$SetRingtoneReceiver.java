/*
 * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts for the podcast list activity,
 * which registers it in onStart and unregisters it in onStop. onReceive compares the action and
 * changes no state.
 */
package com.stream.alquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast12524$SetRingtoneReceiver extends BroadcastReceiver {
	final Podcast12524 podcast;

	public Podcast12524$SetRingtoneReceiver(Podcast12524 podcast) {
		super();
		this.podcast = podcast;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (!"com.stream.alquran.SetRingtoneService.RINGTONE_SET".equals(action)) {
			"com.stream.alquran.SetRingtoneService.ERROR".equals(action);
		}
	}
}
