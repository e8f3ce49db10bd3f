/*
 * Passes cache-service broadcasts on to the episode screen that created it, and acts only on those
 * about the track now shown. Each action is checked in turn. Every branch except LOADED compares a
 * URI extra with activity.getCurrentUri(), so broadcasts about other tracks do nothing. Matching
 * branches update the status text, the download progress bar and the download menu items through
 * the activity's static helpers. A finished download may also start playback. The activity
 * registers this receiver in onStart and unregisters it in onStop.
 */
package com.stream.alquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

public class Podcast12520_Episode$AudioCacheServiceReceiver extends BroadcastReceiver
{
    /**
     * Screen whose views and fields every branch reads or writes; it is fixed at construction.
     */
    final Podcast12520_Episode activity;

    public Podcast12520_Episode$AudioCacheServiceReceiver(Podcast12520_Episode episodeactivity)
    {
        super();
        activity = episodeactivity;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        // LOADED is matched by cache file name, not by URI. Only the file name that the activity's
        // onStop saves, "Podcast12520_cache.dat", refreshes the menu items.
        if ("com.stream.alquran.AudioCache.broadcast.LOADED".equals(action))
        {
            String fileName = intent.getStringExtra("com.stream.alquran.extra.FILENAME");
            if (fileName != null && fileName.equals("Podcast12520_cache.dat"))
                activity.updateDownloadMenuItems();
        } else
        if ("com.stream.alquran.AudioCache.broadcast.DOWNLOADING".equals(action))
        {
            String uri = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");
            // getCurrentUri returns "" when no track is loaded, so the length check stops an empty
            // or missing extra from matching in that case. The same three-part test guards every
            // branch below.
            if (uri != null && uri.length() > 0 && uri.equals(activity.getCurrentUri()))
                activity.updateDownloadMenuItems();
        } else
        if ("com.stream.alquran.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.stream.alquran.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
        {
            // DOWNLOADED and ALREADY_IN_CACHE take the same path. The progress bar is hidden and
            // the menu is refreshed, then the AUTOPLAY extra (false when missing) decides between
            // starting playback and recording DOWNLOADED.
            String uri = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");
            if (uri != null && uri.length() > 0 && uri.equals(activity.getCurrentUri()))
            {
                Podcast12520_Episode.hideDownloadProgress(activity);
                activity.updateDownloadMenuItems();
                boolean autoplay = intent.getBooleanExtra("com.stream.alquran.extra.AUTOPLAY", false);
                if (autoplay)
                {
                    // The play intent carries the screen's trackIndex and the same player type 2
                    // that startPlayback sends. PLAYING is shown and stored before startAudio
                    // starts the service and binds to it if it is not bound yet.
                    Intent playIntent = new Intent("com.stream.alquran.audio.action.PLAY", null, activity.getApplicationContext(), AudioService.class);
                    Podcast12520_Episode.showCacheState(activity, CacheState.PLAYING);
                    // storeCacheState saves the service's position with the state when a service
                    // is bound, and otherwise only the state.
                    Podcast12520_Episode.storeCacheState(activity, uri, CacheState.PLAYING);
                    playIntent.putExtra("com.stream.alquran.extra.TRACK_INDEX", activity.trackIndex);
                    playIntent.putExtra("com.stream.alquran.extra.PLAYER_TYPE", 2);
                    Podcast12520_Episode.startAudio(activity, playIntent);
                } else
                {
                    // Without autoplay the cache keeps DOWNLOADED for this URI, which hides the
                    // download entries in both menus through isDownloadable.
                    Podcast12520_Episode.showCacheState(activity, CacheState.DOWNLOADED);
                    Podcast12520_Episode.storeCacheState(activity, uri, CacheState.DOWNLOADED);
                }
            }
        } else
        if ("com.stream.alquran.AudioCache.broadcast.DELETED".equals(action))
        {
            String uri = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");
            if (uri != null && uri.length() > 0 && uri.equals(activity.getCurrentUri()))
            {
                // The deleted message shows first; after 4500 ms a runnable built from this
                // receiver is posted on the screen's handler.
                activity.setStatusText(context.getString(R.string.status_deleted));
                if (activity.handler != null)
                    activity.handler.postDelayed(new EpisodeStateRunnable(this), 4500L);
                Toast.makeText(activity, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
            }
        } else
        if ("com.stream.alquran.AudioCache.broadcast.CANCELLED".equals(action))
        {
            String uri = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");
            if (uri != null && uri.length() > 0 && uri.equals(activity.getCurrentUri()))
            {
                Podcast12520_Episode.showCacheState(activity, CacheState.CANCELLED);
                activity.updateDownloadMenuItems();
            }
        } else
        if ("com.stream.alquran.AudioCache.broadcast.ERROR".equals(action))
        {
            String uri = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");
            if (uri != null && uri.length() > 0 && uri.equals(activity.getCurrentUri()))
            {
                // A non-empty message from the service becomes the status text through the
                // error_message format. Without one, the generic ERROR label is shown. The menu is
                // refreshed in both cases.
                String errorMessage = intent.getStringExtra("com.stream.alquran.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0)
                    activity.setStatusText(context.getString(R.string.error_message, new Object[] {
                        errorMessage
                    }));
                else
                    Podcast12520_Episode.showCacheState(activity, CacheState.ERROR);
                activity.updateDownloadMenuItems();
            }
        } else
        if ("com.stream.alquran.AudioCache.broadcast.STATUS_CHANGE".equals(action))
        {
            // STATUS_CHANGE carries its URI in the FILE extra, not FROM_URI.
            String uri = intent.getStringExtra("com.stream.alquran.extra.FILE");
            if (uri != null && uri.length() > 0 && uri.equals(activity.getCurrentUri()))
            {
                String status = intent.getStringExtra("com.stream.alquran.extra.STATUS");
                if (status != null)
                {
                    // status must be the exact name of a CacheState constant, or valueOf throws
                    // IllegalArgumentException. A missing extra is skipped by the null check
                    // above.
                    CacheState cachestate = CacheState.valueOf(status);
                    Podcast12520_Episode.showCacheState(activity, cachestate);
                    activity.updateDownloadMenuItems();
                }
            }
        }
    }
}
