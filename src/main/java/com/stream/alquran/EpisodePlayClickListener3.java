/*
 * Click handler that pauses episode playback by calling the episode's pausePlayback on every tap.
 */
package com.stream.alquran;

import android.view.View;

    final class EpisodePlayClickListener3 implements View.OnClickListener {
		final Podcast12518_Episode episode;
		
		EpisodePlayClickListener3(Podcast12518_Episode episode) {
			this.episode = episode;
		}
		
		@Override
		public void onClick(View view) {
			episode.pausePlayback();
		}
	}
