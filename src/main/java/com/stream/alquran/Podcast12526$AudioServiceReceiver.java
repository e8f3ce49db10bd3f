/*
 * Relays playback broadcasts to a Podcast12526 activity, but only while the service holds the
 * activity's own playlist. State changes redraw the rows, position changes move the seek bar and
 * time label, and errors replace the track title. Now-playing and track changes are accepted but
 * ignored.
 */
package com.stream.alquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * Relays audio service broadcasts to the activity's list, seek bar and title.
 */
public class Podcast12526$AudioServiceReceiver extends BroadcastReceiver {
	final Podcast12526 activity;

	public Podcast12526$AudioServiceReceiver(final Podcast12526 theActivity) {
		activity = theActivity;
	}

	/** {@inheritDoc} */
	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		
		// Every broadcast is ignored unless the service is playing this activity's playlist.
		if (activity.isPlayingPlaylist()) {
		    if ("com.stream.alquran.broadcast.STATE_CHANGED".equals(action)) {
		        // Update displayed views
				BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
				if (adapter != null) {
					// Rows read their state when drawn, so a redraw is enough to show the new
					// playback state.
					adapter.notifyDataSetChanged();
				}
			} else if ("com.stream.alquran.broadcast.POSITION_CHANGED".equals(action)) {
				// Update the seek bar's progress and displayed time position
				if (activity.seekBar != null) {
	                // seekBar is null after onStop, so positions received while stopped are
	                // dropped.
	                int seekPosition = intent.getIntExtra("com.stream.alquran.extra.SEEK_POSITION", 0);
	                
	                // Update the seek bar's progress
	                activity.seekBar.setProgress(seekPosition);
	                
					// Update the current time display
		            if (activity.timeCurrentView == null) {
		            	// The view is looked up once and then kept.
		            	activity.timeCurrentView = (TextView) activity.findViewById(R.id.time_current);
		            }
		            if (activity.timeCurrentView != null) {
			            // The label shows the same SEEK_POSITION value as the bar; a missing extra
			            // gives 0 for both.
			            activity.timeCurrentView.setText(TimeFormatter.formatMillis(seekPosition));
		            }
				}
	        } else if ("com.stream.alquran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
	        	/* Nothing to do */
	        } else if ("com.stream.alquran.broadcast.TRACK_CHANGED".equals(action)) {
	        	/* Nothing to do */
	        } else if ("com.stream.alquran.broadcast.ERROR".equals(action)) {
	            // Update the track title to show the error message
	            String errorMessage = intent.getStringExtra("com.stream.alquran.extra.ERROR_MESSAGE");
	            // A null message leaves the title unchanged; an empty one still replaces it.
	            if (errorMessage != null) {
	                // The error replaces the title and is saved as statusText, so it survives a
	                // restart.
	                activity.setTrackTitle(errorMessage);
	            }
	        }
		}
	}
}
