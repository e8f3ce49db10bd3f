/*
 * Listens for the ringtone service's success and error broadcasts for the podcast list activity;
 * both actions are matched and neither changes any state.
 */
package com.stream.alquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast12531$SetRingtoneReceiver extends BroadcastReceiver {
	final Podcast12531 podcast;

	public Podcast12531$SetRingtoneReceiver(final Podcast12531 podcast) {
		this.podcast = podcast;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.stream.alquran.SetRingtoneService.RINGTONE_SET".equals(action)) {
		} else if ("com.stream.alquran.SetRingtoneService.ERROR".equals(action)) {
		}
	}
}
