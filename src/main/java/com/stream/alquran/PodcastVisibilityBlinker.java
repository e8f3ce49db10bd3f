package com.stream.alquran;

import android.view.View;

/**
 * Makes the Podcast12514 current-time label blink, using the activity's refreshOnResume field as
 * the phase: the label is shown when refreshOnResume is true, and the field is flipped after each
 * run.
 */
final class PodcastVisibilityBlinker implements Runnable {

    PodcastVisibilityBlinker(Podcast12514 podcast12514) {
        super();
        podcast = podcast12514;
    }

    // Toggles the time label between visible and invisible on each run.
    public final void run() {
        // While the label is absent nothing happens and the phase is kept.
        if (podcast.currentTimeView != null) {
            if (podcast.refreshOnResume)
                podcast.currentTimeView.setVisibility(View.VISIBLE);
            else
                podcast.currentTimeView.setVisibility(View.INVISIBLE);
            // Example: with refreshOnResume true the label is shown and the field becomes false,
            // and the next run hides the label and sets the field back to true.
            boolean nextPhase;
            if (!podcast.refreshOnResume)
                nextPhase = true;
            else
                nextPhase = false;
            podcast.refreshOnResume = nextPhase;
        }
    }

    final Podcast12514 podcast;
}
