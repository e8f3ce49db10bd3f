/*
 * Click listener for the Podcast12517 track info dialog; any button resets showingTrackInfo to
 * false and keeps the stored info strings.
 */
package com.stream.alquran;

import android.content.DialogInterface;

/**
 * Podcast12517: Clears showingTrackInfo for any dialog button; the button index is ignored.
 */
final class Podcast12517TrackInfoOkListener
    implements android.content.DialogInterface.OnClickListener {

    Podcast12517TrackInfoOkListener(Podcast12517 podcast12517) {
        super();
        podcast = podcast12517;
    }

    public final void onClick(DialogInterface dialoginterface, int i) {
        podcast.showingTrackInfo = false;
    }

    final Podcast12517 podcast;
}
