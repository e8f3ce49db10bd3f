/*
 * Forwards audio service broadcasts to the podcast list activity, but only while the service holds
 * the same playlist as the activity, so notices about another playlist never touch this screen.
 * State changes redraw the list, position changes move the seek bar and elapsed-time label, and
 * errors replace the status text.
 */
package com.stream.alquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class Podcast12536$AudioServiceReceiver extends BroadcastReceiver
{
    final Podcast12536 podcast;

    public Podcast12536$AudioServiceReceiver(Podcast12536 activity)
    {
        podcast = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        // Other registered actions, such as track or now-playing text changes, match no branch
        // here and have no effect.
        if (podcast.isPlayingPlaylist())
        {
            if ("com.stream.alquran.broadcast.STATE_CHANGED".equals(action))
            {
                BaseAdapter adapter = (BaseAdapter)podcast.getListAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.stream.alquran.broadcast.POSITION_CHANGED".equals(action))
            {
                if (podcast.progressBar != null)
                {
                    int position = intent.getIntExtra("com.stream.alquran.extra.SEEK_POSITION", 0);
                    podcast.progressBar.setProgress(position);
                    // The elapsed-time view is looked up lazily and cached on the activity;
                    // nothing is updated while the activity has no progress bar.
                    if (podcast.timeCurrentView == null)
                        podcast.timeCurrentView = (TextView)podcast.findViewById(R.id.time_current);
                    if (podcast.timeCurrentView != null)
                        podcast.timeCurrentView.setText(TimeFormatter.formatMillis(position));
                }
            }
            else if ("com.stream.alquran.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("com.stream.alquran.extra.ERROR_MESSAGE");
                if (message != null)
                    podcast.showStatus(message);
            }
        }
    }
}
