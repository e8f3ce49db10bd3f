/*
 * Moves the episode seek bar and time label to the player's position, but only when the player is
 * on this episode's playlist and track. While the player is playing it reposts
 * episode.progressUpdater one second later, so a paused player gets one update and the loop ends.
 */
package com.stream.alquran;

    final class EpisodeProgressUpdater2 implements Runnable {
		final Podcast12518_Episode episode;
		
		EpisodeProgressUpdater2(Podcast12518_Episode episode) {
			this.episode = episode;
		}
		
		@Override
		public void run() {
			if (episode.seekBar != null && episode.m_service != null) {
				if (episode.m_service.isPlaying() || episode.m_service.isPaused()) {
					boolean playlistCurrent = episode.m_playlist != null && 
							episode.m_playlist.isSamePlaylist(episode.m_service.getPlaylist());
					boolean playitemCurrent = playlistCurrent && 
							episode.m_service.getTrackIndex() == episode.m_currentTrack;
					
					if (playitemCurrent) {
						int position = episode.m_service.getPosition();
						
						// Zero or negative positions show as progress 0 and "0:00"; e.g. a
						// position of -1 displays "0:00".
						if (position > 0) {
							episode.seekBar.setProgress(position);
							episode.setTimeCurrent(TimeFormatter.formatMillis(position));
						} else {
							episode.seekBar.setProgress(0);
							episode.setTimeCurrent("0:00");
						}
					}
					
					// Reposting only while playing means a paused player is updated once and not
					// polled again.
					if (episode.m_service.isPlaying()) {
						episode.seekBar.postDelayed(episode.progressUpdater, 1000);
					}
				}
			}
		}
	}
