/*
 * Updates the Podcast12520 screen from audio service broadcasts, but only while the service is
 * playing this screen's playlist; broadcasts about any other playlist are dropped. State changes
 * redraw the list, position changes move the seek bar and time label, and errors replace the
 * status text.
 */
package com.stream.alquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Podcast12520$AudioServiceReceiver extends BroadcastReceiver
{
    final Podcast12520 activity;
    
    public Podcast12520$AudioServiceReceiver(
            Podcast12520 activity)
    {
      super();
      this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        // Checked once per broadcast; with no bound service or no playlist every action is
        // ignored.
        boolean isPlayingThisPlaylist = activity.isPlayingThisPlaylist();
        if (isPlayingThisPlaylist)
        {
            if ("com.stream.alquran.broadcast.STATE_CHANGED".equals(action))
            {
                // Redraw to enable or disable the context menu items:
                String state = intent.getStringExtra("com.stream.alquran.extra.STATE");
                int playerType = intent.getIntExtra("com.stream.alquran.extra.PLAYER_TYPE", 0);
                BaseAdapter listAdapter = (BaseAdapter)activity.getListAdapter();
                if (listAdapter != null)
                    listAdapter.notifyDataSetChanged();
            }
            else if ("com.stream.alquran.broadcast.POSITION_CHANGED".equals(action))
            {
                // The seek bar is null after onStop, so position updates are skipped then.
                if (activity.timeSeekBar != null)
                {
                    // The position defaults to 0 and goes to the seek bar as is and to the time
                    // label through formatTime, which formats it as milliseconds.
                    int pos = intent.getIntExtra("com.stream.alquran.extra.SEEK_POSITION", 0);
                    activity.timeSeekBar.setProgress(pos);
                    Podcast12520.setTimeCurrentText(activity, Podcast12520.formatTime(pos));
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
                String appError = intent.getStringExtra("com.stream.alquran.extra.ERROR_MESSAGE");
                // A null message leaves the current status text in place.
                if (appError != null)
                    Podcast12520.updateStatusText(activity, appError);
            }
        }
    }
}
