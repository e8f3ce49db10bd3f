/*
 * Reacts to AudioCacheService broadcasts for the episode screen it was built with, and acts only
 * when a broadcast's file name or source URI matches that screen's current track or cache file.
 * When a download finishes or the file is already cached, it hides the download bar, refreshes the
 * download menu items and records the new state and any known playback position in the cache. If
 * the broadcast asked for autoplay, it then starts AudioService on the displayed track. Deletion,
 * cancellation, errors and status changes update the status line and menu items. It keeps no state
 * of its own and reads and writes the episode's fields directly, so it is useful only between the
 * registration in onStart and the unregistration in onStop.
 */
package com.stream.alquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

public class Podcast12528_Episode$AudioCacheServiceReceiver extends BroadcastReceiver {
  /**
   * The activity whose views, services and track index every branch reads and changes.
   */
  final Podcast12528_Episode episode;

  public Podcast12528_Episode$AudioCacheServiceReceiver(Podcast12528_Episode episode) {
    super();
    this.episode = episode;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();

    // LOADED names the cache file rather than a track, so it is compared with the episode's cache
    // file name, the same name onStop saves under.
    if ("com.stream.alquran.AudioCache.broadcast.LOADED".equals(action)) {
      // A missing FILENAME extra gives null, which the check below treats as no match.
      String loadedFileName = intent.getStringExtra("com.stream.alquran.extra.FILENAME");

      if (loadedFileName != null && loadedFileName.equals("Podcast12528" + "_cache.dat")) {
        // The cache file has been loaded. Update the UI, as necessary.

        episode.updateDownloadItems();
      }
    }
    else if ("com.stream.alquran.AudioCache.broadcast.DOWNLOADING".equals(action)) {
      // The file download has started, but it has not finished yet.

      String downloadingUri = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");

      // Broadcasts for other tracks are ignored. When there is no playlist or track, getCurrentUri
      // returns an empty string, and the length check keeps an empty extra from matching it.
      if (downloadingUri != null && downloadingUri.length() > 0 && downloadingUri.equals(episode.getCurrentUri())) {
        episode.updateDownloadItems();
      }
    }
    else if ("com.stream.alquran.AudioCache.broadcast.DOWNLOADED".equals(action)
      || "com.stream.alquran.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
      // The file has been downloaded or was already in the cache.

      String fromUri = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");

      if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentUri())) {
        // The progress bar is looked up lazily and stored on the episode, where the file
        // downloader receiver also uses it.
        if (episode.downloadProgress == null) {
          episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
        }

        if (episode.downloadProgress != null) {
          // A finished or already cached file needs no progress display.
          episode.downloadProgress.setVisibility(View.GONE);
        }

        episode.updateDownloadItems();

        // AUTOPLAY defaults to false, so a broadcast without the extra only records DOWNLOADED and
        // does not start playback.
        boolean autoplayAfterDownloaded = intent.getBooleanExtra("com.stream.alquran.extra.AUTOPLAY", false);

        if (autoplayAfterDownloaded) {
          // This builds the same PLAY intent the episode sends for its own play requests, aimed at
          // the displayed track.
          Intent audioService = new Intent("com.stream.alquran.audio.action.PLAY", null,
            episode.getApplicationContext(), AudioService.class);

          episode.setStatusText(CacheState.PLAYING);

          // Record the state (and the playback position, if known) in the cache.

          if (episode.cacheService != null && episode.playlist != null) {
            // -1 means the position is unknown. With no bound audio service, setItem records only
            // the state, and putItem is used when there is a position to store with it.
            int position = -1;

            if (episode.audioService != null) {
              position = episode.audioService.getPosition();
            }

            if (position != -1) {
              episode.cacheService.putItem(fromUri, position, CacheState.PLAYING);
            }
            else {
              episode.cacheService.setItem(fromUri, CacheState.PLAYING);
            }
          }

          audioService.putExtra("com.stream.alquran.extra.TRACK_INDEX", episode.currentTrackIndex);
          // Player type 2 is the value the audio service receiver requires before a state change
          // may drive this screen.
          audioService.putExtra("com.stream.alquran.extra.PLAYER_TYPE", 2);

          // startPlaybackService starts the service and binds to it if it is not bound yet, so
          // audioService becomes available for later updates.
          episode.startPlaybackService(audioService);
        }
        else {
          episode.setStatusText(CacheState.DOWNLOADED);

          // Record the state (and the playback position, if known) in the cache.

          if (episode.cacheService != null && episode.playlist != null) {
            // This is the same position recording as the autoplay branch, but it stores DOWNLOADED
            // instead of PLAYING.
            int position = -1;

            if (episode.audioService != null) {
              position = episode.audioService.getPosition();
            }

            if (position != -1) {
              episode.cacheService.putItem(fromUri, position, CacheState.DOWNLOADED);
            }
            else {
              episode.cacheService.setItem(fromUri, CacheState.DOWNLOADED);
            }
          }
        }
      }
    }
    else if ("com.stream.alquran.AudioCache.broadcast.DELETED".equals(action)) {
      // DELETED carries the track URI in the FROM_URI extra, like the download events.
      String deletedFileName = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");

      if (deletedFileName != null && deletedFileName.length() > 0 && deletedFileName.equals(episode.getCurrentUri())) {
        episode.setStatusMessage(context.getString(R.string.status_deleted));

        if (episode.handler != null) {
          // An EpisodeReceiverTask built with this receiver is posted on the episode's handler to
          // run 4500 ms later. The handler is always non-null because the field is final and
          // initialised.
          episode.handler.postDelayed(new EpisodeReceiverTask(this), 4500);
        }

        // The toast uses the episode as its context, so it is tied to the activity rather than to
        // the broadcast context.
        Toast.makeText(episode, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
      }
    }
    else if ("com.stream.alquran.AudioCache.broadcast.CANCELLED".equals(action)) {
      String cancelledFileName = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");

      if (cancelledFileName != null && cancelledFileName.length() > 0 && cancelledFileName.equals(episode.getCurrentUri())) {
        episode.setStatusText(CacheState.CANCELLED);
        episode.updateDownloadItems();
      }
    }
    else if ("com.stream.alquran.AudioCache.broadcast.ERROR".equals(action)) {
      String fileName = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");

      if (fileName != null && fileName.length() > 0 && fileName.equals(episode.getCurrentUri())) {
        // A non-empty error text from the service is inserted into the error_message string. If it
        // is missing or empty, the generic ERROR label is shown instead.
        String errorMessage = intent.getStringExtra("com.stream.alquran.extra.ERROR_MESSAGE");

        if (errorMessage != null && errorMessage.length() > 0) {
          episode.setStatusMessage(context.getString(R.string.error_message, errorMessage));
        }
        else {
          episode.setStatusText(CacheState.ERROR);
        }

        episode.updateDownloadItems();
      }
    }
    else if ("com.stream.alquran.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
      // STATUS_CHANGE identifies the track with the FILE extra, not FROM_URI.
      String fileName = intent.getStringExtra("com.stream.alquran.extra.FILE");

      if (fileName != null && fileName.length() > 0 && fileName.equals(episode.getCurrentUri())) {
        String status = intent.getStringExtra("com.stream.alquran.extra.STATUS");

        if (status != null) {
          // The status string must be the exact name of a CacheState constant, because valueOf
          // throws IllegalArgumentException for any other name.
          CacheState cacheState = CacheState.valueOf(status);
          episode.setStatusText(cacheState);
          episode.updateDownloadItems();
        }
      }
    }
  }
}
