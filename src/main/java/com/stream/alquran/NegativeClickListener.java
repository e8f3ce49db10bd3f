package com.stream.alquran;

import android.content.DialogInterface;

final class NegativeClickListener implements DialogInterface.OnClickListener {

    final Podcast12534 podcast;

    NegativeClickListener (Podcast12534 podcast) {
        this.podcast = podcast;
    }

    // action to perform when a button is clicked on Track Information Dialog
    public final void onClick (DialogInterface dialog, int which) {
        // Resets the same flag as the cancel listener, so either way of closing leaves it false.
        // The which argument is ignored.
        this.podcast.showingTrackInfo = false;
    }
}
