/*
 * Button listener whose only effect is to set the screen's showingTrackInfo flag to false,
 * whichever button index arrives in which.
 */
package com.stream.alquran;

import android.content.DialogInterface;

/** OK on the Podcast12521 track info dialog: the dialog is no longer restored. */
final class TrackInfoOkListener implements DialogInterface.OnClickListener {
    final Podcast12521 podcast;

    TrackInfoOkListener(Podcast12521 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        podcast.showingTrackInfo = false;
    }
}
