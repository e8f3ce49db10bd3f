/*
 * Mirrors AudioService broadcasts on the episode screen. Player state changes drive the play/pause
 * buttons, the elapsed-time blink timer and the status text. Position changes move the seek bar
 * and are saved per URI in the audio cache. Track changes switch the displayed track, and errors
 * set the error status. A state change is only applied in full when it concerns the track the
 * screen shows; otherwise the screen falls back to an idle display at 0:00.
 */
package com.stream.alquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast12516_Episode$AudioServiceReceiver extends BroadcastReceiver
{
        final Podcast12516_Episode episode;

        public Podcast12516_Episode$AudioServiceReceiver(Podcast12516_Episode act)
        {
                episode = act;
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
                String action = intent.getAction();

                if ("com.stream.alquran.broadcast.STATE_CHANGED".equals(action))
                {
                	String strState = intent.getStringExtra("com.stream.alquran.extra.STATE");
                	int playerType = intent.getIntExtra("com.stream.alquran.extra.PLAYER_TYPE", 0);
                	
                	AudioItem currentItem = intent.getParcelableExtra("com.stream.alquran.extra.CURRENT_ITEM");
                	// All four conditions must hold: player type 2, which is the type this screen
                	// sends, a playlist, the playlist's current index equal to the shown
                	// trackIndex, and a broadcast item that matches the playlist's current item.
                	if (playerType == 2 && episode.playlist != null && currentItem != null &&
                			episode.playlist.getCurrentIndex() == episode.trackIndex && currentItem.isSameAs(episode.playlist.getCurrentItem())) {
                    	PlaybackState currentPlayerState = PlaybackState.valueOf(strState);
                    	
                    	episode.updatePlayPauseButtons(currentPlayerState == PlaybackState.Playing);
                    	
                    	if (currentPlayerState == PlaybackState.Playing) {
                        	// Playing: syncProgress reads position and duration from the service
                        	// and schedules the progress runnable, and startTimer stops any blink;
                        	// through resolveStatus a cached state such as DOWNLOADED is shown in
                        	// place of PLAYING.
                        	episode.syncProgress();
                        	
        					episode.startTimer();
        					
    	                	episode.updateStatusText(episode.resolveStatus(episode.getCurrentUri(), CacheState.PLAYING));
                    	}
                    	else if (currentPlayerState == PlaybackState.Paused) {
                    		// Paused: pauseTimer starts the elapsed-time blink, and the PAUSED
                    		// label replaces any cached state.
                    		episode.pauseTimer();
    	                	episode.updateStatusText(CacheState.PAUSED);
 	                	}
		                else if (currentPlayerState == PlaybackState.Stopped) {
		                	episode.resetProgress();
		                	episode.startTimer();
		                	episode.updateStatusText(episode.resolveStatus(episode.getCurrentUri(), CacheState.STOPPED));
		                }
		                else if (currentPlayerState == PlaybackState.Preparing) {
	                    	episode.startTimer();
	                		
		                	//Set status to 'buffering' if the selected item
		                	//hasn't downloaded yet
		                	if (episode.playlist != null) {
			                	// Preparing a remote item shows buffering unless the cache reports
			                	// the file as loaded; with no cache service bound, buffering is
			                	// shown as well.
			                	AudioItem item = episode.playlist.getItem(episode.trackIndex);
			                	if (item != null) {
			                		if (item.isRemote() == true) {
			                			if (episode.audioCache != null) {
			                				if (!episode.audioCache.isLoaded(item.getUri())) {
			                					episode.setStatusMessage(episode.getString(R.string.buffering));
			                				}
			                			}
			                			else
			                				episode.setStatusMessage(episode.getString(R.string.buffering));
			                		}
			                	}	                						
		                	}
		                } 
                     	
                    	// Parsed again because, of all the states, only Playing refreshes the
                    	// go-to-current-track menu item.
                    	if (PlaybackState.valueOf(strState) == PlaybackState.Playing) {
                    		episode.updateGotoMenuItem();
                    	}
	                }
                	else {
                    	// Any broadcast about another player type or another track shows the
                    	// screen as stopped at 0:00 with the play button and ends any blink.
                    	episode.resetProgress();

                    	episode.updatePlayPauseButtons(false);
                    	
                    	episode.startTimer();
                	}
                }
                else if ("com.stream.alquran.broadcast.POSITION_CHANGED".equals(action)) {
                	String filename = intent.getStringExtra("com.stream.alquran.extra.FILE");
                	
	                if (episode.isCurrentFile(filename)) {
	                	// The position is in milliseconds, matching the seek bar max that
	                	// showTrack sets from duration * 1000; a missing extra reads as 0.
	                	int seekPos = intent.getIntExtra("com.stream.alquran.extra.SEEK_POSITION", 0);
	                	
	                    if (episode.getSeekBar() != null) {
	                    	episode.seekBar.setProgress(seekPos);
	                    	episode.setCurrentTimeText(TimeFormatter.formatMillis(seekPos));
	                    }
	                    
	                    //Save the current track's position
	                    if (episode.audioCache != null)
	                        episode.audioCache.putInt(filename, seekPos);
	                }
                }
                else if ("com.stream.alquran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                	//Now playing text changes need no update on this screen
                }
                else if ("com.stream.alquran.broadcast.TRACK_CHANGED".equals(action))
                {
                	// A missing extra gives -1; any index different from the shown one rebuilds
                	// the whole screen through showTrack.
                	int newTrackIndex = intent.getIntExtra("com.stream.alquran.extra.TRACK_INDEX", -1);
                	if (newTrackIndex != episode.trackIndex) {
                		episode.showTrack(newTrackIndex);
                	}
                }
                else if ("com.stream.alquran.broadcast.ERROR".equals(action))
                {
                	// Errors only reach the status text while the playback service is bound.
                	if (episode.audioService != null)
                    	episode.updateStatusText(CacheState.ERROR);
                }

                return;
        }
}
