/*
 * Click handler that starts playback on the episode screen in the mode held by playerMode at click
 * time; the byte argument of the second constructor is never read.
 */
package com.stream.alquran;

import android.view.View;

final class SaveClickListener implements View.OnClickListener {

    final Podcast12533_Episode episode;

    private SaveClickListener (Podcast12533_Episode episode) {
        this.episode = episode;
    }

    // package-visible entry point delegating to the private constructor
    SaveClickListener (Podcast12533_Episode episode, byte unused) {
        this(episode);
    }

    public final void onClick (View view) {

        this.episode.startPlayback(this.episode.playerMode);
    }
}
