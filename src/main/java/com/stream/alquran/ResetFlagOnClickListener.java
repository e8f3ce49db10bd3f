/*
 * Clears the podcast screen's showingTrackInfo flag when any button of its dialog is clicked,
 * whatever the which value.
 */
package com.stream.alquran;

import android.content.DialogInterface;

final class ResetFlagOnClickListener implements android.content.DialogInterface.OnClickListener
{
    final Podcast12537   			podcast;
    
    ResetFlagOnClickListener(Podcast12537 podcast) {
        this.podcast = podcast;
    }
    
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        podcast.showingTrackInfo = false;
    }
}
