/*
 * Failure path for the Podcast12517 screen: it leaves pendingTask, trackInfoItem and every
 * trackInfo field as they were and opens no dialog.
 */
package com.stream.alquran;

import android.widget.Toast;

/**
 * Podcast12517: Closes dialog 3 and reports with a long toast that track info could not be fetched.
 */
final class NoTrackRunnable implements Runnable {

    NoTrackRunnable(Podcast12517 podcast12517) {
        super();
        podcast = podcast12517;
    }

    public final void run() {
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Podcast12517 podcast;
}
