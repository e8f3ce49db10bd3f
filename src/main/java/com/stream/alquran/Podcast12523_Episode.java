/*
 * Displays one episode of the current playlist (title, track counter, date, description, elapsed
 * and total time, status line) and lets the user play, pause, stop, rewind, stream, download,
 * cancel or delete it. onStart fetches the playlist, binds the audio service and the cache
 * service, and registers three broadcast receivers. onStop saves the cache file, unbinds,
 * unregisters and clears them, so audioService and audioCache can be null at any other time.
 * Commands reach the services as direct calls or as intents. The services' broadcasts come back
 * through the receivers, which redraw the seek bar, buttons, status line and menus only when a
 * broadcast concerns the URI at currentTrack. Per-URI seek positions are kept in the cache as
 * bookmarks, so an episode shown again resumes at its last position.
 */
package com.stream.alquran;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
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

/**
 * Receivers registered without a scheduler, service connection callbacks and a Handler created on
 * the main thread all deliver on the UI thread. That is why the fields below are read and written
 * without locking.
 */
public class Podcast12523_Episode extends SherlockActivity {
    /**
     * Cleared in onStop. Every use checks it for null, and the delete, download and save commands
     * fall back to an intent to AudioCacheService when it is null.
     */
    AudioCacheService audioCache;
    boolean cacheFlag;
    Playlist playlist;
    SeekBar seekBar;
    ProgressBar downloadProgress;
    /**
     * Cleared in onStop. isPlayingCurrent and isCurrentTrackPlaying return false while it is null,
     * which keeps the stop, rewind and pause commands from acting.
     */
    AudioService audioService;
    private View buttonsView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    TextView currentTimeText;
    private TextView totalTimeText;
    private TextView statusText;
    private ImageView backgroundImage;
    /**
     * Together with serviceBinding, this keeps onStart from calling bindService a second time
     * while a binding is held or still pending. onStop resets both.
     */
    boolean serviceBound;
    private boolean serviceBinding;
    /**
     * Same pair of flags for the cache binding. onStart checks both before binding
     * cacheConnection, and onStop resets them after unbinding.
     */
    boolean cacheBound;
    private boolean cacheBinding;
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * A value of -1 means not looked up yet. onCreate fills it from
     * ActionBarHelper.getSectionIndex, and a negative result makes the action bar show the app
     * name instead.
     */
    int titleResId = -1;
    /**
     * Index in playlist of the episode on screen, or -1 when none is shown. It is saved under the
     * key Track and compared against playlist.getCurrentIndex and the service's track index to
     * decide whether broadcasts and commands concern this episode.
     */
    int currentTrack = -1;
    /**
     * Gates the download entries of the context menu and the whole download section of
     * onPrepareOptionsMenu. It starts out true.
     */
    private static boolean downloadsEnabled = true;
    /**
     * Consulted in onCreate with the key list to decide whether the action bar home button is
     * shown as up navigation.
     */
    private static HomeAsUpHelper homeAsUpHelper = new HomeAsUpHelper();
    /**
     * These menu item references are filled in onCreateOptionsMenu. Until the options menu is
     * first created they are null, so updateGotoMenuItem and updateMenuVisibility change nothing
     * before then.
     */
    private MenuItem gotoCurrentMenuItem;
    /**
     * While false, onCreateOptionsMenu removes the share item instead of preparing its
     * ShareActionProvider.
     */
    private boolean shareEnabled = false;
    private MenuItem downloadMenuItem;
    private MenuItem cancelDownloadMenuItem;
    private MenuItem deleteMenuItem;
    /**
     * Default for the play command until onStart rereads it from PodcastPreferences. STREAM lets
     * startPlayback stream an uncached remote file, and any other value downloads the file first
     * with autoplay.
     */
    PlayMode playMode = PlayMode.STREAM;
    /**
     * Posts the delayed status revert after a DELETED broadcast from the cache.
     */
    final Handler handler = new Handler();

    // AudioServiceReceiver
    // receives updates from the AudioService about changes in playback
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {

        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.stream.alquran.broadcast.STATE_CHANGED".equals(action)) {
                // state changed
                String sState = intent.getStringExtra("com.stream.alquran.extra.STATE");
                // Player type 2 is the value this activity puts into every PLAY and START intent,
                // so only broadcasts from that player drive the display. A missing extra reads as
                // 0 and takes the "some other player" branch.
                int playerType = intent.getIntExtra("com.stream.alquran.extra.PLAYER_TYPE", 0);
                // The update is applied only when the service's item matches the playlist's
                // current item and that index is also the one on screen. Otherwise the else
                // branches below reset the seek bar and show the play button.
                AudioItem currentItem = intent.getParcelableExtra("com.stream.alquran.extra.CURRENT_ITEM");

                // if the player is audio and this is the current track
                if (playerType == 2 &&
                    playlist != null && currentItem != null) {
                    // see if the currently playing track is the same as the current track in the playlist
                    if (Podcast12523_Episode.this.playlist.getCurrentIndex() == Podcast12523_Episode.this.currentTrack &&
                       currentItem.isSameAs(Podcast12523_Episode.this.playlist.getCurrentItem())) {
                        // it is, so update state appropriately
                        PlaybackState state = PlaybackState.valueOf(sState);
                        // The valueOf call just above throws for a null sState or a name that is
                        // not a PlaybackState constant. In that case nothing is redrawn.
                        Podcast12523_Episode.this.updatePlayPauseButtons(state == PlaybackState.Playing);

                        // Playing pulls the position from the service. resolveState lets an active
                        // cache state, such as DOWNLOADING, replace the PLAYING label.
                        if (state == PlaybackState.Playing) {
                            // playing, update the display of elapsed time
                            Podcast12523_Episode.this.updateProgressDisplay();
                            // stop the elapsed time from blinking
                            Podcast12523_Episode.this.startBuffering();
                            // update status text
                            Podcast12523_Episode.this.setStatus(Podcast12523_Episode.this.resolveState(
                                                                       Podcast12523_Episode.this.getCurrentUri(),
                                                                       CacheState.PLAYING));
                        } else if (state == PlaybackState.Paused) {
                            // paused, let the elapsed time blink
                            Podcast12523_Episode.this.stopBuffering();
                            // update status text
                            Podcast12523_Episode.this.setStatus(CacheState.PAUSED);
                        } else if (state == PlaybackState.Stopped) {
                            // stopped, reset position
                            Podcast12523_Episode.this.resetProgress();
                            // stop the elapsed time from blinking
                            Podcast12523_Episode.this.startBuffering();
                            // update status text
                            Podcast12523_Episode.this.setStatus(Podcast12523_Episode.this.resolveState(
                                                                       Podcast12523_Episode.this.getCurrentUri(),
                                                                       CacheState.STOPPED));
                        } else if (state == PlaybackState.Preparing) {
                            // Preparing keeps the elapsed time steady. Only a remote item that is
                            // not yet in the cache replaces the status with the buffering text;
                            // local or cached items keep their current status.
                            Podcast12523_Episode.this.startBuffering();

                            // if the file is not cached yet, display "buffering..."
                            if (Podcast12523_Episode.this.playlist != null) {
                                // Looks the item up again by currentTrack rather than using the
                                // item from the intent, so the remote and cache checks run against
                                // the playlist's own entry.
                                AudioItem p = Podcast12523_Episode.this.playlist.getItem(Podcast12523_Episode.this.currentTrack);

                                if (p != null) {
                                    if (p.isRemote() && (Podcast12523_Episode.this.audioCache == null ||
                                                   !Podcast12523_Episode.this.audioCache.isLoaded(
                                                    p.getUri()))) {
                                        Podcast12523_Episode.this.setStatusText(Podcast12523_Episode.this.getString(R.string.buffering));
                                    }
                                }
                            }
                        }

                        // enable/disable the "Go to current track" menu item
                        // accordingly
                        PlaybackState newState = PlaybackState.valueOf(sState);

                        // Only a Playing state re-evaluates the go-to-current item. In this branch
                        // the playlist's current index equals currentTrack, so updateGotoMenuItem
                        // computes false and hides the item if it was visible.
                        if (newState == PlaybackState.Playing) {
                            Podcast12523_Episode.this.updateGotoMenuItem();
                        }
                    } else {
                        // different track, disable buttons and timers
                        Podcast12523_Episode.this.resetProgress();
                        // A broadcast about another track of this player resets the bar to 0:00
                        // and shows the play button. The screen therefore does not show progress
                        // that belongs to a different episode.
                        Podcast12523_Episode.this.updatePlayPauseButtons(
                            false);
                        Podcast12523_Episode.this.startBuffering();
                    }
                } else {
                    // some other player, disable buttons and timers
                    Podcast12523_Episode.this.resetProgress();
                    // The same reset applies to other player types, and to broadcasts that arrive
                    // while playlist or the intent's current item is null.
                    Podcast12523_Episode.this.updatePlayPauseButtons(false);
                    Podcast12523_Episode.this.startBuffering();
                }
            } else if ("com.stream.alquran.broadcast.POSITION_CHANGED".equals(action)) {
                // position changed
                String fromUri = intent.getStringExtra("com.stream.alquran.extra.FILE");
                int position;

                // isCurrentTrack rejects null and empty URIs, so a position broadcast without a
                // FILE extra is dropped.
                if (Podcast12523_Episode.this.isCurrentTrack(fromUri)) {
                    // The position is in milliseconds, the same unit as the seek bar maximum. For
                    // example, 65000 places the bar 65 seconds into the track.
                    position = intent.getIntExtra("com.stream.alquran.extra.SEEK_POSITION", 0);

                    // update the display of elapsed time
                    if (Podcast12523_Episode.this.getSeekBar() != null) {
                        Podcast12523_Episode.this.seekBar.setProgress(position);
                        Podcast12523_Episode.this.setCurrentTimeText(TimeFormatter.formatMillis(position));
                    }

                    // remember where the user listened to
                    if (Podcast12523_Episode.this.audioCache != null) {
                        // Each position broadcast overwrites the bookmark for this URI.
                        // restoreSavedProgress and the idle branch of updateProgressDisplay read
                        // it back when the episode is shown again.
                        Podcast12523_Episode.this.audioCache.putInt(fromUri, position);
                    }
                }
            } else if ("com.stream.alquran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // "Now playing" text is not shown here
            } else if ("com.stream.alquran.broadcast.TRACK_CHANGED".equals(action)) {
                // track changed
                int index = intent.getIntExtra("com.stream.alquran.extra.TRACK_INDEX",
                                               -1);

                // The screen follows the service to its new track only when that track differs
                // from the one shown. loadTrack then sets currentTrack and redraws every field. A
                // missing extra reads as -1.
                if (index != Podcast12523_Episode.this.currentTrack) {
                    Podcast12523_Episode.this.loadTrack(index);
                }
            } else if ("com.stream.alquran.broadcast.ERROR".equals(action)) {
                // error
                if (Podcast12523_Episode.this.audioService != null) {
                    // The error is shown only while the service is bound. The broadcast is not
                    // matched against the shown URI, so any player error replaces the status line.
                    Podcast12523_Episode.this.setStatus(CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Adds the item only when its id is not already in the menu, which guards against duplicate
     * entries. Group and order are both Menu.NONE.
     */
    private static void addMenuItem(ContextMenu menu, int id, int titleId) {
        if (menu.findItem(id) == null) {
            menu.add(Menu.NONE, id, Menu.NONE, titleId);
        }
    }

    /**
     * Looks up the status view lazily because onStop clears statusText. STOPPED and READY blank
     * the line; every other state shows the label that CacheState.getLabel returns for this
     * context.
     */
    void setStatus(CacheState state) {
        // update the status readout
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }

        if (statusText != null) {
            // make the status text invisible if we're
            // stopped or the file is ready
            if ((state == CacheState.STOPPED) || (state == CacheState.READY)) {
                statusText.setText("");
            } else {
                statusText.setText(state.getLabel(this));
            }
        }
    }

    /**
     * Chooses how to start the episode at currentTrack from its kind and cache state. Local, asset
     * and stream items play at once, and a cached remote item plays the same way. An uncached
     * remote item streams in STREAM mode and is downloaded with autoplay otherwise. The method
     * does nothing when there is no playlist or currentTrack is not a valid index.
     */
    void startPlayback(PlayMode playMode) {
        if ((playlist != null) && playlist.isValidIndex(currentTrack)) {
            // A bound service is first given this playlist, refreshed and marked active, so the
            // TRACK_INDEX extra below refers to the same list the screen shows. Without a bound
            // service, the intent alone starts the service.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.refresh();
                audioService.setActive(true);
            }

            AudioItem item = playlist.getItem(currentTrack);

            if (item != null) {
                Intent intent;

                // is the item a local file, a bundled asset
                // or a live stream?
                if (item.isLocal() || item.isAsset() || item.isStream()) {
                    // play right away
                    intent = new Intent("com.stream.alquran.audio.action.PLAY", null,
                                        getApplicationContext(),
                                        AudioService.class);
                    // Every PLAY intent built in this method carries the track index, player type
                    // 2 and a SEEK_TO position.
                    intent.putExtra("com.stream.alquran.extra.TRACK_INDEX",
                                    currentTrack);
                    intent.putExtra("com.stream.alquran.extra.PLAYER_TYPE",
                                    2);

                    // start playing at whatever position the user had reached previously
                    int seekPosition = getSeekPosition();
                    // The seek bar position, in milliseconds, is sent as SEEK_TO and also stored
                    // as the bookmark, so the cache and the service agree on the start point. With
                    // no seek bar in the layout it is 0.
                    intent.putExtra("com.stream.alquran.extra.SEEK_TO", seekPosition);

                    if (audioCache != null) {
                        audioCache.putInt(item.getUri(), seekPosition);
                    }

                    // update the status text
                    setStatus(CacheState.PLAYING);

                    // startPlayerService sends the intent and binds if needed. The status was set
                    // to PLAYING just before, so the line changes before any STATE_CHANGED
                    // broadcast returns.
                    startPlayerService(intent);
                } else if (!item.isLocal() && item.isRemote()) {
                    // ...not yet downloaded, therefore see if it
                    // has been loaded into the cache
                    if (audioCache != null) {
                        // A remote file already loaded into the cache is sent the same PLAY intent
                        // as a local item, with the same bookmark write.
                        if (audioCache.isLoaded(item.getUri())) {
                            intent = new Intent("com.stream.alquran.audio.action.PLAY",
                                                null,
                                                getApplicationContext(),
                                                AudioService.class);
                            intent.putExtra(
                                "com.stream.alquran.extra.TRACK_INDEX",
                                currentTrack);
                            intent.putExtra(
                                "com.stream.alquran.extra.PLAYER_TYPE",
                                2);

                            // start playing at whatever position the
                            // user had reached previously
                            int seekPosition = getSeekPosition();
                            intent.putExtra("com.stream.alquran.extra.SEEK_TO",
                                            seekPosition);
                            audioCache.putInt(item.getUri(),
                                              seekPosition);

                            // update the status text
                            if ((audioService != null) &&
                                isCurrentTrack(
                                    audioService.getCurrentItem()
                                                .getUri()) &&
                                audioService.isStreaming()) {
                                // The status reads STREAMING only when the service already holds
                                // this URI and reports streaming; otherwise it reads PLAYING.
                                setStatus(CacheState.STREAMING);
                            } else {
                                setStatus(CacheState.PLAYING);
                            }

                            startPlayerService(intent);
                        } else if (playMode == PlayMode.STREAM) {
                            // start streaming...
                            intent = new Intent("com.stream.alquran.audio.action.PLAY",
                                                null,
                                                getApplicationContext(),
                                                AudioService.class);
                            // Streaming sends the same PLAY intent for an uncached remote file.
                            // audioCache is non-null here because this branch sits inside its null
                            // check.
                            intent.putExtra(
                                "com.stream.alquran.extra.TRACK_INDEX",
                                currentTrack);
                            intent.putExtra(
                                "com.stream.alquran.extra.PLAYER_TYPE",
                                2);

                            // start playing at whatever position the
                            // user had reached previously
                            int seekPosition = getSeekPosition();
                            intent.putExtra("com.stream.alquran.extra.SEEK_TO",
                                            seekPosition);
                            audioCache.putInt(item.getUri(),
                                              seekPosition);

                            // update the status readout
                            if ((audioService != null) &&
                                isCurrentTrack(
                                    audioService.getCurrentItem()
                                                .getUri()) &&
                                audioService.isPlayingLocalFile()) {
                                // This is the reverse of the cached branch's test: PLAYING only
                                // when the service already plays this URI from a local file,
                                // STREAMING otherwise.
                                setStatus(CacheState.PLAYING);
                            } else {
                                setStatus(CacheState.STREAMING);
                            }

                            startPlayerService(intent);
                        } else {
                            // ...download the file and play it
                            // from the cache when it's ready
                            if (canDownload(item.getUri())) {
                                // This branch is reached when playMode is not STREAM. canDownload
                                // has already excluded a download that is queued, running,
                                // finished or playing, and an empty URI is skipped below.
                                String uri = item.getUri();

                                if ((uri != null) && (uri.length() > 0)) {
                                    // A download needs external storage. Without it a long toast
                                    // is shown and nothing is queued.
                                    if (StorageChecker.isExternalStorageAvailable()) {
                                        // remember the preferred seek position
                                        audioCache.putInt(item.getUri(),
                                                          getSeekPosition());

                                        // The third argument true requests autoplay, the same
                                        // arguments as context item 11. The cache receiver later
                                        // starts playback when a DOWNLOADED or ALREADY_IN_CACHE
                                        // broadcast carries AUTOPLAY true. A false return means
                                        // the download did not start.
                                        if (!audioCache.download(uri, false,
                                                                 true)) {
                                            Toast.makeText(this,
                                                           R.string.error_unable_to_start_download,
                                                           Toast.LENGTH_LONG)
                                                 .show();
                                        }
                                    } else {
                                        Toast.makeText(this,
                                                       R.string.error_external_storage_not_available,
                                                       Toast.LENGTH_LONG)
                                             .show();
                                    }
                                }
                            }
                        }
                    } else {
                        // Without the bound cache, a remote item can be neither checked nor
                        // downloaded, so only a toast is shown.
                        Toast.makeText(this,
                                       R.string.error_unable_to_access_cache,
                                       Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Exactly one of play and pause ends up visible. The surrounding buttons view gets the click
     * listener of the visible button, so a tap anywhere on it does what the visible button does.
     * The views are looked up lazily because the fields may still be null.
     */
    private void updatePlayPauseButtons(boolean playing) {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        if (buttonsView != null) {
            if (playing) {
                buttonsView.setOnClickListener(pauseListener);
            } else {
                buttonsView.setOnClickListener(playListener);
            }
        }

        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Returns true only with a bound cache and a state other than QUEUED, DOWNLOADING, DOWNLOADED
     * or PLAYING. For example, NONE, CANCELLED or ERROR allow a new download. The state is loaded
     * afresh on every call.
     */
    private boolean canDownload(String uri) {
        boolean canDownload = false;

        if (audioCache != null) {
            CacheState state = audioCache.loadItem(uri);

            canDownload = ((state != CacheState.QUEUED) &&
                           (state != CacheState.DOWNLOADING) &&
                           (state != CacheState.DOWNLOADED) &&
                           (state != CacheState.PLAYING));
        }

        return canDownload;
    }

    /**
     * True when the bound service holds the same playlist, whatever track it is on. Stop and
     * rewind use this wider test, while pause requires isCurrentTrackPlaying.
     */
    private boolean isPlayingCurrent() {
        boolean isCurrent = ((audioService != null) && (playlist != null) &&
                             playlist.isSamePlaylist(audioService.getPlaylist()));

        return isCurrent;
    }

    /**
     * True for QUEUED or DOWNLOADING. It decides whether cancel appears in the context menu and in
     * onPrepareOptionsMenu.
     */
    private boolean isDownloadPending(String uri) {
        boolean downloadPending = false;

        if (audioCache != null) {
            CacheState state = audioCache.loadItem(uri);

            downloadPending = (state == CacheState.QUEUED) ||
                              (state == CacheState.DOWNLOADING);
        }

        return downloadPending;
    }

    /**
     * Requires the same playlist and a service track index equal to currentTrack. The play state
     * is not checked, so this is also true while that track is paused or stopped.
     */
    private boolean isCurrentTrackPlaying() {
        boolean isCurrent = ((audioService != null) && (playlist != null) &&
                             playlist.isSamePlaylist(audioService.getPlaylist()) &&
                             (audioService.getTrackIndex() == currentTrack));

        return isCurrent;
    }

    /**
     * Null and empty URIs never match. When no item is shown, getCurrentUri returns an empty
     * string, and no broadcast URI can equal it.
     */
    final boolean isCurrentTrack(String uri) {
        return (uri != null) && (uri.length() > 0) && uri.equals(getCurrentUri());
    }

    /**
     * Pauses only when the service is on this exact track. The cache entry is marked PAUSED before
     * the PAUSE intent goes out, so refreshStatus and resolveState already read PAUSED afterwards.
     */
    final void pausePlayback() {
        if ((audioService != null) && (playlist != null)) {
            boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                (audioService.getTrackIndex() == currentTrack);

            if (isCurrent) {
                if (audioCache != null) {
                    audioCache.setItem(getCurrentUri(), CacheState.PAUSED);
                }

                Intent intent = new Intent("com.stream.alquran.audio.action.PAUSE", null,
                                           getApplicationContext(),
                                           AudioService.class);
                startService(intent);
            }
        }
    }

    /**
     * On connect an idle service receives this playlist and the display is refreshed; a service on
     * this playlist lends its instance, and one busy with another playlist is left alone.
     */
    private final ServiceConnection playerConnection = new EpisodeServiceConnection7(this);

    /**
     * Free-text counterpart of setStatus, used for byte counts, error messages and the buffering
     * and deleted notices. It uses the same lazy lookup of the view.
     */
    final void setStatusText(String text) {
        // update the status readout
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }

        if (statusText != null) {
            statusText.setText(text);
        }
    }

    /**
     * Attached to the pause button in onCreate, and to the buttons view while the episode plays.
     */
    private EpisodePlayClickListener5 pauseListener = new EpisodePlayClickListener5(this, (byte) 0);

    /**
     * Current seek bar progress in milliseconds, or 0 when the layout has no seek bar.
     */
    private int getSeekPosition() {
        return (getSeekBar() != null) ? seekBar.getProgress() : 0;
    }

    /**
     * Shows the stored cache state for the URI. Without a bound cache, the status line is left
     * unchanged.
     */
    final void refreshStatus(String uri) {
        if (audioCache != null) {
            setStatus(audioCache.loadItem(uri));
        }
    }

    /**
     * Returns an empty string when there is no playlist or no item at currentTrack; otherwise it
     * returns whatever the item reports as its URI.
     */
    final String getCurrentUri() {
        String uri = "";

        if (playlist != null) {
            AudioItem item = playlist.getItem(currentTrack);

            if (item != null) {
                uri = item.getUri();
            }
        }

        return uri;
    }

    /**
     * Attached to the play button in onCreate, and to the buttons view whenever the episode is not
     * playing.
     */
    private EpisodeSeekClickListener2 playListener = new EpisodeSeekClickListener2(this, (byte) 0);

    /**
     * Only positive bookmarks are applied. A stored 0 or a missing bookmark resets the SeekBar,
     * unless the service holds this track.
     */
    final void restoreSavedProgress(String uri) {
        if (audioCache != null) {
            int position = audioCache.getInt(uri);

            // The bookmark is applied only when a seek bar exists, and the time label is set from
            // the same millisecond value so the two agree.
            if (position > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.formatMillis(position));
                }
            } else if (!isCurrentTrackPlaying()) {
                resetProgress();
            }
        }
    }

    /**
     * Visible when the service holds this playlist, a track is shown, and the playlist's current
     * index differs from it; for example, showing track 3 while the playlist is on track 5.
     * invalidateOptionsMenu runs only when the visibility actually flips, not on every broadcast.
     */
    final void updateGotoMenuItem() {
        if (gotoCurrentMenuItem != null) {
            boolean currentVisible = gotoCurrentMenuItem.isVisible();
            boolean shouldVisible = (audioService != null) &&
                                    (currentTrack != -1) && isPlayingCurrent() &&
                                    !((playlist != null) && (playlist.getCurrentIndex() == currentTrack));

            if (currentVisible != shouldVisible) {
                gotoCurrentMenuItem.setVisible(shouldVisible);
                invalidateOptionsMenu();
            }
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeText != null) {
            totalTimeText.setText(text);
        }
    }

    public Podcast12523_Episode() {

    }

    /**
     * Recomputes the download, cancel and delete items after cache and download broadcasts.
     * invalidateOptionsMenu is called once if any of the three changed. Without a bound cache or a
     * playlist, all three are hidden.
     */
    final void updateMenuVisibility() {
        boolean menuChanged = false;

        if ((audioCache != null) && (playlist != null)) {
            String uri = getCurrentUri();
            AudioItem pItem = playlist.getItem(currentTrack);

            // check if this is a downloadable file that is not
            // already in the cache
            boolean showDownloadMenu = (pItem != null) &&
                                       pItem.isRemote() &&
                                       !audioCache.isLoaded(uri);

            // enable/disable "SECTION DOWNLOAD" accordingly
            if (downloadMenuItem != null) {
                // Download needs a remote item that is not yet in the cache and whose state
                // canDownload accepts.
                boolean currentVisible = downloadMenuItem.isVisible();
                boolean shouldVisible = showDownloadMenu && canDownload(uri);

                if (currentVisible != shouldVisible) {
                    downloadMenuItem.setVisible(shouldVisible);
                    menuChanged = true;
                }
            }

            // enable/disable "SECTION CANCEL DOWNLOAD" accordingly
            if (this.cancelDownloadMenuItem != null) {
                // Here cancel requires exactly DOWNLOADING, whereas onPrepareOptionsMenu also
                // accepts QUEUED through isDownloadPending.
                boolean currentVisible = this.cancelDownloadMenuItem.isVisible();
                boolean shouldVisible = showDownloadMenu &&
                                        ((audioCache != null) &&
                                         (audioCache.loadItem(uri) == CacheState.DOWNLOADING));

                if (currentVisible != shouldVisible) {
                    this.cancelDownloadMenuItem.setVisible(shouldVisible);
                    menuChanged = true;
                }
            }

            // enable/disable "SECTION DELETE" accordingly
            if (deleteMenuItem != null) {
                // Delete is offered for a remote item whose file is in the cache, whatever its
                // download state.
                boolean currentVisible = deleteMenuItem.isVisible();
                boolean shouldVisible = (pItem != null) && pItem.isRemote() &&
                                        audioCache.isLoaded(getCurrentUri());

                if (currentVisible != shouldVisible) {
                    deleteMenuItem.setVisible(shouldVisible);
                    menuChanged = true;
                }
            }
        } else {
            if ((downloadMenuItem != null) && downloadMenuItem.isVisible()) {
                downloadMenuItem.setVisible(false);
                menuChanged = true;
            }

            if ((this.cancelDownloadMenuItem != null) &&
                this.cancelDownloadMenuItem.isVisible()) {
                this.cancelDownloadMenuItem.setVisible(false);
                menuChanged = true;
            }

            if ((deleteMenuItem != null) && deleteMenuItem.isVisible()) {
                deleteMenuItem.setVisible(false);
                menuChanged = true;
            }
        }

        if (menuChanged) {
            invalidateOptionsMenu();
        }
    }

    // FileDownloaderReceiver
    // a broadcast receiver that listens to status messages
    // from a FileDownloader to update its display
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {

        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.stream.alquran.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // see if this is about the item we are supposed to display,
                // if so, update the status bar
                String uri = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");

                // Progress for any other URI is ignored, so only the episode on screen updates its
                // status line and progress bar.
                if ((uri != null) && (uri.length() > 0) &&
                    uri.equals(getCurrentUri())) {
                    long currentBytes = intent.getLongExtra(
                                                "com.stream.alquran.extra.PROGRESS_BYTES",
                                                0L);
                    long totalBytes = intent.getLongExtra(
                                              "com.stream.alquran.extra.TOTAL_BYTES",
                                              0L);

                    // see if the total number of bytes is known
                    if (totalBytes > 0L) {
                        // With a known total, the status shows current and total bytes through the
                        // downloading_x_of_y_bytesize pattern. A total of 0, or a missing extra,
                        // takes the bytes-only branch below.
                        setStatusText(TimeFormatter.formatByteProgress(context,
                            currentBytes, totalBytes,
                            context.getString(
                                R.string.downloading_x_of_y_bytesize)));

                        // scale the current and total byte counts
                        // because ProgressBar uses integers and the
                        // byte counts might overflow them
                        int progress = TimeFormatter.toProgressUnits(currentBytes);
                        int total = TimeFormatter.toProgressUnits(totalBytes);

                        // Lazy lookup; the layout may have no download progress bar, in which case
                        // only the text changes.
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) Podcast12523_Episode.this
                                                                    .findViewById(
                                                                        R.id.download_progress);
                        }

                        if (downloadProgress != null) {
                            downloadProgress.setMax(total);
                            downloadProgress.setProgress(progress);
                            // The bar hides itself once the scaled progress reaches the scaled
                            // total. For example, 4 of 10 units stays visible and 10 of 10 hides
                            // it.
                            downloadProgress.setVisibility(progress < total
                                                           ? View.VISIBLE
                                                           : View.GONE);
                        }
                    } else {
                        // no, so we can only display the
                        // current amount of bytes downloaded
                        setStatusText(
                            TimeFormatter.formatBytes(context, currentBytes,
                                                         context.getString(
                                                             R.string.downloading_x_bytesize)));
                    }

                    // update menu
                    updateMenuVisibility();
                }
            } else if ("com.stream.alquran.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");

                if ((uri != null) && (uri.length() > 0) &&
                    uri.equals(getCurrentUri())) {
                    // A cancelled download for the shown episode hides the bar and refreshes the
                    // menus. The cache entry itself is not touched here.
                    setStatus(CacheState.CANCELLED);

                    if (downloadProgress == null) {
                        downloadProgress = (ProgressBar) findViewById(
                                                   R.id.download_progress);
                    }

                    if (downloadProgress != null) {
                        downloadProgress.setVisibility(View.GONE);
                    }

                    updateMenuVisibility();
                }
            } else if ("com.stream.alquran.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");

                if ((uri != null) && (uri.length() > 0) &&
                    uri.equals(getCurrentUri())) {
                    String errorMessage = intent.getStringExtra(
                                                  "com.stream.alquran.extra.ERROR_MESSAGE");

                    // A non-empty message from the downloader is inserted into the error_message
                    // string. Otherwise the generic ERROR label is shown.
                    if ((errorMessage != null) && (errorMessage.length() > 0)) {
                        setStatusText(context.getString(R.string.error_message,
                                                        errorMessage));
                    } else {
                        setStatus(CacheState.ERROR);
                    }

                    if (downloadProgress == null) {
                        downloadProgress = (ProgressBar) findViewById(
                                                   R.id.download_progress);
                    }

                    if (downloadProgress != null) {
                        downloadProgress.setVisibility(View.GONE);
                    }

                    updateMenuVisibility();
                }
            }
        }
    }

    // CacheReceiver
    // a broadcast receiver that listens to cache status changes
    // and re-draws the display accordingly
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Keeps a reference to the enclosing activity as a field of the receiver. The receiver
         * itself is handed to AudioCacheReceiverTask for the delayed status revert.
         */
        final Podcast12523_Episode episode = Podcast12523_Episode.this;
        public AudioCacheServiceReceiver() {

        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.stream.alquran.AudioCache.broadcast.LOADED".equals(action)) {
                // loaded
                String filename = intent.getStringExtra(
                "com.stream.alquran.extra.FILENAME");

                // Only a load of this screen's cache file, the same name onStop saves to,
                // refreshes the menus. Loads of other cache files are ignored.
                if ((filename != null) &&
                    filename.equals("Podcast12523_cache.dat")) {
                    updateMenuVisibility();
                }
            } else if ("com.stream.alquran.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                // downloading...
                String uri = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");

                // A download starting for the shown URI makes the download and cancel entries
                // reflect the new state.
                if ((uri != null) && (uri.length() > 0) &&
                    uri.equals(getCurrentUri())) {
                    updateMenuVisibility();
                }
            } else if ("com.stream.alquran.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                       "com.stream.alquran.AudioCache.broadcast.ALREADY_IN_CACHE".equals(
                           action)) {
                // ...downloaded and/or already stored in the cache
                String uri = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");

                // Both DOWNLOADED and ALREADY_IN_CACHE hide the progress bar, refresh the menus
                // and record a new state. The AUTOPLAY extra chooses between starting playback and
                // just marking the item DOWNLOADED.
                if ((uri != null) && (uri.length() > 0) &&
                    uri.equals(getCurrentUri())) {
                    if (downloadProgress == null) {
                        downloadProgress = (ProgressBar) findViewById(
                                                   R.id.download_progress);
                    }

                    if (downloadProgress != null) {
                        downloadProgress.setVisibility(View.GONE);
                    }

                    updateMenuVisibility();

                    if (intent.getBooleanExtra(
                            "com.stream.alquran.extra.AUTOPLAY", false)) {
                        // start playing the downloaded file
                        Intent audioIntent = new Intent(
                                                 "com.stream.alquran.audio.action.PLAY", null,
                                                 getApplicationContext(),
                                                 AudioService.class);

                        // The status becomes PLAYING before the service is asked to play, and the
                        // same state is written to the cache entry.
                        CacheState newStatus = CacheState.PLAYING;

                        // update the cached status
                        setStatus(newStatus);

                        // The URI was already checked for null above. The cache and playlist
                        // checks keep the state write from running without a bound cache.
                        if ((uri != null) && (audioCache != null) &&
                            (playlist != null)) {
                            // The value -1 means no bound service; then setItem stores only the
                            // state. With a bound service, putItem stores its current position
                            // together with the state.
                            int savedPosition = -1;

                            if (audioService != null) {
                                savedPosition = audioService.getPosition();
                            }

                            if (savedPosition != -1) {
                                audioCache.putItem(uri, savedPosition, newStatus);
                            } else {
                                audioCache.setItem(uri, newStatus);
                            }
                        }

                        // Unlike the intents built in startPlayback, this PLAY intent carries no
                        // SEEK_TO extra.
                        audioIntent.putExtra("com.stream.alquran.extra.TRACK_INDEX",
                                             currentTrack);
                        audioIntent.putExtra("com.stream.alquran.extra.PLAYER_TYPE",
                                             2);
                        startPlayerService(audioIntent);
                    } else {
                        // update the cached status
                        CacheState newStatus = CacheState.DOWNLOADED;

                        // Without autoplay, the item is only marked DOWNLOADED, with the same
                        // position handling as the autoplay branch.
                        setStatus(newStatus);

                        if ((uri != null) && (audioCache != null) &&
                            (playlist != null)) {
                            int savedPosition = -1;

                            if (audioService != null) {
                                savedPosition = audioService.getPosition();
                            }

                            if (savedPosition != -1) {
                                audioCache.putItem(uri, savedPosition, newStatus);
                            } else {
                                audioCache.setItem(uri, newStatus);
                            }
                        }
                    }
                }
            } else if ("com.stream.alquran.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");

                if ((uri != null) && (uri.length() > 0) &&
                    uri.equals(getCurrentUri())) {
                    // show "Deleted" message as status
                    setStatusText(context.getString(R.string.status_deleted));

                    // wait 4.5 seconds, then revert to 'normal' status display
                    if (handler != null) {
                        // After 4500 ms the status of whatever track is shown then is redrawn:
                        // the live playing or paused state first, else its cache state.
                        handler.postDelayed(new AudioCacheReceiverTask(this), 4500L);
                    }

                    Toast.makeText(Podcast12523_Episode.this,
                                   context.getString(
                                       R.string.downloaded_file_deleted),
                                   Toast.LENGTH_LONG).show();
                }
            } else if ("com.stream.alquran.AudioCache.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");

                if ((uri != null) && (uri.length() > 0) &&
                    uri.equals(getCurrentUri())) {
                    // Unlike the downloader's CANCELLED handling, this one leaves the progress bar
                    // as it is and only sets the status and refreshes the menus.
                    setStatus(CacheState.CANCELLED);
                    updateMenuVisibility();
                }
            } else if ("com.stream.alquran.AudioCache.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");

                if ((uri != null) && (uri.length() > 0) &&
                    uri.equals(getCurrentUri())) {
                    String errorMessage = intent.getStringExtra(
                                                  "com.stream.alquran.extra.ERROR_MESSAGE");

                    if ((errorMessage != null) && (errorMessage.length() > 0)) {
                        setStatusText(context.getString(R.string.error_message,
                                                        errorMessage));
                    } else {
                        setStatus(CacheState.ERROR);
                    }

                    updateMenuVisibility();
                }
            } else if ("com.stream.alquran.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // STATUS_CHANGE names its URI in the FILE extra rather than in FROM_URI.
                String file = intent.getStringExtra("com.stream.alquran.extra.FILE");

                if ((file != null) && (file.length() > 0) &&
                    file.equals(getCurrentUri())) {
                    String sStatus = intent.getStringExtra(
                                             "com.stream.alquran.extra.STATUS");

                    if (sStatus != null) {
                        // valueOf throws IllegalArgumentException for a name that is not a
                        // CacheState constant; a null status is skipped just above.
                        CacheState status = CacheState.valueOf(sStatus);

                        setStatus(status);
                        updateMenuVisibility();
                    }
                }
            }
        }
    }

    /**
     * Resolves the seek bar lazily. Callers that test this for null and then use the seekBar field
     * directly rely on this call having filled it.
     */
    final SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        return seekBar;
    }

    /**
     * A cache state other than NONE wins over the playback-derived default. For example, a PLAYING
     * default with a cache entry of DOWNLOADING shows DOWNLOADING. A missing cache counts as NONE.
     */
    final CacheState resolveState(String uri, CacheState defaultState) {
        CacheState pending = (audioCache != null) ? audioCache.loadItem(uri) : CacheState.NONE;
        CacheState state;

        if (pending == CacheState.NONE) {
            state = defaultState;
        } else {
            state = pending;
        }

        return state;
    }

    /**
     * Makes index the episode on screen. It fills title, track counter, date, description and the
     * author block, then the status, duration, saved position, menus and play state. For a missing
     * playlist or an index with no item it does nothing and leaves currentTrack as it was.
     */
    void loadTrack(int index) {
        if (playlist != null) {
            AudioItem item = playlist.getItem(index);

            if (item != null) {
                String title = item.getTitle();
                String description = item.getDescription();
                String date = "";

                if ((item.getDate() != null) && (item.getDate().length() > 0)) {
                    // A date that DateParser cannot parse is shown as its raw string. A parsed
                    // date becomes a phrase relative to now, with one-minute resolution and
                    // abbreviated relative units and month.
                    Date d = DateParser.parse(item.getDate());
                    Date now = new Date();

                    if (d != null) {
                        date = DateUtils.getRelativeTimeSpanString(d.getTime(),
                                                                   now.getTime(),
                                                                   60000L,
                                                                   DateUtils.FORMAT_ABBREV_RELATIVE |
                                                                   DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        date = item.getDate();
                    }
                }

                String author = "";

                // currentTrack is set before the lookups below because getCurrentUri,
                // resolveState, restoreSavedProgress and the menu updates all read it.
                this.currentTrack = index;

                // update title
                TextView textView = (TextView) findViewById(R.id.title_text);

                if (textView != null) {
                    textView.setText(title);
                }

                // track number indicator
                textView = (TextView) findViewById(R.id.track_text);

                // The counter is 1-based; for example, index 0 in a 12-item playlist passes 1 and
                // 12 to the x_of_y string.
                if ((this.currentTrack != -1) && (playlist != null)) {
                    String sPlaying = getString(R.string.x_of_y,
                                                this.currentTrack + 1,
                                                playlist.size());

                    if (textView != null) {
                        textView.setText(sPlaying);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else if (textView != null) {
                    textView.setVisibility(View.GONE);
                }

                // date
                textView = (TextView) findViewById(R.id.date_text);

                if ((date != null) && (date.length() > 0)) {
                    if (textView != null) {
                        textView.setText(date);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else if (textView != null) {
                    textView.setVisibility(View.GONE);
                }

                // description
                textView = (TextView) findViewById(R.id.description_text);

                // A null description is replaced by the no_description text, so the view never
                // keeps the previous episode's description.
                if (textView != null) {
                    if (description != null) {
                        textView.setText(description);
                    } else {
                        textView.setText(getString(R.string.no_description));
                    }
                }

                // "Author" heading and then author
                TextView tvHeading = (TextView) findViewById(R.id.artist_heading);
                View vLine = findViewById(R.id.artist_line);
                TextView tvArtist = (TextView) findViewById(R.id.artist_text);

                if (author.length() > 0) {
                    if (tvHeading != null) {
                        tvHeading.setVisibility(View.VISIBLE);
                    }

                    if (vLine != null) {
                        vLine.setVisibility(View.VISIBLE);
                    }

                    if (tvArtist != null) {
                        tvArtist.setText(author);
                        tvArtist.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (tvHeading != null) {
                        tvHeading.setVisibility(View.GONE);
                    }

                    if (vLine != null) {
                        vLine.setVisibility(View.GONE);
                    }

                    if (tvArtist != null) {
                        tvArtist.setVisibility(View.GONE);
                    }
                }

                // get the file's cache status and update
                // the display of 'load/play' status
                refreshStatus(item.getUri());

                // if the length was retrieved from the RSS feed,
                // use this to update the SeekBar
                if (item.getDuration() > 0) {
                    // The item duration is in seconds while the seek bar works in milliseconds, so
                    // 90 seconds gives a maximum of 90000. This runs before restoreSavedProgress
                    // because a SeekBar clamps progress to its maximum, and a bookmark beyond an
                    // older, smaller maximum would otherwise be cut short.
                    String sDuration = TimeFormatter.formatSeconds(item.getDuration());

                    setTotalTimeText(sDuration);

                    if (getSeekBar() != null) {
                        seekBar.setMax(item.getDuration() * 1000);
                    }
                }

                // position the SeekBar at the previously saved position
                restoreSavedProgress(item.getUri());

                // update 'Go To Current Track' menu item
                updateGotoMenuItem();

                // update menu state
                updateMenuVisibility();

                // update play/pause button state
                if (audioService != null) {
                    // This block mirrors the STATE_CHANGED handling in AudioServiceReceiver but
                    // reads the bound service directly. It does not check that the service is on
                    // this track before choosing the status and blink behaviour.
                    updatePlayPauseButtons(audioService.isPlaying());

                    PlaybackState playbackState = audioService.getState();

                    if (playbackState == PlaybackState.Playing) {
                        // if the player is actually playing this podcast
                        // then update the seekbar
                        updateProgressDisplay();

                        // stop the elapsed time from blinking
                        startBuffering();

                        // update status readout
                        setStatus(resolveState(getCurrentUri(),
                                               CacheState.PLAYING));
                    } else if (playbackState == PlaybackState.Paused) {
                        // let the elapsed time blink
                        stopBuffering();

                        // update status readout
                        setStatus(CacheState.PAUSED);
                    } else if (playbackState == PlaybackState.Stopped) {
                        // reset the position
                        resetProgress();

                        // stop the elapsed time from blinking
                        startBuffering();

                        // update status readout
                        setStatus(resolveState(getCurrentUri(),
                                               CacheState.STOPPED));
                    } else if (playbackState == PlaybackState.Preparing) {
                        startBuffering();

                        // if the file is not cached yet, display "buffering..."
                        if (playlist != null) {
                            // Re-fetches the item for currentTrack, which now equals index, for
                            // the buffering check.
                            item = playlist.getItem(this.currentTrack);

                            if (item != null) {
                                if (item.isRemote() &&
                                    ((audioCache == null) ||
                                     !audioCache.isLoaded(item.getUri()))) {
                                    setStatusText(getString(
                                                      R.string.buffering));
                                }
                            }
                        }
                    }
                }

				String trackTitle = "Podcast (" +
				ActionBarHelper.getTitle(this, this.titleResId) + ")";
            }
        }
    }

    /**
     * The service is started with the intent on every call, so it keeps running independently of
     * the binding. It is bound with the same intent only when not yet bound. When it is already
     * bound, the progress display is refreshed right away instead.
     */
    private void startPlayerService(Intent intent) {
        startService(intent);

        if (!serviceBound) {
            serviceBinding = true;
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateProgressDisplay();
        }
    }

    /**
     * Passed to bindService for AudioCacheService in onStart and to unbindService in onStop.
     */
    private ServiceConnection cacheConnection = new EpisodeCacheConnection3(this);

    // re-runs the progress update during playback
    Runnable progressUpdater = new EpisodeProgressTask2(this);

    /**
     * Syncs seek bar, elapsed time, total time and the play buttons with the service when it is
     * prepared and on this track; otherwise it uses the stored bookmark. Does nothing when the
     * seek bar is missing or no service is bound.
     */
    final void updateProgressDisplay() {
        // update the progress bar if it exists
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if ((seekBar != null) && (audioService != null)) {
            // check if currently selected track is actually playing
            boolean playing = ((playlist != null) &&
                               playlist.isSamePlaylist(audioService.getPlaylist())) &&
                              (audioService.getTrackIndex() == currentTrack);

            // Service figures are used only once the service is prepared and on this playlist and
            // track. For example, a service playing track 2 while track 4 is shown falls to the
            // bookmark branch.
            if (audioService.isPrepared() && playing) {
                // update the progress bar accordingly
                seekBar.setMax(audioService.getDuration());

                int position = audioService.getPosition();

                // A position of 0 or less displays as 0:00, with the bar at the start.
                if (position > 0) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.formatMillis(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                int duration = audioService.getDuration();

                if (duration > 0) {
                    setTotalTimeText(TimeFormatter.formatMillis(duration));
                } else {
                    setTotalTimeText("0:00");
                }

                // update progress in 1 sec
                if (audioService.isPlaying()) {
                    // While playing, progressUpdater is posted again after 1000 ms. A paused or
                    // stopped service posts nothing, so the updates stop. onDestroy removes any
                    // pending post from the seek bar.
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                // check if there's any stored bookmark for
                // the current track; if yes then position the
                // seekbar accordingly
                AudioItem pItem = (playlist != null) ? playlist.getItem(
                                          currentTrack) : null;

                // Uses the bookmark stored for the shown item. A bookmark of 0 or a missing one
                // puts the bar and the label at zero.
                if ((audioCache != null) && (pItem != null)) {
                    int position = audioCache.getInt(pItem.getUri());

                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(
                            TimeFormatter.formatMillis(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                } else {
                    // Without a cache or an item, only the bar is reset; the time label keeps its
                    // previous text.
                    seekBar.setProgress(0);
                }
            }

            // A new PlaylistSeekListener is attached on every call and replaces the one set
            // before.
            seekBar.setOnSeekBarChangeListener(new PlaylistSeekListener(this));

            // update the play buttons
            updatePlayPauseButtons(audioService.isPlaying() && playing);
        }
    }

    /**
     * Puts the bar and the label back to zero. The bookmark stored in the cache is not changed.
     */
    final void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    final void setCurrentTimeText(String text) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeText != null) {
            currentTimeText.setText(text);
        }
    }

    // makes the elapsed time blink
    private RepeatingTask bufferingIndicator = new RepeatingTask(new EpisodeBlinkTask2(this));

    /**
     * Called for the Paused state by the service receiver and by loadTrack; startBuffering is its
     * counterpart.
     */
    final void stopBuffering() {
        if (bufferingIndicator != null) {
            // start blinking the elapsed time
            bufferingIndicator.start();
        }
    }

    /**
     * Acts only after currentTimeText has been resolved, for example by setCurrentTimeText. Before
     * that it leaves the indicator as it is.
     */
    final void startBuffering() {
        if ((bufferingIndicator != null) && (currentTimeText != null)) {
            // stop blinking and keep the elapsed time visible
            bufferingIndicator.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Notifies ActivityHooks, then calls finish instead of the superclass, so back always closes
     * this activity.
     */
    @Override
    public void onBackPressed() {
        ActivityHooks.onBackPressed(this);

        finish();
    }

    /**
     * Ids 11 to 19 are the ones onCreateContextMenu adds through addMenuItem. Any other id goes to
     * the superclass.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
        // Delete goes to the bound cache, or to AudioCacheService as a DELETE intent carrying the
        // URI when the cache is not bound. The resulting DELETED broadcast updates the screen.
        case 19:

            // delete item from media cache
            if (audioCache != null) {
                audioCache.deleteFile(getCurrentUri());
            } else {
                // audioCache wasn't bound yet,
                // send the request to the background service
                Intent intent = new Intent("com.stream.alquran.AudioCache.action.DELETE",
                                           null, getApplicationContext(),
                                           AudioCacheService.class);
                intent.putExtra("com.stream.alquran.extra.FROM_URI",
                                getCurrentUri());
                startService(intent);
            }

            handled = true;
            break;

        // Rewinds whenever the service holds this playlist, even on another track. The bookmark
        // reset goes to the playlist's current item, and the on-screen reset happens only when
        // that track is the one shown.
        case 18:

            // rewind
            if (isPlayingCurrent()) {
                audioService.seekTo(0);

                if ((audioCache != null) && (playlist != null)) {
                    // also reset the saved position
                    AudioItem item1 = playlist.getCurrentItem();

                    if (item1 != null) {
                        audioCache.putInt(item1.getUri(), 0);
                    }
                }

                if ((getSeekBar() != null) && isCurrentTrackPlaying()) {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
            }

            handled = true;
            break;

        // Stop is sent only when the service holds this playlist, whatever track it is on.
        case 17:
            // stop

            if (isPlayingCurrent()) {
                Intent intent = new Intent("com.stream.alquran.audio.action.STOP", null,
                                           getApplicationContext(),
                                           AudioService.class);
                startService(intent);
            }

            handled = true;
            break;

        // pausePlayback repeats the same track check before sending PAUSE.
        case 16:
            // pause

            if (isCurrentTrackPlaying()) {
                pausePlayback();
            }

            handled = true;
            break;

        // Uses the preference-driven playMode, so an uncached remote item either streams or is
        // downloaded first.
        case 15:
            // play
            startPlayback(playMode);

            handled = true;
            break;

        // Forces streaming regardless of playMode.
        case 14:

            // start streaming the podcast
            startPlayback(PlayMode.STREAM);
            handled = true;
            break;

        case 13:
            // cancel download

            if (audioCache != null) {
                audioCache.cancelDownload(getCurrentUri());
            }

            handled = true;
            break;

        // Download without autoplay: the direct call passes false as its third argument, and the
        // fallback intent carries AUTOPLAY false.
        case 12:

            // download only, no autoplay
            if (audioCache != null) {
                audioCache.download(getCurrentUri(), false, false);
            } else {
                // audioCache wasn't bound yet,
                // send a command to the background
                // service now

                Intent intent = new Intent("com.stream.alquran.AudioCache.action.DOWNLOAD",
                                           null, getApplicationContext(),
                                           AudioCacheService.class);
                intent.putExtra("com.stream.alquran.extra.FROM_URI",
                                getCurrentUri());
                intent.putExtra("com.stream.alquran.extra.AUTOPLAY", false);
                startService(intent);
            }

            handled = true;
            break;

        // Download with autoplay, the same request startPlayback makes. The cache receiver starts
        // playback when the download reports back with AUTOPLAY true.
        case 11:

            // download and autoplay
            if (audioCache != null) {
                audioCache.download(getCurrentUri(), false, true);
            } else {
                // audioCache wasn't bound yet,
                // send a command to the background
                // service now
                Intent intent = new Intent("com.stream.alquran.AudioCache.action.DOWNLOAD",
                                           null, getApplicationContext(),
                                           AudioCacheService.class);
                intent.putExtra("com.stream.alquran.extra.FROM_URI",
                                getCurrentUri());
                intent.putExtra("com.stream.alquran.extra.AUTOPLAY", true);
                startService(intent);
            }

            handled = true;
            break;
        }

        if (!handled) {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.podcast_episode_podcast12523);

        // status text colour
        {
            TextView textView = (TextView) findViewById(R.id.status_text);

            if (textView != null) {
                try {
                    // An unparsable colour leaves the layout's default text colour in place.
                    textView.setTextColor(ColorParser.parseColor(
                            "#bebebe"));
                } catch (IllegalArgumentException e) {
                    // ignore but leave default color in place
                }
            }
        }

        // initialize the play and pause buttons
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(playListener);
            // Play, pause and the buttons container are registered for a context menu, so a long
            // press on any of them opens the menu built in onCreateContextMenu.
            registerForContextMenu(playButton);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // initialize the action bar
        if (titleResId == -1) {
            // The section index is looked up once per instance, while titleResId still holds -1.
            this.titleResId = ActionBarHelper.getSectionIndex(this,
                    "com.stream.alquran.Podcast12523");
        }

        ActionBar action_bar = getSupportActionBar();

        if (action_bar != null) {
            // Home-as-up follows homeAsUpHelper for the key list. The title comes from the section
            // index, or from the app name when the index is negative.
            ActionBarHelper.setupActionBar(action_bar, true,
                                               homeAsUpHelper.shouldUseHomeAsUp(
                                                   this, "list"));

            if (titleResId >= 0) {
                ActionBarHelper.setTitle(action_bar,
                                             ActionBarHelper.getTitle(this,
                                                                          titleResId));
            } else {
                ActionBarHelper.setTitle(action_bar, getString(R.string.app_name));
            }
        }

        // set the background image
        backgroundImage = (ImageView) findViewById(R.id.background_image);

        if (backgroundImage != null) {
            ImageLoader.loadImage(backgroundImage, getResources(),
                                  R.drawable.podcast12523_background_image);
        }

        // make the content frosting transparent
        View frosting = findViewById(R.id.background_frosting);

        if (frosting != null) {
            // semi-transparent dark grey
            frosting.setBackgroundColor(0x7F333333);
        }

        // restore the track shown before
        if (savedInstanceState != null) {
            // Restores the index saved by onSaveInstanceState. onStart reloads this track once a
            // playlist is present.
            currentTrack = savedInstanceState.getInt("Track");

            if ((playlist != null) && (currentTrack != -1)) {
                loadTrack(currentTrack);
            }
        }

        if ((playlist != null) && (currentTrack == -1)) {
            // When no track was restored, the launching intent's TRACK_INDEX selects the episode,
            // and the playlist is fetched from Podcast12523_PlaylistManager before loading it.
            Intent intent = getIntent();

            if (intent != null) {
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

                playlist = Podcast12523_PlaylistManager.getCurrentPlaylist();
                loadTrack(trackIndex);
            }
        }

        ActivityHooks.onCreate(this);
        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    /**
     * Builds the context menu from the cache and service state. When the cache is not bound or
     * there is no playlist, only the header is set.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu != null) {
            menu.setHeaderTitle(R.string.audio_context_menu_title);

            boolean hasDownload = (audioCache != null) && (playlist != null);

            if (hasDownload) {
                AudioItem pItem = playlist.getItem(currentTrack);
                boolean showDownloadMenu = (pItem != null) &&
                                           pItem.isRemote() &&
                                           !audioCache.isLoaded(getCurrentUri());

                // For a remote item not yet in the cache, the menu offers download, cancel and
                // stream as they apply, plus pause and stop when the service is on this track.
                if (showDownloadMenu) {
                    if (downloadsEnabled && canDownload(getCurrentUri())) {
                        // section "download"
                        addMenuItem(menu, 11,
                                    R.string.audio_context_menu_download_and_play);
                        addMenuItem(menu, 12, R.string.audio_context_menu_download);
                    }

                    if (isDownloadPending(getCurrentUri())) {
                        // section "cancel download"
                        addMenuItem(menu, 13,
                                    R.string.audio_context_menu_cancel_download);
                    }

                    // determine whether we may add a "stream" menu item
                    boolean canStream = true;
                    {
                        String uri = getCurrentUri();

                        if (audioCache != null) {
                            CacheState state = audioCache.loadItem(uri);

                            // Streaming is offered unless the item is already streaming,
                            // downloading, downloaded, playing or paused; for example, QUEUED or
                            // NONE still allow it.
                            canStream = (state != CacheState.STREAMING) &&
                                        (state != CacheState.DOWNLOADING) &&
                                        (state != CacheState.DOWNLOADED) &&
                                        (state != CacheState.PLAYING) &&
                                        (state != CacheState.PAUSED);
                        }
                    }

                    if (canStream) {
                        // section "stream"
                        addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                    }

                    // isCurrentTrackPlaying is evaluated first and is false without a service, so
                    // audioService is non-null whenever isPlaying or isPaused is reached.
                    if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                        // section "pause"
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }

                    if (isCurrentTrackPlaying() &&
                        (audioService.isPlaying() || audioService.isPaused())) {
                        // section "stop"
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                } else {
                    // For local or cached items: play unless this track is playing now, pause
                    // while it plays, and stop while it plays or is paused.
                    if (audioService != null) {
                        if (!isCurrentTrackPlaying() ||
                            !audioService.isPlaying()) {
                            // section: play
                            addMenuItem(menu, 15,
                                        R.string.audio_context_menu_play);
                        }

                        if (isCurrentTrackPlaying() &&
                            audioService.isPlaying()) {
                            // section: pause
                            addMenuItem(menu, 16,
                                        R.string.audio_context_menu_pause);
                        }

                        if (isCurrentTrackPlaying() &&
                            (audioService.isPlaying() ||
                             audioService.isPaused())) {
                            // section: stop
                            addMenuItem(menu, 17,
                                        R.string.audio_context_menu_stop);
                        }
                    } else if (!isCurrentTrackPlaying() ||
                               !audioService.isPlaying()) {
                        addMenuItem(menu, 15,
                                    R.string.audio_context_menu_play);
                    }
                }

                // rewind, unless seekbar is at 0:00
                if ((seekBar != null) && (seekBar.getProgress() > 0)) {
                    // Rewind is offered only when the seek bar field is set and past 0.
                    addMenuItem(menu, 18,
                                R.string.audio_context_menu_rewind);
                }

                // section "delete"
                if (audioCache.isLoaded(getCurrentUri())) {
                    // Delete is offered whenever the file is in the cache, whichever branch above
                    // ran.
                    addMenuItem(menu, 19, R.string.audio_context_menu_delete);
                }
            }
        }
    }

    /**
     * Dialog id 0 builds the about dialog; every other id goes to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
        case 0:
            dialog = AboutDialog.createAboutDialog(this);
            break;

        default:
            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }

    /**
     * Inflates the episode menu and keeps the go-to, download, cancel and delete items for later
     * visibility updates. It then fills or removes the share item and adds the common items.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();

        // create the podcast-specific menu items
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // fish out the "go to current track", "download",
        // "cancel download" and "delete" menu items
        gotoCurrentMenuItem = menu.findItem(R.id.goto_current_track);
        downloadMenuItem = menu.findItem(R.id.download);
        this.cancelDownloadMenuItem = menu.findItem(R.id.cancel_download);
        deleteMenuItem = menu.findItem(R.id.delete);

        // add "Share..." menu if sharing is enabled for this Activity
        if (shareEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);

            if (shareMenuItem != null) {
                ShareActionProvider provider = (ShareActionProvider) shareMenuItem.getActionProvider();

                if (provider != null) {
                    // set the history filename
                    provider.setShareHistoryFileName("share_history.xml");

                    // The share text is the title, an optional parenthesised part and the episode
                    // URI, wrapped in the listening_to string. Without a playlist, it is the
                    // activity title instead.
                    String text = "";
                    String activityTitle = getTitle().toString();

                    if (playlist != null) {
                        AudioItem episode = playlist.getItem(currentTrack);

                        if (episode != null) {
                            text = episode.getTitle();

                            // add author, source and date
                            String author = episode.getArtist();
                            String source = episode.getAlbum();
                            String date = episode.getDate();
                            boolean hasAuthor = (author != null) && (author.length() > 0);
                            boolean hasSource = (source != null) && (source.length() > 0);
                            boolean hasDate = (date != null) && (date.length() > 0);

                            // Inside the parentheses, the parts are joined with commas in the
                            // order author, source, date; for example, an author A and a parsable
                            // date give "Title (A, date) URI". When only an unparsable date is
                            // present, the parentheses stay empty.
                            if (hasAuthor || hasSource || hasDate) {
                                text += " (";

                                if (hasAuthor) {
                                    text += author;

                                    if (hasSource) {
                                        text += ", " + source;
                                    }

                                    if (hasDate) {
                                        final Date d = DateParser.parse(date);

                                        if (d != null) {
                                            String sDate = DateUtils.formatDateTime(
                                                                   this,
                                                                   d.getTime(),
                                                                   DateUtils.FORMAT_SHOW_DATE |
                                                                   DateUtils.FORMAT_ABBREV_ALL);

                                            text += ", " + sDate;
                                        }
                                    }
                                } else if (hasSource) {
                                    text += source;

                                    if (hasDate) {
                                        final Date d = DateParser.parse(date);

                                        if (d != null) {
                                            String sDate = DateUtils.formatDateTime(
                                                                   this,
                                                                   d.getTime(),
                                                                   DateUtils.FORMAT_SHOW_DATE |
                                                                   DateUtils.FORMAT_ABBREV_ALL);

                                            text += ", " + sDate;
                                        }
                                    }
                                } else if (hasDate) {
                                    final Date d = DateParser.parse(date);

                                    if (d != null) {
                                        String sDate = DateUtils.formatDateTime(this,
                                                                                d.getTime(),
                                                                                DateUtils.FORMAT_SHOW_DATE |
                                                                                DateUtils.FORMAT_ABBREV_ALL);

                                        text += sDate;
                                    }
                                }

                                text += ")";
                            }

                            text += " ";
                            text += episode.getUri();
                        }
                    } else {
                        text = activityTitle;
                    }

					Intent shareIntent = new Intent(Intent.ACTION_SEND);

					shareIntent.setType("text/plain");
					shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, text));
					provider.setShareIntent(shareIntent);
                }
            }
        } else {
            // With sharing disabled, the share item is removed from the inflated menu.
            menu.removeItem(R.id.share);
        }

        // add common menu items
        ActionBarHelper.addCommonItems(inflater, menu, true);

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Stops the blink and removes any pending progressUpdater post, so neither runs after the
     * activity is gone, then drops the background image drawables.
     */
    @Override
    protected void onDestroy() {
        ActivityHooks.onDestroy(this);

        super.onDestroy();

        if (bufferingIndicator != null) {
            bufferingIndicator.stop();
        }
        if (getSeekBar() != null) {
            seekBar.removeCallbacks(progressUpdater);
        }

        // release the background image
        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    /**
     * Takes the new intent as the current one and replaces the playlist only when the manager
     * returns one. It loads the episode at TRACK_INDEX when present; -1 leaves the screen
     * unchanged.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        if (intent != null) {
        	setIntent(intent);

            Playlist playlist = Podcast12523_PlaylistManager.getCurrentPlaylist();

            if (playlist != null) {
                this.playlist = playlist;
            }

            // jump to track in new intent
            int index = intent.getIntExtra("TRACK_INDEX", -1);

            if (index != -1) {
                loadTrack(index);
            }
        }
    }

    /**
     * Mirrors the context menu actions for the action bar items. Unhandled ids are offered to
     * ActionBarHelper before the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
        case R.id.preferences:

            // start the Preferences Activity
            Podcast12523_Episode.this.startActivity(new Intent(
                                                            Podcast12523_Episode.this,
                                                            PodcastPreferences.class));
            handled = true;
            break;

        case R.id.stop:

            if (isPlayingCurrent()) {
                Intent intent = new Intent("com.stream.alquran.audio.action.STOP", null,
                                           getApplicationContext(),
                                           AudioService.class);
                startService(intent);
            }

            handled = true;
            break;

        case R.id.delete:

            // delete item from media cache
            if (audioCache != null) {
                audioCache.deleteFile(getCurrentUri());
            } else {
                // audioCache wasn't bound yet,
                // send the request to the background service
                Intent intent = new Intent("com.stream.alquran.AudioCache.action.DELETE",
                                           null, getApplicationContext(),
                                           AudioCacheService.class);
                intent.putExtra("com.stream.alquran.extra.FROM_URI",
                                getCurrentUri());
                startService(intent);
            }

            handled = true;
            break;

        case R.id.rewind:

            // rewind
            if (isPlayingCurrent()) {
                audioService.seekTo(0);

                if ((audioCache != null) && (playlist != null)) {
                    // also reset the saved position
                    AudioItem item1 = playlist.getCurrentItem();

                    if (item1 != null) {
                        audioCache.putInt(item1.getUri(), 0);
                    }
                }

                if ((getSeekBar() != null) && isCurrentTrackPlaying()) {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
            }

            handled = true;
            break;

        // Loads the playlist's current track. A current index of -1 means no current track and
        // shows a toast instead.
        case R.id.goto_current_track:
            if (playlist != null) {
                // jump to current track if one is set
                int currentIndex = playlist.getCurrentIndex();

                if (currentIndex != -1) {
                    loadTrack(currentIndex);
                } else {
                    Toast.makeText(
                        this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(
                    this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }

            handled = true;
            break;
        case R.id.cancel_download:

            // cancel download
            if (audioCache != null) {
                audioCache.cancelDownload(getCurrentUri());
            }

            handled = true;
            break;

        // Download without autoplay, with the same intent fallback as context item 12 when the
        // cache is not bound.
        case R.id.download:

            // download only, no autoplay
            if (audioCache != null) {
                audioCache.download(getCurrentUri(), false, false);
            } else {
                Intent intent = new Intent("com.stream.alquran.AudioCache.action.DOWNLOAD",
                                           null, getApplicationContext(),
                                           AudioCacheService.class);
                intent.putExtra("com.stream.alquran.extra.FROM_URI",
                                getCurrentUri());
                intent.putExtra("com.stream.alquran.extra.AUTOPLAY", false);
                startService(intent);
            }

            handled = true;
            break;

        default:

            if (ActionBarHelper.handleMenuItem(this, item)) {
                handled = true;
            } else {
                handled = super.onOptionsItemSelected(item);
            }

            break;
        }

        return handled;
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

    /**
     * Sets visibility on every preparation rather than only on change, as updateMenuVisibility
     * does. It also checks downloadsEnabled.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // configure the menu
        if (gotoCurrentMenuItem != null) {
            // Go-to is shown when the service holds this playlist and the playlist's current index
            // is set and differs from currentTrack.
            boolean hasGotoCurrent = ((playlist != null) &&
                                      (audioService != null));
            boolean makeVisible = false;

            if (hasGotoCurrent) {
                // if a playlist is set make the menu visible
                // if the current track is set and it is
                // different from the one we're currently
                // looking at
                boolean currentIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();

                makeVisible = currentIsPlaying && (currentIndex != -1) &&
                              (currentIndex != currentTrack);
            }

            // update menu visibility
            gotoCurrentMenuItem.setVisible(makeVisible);
        }

        // enable/disable download/cancel/delete menu items
        // accordingly
        boolean hasDownload = downloadsEnabled && (audioCache != null) &&
                              (playlist != null);

        if (hasDownload) {
            String uri = getCurrentUri();
            AudioItem pItem = playlist.getItem(currentTrack);
            boolean showDownloadMenu = (pItem != null) &&
                                       pItem.isRemote() &&
                                       !audioCache.isLoaded(uri);

            // enable/disable "SECTION DOWNLOAD" accordingly
            if (downloadMenuItem != null) {
                downloadMenuItem.setVisible(showDownloadMenu &&
                                            canDownload(uri));
            }

            // enable/disable "SECTION CANCEL DOWNLOAD" accordingly
            if (this.cancelDownloadMenuItem != null) {
                // Here cancel covers QUEUED as well as DOWNLOADING, through isDownloadPending.
                this.cancelDownloadMenuItem.setVisible(showDownloadMenu &&
                                                       isDownloadPending(
                                                           uri));
            }

            // enable/disable "SECTION DELETE" accordingly
            if (deleteMenuItem != null) {
                deleteMenuItem.setVisible((pItem != null) && pItem.isRemote() &&
                                          audioCache.isLoaded(
                                              getCurrentUri()));
            }
        } else {
            // no download possible/allowed

            if (downloadMenuItem != null) {
                downloadMenuItem.setVisible(false);
            }

            if (this.cancelDownloadMenuItem != null) {
                this.cancelDownloadMenuItem.setVisible(false);
            }

            if (deleteMenuItem != null) {
                deleteMenuItem.setVisible(false);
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

    /**
     * Only the shown track index is saved, under the key Track that onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt("Track", currentTrack);
    }

    /**
     * Acquires everything onStop releases: the playlist if missing, the shown track, playMode,
     * both service bindings and the three receivers. It then syncs the progress display. The
     * binding flags prevent a second bindService while one is pending.
     */
    @Override
    protected void onStart() {
        super.onStart();
        ActivityHooks.onStart(this);

        if (playlist == null) {
            this.playlist = Podcast12523_PlaylistManager.getCurrentPlaylist();

            Playlist newplaylist = Podcast12523_PlaylistManager.getCurrentPlaylist();
            this.playlist = newplaylist;
        }

        if (playlist != null) {
            // A track kept across stop and start is reloaded. Otherwise the launching intent's
            // TRACK_INDEX selects one, and -1 leaves the screen empty.
            if (currentTrack != -1) {
                // reload the most recently shown track
                loadTrack(currentTrack);
            } else {
                Intent intent = getIntent();

                if (intent != null) {
                    int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

                    if (trackIndex != -1) {
                        loadTrack(trackIndex);
                    }
                }
            }
        }

        // playMode is reread on every start, so a changed preference takes effect when the user
        // returns to this screen.
        playMode = PodcastPreferences.getPlayMode(this);

        // start the audio service in the background and initialize
        // it early in the program flow
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            final Intent intent = new Intent("com.stream.alquran.audio.action.START", null,
                                             getApplicationContext(),
                                             AudioService.class);
            intent.putExtra("com.stream.alquran.extra.PLAYER_TYPE",
                            2);
            // The service is only bound here, not started. BIND_AUTO_CREATE creates it for as long
            // as the binding lasts, and startPlayerService starts it explicitly once playback is
            // requested.
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // start the cache in the background and initialize it early in the program flow
        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;

            final Intent intent = new Intent("com.stream.alquran.AudioCache.action.START",
                                             null, getApplicationContext(),
                                             AudioCacheService.class);
            // The cache service is bound the same way, so audioCache becomes available without any
            // command having been sent.
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // create broadcast receivers that listen for notifications
        if (audioServiceReceiver == null) {
            // Each receiver is created and registered only while its field is null. onStop
            // unregisters and clears them, so every start after a stop registers fresh ones.
            IntentFilter filter = new IntentFilter(
                                          "com.stream.alquran.broadcast.STATE_CHANGED");
            filter.addAction(
                "com.stream.alquran.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.stream.alquran.broadcast.POSITION_CHANGED");
            filter.addAction("com.stream.alquran.broadcast.TRACK_CHANGED");
            filter.addAction("com.stream.alquran.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter(
                                          "com.stream.alquran.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.stream.alquran.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.stream.alquran.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.stream.alquran.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();

            if (fileDownloaderReceiver != null) {
                registerReceiver(fileDownloaderReceiver, filter);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter(
                                          "com.stream.alquran.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.stream.alquran.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction(
                "com.stream.alquran.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.stream.alquran.AudioCache.broadcast.DELETED");
            filter.addAction("com.stream.alquran.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.stream.alquran.AudioCache.broadcast.ERROR");
            filter.addAction("com.stream.alquran.AudioCache.broadcast.LOADED");
            filter.addAction("com.stream.alquran.AudioCache.broadcast.DOWNLOADING");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();

            if (cacheReceiver != null) {
                registerReceiver(cacheReceiver, filter);
            }
        }

        // update the progress bar
        updateProgressDisplay();
    }

    /**
     * Saves the cache under the same file name the LOADED check compares against, directly or
     * through a SAVE_CACHE intent when the cache is not bound. It then releases the bindings,
     * receivers and cached views that onStart acquired.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // persist the cache state
        if (audioCache != null) {
            audioCache.saveCache("Podcast12523_cache.dat");

        } else {
            Intent intent = new Intent("com.stream.alquran.AudioCache.action.SAVE_CACHE",
                                       null, getApplicationContext(),
                                       AudioCacheService.class);
            intent.putExtra("com.stream.alquran.extra.FILENAME",
                            "Podcast12523_cache.dat");
            startService(intent);
        }

        // unbind from the audio service
        if (serviceBound) {
            unbindService(playerConnection);
            // Both flags are reset so the next onStart binds again. audioService is nulled so
            // guarded code treats playback as unavailable until then.
            serviceBound = false;
            serviceBinding = false;
            audioService = null;
        }

        // unbind from the cache
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
            audioCache = null;
        }

        // release the broadcast receivers
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (fileDownloaderReceiver != null) {
            unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Dropping these view references makes the lazy lookups in setStatus, getSeekBar and
        // resetProgress find the views again.
        statusText = null;
        seekBar = null;

        ActivityHooks.onStop(this);
    }
}
