/*
 * Mirrors cache-service broadcasts onto one episode screen by updating its status text, download
 * progress bar, menu items and saved cache state. Every action except LOADED is acted on only when
 * the broadcast's uri is non-empty and equals episode.getCurrentUri(). Broadcasts about other
 * tracks are therefore dropped. LOADED is matched by cache file name instead, since it concerns
 * the whole cache rather than one track. A finished or already-cached download can also start
 * playback through the episode's launchAudio when the broadcast carries the autoplay flag.
 */
package com.stream.alquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

public class Podcast12536_Episode$AudioCacheServiceReceiver extends BroadcastReceiver
{
    /**
     * The screen that every handler reads from and updates. It is set once in the constructor.
     */
    final Podcast12536_Episode episode;

    public Podcast12536_Episode$AudioCacheServiceReceiver(Podcast12536_Episode episode)
    {
        this.episode = episode;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();

        // The file name is compared with the one onStop saves the cache under, so loading any
        // other cache file leaves the menu untouched.
        if ("com.stream.alquran.AudioCache.broadcast.LOADED".equals(action)) {
            // the service is reporting that it has loaded the cache, so re-evaluate
            // the menu options
            String fileName = intent.getStringExtra("com.stream.alquran.extra.FILENAME");
            if (fileName != null && fileName.equals("Podcast12536_cache.dat")) {
                episode.updateMenuItems();
            }
        }
        else if ("com.stream.alquran.AudioCache.broadcast.DOWNLOADING".equals(action)) {
            String uri = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");
            
            // The length check matters because getCurrentUri returns an empty string when no track
            // is shown; without it an empty uri would match that case.
            if (uri != null && uri.length() > 0 && uri.equals(episode.getCurrentUri())) {
                episode.updateMenuItems();
            }
        }
        else if ("com.stream.alquran.AudioCache.broadcast.DOWNLOADED".equals(action)
                || "com.stream.alquran.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
            String uri = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");

            // DOWNLOADED and ALREADY_IN_CACHE share one handler because either way the file is now
            // local. The progress bar is hidden, and updateMenuItems can drop the download items
            // and show delete.
            if (uri != null && uri.length() > 0 && uri.equals(episode.getCurrentUri())) {
                // remove the progress bar
                Podcast12536_Episode.hideDownloadProgress(episode);

                episode.updateMenuItems();

                // The extra defaults to false, so a broadcast without it only marks the track
                // DOWNLOADED in the else branch.
                if (intent.getBooleanExtra("com.stream.alquran.extra.AUTOPLAY", false)) {
                    final Intent audioIntent = new Intent(
                            "com.stream.alquran.audio.action.PLAY",
                            null, episode.getApplicationContext(), AudioService.class);

                    // Status and cache entry become PLAYING before the service is started, so the
                    // screen shows it at once.
                    Podcast12536_Episode.displayStatus(episode, CacheState.PLAYING);
                    Podcast12536_Episode.updateCacheItem(episode, uri, CacheState.PLAYING);

                    // The episode's own trackIndex tells the service what to play. Player type 2
                    // is the value AudioServiceReceiver requires before it applies a state
                    // broadcast to this screen.
                    audioIntent.putExtra("com.stream.alquran.extra.TRACK_INDEX", episode.trackIndex);
                    audioIntent.putExtra("com.stream.alquran.extra.PLAYER_TYPE", 2);

                    // launchAudio starts the service and binds to it if the screen is not bound
                    // yet, or resyncs the seek bar if it is.
                    Podcast12536_Episode.launchAudio(episode, audioIntent);
                }
                else {
                    Podcast12536_Episode.displayStatus(episode, CacheState.DOWNLOADED);
                    Podcast12536_Episode.updateCacheItem(episode, uri, CacheState.DOWNLOADED);
                }
            }
        }
        else if ("com.stream.alquran.AudioCache.broadcast.CANCELLED".equals(action)) {
            String uri = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");

            if (uri != null && uri.length() > 0 && uri.equals(episode.getCurrentUri())) {
                Podcast12536_Episode.displayStatus(episode, CacheState.CANCELLED);

                episode.updateMenuItems();
            }
        }
        else if ("com.stream.alquran.AudioCache.broadcast.ERROR".equals(action)) {
            String uri = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");

            if (uri != null && uri.length() > 0 && uri.equals(episode.getCurrentUri())) {
                String message = intent.getStringExtra("com.stream.alquran.extra.ERROR_MESSAGE");
                // A non-empty message from the service is wrapped in the error_message string; a
                // missing or empty one falls back to the generic ERROR label.
                if (message != null && message.length() > 0) {
                    episode.showStatusText(context.getString(R.string.error_message, message));
                }
                else {
                    Podcast12536_Episode.displayStatus(episode, CacheState.ERROR);
                }

                episode.updateMenuItems();
            }
        }
        else if ("com.stream.alquran.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
            // This action carries the uri in the FILE extra, not in FROM_URI like the others.
            String uri = intent.getStringExtra("com.stream.alquran.extra.FILE");

            if (uri != null && uri.length() > 0 && uri.equals(episode.getCurrentUri())) {
                // update status
                String statusText = intent.getStringExtra("com.stream.alquran.extra.STATUS");
                if (statusText != null) {
                    // valueOf throws IllegalArgumentException for a name that is no CacheState
                    // constant, so STATUS must hold a constant's exact name.
                    CacheState cacheState = CacheState.valueOf(statusText);

                    Podcast12536_Episode.displayStatus(episode, cacheState);
                    episode.updateMenuItems();
                }
            }
        }
        else if ("com.stream.alquran.AudioCache.broadcast.DELETED".equals(action)) {
            String uri = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");
            
            if (uri != null && uri.length() > 0 && uri.equals(episode.getCurrentUri())) {
                episode.showStatusText(context.getString(R.string.status_deleted));
                
                if (episode.handler != null) {
                    // ClearStatusTask is posted to the screen's handler to run after 4500 ms. It
                    // receives this receiver rather than the screen.
                    episode.handler.postDelayed(new ClearStatusTask(this), 4500);
                }
                
                // The screen itself serves as the toast's context.
                Toast.makeText(episode, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
            }
        }
    }
}
