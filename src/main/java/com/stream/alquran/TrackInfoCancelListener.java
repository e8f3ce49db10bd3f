/*
 * Cancel listener whose only effect is to set the screen's showingTrackInfo flag to false.
 */
package com.stream.alquran;

import android.content.DialogInterface;

/** Cancelling the Podcast12521 track info dialog: the dialog is no longer restored. */
final class TrackInfoCancelListener implements DialogInterface.OnCancelListener {
    final Podcast12521 podcast;

    TrackInfoCancelListener(Podcast12521 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        podcast.showingTrackInfo = false;
    }
}
