package com.stream.alquran;

import android.content.DialogInterface;

final class DismissListener implements DialogInterface.OnCancelListener {

    final Podcast12534 podcast;

    DismissListener (Podcast12534 podcast) {
        this.podcast = podcast;
    }

    // action to perform when Track Information dialog is cancelled manually
    public final void onCancel (DialogInterface dialog) {
        // Clears the flag set before showDialog(2), so the state matches the closed dialog.
        this.podcast.showingTrackInfo = false;
    }
}
