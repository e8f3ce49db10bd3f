/*
 * Broadcast receiver that Podcast12525 registers in onStart for SetRingtoneService's RINGTONE_SET
 * and ERROR actions. It keeps the activity it was built with and tells the two actions apart by
 * name, taking no further step for either.
 */
package com.stream.alquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast12525$SetRingtoneReceiver extends BroadcastReceiver {
	
	public Podcast12525$SetRingtoneReceiver(Podcast12525 activity)
	{
		this.activity = activity;
	}
	
	final Podcast12525 activity;

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.stream.alquran.SetRingtoneService.RINGTONE_SET".equals(action)) {
		} else if ("com.stream.alquran.SetRingtoneService.ERROR".equals(action)) {
		}
	}

}
