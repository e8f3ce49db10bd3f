/*
 * Dialog button listener that clears showingTrackInfo for any button, whatever which is, matching
 * the cancel path in PodcastCancelListener.
 */
package com.stream.alquran;

import android.content.DialogInterface;

    final class PodcastDialogClickListener implements DialogInterface.OnClickListener {
		final Podcast12518 podcast;
		
		PodcastDialogClickListener(Podcast12518 podcast) {
			this.podcast = podcast;
		}
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			podcast.showingTrackInfo = false;
		}
	}
