/*
 * Forwards each click to the static beginPlayback of Podcast12521_Episode, passing the screen and
 * its playbackMode field.
 */
package com.stream.alquran;

import android.view.View;

/** Play on the Podcast12521 episode screen, in the play mode chosen at click time. */
final class PlayClickListener2 implements View.OnClickListener {
    final Podcast12521_Episode episode;

    PlayClickListener2(Podcast12521_Episode episode) {
        this.episode = episode;
    }

    @Override
    public final void onClick(View view) {
        Podcast12521_Episode.beginPlayback(episode, episode.playbackMode);
    }
}
