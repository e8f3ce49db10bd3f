package com.stream.alquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

/**
 * Updates the episode screen from AudioCacheService broadcasts. Only broadcasts about the URI
 * currently shown are acted on; LOADED checks the cache file name instead.
 */
public class Podcast12520_Episode$AudioCacheServiceReceiver extends BroadcastReceiver
{
    final Podcast12520_Episode activity;

    public Podcast12520_Episode$AudioCacheServiceReceiver(Podcast12520_Episode episodeactivity)
    {
        super();
        activity = episodeactivity;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String s = intent.getAction();
        Intent intent1;
        String s2;
        String s3;
        if ("com.stream.alquran.AudioCache.broadcast.LOADED".equals(s))
        {
            s2 = intent.getStringExtra("com.stream.alquran.extra.FILENAME");
            if (s2 != null && s2.equals("Podcast12520_cache.dat"))
                activity.updateDownloadMenuItems();
        } else
        if ("com.stream.alquran.AudioCache.broadcast.DOWNLOADING".equals(s))
        {
            String s1 = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");
            if (s1 != null && s1.length() > 0 && s1.equals(activity.getCurrentUri()))
                activity.updateDownloadMenuItems();
        } else
        if ("com.stream.alquran.AudioCache.broadcast.DOWNLOADED".equals(s) || "com.stream.alquran.AudioCache.broadcast.ALREADY_IN_CACHE".equals(s))
        {
            s2 = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");
            if (s2 != null && s2.length() > 0 && s2.equals(activity.getCurrentUri()))
            {
                Podcast12520_Episode.hideDownloadProgress(activity);
                activity.updateDownloadMenuItems();
                // With AUTOPLAY the finished download starts playback of the shown track right
                // away. Without it the item is only marked DOWNLOADED.
                boolean flag = intent.getBooleanExtra("com.stream.alquran.extra.AUTOPLAY", false);
                if (flag)
                {
                    intent1 = new Intent("com.stream.alquran.audio.action.PLAY", null, activity.getApplicationContext(), AudioService.class);
                    Podcast12520_Episode.showCacheState(activity, CacheState.PLAYING);
                    Podcast12520_Episode.storeCacheState(activity, s2, CacheState.PLAYING);
                    intent1.putExtra("com.stream.alquran.extra.TRACK_INDEX", activity.trackIndex);
                    intent1.putExtra("com.stream.alquran.extra.PLAYER_TYPE", 2);
                    Podcast12520_Episode.startAudio(activity, intent1);
                } else
                {
                    Podcast12520_Episode.showCacheState(activity, CacheState.DOWNLOADED);
                    Podcast12520_Episode.storeCacheState(activity, s2, CacheState.DOWNLOADED);
                }
            }
        } else
        if ("com.stream.alquran.AudioCache.broadcast.DELETED".equals(s))
        {
            String s4 = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");
            if (s4 != null && s4.length() > 0 && s4.equals(activity.getCurrentUri()))
            {
                activity.setStatusText(context.getString(R.string.status_deleted));
                if (activity.handler != null)
                    activity.handler.postDelayed(new EpisodeStateRunnable(this), 4500L);
                // Duration 1 is Toast.LENGTH_LONG.
                Toast.makeText(activity, context.getString(R.string.downloaded_file_deleted), 1).show();
            }
        } else
        if ("com.stream.alquran.AudioCache.broadcast.CANCELLED".equals(s))
        {
            String s5 = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");
            if (s5 != null && s5.length() > 0 && s5.equals(activity.getCurrentUri()))
            {
                Podcast12520_Episode.showCacheState(activity, CacheState.CANCELLED);
                activity.updateDownloadMenuItems();
            }
        } else
        if ("com.stream.alquran.AudioCache.broadcast.ERROR".equals(s))
        {
            String s6 = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");
            if (s6 != null && s6.length() > 0 && s6.equals(activity.getCurrentUri()))
            {
                s3 = intent.getStringExtra("com.stream.alquran.extra.ERROR_MESSAGE");
                if (s3 != null && s3.length() > 0)
                    activity.setStatusText(context.getString(R.string.error_message, new Object[] {
                        s3
                    }));
                else
                    Podcast12520_Episode.showCacheState(activity, CacheState.ERROR);
                activity.updateDownloadMenuItems();
            }
        } else
        if ("com.stream.alquran.AudioCache.broadcast.STATUS_CHANGE".equals(s))
        {
            String s7 = intent.getStringExtra("com.stream.alquran.extra.FILE");
            if (s7 != null && s7.length() > 0 && s7.equals(activity.getCurrentUri()))
            {
                String s8 = intent.getStringExtra("com.stream.alquran.extra.STATUS");
                if (s8 != null)
                {
                    // valueOf throws IllegalArgumentException for a name that is not a CacheState
                    // constant.
                    CacheState cachestate = CacheState.valueOf(s8);
                    Podcast12520_Episode.showCacheState(activity, cachestate);
                    activity.updateDownloadMenuItems();
                }
            }
        }
    }
}
