/*
 * Mirrors audio service broadcasts onto the podcast list screen, but only while the service holds
 * the same playlist the activity shows. State changes redraw the rows, position changes move the
 * seek bar and the current-time label, and errors replace the track title text.
 */
package com.stream.alquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class Podcast12524$AudioServiceReceiver extends BroadcastReceiver {
	final Podcast12524 podcast;

	public Podcast12524$AudioServiceReceiver(Podcast12524 podcast) {
		super();
		this.podcast = podcast;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (podcast.isCurrentPlaylistPlaying()) {
			if ("com.stream.alquran.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("com.stream.alquran.extra.STATE");
				intent.getIntExtra("com.stream.alquran.extra.PLAYER_TYPE", 0);
				BaseAdapter adapter = (BaseAdapter) podcast
						.getListAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.stream.alquran.broadcast.POSITION_CHANGED".equals(action)) {
				// onStop sets seekBar to null, so position updates are dropped until it is set
				// again.
				if (podcast.seekBar != null) {
					int position = intent.getIntExtra(
							"com.stream.alquran.extra.SEEK_POSITION", 0);
					podcast.seekBar.setProgress(position);
					String formattedTime = TimeFormatter.formatMillis(position);
					// The time label is looked up once and then cached on the activity.
					if (podcast.currentTimeView == null)
						podcast.currentTimeView = (TextView) podcast
								.findViewById(R.id.time_current);
					if (podcast.currentTimeView != null)
						podcast.currentTimeView.setText(formattedTime);
				}
			} else if ("com.stream.alquran.broadcast.ERROR".equals(action)) {
				String message = intent
						.getStringExtra("com.stream.alquran.extra.ERROR_MESSAGE");
				if (message != null)
					podcast.showTrackTitle(message);
			}
		}
	}
}
