/*
 * Each run sets the elapsed time view visible or invisible from the streamingStarted flag and then
 * flips the flag, so successive runs alternate; nothing happens while the view is null.
 */
package com.stream.alquran;

import android.view.View;

final class EpisodeVisibilityToggleRunnable implements Runnable {

    final Podcast12534_Episode episode;

    EpisodeVisibilityToggleRunnable(Podcast12534_Episode episode) {
        this.episode = episode;
    }

    // alternately shows and hides the elapsed time view
    public final void run() {

        if (this.episode.currentTimeText != null) {

            if (this.episode.streamingStarted)
                this.episode.currentTimeText.setVisibility(View.VISIBLE);
            else
                this.episode.currentTimeText.setVisibility(View.INVISIBLE);

            // Flipping after use means a run that shows the view leaves the flag false, so the
            // next run hides it.
            this.episode.streamingStarted = !this.episode.streamingStarted;
        }
    }
}
