/*
 * Runnable that puts Podcast12522's track info ScrollView back at the screen's saved offset.
 */
package com.stream.alquran;

import android.widget.ScrollView;

/**
 * Restores the saved vertical scroll offset trackInfoScrollY. The horizontal offset is always 0.
 */
final class ScrollToTopRunnable2
implements Runnable {
    final Podcast12522 podcast;

    final ScrollView scrollView;

    ScrollToTopRunnable2(Podcast12522 podcast, ScrollView scrollView) {
        this.podcast = podcast;
        this.scrollView = scrollView;
    }

    @Override
    public final void run() {
        // The offset is read at run time, not captured when the runnable is built.
        scrollView.scrollTo(0, podcast.trackInfoScrollY);
    }
}
