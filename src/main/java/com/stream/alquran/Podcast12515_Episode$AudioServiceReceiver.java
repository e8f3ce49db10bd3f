/*
 * Mirrors AudioService broadcasts on the episode screen. STATE_CHANGED drives the play/pause
 * buttons, progress updates and status text only when three things hold: the sender is player type
 * 2, the playlist's current index is the shown track, and the broadcast item is the same as the
 * playlist's current item. Every other case resets the seek bar and shows the play button.
 * POSITION_CHANGED moves the seek bar and stores the offset in the cache. TRACK_CHANGED switches
 * the screen to the new track, and ERROR sets the error status while the service is bound.
 */
package com.stream.alquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast12515_Episode$AudioServiceReceiver extends BroadcastReceiver {
	final Podcast12515_Episode episode;
	public Podcast12515_Episode$AudioServiceReceiver (Podcast12515_Episode episode){
		this.episode = episode;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.stream.alquran.broadcast.STATE_CHANGED".equals(action)) {
			String stateString = intent.getStringExtra("com.stream.alquran.extra.STATE");
			// The type defaults to 0, so a broadcast without it takes the reset branch.
			int service = intent.getIntExtra("com.stream.alquran.extra.PLAYER_TYPE", 0);
			AudioItem item = intent.getParcelableExtra("com.stream.alquran.extra.CURRENT_ITEM");
			// make sure the correct service is being used
			if (service == 2) {
				if (episode.playlist != null) {
					if (item != null) {
						// getCurrentIndex is the playlist's playing position; currentTrack is the
						// track this screen shows.
						if (episode.playlist.getCurrentIndex() == episode.currentTrack) {
							// only update the player if the item is the current one
							AudioItem currentItem = episode.playlist.getCurrentItem();
							if (item.isSameAs(currentItem)) {
								// valueOf throws if the state extra is null or not a PlaybackState
								// name.
								PlaybackState state = PlaybackState.valueOf(stateString);
								episode.updatePlayPauseButtons(state == PlaybackState.Playing);
								if (state == PlaybackState.Playing) {
									episode.syncSeekBar();
									episode.startProgressUpdates();
									// resolveStatus keeps a cached state such as STREAMING.
									// PLAYING is used only when the cache reports NONE or is
									// unbound.
									episode.updateStatusText(episode.resolveStatus(episode.getCurrentUri(), CacheState.PLAYING));
								}
								else if (state == PlaybackState.Paused) {
									episode.stopProgressUpdates();
									episode.updateStatusText(CacheState.PAUSED);
								}
								else if (state == PlaybackState.Stopped) {
									episode.resetProgress();
									episode.startProgressUpdates();
									episode.updateStatusText(episode.resolveStatus(episode.getCurrentUri(), CacheState.STOPPED));
								}
								else if (state == PlaybackState.Preparing) {
									episode.startProgressUpdates();
									if (episode.playlist != null) {
										AudioItem shownItem = episode.playlist.getItem(episode.currentTrack);
										if (shownItem != null) {
											// remote items that aren't cached yet have to buffer first
											if (shownItem.isRemote() && (episode.cacheService == null || !episode.cacheService.isLoaded(shownItem.getUri()))) {
												// The buffering message replaces the status text
												// until the next state broadcast.
												episode.setStatusMessage(episode.getString(R.string.buffering));
											}
										}
									}
								}
								if (state == PlaybackState.Playing) {
									episode.updateGotoMenuItem();
								}
							}
							else {
								// The broadcast is about another item, so the screen shows an idle
								// track.
								episode.resetProgress();
								episode.updatePlayPauseButtons(false);
								episode.startProgressUpdates();
							}
						}
						else {
							episode.resetProgress();
							episode.updatePlayPauseButtons(false);
							episode.startProgressUpdates();
						}
					}
					else {
						episode.resetProgress();
						episode.updatePlayPauseButtons(false);
						episode.startProgressUpdates();
					}
				}
				else {
					episode.resetProgress();
					episode.updatePlayPauseButtons(false);
					episode.startProgressUpdates();
				}
			}
			else {
				episode.resetProgress();
				episode.updatePlayPauseButtons(false);
				episode.startProgressUpdates();
			}
		}
		else if ("com.stream.alquran.broadcast.POSITION_CHANGED".equals(action)) {
			String file = intent.getStringExtra("com.stream.alquran.extra.FILE");
			// isCurrentFile rejects null and empty names before comparing with the shown URI.
			if (episode.isCurrentFile(file)) {
				// Positions are in milliseconds, the same unit as the seek bar maximum: playTrack
				// sets it to duration times 1000, and syncSeekBar sets it from the service
				// duration.
				int position = intent.getIntExtra("com.stream.alquran.extra.SEEK_POSITION", 0);
				if (episode.getSeekBar() != null) {
					episode.seekBar.setProgress(position);
					episode.setCurrentTime(TimeFormatter.formatMillis(position));
				}
				if (episode.cacheService != null) {
					// Storing the offset lets updateProgress and syncSeekBar restore it when the
					// screen returns to this track.
					episode.cacheService.putInt(file, position);
				}
			}
		}
		else if ("com.stream.alquran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			// nothing to update on this screen
		}
		else if ("com.stream.alquran.broadcast.TRACK_CHANGED".equals(action)) {
			// The default is -1. playTrack does nothing when the playlist has no item at the
			// index.
			int track = intent.getIntExtra("com.stream.alquran.extra.TRACK_INDEX", -1);
			if (track != episode.currentTrack) {
				episode.playTrack(track);
			}
		}
		else if ("com.stream.alquran.broadcast.ERROR".equals(action)) {
			// an error occurred
			if (episode.audioService != null) {
				episode.updateStatusText(CacheState.ERROR);
			}
		}
	}
}
