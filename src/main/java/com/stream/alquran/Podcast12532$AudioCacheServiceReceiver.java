/*
 * Reacts to audio-cache broadcasts for the owning Podcast12532 activity, which registers it in
 * onStart and unregisters it in onStop, so it runs only while the activity is started. The intent
 * action picks one branch: status changes redraw the list rows, a finished or already cached
 * download can start playback, and a deletion or an error shows a toast. When the podcast's cache
 * file has loaded, it also starts a sync task. A broadcast is tied to this screen by looking up
 * its FROM_URI extra in the activity's playlist with indexOfUri; a URI outside the playlist gives
 * -1 and is ignored.
 */
package com.stream.alquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.Toast;

/**
 * Receives messages from the AudioCacheService to support caching of
 * audio files for offline playback.
 */
public class Podcast12532$AudioCacheServiceReceiver extends BroadcastReceiver {
    /**
     * Owning activity; every branch reads or writes its package-private fields and calls its
     * methods directly.
     */
    final Podcast12532 activity;

    public Podcast12532$AudioCacheServiceReceiver(Podcast12532 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.stream.alquran.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
            BaseAdapter adapter = (BaseAdapter) this.activity.getListAdapter();
            // A null adapter means updateList has not built the list yet, so there are no rows to
            // redraw.
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
        else if ("com.stream.alquran.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.stream.alquran.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
            String fromUri = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");
            // A missing or empty URI cannot match a track, so the broadcast is dropped.
            if (fromUri != null && fromUri.length() > 0) {

                // Autoplay the file if it was requested and it belongs to this playlist
                int position = -1;
                if (this.activity.playlist != null) {
                    position = this.activity.playlist.indexOfUri(fromUri);
                }
                // Playback needs both a match in this playlist and the AUTOPLAY extra, which reads
                // as false when the sender left it out.
                if (position != -1 && intent.getBooleanExtra("com.stream.alquran.extra.AUTOPLAY", false)) {
                    // A bound service is switched to this playlist first, so the TRACK_INDEX sent
                    // below is a position in it.
                    if (this.activity.audioService != null) {
                        this.activity.audioService.setPlaylist(this.activity.playlist);
                        this.activity.audioService.refresh();
                        this.activity.audioService.setActive(true);
                    }
                    Intent playIntent = new Intent("com.stream.alquran.audio.action.PLAY", null, this.activity, AudioService.class);
                    playIntent.putExtra("com.stream.alquran.extra.TRACK_INDEX", position);
                    playIntent.putExtra("com.stream.alquran.extra.PLAYER_TYPE", 2);
                    // startService works even before the activity is bound; bindAudioService then
                    // attaches to it, and returns at once if a bind is done or pending.
                    this.activity.startService(playIntent);
                    this.activity.bindAudioService();
                }
            }
        }
        else if ("com.stream.alquran.AudioCache.broadcast.DELETED".equals(action)) {
            String fromUri = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0) {

                // Tell the user when a file from this playlist was deleted
                int position = -1;
                if (this.activity.playlist != null) {
                    position = this.activity.playlist.indexOfUri(fromUri);
                }
                if (position != -1) {
                    Toast.makeText(this.activity, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if ("com.stream.alquran.AudioCache.broadcast.LOADED".equals(action)) {
            String filename = intent.getStringExtra("com.stream.alquran.extra.FILENAME");
            // Only the load of the podcast's own cache data file starts a sync; the new task
            // replaces trackInfoTask, which onStop cancels.
            if (filename != null && filename.equals("Podcast12532_cache.dat")) {
                this.activity.trackInfoTask = new PodcastCacheSyncTask(this.activity);
                if (this.activity.trackInfoTask != null) {
                    this.activity.trackInfoTask.execute();
                }

                // Update the items in the currently visible items
                BaseAdapter adapter = (BaseAdapter) this.activity.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        else if ("com.stream.alquran.AudioCache.broadcast.CANCELLED".equals(action)) {
            // a cancelled download needs no handling here
        }
        else if ("com.stream.alquran.AudioCache.broadcast.ERROR".equals(action)) {
            String message = intent.getStringExtra("com.stream.alquran.extra.ERROR_MESSAGE");
            // An error with a missing or empty message shows nothing.
            if (message != null && message.length() > 0) {
                Toast toast = Toast.makeText(this.activity, message, Toast.LENGTH_LONG);
                toast.show();
            }
        }
    }
}
