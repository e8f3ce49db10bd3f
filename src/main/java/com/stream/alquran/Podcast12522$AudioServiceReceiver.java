/*
 * Updates the podcast screen from audio service broadcasts, but only while the service is playing
 * the same playlist the screen shows, so events for another list never touch this view. State
 * changes redraw the list, position updates move the seek bar and the elapsed-time text, and
 * errors replace the status line.
 */
package com.stream.alquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Podcast12522$AudioServiceReceiver extends BroadcastReceiver {
	final Podcast12522 podcast;

	public Podcast12522$AudioServiceReceiver(Podcast12522 podcast) {
		super();
		this.podcast = podcast;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (podcast.isPlayingThisPlaylist()) {
			if ("com.stream.alquran.broadcast.STATE_CHANGED".equals(action)) {
	    		intent.getStringExtra("com.stream.alquran.extra.STATE");
	    		intent.getIntExtra("com.stream.alquran.extra.PLAYER_TYPE", 0); 
    	    	// Rows reflect the play state, so they are redrawn when it changes.
    	    	BaseAdapter adapter = (BaseAdapter)podcast.getListAdapter();
    	    	if (adapter != null) {
    	    		adapter.notifyDataSetChanged();
    	    	}
			}
			else if ("com.stream.alquran.broadcast.POSITION_CHANGED".equals(action)) {
		    	// Skipped while the screen holds no seek bar; onStop sets it to null.
		    	if (podcast.progressBar != null) {
		    		// The seek position, defaulting to 0, drives both the bar and the text
		    		// formatted by formatMillis.
		    		int duration = intent.getIntExtra("com.stream.alquran.extra.SEEK_POSITION", 0);
		    		podcast.progressBar.setProgress(duration);
		    		podcast.setCurrentTimeText(TimeFormatter.formatMillis(duration));
		    	}
			}
			else if ("com.stream.alquran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			}
			else if ("com.stream.alquran.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.stream.alquran.broadcast.ERROR".equals(action)) {
		    	String error = intent.getStringExtra("com.stream.alquran.extra.ERROR_MESSAGE");
		    	// A null message leaves the previous status text in place.
		    	if (error != null) {
					podcast.setStatusText(error);
		    	}
			}
		}
	}
}
