/*
 * Keeps the episode screen's play controls, seek bar, blink spinner and status line in step with
 * AudioService broadcasts. A state change drives the controls only when it comes from player type
 * 2 and the service's current item is the track this screen shows; otherwise the screen is reset
 * to a stopped look. Position broadcasts move the seek bar and time label, and they also save the
 * position in the cache so the episode can show it again later without the service. A track change
 * switches the screen to the new index through showTrack.
 */
package com.stream.alquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast12528_Episode$AudioServiceReceiver extends BroadcastReceiver {
  /**
   * The activity this receiver updates. All shared state lives there.
   */
  final Podcast12528_Episode episode;

  public Podcast12528_Episode$AudioServiceReceiver(Podcast12528_Episode episode) {
    super();
    this.episode = episode;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();

    if ("com.stream.alquran.broadcast.STATE_CHANGED".equals(action)) {
      String state = intent.getStringExtra("com.stream.alquran.extra.STATE");
      int playerType = intent.getIntExtra("com.stream.alquran.extra.PLAYER_TYPE", 0);
      AudioItem currentItem = (AudioItem)intent.getParcelableExtra("com.stream.alquran.extra.CURRENT_ITEM");
      // Only player type 2 counts, which is the value the episode puts on every PLAY intent it
      // sends.
      boolean okay = playerType == 2;

      // Any mismatch resets the screen: another player, no playlist, no item, or a service index
      // that differs from the displayed track. For example, if the screen shows index 3 while
      // index 5 plays, the seek bar goes back to 0 and the play button is shown.
      if (!okay || episode.playlist == null || currentItem == null || episode.playlist.getCurrentIndex() != episode.currentTrackIndex || !currentItem.isSameAs(episode.playlist.getCurrentItem())) {
        episode.resetSeekBar();
        episode.setPlayControls(false);
        episode.hideSpinner();
      }
      else {
      	// STATE must be the name of a PlaybackState constant; valueOf throws for an unknown name
      	// and for null.
      	PlaybackState playbackState = PlaybackState.valueOf(state);

        // The pause button is shown only while the state is Playing; every other state shows the
        // play button.
        episode.setPlayControls(playbackState == PlaybackState.Playing);

        if (playbackState == PlaybackState.Playing) {
        	episode.updateProgressUi();
          episode.hideSpinner();
          // resolveStatus prefers a state already stored in the cache for this URI, such as
          // DOWNLOADED. It falls back to PLAYING only when the cache has none.
          episode.setStatusText(episode.resolveStatus(episode.getCurrentUri(), CacheState.PLAYING));
        }
        else if (playbackState == PlaybackState.Paused) {
          // While paused, the repeating blink task is started rather than stopped.
          episode.showSpinner();
          episode.setStatusText(CacheState.PAUSED);
        }
        else if (playbackState == PlaybackState.Stopped) {
          episode.resetSeekBar();
          episode.hideSpinner();
          episode.setStatusText(episode.resolveStatus(episode.getCurrentUri(), CacheState.STOPPED));
        }
        else if (playbackState == PlaybackState.Preparing) {
          episode.hideSpinner();

          if (episode.playlist != null) {
            String currentUri = "";

            AudioItem currentTrack = episode.playlist.getItem(episode.currentTrackIndex);

            if (currentTrack != null && currentTrack.isRemote()) {
              currentUri = currentTrack.getUri();

              // The buffering message appears only for a remote track whose file the cache service
              // does not report as loaded, or when no cache service is bound.
              if (!(episode.cacheService != null && episode.cacheService.isLoaded(currentUri))) {
                episode.setStatusMessage(episode.getString(R.string.buffering));
              }
            }
          }
        }

        // When playback is running, the goto-current-track menu item is refreshed after the other
        // updates.
        if (PlaybackState.valueOf(state) == PlaybackState.Playing) {
          episode.updateGotoItem();
        }
      }
    }
    else if ("com.stream.alquran.broadcast.POSITION_CHANGED".equals(action)) {
      String file = intent.getStringExtra("com.stream.alquran.extra.FILE");

      if (episode.isCurrentFile(file)) {
        // The position is in milliseconds, the unit formatMillis and the seek bar's millisecond
        // maximum use.
        int seekPosition = intent.getIntExtra("com.stream.alquran.extra.SEEK_POSITION", 0);

        if (episode.getSeekBar() != null) {
          episode.seekBar.setProgress(seekPosition);

          String currentTime = TimeFormatter.formatMillis(seekPosition);

          episode.setCurrentTime(currentTime);
        }

        if (episode.cacheService != null) {
          // Storing every reported position lets restoreSeekPosition and updateProgressUi show the
          // last place after playback stops or the screen restarts.
          episode.cacheService.putInt(file, seekPosition);
        }
      }
    }
    else if ("com.stream.alquran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
      // Nothing to update.
    }
    else if ("com.stream.alquran.broadcast.TRACK_CHANGED".equals(action)) {
      // The index defaults to -1 when the extra is missing.
      int trackIndex = intent.getIntExtra("com.stream.alquran.extra.TRACK_INDEX", -1);

      // Only a different index calls showTrack, so a broadcast repeating the displayed track does
      // not redraw the screen.
      if (trackIndex != episode.currentTrackIndex) {
        episode.showTrack(trackIndex);
      }
    }
    else if ("com.stream.alquran.broadcast.ERROR".equals(action)) {
      // The error status is shown only while this screen is bound to the audio service.
      if (episode.audioService != null) {
        episode.setStatusText(CacheState.ERROR);
      }
    }
  }
}
