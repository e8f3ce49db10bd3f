package com.stream.alquran;

import android.view.View;

    /**
     * showingOverlay serves as the blink phase here. It is flipped on every run to show or
     * hide timeCurrentView.
     */
    final class Podcast12520IndicatorBlinker implements Runnable {
		final Podcast12520 podcast;
		
		Podcast12520IndicatorBlinker(Podcast12520 podcast) {
			this.podcast = podcast;
		}
		
		@Override
		public void run() {
			if (podcast.timeCurrentView != null) {
				if (podcast.showingOverlay) {
					podcast.timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					podcast.timeCurrentView.setVisibility(View.INVISIBLE);
				}
				podcast.showingOverlay = !podcast.showingOverlay;
			}
		}
	}
