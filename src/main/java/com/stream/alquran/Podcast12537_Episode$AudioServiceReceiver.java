/*
 * Receives the audio service's broadcasts and keeps the episode screen's buttons, seek bar, time
 * and status in step with playback. A state change is applied only when it comes from player type
 * 2 and the playlist's current item is the track shown here. Any other state change resets the
 * progress and shows the play button. Position changes move the seek bar and save the position in
 * the cache under the file's uri. Track changes make the screen show the new index, and errors set
 * the error status while an audio service is bound.
 */
package com.stream.alquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast12537_Episode$AudioServiceReceiver extends BroadcastReceiver {
	final Podcast12537_Episode activity;

	public Podcast12537_Episode$AudioServiceReceiver(Podcast12537_Episode context) {
		super();
		activity = context;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		
		if ("com.stream.alquran.broadcast.STATE_CHANGED".equals(action)) {
			String state = intent.getStringExtra("com.stream.alquran.extra.STATE");
			// A missing player type reads as 0, which fails the check below, so such a broadcast
			// resets the screen.
			int playerType = intent.getIntExtra("com.stream.alquran.extra.PLAYER_TYPE", 0);
			AudioItem currentItem = (AudioItem) intent.getParcelableExtra("com.stream.alquran.extra.CURRENT_ITEM");

			// Only follow the state of the track shown on this screen
			if (playerType == 2
					&& activity.playlist != null
					&& currentItem != null
					&& activity.playlist.getCurrentIndex() == activity.trackIndex
					&& currentItem.isSameAs(activity.playlist.getCurrentItem())) {
				// state must name a PlaybackState constant, because valueOf rejects anything else,
				// null included.
				final PlaybackState playbackState = PlaybackState.valueOf(state);
				
				activity.updatePlayButtons(playbackState == PlaybackState.Playing);
				
				if (playbackState == PlaybackState.Playing) {
					activity.syncProgress();
					// Playing stops the pause blink and shows the cached state, e.g. DOWNLOADED,
					// falling back to PLAYING when the cache has no entry.
					activity.startProgressAnimation();
					activity.updateStatusText(activity.statusOrDefault(activity.getCurrentUri(), CacheState.PLAYING));
				} else if (playbackState == PlaybackState.Paused) {
					activity.pauseProgressAnimation();
					activity.updateStatusText(CacheState.PAUSED);
				} else if (playbackState == PlaybackState.Stopped) {
					activity.resetProgress();
					activity.startProgressAnimation();
					activity.updateStatusText(activity.statusOrDefault(activity.getCurrentUri(), CacheState.STOPPED));
				} else if (playbackState == PlaybackState.Preparing) {
					activity.startProgressAnimation();
					if (activity.playlist != null) {
						final AudioItem currentPlaybackItem = activity.playlist.getItem(activity.trackIndex);
						final boolean downloadable = currentPlaybackItem != null && currentPlaybackItem.isRemote();
						
						// Buffering is shown only for a remote item that the cache has not loaded,
						// or when no cache is bound to ask.
						if (downloadable
								&& (activity.audioCache == null
								|| !activity.audioCache.isLoaded(currentPlaybackItem.getUri()))) {
							activity.setStatusMessage(activity.getString(R.string.buffering));
						}
					}
				}
				
				if (PlaybackState.valueOf(state) == PlaybackState.Playing) {
					activity.updateMenuVisibility();
				}
			} else {
				// A state for another track or player means this screen is not playing: the seek
				// bar goes to 0, the play button shows and the blink stops.
				activity.resetProgress();
				activity.updatePlayButtons(false);
				activity.startProgressAnimation();
			}
		} else if ("com.stream.alquran.broadcast.POSITION_CHANGED".equals(action)) {
			String uri = intent.getStringExtra("com.stream.alquran.extra.FILE");

			if (activity.isCurrentFile(uri)) {
				// The position is on the seek bar's scale, whose max showTrack sets to the
				// duration times 1000.
				final int position = intent.getIntExtra("com.stream.alquran.extra.SEEK_POSITION", 0);

				if (activity.getSeekBar() != null) {
					activity.seekBar.setProgress(position);
					activity.setCurrentTime(TimeFormatter.formatMillis(position));
				}

				if (activity.audioCache != null) {
					// Saving the position here lets restoreProgress and syncProgress show it again
					// when the screen returns to this track.
					activity.audioCache.putInt(uri, position);
				}
			}
		} else if ("com.stream.alquran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			// Nothing to update for the now playing text
		} else if ("com.stream.alquran.broadcast.TRACK_CHANGED".equals(action)) {
			int target = intent.getIntExtra("com.stream.alquran.extra.TRACK_INDEX", -1);

			// An index equal to the shown one is skipped, so the screen is not redrawn for the
			// track it already shows.
			if (target != activity.trackIndex) {
				activity.showTrack(target);
			}
		} else if ("com.stream.alquran.broadcast.ERROR".equals(action)) {
			if (activity.audioService != null) {
				activity.updateStatusText(CacheState.ERROR);
			}
		}
	}
}
