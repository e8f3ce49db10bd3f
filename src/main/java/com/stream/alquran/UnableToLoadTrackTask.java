/*
 * Removes dialog 3 and shows a long toast saying the track info could not be loaded.
 */
package com.stream.alquran;

import android.widget.Toast;

final class UnableToLoadTrackTask implements Runnable {
    final Podcast12525 podcast;

    UnableToLoadTrackTask(Podcast12525 podcast) {
        this.podcast = podcast;
    }

    public final void run() {
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
