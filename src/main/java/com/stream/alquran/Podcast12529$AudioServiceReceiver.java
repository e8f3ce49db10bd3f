/*
 * Mirrors playback events from AudioService into the podcast list activity, but only while the
 * service holds this activity's playlist, as isPlayingPlaylist decides. State changes redraw the
 * rows. Position changes move the seek bar and the elapsed-time label. Errors replace the track
 * title text.
 */
package com.stream.alquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class Podcast12529$AudioServiceReceiver extends BroadcastReceiver {

    final Podcast12529 podcast;

    public Podcast12529$AudioServiceReceiver(Podcast12529 podcast) {
        this.podcast = podcast;
    }

        @Override
        public void onReceive(Context context, Intent intent) {
            String broadcastString = intent.getAction();
            // The check is made for each broadcast, so the receiver starts reacting as soon as the
            // service is handed this playlist.
            if(podcast.isPlayingPlaylist()) {
                if("com.stream.alquran.broadcast.STATE_CHANGED".equals(broadcastString)) {
                    BaseAdapter adapter = (BaseAdapter)podcast.getListAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if("com.stream.alquran.broadcast.POSITION_CHANGED".equals(broadcastString)) {
                    // seekBar is null after onStop, so position updates are skipped until it is
                    // set again; the same integer drives the bar and the formatted label.
                    if(podcast.seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.stream.alquran.extra.SEEK_POSITION", 0);
                        podcast.seekBar.setProgress(seekPosition);
                        String position = TimeFormatter.formatMillis(seekPosition);
                        // The time label is looked up once and kept on the activity; onStop clears
                        // trackTitleView and seekBar but not this view.
                        if(podcast.currentTimeView == null) {
                            podcast.currentTimeView = (TextView)podcast.findViewById(R.id.time_current);
                        }

                        if(podcast.currentTimeView != null) {
                            podcast.currentTimeView.setText(position);
                        }
                    }
                } else if("com.stream.alquran.broadcast.ERROR".equals(broadcastString)) {
                    String errorMsg = intent.getStringExtra("com.stream.alquran.extra.ERROR_MESSAGE");
                    if(errorMsg != null) {
                        // showStatusText also stores the text in statusText, so
                        // onSaveInstanceState keeps the error across recreation.
                        Podcast12529.showStatusText(podcast, errorMsg);
                    }
                }
            }

        }
    }
