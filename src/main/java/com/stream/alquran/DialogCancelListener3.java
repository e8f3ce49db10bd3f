package com.stream.alquran;

import android.content.DialogInterface;

/**
 * Handles cancel dialog event.
 */
final class DialogCancelListener3 implements DialogInterface.OnCancelListener {

    /**
     * Instance of the parent activity.
     */
    final Podcast12523 podcast;

    /**
     * Keeps reference to the parent activity.
     */
    DialogCancelListener3(Podcast12523 podcast) {
        this.podcast = podcast;
    }

    /**
     * Resets the dialog visibility state.
     */
    @Override
    public final void onCancel(DialogInterface dialog) {
        // Back or an outside touch clears the flag just as OK does.
        podcast.showingTrackInfo = false;
    }

}
