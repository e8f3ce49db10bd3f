/*
 * Toggles timeCurrentView between visible and invisible on each run, with the podcast's
 * pendingRestore flag as the blink phase. While the view is null nothing changes, and the phase
 * stays where it is.
 */
package com.stream.alquran;

import android.view.View;

final class BlinkTask implements Runnable
{
    final Podcast12526 podcast;

    BlinkTask( Podcast12526 inPodcast )
    {
        this.podcast = inPodcast;
    }

    @Override
    public final void run()
    {
        if ( this.podcast.timeCurrentView != null )
        {
            if ( this.podcast.pendingRestore )
                this.podcast.timeCurrentView.setVisibility(View.VISIBLE);
            else
                this.podcast.timeCurrentView.setVisibility( View.INVISIBLE );

            this.podcast.pendingRestore = !this.podcast.pendingRestore;
        }
    }
}
