/*
 * When the dialog is cancelled, it cancels any running track-info task with interruption allowed,
 * clears the task and its item, and removes dialog 3. With no task it does nothing.
 */
package com.stream.alquran;

import android.content.DialogInterface;

final class CancelTaskOnCancelListener implements DialogInterface.OnCancelListener
{
    final Podcast12537   			podcast;
    
    CancelTaskOnCancelListener(Podcast12537 podcast) {
        this.podcast = podcast;
    }
    
    @Override
    public final void onCancel(DialogInterface dialog) {
        if (podcast.trackInfoTask != null) {
            podcast.trackInfoTask.cancel(true);
            podcast.trackInfoTask = null;
            podcast.trackInfoItem = null;
            podcast.removeDialog(3);
        }
    }
}
