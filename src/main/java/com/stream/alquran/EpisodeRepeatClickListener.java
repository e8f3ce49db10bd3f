/*
 * Click handler that starts episode playback again through startPlayback, passing the episode's
 * current m_playMode value.
 */
package com.stream.alquran;

import android.view.View;

    final class EpisodeRepeatClickListener implements View.OnClickListener {
		final Podcast12518_Episode episode;
		
		EpisodeRepeatClickListener(Podcast12518_Episode episode) {
			this.episode = episode;
		}
		
		@Override
		public void onClick(View view) {
			episode.startPlayback(episode.m_playMode);
		}
	}
