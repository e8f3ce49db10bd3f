package com.stream.alquran;

import android.widget.Toast;

/**
 * Updates the UI in case of error.
 */
final class TrackInfoErrorRunnable4 implements Runnable {

    /**
     * Instance of the parent activity.
     */
    final Podcast12523 podcast;

    /**
     * Initializes parent activity.
     */
    TrackInfoErrorRunnable4(Podcast12523 podcast) {
        this.podcast = podcast;
    }

    /**
     * Removes the progress dialog and reports the error.
     */
    @Override
    public final void run() {
        // Remove progress dialog.
        podcast.removeDialog(3);

        // Only the dialog is removed; showingTrackInfo is left as it was.
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    } // The run method ends.

}
