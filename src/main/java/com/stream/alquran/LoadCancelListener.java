/*
 * Cancel handler that abandons the Podcast12517 screen's running track-info task.
 */
package com.stream.alquran;

import android.content.DialogInterface;

/**
 * Podcast12517: On cancel, stops pendingTask and removes dialog 3.
 */
final class LoadCancelListener
    implements android.content.DialogInterface.OnCancelListener {

    LoadCancelListener(Podcast12517 podcast12517) {
        super();
        podcast = podcast12517;
    }

    public final void onCancel(DialogInterface dialoginterface) {
        // Without a pendingTask, cancelling does nothing further.
        if (podcast.pendingTask != null) {
            // true lets the running task be interrupted. The reference is then dropped along with
            // trackInfoItem, so a later cancel finds nothing to stop.
            podcast.pendingTask.cancel(true);
            podcast.pendingTask = null;
            podcast.trackInfoItem = null;
            podcast.removeDialog(3);
        }
    }

    final Podcast12517 podcast;
}
