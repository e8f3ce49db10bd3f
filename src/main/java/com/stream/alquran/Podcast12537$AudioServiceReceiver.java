/*
 * Updates the list activity from audio service broadcasts, but only while the activity's playlist
 * is the one held by the service. State changes redraw the list. Position changes move the seek
 * bar and the current-time text. Errors appear as status text in the title view.
 */
package com.stream.alquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Podcast12537$AudioServiceReceiver extends BroadcastReceiver {

	final Podcast12537 activity;
	
	public Podcast12537$AudioServiceReceiver(Podcast12537 activity) {
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {

		String action = intent.getAction();

		if (activity.isCurrentPlaylistPlaying()) {
			if ("com.stream.alquran.broadcast.STATE_CHANGED".equals(action)) {
				BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.stream.alquran.broadcast.POSITION_CHANGED".equals(action)) {
				if (activity.positionSeekBar != null) {
					// The position is in milliseconds, since formatTime passes it to
					// TimeFormatter.formatMillis. A missing extra gives 0, which resets the bar
					// and shows zero time.
					int position = intent.getIntExtra("com.stream.alquran.extra.SEEK_POSITION", 0);
					activity.positionSeekBar.setProgress(position);

					Podcast12537.setCurrentTimeText(activity, Podcast12537.formatTime(position));
				}
			} else if ("com.stream.alquran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			} else if ("com.stream.alquran.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.stream.alquran.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.stream.alquran.extra.ERROR_MESSAGE");
				if (message != null) {
					Podcast12537.showStatusText(activity, message);
				}
			}
		}
	}
}
