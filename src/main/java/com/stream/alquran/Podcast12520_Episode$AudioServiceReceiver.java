package com.stream.alquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Updates the episode screen from AudioService broadcasts; NOW_PLAYING_TEXT_CHANGED is ignored.
 */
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
        String s = intent.getAction();
        if ("com.stream.alquran.broadcast.STATE_CHANGED".equals(s))
        {
             String sort = intent.getStringExtra("com.stream.alquran.extra.STATE");
            int j = intent.getIntExtra("com.stream.alquran.extra.PLAYER_TYPE", 0);
           AudioItem audiogem = (AudioItem)intent.getParcelableExtra("com.stream.alquran.extra.CURRENT_ITEM");
            // State is applied only for player type 2, the type this activity sends. The item must
            // be present, the playlist's current index must equal the shown track, and the item
            // must match the playlist's first item. Anything else resets the screen to its stopped
            // look.
            if (j == 2 && activity.playlist != null && audiogem != null && activity.playlist.getCurrentIndex() == activity.trackIndex && audiogem.isSameAs(activity.playlist.getCurrentItem()))
            {
                // valueOf throws for a state name that is not a PlaybackState constant, or for a
                // missing one.
                Podcast12520_Episode.applyPlayerState(activity, PlaybackState.valueOf(sort));
                if (PlaybackState.valueOf(sort) == PlaybackState.Playing)
                    activity.updateGotoTrackItem();
       
            } else
          {
                activity.resetProgress();
                Podcast12520_Episode.showPlayButton(activity);
                activity.resumeTicker();
            }
        } else
        if ("com.stream.alquran.broadcast.POSITION_CHANGED".equals(s))
        {
            String s1 = intent.getStringExtra("com.stream.alquran.extra.FILE");
            if (activity.isCurrentTrack(s1))
            {
                // Position in ms, 0 if the extra is missing. It is also stored in the cache so a
                // reopened screen resumes there.
                int l = intent.getIntExtra("com.stream.alquran.extra.SEEK_POSITION", 0);
               if (activity.getSeekBar() != null)
                {
                    activity.seekBar.setProgress(l);
                   activity.setCurrentTimeText(TimeFormatter.formatMillis(l));
                }
      			if (activity.audioCache != null)
                {
                    activity.audioCache.putInt(s1, l);
                }
            }
        } else
        if (!"com.stream.alquran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(s))
        {
            if ("com.stream.alquran.broadcast.TRACK_CHANGED".equals(s))
            {
                // Follows the service to its new track only when it differs from the one shown.
                int j1 = intent.getIntExtra("com.stream.alquran.extra.TRACK_INDEX", -1);
                if (j1 != activity.trackIndex)
                    Podcast12520_Episode.showTrack(activity, j1);
            } else
            if ("com.stream.alquran.broadcast.ERROR".equals(s) && activity.audioService != null)
            {
                Podcast12520_Episode.showCacheState(activity, CacheState.ERROR);
            }
        }
    
    }


}
