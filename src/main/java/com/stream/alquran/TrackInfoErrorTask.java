package com.stream.alquran;

import android.widget.Toast;

/**
 * Dismisses the loading dialog and shows an error toast when metadata retrieval fails.
 */
class TrackInfoErrorTask implements Runnable {

    final Podcast12528 podcast;

    TrackInfoErrorTask(Podcast12528 podcast) {
        this.podcast = podcast;
    }

    @Override
    public void run() {
        // Only dialog 3 is closed; no info dialog opens and showingTrackInfo is left as it was.
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
