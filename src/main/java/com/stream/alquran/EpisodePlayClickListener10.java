/*
 * Click handler that calls pausePlayback on the episode screen; the byte argument of the second
 * constructor is never read.
 */
package com.stream.alquran;

import android.view.View;

final class EpisodePlayClickListener10 implements View.OnClickListener {

    final Podcast12534_Episode episode;

    private EpisodePlayClickListener10 (Podcast12534_Episode episode) {
        this.episode = episode;
    }

    // package-visible entry point delegating to the private constructor
    EpisodePlayClickListener10 (Podcast12534_Episode episode, byte unused) {
        this(episode);
    }

    public final void onClick (View view) {

        this.episode.pausePlayback();
    }
}
