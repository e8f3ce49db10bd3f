/*
 * Flips currentTimeText between visible and invisible on each run, using cacheInitialized as the
 * toggle: true shows the text and the flag then becomes false. Nothing happens while the text view
 * is null.
 */
package com.stream.alquran;

import android.view.View;

final class EpisodeVisibilityToggle implements Runnable {
    final Podcast12525_Episode episode;

    EpisodeVisibilityToggle(Podcast12525_Episode episode) {
        this.episode = episode;
    }

    public final void run() {
        if (episode.currentTimeText != null) {
            if (episode.cacheInitialized) {
                episode.currentTimeText.setVisibility(View.VISIBLE);
            } else {
                episode.currentTimeText.setVisibility(View.INVISIBLE);
            }
            episode.cacheInitialized = !episode.cacheInitialized;
        }
    }
}
