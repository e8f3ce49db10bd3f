/*
 * Alternates the Podcast12518 current-time view between visible and invisible. updateFlag is the
 * blink phase and is flipped on each run; nothing happens while the view is null.
 */
package com.stream.alquran;

import android.view.View;

    final class PodcastIndicatorBlinker implements Runnable {
		final Podcast12518 podcast;
		
		PodcastIndicatorBlinker(Podcast12518 podcast) {
			this.podcast = podcast;
		}
		
		@Override
		public void run() {
			if (podcast.timeCurrentView != null) {
				if (podcast.updateFlag) {
					podcast.timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					podcast.timeCurrentView.setVisibility(View.INVISIBLE);
				}
				podcast.updateFlag = !podcast.updateFlag;
			}
		}
	}
