/*
 * When the dialog is cancelled, clears the podcast's showingTrackInfo flag so the track info
 * dialog is no longer marked as showing.
 */
package com.stream.alquran;

import android.content.DialogInterface;

final class DismissFlagCancelListener
implements DialogInterface.OnCancelListener {
    final Podcast12520 podcast;

    DismissFlagCancelListener(Podcast12520 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        podcast.showingTrackInfo = false;
    }
}
