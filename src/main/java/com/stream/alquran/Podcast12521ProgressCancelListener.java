/*
 * Cancel listener for the Podcast12521 progress dialog. Only when a task is running does it cancel
 * it with interruption allowed, clear the task and item, and remove dialog 3; otherwise cancelling
 * does nothing.
 */
package com.stream.alquran;

import android.content.DialogInterface;

/** Cancelling the "getting track info" dialog stops the running fetch and forgets its item. */
final class Podcast12521ProgressCancelListener implements DialogInterface.OnCancelListener {
    final Podcast12521 podcast;

    Podcast12521ProgressCancelListener(Podcast12521 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        if (podcast.currentTask != null) {
            podcast.currentTask.cancel(true);
            podcast.currentTask = null;
            podcast.trackInfoItem = null;
            podcast.removeDialog(3);
        }
    }
}
