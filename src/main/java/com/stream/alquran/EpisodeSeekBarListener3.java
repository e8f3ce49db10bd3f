/*
 * Turns user drags of the episode seek bar into seeks and saved positions; changes made from code
 * are ignored through the fromUser flag.
 */
package com.stream.alquran;

import android.widget.SeekBar;

final class EpisodeSeekBarListener3 implements SeekBar.OnSeekBarChangeListener
{
	final Podcast12515_Episode episode;

	EpisodeSeekBarListener3(Podcast12515_Episode episode)
	{
		this.episode = episode;
	}

	@Override
	public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	{
		if ((fromUser) && (this.episode.audioService != null))
		{
			boolean playlistCompatible = (this.episode.playlist != null) && (this.episode.playlist.isSamePlaylist(this.episode.audioService.getPlaylist()));
			boolean playlistCurrent = (playlistCompatible) && (this.episode.audioService.getTrackIndex() == this.episode.currentTrack);
			// The service seeks only when it plays this playlist at this track; the time label and
			// the position stored in the cache update either way.
			if (playlistCurrent)
				this.episode.audioService.seekTo(progress);

			this.episode.setCurrentTime(TimeFormatter.formatMillis(progress));

			if (this.episode.cacheService != null)
				this.episode.cacheService.putInt(this.episode.getCurrentUri(), progress);
		}
	}

	/**
	 * Touch start and stop need no handling, since each progress change is applied as it happens.
	 */
	@Override
	public final void onStartTrackingTouch(SeekBar seekBar)
	{
		// NOP
	}

	@Override
	public final void onStopTrackingTouch(SeekBar seekBar)
	{
		// NOP
	}


}
