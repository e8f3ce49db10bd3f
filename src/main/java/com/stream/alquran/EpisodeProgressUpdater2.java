package com.stream.alquran;

    final class EpisodeProgressUpdater2 implements Runnable {
		final Podcast12518_Episode episode;
		
		EpisodeProgressUpdater2(Podcast12518_Episode episode) {
			this.episode = episode;
		}
		
		@Override
		public void run() {
			if (episode.seekBar != null && episode.audioService != null) {
				// A stopped player leaves the bar at its last value and ends the loop.
				if (episode.audioService.isPlaying() || episode.audioService.isPaused()) {
					boolean playlistCurrent = episode.playlist != null && 
							episode.playlist.isSameAs(episode.audioService.getPlaylist());
					boolean playitemCurrent = playlistCurrent && 
							episode.audioService.getCurrentIndex() == episode.itemIndex;
					
					// The bar shows a position only while the player is on this episode.
					if (playitemCurrent) {
						int position = episode.audioService.getPosition();
						
						// Zero or negative positions, such as -1, show 0:00.
						if (position > 0) {
							episode.seekBar.setProgress(position);
							episode.setTimeText(TimeFormat.makeTimeString(position));
						} else {
							episode.seekBar.setProgress(0);
							episode.setTimeText("0:00");
						}
					}
					
					// Reposts every 1000 ms only while playing. When paused, the bar is set once
					// and the loop stops.
					if (episode.audioService.isPlaying()) {
						episode.seekBar.postDelayed(episode.progressRunnable, 1000);
					}
				}
			}
		}
	}
