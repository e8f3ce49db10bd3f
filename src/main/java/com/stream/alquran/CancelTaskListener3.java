package com.stream.alquran;

import android.content.DialogInterface;

final class CancelTaskListener3 implements DialogInterface.OnCancelListener {

    final Podcast12534 podcast;

    CancelTaskListener3 (Podcast12534 podcast) {
        this.podcast = podcast;
    }

    // action to perform when Retrieve Metadata dialog is cancelled manually
    public final void onCancel (DialogInterface dialog) {

        // remove the task and corresponding resources
        if (this.podcast.trackInfoTask != null) {
            // cancel(true) may interrupt the worker thread. Track info is then reset and dialog 3
            // removed. Nothing happens when no task exists.
            this.podcast.trackInfoTask.cancel(true);
            this.podcast.trackInfoTask = null;
            this.podcast.gettingTrackInfo = null;
            this.podcast.removeDialog(3);
        }
    }
}
