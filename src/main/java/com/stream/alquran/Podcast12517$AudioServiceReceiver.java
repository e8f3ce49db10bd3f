/*
 * Applies AudioService broadcasts to the Podcast12517 list. State changes redraw the rows,
 * position changes move the seek bar and the elapsed time text, and errors replace the track
 * title. The receiver keeps no state of its own; it reads the activity's seekBar and
 * timeCurrentView and caches the time view there.
 */
package com.stream.alquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * Receives audio service notifications.
 */
public class Podcast12517$AudioServiceReceiver extends BroadcastReceiver {
	final Podcast12517 activity;
	
	
	/**
	 * Constructor.
	 */
	public Podcast12517$AudioServiceReceiver(Podcast12517 activity) {
		super();
		
		this.activity = activity;
	}
	
	
	/**
	 * Receives system broadcasts.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		final Podcast12517 act = activity;
		String action = intent.getAction();
		
		// Every broadcast is ignored unless the service plays from this activity's playlist, so
		// updates for other playlists never reach this list.
		if (act.isCurrentPlaylistPlaying()) {
			if ("com.stream.alquran.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.stream.alquran.extra.STATE");
				int playerType = intent.getIntExtra("com.stream.alquran.extra.PLAYER_TYPE", 0);
				
				BaseAdapter adapter = (BaseAdapter) act.getListAdapter();
				
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.stream.alquran.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates apply only while a seek bar exists. onStop clears it.
				if (act.seekBar != null) {
					// SEEK_POSITION defaults to 0 when missing, which resets the bar and the time
					// text to the start.
					int seekPosition = intent.getIntExtra("com.stream.alquran.extra.SEEK_POSITION", 0);
					
					act.seekBar.setProgress(seekPosition);
		
					String timeText = TimeFormatter.formatMillis(seekPosition);

					// The time view is looked up once and kept in the activity. If the layout has
					// no time_current view, it stays null and the text is skipped.
					if (act.timeCurrentView == null) {
						act.timeCurrentView = (TextView) act.findViewById(R.id.time_current);
					}
				
					if (act.timeCurrentView != null) {
						act.timeCurrentView.setText(timeText);
					}
				}
			} else if ("com.stream.alquran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				
			} else if ("com.stream.alquran.broadcast.TRACK_CHANGED".equals(action)) {
				
			} else if ("com.stream.alquran.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.stream.alquran.extra.ERROR_MESSAGE");
				
				// An error message replaces the track title.
				if (message != null) {
					act.setTrackTitle(message);
				}
			}
		}
	}
}
