/*
 * Click listener that pauses playback on the Podcast12513_Episode screen.
 */
package com.stream.alquran;

import android.view.View;

final class PlayButtonListener
    implements android.view.View.OnClickListener {

    private PlayButtonListener(Podcast12513_Episode podcast12513_episode) {
        super();
        episode = podcast12513_episode;
    }


    /**
     * The byte parameter is ignored; this constructor only delegates to the private one.
     */
    PlayButtonListener(Podcast12513_Episode podcast12513_episode, byte byte0) {
        this(podcast12513_episode);
    }

    public final void onClick(View view) {
        episode.pausePlayback();
    }

    final Podcast12513_Episode episode;
}
