/*
 * Each run flips the episode's current-time text between visible and invisible, with cacheBound as
 * the phase flag. False hides it and sets the flag true; true shows it and sets the flag false. A
 * null view leaves the flag alone.
 */
package com.stream.alquran;

import android.view.View;

final class VisibilityToggleRunnable implements Runnable {
	final Podcast12520_Episode episode;

	VisibilityToggleRunnable(final Podcast12520_Episode episode) {
		this.episode = episode;
	}

	@Override
	public final void run() {
            if (this.episode.currentTimeText != null) {
                if (this.episode.cacheBound) {
                    this.episode.currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    this.episode.currentTimeText.setVisibility(View.INVISIBLE);
                }

                this.episode.cacheBound = !this.episode.cacheBound;
            }
	}
}
