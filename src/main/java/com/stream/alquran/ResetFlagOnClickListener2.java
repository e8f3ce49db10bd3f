package com.stream.alquran;

import android.content.DialogInterface;

/**
 * Resets the showingTrackInfo flag when the info dialog is dismissed.
 */
class ResetFlagOnClickListener2 implements DialogInterface.OnClickListener {

    final Podcast12528 podcast;

    ResetFlagOnClickListener2(Podcast12528 podcast) {
        this.podcast = podcast;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Any button clears the flag; the value of which is not checked.
        podcast.showingTrackInfo = false;
    }
}
