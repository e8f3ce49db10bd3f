/*
 * Passes playback-service broadcasts on to the episode screen. STATE_CHANGED updates buttons, seek
 * bar and status only when the service's current item is the track on screen; otherwise the screen
 * goes back to a stopped look. POSITION_CHANGED moves the seek bar and stores the position in the
 * cache under the track's URI. TRACK_CHANGED reloads the screen for a different index. ERROR shows
 * the error state only while the playback service is bound.
 */
package com.stream.alquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast12520_Episode$AudioServiceReceiver extends BroadcastReceiver
{
    final Podcast12520_Episode activity;

    public Podcast12520_Episode$AudioServiceReceiver(Podcast12520_Episode episodeactivity)
    {
        super();
        activity = episodeactivity;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        if ("com.stream.alquran.broadcast.STATE_CHANGED".equals(action))
        {
             String state = intent.getStringExtra("com.stream.alquran.extra.STATE");
            int playerType = intent.getIntExtra("com.stream.alquran.extra.PLAYER_TYPE", 0);
           AudioItem currentItem = (AudioItem)intent.getParcelableExtra("com.stream.alquran.extra.CURRENT_ITEM");
            // All five tests must pass: player type 2, a playlist, an item in the extra, the
            // playlist's current index equal to trackIndex, and that item matching the playlist's
            // current item. The goto-track menu item is refreshed only when the new state is
            // Playing.
            if (playerType == 2 && activity.playlist != null && currentItem != null && activity.playlist.getCurrentIndex() == activity.trackIndex && currentItem.isSameAs(activity.playlist.getCurrentItem()))
            {
                // valueOf throws for a state name that is not a PlaybackState constant, or for a
                // missing one.
                Podcast12520_Episode.applyPlayerState(activity, PlaybackState.valueOf(state));
                if (PlaybackState.valueOf(state) == PlaybackState.Playing)
                    activity.updateGotoTrackItem();
       
            } else
          {
                // For any other track or player the bar and time go to 0:00, the play button shows
                // and the ticker is stopped.
                activity.resetProgress();
                Podcast12520_Episode.showPlayButton(activity);
                activity.resumeTicker();
            }
        } else
        if ("com.stream.alquran.broadcast.POSITION_CHANGED".equals(action))
        {
            String uri = intent.getStringExtra("com.stream.alquran.extra.FILE");
            if (activity.isCurrentTrack(uri))
            {
                // Position is in milliseconds, the same unit as the seek bar; a missing extra
                // gives 0.
                int position = intent.getIntExtra("com.stream.alquran.extra.SEEK_POSITION", 0);
               if (activity.getSeekBar() != null)
                {
                    activity.seekBar.setProgress(position);
                   activity.setCurrentTimeText(TimeFormatter.formatMillis(position));
                }
      			if (activity.audioCache != null)
                {
                    // Saving the position under the URI lets updateCachedProgress and
                    // updateSeekBar restore it when this track is shown again.
                    activity.audioCache.putInt(uri, position);
                }
            }
        } else
        if (!"com.stream.alquran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
        {
            // NOW_PLAYING_TEXT_CHANGED is in the filter registered in onStart but takes no action
            // here.
            if ("com.stream.alquran.broadcast.TRACK_CHANGED".equals(action))
            {
                // -1 is the value when the extra is missing. The screen reloads only when the
                // index differs from the one shown, so a repeat broadcast for the same track is
                // ignored.
                int newTrackIndex = intent.getIntExtra("com.stream.alquran.extra.TRACK_INDEX", -1);
                if (newTrackIndex != activity.trackIndex)
                    Podcast12520_Episode.showTrack(activity, newTrackIndex);
            } else
            if ("com.stream.alquran.broadcast.ERROR".equals(action) && activity.audioService != null)
            {
                // ERROR is handled only while audioService is set, which onStop clears on unbind.
                Podcast12520_Episode.showCacheState(activity, CacheState.ERROR);
            }
        }
    
    }


}
