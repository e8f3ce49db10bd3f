/*
 * Handles user drags on the episode seek bar. The player seeks only when it is on this episode's
 * track. The time label and the saved cache position for the current URI update in either case.
 */
package com.stream.alquran;

import android.widget.SeekBar;

    final class EpisodeSeekBarListener5 implements SeekBar.OnSeekBarChangeListener {
		final Podcast12518_Episode episode;
		
		EpisodeSeekBarListener5(Podcast12518_Episode episode) {
			this.episode = episode;
		}
		
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// setProgress calls made by the progress updater arrive with fromUser false and are
			// ignored here, so they never trigger a seek back into the player.
			if (fromUser && episode.m_service != null) {
				boolean playlistCurrent = episode.m_playlist != null && 
						episode.m_playlist.isSamePlaylist(episode.m_service.getPlaylist());
				boolean playitemCurrent = playlistCurrent && 
						episode.m_service.getTrackIndex() == episode.m_currentTrack;
				
				if (playitemCurrent) {
					episode.m_service.seekTo(progress);
				}

				episode.setTimeCurrent(TimeFormatter.formatMillis(progress));
				
				if (episode.audioCacheService != null) {
					// Saves the dragged position in the cache service under the current URI.
					episode.audioCacheService.putInt(episode.getCurrentUri(), progress);
				}
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}
	}
