/*
 * Handles seek bar changes on the episode screen. Changes not made by the user, and any change
 * while audioService is null, are ignored. Otherwise the service seeks only when it is on this
 * playlist and track. The time text is always updated, and the position is stored in the cache
 * under the current URI when a cache is bound.
 */
package com.stream.alquran;

import android.widget.SeekBar;

final class EpisodeSeekBarListener4 implements SeekBar.OnSeekBarChangeListener
{
	final Podcast12516_Episode episode;

	EpisodeSeekBarListener4(Podcast12516_Episode episode)
	{
		this.episode = episode;
	}

	@Override
	public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	{
		if (fromUser && episode.audioService != null)
		{
			boolean samePlaylist = (episode.playlist != null && episode.playlist.isSamePlaylist(episode.audioService.getPlaylist()));
			boolean sameTrack = (samePlaylist && episode.audioService.getTrackIndex() == episode.trackIndex);

			if (sameTrack)
				episode.audioService.seekTo(progress);

			episode.setCurrentTimeText(TimeFormatter.formatMillis(progress));

			if (episode.audioCache != null)
				episode.audioCache.putInt(episode.getCurrentUri(), progress);

		}
	}

	@Override
	public final void onStartTrackingTouch(SeekBar seekBar)
	{
	}

	@Override
	public final void onStopTrackingTouch(SeekBar seekBar)
	{
	}
}
