/*
 * Turns broadcasts from the audio cache service into updates on the episode activity it was built
 * with. Apart from the cache-loaded notice, each action is ignored unless the URI it carries is
 * non-empty and equals activity.getCurrentUri(), so news about other tracks never touches this
 * page. Most handled cases refresh the download menu items through updateDownloadControls, and a
 * finished download can also start playback through activity.startAudioService. The receiver only
 * runs between the activity's onStart, which registers it, and onStop, which unregisters it and
 * clears the service references it reads.
 */
package com.stream.alquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

/**
 * Receiver for messages that announce the progress of file downloads from
 * AudioCacheService.
 */
public class Podcast12514_Episode$AudioCacheServiceReceiver
extends BroadcastReceiver
{
    /**
     * Activity whose views, fields and service references every handler below reads and changes;
     * fixed at construction.
     */
    final Podcast12514_Episode activity;

    public Podcast12514_Episode$AudioCacheServiceReceiver(Podcast12514_Episode activityIn)
    {
        super();
        activity = activityIn;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Exactly one branch runs per broadcast; the filter built in onStart lists the same eight
        // actions handled here.
        String action = intent.getAction();
        if ("com.stream.alquran.AudioCache.broadcast.LOADED".equals(action))
        {
            // The cache has been loaded in the background by the AudioCacheService
            String fileName = 
                intent.getStringExtra("com.stream.alquran.extra.FILENAME");
            // Only a load of the file this page saves in onStop, Podcast12514_cache.dat, refreshes
            // the menu, since the download items depend on what the loaded cache holds.
            if ((fileName != null) && 
                fileName.equals("Podcast12514_cache.dat"))
            {
                activity.updateDownloadControls();
            }
        }
        else if ("com.stream.alquran.AudioCache.broadcast.DOWNLOADING".equals(action))
        {
            // The start of a download for the shown track refreshes the menu so the download and
            // cancel items follow the new cache state.
            String fileUri = 
                intent.getStringExtra("com.stream.alquran.extra.FROM_URI");
            if ((fileUri != null) && (fileUri.length() > 0))
            {
                String current = activity.getCurrentUri();
                if (fileUri.equals(current))
                {
                    activity.updateDownloadControls();
                }
            }
        }
        else if ("com.stream.alquran.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                 "com.stream.alquran.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
        {
            // A finished download and a file that was already cached get the same handling.
            String fileUri = 
                intent.getStringExtra("com.stream.alquran.extra.FROM_URI");
            if ((fileUri != null) && (fileUri.length() > 0))
            {
                String current = activity.getCurrentUri();
                if (fileUri.equals(current))
                {
                    // Don't show the progress bar
                    if (activity.downloadProgress == null)
                    {
                        // The view is looked up lazily and kept in the shared field, which
                        // FileDownloaderReceiver also fills, sizes and hides.
                        activity.downloadProgress = (ProgressBar) activity.findViewById(R.id.download_progress);
                    }
                    if (activity.downloadProgress != null)
                    {
                        activity.downloadProgress.setVisibility(View.GONE);
                    }

                    activity.updateDownloadControls();

                    // AUTOPLAY is false when absent, so only requests that asked for it start
                    // playback; the Download and play context item sets it true when it has to go
                    // through an intent.
                    boolean autoplay = intent.getBooleanExtra("com.stream.alquran.extra.AUTOPLAY", false);
                    if (autoplay)
                    {
                        // The PLAY intent for AudioService is built first, and its extras are
                        // added after the cache entry is updated.
                        Intent play = new Intent("com.stream.alquran.audio.action.PLAY",
                                                     null, 
                                                     activity.getApplicationContext(),
                                                     AudioService.class);
                        activity.showState(CacheState.PLAYING);

                        // The cache records PLAYING for the file, with the service's position when
                        // one is known. A position of -1 stands for none and is also used when no
                        // service is bound, in which case setItem stores the state alone.
                        if ((activity.audioCache != null) && (activity.playlist != null))
                        {
                            int position = (activity.audioService != null) ? activity.audioService.getPosition() : -1;
                            if (position != -1)
                            {
                                activity.audioCache.putItem(fileUri, position, CacheState.PLAYING);
                            }
                            else
                            {
                                activity.audioCache.setItem(fileUri, CacheState.PLAYING);
                            }
                        }

                        // Track index and player type 2 mirror the extras startPlayback sends;
                        // type 2 is the value AudioServiceReceiver needs before it treats later
                        // state broadcasts as belonging to this page.
                        play.putExtra("com.stream.alquran.extra.TRACK_INDEX", 
                                      activity.currentTrack);
                        play.putExtra("com.stream.alquran.extra.PLAYER_TYPE", 
                                      2);

                        // Starts the service and binds to it if the activity is not bound yet; if
                        // it is, the seek bar is refreshed instead.
                        activity.startAudioService(play);
                    }
                    else
                    {
                        // Without autoplay the track is marked DOWNLOADED in the label and in the
                        // cache, using the same position rule as the autoplay branch.
                        activity.showState(CacheState.DOWNLOADED);
                        
                        if ((activity.audioCache != null) && (activity.playlist != null))
                        {
                            int position = (activity.audioService != null) ? activity.audioService.getPosition() : -1;
                            if (position != -1)
                            {
                                activity.audioCache.putItem(fileUri, position, CacheState.DOWNLOADED);
                            }
                            else
                            {
                                activity.audioCache.setItem(fileUri, CacheState.DOWNLOADED);
                            }
                        }
                    }
                }
            }
        }
        else if ("com.stream.alquran.AudioCache.broadcast.DELETED".equals(action))
        {
            String fileUri = 
                intent.getStringExtra("com.stream.alquran.extra.FROM_URI");
            if ((fileUri != null) && (fileUri.length() > 0))
            {
                String current = activity.getCurrentUri();
                if (fileUri.equals(current))
                {
                    // Deleting the shown track's file changes the status text and then shows a
                    // long toast; the menu items are not refreshed here.
                    activity.setStatusText(context.getString(R.string.status_deleted));

                    if (activity.handler != null)
                    {
                        // After 4500 ms, a ReceiverPlaybackSync built from this receiver runs on
                        // the activity's handler; without a handler it is skipped.
                        activity.handler.postDelayed(new ReceiverPlaybackSync(this), 4500);
                    }

                    Toast.makeText(activity, context.getString(R.string.downloaded_file_deleted),
                                   Toast.LENGTH_LONG).show();
                }
            }
        }
        else if ("com.stream.alquran.AudioCache.broadcast.CANCELLED".equals(action))
        {
            String fileUri = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");
            if ((fileUri != null) && (fileUri.length() > 0))
            {
                String current = activity.getCurrentUri();
                if (fileUri.equals(current))
                {
                    // A cancelled download of the shown track shows the CANCELLED label, then the
                    // menu is refreshed for the new cache state.
                    activity.showState(CacheState.CANCELLED);
                    activity.updateDownloadControls();
                }
            }
        }
        else if ("com.stream.alquran.AudioCache.broadcast.ERROR".equals(action))
        {
            String fileUri = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");
            if ((fileUri != null) && (fileUri.length() > 0))
            {
                String current = activity.getCurrentUri();
                if (fileUri.equals(current))
                {
                    String errorMessage = intent.getStringExtra("com.stream.alquran.extra.ERROR_MESSAGE");
                    // A non-empty ERROR_MESSAGE is shown through the error_message format string;
                    // a missing or empty one falls back to the generic ERROR label.
                    if ((errorMessage != null) && (errorMessage.length() > 0))
                    {
                        activity.setStatusText(context.getString(R.string.error_message, errorMessage));
                    }
                    else
                    {
                        activity.showState(CacheState.ERROR);
                    }
                    activity.updateDownloadControls();
                }
            }
        }
        else if ("com.stream.alquran.AudioCache.broadcast.STATUS_CHANGE".equals(action))
        {
            // Status changes carry the URI in the FILE extra rather than FROM_URI.
            String fileUri = intent.getStringExtra("com.stream.alquran.extra.FILE");
            if ((fileUri != null) && (fileUri.length() > 0))
            {
                String current = activity.getCurrentUri();
                if (fileUri.equals(current))
                {
                    String statusName = intent.getStringExtra("com.stream.alquran.extra.STATUS");
                    if (statusName != null)
                    {
                        // The STATUS extra must be the name of a CacheState constant; Enum.valueOf
                        // throws IllegalArgumentException for any other name, and nothing here
                        // catches it.
                        CacheState status = CacheState.valueOf(statusName);
                        activity.showState(status);
                        activity.updateDownloadControls();
                    }
                }
            }
        }
    }
}
