package com.stream.alquran;

import android.content.DialogInterface;

/**
 * Handles OK dialog event.
 */
final class DialogOkListener implements DialogInterface.OnClickListener {

    /**
     * Instance of the parent activity.
     */
    final Podcast12523 podcast;

    /**
     * Keeps reference to the parent activity.
     */
    DialogOkListener(Podcast12523 podcast) {
        this.podcast = podcast;
    }

    /**
     * Resets the dialog visibility state.
     */
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Clears the flag so the track dialog is treated as closed.
        podcast.showingTrackInfo = false;
    }

}
