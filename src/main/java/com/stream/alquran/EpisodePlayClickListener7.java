package com.stream.alquran;

import android.view.View;

/**
 * Handles clicks on the play/pause button to toggle playback state.
 */
class EpisodePlayClickListener7 implements View.OnClickListener {

    final Podcast12528_Episode episode;

    private EpisodePlayClickListener7(Podcast12528_Episode episode) {
        this.episode = episode;
    }

    /**
     * The byte argument is ignored; it only provides a non-private way to construct the listener.
     */
    EpisodePlayClickListener7(Podcast12528_Episode episode, byte unused) {
        this(episode);
    }

    @Override
    public void onClick(View view) {
        // Every click calls pausePlayback, whatever the current playback state.
        episode.pausePlayback();
    }
}
