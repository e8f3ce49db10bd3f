/*
 * Applies playback broadcasts from the audio service to the list screen, but only while that
 * screen's playlist is the one the service holds. Otherwise another screen's playback could move
 * this seek bar or title. State changes redraw the list rows, and position updates move the seek
 * bar and the elapsed-time label. An error replaces the track title with its message.
 */
package com.stream.alquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class Podcast12527$AudioServiceReceiver extends BroadcastReceiver
{
   final Podcast12527 activity;

   public Podcast12527$AudioServiceReceiver(Podcast12527 activity)
   {
      super();
      this.activity = activity;
   }

   @Override
   public void onReceive(Context context, Intent intent)
   {
      String action = intent.getAction();
      // Checked once for every action, so all broadcasts are ignored while the service is unbound
      // or holds a different playlist.
      if (this.activity.isPlaylistPlaying())
      {
         if ("com.stream.alquran.broadcast.STATE_CHANGED".equals(action))
         {
            intent.getStringExtra("com.stream.alquran.extra.STATE");
            intent.getIntExtra("com.stream.alquran.extra.PLAYER_TYPE", 0);
            BaseAdapter adapter = (BaseAdapter)this.activity.getListAdapter();
            if (adapter != null)
               adapter.notifyDataSetChanged();
         }
         else if ("com.stream.alquran.broadcast.POSITION_CHANGED".equals(action))
         {
            // The seek bar field is cleared in onStop, and position updates that arrive while it
            // is null are dropped.
            if (this.activity.seekBar != null)
            {
               // The same millisecond value drives both the bar's progress and, through
               // TimeFormatter, the current-time label.
               int seekPosition = intent.getIntExtra("com.stream.alquran.extra.SEEK_POSITION", 0);
               this.activity.seekBar.setProgress(seekPosition);
               String timeText = TimeFormatter.formatMillis(seekPosition);
               // The label is looked up on first use and kept in the activity field, so later
               // updates skip findViewById.
               if (this.activity.timeCurrentView == null)
                  this.activity.timeCurrentView = (TextView)this.activity.findViewById(R.id.time_current);
               if (this.activity.timeCurrentView != null)
                  this.activity.timeCurrentView.setText(timeText);
            }
         }
         else if ("com.stream.alquran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
         {
         }
         else if ("com.stream.alquran.broadcast.TRACK_CHANGED".equals(action))
         {
         }
         else if ("com.stream.alquran.broadcast.ERROR".equals(action))
         {
            String message = intent.getStringExtra("com.stream.alquran.extra.ERROR_MESSAGE");
            // setTrackTitle also stores the text in statusText, so the error message survives a
            // rotation through the saved instance state.
            if (message != null)
               this.activity.setTrackTitle(message);
         }
      }
   }
}
