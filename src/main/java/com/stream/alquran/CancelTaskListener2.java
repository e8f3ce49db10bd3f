/*
 * When a dialog is cancelled while infoTask is pending, cancels that task with interruption,
 * clears infoTask and trackInfoItem and removes dialog 3. With no pending task, nothing happens.
 */
package com.stream.alquran;

import android.content.DialogInterface;

final class CancelTaskListener2 implements DialogInterface.OnCancelListener
{
    final Podcast12526 podcast;

    CancelTaskListener2( Podcast12526 inPodcast )
    {
        this.podcast = inPodcast;
    }

    @Override
    public final void onCancel( DialogInterface dialog )
    {
        if( this.podcast.infoTask != null )
        {
            this.podcast.infoTask.cancel( true );
            this.podcast.infoTask = null;
            this.podcast.trackInfoItem = null;
            this.podcast.removeDialog( 3 );
        }
    }
}
