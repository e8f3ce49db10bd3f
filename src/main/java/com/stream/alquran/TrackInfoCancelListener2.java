/*
 * Holds one screen and, when its dialog is cancelled by the back key or an outside touch, sets
 * that screen's showingTrackInfo flag to false.
 */
package com.stream.alquran;

import android.content.DialogInterface;

/**
 * Clears showingTrackInfo when the dialog is cancelled rather than closed with a button.
 */
final class TrackInfoCancelListener2
implements DialogInterface.OnCancelListener {
    final Podcast12522 podcast;

    TrackInfoCancelListener2(Podcast12522 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        podcast.showingTrackInfo = false;
    }
}
