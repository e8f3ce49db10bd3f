/*
 * Dialog click listener that clears showingTrackInfo for any button, so clicking resets the same
 * flag that CancelListener resets on cancel.
 */
package com.stream.alquran;

import android.content.DialogInterface;

final class ClickDismissListener implements DialogInterface.OnClickListener
{
    final Podcast12526 podcast;

    ClickDismissListener(Podcast12526 inPodcast)
    {
        this.podcast = inPodcast;
    }

    @Override
    public final void onClick( DialogInterface dialog, int id )
    {
        this.podcast.showingTrackInfo = false;
    }
}
