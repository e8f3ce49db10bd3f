/*
 * Broadcast receiver for ringtone service results that reads the action and matches RINGTONE_SET
 * and ERROR but takes no action for either.
 */
package com.stream.alquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives ringtone service results. It is registered in onStart and unregistered in onStop, and
 * both actions are accepted and ignored.
 */
public class Podcast12526$SetRingtoneReceiver extends BroadcastReceiver {
	/**
	 * Stored when constructed; onReceive never reads it.
	 */
	final Podcast12526 activity;

	public Podcast12526$SetRingtoneReceiver(final Podcast12526 theActivity) {
		activity = theActivity;
	}

	/** {@inheritDoc} */
	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		
		if ("com.stream.alquran.SetRingtoneService.RINGTONE_SET".equals(action)) {
			/* Nothing to do */
		} else if ("com.stream.alquran.SetRingtoneService.ERROR".equals(action)) {
			/* Nothing to do */
		}
	}
}
