/*
 * Flips the current-time view between visible and invisible on each run. indicatorVisible is the
 * phase and is inverted every time, so successive runs alternate; nothing happens while the view
 * is null.
 */
package com.stream.alquran;

import android.view.View;

    final class EpisodeIndicatorBlinker implements Runnable {
		final Podcast12518_Episode episode;
		
		EpisodeIndicatorBlinker(Podcast12518_Episode episode) {
			this.episode = episode;
		}
		
		@Override
		public void run() {
			if (episode.timeCurrentView != null) {
				if (episode.indicatorVisible) {
					episode.timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					episode.timeCurrentView.setVisibility(View.INVISIBLE);
				}
				episode.indicatorVisible = !episode.indicatorVisible;
			}
		}
	}
