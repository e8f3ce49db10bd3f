/*
 * An activity that shows one track of the Podcast12528 playlist, with play and pause buttons, a
 * seek bar, a status line, and context and options menus for download, cancel, stream, pause,
 * stop, rewind and delete. onStart loads the playlist and shows the track chosen by saved state or
 * the launching intent. It also binds AudioService and AudioCacheService and registers three
 * broadcast receivers, which call back into this class's package-private fields and methods;
 * onStop saves the cache file and undoes all of this. The cache service stores each track's
 * CacheState and last seek position by URI, and the display methods fall back on it when the audio
 * service is not on this track. Binding is asynchronous, so audioService and cacheService can be
 * null at any time, and the code checks them before use.
 */
package com.stream.alquran;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.util.Date;

public class Podcast12528_Episode extends SherlockActivity {
  /**
   * Nothing in this class assigns this private flag, so onCreateOptionsMenu removes the share
   * item.
   */
  private boolean shareEnabled = false;

  private TextView statusText;
  SeekBar seekBar;
  TextView currentTimeText;
  private TextView totalTimeText;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private View buttonsView;
  private ImageView backgroundImage;
  /**
   * The download progress bar is package-visible because the two download receivers look it up and
   * show or hide it.
   */
  ProgressBar downloadProgress;

	/**
	 * The four menu items stay null until onCreateOptionsMenu runs, and until then updateGotoItem
	 * and updateDownloadItems do nothing to them.
	 */
	private MenuItem gotoCurrentItem;
  private MenuItem downloadItem;
  private MenuItem cancelDownloadItem;
  private MenuItem deleteItem;

  /**
   * Gates the download entries in the context menu and all three download-related items in
   * onPrepareOptionsMenu.
   */
  private static boolean downloadEnabled = true;

  /**
   * Holds -1 until onCreate looks up the section index. A negative result makes the action bar
   * show the app name instead.
   */
  int podcastIndex = -1;
  /**
   * The position of the displayed track in the playlist, or -1 for none. Only showTrack changes
   * it, and only once the playlist returns a track; it is saved under "Track".
   */
  int currentTrackIndex = -1;

  Playlist playlist;
  /**
   * onStart replaces this default with the play mode from preferences; the context menu's Play
   * item uses it.
   */
  PlayMode streamMode = PlayMode.STREAM;

  AudioService audioService;
  boolean audioBound;
  /**
   * Marks a bind request in progress, so onStart does not issue a second bindService before the
   * connection reports back. onStop clears it together with audioBound.
   */
  private boolean audioBinding;
  private Podcast12528_Episode$AudioServiceReceiver audioReceiver;

  AudioCacheService cacheService;
  boolean cacheBound;
  /**
   * onStart and onStop test this flag, not cacheBound, to decide whether the cache connection is
   * bound.
   */
  boolean cacheBoundFlag;
  private boolean cacheBinding;
  private Podcast12528_Episode$AudioCacheServiceReceiver cacheReceiver;

  private Podcast12528_Episode$FileDownloaderReceiver fileDownloaderReceiver;

  private static HomeAsUpHelper homeAsUpHelper = new HomeAsUpHelper();

  /**
   * The handler is created while the activity is constructed, on the main thread, so tasks the
   * receivers post to it can touch views.
   */
  final Handler handler = new Handler();

  /**
   * setPlayControls also puts these two listeners on the buttons container, matching the current
   * playback state.
   */
  private EpisodeActionClickListener3 playClickListener = new EpisodeActionClickListener3(this, (byte)0);
  private EpisodePlayClickListener7 pauseClickListener = new EpisodePlayClickListener7(this, (byte)0);

  private ServiceConnection audioConnection = new EpisodePlaybackConnection3(this);
  private ServiceConnection cacheConnection = new EpisodeCacheConnection6(this);
  /**
   * The blink task repeats while playback is paused. hideSpinner and onDestroy stop it.
   */
  private RepeatingTask progressSpinner = new RepeatingTask(new EpisodeBlinkTask4(this));
  /**
   * updateProgressUi posts this updater on the seek bar 1 s ahead while playing, and onDestroy
   * removes it.
   */
  Runnable positionUpdater = new EpisodeProgressUpdater5(this);

  // Used to retrieve a pointer to the seek bar instead of using findViewById()
	// every time the progress needs to be updated.

  final SeekBar getSeekBar() {
    // The seek bar is cached after the first lookup. onStop nulls it, so the next call finds the
    // view again.
    seekBar = seekBar == null ? (SeekBar)findViewById(R.id.seekbar) : seekBar;
    return seekBar;
  }

  final void setStatusText(CacheState status) {
    // STOPPED and READY blank the status line; every other state shows its localized label.
    statusText = statusText != null ? statusText : (TextView)findViewById(R.id.status_text);

    if (statusText != null) {
      if (status != CacheState.STOPPED && status != CacheState.READY) {
        statusText.setText(status.getLabel(this));
      }
      else {
        statusText.setText("");
      }
    }
  }

  final CacheState resolveStatus(String uri, CacheState status) {
    // Without a cache service, or when the cache returns NONE for the URI, the given fallback is
    // used. For example, a stored DOWNLOADED wins over a PLAYING fallback.
    CacheState cachedStatus = cacheService != null ? cacheService.loadItem(uri) : CacheState.NONE;

    return cachedStatus == CacheState.NONE ? status : cachedStatus;
  }

  void showTrack(int trackIndex) {
    AudioItem track = null;

    if (playlist != null) {
      track = playlist.getItem(trackIndex);

      if (track != null) {
        // The index is set only after the playlist returns a track, so an index without a track
        // leaves the previous display untouched.
        currentTrackIndex = trackIndex;

        String trackTitle = "";
        String trackDescription = "";

        trackTitle = track.getTitle();
        trackDescription = track.getDescription();

        String trackDate = "";

        if (track.getDate() != null && track.getDate().length() > 0) {
          Date parsedDate = DateParser.parse(track.getDate());
          Date now = new Date();

          if (parsedDate != null) {
            // The date is shown relative to now at minute resolution, with abbreviated words and
            // month. If the date does not parse, the raw date string is shown instead.
            trackDate = android.text.format.DateUtils.getRelativeTimeSpanString(parsedDate.getTime(), now.getTime(), android.text.format.DateUtils.MINUTE_IN_MILLIS, android.text.format.DateUtils.FORMAT_ABBREV_RELATIVE | android.text.format.DateUtils.FORMAT_ABBREV_MONTH).toString();
          }
          else {
            trackDate = track.getDate();
          }
        }

        TextView trackTitleText = (TextView)findViewById(R.id.title_text);

        if (trackTitleText != null) {
          trackTitleText.setText(trackTitle);
        }

        TextView trackText = (TextView)findViewById(R.id.track_text);

        if (currentTrackIndex != -1 && playlist != null) {
	        // The position is shown 1-based. For example, index 2 in a playlist of 10 fills x_of_y
	        // with 3 and 10.
	        String xOfY = getString(R.string.x_of_y,
	          Integer.valueOf(currentTrackIndex + 1),
	          Integer.valueOf(playlist.size()));

	        if (trackText != null) {
	          trackText.setText(xOfY);
	          trackText.setVisibility(View.VISIBLE);
	        }
        }
        else {
        	if (trackText != null) {
        		trackText.setVisibility(View.GONE);
        	}
        }

        TextView trackDateText = (TextView)findViewById(R.id.date_text);

        // An empty or missing date hides the date row entirely rather than leaving a blank line.
        if (trackDate == null || trackDate.length() <= 0) {
          if (trackDateText != null) {
            trackDateText.setVisibility(View.GONE);
          }
        }
        else {
          if (trackDateText != null) {
            trackDateText.setText(trackDate);
            trackDateText.setVisibility(View.VISIBLE);
          }
        }

        TextView trackDescriptionText = (TextView)findViewById(R.id.description_text);

        if (trackDescriptionText != null) {
        	// A null description is replaced by the no_description text.
        	if (trackDescription != null) {
        		trackDescriptionText.setText(trackDescription);
        	}
        	else {
        		trackDescriptionText.setText(getString(R.string.no_description));
        	}
        }

        TextView artistHeadingText = (TextView)findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        TextView artistText = (TextView)findViewById(R.id.artist_text);

        if ("".length() > 0) {
          if (artistHeadingText != null) {
            artistHeadingText.setVisibility(View.VISIBLE);
          }

          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }

          if (artistText != null) {
            artistText.setText("");
            artistText.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (artistHeadingText != null) {
            artistHeadingText.setVisibility(View.GONE);
          }

          if (artistLine != null) {
            artistLine.setVisibility(View.GONE);
          }

          if (artistText != null) {
            artistText.setVisibility(View.GONE);
          }
        }

        // The status line starts from the cache's stored state. If the audio service is bound, the
        // block below may overwrite it.
        refreshStatus(track.getUri());

        if (track.getDuration() > 0) {
          String durationText = TimeFormatter.formatSeconds(track.getDuration());
          setTotalTime(durationText);

          if (getSeekBar() != null) {
            // The track duration is in seconds and the seek bar works in milliseconds. For
            // example, 90 s gives a maximum of 90000.
            seekBar.setMax(track.getDuration() * 1000);
          }
        }

        // Restore the previous position, if any.

        restoreSeekPosition(track.getUri());

        // The goto item and the download items depend on the newly chosen index, so they are
        // refreshed after it changes.
        updateGotoItem();
        updateDownloadItems();

        // When bound, the live playback state takes priority, using the same branches as the
        // STATE_CHANGED handler in the audio receiver.
        if (audioService != null) {
          // Synchronize the controls with the current playback state.

          setPlayControls(audioService.isPlaying());

          // getState is read here even if the service is on another track, so a track that is not
          // playing can still show Playing when the service is playing another one.
          PlaybackState playbackState = audioService.getState();

          if (playbackState == PlaybackState.Playing) {
          	updateProgressUi();
            hideSpinner();
            setStatusText(resolveStatus(getCurrentUri(), CacheState.PLAYING));
          }
          else if (playbackState == PlaybackState.Paused) {
            showSpinner();
            setStatusText(CacheState.PAUSED);
          }
          else if (playbackState == PlaybackState.Stopped) {
            resetSeekBar();
            hideSpinner();
            setStatusText(resolveStatus(getCurrentUri(), CacheState.STOPPED));
          }
          else if (playbackState == PlaybackState.Preparing) {
            hideSpinner();

            if (playlist != null) {
              String currentUri = "";

              AudioItem currentTrack = playlist.getItem(currentTrackIndex);

              if (currentTrack != null && currentTrack.isRemote()) {
                currentUri = currentTrack.getUri();

                if (cacheService == null || !cacheService.isLoaded(currentUri)) {
                  setStatusMessage(getString(R.string.buffering));
                }
              }
            }
          }
        }
      }
    }
  }

  void startPlaybackService(Intent intent) {
  	// startService keeps the service running on its own. Binding is requested only once; if
  	// already bound, the seek bar and controls are refreshed straight away.
  	startService(intent);

    if (!audioBound) {
      audioBinding = true;
      bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    }
    else {
    	updateProgressUi();
    }
  }

  private static void addMenuItem(ContextMenu menu, int id, int resourceId) {
    // Items that already exist in the menu are not added again, so calling this twice with one id
    // adds a single entry.
    android.view.MenuItem existingItem = menu.findItem(id);

    if (existingItem == null) {
      menu.add(ContextMenu.NONE, id, ContextMenu.NONE, resourceId);
    }
  }

  void playWithMode(PlayMode playMode) {
    // Nothing happens when there is no playlist or the displayed index is not valid in it.
    if (playlist != null && playlist.isValidIndex(currentTrackIndex)) {
      if (audioService != null) {
        // The service is given this playlist before any PLAY intent, so the TRACK_INDEX extra
        // refers to the same list.
        audioService.setPlaylist(playlist);
        audioService.refresh();
        audioService.setActive(true);
      }

      AudioItem track = playlist.getItem(currentTrackIndex);

      if (track != null) {
        // Local and stream tracks play directly in the final else branch. A remote track plays
        // from the cache if loaded, streams in STREAM mode, or is otherwise downloaded first.
        if (!track.isLocal() && !track.isStream()) {
          if (!track.isStream() && track.isRemote()) {
            if (cacheService != null) {
              if (cacheService.isLoaded(track.getUri())) {
                Intent playIntent = new Intent("com.stream.alquran.audio.action.PLAY", null,
                  getApplicationContext(), AudioService.class);

                playIntent.putExtra("com.stream.alquran.extra.TRACK_INDEX", currentTrackIndex);
                playIntent.putExtra("com.stream.alquran.extra.PLAYER_TYPE", 2);

                // Playback resumes from the seek bar's position, which is also stored in the cache
                // under the track URI.
                int seekTo = getSeekProgress();
                playIntent.putExtra("com.stream.alquran.extra.SEEK_TO", seekTo);
                cacheService.putInt(track.getUri(), seekTo);

                // If the service is already streaming this very file, the label stays STREAMING
                // even though the cache reports the file loaded.
                if (audioService != null && isCurrentFile(audioService.getCurrentItem().getUri()) && audioService.isStreaming()) {
                  setStatusText(CacheState.STREAMING);
                }
                else {
                  setStatusText(CacheState.PLAYING);
                }

                startPlaybackService(playIntent);
              }
              else if (playMode == PlayMode.STREAM) {
                Intent playIntent = new Intent("com.stream.alquran.audio.action.PLAY", null,
                  getApplicationContext(), AudioService.class);

                playIntent.putExtra("com.stream.alquran.extra.TRACK_INDEX", currentTrackIndex);
                playIntent.putExtra("com.stream.alquran.extra.PLAYER_TYPE", 2);

                int seekTo = getSeekProgress();
                playIntent.putExtra("com.stream.alquran.extra.SEEK_TO", seekTo);
                cacheService.putInt(track.getUri(), seekTo);

                // If the service is already playing this file from local storage, PLAYING is
                // shown; otherwise STREAMING is.
                if (audioService != null && isCurrentFile(audioService.getCurrentItem().getUri()) && audioService.isPlayingLocalFile()) {
                  setStatusText(CacheState.PLAYING);
                }
                else {
                  setStatusText(CacheState.STREAMING);
                }

                startPlaybackService(playIntent);
              }
              else if (isDownloadable(track.getUri())) {
                // Download the file first; playback starts once it has been downloaded.

                String uri = track.getUri();

                if (uri != null && uri.length() > 0) {
                  if (StorageChecker.isExternalStorageAvailable()) {
                    // The current seek position is stored before the download starts, so
                    // restoreSeekPosition can show it again afterwards.
                    cacheService.putInt(track.getUri(), getSeekProgress());

                    // download(uri, false, true) is the same call the "download and play" context
                    // item makes. A false result means the cache service could not start the
                    // download, and only a toast reports it.
                    if (!cacheService.download(uri, false, true)) {
                      Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                    }
                  }
                  else {
                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                  }
                }
              }
            }
            else {
              // A remote track cannot be played, streamed or downloaded here without a bound cache
              // service.
              Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            }
          }
        }
        else {
          Intent playIntent = new Intent("com.stream.alquran.audio.action.PLAY", null,
            getApplicationContext(), AudioService.class);

          playIntent.putExtra("com.stream.alquran.extra.TRACK_INDEX", currentTrackIndex);
          playIntent.putExtra("com.stream.alquran.extra.PLAYER_TYPE", 2);

          int seekTo = getSeekProgress();
          playIntent.putExtra("com.stream.alquran.extra.SEEK_TO", seekTo);

          // The position is remembered only when the cache service is bound; playback starts
          // either way.
          if (cacheService != null) {
            cacheService.putInt(track.getUri(), seekTo);
          }

          setStatusText(CacheState.PLAYING);
          startPlaybackService(playIntent);
        }
      }
    }
  }

  void setPlayControls(boolean isPlaying) {
    // Each view is looked up only when its field is still null.
    playButton = playButton != null ? playButton : (ImageButton)findViewById(R.id.play);
    pauseButton = pauseButton != null ? pauseButton : (ImageButton)findViewById(R.id.pause);
    buttonsView = buttonsView != null ? buttonsView : findViewById(R.id.buttons);

    if (buttonsView != null) {
      // A tap on the container does the opposite of the current state: pause while playing, play
      // otherwise.
      buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
    }

    if (playButton != null) {
      playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
    }

    if (pauseButton != null) {
      pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
    }
  }

  private boolean isDownloadable(String uri) {
    boolean downloadable = false;

    if (cacheService != null) {
      CacheState cacheState = cacheService.loadItem(uri);

      // A track is downloadable unless the cache reports QUEUED, DOWNLOADING, DOWNLOADED or
      // PLAYING. For example, NONE or PAUSED counts as downloadable. Without a cache service the
      // result is always false.
      downloadable = cacheState != CacheState.QUEUED && cacheState != CacheState.DOWNLOADING
        && cacheState != CacheState.DOWNLOADED && cacheState != CacheState.PLAYING;
    }

    return downloadable;
  }

  private boolean isPlaylistPlaying() {
    // True when the service holds this playlist, whether or not it is playing.
    return audioService != null
      && playlist != null
      && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  private boolean isQueuedOrDownloading(String uri) {
    boolean queuedOrDownloading = false;

    if (cacheService != null) {
      CacheState cacheState = cacheService.loadItem(uri);

      // False whenever no cache service is bound.
      queuedOrDownloading = cacheState == CacheState.QUEUED || cacheState == CacheState.DOWNLOADING;
    }

    return queuedOrDownloading;
  }

  private boolean isPlayingCurrentTrack() {
    // Adds the track index check to isPlaylistPlaying. It says nothing about whether audio is
    // actually running.
    return audioService != null
      && playlist != null
      && playlist.isSamePlaylist(audioService.getPlaylist())
      && audioService.getTrackIndex() == currentTrackIndex;
  }

  final boolean isCurrentFile(String filePath) {
    // An empty path is rejected, so the empty string getCurrentUri returns when there is no track
    // never matches.
    return filePath != null && filePath.length() > 0 && filePath.equals(this.getCurrentUri());
  }

  final void pausePlayback() {
    // Playback is paused only when the service is on this playlist and track. PAUSED is stored in
    // the cache before the PAUSE intent is sent.
    if (audioService != null
      && (playlist != null
        && playlist.isSamePlaylist(audioService.getPlaylist())
        && audioService.getTrackIndex() == currentTrackIndex)) {

      if (cacheService != null) {
        cacheService.setItem(getCurrentUri(), CacheState.PAUSED);
      }

      startService(new Intent("com.stream.alquran.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
    }
  }

  final void setStatusMessage(String message) {
    statusText = statusText != null ? statusText : (TextView)findViewById(R.id.status_text);

    if (statusText != null) {
      statusText.setText(message);
    }
  }

  private int getSeekProgress() {
    // Returns 0 when the seek bar view is missing.
    return getSeekBar() != null ? seekBar.getProgress() : 0;
  }

  final void refreshStatus(String uri) {
    if (cacheService != null) {
      setStatusText(cacheService.loadItem(uri));
    }
  }

  final String getCurrentUri() {
    // Returns an empty string when there is no playlist or no item at the current index; callers
    // reject empty strings before comparing.
    AudioItem currentItem = playlist != null ? playlist.getItem(currentTrackIndex) : null;
    return currentItem != null ? currentItem.getUri() : "";
  }

  final void restoreSeekPosition(String filePath) {
    if (cacheService != null) {
      // A positive saved position is shown. Zero or less resets the bar, unless the service is on
      // this track; then the bar is left as it is so updateProgressUi's live position is not
      // wiped.
      int currentPosition = cacheService.getInt(filePath);

      if (currentPosition > 0 && getSeekBar() != null) {
        seekBar.setProgress(currentPosition);

        String currentTime = TimeFormatter.formatMillis(currentPosition);
        setCurrentTime(currentTime);
      }
      else if (currentPosition <= 0 && !isPlayingCurrentTrack()) {
        resetSeekBar();
      }
    }
  }

  final void updateGotoItem() {
    if (gotoCurrentItem != null) {
      boolean gotoCurrentItemVisible = gotoCurrentItem.isVisible();
      // The item is visible only when the bound service holds this playlist and its current index
      // differs from the displayed one, for example while showing index 2 as index 4 plays.
      boolean updatedVisibility =
        audioService != null
        && currentTrackIndex != -1
        && isPlaylistPlaying()
        && (playlist != null
          && playlist.getCurrentIndex() != currentTrackIndex) ? true : false;

      // The options menu is invalidated only when the visibility actually changes.
      if (gotoCurrentItemVisible != updatedVisibility) {
        gotoCurrentItem.setVisible(updatedVisibility);

        invalidateOptionsMenu();
      }
    }
  }

  private void setTotalTime(String totalTime) {
    totalTimeText = totalTimeText != null ? totalTimeText : (TextView)findViewById(R.id.time_total);

    if (totalTimeText != null) {
      totalTimeText.setText(totalTime);
    }
  }

  /**
   * Every receiver calls this after a download event. Each item's visibility is recomputed, and
   * the menu is invalidated at most once.
   */
  final void updateDownloadItems() {
      boolean menuInvalidated = false;

      if (cacheService != null && playlist != null) {
        String uri = getCurrentUri();
        AudioItem track = playlist.getItem(currentTrackIndex);
        // The shared condition: a remote track whose file the cache does not report as loaded.
        boolean downloadable = track != null && track.isRemote() && !cacheService.isLoaded(uri);

        if (downloadItem != null) {
          boolean downloadItemVisible = downloadItem.isVisible();
          boolean downloadableVisibility = false;

          // The download item also requires a cache state that isDownloadable accepts, so QUEUED
          // or DOWNLOADING hides it.
          if (downloadable && isDownloadable(uri)) {
            downloadableVisibility = true;
          }

          if (downloadItemVisible != downloadableVisibility) {
            downloadItem.setVisible(downloadableVisibility);

            menuInvalidated = true;
          }
      	}

      	if (cancelDownloadItem != null) {
      	  boolean cancelText = cancelDownloadItem.isVisible();
      	  // Cancel is shown only while the cache reports DOWNLOADING for an uncached remote track.
      	  boolean cancelDownloadItemText = cacheService != null &&
      	    cacheService.loadItem(uri) == CacheState.DOWNLOADING;
      	  boolean cancelDownloadItemTextVisible = false;

      	  if (downloadable && cancelDownloadItemText) {
      	    cancelDownloadItemTextVisible = true;
      	  }

      	  if (cancelText != cancelDownloadItemTextVisible) {
            cancelDownloadItem.setVisible(cancelDownloadItemTextVisible);

            menuInvalidated = true;
          }
        }

        if (deleteItem != null) {
          boolean deleteVisible = deleteItem.isVisible();
          boolean deleteVisibility = false;

          // Delete is shown for a remote track whose file the cache reports as loaded.
          if (track != null && track.isRemote() && cacheService != null && cacheService.isLoaded(getCurrentUri())) {
            deleteVisibility = true;
          }

          if (deleteVisible != deleteVisibility) {
            deleteItem.setVisible(deleteVisibility);

            menuInvalidated = true;
          }
        }
    	}
      else {
      	// With no cache service or no playlist, all three items are hidden.
      	if (downloadItem != null && downloadItem.isVisible()) {
      	  downloadItem.setVisible(false);
          menuInvalidated = true;
      	}

      	if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
          cancelDownloadItem.setVisible(false);
          menuInvalidated = true;
      	}

      	if (deleteItem != null && deleteItem.isVisible()) {
          deleteItem.setVisible(false);
          menuInvalidated = true;
      	}
      }

      if (menuInvalidated) {
      	invalidateOptionsMenu();
      }
	}

  final void setCurrentTime(String currentTime) {
    currentTimeText = currentTimeText != null ? currentTimeText : (TextView)findViewById(R.id.time_current);

    if (currentTimeText != null) {
      currentTimeText.setText(currentTime);
    }
  }

  final void resetSeekBar() {
    // The seek bar goes to 0 and the time label to "0:00", even if the bar view is missing.
    seekBar = seekBar != null ? seekBar : (SeekBar)findViewById(R.id.seekbar);

    if (seekBar != null) {
      seekBar.setProgress(0);
    }

    setCurrentTime("0:00");
  }

  final void updateProgressUi() {
    // The seek bar is always looked up again here instead of using the cached field.
    seekBar = (SeekBar)findViewById(R.id.seekbar);

    if (seekBar != null && audioService != null) {
      boolean hasAudioData = playlist != null
        && playlist.isSamePlaylist(audioService.getPlaylist());
      // The service's live values are trusted only when it is on this playlist and on the
      // displayed track.
      boolean isPlayingCurrentTrack = hasAudioData
        && audioService.getTrackIndex() == currentTrackIndex;

      if (audioService.isPrepared() && isPlayingCurrentTrack) {
        // The maximum now comes from the service in milliseconds, replacing the seconds-based
        // value set by showTrack.
        seekBar.setMax(audioService.getDuration());
        int currentPosition = audioService.getPosition();

        if (currentPosition > 0) {
          seekBar.setProgress(currentPosition);

          String currentTime = TimeFormatter.formatMillis(currentPosition);
          setCurrentTime(currentTime);
        }
        else {
          seekBar.setProgress(0);
          setCurrentTime("0:00");
        }

        int totalTime = audioService.getDuration();

        if (totalTime > 0) {
          String totalTimeText = TimeFormatter.formatMillis(totalTime);
          setTotalTime(totalTimeText);
        }
        else {
          setTotalTime("0:00");
        }

        if (audioService.isPlaying()) {
          // While playing, positionUpdater is scheduled to run 1 s later.
          seekBar.postDelayed(positionUpdater, 1000);
        }
      }
      else {
      	AudioItem currentTrack = null;

        if (playlist != null) {
          currentTrack = playlist.getItem(currentTrackIndex);
        }

        // Without the service on this track, the bar shows the last position saved in the cache
        // for the displayed URI, or 0 if none is stored.
        if (cacheService != null && currentTrack != null) {
          int currentPosition = cacheService.getInt(currentTrack.getUri());

          if (currentPosition > 0) {
            seekBar.setProgress(currentPosition);

            String currentTime = TimeFormatter.formatMillis(currentPosition);
            setCurrentTime(currentTime);
          }
          else {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
        }
        else {
          seekBar.setProgress(0);
        }
      }

      // A new seek listener is attached on every call.
      seekBar.setOnSeekBarChangeListener(new EpisodeSeekBarListener9(this));
      // The pause button shows only when the service is playing and is on this track.
      setPlayControls(
        audioService.isPlaying() && isPlayingCurrentTrack ? true : false);
    }
  }

  final void showSpinner() {
    if (progressSpinner != null) {
      progressSpinner.start();
    }
  }

  final void hideSpinner() {
    // Nothing happens until the time label view has been found and stored. When it runs, the label
    // is also made visible again.
    if (progressSpinner != null && currentTimeText != null) {
      progressSpinner.stop();

      currentTimeText.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public void onBackPressed() {
    // The activity is always finished on Back, after the shared back hook runs.
    ActivityHooks.onBackPressed(this);

    finish();
  }

  @Override
  public boolean onContextItemSelected(android.view.MenuItem item) {
    // The ids are the ones added in onCreateContextMenu().

    switch (item.getItemId()) {
      // Ids 11 to 19 match the entries onCreateContextMenu adds. Item 11 downloads and then
      // autoplays, through the bound service or, failing that, a DOWNLOAD intent with AUTOPLAY
      // true.
      case 11: {
        if (cacheService != null) {
          cacheService.download(getCurrentUri(), false, true);
        }
        else {
          Intent downloadIntent = new Intent("com.stream.alquran.AudioCache.action.DOWNLOAD", null,
            getApplicationContext(), AudioCacheService.class);

          downloadIntent.putExtra("com.stream.alquran.extra.FROM_URI", getCurrentUri());
          downloadIntent.putExtra("com.stream.alquran.extra.AUTOPLAY", true);

          startService(downloadIntent);
        }

        break;
      }
      // Item 12 downloads without autoplay; the fallback intent sends AUTOPLAY false.
      case 12: {
        if (cacheService != null) {
          cacheService.download(getCurrentUri(), false, false);
        }
        else {
          Intent cacheIntent = new Intent("com.stream.alquran.AudioCache.action.DOWNLOAD", null,
            getApplicationContext(), AudioCacheService.class);

          cacheIntent.putExtra("com.stream.alquran.extra.FROM_URI", getCurrentUri());
          cacheIntent.putExtra("com.stream.alquran.extra.AUTOPLAY", false);

          startService(cacheIntent);
        }

        break;
      }
      // Cancel is possible only through the bound cache service; without it the item does nothing.
      case 13: {
        if (cacheService != null) {
          cacheService.cancelDownload(getCurrentUri());
        }

        break;
      }
      case 14: {
        // Item 14 always streams, whatever the preference says.
        playWithMode(PlayMode.STREAM);

        break;
      }
      case 15: {
        // Item 15 plays using the play mode from preferences.
        playWithMode(streamMode);

        break;
      }
      case 16: {
        if (isPlayingCurrentTrack()) {
          pausePlayback();
        }

        break;
      }
      case 17: {
        if (isPlaylistPlaying()) {
          startService(new Intent("com.stream.alquran.audio.action.STOP", null, getApplicationContext(), AudioService.class));
        }

        break;
      }
      case 18: {
        if (isPlaylistPlaying()) {
          // Rewind seeks the service to 0 and clears the saved position of the playlist's current
          // item, which is the track being played. The bar is reset only if that track is also the
          // displayed one.
          audioService.seekTo(0);

          if (cacheService != null && playlist != null) {
            AudioItem currentTrack = playlist.getCurrentItem();

            if (currentTrack != null) {
              cacheService.putInt(currentTrack.getUri(), 0);
            }
          }

          if (getSeekBar() != null && isPlayingCurrentTrack()) {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
        }

        break;
      }
      case 19: {
        if (cacheService != null) {
          // Delete goes through the bound service, or through a DELETE intent when the service is
          // not bound.
          cacheService.deleteFile(getCurrentUri());
        }
        else {
          Intent deleteIntent = new Intent("com.stream.alquran.AudioCache.action.DELETE", null,
            getApplicationContext(), AudioCacheService.class);

          deleteIntent.putExtra("com.stream.alquran.extra.FROM_URI", getCurrentUri());

          startService(deleteIntent);
        }

        break;
      }
      default:
        // Ids not listed here go to the framework's default handling.
        return super.onContextItemSelected(item);
    }

    return true;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.podcast_episode_podcast12528);

    TextView statusTextView = (TextView)findViewById(R.id.status_text);

    if (statusTextView != null) {
      try {
        // If the color string does not parse, the exception is swallowed and the status text keeps
        // its layout color.
        statusTextView.setTextColor(ColorParser.parseColor("#bebebe"));
      }
      catch (IllegalArgumentException iae) {
        // The color string contains an invalid color value.
      }
    }

    playButton = playButton != null ? playButton : (ImageButton)findViewById(R.id.play);

    if (playButton != null) {
      playButton.setOnClickListener(playClickListener);
      // Long-pressing the play button, the pause button or the container opens the same context
      // menu.
      registerForContextMenu(playButton);
    }

    pauseButton = pauseButton != null ? pauseButton : (ImageButton)findViewById(R.id.pause);

    if (pauseButton != null) {
      pauseButton.setOnClickListener(pauseClickListener);
      registerForContextMenu(pauseButton);
    }

    buttonsView = buttonsView != null ? buttonsView : findViewById(R.id.buttons);

    if (buttonsView != null) {
      registerForContextMenu(buttonsView);
    }

    if (podcastIndex == -1) {
      // The section index is looked up only while it is still -1.
      podcastIndex = ActionBarHelper.getSectionIndex(this, "com.stream.alquran.Podcast12528");
    }

    ActionBar actionBar = getSupportActionBar();

    if (actionBar != null) {
      // The home-as-up behaviour is decided by the helper with the "list" argument.
      ActionBarHelper.setupActionBar(actionBar, true, homeAsUpHelper.shouldUseHomeAsUp(this, "list"));

      if (podcastIndex >= 0) {
        ActionBarHelper.setTitle(actionBar, ActionBarHelper.getTitle(this, podcastIndex));
      }
      else {
        ActionBarHelper.setTitle(actionBar, getString(R.string.app_name));
      }
    }

    backgroundImage = (ImageView)findViewById(R.id.background_image);

    if (backgroundImage != null) {
      Resources resources = getResources();
      ImageLoader.loadImage(backgroundImage, resources, R.drawable.podcast12528_background_image);
    }

    View backgroundFrosting = findViewById(R.id.background_frosting);

    if (backgroundFrosting != null) {
      backgroundFrosting.setBackgroundColor(0x7F333333);
    }

    if (savedInstanceState != null) {
    	// The restored index is kept in currentTrackIndex, and onStart shows it once the playlist
    	// is available.
    	currentTrackIndex = savedInstanceState.getInt("Track");

      if (playlist != null && currentTrackIndex != -1) {
        showTrack(currentTrackIndex);
      }
    }

    // Show the track passed in the launching intent.

    if (playlist != null && currentTrackIndex == -1) {
      Intent caller = getIntent();

      if (caller != null) {
        int trackIndex = caller.getIntExtra("TRACK_INDEX", -1);

        // The playlist is fetched from the manager before the intent's track is shown.
        playlist = Podcast12528_PlaylistManager.getPlaylist();

      	showTrack(trackIndex);
      }
    }

    // The shared creation hook runs after the layout and action bar are set up.
    ActivityHooks.onCreate(this);

    // Let the volume keys control the music stream.

    setVolumeControlStream(AudioManager.STREAM_MUSIC);
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);

    if (menu != null) {
      menu.setHeaderTitle(R.string.audio_context_menu_title);

      // The context menu gets entries only when the cache service is bound and a playlist exists;
      // otherwise only the header title is set.
      if (cacheService != null && playlist != null) {
        AudioItem audioItem = null;
        audioItem = playlist.getItem(currentTrackIndex);

        boolean downloadable = audioItem != null
          && audioItem.isRemote()
          && !cacheService.isLoaded(getCurrentUri());

        // An uncached remote track offers download, cancel, stream, pause and stop. Any other
        // track offers play, pause and stop.
        if (downloadable) {
          if (downloadEnabled) {
            if (isDownloadable(getCurrentUri())) {
              addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
              addMenuItem(menu, 12, R.string.audio_context_menu_download);
            }
          }

          if (isQueuedOrDownloading(getCurrentUri())) {
            addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
          }

          String uri = getCurrentUri();
          CacheState cacheState = null;

          // Streaming is offered unless the cache reports STREAMING, DOWNLOADING, DOWNLOADED,
          // PLAYING or PAUSED for the URI.
          boolean streamable = cacheService != null &&
            (cacheState = cacheService.loadItem(uri)) != CacheState.STREAMING
            && cacheState != CacheState.DOWNLOADING && cacheState != CacheState.DOWNLOADED
            && cacheState != CacheState.PLAYING && cacheState != CacheState.PAUSED;

          if (streamable) {
            addMenuItem(menu, 14, R.string.audio_context_menu_stream);
          }

          if (isPlayingCurrentTrack() && audioService.isPlaying()) {
            addMenuItem(menu, 16, R.string.audio_context_menu_pause);
          }

          if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
            addMenuItem(menu, 17, R.string.audio_context_menu_stop);
          }
        }
        else {
          if (audioService != null) {
            // Play is offered unless this exact track is already playing.
            if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
              addMenuItem(menu, 15, R.string.audio_context_menu_play);
            }

            if (isPlayingCurrentTrack() && audioService.isPlaying()) {
              addMenuItem(menu, 16, R.string.audio_context_menu_pause);
            }

            if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
              addMenuItem(menu, 17, R.string.audio_context_menu_stop);
            }
          }
          else {
            if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
              addMenuItem(menu, 15, R.string.audio_context_menu_play);
            }
          }
        }

        // Rewind appears only when the seek bar is past 0.
        if (seekBar != null && seekBar.getProgress() > 0) {
          addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
        }

        // Delete appears whenever the file for the displayed track is loaded in the cache.
        if (cacheService.isLoaded(getCurrentUri())) {
          addMenuItem(menu, 19, R.string.audio_context_menu_delete);
        }
      }
    }
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;

    switch (id) {
      case 0:
        // Dialog id 0 is the about dialog; all other ids go to the framework.
        dialog = AboutDialog.createAboutDialog(this);
        break;
      default:
        dialog = super.onCreateDialog(id);
        break;
    }

    return dialog;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater menuInflater = getSupportMenuInflater();
    menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);

    // These item references are what updateGotoItem, updateDownloadItems and onPrepareOptionsMenu
    // change later.
    gotoCurrentItem = menu.findItem(R.id.goto_current_track);
    downloadItem = menu.findItem(R.id.download);
    cancelDownloadItem = menu.findItem(R.id.cancel_download);
    deleteItem = menu.findItem(R.id.delete);

    if (shareEnabled) {
      MenuItem shareItem = menu.findItem(R.id.share);

      if (shareItem != null) {
        ShareActionProvider shareActionProvider = (ShareActionProvider)shareItem.getActionProvider();

        if (shareActionProvider != null) {
          shareActionProvider.setShareHistoryFileName("share_history.xml");

          String shareText = "";

          // The share text starts with the activity title and is replaced by the track's title
          // when there is a track.
          String trackName = getTitle().toString();

          String trackArtist = null;
          String trackAlbum = null;
          String trackDate = null;

          if (playlist != null) {
            AudioItem currentTrack = playlist.getItem(currentTrackIndex);

            if (currentTrack != null) {
              trackName = currentTrack.getTitle();
              trackArtist = currentTrack.getArtist();
              trackAlbum = currentTrack.getAlbum();
              trackDate = currentTrack.getDate();

              boolean hasArtist = trackArtist != null && trackArtist.length() > 0 ? true : false;
              boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0 ? true : false;
              boolean hasDate = trackDate != null && trackDate.length() > 0 ? true : false;

              // Artist, album and date go in parentheses, and the URI is appended after a space.
              // For example, a title with an artist and no album or date gives "Title (Artist)
              // uri".
              if (hasArtist
                || hasAlbum
                || hasDate) {
                trackName += " (";

                if (hasArtist) {
                  trackName += trackArtist;

                  if (hasAlbum) {
                    trackName += ", " + trackAlbum;
                  }

                  if (hasDate) {
                    Date dateTime = DateParser.parse(trackDate);

                    if (dateTime != null) {
                      int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL;
                      trackName += ", " + DateUtils.formatDateTime(this, dateTime.getTime(), flags);
                    }
                  }
                }
                else if (hasAlbum) {
                  trackName += trackAlbum;

                  if (hasDate) {
                    Date dateTime = DateParser.parse(trackDate);

                    if (dateTime != null) {
                      int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL;
                      trackName += ", " + DateUtils.formatDateTime(this, dateTime.getTime(), flags);
                    }
                  }
                }

                if (hasDate) {
                  Date dateTime = DateParser.parse(trackDate);

                  if (dateTime != null) {
                    int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL;
                    trackName += DateUtils.formatDateTime(this, dateTime.getTime(), flags);
                  }
                }

                trackName += ")";
              }

              trackName += " ";
              trackName += currentTrack.getUri();

              shareText = trackName;
            }
          }
          else {
            shareText = trackName;
          }

          Intent intent = new Intent(android.content.Intent.ACTION_SEND);
          intent.setType("text/plain");
          intent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));

          shareActionProvider.setShareIntent(intent);
        }
      }
    }
    else {
      menu.removeItem(R.id.share);
    }

    // The common items are added after the episode menu, whether or not sharing is enabled.
    ActionBarHelper.addCommonItems(menuInflater, menu, true);

    return super.onCreateOptionsMenu(menu);
  }

  @Override
  protected void onDestroy() {
    // The shared hook runs before super.onDestroy, and cleanup follows.
    ActivityHooks.onDestroy(this);
    super.onDestroy();

    if (progressSpinner != null) {
      progressSpinner.stop();
    }

    if (getSeekBar() != null) {
      // Pending position updates are removed so they do not run after the activity is destroyed.
      seekBar.removeCallbacks(positionUpdater);
    }

    if (backgroundImage != null) {
      // The image's drawables and the field are cleared when the activity is destroyed.
      backgroundImage.setImageDrawable(null);
      backgroundImage.setBackgroundDrawable(null);
      backgroundImage = null;
    }
  }

  @Override
  protected void onNewIntent(Intent intent) {
  	if (intent != null) {
      setIntent(intent);

      // A null playlist from the manager keeps the current one.
      Playlist newPlaylist = Podcast12528_PlaylistManager.getPlaylist();

      if (newPlaylist != null) {
      	playlist = newPlaylist;
      }

      int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

      // A TRACK_INDEX of -1 or a missing extra leaves the displayed track unchanged.
      if (trackIndex != -1) {
        showTrack(trackIndex);
      }
  	}
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean okay = false;

    switch (item.getItemId()) {
      case R.id.download: {
        if (cacheService != null) {
          cacheService.download(getCurrentUri(), false, false);
        }
        else {
          Intent cacheIntent = new Intent("com.stream.alquran.AudioCache.action.DOWNLOAD", null,
            getApplicationContext(), AudioCacheService.class);

          cacheIntent.putExtra("com.stream.alquran.extra.FROM_URI", getCurrentUri());
          cacheIntent.putExtra("com.stream.alquran.extra.AUTOPLAY", false);

          startService(cacheIntent);
        }

        break;
      }
      case R.id.cancel_download: {
        if (cacheService != null) {
          cacheService.cancelDownload(getCurrentUri());
        }

        break;
      }
  		case R.id.goto_current_track:
        if (playlist != null) {
          // This local variable hides the field. It holds the track the playlist marks as current,
          // which is then shown here.
          int currentTrackIndex = playlist.getCurrentIndex();

          if (currentTrackIndex != -1) {
          	showTrack(currentTrackIndex);
          }
          else {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
          }
  			}
        else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }

        break;
      case R.id.rewind: {
      	// Rewind from the options menu follows the same steps as context item 18.
      	if (isPlaylistPlaying()) {
          audioService.seekTo(0);

          if (cacheService != null && playlist != null) {
            AudioItem currentTrack = playlist.getCurrentItem();

            if (currentTrack != null) {
              cacheService.putInt(currentTrack.getUri(), 0);
            }
          }

          if (getSeekBar() != null && isPlayingCurrentTrack()) {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
      	}

        break;
      }
      case R.id.delete: {
        if (cacheService != null) {
          cacheService.deleteFile(getCurrentUri());
        }
        else {
          Intent deleteIntent = new Intent("com.stream.alquran.AudioCache.action.DELETE", null,
            getApplicationContext(), AudioCacheService.class);

          deleteIntent.putExtra("com.stream.alquran.extra.FROM_URI", getCurrentUri());

          startService(deleteIntent);
        }

        break;
      }
      case R.id.stop:
        if (isPlaylistPlaying()) {
          startService(new Intent("com.stream.alquran.audio.action.STOP", null, getApplicationContext(), AudioService.class));
        }

        break;
      case R.id.preferences:
        startActivity(new Intent(this, PodcastPreferences.class));
        break;
      default:
        // Anything else goes first to the shared action bar handler and then to the framework.
        okay = ActionBarHelper.handleMenuItem(this, item);

        if (!okay) {
          return super.onOptionsItemSelected(item);
        }
        else {
          return true;
        }
    }

    return true;
  }

  @Override
  protected void onPause() {
    ActivityHooks.onPause(this);
    super.onPause();
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
		// Visibility is set unconditionally here, unlike the change-only updates in updateGotoItem
		// and updateDownloadItems.
		if (gotoCurrentItem != null) {
			if (playlist != null && audioService != null) {
	      boolean okay = playlist.isSamePlaylist(audioService.getPlaylist());

	      int currentTrackIndex = playlist.getCurrentIndex();

	      okay = okay && currentTrackIndex != -1 && currentTrackIndex != this.currentTrackIndex;

	      gotoCurrentItem.setVisible(okay);
			}
      else {
      	gotoCurrentItem.setVisible(false);
      }
		}

		// All three download items are hidden when downloads are disabled or there is no cache
		// service or playlist.
		if (downloadEnabled && cacheService != null && playlist != null) {
      String uri = getCurrentUri();
      AudioItem track = playlist.getItem(currentTrackIndex);
      boolean downloadable = track != null && track.isRemote() && !cacheService.isLoaded(uri);

      if (downloadItem != null) {
        if (downloadable && isDownloadable(uri)) {
      	  downloadItem.setVisible(true);
        }
        else {
          downloadItem.setVisible(false);
        }
      }

      if (cancelDownloadItem != null) {
      	boolean cancelDownloadItemTextVisible = false;

        // Here cancel appears for both QUEUED and DOWNLOADING.
        if (downloadable && isQueuedOrDownloading(uri)) {
          cancelDownloadItemTextVisible = true;
        }

        cancelDownloadItem.setVisible(cancelDownloadItemTextVisible);
      }

      if (deleteItem != null) {
      	boolean deleteVisible = false;

        if (track != null && track.isRemote() && cacheService.isLoaded(getCurrentUri())) {
          deleteVisible = true;
        }

        deleteItem.setVisible(deleteVisible);
      }
		}
    else {
    	if (downloadItem != null) {
    	  downloadItem.setVisible(false);
    	}

    	if (cancelDownloadItem != null) {
        cancelDownloadItem.setVisible(false);
    	}

    	if (deleteItem != null) {
        deleteItem.setVisible(false);
    	}
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume() {
  	super.onResume();
    ActivityHooks.onResume(this);
  }

  @Override
  public Object onRetainNonConfigurationInstance() {
    return super.onRetainNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // Only the track index is saved, and onCreate restores it under the same key.
    outState.putInt("Track", currentTrackIndex);
  }

  @Override
  protected void onStart() {
    super.onStart();
    ActivityHooks.onStart(this);

    // The playlist comes from the manager only while the field is still null.
    if (playlist == null) {
      // Retrieve the playlist from the PlaylistManager.

      playlist = Podcast12528_PlaylistManager.getPlaylist();
      playlist = Podcast12528_PlaylistManager.getPlaylist();
    }

    // A known index wins over the launching intent's TRACK_INDEX.
    if (playlist != null) {
      if (currentTrackIndex != -1) {
        showTrack(currentTrackIndex);
      }
      else {
        Intent caller = getIntent();

        if (caller != null) {
          int trackIndex = caller.getIntExtra("TRACK_INDEX", -1);

          if (trackIndex != -1) {
            showTrack(trackIndex);
          }
        }
      }
    }

    // The play mode is read from preferences again on every start, so a change made there applies
    // on return.
    streamMode = PodcastPreferences.getPlayMode(this);

    // The audio service is bound only when it is neither bound nor already being bound; player
    // type 2 marks this screen's requests.
    if (!audioBound && !audioBinding) {
      audioBinding = true;

      // Bind to AudioService

      Intent serviceIntent = new Intent("com.stream.alquran.audio.action.START", null,
        getApplicationContext(), AudioService.class);
      serviceIntent.putExtra("com.stream.alquran.extra.PLAYER_TYPE", 2);
      bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
    }

    // The cache service uses the same guard, based on cacheBoundFlag and cacheBinding.
    if (!cacheBoundFlag && !cacheBinding) {
      cacheBinding = true;

      // Bind to AudioCacheService

      Intent cacheIntent = new Intent("com.stream.alquran.AudioCache.action.START", null,
        getApplicationContext(), AudioCacheService.class);

      bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
    }

    // Each receiver is registered at most once per start. onStop unregisters it and sets its field
    // back to null.
    if (audioReceiver == null) {
      IntentFilter filterAudio = new IntentFilter("com.stream.alquran.broadcast.STATE_CHANGED");
      filterAudio.addAction("com.stream.alquran.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filterAudio.addAction("com.stream.alquran.broadcast.POSITION_CHANGED");
      filterAudio.addAction("com.stream.alquran.broadcast.TRACK_CHANGED");
      filterAudio.addAction("com.stream.alquran.broadcast.ERROR");
      filterAudio.addCategory(Intent.CATEGORY_DEFAULT);

      audioReceiver = new Podcast12528_Episode$AudioServiceReceiver(this);

      if (audioReceiver != null) {
        registerReceiver(audioReceiver, filterAudio);
      }
    }

    if (fileDownloaderReceiver == null) {
      // This filter also lists FileDownloader DOWNLOADED, although the receiver has no branch for
      // it and ignores it.
      IntentFilter filterFileDownloader = new IntentFilter("com.stream.alquran.FileDownloader.broadcast.DOWNLOADED");
      filterFileDownloader.addAction("com.stream.alquran.FileDownloader.broadcast.PROGRESS");
      filterFileDownloader.addAction("com.stream.alquran.FileDownloader.broadcast.CANCELLED");
      filterFileDownloader.addAction("com.stream.alquran.FileDownloader.broadcast.ERROR");
      filterFileDownloader.addCategory(Intent.CATEGORY_DEFAULT);

      fileDownloaderReceiver = new Podcast12528_Episode$FileDownloaderReceiver(this);

      if (fileDownloaderReceiver != null) {
        registerReceiver(fileDownloaderReceiver, filterFileDownloader);
      }
    }

    if (cacheReceiver == null) {
      // Register for AudioCacheService notifications.

      IntentFilter filterCache = new IntentFilter("com.stream.alquran.AudioCache.broadcast.DOWNLOADED");
      filterCache.addAction("com.stream.alquran.AudioCache.broadcast.STATUS_CHANGE");
      filterCache.addAction("com.stream.alquran.AudioCache.broadcast.ALREADY_IN_CACHE");
      filterCache.addAction("com.stream.alquran.AudioCache.broadcast.LOADED");
      filterCache.addAction("com.stream.alquran.AudioCache.broadcast.DOWNLOADING");
      filterCache.addAction("com.stream.alquran.AudioCache.broadcast.DELETED");
      filterCache.addAction("com.stream.alquran.AudioCache.broadcast.CANCELLED");
      filterCache.addAction("com.stream.alquran.AudioCache.broadcast.ERROR");
      filterCache.addCategory(Intent.CATEGORY_DEFAULT);

      cacheReceiver = new Podcast12528_Episode$AudioCacheServiceReceiver(this);

      if (cacheReceiver != null) {
        registerReceiver(cacheReceiver, filterCache);
      }
    }

    // Runs last, so the seek bar reflects whatever the bound service state is by now, or the
    // cached position.
    updateProgressUi();
  }

  @Override
  protected void onStop() {
    super.onStop();

    if (cacheService != null) {
      // The file name is the one the cache receiver's LOADED branch compares against. Without the
      // bound service, a SAVE_CACHE intent asks the service to write it.
      cacheService.saveCache("Podcast12528" + "_cache.dat");
    }
    else {
      Intent asyncLoader = new Intent("com.stream.alquran.AudioCache.action.SAVE_CACHE", null,
        getApplicationContext(), AudioCacheService.class);

      asyncLoader.putExtra("com.stream.alquran.extra.FILENAME", "Podcast12528" + "_cache.dat");

      startService(asyncLoader);
    }

    // Unbinding sets audioService to null, and all later code treats that as "not bound".
    if (audioBound) {
      unbindService(audioConnection);

      audioBound = false;
      audioBinding = false;
      audioService = null;
    }

    if (cacheBoundFlag) {
      unbindService(cacheConnection);

      cacheBoundFlag = false;
      cacheBinding = false;
      cacheService = null;
    }

    if (audioReceiver != null) {
      unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }

    if (fileDownloaderReceiver != null) {
      unregisterReceiver(fileDownloaderReceiver);
      fileDownloaderReceiver = null;
    }

    if (cacheReceiver != null) {
      unregisterReceiver(cacheReceiver);
      cacheReceiver = null;
    }

    // The cached views are cleared so the lazy getters look them up again after the next start.
    statusText = null;
    seekBar = null;

    ActivityHooks.onStop(this);
  }
}
