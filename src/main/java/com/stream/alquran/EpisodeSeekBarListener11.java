/*
 * Seek bar listener for Podcast12535_Episode that acts only on user drags. It seeks the audio
 * service when the service is on this episode, shows the new time and stores the progress under
 * the current URI with putInt.
 */
package com.stream.alquran;

import android.widget.SeekBar;

final class EpisodeSeekBarListener11 implements SeekBar.OnSeekBarChangeListener
{
	/**
	 * Initialize the EpisodeSeekBarListener11 object.
	 */
	EpisodeSeekBarListener11(Podcast12535_Episode episode)
	{
		this.episode = episode;
	}
	
	/**
	 * The start and stop of a drag need no action, since each change is handled in
	 * onProgressChanged.
	 */
	@Override
	public final void onStartTrackingTouch(SeekBar seekBar)
	{
	}
	
	@Override
	public final void onStopTrackingTouch(SeekBar seekBar)
	{
	}
	
	@Override
	public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	{
		// Programmatic setProgress calls from the progress updater are ignored here, so they never
		// seek the player.
		if (fromUser)
		{
			if (episode.audioService != null)
			{
				boolean isAudioItemCurrent = false;
				
				if (episode.playlist != null)
				{
					if (episode.playlist.isSamePlaylist(episode.audioService.getPlaylist()))
					{
						isAudioItemCurrent = episode.audioService.getTrackIndex() == episode.currentTrack;
					}
				}
				
				// Seeks only when the service holds this playlist at this episode's index. The
				// time label and the stored position update either way, but only while the audio
				// service is bound.
				if (isAudioItemCurrent)
				{
					episode.audioService.seekTo(progress);
				}
				
				episode.setCurrentTime(TimeFormatter.formatMillis(progress));
				
				// When the cache service is not bound, the cache write is skipped and the dragged
				// value is not stored.
				if (episode.cacheService != null)
				{
					episode.cacheService.putInt(episode.getCurrentUri(), progress);
				}
			}
		}
	}
	
	private final Podcast12535_Episode episode;
}
