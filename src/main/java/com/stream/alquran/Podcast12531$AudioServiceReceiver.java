/*
 * Relays audio service broadcasts to the podcast list activity, but only while that activity's
 * playlist is the one the service is playing. State changes redraw the list, position updates move
 * the seek bar and the elapsed time text, and a non-null error message replaces the track title.
 */
package com.stream.alquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Podcast12531$AudioServiceReceiver extends BroadcastReceiver {
	final Podcast12531 podcast;

	public Podcast12531$AudioServiceReceiver(final Podcast12531 podcast) {
		this.podcast = podcast;
	}

	private void onAudioState(String newState, int playerType) {
		BaseAdapter adapter = (BaseAdapter)podcast.getListAdapter();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	private void onAudioPositionUpdate(Intent intent) {
		if (podcast.progressBar != null) {
			// The position is in milliseconds, and 0 when the extra is missing; nothing is drawn
			// once onStop has cleared the activity's progress bar.
			int seekPosition = intent.getIntExtra("com.stream.alquran.extra.SEEK_POSITION", 0);
			podcast.progressBar.setProgress(seekPosition);
			podcast.setCurrentTimeText(TimeFormatter.formatMillis(seekPosition));
		}
	}

	private void onError(String message) {
		if (message != null) {
			podcast.setTrackTitle(message);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Checked first so broadcasts about another playlist never touch this list.
		if (podcast.isPlayingThisPlaylist()) {
			if ("com.stream.alquran.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.stream.alquran.extra.STATE");
				int playerType = intent.getIntExtra("com.stream.alquran.extra.PLAYER_TYPE", 0);
				onAudioState(state, playerType);
			} else if ("com.stream.alquran.broadcast.POSITION_CHANGED".equals(action)) {
				onAudioPositionUpdate(intent);
			} else if ("com.stream.alquran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			} else if ("com.stream.alquran.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.stream.alquran.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.stream.alquran.extra.ERROR_MESSAGE");
				onError(message);
			}
		}
	}
}
