package com.stream.alquran;

import android.content.DialogInterface;

/**
 * On cancel, stops trackInfoTask and removes dialog 3.
 */
final class DownloadCancelListener
    implements android.content.DialogInterface.OnCancelListener {

    DownloadCancelListener(Podcast12514 podcast12514) {
        super();
        podcast = podcast12514;
    }

    public final void onCancel(DialogInterface dialoginterface) {
        // Without a trackInfoTask, cancelling does nothing further.
        if (podcast.trackInfoTask != null) {
            podcast.trackInfoTask.cancel(true);
            Podcast12514.access$4900(podcast);
            Podcast12514.access$4200(podcast);
            podcast.removeDialog(3);
        }
    }

    final Podcast12514 podcast;
}
