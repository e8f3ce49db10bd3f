/*
 * Makes the Podcast12514_Episode current-time label blink, using the episode's reserved field as
 * the phase: the label is shown when reserved is true, and the field is flipped after each run.
 */
package com.stream.alquran;

import android.view.View;

final class EpisodeBlinker implements Runnable {

    EpisodeBlinker(Podcast12514_Episode podcast12514_episode) {
        super();
        episode = podcast12514_episode;
    }

    // Toggles the time label between visible and invisible on each run.
    public final void run() {
        // While the label is absent nothing happens and the phase is kept.
        if (episode.currentTimeText != null) {
            if (episode.reserved)
                episode.currentTimeText.setVisibility(View.VISIBLE);
            else
                episode.currentTimeText.setVisibility(View.INVISIBLE);
            // Example: with reserved true the label is shown and reserved becomes false, and the
            // next run hides it and sets reserved back to true.
            boolean nextPhase;
            if (!episode.reserved)
                nextPhase = true;
            else
                nextPhase = false;
            episode.reserved = nextPhase;
        }
    }

    final Podcast12514_Episode episode;
}
