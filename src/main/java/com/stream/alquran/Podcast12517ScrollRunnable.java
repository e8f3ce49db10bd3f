/*
 * Runnable posted to a scroll view that restores the Podcast12517 track info scroll offset,
 * reading trackInfoScrollY when it runs rather than when it is built.
 */
package com.stream.alquran;

import android.widget.ScrollView;

/**
 * Podcast12517: Scrolls to the saved trackInfoScrollY with horizontal offset 0.
 */
final class Podcast12517ScrollRunnable implements Runnable {

    Podcast12517ScrollRunnable(Podcast12517 podcast12517, ScrollView scrollview) {
        super();
        podcast = podcast12517;
        scrollView = scrollview;
    }

    public final void run() {
        scrollView.scrollTo(0, podcast.trackInfoScrollY);
    }

    final Podcast12517 podcast;
    final ScrollView scrollView;
}
