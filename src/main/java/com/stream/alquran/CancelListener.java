/*
 * Dialog cancel listener that clears the podcast's showingTrackInfo flag, so a cancelled info
 * dialog no longer counts as showing.
 */
package com.stream.alquran;

import android.content.DialogInterface;

final class CancelListener implements DialogInterface.OnCancelListener
{
    final Podcast12526 podcast;

    CancelListener( Podcast12526 inPodcast )
    {
        this.podcast = inPodcast;
    }

    @Override
    public final void onCancel( DialogInterface dialog )
    {
        this.podcast.showingTrackInfo = false;
    }
}
