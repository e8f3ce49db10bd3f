/*
 * Forwards each click to the static beginPlayback of Podcast12536_Episode, passing the screen
 * itself and its streamMode field.
 */
package com.stream.alquran;

import android.view.View;

/**
 * Play button of the episode screen: starts playback in the screen's stream mode, read at click
 * time.
 */
final class PlayClickListener implements View.OnClickListener {
    final Podcast12536_Episode episode;

    PlayClickListener(Podcast12536_Episode episode, byte unused) {
        this.episode = episode;
    }

    @Override
    public final void onClick(View view) {
        Podcast12536_Episode.beginPlayback(episode, episode.streamMode);
    }
}
