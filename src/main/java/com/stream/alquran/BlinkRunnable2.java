package com.stream.alquran;

import android.view.View;

/**
 * Blinks current time label.
 */
final class BlinkRunnable2 implements Runnable {

    /**
     * Instance of the parent activity.
     */
    final Podcast12523 podcast;

    /**
     * Initializes parent activity.
     */
    BlinkRunnable2(Podcast12523 podcast) {
        this.podcast = podcast;
    }

    /**
     * Each run flips visibility once; ignoreSwitch is the blink phase: true shows the label, then
     * flips to false. Blinking needs repeated posting.
     */
    @Override
    public final void run() {
        if (podcast.currentTimeView != null) {
            // Toggle label visibility.
            if (podcast.ignoreSwitch) {
                // Show label.
                podcast.currentTimeView.setVisibility(View.VISIBLE);
            } else {
                // Hide label.
                podcast.currentTimeView.setVisibility(View.INVISIBLE);
            }

            // Toggle state.
            podcast.ignoreSwitch = !podcast.ignoreSwitch;
        }
    } // The run method ends.

}
