/*
 * On click, starts the episode's playback in its current playMode; the byte argument of the second
 * constructor is unused.
 */
package com.stream.alquran;

import android.view.View;

final class EpisodeClickListener2 implements View.OnClickListener {
    final Podcast12524_Episode episode;

    private EpisodeClickListener2(Podcast12524_Episode episode) {
        this.episode = episode;
    }

    EpisodeClickListener2(Podcast12524_Episode episode, byte b) {
        this(episode);
    }

    public final void onClick(View v) {
        episode.startPlayback(episode.playMode);
    }
}
