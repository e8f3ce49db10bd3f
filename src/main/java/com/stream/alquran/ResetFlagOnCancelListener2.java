package com.stream.alquran;

import android.content.DialogInterface;

/**
 * Resets the showingTrackInfo flag when the info dialog is cancelled.
 */
class ResetFlagOnCancelListener2 implements DialogInterface.OnCancelListener {

    final Podcast12528 podcast;

    ResetFlagOnCancelListener2(Podcast12528 podcast) {
        this.podcast = podcast;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancelling clears the flag the same way a button click does in
        // ResetFlagOnClickListener2.
        podcast.showingTrackInfo = false;
    }
}
