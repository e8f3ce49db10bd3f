/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.stream.alquran;

import android.widget.Toast;

final class TrackInfoErrorRunnable2 implements Runnable {

    TrackInfoErrorRunnable2(Podcast12514 podcast12514) {
        super();
        podcast = podcast12514;
    }

    public final void run() {
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Podcast12514 podcast;
}
