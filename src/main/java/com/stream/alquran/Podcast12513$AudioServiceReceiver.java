/*
 * Mirrors the audio service's playback broadcasts into the list activity's screen, but only while
 * the service is playing the activity's own playlist, as decided by isPlayingThisPlaylist. A state
 * change redraws the list rows, a position update moves the seek bar and rewrites the elapsed-time
 * label, and an error message replaces the track title text through setStatusText.
 */
package com.stream.alquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class Podcast12513$AudioServiceReceiver extends BroadcastReceiver {

    public Podcast12513$AudioServiceReceiver(final Podcast12513 activity) {
        this.activity = activity;
    }
    final Podcast12513 activity;
    @Override
    public void onReceive(final Context context, final Intent intent) {
        String action;
        action = intent.getAction();
        // Broadcasts about any other playlist are dropped as a whole, so playback started from
        // another screen never moves this screen's seek bar or changes its status text.
        if (this.activity.isPlayingThisPlaylist()) {
            if ("com.stream.alquran.broadcast.STATE_CHANGED".equals(action)) {
                String state;
                state =
                        intent.getStringExtra("com.stream.alquran.extra.STATE");
                int playerType =
                        intent.getIntExtra(
                                "com.stream.alquran.extra.PLAYER_TYPE",
                                0);

                BaseAdapter listAdapter;
                listAdapter = (BaseAdapter) this.activity.getListAdapter();
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
            } else if ("com.stream.alquran.broadcast.POSITION_CHANGED".equals(action)) {
                // The activity sets seekBar to null in onStop; while it is null, position updates
                // are skipped entirely, the time label included.
                if (this.activity.seekBar != null) {
                    int seekPosition;
                    seekPosition = intent.getIntExtra("com.stream.alquran.extra.SEEK_POSITION", 0);
                    this.activity.seekBar.setProgress(seekPosition);

                    String timeText;
                    timeText = TimeFormatter.formatMillis(seekPosition);

                    // The label is looked up on first use and cached in the activity's field;
                    // TimeFormatter.formatMillis turns the millisecond position into the displayed
                    // text.
                    if (this.activity.timeCurrentView == null) {
                        this.activity.timeCurrentView =
                                (TextView) this.activity.findViewById(R.id.time_current);
                    }
                    if (this.activity.timeCurrentView != null) {
                        this.activity.timeCurrentView.setText(timeText);
                    }
                }
            } else if ("com.stream.alquran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.stream.alquran.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.stream.alquran.broadcast.ERROR".equals(action)) {
                String errorMessage;
                errorMessage =
                        intent.getStringExtra(
                                "com.stream.alquran.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    this.activity.setStatusText(errorMessage);
                }
            }
        }

    }
}
