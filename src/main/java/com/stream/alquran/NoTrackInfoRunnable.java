/*
 * Failure path for the Podcast12513 screen: unlike the metadata listener, it writes no trackInfo
 * fields and opens no dialog, leaving only the toast.
 */
package com.stream.alquran;

import android.widget.Toast;

/**
 * Podcast12513: closes dialog 3 and reports with a long toast that track info could not be fetched.
 */
final class NoTrackInfoRunnable implements Runnable {

    NoTrackInfoRunnable(Podcast12513 podcast12513) {
        super();
        podcast = podcast12513;
    }

    public final void run() {
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Podcast12513 podcast;
}
