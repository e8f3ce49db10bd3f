/*
 * Copies the audio service's playback broadcasts onto a Podcast12525 screen. Every broadcast is
 * ignored unless the activity's playlist is the one the service holds, so events from another
 * playlist never move this seek bar or change this title. State changes redraw the list, position
 * changes move the seek bar and the time label, and errors replace the track title text.
 */
package com.stream.alquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class Podcast12525$AudioServiceReceiver extends BroadcastReceiver {
	
	public Podcast12525$AudioServiceReceiver(Podcast12525 activity)
	{
	   this.activity =  activity; 
	}
	
	final Podcast12525 activity;

	@Override
	public void onReceive(Context context, Intent intent) {
		Podcast12525 podcast = activity;
		String action = intent.getAction();
		if (activity.isCurrentPlaylistPlaying()) {
			if ("com.stream.alquran.broadcast.STATE_CHANGED".equals(action)) {
				String mode = intent.getStringExtra("com.stream.alquran.extra.STATE");
				int type = intent.getIntExtra("com.stream.alquran.extra.PLAYER_TYPE", 0);

				BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.stream.alquran.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates are dropped while the seek bar is null, and onStop sets it to
				// null.
				if (activity.seekBar != null) {
					int seekPosition = intent.getIntExtra("com.stream.alquran.extra.SEEK_POSITION", 0);
					activity.seekBar.setProgress(seekPosition);
					// The same extra drives both the bar progress and the formatted time label; a
					// missing extra counts as 0.
					String time = TimeFormatter.formatMillis(seekPosition);
					// The time label is looked up on first use and cached on the activity.
					if (activity.currentTimeView == null)
						activity.currentTimeView = (TextView)activity.findViewById(R.id.time_current);
					if (activity.currentTimeView != null)
						activity.currentTimeView.setText(time);
				}
			} else if ("com.stream.alquran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			} else if ("com.stream.alquran.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.stream.alquran.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.stream.alquran.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					// setTrackTitle also stores the text in statusText, so the error message
					// survives a saved-state restore.
					podcast.setTrackTitle(errorMessage);
				}
			}
		}
	}

}
