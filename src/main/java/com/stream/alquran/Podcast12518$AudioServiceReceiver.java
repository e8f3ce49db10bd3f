package com.stream.alquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

/**
 * <p>
 * Processes broadcasts sent from the audio service.
 * </p>
 */
public class Podcast12518$AudioServiceReceiver extends BroadcastReceiver
{
    final Podcast12518 activity;
    
    public Podcast12518$AudioServiceReceiver(Podcast12518 podcast)
    {
        activity = podcast;
    }

    /**
     * <p>
     * Updates the GUI to reflect changes that occurred in the audio service,
     * when the service is playing this activity's playlist.
     * </p>
     *
     * @param context A Context object
     * @param intent An Intent with information from the audio service
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        
        // Every broadcast is ignored unless the service is playing this activity's playlist.
        if(this.activity.isPlayingThisPlaylist())
        {
            if ("com.stream.alquran.broadcast.STATE_CHANGED".equals(action))
            {
                intent.getStringExtra("com.stream.alquran.extra.STATE");
                intent.getIntExtra("com.stream.alquran.extra.PLAYER_TYPE", 0);
    
                // Force the playlist to refresh.
                BaseAdapter trackListAdapter = (BaseAdapter) this.activity.getListAdapter();
                if(trackListAdapter != null)
                    trackListAdapter.notifyDataSetChanged();
            }
            else if ("com.stream.alquran.broadcast.POSITION_CHANGED".equals(action))
            {
                if (this.activity.seekBar != null)
                {
                    // The same value drives the seek bar and the time label, which TimeFormatter
                    // formats.
                    int pos = intent.getIntExtra("com.stream.alquran.extra.SEEK_POSITION", 0);
                    this.activity.seekBar.setProgress(pos);
                    this.activity.setCurrentTime(Podcast12518.formatTime(pos));
                }
            }
            else if("com.stream.alquran.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("com.stream.alquran.extra.ERROR_MESSAGE");
                // An error message replaces the status line and is kept in statusText across
                // recreation.
                if(message != null)
                    this.activity.setTrackTitle(message);
            }
        }
    }
}
