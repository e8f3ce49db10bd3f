package com.stream.alquran;

import android.content.DialogInterface;

/**
 * Handles cancel progress dialog event.
 */
final class TaskCancelListener2 implements DialogInterface.OnCancelListener {

    /**
     * Instance of the parent activity.
     */
    final Podcast12523 podcast;

    /**
     * Keeps reference to the parent activity.
     */
    TaskCancelListener2(Podcast12523 podcast) {
        this.podcast = podcast;
    }

    /**
     * Cancels the running task and closes the dialog.
     */
    @Override
    public final void onCancel(DialogInterface dialog) {
        // Interrupt the task.
        if (podcast.fileLoadTask != null) {
            // cancel(true) may interrupt the worker thread. If no task exists, nothing happens,
            // and dialog 3 is not removed here.
            podcast.fileLoadTask.cancel(true);

            // Prepare the track information dialog.
            podcast.fileLoadTask = null;

            // Clear any previously displayed info.
            podcast.trackInfoItem = null;

            podcast.removeDialog(3);
        }
    }

}
