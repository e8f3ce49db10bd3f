/*
 * Clears the podcast screen's showingTrackInfo flag when its dialog is cancelled, so the screen no
 * longer counts it as showing.
 */
package com.stream.alquran;

import android.content.DialogInterface;

final class ResetFlagOnCancelListener implements DialogInterface.OnCancelListener
{
    final Podcast12537   			podcast;
    
    ResetFlagOnCancelListener(Podcast12537 podcast) {
        this.podcast = podcast;
    }
    
    @Override
    public final void onCancel(DialogInterface dialog) {
        podcast.showingTrackInfo = false;
    }
}
