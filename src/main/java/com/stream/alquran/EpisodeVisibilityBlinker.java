package com.stream.alquran;

import android.view.View;

/**
 * Makes the Podcast12513_Episode current-time label blink, using the episode's cacheBound field as
 * the phase: the label is shown when cacheBound is true, and the field is flipped after each run.
 */
final class EpisodeVisibilityBlinker implements Runnable {

    EpisodeVisibilityBlinker(Podcast12513_Episode podcast12513_episode) {
        super();
        episode = podcast12513_episode;
    }

    // Toggles the time label between visible and invisible on each run.
    public final void run() {
        // While the label is absent nothing happens and the phase is kept.
        if (episode.timeCurrent != null) {
            if (episode.cacheBound)
                episode.timeCurrent.setVisibility(View.VISIBLE);
            else
                episode.timeCurrent.setVisibility(View.INVISIBLE);
            // Example: with cacheBound true the label is shown and cacheBound becomes false, and
            // the next run hides it and sets cacheBound back to true.
            boolean nextPhase;
            if (!episode.cacheBound)
                nextPhase = true;
            else
                nextPhase = false;
            episode.cacheBound = nextPhase;
        }
    }

    final Podcast12513_Episode episode;
}
