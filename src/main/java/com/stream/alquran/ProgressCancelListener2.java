/*
 * Cancel handler for Podcast12522's loading dialog; it stops pendingTask and forgets its item.
 */
package com.stream.alquran;

import android.content.DialogInterface;

/**
 * When no task exists, cancelling leaves the fields and dialog 3 as they are.
 */
final class ProgressCancelListener2
implements DialogInterface.OnCancelListener {
    final Podcast12522 podcast;

    ProgressCancelListener2(Podcast12522 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        // Does nothing when no load task exists. cancel(true) lets the running task be
        // interrupted.
        if (podcast.pendingTask != null) {
            podcast.pendingTask.cancel(true);
            podcast.pendingTask = null;
            podcast.pendingTrackItem = null;
            // The dialog is removed rather than kept, so the next showDialog(3) recreates it.
            podcast.removeDialog(3);
        }
    }
}
