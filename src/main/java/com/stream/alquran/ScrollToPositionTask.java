/*
 * Scrolls the track info view back to the vertical offset saved in trackInfoScrollY, with the
 * horizontal scroll at 0.
 */
package com.stream.alquran;

import android.widget.ScrollView;

final class ScrollToPositionTask implements Runnable {
    final Podcast12525 podcast;
    final ScrollView scrollView;

    ScrollToPositionTask(Podcast12525 podcast, ScrollView scrollView) {
        this.podcast = podcast;
        this.scrollView = scrollView;
    }

    public final void run() {
        scrollView.scrollTo(0, podcast.trackInfoScrollY);
    }
}
