/*
 * On a failed track info lookup, closes dialog 3 and shows a long toast; no track info fields are
 * reset.
 */
package com.stream.alquran;

import android.widget.Toast;

final class TrackInfoErrorRunnable3
implements Runnable {
    final Podcast12520 podcast;

    TrackInfoErrorRunnable3(Podcast12520 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
