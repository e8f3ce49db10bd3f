/*
 * Scrolls the given ScrollView to the podcast's saved trackInfoScrollY at x 0; the offset is read
 * when the runnable runs, not when it is created.
 */
package com.stream.alquran;

import android.widget.ScrollView;

final class ScrollToPositionRunnable4
implements Runnable {
    final Podcast12520 podcast;

    final ScrollView scrollView;

    ScrollToPositionRunnable4(Podcast12520 podcast, ScrollView scrollView) {
        this.podcast = podcast;
        this.scrollView = scrollView;
    }

    @Override
    public final void run() {
        scrollView.scrollTo(0, podcast.trackInfoScrollY);
    }
}
