/*
 * Keeps the list's playback widgets in step with broadcasts from the audio service. Every action
 * is dropped unless isCurrentPlaylistPlaying reports that the bound service holds this activity's
 * playlist, so events for another playlist never touch the seek bar or rows. State changes redraw
 * the rows, position updates move the seek bar and the elapsed-time label, and errors replace the
 * title text.
 */
package com.stream.alquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class Podcast12534$AudioServiceReceiver extends BroadcastReceiver {
	final Podcast12534 activity;
	
	public Podcast12534$AudioServiceReceiver(Podcast12534 activity) {
		super();
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (this.activity.isCurrentPlaylistPlaying()) {
			if ("com.stream.alquran.broadcast.STATE_CHANGED".equals(action)) {
				BaseAdapter adapter = (BaseAdapter) this.activity.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.stream.alquran.broadcast.POSITION_CHANGED".equals(action)) { 
				// Position updates need the seek bar; the extra defaults to 0 when absent, and the
				// same millisecond value drives both the bar and the time label.
				if (this.activity.seekBar != null) {
					int position = intent.getIntExtra(
							"com.stream.alquran.extra.SEEK_POSITION", 0);
					this.activity.seekBar.setProgress(position);
					if (this.activity.timeCurrentView == null) {
						this.activity.timeCurrentView = 
								(TextView) this.activity.findViewById(R.id.time_current);
					}
					if (this.activity.timeCurrentView != null) { 
						this.activity.timeCurrentView.setText(TimeFormatter.formatMillis(position));
					}
				}
			} else if ("com.stream.alquran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			} else if ("com.stream.alquran.broadcast.TRACK_CHANGED".equals(action)) {
				
			} else if ("com.stream.alquran.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.stream.alquran.extra.ERROR_MESSAGE");
				if (message != null) {
					this.activity.setStatusText(message);
				}
			}
		}
	}
}
