/*
 * When the dialog is cancelled, interrupts any running track info task and clears both the task
 * and its item, then removes dialog 3; it does nothing when no task is set.
 */
package com.stream.alquran;

import android.content.DialogInterface;

final class CancelTaskListener implements DialogInterface.OnCancelListener {
    final Podcast12525 podcast;

    CancelTaskListener(Podcast12525 podcast) {
        this.podcast = podcast;
    }

    public final void onCancel(DialogInterface dialoginterface) {
        if (podcast.trackInfoTask != null) {
            podcast.trackInfoTask.cancel(true);
            podcast.trackInfoTask = null;
            podcast.trackInfoItem = null;
            podcast.removeDialog(3);
        }
    }
}
