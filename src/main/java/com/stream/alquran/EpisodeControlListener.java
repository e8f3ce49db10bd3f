/*
 * On click, pauses the episode's playback; the byte constructor argument is ignored and only
 * forwards to the private constructor.
 */
package com.stream.alquran;

import android.view.View;

final class EpisodeControlListener implements View.OnClickListener {
    final Podcast12525_Episode episode;

    private EpisodeControlListener(Podcast12525_Episode episode) {
        this.episode = episode;
    }

    EpisodeControlListener(Podcast12525_Episode episode, byte b) {
        this(episode);
    }

    public final void onClick(View v) {
        episode.pausePlayback();
    }
}
