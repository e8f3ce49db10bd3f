/*
 * Scrolls the given ScrollView to the saved trackInfoScrollY offset, read when the runnable runs
 * rather than when it is built. The x offset stays at 0.
 */
package com.stream.alquran;

import android.widget.ScrollView;

final class ScrollToPositionRunnable implements Runnable
{
    final Podcast12537   			podcast;
    final ScrollView 				scrollView;
    
    ScrollToPositionRunnable(Podcast12537 podcast, ScrollView scrollView) {
        this.podcast = podcast;
        this.scrollView = scrollView;
    }
    
    @Override
    public final void run() {
        scrollView.scrollTo(0, podcast.trackInfoScrollY);
    }
}
