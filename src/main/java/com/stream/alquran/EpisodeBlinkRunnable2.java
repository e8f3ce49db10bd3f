package com.stream.alquran;

import android.view.View;

/**
 * Blinks a label.
 */
final class EpisodeBlinkRunnable2 implements Runnable {

    /**
     * Instance of the parent activity.
     */
    final Podcast12522_Episode episode;

    /**
     * Initializes parent activity.
     */
    EpisodeBlinkRunnable2(Podcast12522_Episode episode) {
        this.episode = episode;
    }

    /**
     * Each run flips visibility once; a blink needs repeated posting by the caller. cacheReady is
     * the blink phase: true shows the label, then flips to false.
     */
    @Override
    public final void run() {
        if (episode.currentTimeText != null) {
            // Toggle label visibility.
            if (episode.cacheReady) {
                // Show label.
                episode.currentTimeText.setVisibility(View.VISIBLE);
            } else {
                // Hide label.
                episode.currentTimeText.setVisibility(View.INVISIBLE);
            }

            // Toggle state.
            episode.cacheReady = !episode.cacheReady;
        }
    } // run method end

}
