/*
 * Keeps the episode screen in step with AudioService broadcasts about playback state, seek
 * position, track changes and errors. A state change is applied only when it comes from player
 * type 2 and refers to the playlist item the screen is showing; any other state change resets the
 * progress and shows the play button. Position updates move the seek bar and are also written to
 * the episode's audio cache, so the position can be shown again later.
 */
package com.stream.alquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast12529_Episode$AudioServiceReceiver extends BroadcastReceiver {

	final Podcast12529_Episode episode;
	
	public Podcast12529_Episode$AudioServiceReceiver(Podcast12529_Episode episode) {
		this.episode = episode;
	}
	
	@Override
    public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		
		if ("com.stream.alquran.broadcast.STATE_CHANGED".equals(action)) {
			String nameState = intent.getStringExtra("com.stream.alquran.extra.STATE");
			int playerType = intent.getIntExtra("com.stream.alquran.extra.PLAYER_TYPE", 0);
			// A missing or non-AudioItem extra makes currentItem null, which sends the broadcast
			// to the reset branch below.
			AudioItem currentItem = (AudioItem) intent.getParcelableExtra("com.stream.alquran.extra.CURRENT_ITEM");
			
			// ensure the current item and track are valid and push the state change to the buttons
			if (playerType == 2
					&& episode.playlist != null && currentItem != null && episode.playlist.getCurrentIndex() == episode.currentTrack && currentItem.isSameAs(episode.playlist.getCurrentItem())) {
				// update the buttons
				PlaybackState state = PlaybackState.valueOf(nameState);
				// Reached only for player type 2 when the playlist's current index equals the
				// shown track and the broadcast item isSameAs the playlist's current item; only
				// Playing shows the pause button.
				episode.updatePlayButtons(state == PlaybackState.Playing);
				
				// update the seek bar
				if (state == PlaybackState.Playing) {
    				// Playing and Stopped take the cached state through resolveStatus and fall
    				// back to PLAYING or STOPPED when the cache holds NONE.
    				episode.updateSeekBar();
    				
    				episode.showLoading();
    				
    				// set the correct status text
            		episode.setStatusText(episode.resolveStatus(episode.getCurrentUri(), CacheState.PLAYING));
    			} else if (state == PlaybackState.Paused) {
    				episode.hideLoading();
    				
            		episode.setStatusText(CacheState.PAUSED);
    			} else if (state == PlaybackState.Stopped) {
    				episode.resetProgress();
    				
    				episode.showLoading();
    				
    				// set the correct status text
            		episode.setStatusText(episode.resolveStatus(episode.getCurrentUri(), CacheState.STOPPED));
    			} else if (state == PlaybackState.Preparing) {
    				// Buffering is shown only for a remote item that is not yet cached; with no
    				// cache bound, every remote item counts as uncached.
    				episode.showLoading();
    				
    				// if the item is remote and not cached yet...
    				if (episode.playlist != null) {
    					AudioItem wanted = episode.playlist.getItem(episode.currentTrack);
    					if (wanted != null && wanted.isRemote() && (episode.audioCache == null || !episode.audioCache.isLoaded(wanted.getUri()))) {
    						// display a buffering message
    						episode.setStatusMessage(episode.getString(R.string.buffering));
    					}
    				}
    			}
				
				// if the player is playing...
				if (state == PlaybackState.Playing) {
					// ensure the overflow menu items reflect the change in state
					episode.updateGotoTrackItem();
				}
			} else {
				// The broadcast belongs to another player type, playlist or track, so the screen
				// drops back to the start with the play button showing.
				episode.resetProgress();
				
				episode.updatePlayButtons(false);
				
				episode.showLoading();
			}
		} else if ("com.stream.alquran.broadcast.POSITION_CHANGED".equals(action)) {
			// get the file URI associated to the action
			String uri = intent.getStringExtra("com.stream.alquran.extra.FILE");
			
			// if the URI matches the URI in use...
			if (episode.isCurrentFile(uri)) {
				// The position is in milliseconds, the same unit the seek bar max uses, and
				// defaults to 0 when the extra is absent.
				int value = intent.getIntExtra("com.stream.alquran.extra.SEEK_POSITION", 0);
				
				if (episode.getSeekBar() != null) {
					episode.seekBar.setProgress(value);
					episode.setCurrentTime(TimeFormatter.formatMillis(value));
				}
				
	    		// ensure the cache is up to date with the active position
	    		if (episode.audioCache != null) {
	    			// Saving the position lets updateProgressFor and updateSeekBar show it again
	    			// after the track is reshown or the service is no longer on it.
	    			episode.audioCache.putInt(uri, value);
	    		}
			}
		} else if ("com.stream.alquran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			
			
		} else if ("com.stream.alquran.broadcast.TRACK_CHANGED".equals(action)) {
			// A missing extra gives -1; the track is redrawn only when the index differs from the
			// one already shown.
			int value = intent.getIntExtra("com.stream.alquran.extra.TRACK_INDEX", -1);
			if (value != episode.currentTrack) {
				episode.showTrack(value);
			}
		} else if ("com.stream.alquran.broadcast.ERROR".equals(action)) {
			// if the audio service is available...
			if (episode.audioService != null) {
				// The error label is shown only while the audio service is bound.
				episode.setStatusText(CacheState.ERROR);
			}
		}
	}
	
} // Podcast12529_Episode$AudioServiceReceiver
