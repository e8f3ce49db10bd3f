/*
 * Updates Podcast12533 from AudioService broadcasts. State changes redraw the list, position ticks
 * move the seek bar and the current-time label, and errors go to the status text. Now-playing text
 * and track changes are received but left alone.
 */
package com.stream.alquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * Receive intent broadcast from AudioService
 */
public class Podcast12533$AudioServiceReceiver extends BroadcastReceiver {
	private final Podcast12533 podcast;

	public Podcast12533$AudioServiceReceiver(Podcast12533 podcast) {
		this.podcast = podcast;
	}

	/**
	 * Handle audio service broadcasts
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		// Every broadcast is ignored unless the service is playing this activity's playlist.
		if (podcast.isPlaylistActive()) {
			if ("com.stream.alquran.broadcast.STATE_CHANGED".equals(action)) {
				BaseAdapter adapter = (BaseAdapter) podcast.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.stream.alquran.broadcast.POSITION_CHANGED".equals(action)) {
				// onStop nulls seekBar, so position updates are dropped until it is set again. The
				// time label is looked up lazily.
				if (podcast.seekBar != null) {
					// A missing position extra reads as 0, which resets both the bar and the label
					// to the start.
					int pos = intent.getIntExtra("com.stream.alquran.extra.SEEK_POSITION", 0);
					podcast.seekBar.setProgress(pos);
					if (podcast.timeCurrentText == null) {
						// Once found, the view is cached on the activity, so later ticks skip the
						// lookup; if the layout lacks it, every tick looks again.
						podcast.timeCurrentText = (TextView) podcast.findViewById(R.id.time_current);
					}

					if (podcast.timeCurrentText != null) {
						podcast.timeCurrentText.setText(TimeFormatter.formatMillis(pos));
					}
				}
			} else if ("com.stream.alquran.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				// No action needed
			} else if ("com.stream.alquran.broadcast.TRACK_CHANGED".equals(action)) {
				// No action needed
			} else if ("com.stream.alquran.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra("com.stream.alquran.extra.ERROR_MESSAGE");
				// An empty message still replaces the status text; only a missing one is ignored.
				if (error != null) {
					podcast.setStatusText(error);
				}
			}
		}
	}
}
