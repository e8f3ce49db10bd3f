package com.stream.alquran;

import android.content.DialogInterface;

/**
 * Cancels active background metadata tasks when the task progress dialog is dismissed.
 */
class TaskCancelListener3 implements DialogInterface.OnCancelListener {

    final Podcast12528 podcast;

    TaskCancelListener3(Podcast12528 podcast) {
        this.podcast = podcast;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Without a currentTask the cancel does nothing and dialog 3 stays. cancel(true) may
        // interrupt the running worker.
        if (podcast.currentTask != null) {
            podcast.currentTask.cancel(true);
            podcast.currentTask = null;
            podcast.trackInfoItem = null;
            podcast.removeDialog(3);
        }
    }
}
