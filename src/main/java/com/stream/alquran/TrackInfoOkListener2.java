/*
 * Click listener holding one screen; its single effect is writing false into that screen's
 * showingTrackInfo flag.
 */
package com.stream.alquran;

import android.content.DialogInterface;

/**
 * Clears showingTrackInfo on any button press. Which button was pressed is ignored.
 */
final class TrackInfoOkListener2
implements DialogInterface.OnClickListener {
    final Podcast12522 podcast;

    TrackInfoOkListener2(Podcast12522 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        podcast.showingTrackInfo = false;
    }
}
