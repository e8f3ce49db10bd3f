/*
 * Click listener that forwards each click to pausePlayback of its Podcast12521_Episode; the view
 * argument is unused.
 */
package com.stream.alquran;

import android.view.View;

/** Pause on the Podcast12521 episode screen. */
final class PauseClickListener2 implements View.OnClickListener {
    final Podcast12521_Episode episode;

    PauseClickListener2(Podcast12521_Episode episode) {
        this.episode = episode;
    }

    @Override
    public final void onClick(View view) {
        episode.pausePlayback();
    }
}
