package com.stream.alquran;

import android.widget.ScrollView;

/**
 * Scrolls the playlist view to the last saved position.
 */
class ScrollToPositionTask3 implements Runnable {

    final Podcast12528 podcast;
    final ScrollView scrollView;

    ScrollToPositionTask3(Podcast12528 podcast, ScrollView scrollView) {
        this.podcast = podcast;
        this.scrollView = scrollView;
    }

    @Override
    public void run() {
        // scrollPosition is read when the task runs, not when it is created; the horizontal offset
        // is always 0.
        scrollView.scrollTo(0, podcast.scrollPosition);
    }
}
