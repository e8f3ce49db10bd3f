/*
 * Cancel listener for the Podcast12517 track info dialog; it only resets showingTrackInfo to false
 * and keeps the stored text fields for the next show.
 */
package com.stream.alquran;

import android.content.DialogInterface;

/**
 * Podcast12517: Clears showingTrackInfo when the dialog is cancelled, such as by back press.
 */
final class Podcast12517TrackInfoCancelListener
    implements android.content.DialogInterface.OnCancelListener {

    Podcast12517TrackInfoCancelListener(Podcast12517 podcast12517) {
        super();
        podcast = podcast12517;
    }

    public final void onCancel(DialogInterface dialoginterface) {
        podcast.showingTrackInfo = false;
    }

    final Podcast12517 podcast;
}
