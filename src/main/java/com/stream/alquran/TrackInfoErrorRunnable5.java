package com.stream.alquran;

import android.widget.Toast;

final class TrackInfoErrorRunnable5 implements Runnable {

    final Podcast12534 podcast;

    TrackInfoErrorRunnable5 (Podcast12534 podcast) {
        this.podcast = podcast;
    }

    public final void run() {

        // Closes dialog 3 so it does not stay open after the failure is reported.
        this.podcast.removeDialog(3);

        // report that the track information could not be retrieved
        Toast.makeText(this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
