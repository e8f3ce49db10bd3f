/*
 * Click handler that starts playback on the episode screen in whatever mode streamMode holds at
 * click time; the byte argument of the second constructor is never read.
 */
package com.stream.alquran;

import android.view.View;

final class EpisodeSaveClickListener implements View.OnClickListener {

    final Podcast12534_Episode episode;

    private EpisodeSaveClickListener(Podcast12534_Episode episode) {
        this.episode = episode;
    }

    // package-visible entry point delegating to the private constructor
    EpisodeSaveClickListener(Podcast12534_Episode episode, byte unused) {
        this(episode);
    }

    public final void onClick (View view) {

        this.episode.startPlayback(this.episode.streamMode);
    }
}
