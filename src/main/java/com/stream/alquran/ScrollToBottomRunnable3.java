/*
 * Scrolls the given view to x 0 and the podcast's trackInfoScrollY, which is read at run time, not
 * at construction.
 */
package com.stream.alquran;

import android.widget.ScrollView;

final class ScrollToBottomRunnable3 implements Runnable {

    final Podcast12534 podcast;
    final ScrollView view;

    ScrollToBottomRunnable3 (Podcast12534 podcast, ScrollView view) {
        this.podcast = podcast;
        this.view = view;
    }

    public final void run() {
        this.view.scrollTo(0, this.podcast.trackInfoScrollY);
    }
}
