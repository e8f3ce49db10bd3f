/*
 * Detail screen for one track of the current playlist. loadTrack fills the title, date,
 * description, times, seek bar and status from the track and from the cache service's saved state
 * and position. onStart fetches the playlist, binds the playback and cache services and registers
 * three receivers; onStop saves the cache file and undoes all of that, setting audioService and
 * audioCache back to null, so every use checks them first. Play, download, cancel, delete, rewind
 * and stop come from the context menu and the options menu, mostly as intents to the two services.
 * The static helpers give the receivers and listeners access to private methods.
 */
package com.stream.alquran;

import android.app.Dialog;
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

public class Podcast12520_Episode extends SherlockActivity
{
    TextView currentTimeText;
    private TextView totalTimeText;
   private TextView statusText;

private ImageView backgroundImage;
private ImageButton playButton , pauseButton;
    Playlist playlist;
    private View buttonsView;
    SeekBar seekBar;
    /**
     * serviceBound decides whether startAudioService binds again and whether onStop unbinds the
     * playback service.
     */
    boolean cacheBound, serviceBound;
    /**
     * Set before bindService so that onStart and startAudioService do not start a second bind
     * while one is pending; onStop clears it together with serviceBound.
     */
    private boolean serviceBinding;
    private MenuItem gotoTrackItem, downloadItem, deleteItem;
    private MenuItem cancelDownloadItem;
    /**
     * Gates the download entries of the context menu and all three download items in
     * onPrepareOptionsMenu.
     */
    private static boolean downloadsEnabled = true;   
    private Podcast12520_Episode$AudioServiceReceiver audioServiceReceiver;
    private Podcast12520_Episode$FileDownloaderReceiver fileDownloaderReceiver;
    private Podcast12520_Episode$AudioCacheServiceReceiver cacheReceiver;
    AudioService audioService;
    AudioCacheService audioCache;
   ProgressBar downloadProgress;

    /**
     * -1 means not looked up yet. onCreate fills it from ActionBarHelper, and a negative result
     * makes the title fall back to the app name.
     */
    int themeIndex = -1;
    /**
     * -1 means no track shown. onSaveInstanceState saves it under "Track", and getCurrentUri
     * resolves the current URI through it.
     */
    int trackIndex = -1;
    private boolean shareEnabled = false;
    /**
     * Refreshed from PodcastPreferences in each onStart and used by the context menu's play entry.
     */
    PlayMode playbackMode = PlayMode.STREAM;
    /**
     * Used by the cache receiver to post a delayed runnable after a delete.
     */
    final Handler handler = new Handler();
 boolean cacheServiceBound;
    private boolean cacheServiceBinding;

    private static HomeAsUpHelper homeAsUpHelper = new HomeAsUpHelper();

    /**
     * The play and pause listeners. updatePlayPauseButtons swaps which one the whole buttons area
     * uses.
     */
    private ItemClickListener2 playClickListener = new ItemClickListener2(this, (byte) 0);


    private ControlClickListener pauseClickListener = new ControlClickListener(this, (byte) 0);
    private ServiceConnection audioServiceConnection;
    private ServiceConnection cacheServiceConnection;
    /**
     * Repeating task started by pauseTicker and stopped by resumeTicker and onDestroy.
     */
    private RepeatingTask progressTicker;
    /**
     * Posted on the seek bar one second ahead by updateSeekBar while the service plays; onDestroy
     * removes it.
     */
    Runnable progressUpdater;
    
    public Podcast12520_Episode()
    {
        super();
        // Connections and runnables are built in the constructor because each needs this activity.
        this.audioServiceConnection = new EpisodeServiceConnection5(this);
        this.cacheServiceConnection = new EpisodeCacheServiceConnection4(this);
        this.progressTicker = new RepeatingTask(new VisibilityToggleRunnable(this));
        this.progressUpdater = new EpisodeProgressRunnable2(this);
    }
    

/**
 * Looks the bar up lazily. onStop sets seekBar to null, so the bar is found again after a restart.
 */
final SeekBar getSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        return seekBar;
    }

 

   /**
    * Cache state for a URI, with NONE replaced by the default. Example: the cache returns NONE and
    * the default is PLAYING, so the result is PLAYING; the cache returns DOWNLOADED, so that value
    * is kept. Without a bound cache the default is always returned.
    */
   final CacheState statusOrDefault(String uri, CacheState defaultState) {
        CacheState state;

        if (audioCache != null){
            state = audioCache.loadItem(uri);}
        else{
            state = CacheState.NONE;
        }
        if (state == CacheState.NONE)
            state = defaultState;
        return state;
    }
  
    /**
     * Shows track i. An index with no item leaves the screen as it was. trackIndex is set first,
     * so getCurrentUri, the menus and the status code that follow all see the new track.
     */
    private void loadTrack(int i)
    {
        if (playlist != null)
        {
            AudioItem audiogem = playlist.getItem(i);
            if (audiogem != null)
            {
                trackIndex = i;
               
                String title = audiogem.getTitle();
                String description = audiogem.getDescription();
                String age = "";
               
                // With a parseable date the text is a relative span against now with minute
                // resolution and abbreviated units. An unparseable date is shown as given. An
                // empty or missing date hides the date view.
                if (audiogem.getDate() != null && audiogem.getDate().length() > 0)
                {
                    Date date = DateParser.parse(audiogem.getDate());
                    Date now = new Date();
                    if (date != null)
                    {
                        age = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else
                    {
                        age = audiogem.getDate();
                    }
                }
                
                TextView titleView = (TextView)findViewById(R.id.title_text);
                if (titleView != null)
                    titleView.setText(title);
                
                TextView trackView = (TextView)findViewById(R.id.track_text);
                if (trackIndex != -1 && playlist != null)
                {
                    // Track position uses a 1-based index: trackIndex 0 in a 12-item playlist
                    // formats with 1 and 12.
                    String s = getString(R.string.x_of_y, new Object[] {
                        Integer.valueOf(trackIndex + 1), Integer.valueOf(playlist.size())
                    });
                    if (trackView != null)
                    {
                        trackView.setText(s);
                        trackView.setVisibility(View.VISIBLE);
                    }
                } else
                if (trackView != null)
                    trackView.setVisibility(View.GONE);
                
                TextView dateView = (TextView)findViewById(R.id.date_text);
                if (age != null && age.length() > 0)
                {
                    if (dateView != null)
                    {
                        dateView.setText(age);
                        dateView.setVisibility(View.VISIBLE);
                    }
                } else
                if (dateView != null)
                {
                    dateView.setVisibility(View.GONE);
                }
                
                TextView descriptionView = (TextView)findViewById(R.id.description_text);
                if (descriptionView != null)
                {
                    if (description != null)
                        descriptionView.setText(description);
                    else
                        descriptionView.setText(getString(R.string.no_description));
                }
                
                TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistView = (TextView)findViewById(R.id.artist_text);
                String artist = "";
                if (artist.length() > 0)
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistView != null)
                    {
                        artistView.setText(artist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistView != null)
                        artistView.setVisibility(View.GONE);
                }
                
                // Status comes from the cache first; the playback branch below may overwrite it
                // when a service is bound.
                updateCacheStatus(audiogem.getUri());
                // The item's duration is in seconds while the seek bar works in milliseconds: 245
                // s gives a max of 245000. A duration of 0 or less leaves the total time and max
                // untouched.
                if (audiogem.getDuration() > 0)
                {
                    setTotalTimeText(TimeFormatter.formatSeconds(audiogem.getDuration()));
                    if (getSeekBar() != null)
                        seekBar.setMax(audiogem.getDuration() * 1000);
                }
                // The saved position is applied after the max is set, so a stored millisecond
                // value fits the range.
                updateCachedProgress(audiogem.getUri());
                updateGotoTrackItem();
                updateDownloadMenuItems();
                // With the service bound, the buttons and status follow the service's state using
                // the same four cases as applyPlayerState. Other states only change the buttons.
                if (audioService != null)
                {
                    updatePlayPauseButtons(audioService.isPlaying());
                    PlaybackState playerstate = audioService.getState();
                    if (playerstate == PlaybackState.Playing)
                    {
                        updateSeekBar();
                        resumeTicker();
                        updateStatusText(statusOrDefault(getCurrentUri(), CacheState.PLAYING));
                    } else
                    if (playerstate == PlaybackState.Paused)
                    {
                        pauseTicker();
                        updateStatusText(CacheState.PAUSED);
                    } else
                    if (playerstate == PlaybackState.Stopped)
                    {
                        resetProgress();
                        resumeTicker();
                        updateStatusText(statusOrDefault(getCurrentUri(), CacheState.STOPPED));
                    } else
                    if (playerstate == PlaybackState.Preparing)
                    {
                        resumeTicker();
                        if (playlist != null)
                        {
                            AudioItem audiogem2 = playlist.getItem(trackIndex);
                            // Buffering is shown only for a remote item that is not in the cache,
                            // or for any remote item when no cache is bound.
                            if (audiogem2 != null && audiogem2.isRemote() && (audioCache == null || !audioCache.isLoaded(audiogem2.getUri())))
                                setStatusText(getString(R.string.buffering));
                        }
                    }
                }
            }
        }
    }
    
    /**
     * startService runs before bindService, so the service stays started after onStop unbinds it.
     * When already bound, the seek bar is refreshed right away instead.
     */
    private void startAudioService(Intent intent)
    {
        startService(intent);
        if (!serviceBound){
            serviceBinding = true;
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);    
        }else
        {
            updateSeekBar();
        }
    }
    
    /**
     * Adds an entry only when no item with that id exists yet, so repeated calls never duplicate
     * it.
     */
    private static void addMenuItem(ContextMenu menu, int itemId, int titleRes)
    {
        if (menu.findItem(itemId) == null)
            menu.add(0, itemId, 0, titleRes);
    }

    // Entry points used by the broadcast receivers and listeners.
    static void showTrack(Podcast12520_Episode episode, int index)
    {
        episode.loadTrack(index);
    }

    /**
     * The bar is lazily found and shown only while progress is below max: 40 of 100 is visible,
     * 100 of 100 hides it.
     */
    static void showDownloadProgress(Podcast12520_Episode episode, int progress, int max)
    {
        if (episode.downloadProgress == null)
            episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
        if (episode.downloadProgress != null)
        {
            episode.downloadProgress.setMax(max);
            episode.downloadProgress.setProgress(progress);
            episode.downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
        }
    }

    static void startAudio(Podcast12520_Episode episode, Intent intent)
    {
        episode.startAudioService(intent);
    }

    /**
     * Playing refreshes the seek bar, stops the ticker and shows the cached state or PLAYING.
     * Paused starts the ticker and shows PAUSED. Stopped resets progress and shows the cached
     * state or STOPPED, which updateStatusText turns into an empty text. Preparing may show
     * buffering.
     */
    static void applyPlayerState(Podcast12520_Episode episode, PlaybackState playerstate)
    {
        episode.updatePlayPauseButtons(playerstate == PlaybackState.Playing);
        if (playerstate == PlaybackState.Playing)
        {
            episode.updateSeekBar();
            episode.resumeTicker();
            episode.updateStatusText(episode.statusOrDefault(episode.getCurrentUri(), CacheState.PLAYING));
        } else
        if (playerstate == PlaybackState.Paused)
        {
            episode.pauseTicker();
            episode.updateStatusText(CacheState.PAUSED);
        } else
        if (playerstate == PlaybackState.Stopped)
        {
            episode.resetProgress();
            episode.resumeTicker();
            episode.updateStatusText(episode.statusOrDefault(episode.getCurrentUri(), CacheState.STOPPED));
        } else
        if (playerstate == PlaybackState.Preparing)
        {
            episode.resumeTicker();
            if (episode.playlist != null)
            {
                AudioItem audiogem = episode.playlist.getItem(episode.trackIndex);
                if (audiogem != null && audiogem.isRemote() && (episode.audioCache == null || !episode.audioCache.isLoaded(audiogem.getUri())))
                    episode.setStatusText(episode.getString(R.string.buffering));
            }
        }
    }

    static void showCacheState(Podcast12520_Episode episode, CacheState cacheState)
    {
        episode.updateStatusText(cacheState);
    }

    static void beginPlayback(Podcast12520_Episode episode, PlayMode playMode)
    {
        episode.startPlayback(playMode);
    }

    /**
     * Does nothing without a URI, a cache or a playlist. A bound service supplies the current
     * position, which is stored with the state. Without a service, position -1 stores only the
     * state.
     */
    static void storeCacheState(Podcast12520_Episode episode, String uri, CacheState cacheState)
    {
        if (uri != null && episode.audioCache != null && episode.playlist != null)
        {
            int position;
            if (episode.audioService != null)
                position = episode.audioService.getPosition();
            else
                position = -1;
            if (position != -1)
                episode.audioCache.putItem(uri, position, cacheState);
            else
                episode.audioCache.setItem(uri, cacheState);
        }
    }

    static void hideDownloadProgress(Podcast12520_Episode episode)
    {
        if (episode.downloadProgress == null)
            episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
        if (episode.downloadProgress != null)
            episode.downloadProgress.setVisibility(View.GONE);
    }

    static void showPlayButton(Podcast12520_Episode episode)
    {
        episode.updatePlayPauseButtons(false);
    }
    
    /**
     * True means playing. Exactly one of play/pause is visible, and a tap on the whole
     * buttons area goes to the listener for the opposite action.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null)
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        if (playButton != null)
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        if (pauseButton != null)
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
    }
    
    /**
     * STOPPED and READY clear the text; every other state shows its label from getLabel.
     */
    private void updateStatusText(CacheState cacheState)
    {
       if (statusText == null)
            statusText = (TextView)findViewById(R.id.status_text);    
       if (statusText != null)
        {
        if (cacheState != CacheState.STOPPED && cacheState != CacheState.READY)     
            statusText.setText(cacheState.getLabel(this));
       else
            statusText.setText("");
        }
   
    }
    
    /**
     * Plays or downloads the shown track. Nothing happens for an invalid index. A bound service
     * first gets the playlist, a refresh and setActive(true), so the PLAY intent's track index
     * refers to that playlist. Stream, local and asset items play at once. Remote items play from
     * the cache when loaded, stream in STREAM mode, and otherwise start a download when
     * isDownloadable allows it.
     */
    private void startPlayback(PlayMode playMode)
    {
        if (playlist == null || !playlist.isValidIndex(trackIndex))
            return;
        if(audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.refresh();
            audioService.setActive(true);   
        }
       
        
        AudioItem audiogem = playlist.getItem(trackIndex);
        if (audiogem == null)
            return;
        if (audiogem.isStream() || audiogem.isLocal() || audiogem.isAsset())
        {
            Intent intent = new Intent("com.stream.alquran.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.stream.alquran.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.stream.alquran.extra.PLAYER_TYPE", 2);
            // The bar's progress becomes SEEK_TO and is saved in the cache under the URI, so
            // playback starts where the bar sits.
            int i = getSeekProgress();
            intent.putExtra("com.stream.alquran.extra.SEEK_TO", i);
            if (audioCache != null)
                audioCache.putInt(audiogem.getUri(), i);
           
            updateStatusText(CacheState.PLAYING);
            startAudioService(intent);
        } else
		
        if (!audiogem.isLocal() && audiogem.isRemote())
        {
          // A remote item needs the cache service for every path below; without it only an error
          // toast is shown.
          if (audioCache != null)
            {
                if (audioCache.isLoaded(audiogem.getUri()))
                {
					Intent intent = new Intent("com.stream.alquran.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.stream.alquran.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.stream.alquran.extra.PLAYER_TYPE", 2);
                    int j = getSeekProgress();
                    intent.putExtra("com.stream.alquran.extra.SEEK_TO", j);
                    audioCache.putInt(audiogem.getUri(), j);
                    // Shows STREAMING when the service is already streaming this same track, and
                    // PLAYING otherwise.
                    if (audioService != null && isCurrentTrack(audioService.getCurrentItem().getUri()) && audioService.isStreaming())
                        updateStatusText(CacheState.STREAMING);
                    else
                        updateStatusText(CacheState.PLAYING);
                    startAudioService(intent);
                } else
            
                if (playMode == PlayMode.STREAM)
                {
                    Intent intent = new Intent("com.stream.alquran.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.stream.alquran.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.stream.alquran.extra.PLAYER_TYPE", 2);
                    int k = getSeekProgress();
                    intent.putExtra("com.stream.alquran.extra.SEEK_TO", k);
                    audioCache.putInt(audiogem.getUri(), k);
                    // Shows PLAYING when the service already plays this track from a local file,
                    // and STREAMING otherwise.
                    if (audioService != null && isCurrentTrack(audioService.getCurrentItem().getUri()) && audioService.isPlayingLocalFile())
                        updateStatusText(CacheState.PLAYING);
                    else
                        updateStatusText(CacheState.STREAMING);
                    startAudioService(intent);
                    
                } else
         if(isDownloadable((audiogem.getUri())))
            {
                // Download path, taken when not in STREAM mode. It needs external storage, and the
                // seek position is saved first so playback can later resume there.
                String s = audiogem.getUri();
                if (s != null && s.length() > 0)
                {
                    if (StorageChecker.isExternalStorageAvailable())
                    {
                        audioCache.putInt(audiogem.getUri(), getSeekProgress());
                        // Same call as the download-and-play context entry. A false return is
                        // reported as a toast.
                        if (!audioCache.download(s, false, true))
                            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                    } else
                    {
                        Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                    }
                }
            }
            } else
            {
                Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            }
        }
    }
    
    /**
     * False without a cache, or when the state is QUEUED, DOWNLOADING, DOWNLOADED or PLAYING. Any
     * other state, NONE included, allows a download.
     */
    private boolean isDownloadable(String uri)
    {
        boolean downloadable = false;
        if (audioCache != null)
        {
            CacheState cachestate = audioCache.loadItem(uri);
           if (cachestate != CacheState.QUEUED && cachestate != CacheState.DOWNLOADING && cachestate != CacheState.DOWNLOADED && cachestate != CacheState.PLAYING)
                downloadable = true;
        }
        return downloadable;
    }
    
    private boolean isPlaybackActive()
    {
        // True when the bound service holds this screen's playlist, whatever track it plays.
        // isPlayingCurrentTrack also requires the service's track index to equal trackIndex.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylistId());
    }
    
    /**
     * False without a cache; true only for QUEUED or DOWNLOADING.
     */
    private boolean isQueuedOrDownloading(String uri)
    {
        boolean queued = false;
        if (audioCache != null)
        {
            CacheState cachestate = audioCache.loadItem(uri);
            if (cachestate == CacheState.QUEUED || cachestate == CacheState.DOWNLOADING)
                queued = true;
        }
        return queued;
    }
    
    private boolean isPlayingCurrentTrack()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylistId()) && audioService.getTrackIndex() == trackIndex;
    }
    
    final boolean isCurrentTrack(String uri)
    {
        boolean matches;
        if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri()))
            matches = true;
        else
            matches = false;
        return matches;
    }
    
    /**
     * Acts only when the service holds this playlist and this track. PAUSED is written to the
     * cache before the PAUSE intent is sent.
     */
    final void pausePlayback()
    {
        if (audioService != null && playlist != null)
        {
            boolean onCurrentTrack;
            if (playlist.isSamePlaylist(audioService.getPlaylistId()) && audioService.getTrackIndex() == trackIndex)
                onCurrentTrack = true;
            else
                onCurrentTrack = false;
            if (onCurrentTrack)
            {
                if (audioCache != null)
                    audioCache.setItem(getCurrentUri(), CacheState.PAUSED);
                startService(new Intent("com.stream.alquran.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
            }
        }
    }
    
    
    final void setStatusText(String s)
    {
        if (statusText == null){
            statusText = (TextView)findViewById(R.id.status_text);
           }
        if (statusText != null)
            statusText.setText(s);
          }
    
    
    /**
     * Returns 0 when no seek bar is found.
     */
    private int getSeekProgress()
    {
        int i = 0;
        if (getSeekBar() != null) 
            i = seekBar.getProgress();
   
        return i;
    }
    
    /**
     * Without a bound cache the status text keeps its current value.
     */
    final void updateCacheStatus(String s)
    {
        if (audioCache != null){
            updateStatusText(audioCache.loadItem(s));
       }
    }
    
    /**
     * Returns "" when there is no playlist or no item at trackIndex. The receivers treat an empty
     * URI as no match.
     */
    final String getCurrentUri()
    {
        String uri = "";
        if (playlist != null){
            AudioItem audiogem = playlist.getItem(trackIndex);
            if (audiogem != null)
                uri = audiogem.getUri();
        }
        
        return uri;
    }
    
    /**
     * Only a saved position above 0 is applied; 0 resets the seek bar and time text, unless the
     * service holds this track.
     */
    final void updateCachedProgress(String s)
    {
        if (audioCache != null)
        {
            int i = audioCache.getInt(s);
            if (i > 0 && getSeekBar() != null)
            {
                seekBar.setProgress(i);
                setCurrentTimeText(TimeFormatter.formatMillis(i));
            } else
            if (i <= 0 && !isPlayingCurrentTrack())
                resetProgress();
        }
    }
    
    /**
     * Visible when the service holds this playlist and its current index differs from the shown
     * track. The menu is invalidated only when visibility actually changes.
     */
    final void updateGotoTrackItem()
    {
        if (gotoTrackItem != null)
        {
           boolean visible = gotoTrackItem.isVisible();
            boolean tempVisible = (audioService != null && trackIndex != -1 && isPlaybackActive() && !(playlist != null && playlist.getCurrentIndex() == trackIndex));
           if (visible != tempVisible)
            {
                gotoTrackItem.setVisible(tempVisible);
                invalidateOptionsMenu();
            }
        }
        
    }
    
    private void setTotalTimeText(String time)
    {
        if (totalTimeText == null)
            totalTimeText = (TextView)findViewById(R.id.time_total);
        if (totalTimeText != null)
            totalTimeText.setText(time);
    }
    
    /**
     * downloadable means cacheable and not loaded yet. Each item is toggled only when its
     * visibility changes, and the menu is invalidated once at the end. Without a cache or playlist
     * all three items are hidden.
     */
    final void updateDownloadMenuItems()
    {
        boolean menuChanged = false;
        boolean wasVisible;
        if (audioCache != null && playlist != null)
        {
            
            String uri = getCurrentUri();
			AudioItem item = playlist.getItem(trackIndex);
            
            boolean downloadable = (item != null && item.isRemote() && !audioCache.isLoaded(uri));
            boolean visible;
            if (downloadItem != null)
            {
                wasVisible = downloadItem.isVisible();
                visible = (downloadable && isDownloadable(uri));
                if (wasVisible != visible)
                {
                    downloadItem.setVisible(visible);
                    menuChanged = true;
                }
            }
            if (cancelDownloadItem != null)
            {
                wasVisible = cancelDownloadItem.isVisible();
                // Cancel appears here only in the DOWNLOADING state; onPrepareOptionsMenu uses
                // isQueuedOrDownloading instead.
                visible = (downloadable && audioCache != null && audioCache.loadItem(uri) == CacheState.DOWNLOADING);
               if (wasVisible != visible)
                {
                    cancelDownloadItem.setVisible(visible);
                    menuChanged = true;
                }
            }
            if (deleteItem != null)
            {
                wasVisible = deleteItem.isVisible();
                visible = (item != null && item.isRemote() && audioCache.isLoaded(uri));
                if (wasVisible != visible)
                {
                    deleteItem.setVisible(visible);
                    menuChanged = true;
                }
            }
        } else
        {
            // Items already hidden are left alone, so the menu is invalidated only when something
            // changes.
            if (downloadItem != null && downloadItem.isVisible())
            {
                downloadItem.setVisible(false);
                menuChanged = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
            {
                cancelDownloadItem.setVisible(false);
                menuChanged = true;
            }
            if (deleteItem != null && deleteItem.isVisible())
            {
                deleteItem.setVisible(false);
                menuChanged = true;
            }
        }
        if (menuChanged)
            invalidateOptionsMenu();
    }
    
     final void setCurrentTimeText(String s)
    {
        if (currentTimeText == null)
            currentTimeText = (TextView)findViewById(R.id.time_current);
        if (currentTimeText != null)
            currentTimeText.setText(s);
    }
    
     /**
      * Also finds the seek bar lazily, since onStop clears it.
      */
     final void resetProgress()
    {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }
    
    /**
     * Always looks the bar up again. Nothing else happens without a bound service. If the service
     * is prepared and on this track, the max, position and total time come from the service.
     * Otherwise the cache's saved position is used, or 0.
     */
    final void updateSeekBar()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
            if (audioService != null)
            {
                boolean isCurrentTrack = false;
                if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylistId()) && audioService.getTrackIndex() == trackIndex)
                    isCurrentTrack = true;
                if (audioService.isPrepared() && isCurrentTrack)
                {
                    seekBar.setMax(audioService.getDuration());
                    int i = audioService.getPosition();
                    if (i > 0)
                    {
                        seekBar.setProgress(i);
                        setCurrentTimeText(TimeFormatter.formatMillis(i));
                    } else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    i = audioService.getDuration();
                    if (i > 0)
                        setTotalTimeText(TimeFormatter.formatMillis(i));
                    else
                        setTotalTimeText("0:00");
                    // The updater is scheduled only while playing, one second ahead.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                } else
                {
                    int j;
                    AudioItem item;
                    
                    if (playlist != null)
                        item = playlist.getItem(trackIndex);
                    else
                        item = null;
                    if (audioCache != null && item != null)
                    {
                        j = audioCache.getInt(item.getUri());
                        if (j > 0)
                        {
                            seekBar.setProgress(j);
                            setCurrentTimeText(TimeFormatter.formatMillis(j));
                        } else
                        {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    } else
                    {
                        seekBar.setProgress(0);
                    }
                }
                // A new listener is set on each call, replacing the previous one.
                seekBar.setOnSeekBarChangeListener(new EpisodeSeekBarListener6(this));
                
                // The pause button shows only when the service plays and is on the shown track.
                boolean isPlaying = true;
                if (!audioService.isPlaying() || !isCurrentTrack)
                    isPlaying = false;
                updatePlayPauseButtons(isPlaying);
            }
    
    }
    
    /**
     * Used for pause: starts the repeating task built in the constructor.
     */
    final void pauseTicker()
    {
        if (progressTicker != null){
            progressTicker.start();
         }
    }
    
    /**
     * Stops the task and makes the current time visible again. This happens only after
     * currentTimeText has been looked up.
     */
    final void resumeTicker()
    {
        if (progressTicker != null && currentTimeText != null)
        {
            progressTicker.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }
    
    @Override
    public void onBackPressed()
    {
        ActivityHooks.onBackPressed(this);
        finish();
    }
    
    @Override
    public boolean onContextItemSelected(android.view.MenuItem menuitem)
    {
        boolean flag;
        // Ids 11 to 19 are the entries added by onCreateContextMenu. Without a bound cache,
        // download and delete are sent as intents to AudioCacheService with FROM_URI, and download
        // also carries AUTOPLAY.
        switch (menuitem.getItemId())
        {
        default:
            flag = super.onContextItemSelected(menuitem);
            break;
        
        case 11:
            if (audioCache != null)
            {
                // The third argument matches AUTOPLAY in the intent fallback: true here, false for
                // id 12.
                audioCache.download(getCurrentUri(), false, true);
            } 
			else
            {
                Intent intent = new Intent("com.stream.alquran.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.stream.alquran.extra.FROM_URI", getCurrentUri());
                intent.putExtra("com.stream.alquran.extra.AUTOPLAY", true);
                startService(intent);
            }
            flag = true;
            break;

        case 12:
            if (audioCache != null)
            {
                audioCache.download(getCurrentUri(), false, false);
            } 
			else
            {
                Intent intent = new Intent("com.stream.alquran.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.stream.alquran.extra.FROM_URI", getCurrentUri());
                intent.putExtra("com.stream.alquran.extra.AUTOPLAY", false);
                startService(intent);
            }
            flag = true;
            break;
        
        case 13:
            if (audioCache != null)
            {
                audioCache.cancelDownload(getCurrentUri());
            }
            flag = true;
            break;
        
        case 14:
            startPlayback(PlayMode.STREAM);
            flag = true;
            break;
        
        // Play uses the mode from preferences; id 14 always streams.
        case 15:
            startPlayback(playbackMode);
            flag = true;
            break;

        case 16:
            if (isPlayingCurrentTrack())
                pausePlayback();
            flag = true;
            break;

        case 17:
            if (isPlaybackActive())
            {
                startService(new Intent("com.stream.alquran.audio.action.STOP", null, getApplicationContext(), AudioService.class));
            }
            flag = true;
            break;

        // Rewind seeks the service to 0 and clears the saved position of the playlist's current
        // item, which the service plays. The bar resets only when that item is also the shown
        // track.
        case 18:
            if (isPlaybackActive())
            {
                audioService.seekTo(0);
                if (audioCache != null && playlist != null)
                {
                    AudioItem audiogem = playlist.getCurrentItem();
                    if (audiogem != null)
                        audioCache.putInt(audiogem.getUri(), 0);
                }
                if (getSeekBar() != null && isPlayingCurrentTrack())
                {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
            }
            flag = true;
            break;
        
        case 19:
            if (audioCache != null)
            {
                audioCache.deleteFile(getCurrentUri());
            } 
			else
            {
                Intent intent = new Intent("com.stream.alquran.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.stream.alquran.extra.FROM_URI", getCurrentUri());
                startService(intent);
            }
            flag = true;
            break;
        }
        return flag;
    }
    
    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        setContentView(R.layout.podcast_episode_podcast12520);
        // Colour parse errors are swallowed, so the status keeps its layout colour.
        TextView textview = (TextView)findViewById(R.id.status_text);
        if (textview != null)
        {
            try
            {
                textview.setTextColor(ColorParser.parseColor("#bebebe"));
            }
            catch (IllegalArgumentException illegalargumentexception) { }
        }
        // Both buttons and the buttons area get a context menu; each button also gets its fixed
        // listener.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null)
            registerForContextMenu(buttonsView);
        if (themeIndex == -1)
            themeIndex = ActionBarHelper.getSectionIndex(this, "com.stream.alquran.Podcast12520");
        ActionBar actionbar = getSupportActionBar();
        if (actionbar != null)
        {
            ActionBarHelper.setupActionBar(actionbar, true, homeAsUpHelper.shouldUseHomeAsUp(this, "list"));
            if (themeIndex >= 0)
                ActionBarHelper.setTitle(actionbar, ActionBarHelper.getTitle(this, themeIndex));
            else
                ActionBarHelper.setTitle(actionbar, getString(R.string.app_name));
        }
        backgroundImage = (ImageView)findViewById(R.id.background_image);
        if (backgroundImage != null) {
            ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.podcast12520_background_image);
        }
        View view = findViewById(R.id.background_frosting);
        if (view != null)
            view.setBackgroundColor(0x7F333333);
        // The restored index is kept even if no playlist is set yet, because onStart calls
        // loadTrack with it once the playlist is fetched.
        if (bundle != null)
        {
            trackIndex = bundle.getInt("Track");
            if (playlist != null && trackIndex != -1)
            {
                loadTrack(trackIndex);
            }
        }
        if (playlist != null && trackIndex == -1)
        {
            Intent intent = getIntent();
            if (intent != null)
            {
                int i = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast12520_PlaylistManager.getCurrentPlaylist();
                loadTrack(i);
            }
        }
        ActivityHooks.onCreate(this);
    
    // Hardware volume keys control the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }
    
    /**
     * Builds entries from the current state; addMenuItem keeps each id unique. A remote track not
     * yet cached gets download, cancel, stream, pause and stop entries. Other tracks get play,
     * pause and stop. Rewind needs progress above 0, and delete needs a cached file.
     */
    @Override
    public void onCreateContextMenu(ContextMenu contextmenu, View view, android.view.ContextMenu.ContextMenuInfo contextmenuinfo)
    {
        super.onCreateContextMenu(contextmenu, view, contextmenuinfo);
        if (contextmenu != null)
        {
            contextmenu.setHeaderTitle(R.string.audio_context_menu_title);
            if (audioCache != null && playlist != null)
            {
                AudioItem audiogem = playlist.getItem(trackIndex);
                if (audiogem != null && audiogem.isRemote() && !audioCache.isLoaded(getCurrentUri()))
                {
                    if (downloadsEnabled && isDownloadable(getCurrentUri()))
                    {
                        addMenuItem(contextmenu, 11, R.string.audio_context_menu_download_and_play);
                        addMenuItem(contextmenu, 12, R.string.audio_context_menu_download);
                    }
                    
                    if (isQueuedOrDownloading(getCurrentUri()))
                        addMenuItem(contextmenu, 13, R.string.audio_context_menu_cancel_download);
                    
                    String uri = getCurrentUri();
                    CacheState cacheState = null;
                    if (audioCache != null)
                        cacheState = audioCache.loadItem(uri);
                    boolean canStream;
                    // Stream is offered unless the cache state is STREAMING, DOWNLOADING,
                    // DOWNLOADED, PLAYING or PAUSED.
                    if (audioCache != null && cacheState != CacheState.STREAMING && cacheState != CacheState.DOWNLOADING && cacheState != CacheState.DOWNLOADED && cacheState != CacheState.PLAYING && cacheState != CacheState.PAUSED)
                        canStream = true;
                    else
                        canStream = false;
                    if (canStream)
                        addMenuItem(contextmenu, 14, R.string.audio_context_menu_stream);
                    if (isPlayingCurrentTrack() && audioService.isPlaying())
                        addMenuItem(contextmenu, 16, R.string.audio_context_menu_pause);
                    if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
                        addMenuItem(contextmenu, 17, R.string.audio_context_menu_stop);
                } 
				else if (audioService != null)
                {
                    // Play is offered unless the service is playing this track; pause only while
                    // it is playing it; stop while it plays or is paused on it.
                    if (!isPlayingCurrentTrack() || !audioService.isPlaying())
                        addMenuItem(contextmenu, 15, R.string.audio_context_menu_play);
                    if (isPlayingCurrentTrack() && audioService.isPlaying())
                        addMenuItem(contextmenu, 16, R.string.audio_context_menu_pause);
                    if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
                        addMenuItem(contextmenu, 17, R.string.audio_context_menu_stop);
                } 
				else if (!isPlayingCurrentTrack() || !audioService.isPlaying())
                {
                    // Reached only without a bound service; there isPlayingCurrentTrack is false,
                    // so play is always added.
                    addMenuItem(contextmenu, 15, R.string.audio_context_menu_play);
                }
                if (seekBar != null && seekBar.getProgress() > 0)
                    addMenuItem(contextmenu, 18, R.string.audio_context_menu_rewind);
                if (audioCache.isLoaded(getCurrentUri()))
                    addMenuItem(contextmenu, 19, R.string.audio_context_menu_delete);
            }
        }
    }
    
    @Override
    protected Dialog onCreateDialog(int i)
    {
        Dialog dialog;
        switch (i)
        {
        // Dialog id 0 is the about dialog; other ids go to the superclass.
        case 0:
            dialog = AboutDialog.createAboutDialog(this);
            break;

        default:
            dialog = super.onCreateDialog(i);
            break;
        }
        return dialog;
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        
        // The four items are kept in fields so updateGotoTrackItem and updateDownloadMenuItems can
        // toggle them later.
        MenuInflater menuinflater = getSupportMenuInflater();
        menuinflater.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        if (shareEnabled)
        {
            MenuItem menuitem = menu.findItem(R.id.share);
            if (menuitem != null)
            {
                ShareActionProvider shareactionprovider = (ShareActionProvider)menuitem.getActionProvider();
                if (shareactionprovider != null)
                {
                    shareactionprovider.setShareHistoryFileName("share_history.xml");
                    String s = "";
                    String activityTitle = getTitle().toString();
                    if (playlist != null)
                    {
                        AudioItem audiogem = playlist.getItem(trackIndex);
                        if (audiogem != null)
                        {
                            s = audiogem.getTitle();
                            String author = audiogem.getArtist();
                            String category = audiogem.getAlbum();
                            String date = audiogem.getDate();
                            boolean author_flag;
                            boolean category_flag;boolean date_flag;
                            
                            if (author != null && author.length() > 0)
                                author_flag = true;
                            else
                                author_flag = false;
                            if (category != null && category.length() > 0)
                                category_flag = true;
                            else
                                category_flag = false;
                            if (date != null && date.length() > 0)
                                date_flag = true;
                            else
                                date_flag = false;
                            // The share text is the title plus an optional parenthesised part,
                            // then a space and the URI. Example: title T, artist A, album C, no
                            // date gives "T (A, C) " followed by the URI. Without a playlist it is
                            // the activity title.
                            if (author_flag || category_flag || date_flag)
                            {
                                s = s + " (";
                                if (author_flag)
                                {
                                    s = s + author;
                                    if (category_flag)
                                        s = s + ", " + category;
                                    
                                    if (date_flag)
                                    {
                                        Date d = DateParser.parse(date);
                                        if (d != null)
                                            s = s + ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                } else
                            
                                if (category_flag)
                                {
                                    s = s + category;
                                    if (date_flag)
                                    {
                                        Date d1 = DateParser.parse(date);
                                        if (d1 != null)
                                            s = s + ", " + DateUtils.formatDateTime(this, d1.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                                
                                if (date_flag)
                                {
                                    Date d2 = DateParser.parse(date);
                                    if (d2 != null)
                                        s = s + DateUtils.formatDateTime(this, d2.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                                s = s + ")";
                            }
                            
                            s = s + " ";
                            s = s + audiogem.getUri();
                        }
                    } else
                    {
                        s = activityTitle;
                    }
                  
				  // A plain-text SEND intent whose text is the listening_to string formatted with
				  // the built text.
				  Intent shareIntent = new Intent("android.intent.action.SEND");
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra("android.intent.extra.TEXT", getString(R.string.listening_to, new Object[] {
                        s
                    }));
                    shareactionprovider.setShareIntent(shareIntent);
                }
            }
        } 
		else
        {
            // With sharing off, the share item is removed from the menu entirely.
            menu.removeItem(R.id.share);
        }
        // Common items are added after the episode items.
        ActionBarHelper.addCommonItems(menuinflater, menu, true);
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    protected void onDestroy()
    {
        // Stops the ticker, removes the pending updater and releases the background image
        // drawables so the finished view holds no images.
        ActivityHooks.onDestroy(this);
        super.onDestroy();
        if (progressTicker != null)
            progressTicker.stop();
        if (getSeekBar() != null)
            seekBar.removeCallbacks(progressUpdater);
        if (backgroundImage != null)
        {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }
    
    @Override
    protected void onNewIntent(Intent intent)
    {
        if (intent != null)
        {
            setIntent(intent);
            // The playlist is replaced only when the manager returns one; the track reloads only
            // when the intent carries a real index.
            Playlist currentPlaylist = Podcast12520_PlaylistManager.getCurrentPlaylist();
            if (currentPlaylist != null)
                playlist = currentPlaylist;
            int i = intent.getIntExtra("TRACK_INDEX", -1);
            if (i != -1)
                loadTrack(i);
        }
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem)
    {
        
        // true marks the item as handled. Only the default branch can return false, when neither
        // ActionBarHelper nor the superclass handles the item.
        boolean flag = true;
        switch (menuitem.getItemId())
        {
        
        default:
           if (!ActionBarHelper.handleMenuItem(this, menuitem) && !super.onOptionsItemSelected(menuitem))
                flag = false;
            else
                flag = true;
            break;
        
        case R.id.preferences:
            startActivity(new Intent(this, PodcastPreferences.class));
        
            break;

        // Download without autoplay; the other download, cancel, stop, rewind and delete cases act
        // as their context-menu counterparts do.
        case R.id.download:
            if (audioCache != null)
            {
                audioCache.download(getCurrentUri(), false, false);
            } 
			else
            {
                Intent intent = new Intent("com.stream.alquran.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.stream.alquran.extra.FROM_URI", getCurrentUri());
                intent.putExtra("com.stream.alquran.extra.AUTOPLAY", false);
                startService(intent);
            }
            break;

        case R.id.cancel_download:
            if (audioCache != null)
            {
                audioCache.cancelDownload(getCurrentUri());
            }
            break;

        case R.id.goto_current_track:
             if (playlist != null)
            {
                // Loads the playlist's current index; -1 means there is no current track.
                int i = playlist.getCurrentIndex();
                if (i != -1)
                {
                    loadTrack(i);
                } 
				else
                {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
            } 
			else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            break;
        
        case R.id.stop:
            if (isPlaybackActive())
            {
                startService(new Intent("com.stream.alquran.audio.action.STOP", null, getApplicationContext(), AudioService.class));
            }
            break;
        
        case R.id.rewind:
            if (isPlaybackActive())
            {
                audioService.seekTo(0);
                if (audioCache != null && playlist != null)
                {
                    AudioItem audiogem = playlist.getCurrentItem();
                    if (audiogem != null)
                        audioCache.putInt(audiogem.getUri(), 0);
                }
                if (getSeekBar() != null && isPlayingCurrentTrack())
                {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
            }
            break;
        
        case R.id.delete:
            if (audioCache != null)
            {
                audioCache.deleteFile(getCurrentUri());
            } 
			else
            {
                Intent intent = new Intent("com.stream.alquran.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.stream.alquran.extra.FROM_URI", getCurrentUri());
                startService(intent);
            }
            break;
        }
        return flag;
    }
    
    @Override
    protected void onPause()
    {
        ActivityHooks.onPause(this);
        super.onPause();
    }
    
    @Override
    protected void onPrepareDialog(int i, Dialog dialog)
    {
        super.onPrepareDialog(i, dialog);
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        
        // Rebuilt on each menu display. Goto is shown when the service holds this playlist and its
        // current index is set and differs from the shown track.
        if (gotoTrackItem != null)
            if (playlist != null && audioService != null)
            {
                boolean samePlaylist = false;
                if (playlist.isSamePlaylist(audioService.getPlaylistId()))
                    samePlaylist = true;
                int i = playlist.getCurrentIndex();
                boolean showGotoTrack = false;
                if (samePlaylist && i != -1 && i != trackIndex)
                    showGotoTrack = true;
                gotoTrackItem.setVisible(showGotoTrack);
            } else
            {
                gotoTrackItem.setVisible(false);
            }
        if (downloadsEnabled && audioCache != null && playlist != null)
        {
            String uri = getCurrentUri();
            AudioItem audiogem = playlist.getItem(trackIndex);
            boolean downloadable = false;
            if (audiogem != null && audiogem.isRemote() && !audioCache.isLoaded(uri))
                downloadable = true;
            if (downloadItem != null)
                downloadItem.setVisible(downloadable && isDownloadable(uri));
            // Cancel is shown for both QUEUED and DOWNLOADING here.
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(uri));
            if (deleteItem != null)
            {
                boolean deletable = false;
                if (audiogem != null && audiogem.isRemote() && audioCache.isLoaded(uri))
                    deletable = true;
                deleteItem.setVisible(deletable);
            }
        } 
		else
        {
            if (downloadItem != null)
                downloadItem.setVisible(false);
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(false);
            if (deleteItem != null)
                deleteItem.setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle bundle)
    {
        super.onRestoreInstanceState(bundle);
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
        ActivityHooks.onResume(this);
    }
    
    @Override
    public Object onRetainNonConfigurationInstance()
    {
        return super.onRetainNonConfigurationInstance();
    }
    
    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
        // Read back in onCreate as trackIndex.
        bundle.putInt("Track", trackIndex);
    }
    
    @Override
    protected void onStart()
    {
        super.onStart();
        ActivityHooks.onStart(this);
        // A playlist already held is kept; otherwise it is fetched from the manager.
        if (playlist == null)
        {
            playlist = Podcast12520_PlaylistManager.getCurrentPlaylist();
            playlist = Podcast12520_PlaylistManager.getCurrentPlaylist();
        }
        // A saved index takes priority; otherwise the intent's TRACK_INDEX is used when it is not
        // -1.
        if (playlist != null)
            if (trackIndex != -1)
            {
                loadTrack(trackIndex);
            } 
			else
            {
                Intent intent = getIntent();
                if (intent != null)
                {
                    int i = intent.getIntExtra("TRACK_INDEX", -1);
                    if (i != -1)
                        loadTrack(i);
                }
            }
        playbackMode = PodcastPreferences.getPlayMode(this);
        Intent startIntent;
        IntentFilter intentfilter;
        // The playback service is bound here but not started; startAudioService starts it only
        // when playback begins.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            startIntent = new Intent("com.stream.alquran.audio.action.START", null, getApplicationContext(), AudioService.class);
            startIntent.putExtra("com.stream.alquran.extra.PLAYER_TYPE", 2);
            bindService(startIntent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        // The cache service uses its own pair of flags, which onStop clears after unbinding.
        if (!cacheServiceBound && !cacheServiceBinding)
        {
            cacheServiceBinding = true;
            bindService(new Intent("com.stream.alquran.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered once per start and unregistered and cleared in
        // onStop, so a second onStart without onStop never registers it twice.
        if (audioServiceReceiver == null)
        {
            intentfilter = new IntentFilter("com.stream.alquran.broadcast.STATE_CHANGED");
            intentfilter.addAction("com.stream.alquran.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentfilter.addAction("com.stream.alquran.broadcast.POSITION_CHANGED");
            intentfilter.addAction("com.stream.alquran.broadcast.TRACK_CHANGED");
            intentfilter.addAction("com.stream.alquran.broadcast.ERROR");
            intentfilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new Podcast12520_Episode$AudioServiceReceiver(this);
            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, intentfilter);
        }
        if (fileDownloaderReceiver == null)
        {
            intentfilter = new IntentFilter("com.stream.alquran.FileDownloader.broadcast.DOWNLOADED");
            intentfilter.addAction("com.stream.alquran.FileDownloader.broadcast.PROGRESS");
            intentfilter.addAction("com.stream.alquran.FileDownloader.broadcast.CANCELLED");
            intentfilter.addAction("com.stream.alquran.FileDownloader.broadcast.ERROR");
            intentfilter.addCategory("android.intent.category.DEFAULT");
            fileDownloaderReceiver = new Podcast12520_Episode$FileDownloaderReceiver(this);
            if (fileDownloaderReceiver != null)
                registerReceiver(fileDownloaderReceiver, intentfilter);
        }
        if (cacheReceiver == null)
        {
            intentfilter = new IntentFilter("com.stream.alquran.AudioCache.broadcast.DOWNLOADED");
            intentfilter.addAction("com.stream.alquran.AudioCache.broadcast.STATUS_CHANGE");
            intentfilter.addAction("com.stream.alquran.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentfilter.addAction("com.stream.alquran.AudioCache.broadcast.DELETED");
            intentfilter.addAction("com.stream.alquran.AudioCache.broadcast.CANCELLED");
            intentfilter.addAction("com.stream.alquran.AudioCache.broadcast.ERROR");
            intentfilter.addAction("com.stream.alquran.AudioCache.broadcast.LOADED");
            intentfilter.addAction("com.stream.alquran.AudioCache.broadcast.DOWNLOADING");
            intentfilter.addCategory("android.intent.category.DEFAULT");
            cacheReceiver = new Podcast12520_Episode$AudioCacheServiceReceiver(this);
            if (cacheReceiver != null)
                registerReceiver(cacheReceiver, intentfilter);
        }
        // Runs last, after the bindings and receivers are set up.
        updateSeekBar();
    }
    
    @Override
    protected void onStop()
    {
        super.onStop();
        // The cache file is saved directly when the cache service is bound, or sent as a
        // SAVE_CACHE intent with the file name. This is the same name the cache receiver's LOADED
        // branch checks.
        if (audioCache != null)
        {
            audioCache.saveCache("Podcast12520_cache.dat");
        } 
		else
        {
            Intent intent = new Intent("com.stream.alquran.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.stream.alquran.extra.FILENAME", "Podcast12520_cache.dat");
            startService(intent);
        }
        // Unbinding clears the flags and the service references, so every later use until the next
        // bind sees null.
        if (serviceBound)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
            audioService = null;
        }
        
        if (cacheServiceBound)
        {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceBinding = false;
            audioCache = null;
        }       

 if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (fileDownloaderReceiver != null)
        {
            unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (cacheReceiver != null)
        {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        // The views are cleared so the lazy lookups find them again on the next start.
        statusText = null;
        seekBar = null;
        ActivityHooks.onStop(this);
    }
}
