package com.stream.alquran;

import android.view.View;

/**
 * Handles clicks on the streaming mode indicator action button
 * to display detailed streaming status.
 */
class EpisodeActionClickListener3 implements View.OnClickListener {

    final Podcast12528_Episode episode;

    private EpisodeActionClickListener3(Podcast12528_Episode episode) {
        this.episode = episode;
    }

    /**
     * The byte argument is ignored; it only provides a non-private way to construct the listener.
     */
    EpisodeActionClickListener3(Podcast12528_Episode episode, byte unused) {
        this(episode);
    }

    @Override
    public void onClick(View view) {
        // streamMode is read at click time, so changes after the listener was set are seen.
        episode.playWithMode(episode.streamMode);
    }
}
