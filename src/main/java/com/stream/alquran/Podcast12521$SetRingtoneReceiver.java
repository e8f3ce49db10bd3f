/*
 * Receives the two result broadcasts of the ringtone service started by setAsRingtone, telling a
 * successful set apart from an error. onStart registers it for just these actions and onStop
 * unregisters it.
 */
package com.stream.alquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast12521$SetRingtoneReceiver extends BroadcastReceiver {
	final Podcast12521 activity;
	public Podcast12521$SetRingtoneReceiver(final Podcast12521 activity) {
		this.activity = activity;
	}
	@Override
	public void onReceive(Context context, final Intent intent) {
		final String action = intent.getAction();
		if ("com.stream.alquran.SetRingtoneService.RINGTONE_SET".equals(action)) {

		} else if ("com.stream.alquran.SetRingtoneService.ERROR".equals(action)) {

		}
	}
}
