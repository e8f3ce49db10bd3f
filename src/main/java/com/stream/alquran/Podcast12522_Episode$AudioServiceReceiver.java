/*
 * Turns audio-service broadcasts into updates of the episode screen. A state change updates the
 * buttons, blink task and status only when it comes from player type 2 and names the playlist
 * entry this screen shows. Any other state change resets the seek bar and shows the play button.
 * Position changes move the seek bar, update the clock and store the position in the cache. Track
 * changes switch the shown track, and errors set the ERROR status while a service is bound.
 */
package com.stream.alquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.SeekBar;

public class Podcast12522_Episode$AudioServiceReceiver extends BroadcastReceiver {
	
	final Podcast12522_Episode episode;
	
	public Podcast12522_Episode$AudioServiceReceiver(Podcast12522_Episode episode2) {
		episode = episode2;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.stream.alquran.broadcast.STATE_CHANGED".equals(action)) {
			// Change button to Pause and update SeekBar when playback starts
			String playbackStateString = intent.getStringExtra("com.stream.alquran.extra.STATE");
			
			int playerType = intent.getIntExtra("com.stream.alquran.extra.PLAYER_TYPE", 0);
			AudioItem currentItem = intent.getParcelableExtra("com.stream.alquran.extra.CURRENT_ITEM");
			// All checks must hold: player type 2, a playlist and an item, the playlist's current
			// index equal to the shown track, and the broadcast item matching that entry.
			if (playerType == 2 && episode.playlist != null && currentItem != null
					&& episode.playlist.getCurrentIndex() == episode.trackIndex
					&& currentItem.isSameAs(episode.playlist.getCurrentItem())) {
				
				// STATE must name a PlaybackState constant; valueOf throws for any other string,
				// and for null.
				PlaybackState state = PlaybackState.valueOf(playbackStateString);
				episode.updatePlayPauseButtons(state == PlaybackState.Playing);
				
				if (state == PlaybackState.Playing) {
					// Playing
					episode.refreshProgress();
					episode.startBlink();
					// A stored cache state such as DOWNLOADED wins. PLAYING is shown only when the
					// cache reports NONE for this URI.
					CacheState cacheState = episode.resolveStatus(episode.getCurrentUri(), CacheState.PLAYING);
					episode.setStatus(cacheState);
				} else if (state == PlaybackState.Paused) {
					// Paused
					episode.stopBlink();
					episode.setStatus(CacheState.PAUSED);
				} else if (state == PlaybackState.Stopped) {
					// Stopped
					episode.resetSeekBar();
					episode.startBlink();
					CacheState cacheState = episode.resolveStatus(episode.getCurrentUri(), CacheState.STOPPED);
					episode.setStatus(cacheState);
				} else if (state == PlaybackState.Preparing) {
					// Show the buffering message only if it is streaming
					episode.startBlink();
					if (episode.playlist != null) {
						AudioItem audioItem = episode.playlist.getItem(episode.trackIndex);
						if (audioItem != null) {
							// A remote item?
							if (audioItem.isRemote()) {
								// The buffering text appears only for a remote item the cache has
								// not loaded; a loaded item plays from a local file.
								boolean isLoaded = false;
								if (episode.audioCache != null)
									isLoaded = episode.audioCache.isLoaded(audioItem.getUri());
								// Not already downloaded/cached?
								if (!isLoaded) {
									episode.setStatusMessage(episode.getString(R.string.buffering));
								}
							}
						}
					}
				}
				
				PlaybackState playbackState = PlaybackState.valueOf(playbackStateString);
				if (playbackState == PlaybackState.Playing) {
					episode.updateGotoItem();
				}
			} else {
				// Another track or player: show the stopped state
				episode.resetSeekBar();
				episode.updatePlayPauseButtons(false);
				episode.startBlink();
			}
		} else if ("com.stream.alquran.broadcast.POSITION_CHANGED".equals(action)) {
			// Use new seek position
			String fromUri = intent.getStringExtra("com.stream.alquran.extra.FILE");
			if (episode.isCurrentTrack(fromUri)) {
				// The position is in milliseconds, the unit showTrack uses when it sets the seek
				// bar maximum to the duration in seconds times 1000.
				int seekPos = intent.getIntExtra("com.stream.alquran.extra.SEEK_POSITION", 0);
				SeekBar sb = episode.getSeekBar();
				if (sb != null) {
					sb.setProgress(seekPos);
					String displayString = TimeFormatter.formatMillis(seekPos);
					episode.setCurrentTime(displayString);
				}
				if (episode.audioCache != null) {
					// The stored position is what restoreSeekPosition and refreshProgress show
					// when the track is displayed again without live playback.
					episode.audioCache.putInt(fromUri, seekPos);
				}
			}
		} else if ("com.stream.alquran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			// Nothing to do
		} else if ("com.stream.alquran.broadcast.TRACK_CHANGED".equals(action)) {
			int trackIndex = intent.getIntExtra("com.stream.alquran.extra.TRACK_INDEX", -1);
			// Redraws only when the index differs from the shown one; -1 is used when the extra is
			// missing.
			if (trackIndex != episode.trackIndex)
				episode.showTrack(trackIndex);
		} else if ("com.stream.alquran.broadcast.ERROR".equals(action)) {
			if (episode.audioService != null) {
				episode.setStatus(CacheState.ERROR);
			}
		}
	}
}
