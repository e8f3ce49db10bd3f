/*
 * Each run shows or hides the current-time text by the phase in cacheFlag, then flips the phase,
 * so repeated posts make it blink; a null view leaves the phase unchanged.
 */
package com.stream.alquran;

import android.view.View;

/** Blinks the Podcast12521 episode's current-time text; cacheFlag is the blink phase. */
final class BufferingBlink implements Runnable {
    final Podcast12521_Episode episode;

    BufferingBlink(Podcast12521_Episode episode) {
        this.episode = episode;
    }

    @Override
    public final void run() {
        if (episode.timeCurrentView != null) {
            episode.timeCurrentView.setVisibility(episode.cacheFlag ? View.VISIBLE : View.INVISIBLE);
            episode.cacheFlag = !episode.cacheFlag;
        }
    }
}
