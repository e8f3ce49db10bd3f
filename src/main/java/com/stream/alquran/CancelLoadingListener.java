package com.stream.alquran;

import android.content.DialogInterface;

final class CancelLoadingListener
implements DialogInterface.OnCancelListener {
    final Podcast12520 podcast;

    CancelLoadingListener(Podcast12520 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        // Does nothing when no load task exists. cancel(true) lets the running task be
        // interrupted.
        if (podcast.trackLoadTask != null) {
            podcast.trackLoadTask.cancel(true);
            Podcast12520.clearTrackLoadTask(podcast);
            Podcast12520.clearTrackInfoItem(podcast);
            podcast.removeDialog(3);
        }
    }
}
