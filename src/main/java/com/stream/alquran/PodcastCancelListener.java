/*
 * Dialog cancel listener that clears podcast.showingTrackInfo, so the screen no longer treats the
 * track info as shown.
 */
package com.stream.alquran;

import android.content.DialogInterface;

    final class PodcastCancelListener implements DialogInterface.OnCancelListener {
		final Podcast12518 podcast;
		
		PodcastCancelListener(Podcast12518 podcast) {
			this.podcast = podcast;
		}
		
		@Override
		public void onCancel(DialogInterface dialog) {
			podcast.showingTrackInfo = false;
		}
	}
