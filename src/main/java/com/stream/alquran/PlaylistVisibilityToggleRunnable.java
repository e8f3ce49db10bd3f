/*
 * Each run flips the current-time view between visible and invisible, with loadingTrackInfo as the
 * phase flag. False hides the view and sets the flag true; true shows it and sets the flag false.
 * Without the view, the flag is not flipped.
 */
package com.stream.alquran;

import android.view.View;

final class PlaylistVisibilityToggleRunnable implements Runnable {
	final Podcast12521 podcast;

	PlaylistVisibilityToggleRunnable(final Podcast12521 podcast) {
		this.podcast = podcast;
	}

	@Override
	public final void run() {
            if (this.podcast.currentTimeView != null) {
                if (this.podcast.loadingTrackInfo) {
                    this.podcast.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    this.podcast.currentTimeView.setVisibility(View.INVISIBLE);
                }

                this.podcast.loadingTrackInfo = !this.podcast.loadingTrackInfo;
            }
	}
}
