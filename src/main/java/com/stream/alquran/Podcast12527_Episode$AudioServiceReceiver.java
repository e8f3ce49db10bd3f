/*
 * Keeps the episode's controls in step with broadcasts from the audio service. A state change is
 * applied only if it comes from player type 2, the playlist's current index equals the shown
 * track, and the broadcast item is the playlist's current item. Any other state change returns the
 * screen to its idle look. Position updates move the seek bar and are stored in the cache per
 * file, so a later visit can resume there. Track changes redraw the screen for the new index.
 */
package com.stream.alquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast12527_Episode$AudioServiceReceiver extends BroadcastReceiver
{
	final Podcast12527_Episode episode;
	
	public Podcast12527_Episode$AudioServiceReceiver(Podcast12527_Episode episode)
	{
		this.episode = episode;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		
		if ("com.stream.alquran.broadcast.STATE_CHANGED".equals(action)) {
			
			String extra = 
					intent.getStringExtra("com.stream.alquran.extra.STATE");
			
			int playerType = intent.getIntExtra("com.stream.alquran.extra.PLAYER_TYPE", 0);
			
			AudioItem currentItem = 
					(AudioItem)intent.getParcelableExtra("com.stream.alquran.extra.CURRENT_ITEM");
			
			// The checks short-circuit in order, so the playlist and item are known to be non-null
			// before any of their methods are called.
			boolean isCurrentPlayback = playerType == 2 && 
					episode.playlist != null && 
					currentItem != null && 
					episode.playlist.getCurrentIndex() == episode.currentTrack && 
					currentItem.isSameAs(episode.playlist.getCurrentItem());
							
			if (isCurrentPlayback) {
			
				// valueOf throws if the STATE extra is missing or is not a PlaybackState name.
				PlaybackState state = PlaybackState.valueOf(extra);

				episode.updatePlaybackState(state);
				
				if (state == PlaybackState.Playing) {
					episode.updateGotoItem();
				}
				
				return;
			} 
			
			// The broadcast is for another track or player, so progress goes back to 0:00 and the
			// play button is shown.
			episode.resetProgress();
			episode.updatePlayPauseButtons(false);
			episode.showLoading();
										
		} else if ("com.stream.alquran.broadcast.POSITION_CHANGED".equals(action)) {
			
			String filename = intent.getStringExtra("com.stream.alquran.extra.FILE");

			if (episode.isCurrentUri(filename)) {

				int seekPosition = 
					intent.getIntExtra("com.stream.alquran.extra.SEEK_POSITION", 0);

				if (episode.getSeekBar() != null) {

					episode.seekBar.setProgress(seekPosition);
					
					String timeText = TimeFormatter.formatMillis(seekPosition);
					
					episode.setCurrentTime(timeText);			
				}
				
				// The position is saved even when there is no seek bar, so updateCachedProgress
				// and updateSeekBar can restore it later.
				if (episode.audioCache != null)
					episode.audioCache.putInt(filename, seekPosition);		
			}
						
		} else if ("com.stream.alquran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			
			// Nothing to update
			
		} else if ("com.stream.alquran.broadcast.TRACK_CHANGED".equals(action)) {
			
			int trackId = 
				intent.getIntExtra("com.stream.alquran.extra.TRACK_INDEX", -1);
			
			// Only a different index redraws the screen, so repeated broadcasts for the shown
			// track do nothing.
			if (trackId != episode.currentTrack) {
			
				episode.showTrack(trackId);
			}
			
		} else if ("com.stream.alquran.broadcast.ERROR".equals(action)) {
			
			AudioService currentAudioService = episode.audioService;
			
			// The error status is shown only while the audio service is bound to the episode.
			if (currentAudioService != null) {
								
				episode.setStatus(CacheState.ERROR);
			}	
		}
						
	}	
}
