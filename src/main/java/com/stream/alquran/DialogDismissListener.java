/*
 * Clears the activity's showingTrackInfo flag when any button of the dialog it is attached to is
 * clicked, whichever button it is.
 */
package com.stream.alquran;

import android.content.DialogInterface;

final class DialogDismissListener
    implements android.content.DialogInterface.OnClickListener {

    DialogDismissListener(Podcast12514 podcast12514) {
        super();
        podcast = podcast12514;
    }

    public final void onClick(DialogInterface dialoginterface, int i) {
        podcast.showingTrackInfo = false;
    }

    final Podcast12514 podcast;
}
