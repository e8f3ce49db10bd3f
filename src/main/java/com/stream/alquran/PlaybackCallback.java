/*
 * Toggles the currentTimeView of a Podcast12537 screen once per run and does not repost itself, so
 * each blink step needs its own run. A null view leaves the flag unchanged.
 */
package com.stream.alquran;

import android.view.View;

/**
 * Blink of the list screen's current time label: each run shows or hides it by the blink flag,
 * then flips the flag. INVISIBLE keeps the layout in place.
 */
final class PlaybackCallback implements Runnable {
	private final Podcast12537 podcast;

	PlaybackCallback(Podcast12537 podcast) {
		this.podcast = podcast;
	}

	public final void run() {
		if (podcast.currentTimeView != null) {
			podcast.currentTimeView.setVisibility(podcast.unusedFlag ? View.VISIBLE : View.INVISIBLE);
			podcast.unusedFlag = !podcast.unusedFlag;
		}
	}
}
