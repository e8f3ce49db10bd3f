/*
 * Turns player-service broadcasts into the episode screen's controls. STATE_CHANGED is applied in
 * full only when it comes from player type 2 and the playlist's current track is both this
 * screen's index and the same item. In every other case the screen falls back to its idle look:
 * progress reset and the play button shown. POSITION_CHANGED moves the seek bar and time text and
 * stores the position in the cache under the file name. TRACK_CHANGED switches the shown track,
 * and ERROR sets the error status while a player is bound. The receiver works directly on
 * Podcast12524_Episode state and is registered only between the episode's onStart and onStop.
 */
package com.stream.alquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast12524_Episode$AudioServiceReceiver extends BroadcastReceiver {  
	final Podcast12524_Episode episode;                    

	public Podcast12524_Episode$AudioServiceReceiver(Podcast12524_Episode e) {
		episode = e;
	} 
	         
					
	@Override
    public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
				
		if ("com.stream.alquran.broadcast.STATE_CHANGED".equals(action)) {				
			String stateString = intent.getStringExtra("com.stream.alquran.extra.STATE");
			int playerType = intent.getIntExtra("com.stream.alquran.extra.PLAYER_TYPE", 0);
			AudioItem currentItem = intent.getParcelableExtra("com.stream.alquran.extra.CURRENT_ITEM");
						
			// Any mismatch resets the display, so a state that belongs to another track or screen
			// is never shown here. For example, another player type, or the service on track 3
			// while this screen shows track 5, counts as a mismatch.
			if ((playerType != 2) || 
					(episode.playlist == null) ||
					(currentItem == null) ||
					(!(episode.playlist.getCurrentIndex() == episode.trackIndex &&
					currentItem.isSameAs(episode.playlist.getCurrentItem())))) {
									
				episode.resetProgress();
				episode.updatePlayPauseButtons(false);
				episode.startTimer();  	                    	
			} else {
				// stateString must name a PlaybackState constant here; a missing extra makes
				// Enum.valueOf throw.
				PlaybackState state = PlaybackState.valueOf(stateString);	
				boolean isPlaying = (state == PlaybackState.Playing);
				episode.updatePlayPauseButtons(isPlaying);

				if (state == PlaybackState.Playing) {
					episode.updateSeekBar();
					episode.startTimer();		
					// getStatusOrDefault keeps a cached state, such as DOWNLOADED, on screen
					// instead of plain PLAYING when the cache holds one.
					episode.showStatus(episode.getStatusOrDefault(episode.getCurrentUri(), CacheState.PLAYING));
				} else if (state == PlaybackState.Paused) {
					episode.stopTimer();
					episode.showStatus(CacheState.PAUSED);
				} else if (state == PlaybackState.Stopped) {
					episode.resetProgress();
					episode.startTimer();  
					episode.showStatus(episode.getStatusOrDefault(episode.getCurrentUri(), CacheState.STOPPED));
				} else if (state == PlaybackState.Preparing) {
					episode.startTimer();    					    
					
					if (episode.playlist != null) {
						AudioItem audioItem = episode.playlist.getItem(episode.trackIndex);

						if (audioItem != null) {
							if (audioItem.isRemote()) {
								// Buffering text appears only for a remote item that the cache has
								// not stored; a cached copy needs no buffering message.
								if (episode.audioCache == null || !episode.audioCache.isLoaded(audioItem.getUri())) {
									episode.setStatusText(episode.getString(R.string.buffering));
								}									
							}
						}
					}
				}		

				// The options menu is refreshed only when playback starts, so the
				// go-to-current-track entry follows the playlist's new current track.
				if (PlaybackState.valueOf(stateString) == PlaybackState.Playing) {
					episode.updateOptionsMenu();
				}
			}		
		} else if ("com.stream.alquran.broadcast.POSITION_CHANGED".equals(action)) {
			String filename = intent.getStringExtra("com.stream.alquran.extra.FILE");
			
			// isCurrentFile rejects null and empty names, so only positions for the shown track
			// reach the UI.
			if (episode.isCurrentFile(filename)) {						
				int progress = intent.getIntExtra("com.stream.alquran.extra.SEEK_POSITION", 0);

				if (episode.getSeekBar() != null) {
					// getSeekBar in the condition fills the seekBar field, which is why the field
					// can be used directly here.
					episode.seekBar.setProgress(progress);

					String currentTimeTextTmp = TimeFormatter.formatMillis(progress);

					episode.setCurrentTimeText(currentTimeTextTmp);							
				}
				
				if (episode.audioCache != null) {
					// The position is stored per URI so that updateProgressFor and updateSeekBar
					// can restore it when the track is shown again.
					episode.audioCache.putInt(filename, progress);
				}
			}
		} else if ("com.stream.alquran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			// The now-playing text is ignored on this screen.
		} else if ("com.stream.alquran.broadcast.TRACK_CHANGED".equals(action)) {
			// A missing extra gives -1.
			int track = intent.getIntExtra("com.stream.alquran.extra.TRACK_INDEX", -1);
			
			// The track is rebuilt only when it differs from the one shown, so a repeat broadcast
			// does not redraw the screen.
			if (track != episode.trackIndex) {
				episode.showTrack(track);						
			}
		} else if ("com.stream.alquran.broadcast.ERROR".equals(action)) {
			if (episode.audioService != null) {
				episode.showStatus(CacheState.ERROR);
			}		
		}
    }

}
