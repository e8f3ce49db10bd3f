/*
 * Clears the activity's showingTrackInfo flag when the dialog it is attached to is cancelled, for
 * example by the back key.
 */
package com.stream.alquran;

import android.content.DialogInterface;

final class DialogCancelListener
    implements android.content.DialogInterface.OnCancelListener {

    DialogCancelListener(Podcast12514 podcast12514) {
        super();
        podcast = podcast12514;
    }

    public final void onCancel(DialogInterface dialoginterface) {
        podcast.showingTrackInfo = false;
    }

    final Podcast12514 podcast;
}
