/*
 * Scrolls the given ScrollView vertically to the activity's trackInfoScrollY, keeping x at 0, and
 * reads that value when it runs rather than when it is created.
 */
package com.stream.alquran;

import android.widget.ScrollView;

final class ScrollToPositionRunnable2 implements Runnable {

    ScrollToPositionRunnable2(Podcast12514 podcast12514, ScrollView scrollview) {
        super();
        podcast = podcast12514;
        scrollView = scrollview;
    }

    public final void run() {
        scrollView.scrollTo(0, podcast.trackInfoScrollY);
    }

    final Podcast12514 podcast;
    final ScrollView scrollView;
}
