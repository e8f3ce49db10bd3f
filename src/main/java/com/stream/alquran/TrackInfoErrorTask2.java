package com.stream.alquran;

import android.widget.Toast;

    /**
     * Tells the user that the track info could not be loaded.
     */
    final class TrackInfoErrorTask2 implements Runnable {

        final Podcast12529 activity;
        
        TrackInfoErrorTask2(final Podcast12529 activity) {
            this.activity = activity;
        }
        
        @Override
        public final void run() {
            // Dialog 3 is removed before the toast, so the failure does not leave it on screen.
            activity.removeDialog(3);
            Toast.makeText(activity, 
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
        }
    }
