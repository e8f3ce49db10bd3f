/*
 * Self-reposting Runnable that moves the Podcast12535_Episode seek bar and time label to the audio
 * service's position. It stops when the seek bar or the service is null, or when the service is
 * neither playing nor paused.
 */
package com.stream.alquran;

final class EpisodeProgressUpdater7 implements Runnable
{
	EpisodeProgressUpdater7(Podcast12535_Episode episode)
	{
		this.episode = episode;
	}
	
	public final void run()
	{
		if (episode.seekBar != null)
		{
			if (episode.audioService != null)
			{
				if (episode.audioService.isPlaying() || episode.audioService.isPaused())
				{
					// The episode counts as current only when the service's playlist matches and
					// its track index equals currentTrack.
					boolean isAudioItemCurrent = false;
					
					if (episode.playlist != null)
					{
						if (episode.playlist.isSamePlaylist(episode.audioService.getPlaylist()))
						{
							isAudioItemCurrent = episode.audioService.getTrackIndex() == episode.currentTrack;
						}
					}
					
					// Only the episode the service is on has its bar moved; other episodes keep
					// their current value.
					if (isAudioItemCurrent)
					{
						int position = episode.audioService.getPosition();
						
						// Zero or negative positions, including -1, show as 0 and "0:00".
						if (position > 0)
						{
							episode.seekBar.setProgress(position);
							episode.setCurrentTime(TimeFormatter.formatMillis(position));
						}
						else
						{
							episode.seekBar.setProgress(0);
							episode.setCurrentTime("0:00");
						}
					}
					
					// Reposts every second while playing. When paused, the bar is updated once and
					// the loop ends.
					if (episode.audioService.isPlaying())
					{
						// The next run is whatever episode.progressUpdater holds at this moment.
						// Posting through the seek bar makes it run on the main thread.
						episode.seekBar.postDelayed(episode.progressUpdater, 1000L);
					}
				}
			}
		}
	}
	
	private final Podcast12535_Episode episode;
}
