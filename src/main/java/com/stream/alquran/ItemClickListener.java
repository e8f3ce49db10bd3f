/*
 * Click listener that starts play in a mode on the Podcast12513_Episode screen.
 */
package com.stream.alquran;

import android.view.View;

final class ItemClickListener
    implements android.view.View.OnClickListener {

    private ItemClickListener(Podcast12513_Episode podcast12513_episode) {
        super();
        episode = podcast12513_episode;
    }


    /**
     * The byte parameter is ignored; this constructor only delegates to the private one.
     */
    ItemClickListener(Podcast12513_Episode podcast12513_episode, byte byte0) {
        this(podcast12513_episode);
    }

    public final void onClick(View view) {
        // Passes the episode's current playerMode to playMode on every click.
        episode.playMode(episode.playerMode);
    }

    final Podcast12513_Episode episode;
}
