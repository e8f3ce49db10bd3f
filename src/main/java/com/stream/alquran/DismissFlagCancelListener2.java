package com.stream.alquran;

import android.content.DialogInterface;

    /**
     * Updates the showing track info flag when the dialog is canceled.
     */
    final class DismissFlagCancelListener2 implements DialogInterface.OnCancelListener {

        final Podcast12529 activity;
        
        DismissFlagCancelListener2(final Podcast12529 activity) {
            this.activity = activity;
        }
        
        @Override
        public final void onCancel(final DialogInterface dialog) {
            // Cancelling with the back key does not go through the button listener, so the flag is
            // cleared here too.
            activity.showingTrackInfo = false;
        }
    }
