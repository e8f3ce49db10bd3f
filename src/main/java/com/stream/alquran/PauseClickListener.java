/*
 * Click listener that hands every click to pausePlayback of the Podcast12536_Episode screen it
 * holds.
 */
package com.stream.alquran;

import android.view.View;

/**
 * Pause button of the episode screen.
 */
final class PauseClickListener implements View.OnClickListener {
    final Podcast12536_Episode episode;

    /**
     * The byte argument is ignored.
     */
    PauseClickListener(Podcast12536_Episode episode, byte unused) {
        this.episode = episode;
    }

    @Override
    public final void onClick(View view) {
        episode.pausePlayback();
    }
}
