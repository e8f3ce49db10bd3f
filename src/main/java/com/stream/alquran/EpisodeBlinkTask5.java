/*
 * Runnable that switches the current time text between visible and invisible each time it runs,
 * using the episode's playerReady field as the blink phase.
 */
package com.stream.alquran;

import android.view.View;

    /**
     * Runs a blink pattern for the playback indicator.
     */
    final class EpisodeBlinkTask5 implements Runnable {

        final Podcast12529_Episode episode;
        
        EpisodeBlinkTask5(final Podcast12529_Episode episode) {
            this.episode = episode;
        }
        
        @Override
        public final void run() {
            
            if (episode.currentTimeText != null) {
                
                if (episode.playerReady) {
                    episode.currentTimeText.setVisibility(View.VISIBLE);
                }
                
                else {
                    episode.currentTimeText.setVisibility(View.INVISIBLE);
                }
                
                // The field is flipped after use, so two runs bring the text back to its first
                // visibility; with no time view the field is not touched.
                episode.playerReady = !(episode.playerReady);
            }
        }
    }
