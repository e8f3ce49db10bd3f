/*
 * Updates the list screen's playback views from audio-service broadcasts, but only while the
 * service holds this screen's playlist, as reported by isCurrentTrackPlaying. Broadcasts about
 * other lists are dropped. State changes redraw the rows, position changes move the seek bar and
 * time label, and errors replace the title text.
 */
package com.stream.alquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class Podcast12530$AudioServiceReceiver extends BroadcastReceiver {

	final Podcast12530 activity;
	public Podcast12530$AudioServiceReceiver(Podcast12530 activity) {
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		
		boolean isCurrentTracks = activity.isCurrentTrackPlaying();

		if (isCurrentTracks) {
			if ("com.stream.alquran.broadcast.STATE_CHANGED".equals(action)) {
				BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.stream.alquran.broadcast.POSITION_CHANGED".equals(action)) {
				if (activity.progressBar != null) {
					int seekPosition = intent.getIntExtra("com.stream.alquran.extra.SEEK_POSITION", 0);					
					activity.progressBar.setProgress(seekPosition);
					// The time label is looked up on first use and then kept on the activity for
					// later updates.
					if (activity.currentTimeView == null) {
						activity.currentTimeView = (TextView) activity.findViewById(R.id.time_current);
					}
					if (activity.currentTimeView != null) {
						activity.currentTimeView.setText(TimeFormatter.formatMillis(seekPosition));
					}
				}
			} else if ("com.stream.alquran.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.stream.alquran.extra.ERROR_MESSAGE");
				if (message != null) {
					activity.setStatusText(message);
				}
			} 
		}
	}
	
}
