/*
 * Click handler that starts playback on the episode screen in its current playMode. The byte
 * marker argument is ignored and only gives access to the private constructor.
 */
package com.stream.alquran;

import android.view.View;

final class EpisodeActionClickListener5 implements View.OnClickListener {
    final Podcast12530_Episode episode;

    private EpisodeActionClickListener5(Podcast12530_Episode episode){
        this.episode=episode;
    }

    EpisodeActionClickListener5(Podcast12530_Episode episode, byte marker) {
        this(episode);
    }


    public final void onClick(View view) {
        episode.startPlayback(episode.playMode);
    }
}
