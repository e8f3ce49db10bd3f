/*
 * Runnable that applies Podcast12521's saved track info offset to a ScrollView.
 */
package com.stream.alquran;

import android.widget.ScrollView;

/** Restores the Podcast12521 track info dialog's saved scroll position once it is laid out. */
final class ScrollToTopRunnable implements Runnable {
    final Podcast12521 podcast;
    final ScrollView scrollView;

    ScrollToTopRunnable(Podcast12521 podcast, ScrollView scrollView) {
        this.podcast = podcast;
        this.scrollView = scrollView;
    }

    @Override
    public final void run() {
        // The value is read when the runnable runs, so changes made after it was posted are used.
        scrollView.scrollTo(0, podcast.trackInfoScrollY);
    }
}
