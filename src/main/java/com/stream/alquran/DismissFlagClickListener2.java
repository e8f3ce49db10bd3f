/*
 * Click listener that sets the activity's showingTrackInfo flag to false.
 */
package com.stream.alquran;

import android.content.DialogInterface;

    /**
     * Updates the info flag when the dismissal button is pressed.
     */
    final class DismissFlagClickListener2 implements DialogInterface.OnClickListener {

        final Podcast12529 activity;
        
        DismissFlagClickListener2(final Podcast12529 activity) {
            this.activity = activity;
        }
        
        @Override
        public final void onClick(final DialogInterface dialog, final int which) {
            // The which argument is ignored, so any button wired to this listener clears the flag.
            activity.showingTrackInfo = false;
        }
    }
