/*
 * Turns audio cache service broadcasts into updates on the owning podcast list activity. onReceive
 * branches on the action. Status and load notices redraw the list. A finished or already-cached
 * download of a playlist track can start playback when the request asked for autoplay. A deletion
 * of a playlist track and an error message each raise a toast, and a cancellation has no visible
 * effect.
 */
package com.stream.alquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.Toast;

public class Podcast12536$AudioCacheServiceReceiver extends BroadcastReceiver
{
    /**
     * Owning activity; the receiver reads and writes its package-visible fields (playlist,
     * audioService, cacheLoadTask) directly.
     */
    final Podcast12536 podcast;

    public Podcast12536$AudioCacheServiceReceiver(Podcast12536 activity)
    {
        podcast = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        // A status change only redraws the list; the adapter is null until refreshList has
        // installed one, hence the check.
        if ("com.stream.alquran.AudioCache.broadcast.STATUS_CHANGE".equals(action))
        {
            BaseAdapter adapter = (BaseAdapter)podcast.getListAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
            return;
        }
        if ("com.stream.alquran.AudioCache.broadcast.DOWNLOADED".equals(action) ||
            "com.stream.alquran.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
        {
            String uri = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");
            if (uri != null && uri.length() > 0)
            {
                int index = -1;
                if (podcast.playlist != null)
                    index = podcast.playlist.indexOfUri(uri);
                // Autoplay happens only for a URI in the current playlist and only when the sender
                // set AUTOPLAY, as the download-and-play context entry does when no cache service
                // is bound. Example: a DOWNLOADED for the playlist's third URI with AUTOPLAY true
                // sends PLAY with TRACK_INDEX 2.
                if (index != -1 && intent.getBooleanExtra("com.stream.alquran.extra.AUTOPLAY", false))
                {
                    if (podcast.audioService != null)
                    {
                        podcast.audioService.setPlaylist(podcast.playlist);
                        podcast.audioService.refresh();
                        podcast.audioService.setActive(true);
                    }
                    // Play is requested by intent even when the service is not bound;
                    // startAudioService then binds it unless a binding exists or is pending.
                    Intent playIntent = new Intent("com.stream.alquran.audio.action.PLAY", null, podcast, AudioService.class);
                    playIntent.putExtra("com.stream.alquran.extra.TRACK_INDEX", index);
                    playIntent.putExtra("com.stream.alquran.extra.PLAYER_TYPE", 2);
                    podcast.startService(playIntent);
                    podcast.startAudioService();
                }
            }
            return;
        }
        if ("com.stream.alquran.AudioCache.broadcast.DELETED".equals(action))
        {
            String uri = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");
            // Deletions of files outside the current playlist pass silently.
            if (uri != null && uri.length() > 0 && podcast.playlist != null && podcast.playlist.indexOfUri(uri) != -1)
                Toast.makeText(podcast, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
            return;
        }
        if ("com.stream.alquran.AudioCache.broadcast.LOADED".equals(action))
        {
            String filename = intent.getStringExtra("com.stream.alquran.extra.FILENAME");
            // Only the cache file named here starts the cleanup task; loads of any other file are
            // ignored.
            if (filename != null && filename.equals("Podcast12536_cache.dat"))
            {
                podcast.cacheLoadTask = new CacheCleanupTask2(podcast);
                if (podcast.cacheLoadTask != null)
                    podcast.cacheLoadTask.execute(new Void[0]);
                BaseAdapter adapter = (BaseAdapter)podcast.getListAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            return;
        }
        // Only ERROR reaches this block; CANCELLED and any other action leave the activity
        // unchanged.
        if (!"com.stream.alquran.AudioCache.broadcast.CANCELLED".equals(action) &&
            "com.stream.alquran.AudioCache.broadcast.ERROR".equals(action))
        {
            String message = intent.getStringExtra("com.stream.alquran.extra.ERROR_MESSAGE");
            if (message != null && message.length() > 0)
                Toast.makeText(podcast, message, Toast.LENGTH_LONG).show();
        }
    }
}
