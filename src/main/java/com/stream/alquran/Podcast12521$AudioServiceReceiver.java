/*
 * Keeps the list screen in step with playback broadcasts from the audio service. State changes
 * redraw the rows, position updates move the seek bar and the elapsed-time label, and errors
 * replace the status text.
 */
package com.stream.alquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class Podcast12521$AudioServiceReceiver extends BroadcastReceiver {
	final Podcast12521 activity;
	public Podcast12521$AudioServiceReceiver(final Podcast12521 activity) {
		this.activity = activity;
	}
	@Override
	public void onReceive(Context context, final Intent intent) {
		final String action = intent.getAction();
		// Broadcasts are ignored unless the service is playing this activity's own playlist.
		if (activity.isPlayingPlaylist()) {
			if ("com.stream.alquran.broadcast.STATE_CHANGED".equals(action)) {
				final String stateStr = intent.getStringExtra("com.stream.alquran.extra.STATE");
	        	final int playerType = intent.getIntExtra("com.stream.alquran.extra.PLAYER_TYPE", 0);
				BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.stream.alquran.broadcast.POSITION_CHANGED".equals(action)) {
				if (activity.seekBar != null) {
					final int seekPosition = intent.getIntExtra("com.stream.alquran.extra.SEEK_POSITION", 0);
					activity.seekBar.setProgress(seekPosition);
					// The time label is looked up lazily and kept on the activity. The same
					// SEEK_POSITION value, 0 when absent, drives both the seek bar and the
					// formatted text.
					if (activity.currentTimeView == null) {
						activity.currentTimeView = (TextView)activity.findViewById(R.id.time_current);
					}
					if (activity.currentTimeView != null) {
						activity.currentTimeView.setText(TimeFormatter.formatMillis(seekPosition));
					}
				}
			} else if ("com.stream.alquran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			} else if ("com.stream.alquran.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.stream.alquran.broadcast.ERROR".equals(action)) {
				final String message = intent.getStringExtra("com.stream.alquran.extra.ERROR_MESSAGE");
				if (message != null) {
					activity.setStatusText(message);
				}
			}
		}
	}
}
