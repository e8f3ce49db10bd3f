/*
 * Cancel listener that stops the activity's pending track info load, clears the item it was for
 * and removes dialog 3.
 */
package com.stream.alquran;

import android.content.DialogInterface;

    /**
     * Cancels the pending track info load when its dialog is canceled.
     */
    final class CancelTaskDialogListener implements DialogInterface.OnCancelListener {

        final Podcast12529 activity;
        
        CancelTaskDialogListener(final Podcast12529 activity) {
            this.activity = activity;
        }
        
        @Override
        public final void onCancel(final DialogInterface dialog) {
            
            // Does nothing when no load is pending, so repeated cancels change nothing.
            if (activity.infoLoadTask != null) {
                activity.infoLoadTask.cancel(true);
                activity.infoLoadTask = null;
                activity.infoItem = null;
                activity.removeDialog(3);
            }
        }
    }
