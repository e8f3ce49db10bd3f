/*
 * Blinks Podcast12534's timeCurrentView, using downloadsEnabled as the blink phase.
 */
package com.stream.alquran;

import android.view.View;

/**
 * Each run shows or hides the view by the flag and then inverts it, so the view toggles on every
 * posted run.
 */
final class RepeatingTaskCallback implements Runnable {

    final Podcast12534 podcast;

    RepeatingTaskCallback (Podcast12534 podcast) {
        this.podcast = podcast;
    }

    // alternately shows and hides the elapsed time view
    public final void run() {

        // The value of downloadsEnabled before the run picks the visibility, then it flips.
        // INVISIBLE keeps the layout space, so neighbouring views do not shift.
        if (this.podcast.timeCurrentView != null) {

            if (this.podcast.downloadsEnabled)
                this.podcast.timeCurrentView.setVisibility(View.VISIBLE);
            else
                this.podcast.timeCurrentView.setVisibility(View.INVISIBLE);

            // With a null view the flag is left unflipped.
            this.podcast.downloadsEnabled = !this.podcast.downloadsEnabled;
        }
    }
}
