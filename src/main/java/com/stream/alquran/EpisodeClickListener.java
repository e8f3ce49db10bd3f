/*
 * Click handler that pauses playback on the episode screen through pausePlayback. The
 * byte-argument constructor only forwards to the private one.
 */
package com.stream.alquran;

import android.view.View;

final class EpisodeClickListener implements View.OnClickListener
{
    final Podcast12537_Episode 				episode;
    
    private EpisodeClickListener(Podcast12537_Episode episode) {
        this.episode = episode;
    }
    
    EpisodeClickListener(Podcast12537_Episode episode, byte unused) {
        this(episode);
    }
    
    @Override
    public final void onClick(View view) {
        episode.pausePlayback();
    }
}
