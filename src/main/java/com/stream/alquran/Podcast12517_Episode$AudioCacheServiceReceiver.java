/*
 * Listens for audio cache broadcasts and reflects them on the episode screen it was built with.
 * Most branches first check that the broadcast's file extra equals the episode's current file URI,
 * so events for other tracks are dropped. LOADED is matched against the cache file name instead.
 * Matching events update the status line, the download progress bar and the menu items through the
 * episode's package-level helpers. A finished download that carries the autoplay flag goes on to
 * start playback through the audio service.
 */
package com.stream.alquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

public class Podcast12517_Episode$AudioCacheServiceReceiver extends BroadcastReceiver
{
    final Podcast12517_Episode episode;

    public Podcast12517_Episode$AudioCacheServiceReceiver(Podcast12517_Episode episode)
    {
    	super();
    	this.episode = episode;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        // DOWNLOADED and ALREADY_IN_CACHE are handled alike. Either way the file is now local, so
        // the progress bar is hidden and the menu is refreshed.
        if("com.stream.alquran.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.stream.alquran.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
        {
            String fileUrl = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");
            // Missing or empty URLs are rejected before the comparison. getCurrentFileUri returns
            // an empty string when no track is loaded, so an empty extra would otherwise match it.
            if(fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(episode.getCurrentFileUri()))
            {
                Podcast12517_Episode.hideDownloadProgress(episode);
                episode.refreshMenuItems();
                // AUTOPLAY is the flag sent by download-and-play requests. Without it the file is
                // only marked and stored as DOWNLOADED.
                if(intent.getBooleanExtra("com.stream.alquran.extra.AUTOPLAY", false))
                {
                    Intent intentService = new Intent("com.stream.alquran.audio.action.PLAY");
                    intentService.setClass(episode.getApplicationContext(), AudioService.class);
                    // The status and the stored cache state are set to PLAYING before the play
                    // intent goes out. The screen therefore shows playing before the service
                    // reports any state. storeCacheState also saves the playback position when the
                    // audio service is bound.
                    Podcast12517_Episode.updateStatus(episode, CacheState.PLAYING);
                    Podcast12517_Episode.storeCacheState(episode, fileUrl, CacheState.PLAYING);
                    // The track index and player type 2 match what play() puts in its own play
                    // intents. The state receiver only applies updates for player type 2.
                    intentService.putExtra("com.stream.alquran.extra.TRACK_INDEX", episode.trackIndex);
                    intentService.putExtra("com.stream.alquran.extra.PLAYER_TYPE", 2);
                    Podcast12517_Episode.startPlaybackService(episode, intentService);
                } else
                {
                    Podcast12517_Episode.updateStatus(episode, CacheState.DOWNLOADED);
                    Podcast12517_Episode.storeCacheState(episode, fileUrl, CacheState.DOWNLOADED);
                }
            }
        } else
        if("com.stream.alquran.AudioCache.broadcast.STATUS_CHANGE".equals(action))
        {
            String file = intent.getStringExtra("com.stream.alquran.extra.FILE");
            if(file != null && file.length() > 0 && file.equals(episode.getCurrentFileUri()))
            {
                String statusString = intent.getStringExtra("com.stream.alquran.extra.STATUS");
                if(statusString != null)
                {
                    // The extra must hold the exact name of a CacheState constant, as valueOf
                    // requires.
                    CacheState status = CacheState.valueOf(statusString);
                    Podcast12517_Episode.updateStatus(episode, status);
                    episode.refreshMenuItems();
                }
            }
        } else
        if("com.stream.alquran.AudioCache.broadcast.LOADED".equals(action))
        {
            String file = intent.getStringExtra("com.stream.alquran.extra.FILENAME");
            // This compares against the same file name the episode passes to saveCache in onStop,
            // not against a track URI.
            if(file != null && file.equals("Podcast12517_cache.dat"))
                episode.refreshMenuItems();
        } else
        if("com.stream.alquran.AudioCache.broadcast.DOWNLOADING".equals(action))
        {
            String fromUri = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");
            if(fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentFileUri()))
                episode.refreshMenuItems();
        } else
        if("com.stream.alquran.AudioCache.broadcast.DELETED".equals(action))
        {
            String fromUri = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");
            if(fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentFileUri()))
            {
                episode.setStatusText(context.getString(R.string.status_deleted));
                // Once the status text shows the deleted message, the task is posted on the
                // episode's handler to run 4.5 seconds later. The toast is shown whether or not
                // the handler exists.
                if(episode.handler != null)
                    episode.handler.postDelayed(new Podcast12517ClearStatusTask(this), 4500L);
                Toast.makeText(episode, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
            }
        } else
        if("com.stream.alquran.AudioCache.broadcast.CANCELLED".equals(action))
        {
            String fromUri = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");
            if(fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentFileUri()))
            {
                Podcast12517_Episode.updateStatus(episode, CacheState.CANCELLED);
                episode.refreshMenuItems();
            }
        } else
        if("com.stream.alquran.AudioCache.broadcast.ERROR".equals(action))
        {
            String fromUri = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");
            if(fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentFileUri()))
            {
                String msg = intent.getStringExtra("com.stream.alquran.extra.ERROR_MESSAGE");
                // A non-empty error message replaces the status text. A null or empty one shows
                // the generic ERROR label instead.
                if(msg != null && msg.length() > 0)
                    episode.setStatusText(context.getString(R.string.error_message, new Object[] {
                        msg
                    }));
                else
                    Podcast12517_Episode.updateStatus(episode, CacheState.ERROR);
                episode.refreshMenuItems();
            }
        }
    }
}
