/*
 * Refreshes the episode screen it was built with whenever the cache service reports a change. Each
 * branch matches one action string. LOADED is matched on the cache file name, and every other
 * branch acts only when its URI extra is non-empty and equals the episode's current URI, so events
 * for other tracks are ignored. The work goes to the episode's static helpers and package-private
 * methods, which update the status text, the download progress bar, the menu items, the cached
 * state and playback. The activity registers this receiver in onStart and unregisters it in
 * onStop.
 */
package com.stream.alquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

/**
 * Listens for broadcasts from AudioCacheService and updates the view as needed.
 */
public class Podcast12534_Episode$AudioCacheServiceReceiver extends BroadcastReceiver {
    /**
     * The activity whose views and services every branch reads and updates; it is fixed at
     * construction.
     */
    final Podcast12534_Episode episode;

    public Podcast12534_Episode$AudioCacheServiceReceiver(Podcast12534_Episode episode) {
        this.episode = episode;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // LOADED carries a file name rather than a URI, and only the name that onStop passes to
        // saveCache triggers a menu refresh.
        if ("com.stream.alquran.AudioCache.broadcast.LOADED".equals(action)) {
            String fileName = intent.getStringExtra("com.stream.alquran.extra.FILENAME");
            if ((fileName != null) && (fileName.equals("Podcast12534_cache.dat"))) {
                this.episode.updateDownloadMenuItems();
            }
        } else if ("com.stream.alquran.AudioCache.broadcast.DOWNLOADING".equals(action)) {
            String uri = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");
            // The empty check comes first because getCurrentUri returns "" when no track is
            // loaded, and an empty extra would otherwise equal it.
            if (((uri != null) && (uri.length() > 0)) && (uri.equals(this.episode.getCurrentUri()))) {
                this.episode.updateDownloadMenuItems();
            }
        } else if (("com.stream.alquran.AudioCache.broadcast.DOWNLOADED".equals(action)) || ("com.stream.alquran.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))) {
            String uri = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");
            if (((uri != null) && (uri.length() > 0)) && (uri.equals(this.episode.getCurrentUri()))) {
                Podcast12534_Episode.hideDownloadProgress(this.episode);
                this.episode.updateDownloadMenuItems();
                // AUTOPLAY is true for the "download and play" context option. Status and cached
                // state become PLAYING before the PLAY intent goes out with player type 2, which
                // is the type AudioServiceReceiver requires before it applies state changes.
                if (intent.getBooleanExtra("com.stream.alquran.extra.AUTOPLAY", false)) {
                    Intent playIntent = new Intent("com.stream.alquran.audio.action.PLAY", null, this.episode.getApplicationContext(), AudioService.class);
                    Podcast12534_Episode.displayStatus(this.episode, CacheState.PLAYING);
                    // saveCacheState also stores the service's playback position when the playback
                    // service is bound.
                    Podcast12534_Episode.saveCacheState(this.episode, uri, CacheState.PLAYING);
                    playIntent.putExtra("com.stream.alquran.extra.TRACK_INDEX", this.episode.trackIndex);
                    playIntent.putExtra("com.stream.alquran.extra.PLAYER_TYPE", 2);
                    Podcast12534_Episode.sendToAudioService(this.episode, playIntent);
                } else {
                    // Without autoplay, the track is marked DOWNLOADED both on screen and in the
                    // cache.
                    Podcast12534_Episode.displayStatus(this.episode, CacheState.DOWNLOADED);
                    Podcast12534_Episode.saveCacheState(this.episode, uri, CacheState.DOWNLOADED);
                }
            }
        } else if ("com.stream.alquran.AudioCache.broadcast.DELETED".equals(action)) {
            String uri = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");
            if (((uri != null) && (uri.length() > 0)) && (uri.equals(this.episode.getCurrentUri()))) {
                this.episode.setStatusText(context.getString(R.string.status_deleted));
                if (this.episode.handler != null) {
                    // EpisodeReceiverStateRunnable is posted 4500 ms later, so the deleted status
                    // text stays at least that long.
                    this.episode.handler.postDelayed(new EpisodeReceiverStateRunnable(this), 4500L);
                }
                Toast.makeText(this.episode, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
            }
        } else if ("com.stream.alquran.AudioCache.broadcast.CANCELLED".equals(action)) {
            String uri = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");
            if (((uri != null) && (uri.length() > 0)) && (uri.equals(this.episode.getCurrentUri()))) {
                Podcast12534_Episode.displayStatus(this.episode, CacheState.CANCELLED);
                this.episode.updateDownloadMenuItems();
            }
        } else if ("com.stream.alquran.AudioCache.broadcast.ERROR".equals(action)) {
            String uri = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");
            if (((uri != null) && (uri.length() > 0)) && (uri.equals(this.episode.getCurrentUri()))) {
                String errorMessage = intent.getStringExtra("com.stream.alquran.extra.ERROR_MESSAGE");
                // A non-empty error message is formatted into the status text; a null or empty one
                // falls back to the generic ERROR label.
                if ((errorMessage != null) && (errorMessage.length() > 0)) {
                    this.episode.setStatusText(context.getString(R.string.error_message, errorMessage));
                } else {
                    Podcast12534_Episode.displayStatus(this.episode, CacheState.ERROR);
                }
                this.episode.updateDownloadMenuItems();
            }
        } else if ("com.stream.alquran.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
            String file = intent.getStringExtra("com.stream.alquran.extra.FILE");
            // STATUS_CHANGE names its file in the FILE extra instead of FROM_URI, but it is
            // compared with the current URI in the same way.
            if (((file != null) && (file.length() > 0)) && (file.equals(this.episode.getCurrentUri()))) {
                String status = intent.getStringExtra("com.stream.alquran.extra.STATUS");
                if (status != null) {
                    // CacheState.valueOf throws IllegalArgumentException if the status string is
                    // not a constant name.
                    Podcast12534_Episode.displayStatus(this.episode, CacheState.valueOf(status));
                    this.episode.updateDownloadMenuItems();
                }
            }
        }
        return;
    }
}
