/*
 * Keeps the episode screen in step with playback broadcasts from the audio service. A state change
 * is applied only when it comes from player type 2 and describes the playlist's current item,
 * which must also be the displayed track. Any other state change resets the seek bar, shows the
 * play button and stops the time blinking. Position updates for the shown file move the seek bar
 * and are saved in the cache service, and a track change reloads the screen on the new index.
 */
package com.stream.alquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast12533_Episode$AudioServiceReceiver extends BroadcastReceiver
{
	/**
	 * The activity this receiver updates; it is fixed at construction.
	 */
	final Podcast12533_Episode episode;
	
	public Podcast12533_Episode$AudioServiceReceiver(Podcast12533_Episode episode)
	{
		super();
		this.episode = episode;		   
	}
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		final String action = intent.getAction();

		if ("com.stream.alquran.broadcast.STATE_CHANGED".equals(action))
		{
			final String playbackStateString = intent.getStringExtra("com.stream.alquran.extra.STATE");
			final int playerType = intent.getIntExtra("com.stream.alquran.extra.PLAYER_TYPE", 0);
			final AudioItem currentItem = (AudioItem) intent.getParcelableExtra("com.stream.alquran.extra.CURRENT_ITEM");

			// Is this service broadcasting the current item in our playlist?
			if (playerType == 2 && episode.playlist != null && currentItem != null
					&& episode.playlist.getCurrentIndex() == episode.currentTrack
					&& currentItem.isSameAs(episode.playlist.getCurrentItem()))
			{
				// The broadcast concerns the displayed item.
				final PlaybackState playbackState = PlaybackState.valueOf(playbackStateString);

				Podcast12533_Episode.applyPlaybackState(episode, playbackState);

				if (playbackState == PlaybackState.Playing)
				{
					// Only Playing refreshes the go-to-current-track item, since the service's
					// current index may differ from the displayed track.
					episode.updateGotoCurrentTrackItem();
				}
			}
			else
			{
				// The broadcast concerns another item; reset the controls.
				episode.resetSeekBar();

				Podcast12533_Episode.showPlayButton(episode);

				episode.stopTimeBlink();
			}
		}
		else if ("com.stream.alquran.broadcast.POSITION_CHANGED".equals(action))
		{
			final String file = intent.getStringExtra("com.stream.alquran.extra.FILE");

			// isCurrentFile is false for a null or empty name, so a broadcast without FILE is
			// ignored.
			boolean isCurrentFile = episode.isCurrentFile(file);

			if (isCurrentFile)
			{
				// Position update for the displayed item.
				int pos = intent.getIntExtra("com.stream.alquran.extra.SEEK_POSITION", 0);
				// getSeekBar performs a lazy lookup and stores the view in seekBar, which the next
				// line uses.
				if (episode.getSeekBar() != null)
				{
					episode.seekBar.setProgress(pos);
					episode.setCurrentTimeText(TimeFormatter.formatMillis(pos));
				}

				if (episode.audioCacheService != null)
				{
					// Saving each reported position lets restoreCachedPosition and updateSeekBar
					// put the bar back when this track is shown again.
					episode.audioCacheService.putInt(file, pos);
				}
			}
		}
		else if ("com.stream.alquran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
		{
			// Nothing to update for the now playing text.
		}
		else if ("com.stream.alquran.broadcast.TRACK_CHANGED".equals(action))
		{
			int newTrackIndex = intent.getIntExtra("com.stream.alquran.extra.TRACK_INDEX", -1);
			// A missing extra gives -1; showTrack calls loadTrack, which changes the screen only
			// if the playlist returns an item for that index.
			if (newTrackIndex != episode.currentTrack)
			{
				Podcast12533_Episode.showTrack(episode, newTrackIndex);
			}
		}
		else if ("com.stream.alquran.broadcast.ERROR".equals(action))
		{
			// The error is shown only while the audio service is bound to the activity.
			if (episode.audioService != null)
			{
				Podcast12533_Episode.displayStatus(episode, CacheState.ERROR);
			}
		}
	}
}
