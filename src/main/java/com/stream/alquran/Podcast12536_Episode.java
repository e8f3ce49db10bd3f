/*
 * Screen that shows one playlist track and lets the user play, pause, stop, rewind, stream,
 * download, cancel or delete it. onStart loads the playlist, binds the audio and cache services
 * and registers three broadcast receivers. onStop saves the cache, unbinds, unregisters and sets
 * audioService and audioCache to null, so methods here check both for null. trackIndex selects the
 * shown item, and getCurrentUri, derived from it, is what the receivers compare each broadcast
 * against. Status text, seek bar, buttons and menu visibility are recomputed from the cache state
 * and the service's playback state by showTrack, applyPlaybackState, syncProgress and
 * updateMenuItems.
 */
package com.stream.alquran;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Build;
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

public class Podcast12536_Episode extends SherlockActivity {
    
    
    /**
     * Tracks shown by this screen. It is taken from Podcast12536_PlaylistManager in onStart,
     * onCreate or onNewIntent, and many methods treat null as "nothing to show".
     */
    Playlist playlist;
    
    /**
     * Bound cache service; onStop sets it back to null.
     */
    AudioCacheService audioCache;
    
    /**
     * Bound audio service; onStop sets it back to null. Methods use a null value to mean "not
     * bound".
     */
    AudioService audioService;
    
    /**
     * Set to false in onStop; onStart only binds again when this and serviceBinding are both
     * false.
     */
    boolean serviceBound;
    /**
     * True while a bind has been requested, so onStart does not issue a second bindService for the
     * same connection.
     */
    private boolean serviceBinding;
    /**
     * Cleared in onStop together with audioCacheBinding and audioCache.
     */
    boolean audioCacheBound;
    private boolean audioCacheBinding;

    boolean tracking;
    
    SeekBar seekBar;
    
    ProgressBar downloadProgress;
    
    TextView currentTimeText;
    
    /**
     * -1 until onCreate looks it up; a negative result makes the action bar show the app name
     * instead.
     */
    int titleIndex = -1;

    
    /**
     * Index of the shown track in playlist, with -1 meaning none shown yet. showTrack assigns it
     * only for an existing item, and onSaveInstanceState stores it under "Track".
     */
    int trackIndex = -1;

    
    /**
     * Set in onCreateOptionsMenu; null before the menu is created, which updateGotoItem and
     * onPrepareOptionsMenu check for.
     */
    private MenuItem gotoTrackItem;

    
    /**
     * With false, onCreateOptionsMenu removes the share item instead of building a share intent.
     */
    private boolean shareEnabled = false;

    
    private ImageView backgroundImage;

    
    /**
     * Created along with the activity. AudioCacheServiceReceiver posts its delayed status clearing
     * to this handler.
     */
    final Handler handler = new Handler();

    
    /**
     * updateButtons switches buttonsView's click listener between this one and pauseClickListener
     * to match the playing state.
     */
    private PlayClickListener playClickListener = new PlayClickListener(this, (byte) 0);

    
    private PauseClickListener pauseClickListener = new PauseClickListener(this, (byte) 0);
    
    private ImageButton playButton;
    
    private ImageButton pauseButton;
    
    private View buttonsView;
    
    /**
     * Returns the seek bar.
     *
     * @return The seek bar. Null if there isn't one.
     */
    final SeekBar getSeekBar() {
        if (seekBar == null) {
            // Looked up lazily because onStop sets seekBar to null; the next call after a restart
            // finds it again.
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        
        return seekBar;
    }
    
    /**
     * Resolves the status from the cached data.
     * @param uri The uri to get the status for.
     * @param defaultStatus The default status to use if the uri is not already tracked.
     * @return The status.
     */
    final CacheState resolveStatus(String uri, CacheState defaultStatus) {
        CacheState status;
        
        // Without a bound cache the status counts as NONE, so the default is returned. For
        // example, resolveStatus(uri, PLAYING) with no cache gives PLAYING, and any stored state
        // other than NONE wins over the default.
        if (audioCache != null) {
            status = audioCache.loadItem(uri);
        }
        else {
            status = CacheState.NONE;
        }
        
        if (status == CacheState.NONE) {
            return defaultStatus;
        }
        else {
            return status;
        }
    }
    
    /**
     * Shows the metadata for the specified track.
     * @param trackIndex The index of the track.
     */
    void showTrack(int trackIndex) {
        // Views change only when the playlist has an item at the given index; otherwise nothing
        // happens, not even an update of this.trackIndex.
        String title = "";
        String description = "";
        String duration = "";
        
        if (playlist != null) {
            final AudioItem track = playlist.getItem(trackIndex);

            if (track != null) {
                // Stored before the views are filled because getCurrentUri, refreshProgress,
                // updateMenuItems and the service checks below all read this.trackIndex.
                this.trackIndex = trackIndex;
                
                title = track.getTitle();
                description = track.getDescription();
                // A missing or empty date hides the date view. A parseable date becomes a relative
                // span, with abbreviated units and month, measured to the minute from now. An
                // unparseable date is shown as its raw text.
                if (track.getDate() == null || track.getDate().length() <= 0) {
                    duration = "";
                }
                else {
                    Date releaseDate = DateParser.parse(track.getDate());
                    Date now = new Date();
                    
                    if (releaseDate != null) {
                        duration = DateUtils.getRelativeTimeSpanString(
                                releaseDate.getTime(), now.getTime(),
                                DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    }
                    else {
                        duration = track.getDate();
                    }
                }

                // track title
                TextView trackTitle = (TextView)findViewById(R.id.title_text);
                if (trackTitle != null) {
                    trackTitle.setText(title);
                }
                
                // track number text
                final TextView trackNumberText = (TextView)findViewById(R.id.track_text);

                if (this.trackIndex != -1 && playlist != null) {
                    // Shown one-based: trackIndex 0 in a playlist of 12 passes 1 and 12 to the
                    // x_of_y string.
                    String trackNumberDisplay = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());

                    if (trackNumberText != null) {
                        trackNumberText.setText(trackNumberDisplay);
                        trackNumberText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (trackNumberText != null) {
                        trackNumberText.setVisibility(View.GONE);
                    }
                }
                
                // date text
                final TextView dateText = (TextView)findViewById(R.id.date_text);

                if (duration != null && duration.length() > 0) {
                    if (dateText != null) {
                        dateText.setText(duration);
                        dateText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (dateText != null) {
                        dateText.setVisibility(View.GONE);
                    }
                }

                // the description text
                final TextView descriptionText = (TextView)findViewById(R.id.description_text);
                
                if (descriptionText != null) {
                    // A null description shows the no_description text; an empty one is set as is.
                    if (description != null) {
                        descriptionText.setText(description);
                    }
                    else {
                        descriptionText.setText(getString(R.string.no_description));
                    }
                }

                // the artist
                final TextView artistHeadingText = (TextView)findViewById(R.id.artist_heading);
                final View artistLine = findViewById(R.id.artist_line);
                final TextView artistNameText = (TextView)findViewById(R.id.artist_text);
                
                String artist = "";
                
                // artist is an empty string here, so control takes the else branch and hides the
                // heading, the line and the name.
                if (artist.length() > 0) {
                    if (artistHeadingText != null) artistHeadingText.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistNameText != null) {
                        artistNameText.setText(artist);
                        artistNameText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeadingText != null) artistHeadingText.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistNameText != null) {
                        artistNameText.setVisibility(View.GONE);
                    }
                }
                
                // refreshStatus shows the cache's stored state for the uri and does nothing while
                // the cache is unbound.
                refreshStatus(track.getUri());                   // status text

                // total time
                if (track.getDuration() > 0) {
                    // The duration is in seconds, while the seek bar counts milliseconds. A
                    // 90-second track therefore gets a max of 90000.
                    setTotalTime(com.stream.alquran.TimeFormatter.formatSeconds(track.getDuration()));

                    if (getSeekBar() != null) {
                        seekBar.setMax(track.getDuration() * 1000);
                    }
                }
                // Moves the seek bar to the saved position for this uri, or resets it unless the
                // service is on this track.
                refreshProgress(track.getUri());                 // progress

                // update menu items based on what's loading now
                updateGotoItem();
                updateMenuItems();

                // set the play/pause button state
                if (audioService != null) {
                    // The per-state handling below matches applyPlaybackState and is driven by the
                    // service's current state, so a freshly shown track reflects what the service
                    // is doing.
                    updateButtons(audioService.isPlaying());
                    
                    final PlaybackState playbackState = audioService.getState();

                    // make sure the seek bar is in sync
                    if (playbackState == PlaybackState.Playing) {
                        syncProgress();
                        startProgressTimer();
                        showStatus(resolveStatus(getCurrentUri(), CacheState.PLAYING));
                    }
                    else if (playbackState == PlaybackState.Paused) {
                        stopProgressTimer();
                        showStatus(CacheState.PAUSED);
                    }
                    else if (playbackState == PlaybackState.Stopped) {
                        resetProgress();
                        startProgressTimer();
                        showStatus(resolveStatus(getCurrentUri(), CacheState.STOPPED));
                    }
                    else if (playbackState == PlaybackState.Preparing) {
                        startProgressTimer();
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(this.trackIndex);
                            if (item != null && item.isRemote() && (audioCache == null || 
                                    !audioCache.isLoaded(item.getUri()))) {
                                // "Buffering" is shown only for remote items whose file is not in
                                // the cache, or when the cache is unbound.
                                showStatusText(getString(R.string.buffering));
                            }
                        }
                    }
                }
            }
        }        
    }

    /**
     * Connection objects used by onStart and startAudio to bind, and by onStop to unbind.
     */
    private ServiceConnection audioConnection = new EpisodePlaybackConnection4(this);
    
    private ServiceConnection audioCacheConnection = new EpisodeCacheConnection11(this);

    /**
     * Starts the specified audio intent.
     * @param audioIntent The intent to start the audio service with.
     */
    private void startAudio(Intent audioIntent) {
        // start the service
        startService(audioIntent);

        // make a persistent connection to the service
        if (!serviceBound) {
            // startService keeps the service running independently of the binding. The bind is
            // requested only while unbound. When already bound, syncProgress reads the service's
            // position right away instead.
            serviceBinding = true;
            bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        else {
            syncProgress();
        }
    }

    private static final int ABOUT_DIALOG = 0;

    /**
     * Ids of the context menu items that onCreateContextMenu adds and onContextItemSelected
     * dispatches on.
     */
    static final int DOWNLOAD_AND_PLAY_MENU_ITEM = 11;
    static final int DOWNLOAD_MENU_ITEM = 12;
    static final int CANCEL_DOWNLOAD_MENU_ITEM = 13;
    static final int STREAM_MENU_ITEM = 14;
    static final int PLAY_MENU_ITEM = 15;
    static final int PAUSE_MENU_ITEM = 16;
    static final int STOP_MENU_ITEM = 17;
    static final int REWIND_MENU_ITEM = 18;
    static final int DELETE_MENU_ITEM = 19;

    /**
     * Adds the specified item to the menu if it is not already present.
     * @param menu The menu to add the item to.
     * @param id The id of the menu item.
     * @param titleId The id of the menu item's string resource.
     */
    private static void addMenuItem(ContextMenu menu, int id, int titleId) {
        // The findItem guard keeps an id from being added twice to the same menu.
        if (menu.findItem(id) == null) {
            menu.add(0, id, 0, titleId);
        }
    }

    /**
     * Shows the specified track on the given episode screen.
     * @param episode The episode screen.
     * @param index The index of the track.
     */
    static void displayTrack(Podcast12536_Episode episode, int index) {
        // Lets the receiver classes redraw a track through this screen's showTrack.
        episode.showTrack(index);
    }

    /**
     * Shows the download progress bar while the download is incomplete.
     * @param episode The episode screen.
     * @param progress The current progress.
     * @param max The maximum progress.
     */
    static void setDownloadProgress(Podcast12536_Episode episode, int progress, int max) {
        // Looked up lazily because the view may not have been needed before the first progress
        // broadcast.
        if (episode.downloadProgress == null) {
            episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
        }

        if (episode.downloadProgress != null) {
            episode.downloadProgress.setMax(max);
            episode.downloadProgress.setProgress(progress);
            // Visible only while progress is below max. For example, 40 of 100 shows the bar, and
            // 100 of 100 hides it.
            episode.downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Starts the audio service with the specified intent.
     * @param episode The episode screen.
     * @param audioIntent The intent to start the audio service with.
     */
    static void launchAudio(Podcast12536_Episode episode, Intent audioIntent) {
        // Static entry point so the receiver classes can reach the private startAudio.
        episode.startAudio(audioIntent);
    }

    /**
     * Updates the buttons, progress and status for a new playback state.
     * @param episode The episode screen.
     * @param playbackState The new playback state.
     */
    static void applyPlaybackState(Podcast12536_Episode episode, PlaybackState playbackState) {
        // Only Playing shows the pause button; every other state shows play.
        episode.updateButtons(playbackState == PlaybackState.Playing);

        if (playbackState == PlaybackState.Playing) {
            episode.syncProgress();
            episode.startProgressTimer();
            // Any cache state other than NONE for the uri, such as STREAMING, is shown instead of
            // PLAYING.
            episode.showStatus(episode.resolveStatus(episode.getCurrentUri(), CacheState.PLAYING));
        }
        else if (playbackState == PlaybackState.Paused) {
            // Paused keeps the seek bar where it is; only Stopped below resets it to 0.
            episode.stopProgressTimer();
            episode.showStatus(CacheState.PAUSED);
        }
        else if (playbackState == PlaybackState.Stopped) {
            episode.resetProgress();
            episode.startProgressTimer();
            episode.showStatus(episode.resolveStatus(episode.getCurrentUri(), CacheState.STOPPED));
        }
        else if (playbackState == PlaybackState.Preparing) {
            // Preparing shows the current time and adds "buffering" only for a remote item not yet
            // in the cache.
            episode.startProgressTimer();

            if (episode.playlist != null) {
                AudioItem item = episode.playlist.getItem(episode.trackIndex);
                if (item != null && item.isRemote() && (episode.audioCache == null || 
                        !episode.audioCache.isLoaded(item.getUri()))) {
                    episode.showStatusText(episode.getString(R.string.buffering));
                }
            }
        }
    }

    /**
     * Shows the specified state on the given episode screen.
     * @param episode The episode screen.
     * @param cacheState The state to show.
     */
    static void displayStatus(Podcast12536_Episode episode, CacheState cacheState) {
        // Static entry point so the receiver classes can reach the private showStatus.
        episode.showStatus(cacheState);
    }

    /**
     * Starts playing the current track of the given episode screen.
     * @param episode The episode screen.
     * @param mode The mode to play in.
     */
    static void beginPlayback(Podcast12536_Episode episode, PlayMode mode) {
        // Static entry point to the private startPlayback.
        episode.startPlayback(mode);
    }

    /**
     * Stores the state, and the position if the player has one, in the cache.
     * @param episode The episode screen.
     * @param uri The uri of the item.
     * @param cacheState The state to store.
     */
    static void updateCacheItem(Podcast12536_Episode episode, String uri, CacheState cacheState) {
        // Nothing is stored without a uri, a bound cache and a playlist.
        if (uri != null && episode.audioCache != null && episode.playlist != null) {
            // -1 stands for "no bound player". In that case setItem records only the state, while
            // putItem also records the player's position.
            int position = episode.audioService != null ? episode.audioService.getPosition() : -1;
            
            if (position != -1) {
                episode.audioCache.putItem(uri, position, cacheState);
            }
            else {
                episode.audioCache.setItem(uri, cacheState);
            }
        }
    }

    /**
     * Shows the specified state for the track.
     * @param cacheState The state to show.
     */
    private void showStatus(CacheState cacheState) {
        // display the status bar
        if (statusText == null) {
            statusText = (TextView)findViewById(R.id.status_text);
        }

        if (statusText != null) {
            // STOPPED and READY leave the status line empty instead of showing a label.
            if (cacheState != CacheState.STOPPED && cacheState != CacheState.READY) {
                statusText.setText(cacheState.getLabel(this));
            }
            else {
                statusText.setText("");
            }
        }
    }

    // the status text
    private TextView statusText;

    /**
     * Starts playing a track.
     */
    private void startPlayback(PlayMode mode) {
        // Handles local or asset items by playing them directly. Remote non-stream items play from
        // the cache if loaded, stream when mode is STREAM, and are otherwise downloaded with
        // autoplay.
        if (playlist == null                                     // must have a playlist
                || !playlist.isValidIndex(trackIndex)) {   // and the index must be valid
            return;
        }

        // make sure the correct audio is opened
        if (audioService != null) {
            // The service is given this playlist before the play intent arrives, so TRACK_INDEX
            // refers to the same list.
            audioService.setPlaylist(playlist);
            audioService.refresh();
            audioService.setActive(true);
        }

        AudioItem item = playlist.getItem(trackIndex);
        if (item != null) {
            if (item.isLocal() || item.isAsset()) {
                // if the resource is local, just play it
                final Intent audioIntent = new Intent(
                        "com.stream.alquran.audio.action.PLAY",
                        null, this.getApplicationContext(), AudioService.class);

                audioIntent.putExtra("com.stream.alquran.extra.TRACK_INDEX", trackIndex);
                audioIntent.putExtra("com.stream.alquran.extra.PLAYER_TYPE", 2);

                // seek to the current position
                int seekToPosition = getSeekPosition();
                audioIntent.putExtra("com.stream.alquran.extra.SEEK_TO", seekToPosition);
                if (audioCache != null) {
                    audioCache.putInt(item.getUri(), seekToPosition);
                }
                
                showStatus(CacheState.PLAYING);
                
                startAudio(audioIntent);
            }
            else if (!item.isStream() && item.isRemote()) {
                // remote item: play it from the cache, stream it or download it
                if (audioCache != null) {
                    if (audioCache != null && audioCache.isLoaded(item.getUri())) {
                        // the uri is already loaded into the cache, so play it
                        final Intent audioIntent = new Intent(
                                "com.stream.alquran.audio.action.PLAY",
                                null, this.getApplicationContext(), AudioService.class);

                        audioIntent.putExtra("com.stream.alquran.extra.TRACK_INDEX", trackIndex);
                        audioIntent.putExtra("com.stream.alquran.extra.PLAYER_TYPE", 2);

                        // seek to the current position
                        int seekToPosition = getSeekPosition();
                        audioIntent.putExtra("com.stream.alquran.extra.SEEK_TO", seekToPosition);
                        audioCache.putInt(item.getUri(), seekToPosition);
                        
                        // the player should have the status
                        if (audioService != null && isCurrentUri(audioService.getCurrentItem().getUri())) {
                            if (audioService.isStreaming()) {
                                showStatus(CacheState.STREAMING);
                            }
                            else {
                                showStatus(CacheState.PLAYING);
                            }
                        }
                        else {
                            showStatus(CacheState.PLAYING);
                        }

                        startAudio(audioIntent);
                    }
                    else {
                        // Without STREAM mode, a remote item that is not cached is downloaded
                        // rather than streamed.
                        if (mode == PlayMode.STREAM) {
                            final Intent audioIntent = new Intent(
                                    "com.stream.alquran.audio.action.PLAY",
                                    null, this.getApplicationContext(), AudioService.class);

                            audioIntent.putExtra("com.stream.alquran.extra.TRACK_INDEX", trackIndex);
                            audioIntent.putExtra("com.stream.alquran.extra.PLAYER_TYPE", 2);

                            // seek to the current position
                            int seekToPosition = getSeekPosition();
                            audioIntent.putExtra("com.stream.alquran.extra.SEEK_TO", seekToPosition);
                            audioCache.putInt(item.getUri(), seekToPosition);
                            
                            // the player should have the status
                            if (audioService != null && isCurrentUri(audioService.getCurrentItem().getUri())) {
                                if (audioService.isPlayingLocalFile()) {
                                    showStatus(CacheState.PLAYING);
                                }
                                else {
                                    showStatus(CacheState.STREAMING);
                                }
                            }
                            else {
                                showStatus(CacheState.STREAMING);
                            }

                            startAudio(audioIntent);
                        }
                        else {
                            // canDownload refuses a uri that is already queued, downloading,
                            // downloaded or playing, so repeated taps don't start a second
                            // download.
                            if (canDownload(item.getUri())) {
                                String uri = item.getUri();
    
                                // download it, then play it
                                if (uri != null && uri.length() > 0) {
                                    // The download is attempted only when external storage is
                                    // available; otherwise the user gets a toast.
                                    if (StorageChecker.isExternalStorageAvailable()) {
                                        // The current position is saved first so refreshProgress
                                        // can restore it for this uri.
                                        audioCache.putInt(item.getUri(), getSeekPosition());

                                        boolean autoplay = true;
                                        // autoplay true asks for playback once the file is in the
                                        // cache; a false return means the download could not be
                                        // started and is reported by toast.
                                        boolean success = audioCache.download(uri, false, autoplay);
                                
                                        if (!success) {
                                            Toast.makeText(this,
                                                    R.string.error_unable_to_start_download,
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
                    // Remote items need the bound cache for every route, so without it only an
                    // error toast is shown.
                    Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Updates the play and pause buttons.
     * @param playing True for playing status, false for paused.
     */
    private void updateButtons(boolean playing) {
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        
        // While playing, a click on the button area pauses; otherwise it plays.
        if (buttonsView != null) {
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }

        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Returns true if the specified uri can be downloaded.
     * @param uri The uri to check.
     * @return True if the uri can be downloaded, false otherwise.
     */
    private boolean canDownload(String uri) {
        // Without a bound cache nothing counts as downloadable. With one, states outside the four
        // listed, such as CANCELLED or ERROR, allow a new download.
        if (audioCache != null) {
            CacheState cacheState = audioCache.loadItem(uri);
            
            return cacheState != CacheState.QUEUED 
                && cacheState != CacheState.DOWNLOADING 
                && cacheState != CacheState.DOWNLOADED
                && cacheState != CacheState.PLAYING;
        }
        
        return false;
    }

    /**
     * Returns true if the audio service is working on this playlist.
     * @return True if the audio service is working on this playlist, false otherwise.
     */
    private boolean isServiceOnPlaylist() {
        // Compares playlists with isSamePlaylist and ignores the track index; isCurrentTrackActive
        // adds that check.
        return audioService != null
                && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Returns true if the track is downloading or queued to download.
     * @param uri The uri to check.
     * @return True if the track is downloading, false otherwise.
     */
    private boolean isQueuedOrDownloading(String uri) {
        if (audioCache != null) {
            CacheState cacheState = audioCache.loadItem(uri);
            // The cancel items use this check to appear for both states.
            return cacheState == CacheState.QUEUED || cacheState == CacheState.DOWNLOADING;
        }
        
        return false;
    }

    /**
     * Hides the download progress bar of the given episode screen.
     * @param episode The episode screen.
     */
    static void hideDownloadProgress(Podcast12536_Episode episode) {
        // Looked up lazily, as in setDownloadProgress, so hiding works even if progress was never
        // shown.
        if (episode.downloadProgress == null) {
            episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
        }

        if (episode.downloadProgress != null) {
            episode.downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Returns true if the service is operating on the current track.
     * @return True if the service is operating on the current track.
     */
    private boolean isCurrentTrackActive() {
        // True only when the service is bound, on the same playlist and at this screen's track
        // index.
        return audioService != null
                && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) 
                && audioService.getTrackIndex() == trackIndex;
    }

    /**
     * Returns true if the specified uri is the current one.
     * @param uri The unit to check.
     * @return True if the uri is the current one, false otherwise.
     */
    final boolean isCurrentUri(String uri) {
        // The length check keeps an empty uri from matching the empty string getCurrentUri returns
        // when no track is shown.
        return uri != null && uri.length() > 0 && uri.equals(getCurrentUri());
    }

    /**
     * Pauses the current track.
     */
    final void pausePlayback() {
        // Pauses only when the service is on this exact track. PAUSED is written to the cache
        // before the pause intent goes to the service.
        if (audioService != null && playlist != null
                && (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                audioService.getTrackIndex() == trackIndex)) {
            if (audioCache != null) {
                audioCache.setItem(getCurrentUri(), CacheState.PAUSED);
            }

            Intent intent = new Intent("com.stream.alquran.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    /**
     * Shows the given text in the status text view.
     * @param text The text to show.
     */
    final void showStatusText(String text) {
        // display the status bar
        if (statusText == null) {
            statusText = (TextView)findViewById(R.id.status_text);
        }

        if (statusText != null) {
            statusText.setText(text);
        }
    }

    /**
     * Returns the current seek position, in milliseconds.
     * @return The current seek position.
     */
    private int getSeekPosition() {
        if (getSeekBar() != null) {
            // Progress is in milliseconds, matching SEEK_TO and the cache's stored positions;
            // without a seek bar the position is 0.
            return seekBar.getProgress();
        }

        return 0;
    }

    /**
     * Refreshes the status text.
     * @param uri The uri.
     */
    final void refreshStatus(String uri) {
        if (audioCache != null) {
            // Shows whatever state the cache holds for the uri, including STOPPED or READY, which
            // showStatus turns into an empty line.
            CacheState cacheState = audioCache.loadItem(uri);
            showStatus(cacheState);
        }
    }

    /**
     * Returns the current uri.
     * @return The current uri.
     */
    final String getCurrentUri() {
        AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
        // Empty string when there is no playlist or no item at trackIndex.
        return item != null ? item.getUri() : "";
    }

    /**
     * Refreshes progress.
     * @param uri The uri of the item to refresh.
     */
    final void refreshProgress(String uri) {
        if (audioCache != null) {
            int seekPosition = audioCache.getInt(uri);

            // Only a positive saved position moves the seek bar; 0 or less resets it, unless the
            // service is on this track.
            if (seekPosition > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(com.stream.alquran.TimeFormatter.formatMillis(seekPosition));
                }
            }
            else if (!isCurrentTrackActive()) {
                // Left alone while the service is on this track, so a live position is not
                // overwritten with 0.
                resetProgress();
            }
        }
    }

    /**
     * Updates the "goto current track" item on the menu.
     */
    final void updateGotoItem() {
        if (gotoTrackItem != null) {
            // Should be visible only when bound, a track is shown, the service is on this playlist
            // and its current index differs from the shown one, for example playing track 4 while
            // showing track 2.
            boolean bcurrentVisibility = gotoTrackItem.isVisible();

            boolean bnewVisibility = audioService != null
                    && trackIndex != -1
                    && isServiceOnPlaylist()
                    && playlist != null && playlist.getCurrentIndex() != trackIndex;

            // only update the menu if the visible property has changed
            if (bcurrentVisibility != bnewVisibility) {
                gotoTrackItem.setVisible(bnewVisibility);

                // The menu is invalidated only when visibility actually changed, avoiding a
                // rebuild on every call.
                invalidateOptionsMenu();
            }
        }
    }

    // the total time id
    private TextView totalTimeText;

    /**
     * Sets the total time text.
     * @param totalTime The total time string to set.
     */
    private void setTotalTime(String totalTime) {
        if (totalTimeText == null) {
            totalTimeText = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeText != null) {
            totalTimeText.setText(totalTime);
        }
    }

    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * Updates download menu item visibility.
     */
    final void updateMenuItems() {
        // Collects whether any item changed so the menu is invalidated at most once per call.
        boolean update = false;
        if (audioCache != null && playlist != null) {
            String uri = getCurrentUri();

            AudioItem track = playlist.getItem(trackIndex);
            // isStreaming here only means the track is remote; it says nothing about current
            // playback.
            boolean isStreaming = track != null ? track.isRemote() : false;
            // a remote track that is not in the cache yet
            boolean isDownloadable = isStreaming && !audioCache.isLoaded(uri);
            
            if (downloadItem != null) {
                boolean currentVisibility = downloadItem.isVisible();
                boolean visibilty = isDownloadable && canDownload(uri);
                if (currentVisibility != visibilty) {
                    downloadItem.setVisible(visibilty);
                    update = true;
                }
            }

            if (cancelDownloadItem != null) {
                boolean currentVisibility = cancelDownloadItem.isVisible();
                // Only the DOWNLOADING state shows the cancel item here.
                boolean visibility = isDownloadable && audioCache != null
                        && audioCache.loadItem(uri) == CacheState.DOWNLOADING;
                if (currentVisibility != visibility) {
                    cancelDownloadItem.setVisible(visibility);
                    update = true;
                }
            }

            if (deleteItem != null) {
                boolean currentVisibility = deleteItem.isVisible();
                // Delete is offered only for remote tracks whose file is in the cache.
                boolean visibilty = isStreaming && audioCache.isLoaded(getCurrentUri());
                if (currentVisibility != visibilty) {
                    deleteItem.setVisible(visibilty);
                    update = true;
                }
            }
        }
        else {
            // no playlist, no menu items
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                update = true;
            }
            
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                update = true;
            }
            
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                update = true;
            }
        }

        if (update) {
            invalidateOptionsMenu();
        }
    }
    
    /**
     * Sets the current time text.
     * @param currentTime The current time to set.
     */
    final void setCurrentTime(String currentTime) {
        if (currentTimeText == null) {
            currentTimeText = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeText != null) {
            currentTimeText.setText(currentTime);
        }
    }
    
    /**
     * Resets the progress bar and timers.
     */
    final void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        // The time text is reset together with the bar so they don't disagree.
        setCurrentTime("0:00");
    }
    
    /**
     * Progress updater.
     */
    Runnable progressUpdater = new PositionUpdater(this);

    // progress update delay
    static final int PROGRESS_UPDATE_DELAY = 1000;
    
    /**
     * Syncs the progress bar and timers.
     */
    final void syncProgress() {
        // Looked up again on every call instead of reusing the field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null && audioService != null) {
            // True only when the service is on this playlist at this screen's track index.
            boolean isCurrentTrack = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) &&
                            audioService.getTrackIndex() == trackIndex;

            // An unprepared player or another track means the service's position isn't this
            // track's, so the cache's saved position is used. A saved 65000 puts the bar at 65000
            // ms, and 0 or less resets it to 0:00.
            if (!audioService.isPrepared() || !isCurrentTrack) {
                // it's not playing, so reset progress
                AudioItem item;
                if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                }
                else {
                    item = null;
                }
                
                if (audioCache != null && item != null) {
                    // load from the cache
                    int progress = audioCache.getInt(item.getUri());
    
                    if (progress > 0) {
                        seekBar.setProgress(progress);
                        setCurrentTime(com.stream.alquran.TimeFormatter.formatMillis(progress));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                else {
                    // Without a cache or an item only the bar is reset; the time text stays as it
                    // was.
                    seekBar.setProgress(0);
                }
            }
            else {
                // In this branch the bar's max comes from the service's duration in milliseconds,
                // replacing the seconds-based value showTrack set.
                seekBar.setMax(audioService.getDuration());

                int progress = audioService.getPosition();
                if (progress > 0) {
                    seekBar.setProgress(progress);
                    setCurrentTime(com.stream.alquran.TimeFormatter.formatMillis(progress));
                }
                else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                // total time
                int duration = audioService.getDuration();
                if (duration > 0) {
                    setTotalTime(com.stream.alquran.TimeFormatter.formatMillis(duration));
                }
                else {
                    setTotalTime("0:00");
                }
                
                if (audioService.isPlaying()) {
                    // progressUpdater is posted once, after PROGRESS_UPDATE_DELAY ms, and only
                    // while the service is playing.
                    seekBar.postDelayed(progressUpdater, PROGRESS_UPDATE_DELAY);
                }
            }

            // A new seek listener is attached on every sync.
            seekBar.setOnSeekBarChangeListener(new EpisodeSeekBarListener12(this));

            // The pause button shows only when the service plays this very track.
            updateButtons(audioService.isPlaying() && isCurrentTrack);
        }
    }

    /**
     * The progress timer.
     */
    private RepeatingTask progressTimer = new RepeatingTask(new ProgressCallback(this));

    /**
     * Starts the blink of the current time, shown while paused.
     */
    final void stopProgressTimer() {
        if (progressTimer != null) {
            // Called for the Paused state by applyPlaybackState and showTrack.
            progressTimer.start();
        }
    }

    /**
     * Stops the blink and shows the current time.
     */
    final void startProgressTimer() {
        // Nothing happens until setCurrentTime has looked up currentTimeText, so a time must have
        // been shown first.
        if (progressTimer != null && currentTimeText != null) {
            progressTimer.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the play button of the given episode screen.
     * @param episode The episode screen.
     */
    static void showPlayButton(Podcast12536_Episode episode) {
        // Shows play and hides pause; used by AudioServiceReceiver when a state change concerns
        // another track.
        episode.updateButtons(false);
    }

    @Override
    public void onBackPressed() {
        // The hook runs before finish so it still sees a live activity.
        ActivityHooks.onBackPressed(this);
        
        finish();
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        switch (item.getItemId()) {
        case DOWNLOAD_AND_PLAY_MENU_ITEM:
            // The bound cache is asked directly. While unbound, the same request goes to
            // AudioCacheService as a DOWNLOAD intent, with AUTOPLAY carrying the play choice.
            if (audioCache != null) {
                boolean play = true;
                audioCache.download(getCurrentUri(), false, play);
                
                return true;
            }
            else {
                final Intent audioIntent = new Intent(
                        "com.stream.alquran.AudioCache.action.DOWNLOAD",
                        null, this.getApplicationContext(), AudioCacheService.class);

                audioIntent.putExtra("com.stream.alquran.extra.FROM_URI", getCurrentUri());
                audioIntent.putExtra("com.stream.alquran.extra.AUTOPLAY", true);

                startService(audioIntent);
            }
            
            return true;

        case DOWNLOAD_MENU_ITEM:
            if (audioCache != null) {
                boolean play = false;
                audioCache.download(getCurrentUri(), false, play);

                return true;
            }
            else {
                final Intent audioIntent = new Intent(
                        "com.stream.alquran.AudioCache.action.DOWNLOAD",
                        null, this.getApplicationContext(), AudioCacheService.class);

                audioIntent.putExtra("com.stream.alquran.extra.FROM_URI", getCurrentUri());
                audioIntent.putExtra("com.stream.alquran.extra.AUTOPLAY", false);

                startService(audioIntent);
            }

            return true;

        case CANCEL_DOWNLOAD_MENU_ITEM:
            if (audioCache != null) {
                // Cancelling needs the bound cache; while unbound the selection is accepted but
                // does nothing.
                audioCache.cancelDownload(getCurrentUri());
            }
            return true;

        case STREAM_MENU_ITEM:
            // STREAM forces streaming, while PLAY uses streamMode, which onStart reads from the
            // preferences.
            startPlayback(PlayMode.STREAM);
            return true;

        case PLAY_MENU_ITEM:
            startPlayback(streamMode);
            return true;

        case PAUSE_MENU_ITEM:
            // pausePlayback repeats this check itself, so the item is harmless if the track
            // changed meanwhile.
            if (isCurrentTrackActive()) {
                pausePlayback();
            }
            return true;

        case STOP_MENU_ITEM:
            if (isServiceOnPlaylist()) {
                // Stop is sent as an intent to the service rather than through the binding.
                Intent intent = new Intent("com.stream.alquran.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
                startService(intent);
            }
            return true;

        case REWIND_MENU_ITEM:
            if (isServiceOnPlaylist()) {
                AudioService service = audioService;

                // isServiceOnPlaylist guarantees audioService is non-null here.
                service.seekTo(0);
                
                if (audioCache != null) {
                    // The saved position is reset for the playlist's current item, which may
                    // differ from the shown track.
                    AudioItem currentItem = playlist != null ? playlist.getCurrentItem() : null;
                    if (currentItem != null) {
                        audioCache.putInt(currentItem.getUri(), 0);
                    }
                }

                // The bar is reset only when the service is on the shown track, since otherwise it
                // displays another track's position.
                if (getSeekBar() != null && isCurrentTrackActive()) {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            }
            return true;

        case DELETE_MENU_ITEM:
            if (audioCache != null) {
                // While unbound, deletion is requested from AudioCacheService by a DELETE intent.
                audioCache.deleteFile(getCurrentUri());
            }
            else {
                final Intent audioIntent = new Intent(
                        "com.stream.alquran.AudioCache.action.DELETE",
                        null, this.getApplicationContext(), AudioCacheService.class);

                audioIntent.putExtra("com.stream.alquran.extra.FROM_URI", getCurrentUri());
                startService(audioIntent);
            }
            return true;

        default:
            return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The views looked up below all come from this layout, so it must be set first.
        setContentView(R.layout.podcast_episode_podcast12536);

        TextView statusView = (TextView)findViewById(R.id.status_text);
        if (statusView != null) {
            // A parse failure is swallowed, keeping the layout's text color.
            try {
                statusView.setTextColor(ColorParser.parseColor("#bebebe"));
            }
            catch (IllegalArgumentException e) {
                // ignore
            }
        }

        // play button
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // Long-pressing either button or the button area opens the menu built in
            // onCreateContextMenu.
            registerForContextMenu(playButton);
        }

        // pause button
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        // buttons view
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        if (this.titleIndex   == -1) {
            // A negative section index leads to the app name as the title below.
            this.titleIndex   = ActionBarHelper.getSectionIndex(this, "com.stream.alquran.Podcast12536");
        }

        // show the sherlock action bar
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ActionBarHelper.setupActionBar(actionBar, true, themeHelper.shouldUseHomeAsUp(this, "list"));

            if (this.titleIndex   >= 0) {
                ActionBarHelper.setTitle(actionBar, ActionBarHelper.getTitle(this, this.titleIndex  ));
            }
            else {
                ActionBarHelper.setTitle(actionBar, getString(R.string.app_name));
            }
        }

        // background image
        backgroundImage = (ImageView)findViewById(R.id.background_image);
        if (backgroundImage != null) {
            ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.podcast12536_background_image);
        }

        // frosting on background image
        View backgroundFrosting = findViewById(R.id.background_frosting);
        if (backgroundFrosting != null) {
            backgroundFrosting.setBackgroundColor(0x7f333333);
        }

        if (savedInstanceState != null) {
            // restore the index of the current track
            this.trackIndex = savedInstanceState.getInt("Track");

            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }

        // track the currently playing track
        if (playlist != null && trackIndex == -1) {
            // extract parameters passed when calling a play list
            Intent intent = getIntent();
            
            if (intent != null) {
                // A missing TRACK_INDEX gives -1, for which showTrack finds no item.
                int index = intent.getIntExtra("TRACK_INDEX", -1);

                playlist = Podcast12536_PlaylistManager.getCurrentPlaylist();

                showTrack(index);
            }
        }

        // The hook runs only after the content view and action bar are set up.
        ActivityHooks.onCreate(this);

        // set up volume controls
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, 
            ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        
        if (menu != null) {
            menu.setHeaderTitle(R.string.audio_context_menu_title);

            // Only the header is added until the cache is bound and a playlist is loaded.
            if (audioCache != null && playlist != null) {
                AudioItem track = playlist.getItem(trackIndex);

                boolean isStreaming = track != null ? track.isRemote() : false;

                // if streaming, it can be downloaded if it's not already in the cache
                if (isStreaming && !audioCache.isLoaded(getCurrentUri())) {
                    // add download options

                    if (downloadsEnabled && canDownload(getCurrentUri())) {
                        addMenuItem(menu, DOWNLOAD_AND_PLAY_MENU_ITEM, 
                                R.string.audio_context_menu_download_and_play);
                        addMenuItem(menu, DOWNLOAD_MENU_ITEM, R.string.audio_context_menu_download);
                    }

                    // if it is downloading, it can be cancelled
                    if (isQueuedOrDownloading(getCurrentUri())) {
                        addMenuItem(menu, CANCEL_DOWNLOAD_MENU_ITEM, 
                                R.string.audio_context_menu_cancel_download);
                    }
                    
                    // if it's not downloading, playing or streaming, it can be streamed
                    String uri = getCurrentUri();

                    boolean canStream = false;
                    if (audioCache != null) {
                        CacheState cacheState = audioCache.loadItem(uri);
                        // Streaming is offered only when the cache state is none of the five
                        // listed; for example, a QUEUED or CANCELLED track can still be streamed.
                        canStream = (cacheState != CacheState.STREAMING 
                                && cacheState != CacheState.DOWNLOADING
                                && cacheState != CacheState.DOWNLOADED
                                && cacheState != CacheState.PLAYING
                                && cacheState != CacheState.PAUSED);
                    }

                    if (canStream) {
                        addMenuItem(menu, STREAM_MENU_ITEM, R.string.audio_context_menu_stream);
                    }

                    // if it is currently playing
                    if (isCurrentTrackActive() && audioService.isPlaying()) {
                        // add pause option
                        addMenuItem(menu, PAUSE_MENU_ITEM, R.string.audio_context_menu_pause);
                    }

                    // if it is playing or paused, it can be stopped
                    if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                        // add stop option
                        addMenuItem(menu, STOP_MENU_ITEM, R.string.audio_context_menu_stop);
                    }
                }
                else {
                    // not streaming, so must be local
                    if (audioService != null) {
                        // For a local or cached track, play is offered unless the service is
                        // playing this very track.
                        if (!isCurrentTrackActive() || !audioService.isPlaying()) {
                            // add play option unless it's playing now
                            addMenuItem(menu, PLAY_MENU_ITEM, R.string.audio_context_menu_play);
                        }

                        // if it is currently playing
                        if (isCurrentTrackActive() && audioService.isPlaying()) {
                            // add pause option
                            addMenuItem(menu, PAUSE_MENU_ITEM, R.string.audio_context_menu_pause);
                        }

                        // if it is playing or paused, it can be stopped
                        if (isCurrentTrackActive()
                                && (audioService.isPlaying() || audioService.isPaused())) {
                            // add stop option
                            addMenuItem(menu, STOP_MENU_ITEM, R.string.audio_context_menu_stop);
                        }
                    }
                    else {
                        // add play option unless it's playing now
                        if (!isCurrentTrackActive() || !audioService.isPlaying()) {
                            addMenuItem(menu, PLAY_MENU_ITEM, R.string.audio_context_menu_play);
                        }
                    }
                }
                
                // Rewind appears only once the bar is past 0; seekBar may still be null after a
                // restart until something looks it up.
                if (seekBar != null && seekBar.getProgress() > 0) {
                    addMenuItem(menu, REWIND_MENU_ITEM, R.string.audio_context_menu_rewind);
                }

                // delete, if it's downloaded
                if (audioCache.isLoaded(getCurrentUri())) {
                    addMenuItem(menu, DELETE_MENU_ITEM, R.string.audio_context_menu_delete);
                }
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case ABOUT_DIALOG:
            // Built by AboutDialog for the ABOUT_DIALOG id; other ids go to the superclass.
            return AboutDialog.createAboutDialog(this);

        default:
            return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // References kept so updateGotoItem, updateMenuItems and onPrepareOptionsMenu can change
        // visibility later.
        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                ShareActionProvider shareProvider = (ShareActionProvider)shareItem.getActionProvider();
                if (shareProvider != null) {
                    shareProvider.setShareHistoryFileName("share_history.xml");

                    // make sharing text
                    String title = "";

                    String appTitle = getTitle().toString();

                    if (playlist != null) {
                        AudioItem track = playlist.getItem(trackIndex);
            
                        if (track != null) {
                            title = track.getTitle();
                            String artist = track.getArtist();
                            String album = track.getAlbum();
                            String dateStr = track.getDate();

                            boolean hasArtist = artist != null && artist.length() > 0;
                            boolean hasAlbum = album != null && album.length() > 0;
                            boolean hasDate = dateStr != null && dateStr.length() > 0;

                            // Text has the form "title (artist, album) uri" when there is no date.
                            // For example, title T, artist A and album B give "T (A, B) uri".
                            if (hasArtist || hasAlbum || hasDate) {
                                title += " (";

                                if (hasArtist) {
                                    title += artist;

                                    if (hasAlbum) {
                                        title += (", " + album);
                                    }

                                    if (hasDate) {
                                        Date pubDate = DateParser.parse(dateStr);
                                        if (pubDate != null) {
                                            title += (", " +
                                                DateUtils.formatDateTime(this, pubDate.getTime(), 
                                                    DateUtils.FORMAT_SHOW_DATE |
                                                    DateUtils.FORMAT_ABBREV_ALL));
                                        }
                                    }
                                }
                                else if (hasAlbum) {
                                    title += album;

                                    if (hasDate) {
                                        Date pubDate = DateParser.parse(dateStr);
                                        if (pubDate != null) {
                                            title += (", " +
                                                DateUtils.formatDateTime(this, pubDate.getTime(), 
                                                    DateUtils.FORMAT_SHOW_DATE |
                                                    DateUtils.FORMAT_ABBREV_ALL));
                                        }
                                    }
                                }

                                if (hasDate) {
                                    Date pubDate = DateParser.parse(dateStr);
                                    if (pubDate != null) {
                                        title += DateUtils.formatDateTime(this, pubDate.getTime(), 
                                            DateUtils.FORMAT_SHOW_DATE |
                                            DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }

                                title += ")";
                            }

                            title += " ";
                            title += track.getUri();
                        }
                    }
                    else {
                        // Without a playlist, the activity title is shared instead.
                        title = appTitle;
                    }

                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    // The composed title is inserted into the listening_to string.
                    shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));

                    shareProvider.setShareIntent(shareIntent);
                }
            }
        }
        else {
            // remove the share item
            menu.removeItem(R.id.share);
        }

        // Common action bar items are added after this screen's own menu.
        ActionBarHelper.addCommonItems(inflater, menu, true);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        ActivityHooks.onDestroy(this);

        super.onDestroy();

        // Stopping the timer and removing the pending updater keeps neither from running against
        // this activity's views after destruction.
        progressTimer.stop();
        if (getSeekBar() != null) {
            seekBar.removeCallbacks(progressUpdater);
        }

        if (backgroundImage != null) {
            // Drawable references are dropped so the background image can be released with the
            // activity.
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);

            backgroundImage = null;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        if (intent != null) {
            // setIntent makes later getIntent calls, as in onStart, see this intent's TRACK_INDEX.
            setIntent(intent);
    
            Playlist newPlaylist = Podcast12536_PlaylistManager.getCurrentPlaylist();
    
            // A null playlist from the manager keeps the existing one.
            if (newPlaylist != null) {
                this.playlist = newPlaylist;
            }
            
            int index = intent.getIntExtra("TRACK_INDEX", -1);
            // -1, meaning no TRACK_INDEX extra, keeps the track already shown.
            if (index != -1) {
                showTrack(index);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        
        switch (itemId) {
        case R.id.stop:
            // Stop is sent only when the service is on this playlist, and only as an intent.
            if (isServiceOnPlaylist()) {
                Intent intent = new Intent("com.stream.alquran.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
                startService(intent);
            }
            return true;

        case R.id.preferences:
            startActivity(new Intent(this, PodcastPreferences.class));
            return true;
        
        case R.id.download:
            // Same as the context menu's DOWNLOAD item: direct to the bound cache, otherwise a
            // DOWNLOAD intent with AUTOPLAY false.
            if (audioCache != null) {
                boolean play = false;
                audioCache.download(getCurrentUri(), false, play);
            }
            else {
                final Intent audioIntent = new Intent(
                        "com.stream.alquran.AudioCache.action.DOWNLOAD",
                        null, this.getApplicationContext(), AudioCacheService.class);
    
                audioIntent.putExtra("com.stream.alquran.extra.FROM_URI", getCurrentUri());
                audioIntent.putExtra("com.stream.alquran.extra.AUTOPLAY", false);
    
                startService(audioIntent);
            }

            return true;

        case R.id.cancel_download:
            if (audioCache != null) {
                audioCache.cancelDownload(getCurrentUri());
            }
            return true;

        case R.id.goto_current_track:
            if (playlist != null) {
                int currentIndex = playlist.getCurrentIndex();
                // -1 from getCurrentIndex means the playlist has no current track, which is
                // reported by toast.
                if (currentIndex != -1) {
                    showTrack(currentIndex);
                }
                else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return true;

        case R.id.rewind:
            if (isServiceOnPlaylist()) {
                AudioService service = audioService;

                // isServiceOnPlaylist guarantees audioService is non-null.
                service.seekTo(0);
                
                if (audioCache != null) {
                    // The playlist's current item has its saved position cleared, which may differ
                    // from the shown track.
                    AudioItem currentItem = playlist != null ? playlist.getCurrentItem() : null;
                    if (currentItem != null) {
                        audioCache.putInt(currentItem.getUri(), 0);
                    }
                }

                if (getSeekBar() != null && isCurrentTrackActive()) {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            }
            return true;

        case R.id.delete:
            if (audioCache != null) {
                // While unbound, deletion is requested from AudioCacheService by intent.
                audioCache.deleteFile(getCurrentUri());
            }
            else {
                final Intent audioIntent = new Intent(
                        "com.stream.alquran.AudioCache.action.DELETE",
                        null, this.getApplicationContext(), AudioCacheService.class);

                audioIntent.putExtra("com.stream.alquran.extra.FROM_URI", getCurrentUri());
                startService(audioIntent);
            }
            return true;

        default:
            // check the action bar options
            if (!ActionBarHelper.handleMenuItem(this, item)) {
                return super.onOptionsItemSelected(item);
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
        if (gotoTrackItem != null) {
            // enable the menu item if it is different than the current selection
            if (playlist != null && audioService != null) {
                // The goto item shows only when the service is on this playlist and its current
                // index is neither -1 nor the shown one.
                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                
                int newIndex = playlist.getCurrentIndex();
                
                gotoTrackItem.setVisible(isCurrent && newIndex != -1 && newIndex != trackIndex);
            }
            else {
                gotoTrackItem.setVisible(false);
            }
        }
        
        // Downloads disabled, no cache or no playlist hides all three download-related items.
        if (!downloadsEnabled || audioCache == null || playlist == null) {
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
        else {
            String uri = getCurrentUri();

            AudioItem track = playlist.getItem(trackIndex);
            boolean isStreaming = track != null ? track.isRemote() : false;

            // a remote track that is not in the cache yet
            boolean isDownloadable = isStreaming && !audioCache.isLoaded(uri);
            if (downloadItem != null) {
                boolean show = isDownloadable && canDownload(uri);
                downloadItem.setVisible(show);
            }

            if (cancelDownloadItem != null) {
                // Cancel is offered for both QUEUED and DOWNLOADING states.
                boolean show = isDownloadable && isQueuedOrDownloading(uri);
                cancelDownloadItem.setVisible(show);
            }

            if (deleteItem != null) {
                boolean show = isStreaming && audioCache.isLoaded(getCurrentUri());
                deleteItem.setVisible(show);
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
        
        // Read back in onCreate under the same "Track" key.
        outState.putInt("Track", trackIndex);
    }

    @Override
    protected void onStart() {
        super.onStart();

        ActivityHooks.onStart(this);

        // The playlist is fetched only if not already set, for example by onNewIntent.
        if (this.playlist == null) {
            playlist = Podcast12536_PlaylistManager.getCurrentPlaylist();
            playlist = Podcast12536_PlaylistManager.getCurrentPlaylist();
        }

        // show the current track
        if (playlist != null) {
            // A restored or earlier trackIndex takes precedence over the intent's TRACK_INDEX.
            if (trackIndex != -1) {
                showTrack(trackIndex);
            }
            else {
                // extract parameters passed when calling a play list
                Intent intent = getIntent();
                
                if (intent != null) {
                    int index = intent.getIntExtra("TRACK_INDEX", -1);
                    
                    if (index != -1) {
                        showTrack(index);
                    }
                }
            }
        }

        // Read again on every start so a change made in PodcastPreferences applies on return.
        streamMode = PodcastPreferences.getPlayMode(this);

        // The binding flag blocks a second bind while the first connection is pending; onStop
        // clears both flags.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            
            Intent intent = new Intent(
                    "com.stream.alquran.audio.action.START",
                    null, this.getApplicationContext(), AudioService.class);
    
            // The same player type 2 is used in every play intent and checked by
            // AudioServiceReceiver.
            intent.putExtra("com.stream.alquran.extra.PLAYER_TYPE", 2);
            
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!audioCacheBound && !audioCacheBinding) {
            // Marked as binding before bindService so a repeated onStart won't request it again.
            audioCacheBinding = true;
            
            bindService(
                new Intent("com.stream.alquran.AudioCache.action.START", null, 
                    this.getApplicationContext(), AudioCacheService.class),
                audioCacheConnection, Context.BIND_AUTO_CREATE);
        }

        // make sure the notification filters are in place
        if (audioServiceReceiver == null) {
            // notifications from the audio service
            IntentFilter filter = new IntentFilter("com.stream.alquran.broadcast.STATE_CHANGED");
            // Each receiver is registered once per start; onStop unregisters it and sets the field
            // to null, and that null lets the next onStart register it again.
            filter.addAction("com.stream.alquran.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.stream.alquran.broadcast.POSITION_CHANGED");
            filter.addAction("com.stream.alquran.broadcast.TRACK_CHANGED");
            filter.addAction("com.stream.alquran.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new Podcast12536_Episode$AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                registerAppReceiver(audioServiceReceiver, filter);
            }
        }
        
        // notifications from the file downloader
        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.stream.alquran.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.stream.alquran.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.stream.alquran.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.stream.alquran.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new Podcast12536_Episode$FileDownloaderReceiver(this);
            if (fileDownloaderReceiver != null) {
                registerAppReceiver(fileDownloaderReceiver, filter);
            }
        }
        
        // notifications from the cache service
        if (cacheReceiver == null) {
            // Covers every action AudioCacheServiceReceiver handles.
            IntentFilter filter = new IntentFilter("com.stream.alquran.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.stream.alquran.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.stream.alquran.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.stream.alquran.AudioCache.broadcast.DELETED");
            filter.addAction("com.stream.alquran.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.stream.alquran.AudioCache.broadcast.ERROR");
            filter.addAction("com.stream.alquran.AudioCache.broadcast.LOADED");
            filter.addAction("com.stream.alquran.AudioCache.broadcast.DOWNLOADING");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new Podcast12536_Episode$AudioCacheServiceReceiver(this);
            if (cacheReceiver != null) {
                registerAppReceiver(cacheReceiver, filter);
            }
        }
        
        // sync the progress
        syncProgress();
    }

    /**
     * Registers a receiver for broadcasts sent from within this app.
     * @param receiver The receiver to register.
     * @param filter The filter for the receiver.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // API 33 and later take RECEIVER_NOT_EXPORTED, so these app-internal broadcasts are not
        // received from other apps; older versions use the two-argument call.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
        else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // save the cache
        if (audioCache != null) {
            // Saved under the same file name that the LOADED handler matches. While unbound, the
            // save is requested from the service by intent instead.
            audioCache.saveCache("Podcast12536_cache.dat");
        }
        else {
            // request the cache service saves to cache
            Intent intent = new Intent("com.stream.alquran.AudioCache.action.SAVE_CACHE", null, 
                this.getApplicationContext(), AudioCacheService.class);
    
            intent.putExtra("com.stream.alquran.extra.FILENAME", "Podcast12536_cache.dat");
            startService(intent);
        }

        // Clearing the flags lets onStart bind again, and the null service makes all later checks
        // treat it as unbound.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
            audioService = null;
        }
        
        if (audioCacheBound) {
            unbindService(audioCacheConnection);
            audioCacheBound = false;
            audioCacheBinding = false;
            audioCache = null;
        }

        // unregister now playing notifications
        if (audioServiceReceiver != null) {
            // Unregistered here because onStart registered it; setting it to null allows
            // registration on the next start.
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // unregister file download notifications
        if (fileDownloaderReceiver != null) {
            unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        // unregister cache notifications
        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Cleared so later lookups find the views again with findViewById after a restart.
        statusText = null;
        seekBar = null;

        ActivityHooks.onStop(this);
    }

    /**
     * Shared across instances; onCreate asks it whether home should act as up.
     */
    private static HomeAsUpHelper themeHelper = new HomeAsUpHelper();

    // Downloads are enabled here.
    private static boolean downloadsEnabled = true;

    // The mode to play in by default.
    PlayMode streamMode = PlayMode.STREAM;

    /**
     * Non-null only between onStart and onStop; onStart's null checks rely on this to avoid double
     * registration.
     */
    private Podcast12536_Episode$AudioServiceReceiver audioServiceReceiver;
    private Podcast12536_Episode$FileDownloaderReceiver fileDownloaderReceiver;
    private Podcast12536_Episode$AudioCacheServiceReceiver cacheReceiver;
}
