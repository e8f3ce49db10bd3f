/*
 * Updates the episode's seek bar and time text from the audio service while it is playing or
 * paused. While playing, it posts episode.progressRunnable again after 1000 ms.
 */
package com.stream.alquran;

final class EpisodeProgressTask implements Runnable
{
	final Podcast12516_Episode episode;

	EpisodeProgressTask(Podcast12516_Episode episode)
	{
		this.episode = episode;
	}

	@Override
	public final void run()
	{
		if (episode.seekBar != null)
		{
			if (episode.audioService != null)
			{
				if ((episode.audioService.isPlaying() || episode.audioService.isPaused()))
				{
					boolean samePlaylist = (episode.playlist != null && episode.playlist.isSamePlaylist(episode.audioService.getPlaylist()));
					// The position is shown only when the service is on this same playlist and
					// track index; otherwise the bar is left unchanged, but the repost below still
					// happens.
					boolean sameTrack = (samePlaylist && episode.audioService.getTrackIndex() == episode.trackIndex);

					if (sameTrack)
					{
						int position = episode.audioService.getPosition();
						// A position of 0 or below resets the bar to 0 and the text to 0:00.
						if (position > 0)
						{
							episode.seekBar.setProgress(position);
							episode.setCurrentTimeText(TimeFormatter.formatMillis(position));
						}
						else
						{
							episode.seekBar.setProgress(0);
							episode.setCurrentTimeText("0:00");
						}
					}

					if (episode.audioService.isPlaying())
					{
						episode.seekBar.postDelayed(episode.progressRunnable, 1000);
					}
				}
			}
		}
	}
}
