/*
 * On click, starts the episode's playback in its playerMode; the byte argument of the second
 * constructor only selects that constructor and is unused.
 */
package com.stream.alquran;

import android.view.View;

final class EpisodeTrackClickListener implements View.OnClickListener {
    final Podcast12525_Episode episode;

    private EpisodeTrackClickListener(Podcast12525_Episode episode) {
        this.episode = episode;
    }

    EpisodeTrackClickListener(Podcast12525_Episode episode, byte b) {
        this(episode);
    }

    public final void onClick(View v) {
        episode.startPlayback(episode.playerMode);
    }
}
