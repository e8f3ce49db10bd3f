/*
 * Receives SetRingtoneService's success and error broadcasts for Podcast12533. Both branches are
 * empty, so any reaction to a ringtone result belongs inside onReceive.
 */
package com.stream.alquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receive intent broadcasts from SetRingtoneService
 */
public class Podcast12533$SetRingtoneReceiver extends BroadcastReceiver {
	/**
	 * Registered by Podcast12533 in onStart for both SetRingtoneService actions. Neither action
	 * changes the screen.
	 */
	private final Podcast12533 podcast;

	public Podcast12533$SetRingtoneReceiver(Podcast12533 podcast) {
		this.podcast = podcast;
	}

	/**
	 * Handle ringtone broadcasts
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Any action other than these two falls through with no effect.
		if ("com.stream.alquran.SetRingtoneService.RINGTONE_SET".equals(action)) {
			// No special handling required
		} else if ("com.stream.alquran.SetRingtoneService.ERROR".equals(action)) {
			// No special handling required
		}
	}
}
