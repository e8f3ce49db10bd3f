/*
 * On cancel of its dialog, stops any pending track-info lookup (interrupting it if running),
 * forgets the lookup's item and removes dialog 3.
 */
package com.stream.alquran;

import android.content.DialogInterface;

final class DownloadCancelListener
    implements android.content.DialogInterface.OnCancelListener {

    DownloadCancelListener(Podcast12514 podcast12514) {
        super();
        podcast = podcast12514;
    }

    public final void onCancel(DialogInterface dialoginterface) {
        // With no pending lookup nothing happens, so a repeated cancel does nothing.
        if (podcast.trackInfoTask != null) {
            podcast.trackInfoTask.cancel(true);
            podcast.trackInfoTask = null;
            podcast.trackInfoItem = null;
            podcast.removeDialog(3);
        }
    }

    final Podcast12514 podcast;
}
