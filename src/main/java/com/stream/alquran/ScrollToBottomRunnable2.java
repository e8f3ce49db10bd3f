package com.stream.alquran;

import android.widget.ScrollView;

/**
 * Scrolls the view to the saved vertical position.
 */
final class ScrollToBottomRunnable2 implements Runnable {

    /**
     * Instance of the parent activity.
     */
    final Podcast12523 podcast;

    /**
     * View to scroll.
     */
    final ScrollView scrollView;

    /**
     * Initializes arguments.
     */
    ScrollToBottomRunnable2(Podcast12523 podcast, ScrollView scrollView) {
        this.podcast = podcast;
        this.scrollView = scrollView;
    }

    @Override
    public final void run() {
        // Reads trackInfoScrollY at run time, not at construction; the horizontal position is
        // always 0.
        scrollView.scrollTo(0, podcast.trackInfoScrollY);
    }

}
