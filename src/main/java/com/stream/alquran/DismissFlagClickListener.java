/*
 * A click on any of the dialog's buttons clears the podcast's showingTrackInfo flag.
 */
package com.stream.alquran;

import android.content.DialogInterface;

final class DismissFlagClickListener
implements DialogInterface.OnClickListener {
    final Podcast12520 podcast;

    DismissFlagClickListener(Podcast12520 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        podcast.showingTrackInfo = false;
    }
}
