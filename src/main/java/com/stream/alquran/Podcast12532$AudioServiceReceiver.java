/*
 * Updates the playlist screen from the audio service's broadcasts, but only while
 * isPlayingThisPlaylist holds, so events about another playlist are dropped. State changes redraw
 * the rows, position changes move the seek bar and the elapsed-time text, and errors replace the
 * track title. The activity registers it in onStart and unregisters it in onStop.
 */
package com.stream.alquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * Receives messages from the AudioService to update the playlist display
 * while it is playing this playlist.
 */
public class Podcast12532$AudioServiceReceiver extends BroadcastReceiver {
    final Podcast12532 activity;

    public Podcast12532$AudioServiceReceiver(Podcast12532 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (this.activity.isPlayingThisPlaylist()) {
            if ("com.stream.alquran.broadcast.STATE_CHANGED".equals(action)) {
                BaseAdapter adapter = (BaseAdapter) this.activity.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.stream.alquran.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are skipped while the activity holds no progress bar; onStop
                // sets it to null.
                if (this.activity.progressBar != null) {
                    // A missing SEEK_POSITION extra reads as 0, moving the bar back to its start.
                    int seekPosition = intent.getIntExtra("com.stream.alquran.extra.SEEK_POSITION", 0);
                    this.activity.progressBar.setProgress(seekPosition);

                    // Update the "elapsed time" TextView
                    if (this.activity.currentTimeView == null) {
                        this.activity.currentTimeView = (TextView) this.activity.findViewById(R.id.time_current);
                    }
                    if (this.activity.currentTimeView != null) {
                        this.activity.currentTimeView.setText(TimeFormatter.formatMillis(seekPosition));
                    }
                }
            }
            else if ("com.stream.alquran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // nothing to update
            }
            else if ("com.stream.alquran.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to update
            }
            else if ("com.stream.alquran.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.stream.alquran.extra.ERROR_MESSAGE");
                if (message != null) {
                    // setTrackTitle also stores the message in statusText, which is saved with the
                    // instance state and shown again after recreation.
                    this.activity.setTrackTitle(message);
                }
            }
        }
    }
}
