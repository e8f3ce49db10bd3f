/*
 * Clears the podcast screen's showingTrackInfo flag when its dialog is cancelled, for example by
 * the back key.
 */
package com.stream.alquran;

import android.content.DialogInterface;

final class DialogCancelListener4 implements DialogInterface.OnCancelListener {
    final Podcast12525 podcast;

    DialogCancelListener4(Podcast12525 podcast) {
        this.podcast = podcast;
    }

    public final void onCancel(DialogInterface dialogInterface) {
        podcast.showingTrackInfo = false;
    }
}
