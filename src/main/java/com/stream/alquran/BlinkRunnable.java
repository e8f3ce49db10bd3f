/*
 * Toggles the episode's current-time label between visible and invisible on each run, using
 * playlistReady as the blink phase flag. It does nothing while the label is null.
 */
package com.stream.alquran;

import android.view.View;

final class BlinkRunnable implements Runnable
{
    final Podcast12537_Episode 				episode;
    
    BlinkRunnable(Podcast12537_Episode episode) {
        this.episode = episode;            
    }
    
    @Override
    public final void run() {
        if (episode.currentTimeText != null) {
            if (episode.playlistReady)
                episode.currentTimeText.setVisibility(View.VISIBLE);
            else
                episode.currentTimeText.setVisibility(View.INVISIBLE);
            episode.playlistReady = !episode.playlistReady;
        }
    }
}
