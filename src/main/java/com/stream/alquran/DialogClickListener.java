/*
 * Clears showingTrackInfo on any button press in its dialog, whatever the which value is.
 */
package com.stream.alquran;

import android.content.DialogInterface;

final class DialogClickListener implements DialogInterface.OnClickListener {
    final Podcast12525 podcast;

    DialogClickListener(Podcast12525 podcast) {
        this.podcast = podcast;
    }

    public final void onClick(DialogInterface dialog, int which) {
        podcast.showingTrackInfo = false;
    }
}
