/*
 * Restores the track info scroll view to the vertical offset saved in trackInfoScrollY, with the
 * horizontal scroll kept at 0.
 */
package com.stream.alquran;

import android.widget.ScrollView;

    final class PodcastScrollRunnable implements Runnable {
		final Podcast12518 podcast;
		final ScrollView scrollView;
		
		PodcastScrollRunnable(Podcast12518 podcast, ScrollView scrollView) {
			this.podcast = podcast;
			this.scrollView = scrollView;
		}
		
		@Override
		public void run() {
			scrollView.scrollTo(0, podcast.trackInfoScrollY);
		}
	}
