/*
 * Click handler that hands the episode screen's current playMode back to
 * Podcast12537_Episode.setPlayMode. The byte-argument constructor only forwards to the private
 * one.
 */
package com.stream.alquran;

import android.view.View;

final class ActionClickListener implements View.OnClickListener 
{
    final Podcast12537_Episode 				episode;

    private ActionClickListener(Podcast12537_Episode episode) {
        this.episode = episode;
    }

    ActionClickListener(Podcast12537_Episode episode, byte unused) {
        this(episode);
    }

    @Override
    public final void onClick(View view) {
        Podcast12537_Episode.setPlayMode(episode, episode.playMode);
    }
}
