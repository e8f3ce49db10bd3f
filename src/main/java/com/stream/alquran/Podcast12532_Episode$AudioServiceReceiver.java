/*
 * Relays player-service broadcasts to the episode screen. STATE_CHANGED drives the play/pause
 * buttons, seek bar, repeating timer and status text, but only when the event comes from player
 * type 2 and concerns the track the episode shows; any other state change resets the screen to
 * idle. POSITION_CHANGED moves the seek bar and saves the position in the cache per URI,
 * TRACK_CHANGED switches the displayed track, and ERROR shows the error status while the player is
 * bound.
 */
package com.stream.alquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast12532_Episode$AudioServiceReceiver extends BroadcastReceiver {

    final Podcast12532_Episode episode;

    public Podcast12532_Episode$AudioServiceReceiver(Podcast12532_Episode episode) {
        this.episode = episode;
	}

    /**
     * This method is called when the BroadcastReceiver is receiving an Intent
     * broadcast.
     */
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.stream.alquran.broadcast.STATE_CHANGED".equals(action)) {
			String state = intent.getStringExtra("com.stream.alquran.extra.STATE");
			int playerType = intent.getIntExtra("com.stream.alquran.extra.PLAYER_TYPE", 0);
			AudioItem currentItem = (AudioItem) intent.getParcelableExtra("com.stream.alquran.extra.CURRENT_ITEM");
			// All conditions must hold: player type 2, a playlist, the playlist's current index
			// equal to the displayed track, and the broadcast item matching the playlist's current
			// item by isSameAs.
			if (playerType == 2 &&
				episode.playlist != null &&
				currentItem != null &&
				episode.playlist.getCurrentIndex() == episode.currentTrack &&
				currentItem.isSameAs(episode.playlist.getCurrentItem())) {

				// STATE must name a PlaybackState constant; valueOf throws for a null or unknown
				// name.
				PlaybackState playbackState = PlaybackState.valueOf(state);
				episode.updatePlayButtons(playbackState == PlaybackState.Playing);
				if (playbackState == PlaybackState.Playing) {
					episode.updateSeekBar();
					episode.stopTimer();
					// resolveStatus prefers the cache's state for this URI, so a downloaded track
					// can still read as downloaded while playing; PLAYING is only the fallback for
					// NONE.
					episode.showStatus(episode.resolveStatus(episode.getCurrentUri(), CacheState.PLAYING));
				} else if (playbackState == PlaybackState.Paused) {
					episode.startTimer();
					episode.showStatus(CacheState.PAUSED);
				} else if (playbackState == PlaybackState.Stopped) {
					episode.resetProgress();
					episode.stopTimer();
					episode.showStatus(episode.resolveStatus(episode.getCurrentUri(), CacheState.STOPPED));
				} else if (playbackState == PlaybackState.Preparing) {
					episode.stopTimer();
					if (episode.playlist != null) {
						AudioItem item = episode.playlist.getItem(episode.currentTrack);
						// Buffering is shown only for remote items not yet in the cache; local or
						// cached items prepare without a status change.
						if (item != null && item.isRemote() && (episode.audioCache == null || !episode.audioCache.isLoaded(item.getUri()))) {
							episode.setStatusText(episode.getString(R.string.buffering));
						}
					}
				}
				PlaybackState newState = PlaybackState.valueOf(state);
				if (newState == PlaybackState.Playing)
					episode.updateGotoItem();
			} else {
				// Events from another player type or track leave this screen idle: zero progress,
				// play button shown, timer stopped.
				episode.resetProgress();
				episode.updatePlayButtons(false);
				episode.stopTimer();
			}
		} else if ("com.stream.alquran.broadcast.POSITION_CHANGED".equals(action)) {
			String positionString = intent.getStringExtra("com.stream.alquran.extra.FILE");
			// The FILE extra holds the track's URI, which is also the cache key for the position
			// in milliseconds, so a later showTrack can restore it through
			// updateProgressFromCache.
			if (episode.isCurrentTrack(positionString)) {
				int position = intent.getIntExtra("com.stream.alquran.extra.SEEK_POSITION", 0);
				if (episode.getSeekBar() != null) {
					episode.seekBar.setProgress(position);
					episode.setCurrentTime(TimeFormatter.formatMillis(position));
				}
				if (episode.audioCache != null) 
					episode.audioCache.putInt(positionString, position);
			}
		} else if ("com.stream.alquran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			// The now-playing text is not shown on this screen.
		} else if ("com.stream.alquran.broadcast.TRACK_CHANGED".equals(action)) {
			int newTrack = intent.getIntExtra("com.stream.alquran.extra.TRACK_INDEX", -1);
			// A missing extra yields -1; nothing happens when the index already matches the
			// displayed track.
			if (newTrack != episode.currentTrack) {
				episode.showTrack(newTrack);
			}
		} else if ("com.stream.alquran.broadcast.ERROR".equals(action)) {
			if (episode.audioService != null)
				episode.showStatus(CacheState.ERROR);
		}
	}
}
