/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched; no track
 * info fields are touched.
 */
package com.stream.alquran;

import android.widget.Toast;

    final class PodcastTrackInfoErrorRunnable implements Runnable {
		final Podcast12518 podcast;
		
		PodcastTrackInfoErrorRunnable(Podcast12518 podcast) {
			this.podcast = podcast;
		}
		
		@Override
		public void run() {
			podcast.removeDialog(3);
			Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
