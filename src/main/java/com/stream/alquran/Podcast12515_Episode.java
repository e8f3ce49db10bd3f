/*
 * Activity for one podcast episode taken from the shared last playlist. It shows the title, date,
 * description, status line, seek bar and play/pause buttons, and its context and options menus
 * play, stream, download, cancel, rewind, stop or delete the track. onStart loads the playlist,
 * draws the track, binds AudioService and AudioCacheService, and registers the three broadcast
 * receivers. onStop saves the cache file, unbinds and unregisters. playTrack is the central
 * refresh: it sets currentTrack and redraws every view from the item, the cache and the service.
 * Package-private fields such as playlist, currentTrack, seekBar, audioService and cacheService
 * are read and written by the receiver classes, and audioService and cacheService are null after
 * onStop.
 */
package com.stream.alquran;

import android.app.Dialog;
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

public class Podcast12515_Episode extends SherlockActivity {
    /**
     * Static, so every instance shares it; it is used only to choose the action bar's home-as-up
     * setting.
     */
    private static HomeAsUpHelper themeHelper = new HomeAsUpHelper();
    /**
     * Gates the download entries in the context menu and all download-related options items.
     */
    private static boolean downloadEnabled = true;

    /**
     * currentTrack is -1 until a track is shown, and it is saved under "Track" in
     * onSaveInstanceState. themeIndex is -1 until onCreate looks it up; a negative result falls
     * back to the app name as title.
     */
    int currentTrack = -1, themeIndex = -1;
    Playlist playlist;
    /**
     * These stay null until onCreateOptionsMenu runs, so every visibility update checks them
     * first.
     */
    private MenuItem gotoCurrentItem, downloadItem, cancelDownloadItem, deleteItem;
    private TextView statusText;
    SeekBar seekBar;
    private TextView timeTotal;
    TextView timeCurrent;
    ProgressBar downloadProgress;
    private ImageButton playButton, pauseButton;
    private View buttonsView;
    private ImageView backgroundImage;
    AudioService audioService;
    private Podcast12515_Episode$AudioServiceReceiver audioServiceReceiver;
    private Podcast12515_Episode$FileDownloaderReceiver fileDownloaderReceiver;
    private Podcast12515_Episode$AudioCacheServiceReceiver cacheReceiver;
    /**
     * serviceBinding and cacheBinding are set just before bindService. onStop clears both pairs of
     * flags, and onStart binds only when neither flag of a pair is set, which avoids duplicate
     * binds.
     */
    boolean serviceBinding, serviceBound, cacheBinding, cacheBound;
    boolean pendingBind;
    AudioCacheService cacheService;
    private boolean showShareAction = false;
    /**
     * Replaced from preferences on each onStart; the play menu item uses it, while stream always
     * forces STREAM.
     */
    PlayMode playerType = PlayMode.STREAM;

    /**
     * Created with the activity on its thread, so posted runnables run on the UI thread.
     */
    final Handler handler = new Handler();

    private ServiceConnection serviceConnection = new EpisodeServiceConnection2(this);

    private ServiceConnection cacheConnection = new EpisodeCacheServiceConnection(this);
    /**
     * progressTimer repeats EpisodeBlinkRunnable; progressTicker is posted on the seek bar by
     * syncSeekBar and removed in onDestroy.
     */
    private RepeatingTask progressTimer = new RepeatingTask(new EpisodeBlinkRunnable(this));
    Runnable progressTicker = new EpisodeProgressRunnable(this);

    /**
     * Looks the view up lazily; onStop nulls seekBar, so the next call finds it again.
     */
    final SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * NONE counts as "no cached state". An unbound cache also yields the default, e.g. a cached
     * STREAMING returns STREAMING, while NONE with default PLAYING returns PLAYING.
     */
    final CacheState resolveStatus(String currentFile, CacheState defaultValue) {
        CacheState status;
        if (cacheService != null) {
            status = cacheService.loadItem(currentFile);
        }
        else {
            status = CacheState.NONE;
        }
        if (status == CacheState.NONE) {
            status = defaultValue;
        }
        return status;
    }

    private EpisodeSelectClickListener playClickListener = new EpisodeSelectClickListener(this, (byte) 0);

    private EpisodeTogglePlayClickListener pauseClickListener = new EpisodeTogglePlayClickListener(this, (byte) 0);

    /**
     * Shows the playlist item at trackIndex. It does nothing when there is no playlist or no item
     * at that index.
     */
    void playTrack(int trackIndex) {
        if (playlist != null) {
            final AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                currentTrack = trackIndex;
                final String title = item.getTitle();
                final String description = item.getDescription();
                final String rawDate = item.getDate();
                final String dateString;
                // A parsed date is shown relative to now at minute resolution, an unparseable date
                // is shown raw, and a missing date leaves the string empty so the date view is
                // hidden.
                if (rawDate != null && rawDate.length() > 0) {
                    final Date date = DateParser.parse(rawDate);
                    final Date now = new Date();
                    if (date != null) {
                        CharSequence dateResult = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(),
                                DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
                        dateString = dateResult.toString();
                    }
                    else {
                        dateString = rawDate;
                    }
                }
                else {
                    dateString = "";
                }

                TextView textView;

                textView = (TextView) findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(title);
                }

                textView = (TextView) findViewById(R.id.track_text);
                if ((currentTrack != -1) && (playlist != null)) {
                    // The position is shown 1-based, e.g. currentTrack 0 in a 12-item playlist
                    // fills x_of_y with 1 and 12.
                    final String trackString = getString(R.string.x_of_y, currentTrack + 1, playlist.size());
                    if (textView != null) {
                        textView.setText(trackString);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                textView = (TextView) findViewById(R.id.date_text);
                if ((dateString != null) && (dateString.length() > 0)) {
                    if (textView != null) {
                        textView.setText(dateString);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                textView = (TextView) findViewById(R.id.description_text);
                if (textView != null) {
                    if (description != null) {
                        textView.setText(description);
                    }
                    else {
                        textView.setText(getString(R.string.no_description));
                    }
                }

                final TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
                final View artistLine = findViewById(R.id.artist_line);
                final TextView artistText = (TextView) findViewById(R.id.artist_text);

                final String artist = "";

                if (artist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(artist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                // The status line starts from the cached state; it is left unchanged while the
                // cache is unbound.
                updateStatus(item.getUri());

                // Item durations are in seconds and the seek bar works in milliseconds, e.g. 240 s
                // gives a maximum of 240000.
                if (item.getDuration() > 0) {
                    setTotalTime(TimeFormatter.formatSeconds(item.getDuration()));
                    if (getSeekBar() != null) {
                        seekBar.setMax(item.getDuration() * 1000);
                    }
                }
                // Restores the saved offset, or resets the bar when there is none and the service
                // is not on this track.
                updateProgress(item.getUri());

                updateGotoMenuItem();
                updateDownloadMenuItems();

                // While bound, the screen copies the service's current state the same way the
                // STATE_CHANGED broadcast handler does.
                if (audioService != null) {
                    updatePlayPauseButtons(audioService.isPlaying());
                    PlaybackState playbackState = audioService.getState();
                    if (playbackState == PlaybackState.Playing) {
                        syncSeekBar();
                        startProgressUpdates();
                        updateStatusText(resolveStatus(getCurrentUri(), CacheState.PLAYING));
                    }
                    else if (playbackState == PlaybackState.Paused) {
                        stopProgressUpdates();
                        updateStatusText(CacheState.PAUSED);
                    }
                    else if (playbackState == PlaybackState.Stopped) {
                        resetProgress();
                        startProgressUpdates();
                        updateStatusText(resolveStatus(getCurrentUri(), CacheState.STOPPED));
                    }
                    else if (playbackState == PlaybackState.Preparing) {
                        startProgressUpdates();

                        if (playlist != null) {
                            AudioItem itemToBePlayered = playlist.getItem(currentTrack);
                            if (itemToBePlayered != null) {
                                // remote items that aren't cached yet have to buffer first
                                if (itemToBePlayered.isRemote()
                                        && (cacheService == null || !cacheService.isLoaded(itemToBePlayered.getUri()))) {
                                    setStatusMessage(getString(R.string.buffering));
                                }
                            }

                        }
                    }
                }
            }
        }
    }

    /**
     * startService keeps playback running after an unbind. Binding happens only when not yet
     * bound; if already bound, the seek bar is synced right away.
     */
    void startPlayerService(Intent intent) {
        startService(intent);
        if (!serviceBound) {
            serviceBinding = true;
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        else {
            syncSeekBar();
        }
    }

    /**
     * Skips ids already in the menu so that each action appears once.
     */
    private static void addMenuItem(ContextMenu menu, int id, int resid) {
        if (menu.findItem(id) == null) {
            menu.add(Menu.NONE, id, 0, resid);
        }
    }

    /**
     * STOPPED and READY blank the status line; every other state shows its label.
     */
    void updateStatusText(CacheState status) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if (status == CacheState.STOPPED || status == CacheState.READY) {
                statusText.setText("");
            }
            else {
                statusText.setText(status.getLabel(this));
            }
        }
    }

    /**
     * Routes a play request. Local and stream items play at once. Remote, available items play
     * from the cache if loaded, stream when the mode is STREAM, and otherwise start a download.
     * Nothing happens without a playlist or with an invalid currentTrack.
     */
    void startPlayback(PlayMode playerType) {
        if ((playlist != null) && playlist.isValidIndex(currentTrack)) {
            // Hand the playlist to the audio service
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.refresh();
                audioService.setActive(true);
            }

            final AudioItem item = playlist.getItem(currentTrack);
            if (item != null) {
                if (item.isLocal() || item.isStream()) {
                    // play it right away
                    Intent intent = new Intent("com.stream.alquran.audio.action.PLAY", null, getApplicationContext(),
                            AudioService.class);
                    intent.putExtra("com.stream.alquran.extra.TRACK_INDEX", currentTrack);
                    intent.putExtra("com.stream.alquran.extra.PLAYER_TYPE", 2);

                    // The seek bar's millisecond position becomes SEEK_TO and is stored in the
                    // cache, so playback resumes where the bar shows.
                    int offset = getSeekPosition();
                    intent.putExtra("com.stream.alquran.extra.SEEK_TO", offset);

                    // make sure the cache is aware of the seek position
                    if (cacheService != null) {
                        cacheService.putInt(item.getUri(), offset);
                    }

                    // update the status
                    updateStatusText(CacheState.PLAYING);

                    startPlayerService(intent);
                }
                else if (!item.isUnavailable() && item.isRemote()) {
                    // see if we have it in the local cache
                    if (cacheService != null) {
                        if (cacheService.isLoaded(item.getUri())) {
                            // play the cached track
                            {
                                Intent intent = new Intent("com.stream.alquran.audio.action.PLAY", null,
                                        getApplicationContext(), AudioService.class);
                                intent.putExtra("com.stream.alquran.extra.TRACK_INDEX", currentTrack);
                                intent.putExtra("com.stream.alquran.extra.PLAYER_TYPE", 2);
                                int offset = getSeekPosition();
                                intent.putExtra("com.stream.alquran.extra.SEEK_TO", offset);
                                // make sure the cache is aware of the seek
                                // position.
                                cacheService.putInt(item.getUri(), offset);
                                // update the status
                                if (audioService != null && isCurrentFile(audioService.getCurrentItem().getUri())
                                        && audioService.isStreaming()) {
                                    updateStatusText(CacheState.STREAMING);
                                }
                                else {
                                    updateStatusText(CacheState.PLAYING);
                                }
                                startPlayerService(intent);
                            }
                        }
                        else {
                            // it's not in the cache. If this was a streaming
                            // request, then just stream it
                            if (playerType == PlayMode.STREAM) {
                                Intent intent = new Intent("com.stream.alquran.audio.action.PLAY", null,
                                        getApplicationContext(), AudioService.class);
                                intent.putExtra("com.stream.alquran.extra.TRACK_INDEX", currentTrack);
                                intent.putExtra("com.stream.alquran.extra.PLAYER_TYPE", 2);
                                int offset = getSeekPosition();
                                intent.putExtra("com.stream.alquran.extra.SEEK_TO", offset);
                                // make sure the cache is aware of the seek
                                // position.
                                cacheService.putInt(item.getUri(), offset);
                                // update the status
                                if (audioService != null && isCurrentFile(audioService.getCurrentItem().getUri())
                                        && audioService.isPlayingLocalFile()) {
                                    updateStatusText(CacheState.PLAYING);
                                }
                                else {
                                    updateStatusText(CacheState.STREAMING);
                                }

                                startPlayerService(intent);
                            }
                            else {
                                // Download the requested track unless it is
                                // already queued, downloading or downloaded
                                if (canDownload(item.getUri())) {
                                    String file = item.getUri();
                                    if (file != null && file.length() > 0) {
                                        boolean isExternalStorageAvailable = StorageChecker.isExternalStorageAvailable();
                                        if (isExternalStorageAvailable) {
                                            // Update the saved offset when
                                            // downloading so that playback can
                                            // resume at the same location.
                                            int offset = getSeekPosition();
                                            cacheService.putInt(item.getUri(), offset);
                                            // The arguments match the download-and-play menu item,
                                            // whose intent fallback sets AUTOPLAY to true; a false
                                            // result means the download did not start.
                                            boolean result = cacheService.download(file, false, true);
                                            if (!result) {
                                                Toast.makeText(this, R.string.error_unable_to_start_download,
                                                        Toast.LENGTH_LONG).show();
                                            }
                                        }
                                        else {
                                            Toast.makeText(this,
                                                    R.string.error_external_storage_not_available,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                            }
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Besides switching which button is shown, it swaps the listener on the button area so that a
     * tap pauses while playing and plays otherwise.
     */
    void updatePlayPauseButtons(boolean isPlaying) {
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
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Returns false while the cache is unbound, so no download is offered.
     */
    private boolean canDownload(String file) {
        boolean result = false;
        if (cacheService != null) {
            CacheState status = cacheService.loadItem(file);
            if (status == CacheState.QUEUED || status == CacheState.DOWNLOADING || status == CacheState.DOWNLOADED
                    || status == CacheState.PLAYING) {
                result = false;
            }
            else {
                result = true;
            }
        }
        return result;
    }

    /**
     * Checks only that the service holds this playlist, not which track or whether it is playing;
     * isPlayingCurrent also compares the track index.
     */
    private boolean isCurrentTrackPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean isQueuedOrDownloading(String file) {
        boolean result = false;
        if (cacheService != null) {
            CacheState status = cacheService.loadItem(file);
            if (status == CacheState.QUEUED || status == CacheState.DOWNLOADING) {
                result = true;
            }
        }
        return result;
    }

    private boolean isPlayingCurrent() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                && audioService.getTrackIndex() == currentTrack;
    }

    final boolean isCurrentFile(String file) {
        return file != null && file.length() > 0 && file.equals(getCurrentUri());
    }

    /**
     * The cache is marked PAUSED before the PAUSE intent is sent. Nothing happens unless the
     * service is on this playlist and track.
     */
    final void pausePlayback() {
        boolean doPause = false;
        // If the service and the playlist are available
        if (audioService != null && playlist != null) {
            // If the track that is playing is the current track
            if (playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.getTrackIndex() == currentTrack) {
                doPause = true;
            }
        }
        // Pause playback
        if (doPause) {
            if (cacheService != null) {
                cacheService.setItem(getCurrentUri(), CacheState.PAUSED);
            }

            Intent intent = new Intent("com.stream.alquran.audio.action.PAUSE", null, getApplicationContext(),
                    AudioService.class);
            startService(intent);
        }
    }

    final void setStatusMessage(String text) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(text);
        }
    }

    /**
     * Returns 0 when the layout has no seek bar.
     */
    private int getSeekPosition() {
        return getSeekBar() != null ? seekBar.getProgress() : 0;
    }

    /**
     * Leaves the status line unchanged while the cache is unbound.
     */
    final void updateStatus(String currentFile) {
        if (cacheService != null) {
            CacheState status = cacheService.loadItem(currentFile);
            updateStatusText(status);
        }
    }

    /**
     * Returns "" when there is no playlist or no item at currentTrack; callers treat "" as no
     * track.
     */
    final String getCurrentUri() {
        final AudioItem item = playlist != null ? playlist.getItem(currentTrack) : null;
        return item != null ? item.getUri() : "";
    }

    /**
     * Restores the offset saved for the URI. An offset of 0 or less resets the seek bar and time,
     * unless the service holds this track.
     */
    final void updateProgress(String currentUri) {
        if (cacheService != null) {
            int position = cacheService.getInt(currentUri);
            // A positive offset is ignored when there is no seek bar.
            if (position > 0 && getSeekBar() != null) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.formatMillis(position));
            }
            else if (position <= 0 && !isPlayingCurrent()) {
                resetProgress();
            }
        }
    }

    /**
     * The goto item is visible when the service holds this playlist and the playlist's current
     * index differs from the shown track. The menu is redrawn only when visibility changes.
     */
    final void updateGotoMenuItem() {
        if (gotoCurrentItem != null) {
            boolean isItemVisible = gotoCurrentItem.isVisible();
            boolean makeItemVisible = audioService != null && currentTrack != -1 && isCurrentTrackPlaying()
                    && !(playlist != null && playlist.getCurrentIndex() == currentTrack);
            if (isItemVisible != makeItemVisible) {
                gotoCurrentItem.setVisible(makeItemVisible);
                invalidateOptionsMenu();
            }
        }
    }

    private void setTotalTime(String time) {
        if (timeTotal == null) {
            timeTotal = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotal != null) {
            timeTotal.setText(time);
        }
    }

    /**
     * Download shows for a remote item that is not cached and passes canDownload. Cancel shows
     * only while the cache reports DOWNLOADING, and delete shows for a remote item that is cached.
     * The menu is invalidated once if any item changed.
     */
    final void updateDownloadMenuItems() {
        boolean needInvalidateOptionsMenu = false;
        if (cacheService != null && playlist != null) {
            boolean isItemVisible, makeItemVisible;
            final String currentFile = getCurrentUri();
            AudioItem currentAudioItem = playlist.getItem(currentTrack);
            boolean fileExistsRemoteAndLocalFileDoesntExist = currentAudioItem != null && currentAudioItem.isRemote()
                    && !cacheService.isLoaded(currentFile);
            if (downloadItem != null) {
                isItemVisible = downloadItem.isVisible();
                makeItemVisible = fileExistsRemoteAndLocalFileDoesntExist && canDownload(currentFile);
                if (isItemVisible != makeItemVisible) {
                    downloadItem.setVisible(makeItemVisible);
                    needInvalidateOptionsMenu = true;
                }
            }
            if (cancelDownloadItem != null) {
                isItemVisible = cancelDownloadItem.isVisible();
                makeItemVisible = fileExistsRemoteAndLocalFileDoesntExist && cacheService != null
                        && cacheService.loadItem(currentFile) == CacheState.DOWNLOADING;
                if (isItemVisible != makeItemVisible) {
                    cancelDownloadItem.setVisible(makeItemVisible);
                    needInvalidateOptionsMenu = true;
                }
            }
            if (deleteItem != null) {
                isItemVisible = deleteItem.isVisible();
                makeItemVisible = currentAudioItem != null && currentAudioItem.isRemote()
                        && cacheService.isLoaded(getCurrentUri());
                if (isItemVisible != makeItemVisible) {
                    deleteItem.setVisible(makeItemVisible);
                    needInvalidateOptionsMenu = true;
                }
            }
        }
        else {
            if (downloadItem != null) {
                if (downloadItem.isVisible()) {
                    downloadItem.setVisible(false);
                    needInvalidateOptionsMenu = true;
                }
            }
            if (cancelDownloadItem != null) {
                if (cancelDownloadItem.isVisible()) {
                    cancelDownloadItem.setVisible(false);
                    needInvalidateOptionsMenu = true;
                }
            }
            if (deleteItem != null) {
                if (deleteItem.isVisible()) {
                    deleteItem.setVisible(false);
                    needInvalidateOptionsMenu = true;
                }
            }
        }
        if (needInvalidateOptionsMenu) {
            invalidateOptionsMenu();
        }
    }

    final void setCurrentTime(String time) {
        if (timeCurrent == null) {
            timeCurrent = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrent != null) {
            timeCurrent.setText(time);
        }
    }

    final void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        // The time label is reset even when no seek bar exists.
        setCurrentTime("0:00");
    }

    /**
     * Always finds the seek bar again and does nothing while the service is unbound. When the
     * service is prepared and on this track, it takes the duration and position from the service
     * and posts the one-second ticker if playing. Otherwise it restores the cached offset, or 0
     * without one. It then installs the seek listener and shows pause only when the service is
     * playing this track.
     */
    final void syncSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null) {
                boolean showPlayPause, currentItemIsPlaying;
                boolean settingsOkay = false;
                currentItemIsPlaying = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                        && audioService.getTrackIndex() == currentTrack;
                if (audioService.isPrepared() && currentItemIsPlaying) {
                    // configure the state of the seekbar and timers if we're
                    // playing the current track
                    settingsOkay = true;
                    // get the max time and update the UI
                    seekBar.setMax(audioService.getDuration());
                    int position = audioService.getPosition();
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatMillis(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration > 0) {
                        setTotalTime(TimeFormatter.formatMillis(duration));
                    }
                    else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // we're playing, start the update ticker
                        seekBar.postDelayed(progressTicker, 1000);
                    }
                }
                if (!settingsOkay) {
                    // configure the seekbar from the cache
                    final AudioItem item = playlist != null ? playlist.getItem(currentTrack) : null;
                    if (cacheService != null && item != null) {
                        final int position = cacheService.getInt(item.getUri());
                        if (position > 0) {
                            seekBar.setProgress(position);
                            setCurrentTime(TimeFormatter.formatMillis(position));
                        }
                        else {
                            // no offset was found in the cache, set to 0
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                    else {
                        seekBar.setProgress(0);
                    }
                }
                seekBar.setOnSeekBarChangeListener(new EpisodeSeekBarListener3(this));
                // play/pause buttons
                showPlayPause = audioService.isPlaying();
                updatePlayPauseButtons(showPlayPause && currentItemIsPlaying ? true : false);
            }
        }
    }

    final void stopProgressUpdates() {
        if (progressTimer != null) {
            progressTimer.start();
        }
    }

    final void startProgressUpdates() {
        if (progressTimer != null) {
            if (timeCurrent != null) {
                progressTimer.stop();
                timeCurrent.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Runs the shared hook before the activity is finished.
        ActivityHooks.onBackPressed(this);
        finish();

    }

    /**
     * Ids 11 to 19 are the ones onCreateContextMenu adds through addMenuItem.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
        // With the cache bound, the download starts directly; otherwise the cache service is
        // started with a DOWNLOAD intent carrying the URI and AUTOPLAY.
        case 11: {
            // download and play
            if (cacheService != null) {
                cacheService.download(getCurrentUri(), false, true);
            }
            else {
                Intent intent = new Intent("com.stream.alquran.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.stream.alquran.extra.FROM_URI", getCurrentUri());
                intent.putExtra("com.stream.alquran.extra.AUTOPLAY", true);
                startService(intent);
            }
            break;
        }
        case 12: {
            // download
            if (cacheService != null) {
                cacheService.download(getCurrentUri(), false, false);
            }
            else {
                Intent intent = new Intent("com.stream.alquran.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.stream.alquran.extra.FROM_URI", getCurrentUri());
                intent.putExtra("com.stream.alquran.extra.AUTOPLAY", false);
                startService(intent);
            }
            break;
        }
        case 13: {
            // cancel download
            if (cacheService != null) {
                cacheService.cancelDownload(getCurrentUri());
            }
            break;
        }
        // Stream forces STREAM mode, while play uses the mode read from preferences in onStart.
        case 14: {
            // stream
            startPlayback(PlayMode.STREAM);
            break;
        }
        case 15: {
            // play
            startPlayback(playerType);
            break;
        }
        case 16: {
            // pause
            if (isPlayingCurrent()) {
                pausePlayback();
            }
            break;
        }
        case 17: {
            // stop
            if (isCurrentTrackPlaying()) {
                Intent intent = new Intent("com.stream.alquran.audio.action.STOP", null, getApplicationContext(),
                        AudioService.class);
                startService(intent);
            }
            break;
        }
        // Rewind seeks the service to 0 and zeroes the cached offset of the playlist's current
        // item. The bar is reset only if the shown track is the one in the service.
        case 18: {
            // rewind
            if (isCurrentTrackPlaying()) {
                audioService.seekTo(0);
                if (cacheService != null) {
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            cacheService.putInt(currentItem.getUri(), 0);
                        }
                    }
                }
                if (getSeekBar() != null) {
                    if (isPlayingCurrent()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
            }
            break;
        }
        case 19: {
            // delete
            if (cacheService != null) {
                cacheService.deleteFile(getCurrentUri());
            }
            else {
                Intent intent = new Intent("com.stream.alquran.AudioCache.action.DELETE", null,
                        getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.stream.alquran.extra.FROM_URI", getCurrentUri());
                startService(intent);
            }
            break;
        }
        default: {
            result = super.onContextItemSelected(item);
            break;
        }
        }
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets the layout, the status text color and the button listeners, and registers play,
        // pause and the button area for the context menu.
        setContentView(R.layout.podcast_episode_podcast12515);
        TextView statusTextView = (TextView) findViewById(R.id.status_text);
        if (statusTextView != null) {
            try {
                statusTextView.setTextColor(ColorParser.parseColor("#bebebe"));
            }
            catch (IllegalArgumentException e) {
                // Ignore invalid color
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }
        if (themeIndex == -1) {
            // Looked up once; it selects the action bar title from the section when it is 0 or
            // more.
            themeIndex = ActionBarHelper.getSectionIndex(this, "com.stream.alquran.Podcast12515");
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ActionBarHelper.setupActionBar(actionBar, true, themeHelper.shouldUseHomeAsUp(this, "list"));
            if (themeIndex >= 0) {
                ActionBarHelper.setTitle(actionBar, ActionBarHelper.getTitle(this, themeIndex));
            }
            else {
                ActionBarHelper.setTitle(actionBar, getString(R.string.app_name));
            }
        }
        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null) {
            ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.podcast12515_background_image);
        }
        {
            View frosting = findViewById(R.id.background_frosting);
            if (frosting != null) {
                frosting.setBackgroundColor(0x7f333333);
            }
        }
        // Restores the track saved by onSaveInstanceState; onStart redraws it once the playlist is
        // loaded.
        if (savedInstanceState != null) {
            currentTrack = savedInstanceState.getInt("Track");
            if (playlist != null && currentTrack != -1) {
                playTrack(currentTrack);
            }
        }
        if (playlist != null && currentTrack == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int trackIndexSet = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast12515_PlaylistManager.getLastPlaylist();
                playTrack(trackIndexSet);
            }
        }
        ActivityHooks.onCreate(this);
        // Makes the volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu != null) {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
            // Nothing is added until the cache is bound and a playlist exists.
            if ((cacheService != null) && (playlist != null)) {
                // check if it needs to be downloaded before it can be played
                AudioItem item = playlist.getItem(currentTrack);
                // A remote item that is not cached offers download items (when enabled and
                // allowed), cancel while queued or downloading, stream unless already streaming,
                // downloading, downloaded, playing or paused, and pause/stop when the service is
                // on this track.
                if (item != null && item.isRemote() && !cacheService.isLoaded(getCurrentUri())) {
                    if (downloadEnabled && canDownload(getCurrentUri())) {
                        // show download menu items
                        addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                        addMenuItem(menu, 12, R.string.audio_context_menu_download);
                    }
                    if (isQueuedOrDownloading(getCurrentUri())) {
                        // show cancel download menu item
                        addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                    }
                    // show stream option
                    String currentFile = getCurrentUri();
                    boolean canStream = true;
                    if (cacheService != null) {
                        CacheState status = cacheService.loadItem(currentFile);
                        if (status == CacheState.STREAMING || status == CacheState.DOWNLOADING
                                || status == CacheState.DOWNLOADED || status == CacheState.PLAYING
                                || status == CacheState.PAUSED) {
                            canStream = false;
                        }
                    }
                    if (canStream) {
                        addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                    }
                    if (isPlayingCurrent() && audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isPlayingCurrent() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
                else {
                    if (audioService != null) {
                        if (!isPlayingCurrent() || !audioService.isPlaying()) {
                            addMenuItem(menu, 15, R.string.audio_context_menu_play);
                        }
                        if (isPlayingCurrent() && audioService.isPlaying()) {
                            addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                        }
                        if (isPlayingCurrent() && (audioService.isPlaying() || audioService.isPaused())) {
                            addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                        }
                    }
                    else {
                        if (!isPlayingCurrent() || !audioService.isPlaying()) {
                            addMenuItem(menu, 15, R.string.audio_context_menu_play);
                        }
                    }
                }
                // Rewind is offered whenever the bar is past 0; delete is offered whenever a
                // cached file exists.
                if (seekBar != null && seekBar.getProgress() > 0) {
                    addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
                }
                if (cacheService.isLoaded(getCurrentUri())) {
                    addMenuItem(menu, 19, R.string.audio_context_menu_delete);
                }
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result = null;
        switch (id) {
        // Dialog id 0 is the about dialog.
        case 0:
            result = AboutDialog.createAboutDialog(this);
            break;
        default:
            result = super.onCreateDialog(id);
            break;
        }
        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getSupportMenuInflater();
        menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);
        // Keeps the items so that updateGotoMenuItem and updateDownloadMenuItems can change their
        // visibility later.
        gotoCurrentItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        // The share text is the item title, with artist, description and date in parentheses when
        // present, followed by the item URI; without a playlist it is the activity title.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                ShareActionProvider actionProvider = (ShareActionProvider) shareItem.getActionProvider();
                if (actionProvider != null) {
                    actionProvider.setShareHistoryFileName("share_history.xml");
                    String subject = "";
                    String podcastTitle = getTitle().toString();
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(currentTrack);
                        if (audioItem != null) {
                            String itemTitle = audioItem.getTitle();
                            String subtitle = audioItem.getArtist();
                            String description = audioItem.getDescription();
                            String pubDate = audioItem.getDate();
                            boolean subtitleLength = subtitle != null && subtitle.length() > 0;
                            boolean descriptionLength = description != null && description.length() > 0;
                            boolean pubDateLength = pubDate != null && pubDate.length() > 0;
                            if (subtitleLength || descriptionLength || pubDateLength) {
                                itemTitle = itemTitle + " (";
                                if (subtitleLength) {
                                    itemTitle = itemTitle + subtitle;

                                    if (descriptionLength) {
                                        itemTitle = itemTitle + ", " + description;
                                    }
                                    if (pubDateLength) {
                                        final Date date = DateParser.parse(pubDate);
                                        if (date != null) {
                                            itemTitle = itemTitle + ", "
                                                    + DateUtils.formatDateTime(this, date.getTime(),
                                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                        }
                                    }
                                }
                                else {
                                    if (descriptionLength) {
                                        itemTitle = itemTitle + description;

                                        if (pubDateLength) {
                                            final Date date = DateParser.parse(pubDate);
                                            if (date != null) {
                                                itemTitle = itemTitle
                                                        + ", "
                                                        + DateUtils.formatDateTime(
                                                                this,
                                                                date.getTime(),
                                                                DateUtils.FORMAT_SHOW_DATE
                                                                        | DateUtils.FORMAT_ABBREV_ALL);
                                            }
                                        }
                                    }
                                }
                                if (pubDateLength) {
                                    final Date date = DateParser.parse(pubDate);
                                    if (date != null) {
                                        itemTitle = itemTitle
                                                + DateUtils.formatDateTime(this, date.getTime(),
                                                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                                itemTitle = itemTitle + ")";
                            }
                            subject = itemTitle + " ";
                            subject = subject + audioItem.getUri();
                        }
                    }
                    else {
                        subject = podcastTitle;
                    }
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, subject));
                    actionProvider.setShareIntent(intent);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        ActionBarHelper.addCommonItems(menuInflater, menu, true);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        ActivityHooks.onDestroy(this);
        super.onDestroy();
        // Stops the timer and removes the pending ticker so that neither runs after the activity
        // is gone, then drops the background drawables.
        if (progressTimer != null) {
            progressTimer.stop();
        }
        if (getSeekBar() != null) {
            seekBar.removeCallbacks(progressTicker);
        }
        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // The newest shared playlist replaces the current one only if it exists, and a TRACK_INDEX
        // of -1 keeps the shown track.
        if (intent != null) {
            setIntent(intent);
            Playlist newPlaylist = Podcast12515_PlaylistManager.getLastPlaylist();
            if (newPlaylist != null) {
                playlist = newPlaylist;
            }
            int nextTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (nextTrackIndex != -1) {
                playTrack(nextTrackIndex);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;
        switch (item.getItemId()) {
        // Stop is sent only when the service holds this playlist.
        case R.id.stop: {
            if (isCurrentTrackPlaying()) {
                Intent intent = new Intent("com.stream.alquran.audio.action.STOP", null, getApplicationContext(),
                        AudioService.class);
                startService(intent);
            }
            break;
        }
        case R.id.preferences: {
            Intent intent = new Intent(this, PodcastPreferences.class);
            startActivity(intent);
            break;
        }
        case R.id.download: {
            if (cacheService != null) {
                cacheService.download(getCurrentUri(), false, false);
            }
            else {
                Intent intent = new Intent("com.stream.alquran.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.stream.alquran.extra.FROM_URI", getCurrentUri());
                intent.putExtra("com.stream.alquran.extra.AUTOPLAY", false);
                startService(intent);
            }
            break;
        }
        case R.id.cancel_download: {
            if (cacheService != null) {
                cacheService.cancelDownload(getCurrentUri());
            }
            break;
        }
        // Jumps to the playlist's playing index, or shows a toast when the index is -1 or there is
        // no playlist.
        case R.id.goto_current_track: {
            if (playlist != null) {
                int selectedViewId = playlist.getCurrentIndex();
                if (selectedViewId != -1) {
                    playTrack(selectedViewId);
                }
                else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            break;
        }
        case R.id.rewind: {
            if (isCurrentTrackPlaying()) {
                audioService.seekTo(0);
                if (cacheService != null) {
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            cacheService.putInt(currentItem.getUri(), 0);
                        }
                    }
                }
                if (getSeekBar() != null) {
                    if (isPlayingCurrent()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
            }
            break;
        }
        case R.id.delete: {
            if (cacheService != null) {
                cacheService.deleteFile(getCurrentUri());
            }
            else {
                Intent intent = new Intent("com.stream.alquran.AudioCache.action.DELETE", null,
                        getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.stream.alquran.extra.FROM_URI", getCurrentUri());
                startService(intent);
            }
            break;
        }
        default: {
            if (!ActionBarHelper.handleMenuItem(this, item)) {
                consumed = super.onOptionsItemSelected(item);
            }
            break;
        }
        }
        return consumed;
    }

    @Override
    protected void onPause() {
        ActivityHooks.onPause(this);
        super.onPause();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        switch (id) {
        default:
            super.onPrepareDialog(id, dialog);
            break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Recomputed each time the menu is prepared: goto shows when the service holds this
        // playlist and its current index is set and differs from the shown track.
        if (gotoCurrentItem != null) {
            if (playlist != null && audioService != null) {
                boolean makeItemVisible = playlist.isSamePlaylist(audioService.getPlaylist());
                int selectedViewId = playlist.getCurrentIndex();
                makeItemVisible = makeItemVisible && selectedViewId != -1 && selectedViewId != currentTrack;
                gotoCurrentItem.setVisible(makeItemVisible);
            }
            else {
                gotoCurrentItem.setVisible(false);
            }
        }
        if (downloadEnabled && cacheService != null && playlist != null) {
            final String currentFile = getCurrentUri();
            final AudioItem currentAudioItem = playlist.getItem(currentTrack);
            final boolean currentlyVisible = currentAudioItem != null && currentAudioItem.isRemote()
                    && !cacheService.isLoaded(currentFile);
            if (downloadItem != null) {
                downloadItem.setVisible(currentlyVisible && canDownload(currentFile));
            }
            // Here cancel also shows for a QUEUED item, through isQueuedOrDownloading.
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(currentlyVisible && isQueuedOrDownloading(currentFile));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(currentAudioItem != null && currentAudioItem.isRemote()
                        && cacheService.isLoaded(getCurrentUri()));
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
        // Read back in onCreate so that the same track is shown after recreation.
        outState.putInt("Track", currentTrack);
    }

    @Override
    protected void onStart() {
        // Order matters here: load the playlist, draw the track, read the play mode, bind both
        // services, register the receivers, then sync the seek bar. The sync does nothing while
        // audioService is still null.
        super.onStart();
        ActivityHooks.onStart(this);
        if (playlist == null) {
            playlist = Podcast12515_PlaylistManager.getLastPlaylist();
            playlist = Podcast12515_PlaylistManager.getLastPlaylist();
        }
        if (playlist != null) {
            if (currentTrack != -1) {
                playTrack(currentTrack);
            }
            else {
                Intent intent = getIntent();
                if (intent != null) {
                    int trackIndexSet = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndexSet != -1) {
                        playTrack(trackIndexSet);
                    }
                }
            }
        }
        playerType = PodcastPreferences.getPlayMode(this);

        // The binding flags prevent a second bind while one is in progress or already held.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent serviceIntent = new Intent("com.stream.alquran.audio.action.START", null, getApplicationContext(),
                    AudioService.class);
            serviceIntent.putExtra("com.stream.alquran.extra.PLAYER_TYPE", 2);
            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
            Intent cacheServiceIntent = new Intent("com.stream.alquran.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            bindService(cacheServiceIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered once per start; onStop unregisters it and nulls
        // the field so that the next start registers it again.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.stream.alquran.broadcast.STATE_CHANGED");
            filter.addAction("com.stream.alquran.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.stream.alquran.broadcast.POSITION_CHANGED");
            filter.addAction("com.stream.alquran.broadcast.TRACK_CHANGED");
            filter.addAction("com.stream.alquran.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Podcast12515_Episode$AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.stream.alquran.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.stream.alquran.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.stream.alquran.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.stream.alquran.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new Podcast12515_Episode$FileDownloaderReceiver(this);
            if (fileDownloaderReceiver != null) {
                registerReceiver(fileDownloaderReceiver, filter);
            }
        }
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.stream.alquran.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.stream.alquran.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.stream.alquran.AudioCache.broadcast.LOADED");
            filter.addAction("com.stream.alquran.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.stream.alquran.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.stream.alquran.AudioCache.broadcast.DELETED");
            filter.addAction("com.stream.alquran.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.stream.alquran.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new Podcast12515_Episode$AudioCacheServiceReceiver(this);
            if (cacheReceiver != null) {
                registerReceiver(cacheReceiver, filter);
            }
        }
        syncSeekBar();
    }

    @Override
    protected void onStop() {
        // Saves the cache under the name that the cache receiver's LOADED check expects, either
        // directly or through a SAVE_CACHE intent.
        super.onStop();
        if (cacheService != null) {
            cacheService.saveCache("Podcast12515_cache.dat");
        }
        else {
            Intent cacheServiceIntent = new Intent("com.stream.alquran.AudioCache.action.SAVE_CACHE", null,
                    getApplicationContext(), AudioCacheService.class);
            cacheServiceIntent.putExtra("com.stream.alquran.extra.FILENAME", "Podcast12515_cache.dat");
            startService(cacheServiceIntent);
        }
        // Clearing both flags and the reference lets the next onStart bind again, and the null
        // reference stops other methods from using a service that is no longer bound.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
            audioService = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
            cacheService = null;
        }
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
        // These views are dropped so that they are looked up again after a restart.
        statusText = null;
        seekBar = null;
        ActivityHooks.onStop(this);
    }

}
