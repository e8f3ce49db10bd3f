/*
 * On click, pauses playback on the Podcast12524 episode screen; the byte constructor argument is
 * unused and only selects that constructor.
 */
package com.stream.alquran;

import android.view.View;

final class PlayButtonListener2 implements View.OnClickListener {
    final Podcast12524_Episode episode;

    private PlayButtonListener2(Podcast12524_Episode episode) {
        this.episode = episode;
    }

    PlayButtonListener2(Podcast12524_Episode episode, byte b) {
        this(episode);
    }

    public final void onClick(View v) {
        episode.pausePlayback();
    }
}
