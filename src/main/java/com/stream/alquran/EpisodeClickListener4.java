package com.stream.alquran;

import android.view.View;

final class EpisodeClickListener4 implements View.OnClickListener {
    final Podcast12530_Episode episode;

    private EpisodeClickListener4(Podcast12530_Episode episode) {
        this.episode = episode;

    }

    EpisodeClickListener4(Podcast12530_Episode episode, byte marker) {
        this(episode);
    }


    /**
     * Any click pauses playback, whichever view the listener is on.
     */
    public final void onClick(View view) {
        episode.pausePlayback();
    }
}
