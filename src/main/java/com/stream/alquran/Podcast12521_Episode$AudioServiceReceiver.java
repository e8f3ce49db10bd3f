/*
 * Passes audio service broadcasts on to the episode screen. A state change is applied only when it
 * comes from player type 2 and its item is the playlist's current item at the track the screen
 * shows. Otherwise the screen is reset to a stopped look. Position changes move the seek bar and
 * store the position in the cache service. Track changes reload the screen on the new index.
 */
package com.stream.alquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast12521_Episode$AudioServiceReceiver extends BroadcastReceiver {
	final Podcast12521_Episode episode;
	
	public Podcast12521_Episode$AudioServiceReceiver(Podcast12521_Episode activity) {
		this.episode = activity;
	}
	
	public void onReceive(Context context, Intent intent) {
		String action;
		
		action = intent.getAction();
		if (("com.stream.alquran.broadcast.STATE_CHANGED").equals(action)) {
			String stateName;
			int playerType;
			AudioItem currentItem;
			
			stateName = intent.getStringExtra("com.stream.alquran.extra.STATE");
			playerType = intent.getIntExtra("com.stream.alquran.extra.PLAYER_TYPE", 0);
			currentItem = intent.getParcelableExtra("com.stream.alquran.extra.CURRENT_ITEM");
			// All five conditions must hold: player type 2, a playlist, an item in the broadcast,
			// the playlist's current index equal to the shown track, and the same item.
			if ((playerType == 2) && (episode.playlist != null) && (currentItem != null) && (episode.playlist.getCurrentIndex() == episode.trackIndex) && (currentItem.isSameAs(episode.playlist.getCurrentItem()))) {
				Podcast12521_Episode.applyPlaybackState(episode, PlaybackState.valueOf(stateName));
				if (PlaybackState.valueOf(stateName) == PlaybackState.Playing) {
					episode.updateGotoItem();
				}
			} else {
				// A broadcast about another player or track clears the progress and shows the play
				// button here.
				episode.resetProgress();
				Podcast12521_Episode.showPlayButton(episode);
				episode.hideBuffering();
			}
		} else if ("com.stream.alquran.broadcast.POSITION_CHANGED".equals(action)) {
			final String file;
			
			file = intent.getStringExtra("com.stream.alquran.extra.FILE");
			if (episode.isCurrentFile(file)) {
				int seekPosition;
				
				seekPosition = intent.getIntExtra("com.stream.alquran.extra.SEEK_POSITION", 0);
				if (episode.getSeekBar() != null) {
					// seekPosition is in milliseconds, the same unit as the seek bar's max set in
					// loadTrack.
					episode.seekBar.setProgress(seekPosition);
					episode.setTimeCurrent(TimeFormatter.formatMillis(seekPosition));
				}
				if (episode.cacheService != null) {
					// The stored position is what restoreSavedPosition and updateSeekProgress show
					// later when the service is not on this track.
					episode.cacheService.putInt(file, seekPosition);
				}
			}
		} else if ("com.stream.alquran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
		} else if ("com.stream.alquran.broadcast.TRACK_CHANGED".equals(action)) {
			int trackIndex;
			
			trackIndex = intent.getIntExtra("com.stream.alquran.extra.TRACK_INDEX", -1);
			// A missing extra gives -1, which still differs from a loaded track index and is
			// passed to selectTrack.
			if (trackIndex != episode.trackIndex) {
				Podcast12521_Episode.selectTrack(episode, trackIndex);
			}
		} else if ("com.stream.alquran.broadcast.ERROR".equals(action)) {
			if (episode.audioService != null) {
				Podcast12521_Episode.displayStatus(episode, CacheState.ERROR);
			}
		}
	}
}
