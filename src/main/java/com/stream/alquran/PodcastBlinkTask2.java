/*
 * Runnable that alternately shows and hides the activity's current time view each time it runs,
 * using the contentLoaded field as the blink phase.
 */
package com.stream.alquran;

import android.view.View;

    /**
     * Runs a blink pattern for the playback indicator.
     */
    final class PodcastBlinkTask2 implements Runnable {

        final Podcast12529 activity;

        PodcastBlinkTask2(final Podcast12529 activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {

            if (activity.currentTimeView != null) {

                if (activity.contentLoaded) {
                    activity.currentTimeView.setVisibility(View.VISIBLE);
                }

                else {
                    activity.currentTimeView.setVisibility(View.INVISIBLE);
                }

                // The flag flips only when the view exists, so the phase holds while there is no
                // view.
                activity.contentLoaded = !(activity.contentLoaded);
            }
        }
    }
