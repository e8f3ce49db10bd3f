/*
 * Runnable that scrolls the given ScrollView to the podcast's trackInfoScrollY with x fixed at 0.
 * It reads the value when run, not when created.
 */
package com.stream.alquran;

import android.widget.ScrollView;

final class ScrollToPositionTask2 implements Runnable
{
    final Podcast12526 podcast;
    final ScrollView   view;

    ScrollToPositionTask2( Podcast12526 inPodcast, ScrollView inView )
    {
        this.podcast = inPodcast;
        this.view = inView;
    }

    @Override
    public final void run()
    {
        this.view.scrollTo( 0, this.podcast.trackInfoScrollY );
    }
}
