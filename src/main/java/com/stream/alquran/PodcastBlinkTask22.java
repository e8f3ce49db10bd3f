/*
 * Runnable that alternately shows and hides the Podcast12530 current time view each time it runs,
 * using its pendingRefresh field as the blink phase.
 */
package com.stream.alquran;

import android.view.View;

/**
 * Runs a blink pattern for the playback indicator.
 */

final class PodcastBlinkTask22 implements Runnable {
	final Podcast12530 activity;

        PodcastBlinkTask22(final Podcast12530 activity) {
            this.activity = activity;
        }
    
        @Override
        public final void run() {
        
            if (activity.currentTimeView != null) {
        	if (activity.pendingRefresh) {
        	    activity.currentTimeView.setVisibility(View.VISIBLE);
        	}
        	
        	else {
        	    activity.currentTimeView.setVisibility(View.INVISIBLE);
        	}
        	
        	// Flipped only when the view exists, so two runs bring back the first visibility.
        	activity.pendingRefresh = !(activity.pendingRefresh);
            }
        }
}
