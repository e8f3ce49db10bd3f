/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info message when track info
 * could not be loaded.
 */
package com.stream.alquran;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
    final Podcast12537   			podcast;
    
    TrackInfoErrorRunnable(Podcast12537 podcast) {
        this.podcast = podcast;
    }
    
    @Override
    public final void run() {
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
