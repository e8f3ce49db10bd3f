/*
 * Click handler that calls pausePlayback on the Podcast12533_Episode screen; the byte argument of
 * the second constructor is never read.
 */
package com.stream.alquran;

import android.view.View;

final class PlayClickListener4 implements View.OnClickListener {

    final Podcast12533_Episode episode;

    private PlayClickListener4 (Podcast12533_Episode episode) {
        this.episode = episode;
    }

    // package-visible entry point delegating to the private constructor
    PlayClickListener4 (Podcast12533_Episode episode, byte unused) {
        this(episode);
    }

    public final void onClick (View view) {

        this.episode.pausePlayback();
    }
}
