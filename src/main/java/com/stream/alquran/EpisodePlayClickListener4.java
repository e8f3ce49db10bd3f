package com.stream.alquran;

import android.view.View;

/**
 * Pauses playback when clicked.
 */
final class EpisodePlayClickListener4 implements View.OnClickListener {

    /**
     * Instance of the parent activity.
     */
    final Podcast12522_Episode episode;

    /**
     * Initializes parent activity.
     */
    private EpisodePlayClickListener4(Podcast12522_Episode episode) {
        this.episode = episode;
    }

    /**
     * The byte parameter only selects this constructor; its value is ignored.
     */
    EpisodePlayClickListener4(Podcast12522_Episode episode, byte unused) {
        this(episode);
    }

    @Override
    public final void onClick(View view) {
        // Pauses whatever the service is playing.
        episode.pausePlayback();
    }

}
