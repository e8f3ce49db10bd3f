package com.stream.alquran;

import android.widget.ScrollView;

    /**
     * Restores the saved vertical scroll offset of the track info view; x is always 0.
     */
    final class ScrollToPositionTask4 implements Runnable {

        final Podcast12529 podcast;
        final ScrollView scrollView;
        
        /**
         * Instantiates a new scroll to position task.
         * 
         * @param scroll the scroll view to use.
         */
        ScrollToPositionTask4(final Podcast12529 podcast, final ScrollView scroll) {
            this.podcast = podcast;
            scrollView = scroll;
        }
        
        @Override
        public final void run() {
            // Runs as a posted task; the offset is read when it runs, not when it is created.
            scrollView.scrollTo(0, podcast.trackInfoScrollY);
        }
    }
