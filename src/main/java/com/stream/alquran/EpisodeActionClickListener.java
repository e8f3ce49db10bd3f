package com.stream.alquran;

import android.view.View;

/**
 * Starts playback when clicked.
 */
final class EpisodeActionClickListener implements View.OnClickListener {

    /**
     * Instance of the parent activity.
     */
    final Podcast12522_Episode episode;

    /**
     * Initializes parent activity.
     */
    private EpisodeActionClickListener(Podcast12522_Episode episode) {
        this.episode = episode;
    }

    /**
     * The byte parameter only selects this constructor; its value is ignored.
     */
    EpisodeActionClickListener(Podcast12522_Episode episode, byte unused) {
        this(episode);
    }

    /**
     * Reads playMode at click time, not when the listener was created.
     */
    @Override
    public final void onClick(View view) {
        // Start or resume podcast playback.
        episode.startPlayback(episode.playMode);
    }

}
