/*
 * Translates playback service broadcasts into updates of the episode screen: play and pause
 * buttons, seek bar, blinking elapsed time and status text. STATE_CHANGED is applied only when the
 * service is on the shown track, meaning player type 2, the playlist's current index equal to
 * episode.trackIndex, and a matching current item; otherwise the screen drops to its idle look.
 * POSITION_CHANGED moves the seek bar and saves the position in the cache, TRACK_CHANGED loads the
 * new track through playTrack, and ERROR sets the error status. The state branches mirror the ones
 * at the end of episode.playTrack, so the two must be changed together.
 */
package com.stream.alquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Handles AudioService-related broadcasts. */
public class Podcast12526_Episode$AudioServiceReceiver extends BroadcastReceiver {
	final Podcast12526_Episode episode;

	public Podcast12526_Episode$AudioServiceReceiver(Podcast12526_Episode activity) {
		super();

	    this.episode = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		
		if ("com.stream.alquran.broadcast.STATE_CHANGED".equals(action)) {
			String stateName = intent.getStringExtra("com.stream.alquran.extra.STATE");
			// 2 is the player type this screen's PLAY and START intents carry; broadcasts with any
			// other type, or with no type (default 0), fall to the reset branch.
			int playerType = intent.getIntExtra("com.stream.alquran.extra.PLAYER_TYPE", 0);
			AudioItem currentItem =
				(AudioItem)intent.getParcelableExtra("com.stream.alquran.extra.CURRENT_ITEM");
			
			// Only react if the service is playing the track shown here.
			if ((playerType == 2) && (episode.playlist != null) &&
				(currentItem != null) && (episode.playlist.getCurrentIndex() == episode.trackIndex) &&
				currentItem.isSameAs(episode.playlist.getCurrentItem()))
			{
				PlaybackState state = PlaybackState.valueOf(stateName);
				
				// The pause button shows only for Playing; every other state shows the play
				// button.
				episode.updatePlaybackButtons(state == PlaybackState.Playing);
				
				if (state == PlaybackState.Playing)
				{
					episode.updateSeekBar();
					episode.startProgressTimer();
					// resolveStatus prefers the cache's stored state, so a track the cache lists
					// as DOWNLOADED keeps that label while playing; PLAYING shows only when the
					// cache has NONE.
					episode.setStatus(episode.resolveStatus(episode.getCurrentUri(), CacheState.PLAYING));
				}
				else if (state == PlaybackState.Paused)
				{
					// Paused starts the blinking of the elapsed time (stopProgressTimer runs the
					// repeating task); the other states stop it.
					episode.stopProgressTimer();
					episode.setStatus(CacheState.PAUSED);
				}
				else if (state == PlaybackState.Stopped)
				{
					// Stopped puts the bar and time back to zero and keeps the elapsed time
					// steadily visible.
					episode.resetProgress();
					episode.startProgressTimer();

					episode.setStatus(episode.resolveStatus(episode.getCurrentUri(), CacheState.STOPPED));
				}
				else if (state == PlaybackState.Preparing)
				{
					episode.startProgressTimer();
					
					// Show "Buffering" in the status only if we're not playing from a cached file.
					if (episode.playlist != null)
					{
						AudioItem audioItem = episode.playlist.getItem(episode.trackIndex);
						
						// "Buffering" is shown only for a remote item not yet in the cache;
						// otherwise the previous status text stays.
						if ((audioItem != null) && (audioItem.isRemote()) &&
								((episode.audioCache == null) || !episode.audioCache.isLoaded(audioItem.getUri())))
						{
							episode.setStatusText(episode.getString(R.string.buffering));
						}
					}
				}
				
				// Once playback starts the go-to-track item may need to appear or disappear.
				if (state == PlaybackState.Playing)
					episode.updateMenuVisibility();
			}
			else
			{
				// Not the current track: reset the seek bar and show the play button.
				episode.resetProgress();
				episode.updatePlaybackButtons(false);
				episode.startProgressTimer();
			}
		}
		else if ("com.stream.alquran.broadcast.POSITION_CHANGED".equals(action))
		{
			// Update the seek bar position if this is the current file.
			String playingUrl = intent.getStringExtra("com.stream.alquran.extra.FILE");

			// isCurrentFile rejects null and empty names, so the bar move and cache write below
			// happen only for the shown URI.
			if (episode.isCurrentFile(playingUrl))
			{
				// Milliseconds, matching the seek bar's max, which playTrack sets to the duration
				// in seconds times 1000.
				int seekPosition = intent.getIntExtra("com.stream.alquran.extra.SEEK_POSITION", 0);
				
				if (episode.getSeekBar() != null)
				{
					episode.seekBar.setProgress(seekPosition);
					// The saved value is what updateProgressFor and updateSeekBar restore when the
					// track is shown again without an active service.
					episode.setCurrentTimeText(TimeFormatter.formatMillis(seekPosition));
				}
				
				// Save the position with every update.
				if (episode.audioCache != null)
					episode.audioCache.putInt(playingUrl, seekPosition);
			}
		}
		// Now-playing text changes need no update here.
		else if (!"com.stream.alquran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
		{
			// Reached only for TRACK_CHANGED and ERROR, since NOW_PLAYING_TEXT_CHANGED is excluded
			// by the enclosing test.
			if ("com.stream.alquran.broadcast.TRACK_CHANGED".equals(action))
			{
				int newTrackIndex = intent.getIntExtra("com.stream.alquran.extra.TRACK_INDEX", -1);
				
				// A missing extra gives -1, which differs from any shown track and is passed to
				// playTrack unchanged.
				if (newTrackIndex != episode.trackIndex)
					episode.playTrack(newTrackIndex);
			}
			else if ("com.stream.alquran.broadcast.ERROR".equals(action) && (episode.audioService != null))
			{
				// Service errors are shown only while the playback service is bound.
				episode.setStatus(CacheState.ERROR);
			}
		}
	}
}
