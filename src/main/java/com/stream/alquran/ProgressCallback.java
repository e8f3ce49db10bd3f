/*
 * Blinks Podcast12536_Episode's currentTimeText, using the episode's tracking field as the blink
 * phase.
 */
package com.stream.alquran;

import android.view.View;

/**
 * Blink of the current time label: each run shows or hides it by the blink flag, then flips the
 * flag. INVISIBLE keeps the layout in place.
 */
final class ProgressCallback implements Runnable {
    final Podcast12536_Episode episode;

    ProgressCallback(Podcast12536_Episode episode) {
        this.episode = episode;
    }

    @Override
    public final void run() {
        // With no view, tracking is left unflipped.
        if (episode.currentTimeText != null) {
            episode.currentTimeText.setVisibility(episode.tracking ? View.VISIBLE : View.INVISIBLE);
            episode.tracking = !episode.tracking;
        }
    }
}
