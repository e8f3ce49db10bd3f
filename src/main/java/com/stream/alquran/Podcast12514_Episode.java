/*
 * Drives the episode page for one track of the podcast playlist: title, position in the list,
 * date, description, seek bar, play and pause buttons and download menu items. User actions become
 * intents for AudioService or calls on the bound AudioCacheService. onStart fetches the shared
 * playlist from Podcast12514_PlaylistManager, shows the track, binds both services and registers
 * three receivers; onStop saves the cache, unbinds and unregisters them. The receivers call back
 * into the package-private methods here, sharing currentTrack, playlist, audioService and
 * audioCache, and views are looked up lazily because onStop clears some references.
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

/**
 * Activity for an episode page.
 */
public class Podcast12514_Episode
extends SherlockActivity
{
    /**
     * Index of the current track in the playlist.
     */
    int currentTrack = -1;

    /**
     * Index of the podcast's title.
     */
    int titleIndex = -1;

    /**
     * Whether the share menu item is shown.
     */
    private boolean showShareMenu = false;

    /**
     * Background picture loaded in onCreate; onDestroy clears its drawables and this reference.
     */
    private ImageView backgroundImage;

    /**
     * Reference to the play button.
     */
    private ImageButton playButton;

    /**
     * Pause button, shown in place of the play button while the shown track plays; taps run
     * pauseClickListener.
     */
    private ImageButton pauseButton;

    /**
     * Reference to the seek bar that reflects the playback position.
     */
    SeekBar seekBar;

    /**
     * Reference to the label within the seek bar that shows the current time.
     */
    TextView currentTimeText;

    /**
     * Reference to the label within the seek bar that shows the total time.
     */
    private TextView totalTimeText;

    /**
     * Reference to the container layout that holds all the buttons so that
     * context menus will still work when the buttons are hidden.
     */
    private View buttonsLayout;

    /**
     * Reference to the button that changes the application to the current
     * track.
     */
    private MenuItem gotoCurrentTrackItem;

    /**
     * Reference to the download menu item.
     */
    private MenuItem downloadItem;
    /**
     * Cancel download and delete items from the options menu; null until onCreateOptionsMenu runs,
     * after which updateDownloadControls and onPrepareOptionsMenu set their visibility.
     */
    private MenuItem cancelDownloadItem;
    /**
     * Visible only for a remote, non-stream file that the cache has loaded.
     */
    private MenuItem deleteItem;

    /**
     * Mode to use when the play button or menu item is clicked: Play or Stream.
     */
    PlayMode playerMode = PlayMode.STREAM;

    /**
     * Reference to the progress bar shown when a track is being downloaded.
     */
    ProgressBar downloadProgress;

    /**
     * Playlist containing this episode's track.
     */
    Playlist playlist;

    /** 
     * Indicates whether the audio cache service is currently bound to this 
     * activity.
     */
    boolean cacheServiceBound;
    /**
     * True from the cache bindService call in onStart until onStop, so a second onStart before the
     * connection completes does not bind twice.
     */
    private boolean cacheServiceBinding;

    boolean reserved;

    /**
     * Reference to the bound audio playback service.
     */
    AudioService audioService;

    /** 
     * Indicates whether the audio service is currently bound to this 
     * activity.
     */
    boolean audioServiceBound;
    /**
     * Same guard for the audio service; startAudioService also sets it when it binds.
     */
    private boolean audioServiceBinding;

    /**
     * Receiver for messages that announce the progress of file downloads.
     */
    private Podcast12514_Episode$FileDownloaderReceiver fileDownloaderReceiver;

    /**
     * Receiver for messages that announce the progress of file downloads from
     * AudioCacheService.
     */
    private Podcast12514_Episode$AudioCacheServiceReceiver cacheReceiver;

    /**
     * Receiver for state and position messages from AudioService.
     */
    private Podcast12514_Episode$AudioServiceReceiver audioServiceReceiver;

    /**
     * Reference to the bound audio cache service.
     */
    AudioCacheService audioCache;

    /**
     * Reference to the label within the seek bar that shows the cache status of
     * a file as well as any error messages reported byt he player.
     */
    private TextView statusText;

    /**
     * Handler created with the activity; AudioCacheServiceReceiver posts its delayed task on it
     * after a delete.
     */
    final Handler handler = new Handler();

    /**
     * Static switch shared by all instances: when false, the download context items and the
     * download menu items stay hidden.
     */
    private static boolean allowDownloads = true;

    /**
     * Its shouldUseHomeAsUp answer for this activity decides the action bar's home-as-up setting
     * in onCreate.
     */
    private static HomeAsUpHelper homeAsUpHelper = new HomeAsUpHelper();

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Inflates the page layout; every view lookup below may return null and is checked before
        // use.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.podcast_episode_podcast12514);

        TextView status = (TextView) findViewById(R.id.status_text);
        if (status != null)
        {
            try
            {
                // If ColorParser throws IllegalArgumentException, the label keeps the color from
                // the layout.
                status.setTextColor(ColorParser.parseColor("#bebebe"));
            }
            catch (IllegalArgumentException e)
            {
                // Ignore
            }
        }

        // The play and pause buttons and their container all get the menu built in
        // onCreateContextMenu, so a long press works whichever button is hidden.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsLayout == null)
        {
            buttonsLayout = findViewById(R.id.buttons);
        }
        if (buttonsLayout != null)
        {
            registerForContextMenu(buttonsLayout);
        }

        // The section index for the title is looked up once per instance; a negative result makes
        // the app name the title.
        if (titleIndex == -1)
        {
            titleIndex = ActionBarHelper.getSectionIndex(Podcast12514_Episode.this, "com.stream.alquran.Podcast12514");
        }

        ActionBar ab = getSupportActionBar();
        if (ab != null)
        {
            ActionBarHelper.setupActionBar(ab, true, homeAsUpHelper.shouldUseHomeAsUp(this, "list"));
            if (titleIndex >= 0)
            {
                ActionBarHelper.setTitle(ab, ActionBarHelper.getTitle(Podcast12514_Episode.this, titleIndex));
            }
            else
            {
                ActionBarHelper.setTitle(ab, getString(R.string.app_name));
            }
        }

        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null)
        {
            ImageLoader.loadImage(backgroundImage, 
                          getResources(),
                          R.drawable.podcast12514_background_image);
        }

        View backgroundFrosting = findViewById(R.id.background_frosting);
        if (backgroundFrosting != null)
        {
            // ARGB color: alpha 0x7F, about half opaque, over dark grey 0x333333.
            backgroundFrosting.setBackgroundColor(0x7F333333);
        }

        // Restore the state of the GUI.
        if (savedInstanceState != null)
        {
            // Index saved by onSaveInstanceState; onStart passes it to playTrack once it holds a
            // playlist.
            currentTrack = savedInstanceState.getInt("Track");

            if ((playlist != null) && (currentTrack != -1))
            {
                playTrack(currentTrack);
            }
        }

        // Open the current track if the activity is not restoring a previous
        // state.
        if ((playlist != null) && (currentTrack == -1))
        {
            Intent i = getIntent();
            if (i != null)
            {
                // TRACK_INDEX from the launching intent picks the track, -1 when absent.
                int trackIndex = i.getIntExtra("TRACK_INDEX", -1);

                playlist = Podcast12514_PlaylistManager.getCurrentPlaylist();
                if (playlist != null)
                {
                    playTrack(trackIndex);
                }
            }
        }

        ActivityHooks.onCreate(this);
        // Volume keys adjust the music stream while this page is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    /**
     * Returns the seek bar that reflects the playback position.
     */
    final SeekBar getSeekBar()
    {
        // Looked up only when null, which happens on first use and after onStop clears the field.
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Returns the cached state of the given URI.
     */
    final CacheState resolveState(String uri, CacheState newState)
    {
        // The cached state for the URI wins over the suggested newState; NONE, or no bound cache,
        // falls back to newState. For example, a file the cache marks DOWNLOADED with newState
        // PLAYING shows DOWNLOADED, while an unknown file shows PLAYING.
        CacheState result;

        if (audioCache != null)
        {
            result = audioCache.loadItem(uri);
        }
        else
        {
            result = CacheState.NONE;
        }
        
        if (result == CacheState.NONE)
        {
            result = newState;
        }

        return result;
    }

    /**
     * Displays the given track of the playlist.
     */
    void playTrack(int index)
    {
        // Without a playlist nothing changes, including currentTrack.
        if (playlist == null)
        {
            return;
        }

        AudioItem item = playlist.getItem(index);
        // An index with no item leaves currentTrack and every view unchanged; only a found item
        // makes the index current.
        if (item != null)
        {
            currentTrack = index;

            // Display the title of the track.
            String title = item.getTitle();
            String description = item.getDescription();

            String date = null;
            String dateString = item.getDate();
            if ((dateString != null) && (dateString.length() > 0))
            {
                // A parseable date is shown relative to now with a minimum resolution of 60000 ms,
                // one minute, and abbreviated units; an unparseable one is shown as stored, and an
                // empty one hides the date label.
                Date d = DateParser.parse(dateString);
                Date now = new Date();
                if (d != null)
                {
                    CharSequence csDate = 
                        DateUtils.getRelativeTimeSpanString(d.getTime(),
                                                            now.getTime(), 
                                                            60000, 
                                                            DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
                    date = csDate.toString();
                }
                else
                {
                    date = item.getDate();
                }
            }

            TextView te = (TextView) findViewById(R.id.title_text);
            if (te != null)
            {
                te.setText(title);
            }
            
            te = (TextView) findViewById(R.id.track_text);
            if ((currentTrack == -1) || (playlist == null))
            {
                if (te != null)
                {
                    te.setVisibility(View.GONE);
                }
            }
            else
            {
                // The position is 1-based: track index 0 of a 10-item playlist passes 1 and 10 to
                // the x_of_y string.
                String total = getString(R.string.x_of_y, 
                                         Integer.valueOf(currentTrack + 1),
                                         Integer.valueOf(playlist.size()));
                if (te != null)
                {
                    te.setText(total);
                    te.setVisibility(View.VISIBLE);
                }
            }

            te = (TextView) findViewById(R.id.date_text);
            if ((date == null) || (date.length() <= 0))
            {
                if (te != null)
                {
                    te.setVisibility(View.GONE);
                }
            }
            else
            {
                if (te != null)
                {
                    te.setText(date);
                    te.setVisibility(View.VISIBLE);
                }
            }

            te = (TextView) findViewById(R.id.description_text);
            if (te != null)
            {
                if (description != null)
                {
                    te.setText(description);
                }
                else
                {
                    String no_description = getString(R.string.no_description);
                    te.setText(no_description);
                }
            }

            // speaker is always empty here, so the else branch runs and hides the artist heading,
            // its line and the artist text.
            String speaker = "";
            te = (TextView) findViewById(R.id.artist_heading);
            View line = findViewById(R.id.artist_line);
            TextView artist = (TextView) findViewById(R.id.artist_text);

            if ((speaker != null) && (speaker.length() > 0))
            {
                if (te != null)
                {
                    te.setVisibility(View.VISIBLE);
                }
                if (line != null)
                {
                    line.setVisibility(View.VISIBLE);
                }
                if (artist != null)
                {
                    artist.setText(speaker);
                    artist.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (te != null)
                {
                    te.setVisibility(View.GONE);
                }
                if (line != null)
                {
                    line.setVisibility(View.GONE);
                }
                if (artist != null)
                {
                    artist.setVisibility(View.GONE);
                }
            }

            String url = item.getUri();
            // The label first shows the file's cache state; the service-state block at the end may
            // replace it.
            updateCacheStatus(url);

            // Setup the seekbar.
            int audioLength = item.getDuration();
            // A duration of 0 or less leaves the total time label and the bar's max as they were.
            if (audioLength > 0)
            {
                setTotalTime(TimeFormatter.formatSeconds(audioLength));

                if (getSeekBar() != null)
                {
                    // The duration is in seconds while positions are in milliseconds, so a 90 s
                    // track gives a max of 90000.
                    seekBar.setMax(audioLength * 1000);
                }
            }

            // Display the saved playback position. If another file is playing,
            // the seek position will be changed when the state changes to 
            // PLAYING
            updateSeekFromCache(url);

            // Both menus are refreshed because Go to Current Track and the download items depend
            // on which track is shown.
            updateGotoItem();
            updateDownloadControls();
            
            // Detect and update the state
            if (audioService != null)
            {
                // Uses the same state-to-label rules as AudioServiceReceiver's STATE_CHANGED
                // handler, applied here to the service's present state when one is bound.
                updateButtons(audioService.isPlaying());

                // Fix the state that's displayed based on the player's state
                PlaybackState state = audioService.getState();
                if (state == PlaybackState.Playing)
                {
                    updateSeekBar();
                    startLoading();
                    CacheState cacheState = resolveState(getCurrentUri(), 
                                                         CacheState.PLAYING);
                    showState(cacheState);
                }
                else if (state == PlaybackState.Paused)
                {
                    stopLoading();
                    showState(CacheState.PAUSED);
                }
                else if (state == PlaybackState.Stopped)
                {
                    resetSeekBar();
                    startLoading();

                    CacheState cacheState = resolveState(getCurrentUri(), 
                                                        CacheState.STOPPED);
                    showState(cacheState);
                }
                else if (state == PlaybackState.Preparing)
                {
                    startLoading();

                    if (playlist != null)
                    {
                        AudioItem aItem = playlist.getItem(currentTrack);
                        if (aItem != null)
                        {
                            if (aItem.isRemote() && 
                                ((audioCache == null) || 
                                 (!audioCache.isLoaded(aItem.getUri()))))
                            {
                                setStatusText(getString(R.string.buffering));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Starts the audio service and binds to it.
     */
    void startAudioService(Intent intent)
    {
        // Starting the service before binding keeps it running after onStop unbinds, since a
        // started service runs until it is stopped.
        startService(intent);

        // Binds only once; when already bound, the seek bar is refreshed from the service at once.
        if (!audioServiceBound)
        {
            audioServiceBinding = true;
            bindService(intent, audioConnection, 
                        Context.BIND_AUTO_CREATE);
        }
        else
        {
            updateSeekBar();
        }
    }

    private static void addMenuItem(ContextMenu menu, int id, int titleId)
    {
        // Adds the item in group 0 at order 0 only when no item with that id exists, so repeated
        // calls never add duplicates.
        android.view.MenuItem item = menu.findItem(id);
        if (item == null)
        {
            menu.add(0, id, 0, titleId);
        }
    }

    /**
     * Shows the given cache state in the status label.
     */
    void showState(CacheState s)
    {
        // The label is looked up on demand; STOPPED and READY clear it, and any other state shows
        // its own label from getLabel.
        if (statusText == null)
        {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null)
        {
            if ((s == CacheState.STOPPED) || (s == CacheState.READY))
            {
                statusText.setText("");
            }
            else
            {
                statusText.setText(s.getLabel(this));
            }
        }
    }

    /**
     * Begins playback of the current track through the AudioService, or 
     * starts downloading it into the cache.
     */
    void startPlayback(PlayMode mode)
    {
        // Nothing happens without a playlist or when the playlist rejects currentTrack as an
        // index.
        if ((playlist == null) || (!playlist.isValidIndex(currentTrack)))
        {
            return;
        }

        // A bound service is given this playlist, refreshed and activated before any PLAY intent
        // is sent, so it holds this playlist when the intent's track index arrives.
        if (audioService != null)
        {
            // Hand the playlist to the audio service.
            audioService.setPlaylist(playlist);
            audioService.refresh();
            audioService.setActive(true);
        }

        AudioItem item = playlist.getItem(currentTrack);
        if (item != null)
        {
            Intent i;

            // Player type 2 is what AudioServiceReceiver requires before it treats state
            // broadcasts as this page's.
            int externalPlayerType = 2;

            // Streams and local files are played directly, with no cache check.
            boolean isStreamingMediaFile = item.isStream() || item.isLocal();
            if (isStreamingMediaFile)
            {
                i = new Intent("com.stream.alquran.audio.action.PLAY",
                                   null, 
                                   getApplicationContext(),
                                   AudioService.class);
                i.putExtra("com.stream.alquran.extra.TRACK_INDEX", currentTrack);
                i.putExtra("com.stream.alquran.extra.PLAYER_TYPE", externalPlayerType);
                // The shown position in milliseconds is sent as SEEK_TO and saved in the cache
                // under this URI, so playback resumes where the bar stands.
                int seekPosition = getSeekPosition();
                i.putExtra("com.stream.alquran.extra.SEEK_TO", seekPosition);
                if (audioCache != null)
                {
                    audioCache.putInt(item.getUri(), seekPosition);
                }
                
                showState(CacheState.PLAYING);
                
                startAudioService(i);
            }
            else if (!item.isUnavailable())
            {
                // Remote files need the bound cache: a loaded file is played, an unloaded one is
                // streamed in STREAM mode and otherwise queued for download. Items that are
                // unavailable, or neither stream, local nor remote, get no action.
                if (item.isRemote())
                {
                    if (audioCache != null)
                    {
                        String uri = item.getUri();
                        if (audioCache.isLoaded(uri))
                        {
                            i = new Intent("com.stream.alquran.audio.action.PLAY",
                                               null, 
                                               getApplicationContext(),
                                               AudioService.class);
                            i.putExtra("com.stream.alquran.extra.TRACK_INDEX", 
                                        currentTrack);
                            i.putExtra("com.stream.alquran.extra.PLAYER_TYPE",
                                        externalPlayerType);
                            int seekPosition = getSeekPosition();
                            i.putExtra("com.stream.alquran.extra.SEEK_TO",
                                        seekPosition);
                            audioCache.putInt(item.getUri(), seekPosition);
                            // STREAMING is shown only if the service's current item is this file
                            // and it is streaming; otherwise PLAYING.
                            if (audioService != null)
                            {
                                AudioItem currentItem = audioService.getCurrentItem();
                                if (isCurrentFile(currentItem.getUri()) && 
                                         audioService.isStreaming())
                                {
                                    showState(CacheState.STREAMING);
                                }
                                else
                                {
                                    showState(CacheState.PLAYING);
                                }
                            }
                            else
                            {
                                showState(CacheState.PLAYING);
                            }
            
                            startAudioService(i);
                        }
                        else if (mode == PlayMode.STREAM)
                        {
                            // Unloaded file in STREAM mode: it is played from the network, and the
                            // label reads PLAYING only when the service is already playing this
                            // file from a local copy.
                            i = new Intent("com.stream.alquran.audio.action.PLAY",
                                               null, 
                                               getApplicationContext(),
                                               AudioService.class);
                            i.putExtra("com.stream.alquran.extra.TRACK_INDEX", 
                                        currentTrack);
                            i.putExtra("com.stream.alquran.extra.PLAYER_TYPE",
                                        externalPlayerType);
                            int seekPosition = getSeekPosition();
                            i.putExtra("com.stream.alquran.extra.SEEK_TO",
                                        seekPosition);
                            audioCache.putInt(item.getUri(), seekPosition);
                            if (audioService != null)
                            {
                                AudioItem currentItem = audioService.getCurrentItem();
                                if (isCurrentFile(currentItem.getUri()) && 
                                         audioService.isPlayingLocalFile())
            {
                showState(CacheState.PLAYING);
                                }
                                else
                                {
                                    showState(CacheState.STREAMING);
                                }
                            }
                            else
                            {
                                showState(CacheState.STREAMING);
                            }
            
                            startAudioService(i);
                        }
                        else if (canDownload(item.getUri()))
                        {
                            // Any other mode downloads, but only when canDownload allows it, that
                            // is when the file is not queued, downloading, downloaded or playing.
                            String request = item.getUri();
                            if ((request != null) && (request.length() > 0))
                            {
                                // Without external storage no download is attempted and a toast
                                // explains why.
                                if (StorageChecker.isExternalStorageAvailable())
                                {
                                    int seekPosition = getSeekPosition();
                                    audioCache.putInt(item.getUri(), seekPosition);
                                    // Same download arguments as the Download and play context
                                    // item; a false result means nothing was queued, and a toast
                                    // says so.
                                    boolean queueStarted = 
                                        audioCache.download(request, 
                                                            false,
                                                            true);
                                    if (!queueStarted)
                                    {
                                        Toast.makeText(this,  
                                                 R.string.error_unable_to_start_download,
                                                 Toast.LENGTH_LONG).show();
                                    }
                                }
                                else
                                {
                                    Toast.makeText(this,  
                                                   R.string.error_external_storage_not_available,
                                                   Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    else
                    {
                        // Remote items cannot be played or fetched here while no cache is bound.
                        Toast.makeText(this,  
                                       R.string.error_unable_to_access_cache,
                                       Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Updates the play and pause buttons.
     */
    void updateButtons(boolean isPlaying)
    {
        // Exactly one of play and pause is visible, and a tap anywhere on the container runs the
        // matching listener: pause while playing, play otherwise.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (buttonsLayout == null)
        {
            buttonsLayout = findViewById(R.id.buttons);
        }
        
        if (buttonsLayout != null)
        {
            View.OnClickListener listener = isPlaying ? pauseClickListener : playClickListener;
            buttonsLayout.setOnClickListener(listener);
        }

        if (playButton != null)
        {
            int visibility = isPlaying ? View.GONE : View.VISIBLE;
            playButton.setVisibility(visibility);
        }
        if (pauseButton != null)
        {
            int visibility = isPlaying ? View.VISIBLE : View.GONE;
            pauseButton.setVisibility(visibility);
        }
    }

    /**
     * Returns true if the given URI can be downloaded.
     */
    private boolean canDownload(String uri)
    {
        // True only with a bound cache and a state other than QUEUED, DOWNLOADING, DOWNLOADED or
        // PLAYING; for example NONE, CANCELLED or ERROR allow a download.
        boolean result = false;
            
        if (audioCache != null)
        {
            CacheState state = audioCache.loadItem(uri);
            if ((state != CacheState.QUEUED) && (state != CacheState.DOWNLOADING) &&  
                (state != CacheState.DOWNLOADED) && (state != CacheState.PLAYING))
            {
                result = true;
            }
        }

        return result;
    }

    /**
     * Returns true if the player is currently playing a song from this playlist
     * or paused in the middle of a song.
     */
    private boolean isPlayerActive()
    {
        // True when the service holds this same playlist, whatever track it is on and whether or
        // not it plays.
        boolean result = ((audioService != null) && (playlist != null) &&
                          (playlist.isSamePlaylist(audioService.getPlaylist())));
        return result;
    }

    /**
     * Returns whether the given URI is current being downloaded.
     */
    private boolean isQueued(String uri)
    {
        // True for QUEUED or DOWNLOADING; always false without a bound cache.
        boolean result = false;
        if (audioCache != null)
        {
            CacheState state = audioCache.loadItem(uri);
            if ((state == CacheState.QUEUED) || (state == CacheState.DOWNLOADING))
            {
                result = true;
            }
        }

        return result;
    }

    /**
     * Returns whether the player is currently playing the indicated track 
     * from the playlist.
     */
    private boolean isCurrentTrackPlaying()
    {
        // Compares only playlist and track index, so it is also true while the service is paused
        // or stopped on this track; callers test isPlaying or isPaused where that matters.
        boolean result = ((audioService != null) && (playlist != null) &&
                          (playlist.isSamePlaylist(audioService.getPlaylist())) &&
                          (audioService.getTrackIndex() == currentTrack));
        return result;
    }

    /**
     * Indicates whether the given URI equals the one associated with the
     * current track from the playlist.
     */
    final boolean isCurrentFile(String uri)
    {
        // Null and empty URIs never match, so the empty string getCurrentUri returns without a
        // track cannot match an empty extra.
        boolean result = ((uri != null) && (uri.length() > 0) && 
                          uri.equals(getCurrentUri()));
        return result;
    }

    /**
     * If the player is currently playing the indicated track from the 
     * playlist, pause the player.
     */
    final void pausePlayback()
    {
        // Pauses only when the service is on this playlist and this track; a service playing
        // another track is left alone.
        if ((audioService != null) && (playlist != null))
        {
            boolean isPlayerActive = ((playlist.isSamePlaylist(audioService.getPlaylist())) &&
                                      (audioService.getTrackIndex() == currentTrack));
            if (isPlayerActive)
            {
                // Take care of updating the file's status for the times when 
                // the user clicks Pause when the player is still in the 
                // buffering state.
                if (audioCache != null)
                {
                    audioCache.setItem(getCurrentUri(), CacheState.PAUSED);
                }
                
                Intent i = new Intent("com.stream.alquran.audio.action.PAUSE",
                                      null, 
                                      getApplicationContext(),
                                      AudioService.class);
                // PAUSE is delivered as a service start command rather than through the bound
                // reference.
                startService(i);
            }
        }
    }

    /**
     * Shows the given message within the status TextView.
     */
    final void setStatusText(String message)
    {
        // Looked up on demand since onStop clears the field; with no such view the call changes
        // nothing.
        if (statusText == null)
        {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null)
        {
            statusText.setText(message);
        }
    }
 
    /**
     * Returns the current playback position.
     */
    private int getSeekPosition()
    {
        // Seek bar progress in milliseconds, or 0 when the bar view is missing.
        int result = 0;

        if (getSeekBar() != null)
        {
            result = seekBar.getProgress();
        }

        return result;
    }

    /**
     * Updates the status label to include the cache status of the given URI.
     */
    final void updateCacheStatus(String uri)
    { 
        // With no bound cache the label is left as it was.
        if (audioCache != null)
        {
            CacheState state = audioCache.loadItem(uri);
            showState(state);
        }
    }

    /**
     * Returns the URI for the current playlist and track.
     */
    final String getCurrentUri()
    {
        // Returns an empty string, never null, when there is no playlist or no item at
        // currentTrack.
        String result = "";

        if (playlist != null)
        {
            AudioItem item = playlist.getItem(currentTrack);
            result = (item != null) ? item.getUri() : "";
        }

        return result;
    }

    /**
     * Shows the saved playback position of the given URI.
     */
    final void updateSeekFromCache(String uri)
    {
        // The saved position is the cache's int for this URI, written by startPlayback, the
        // position broadcasts and rewind; nothing changes while no cache is bound.
        if (audioCache != null)
        {
            int seekPosition = audioCache.getInt(uri);
            // Only a positive saved position is shown. 0 resets the bar, unless the service
            // holds this track.
            if (seekPosition > 0)
            {
                if (getSeekBar() != null)
                {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.formatMillis(seekPosition));
                }
            }
            else if (!isCurrentTrackPlaying())
            {
                resetSeekBar();
                setCurrentTime("0:00");
            }
        }
    }

    /**
     * Hides the <em>Go to Current Track</em> menu item if it is not needed.
     */
    final void updateGotoItem()
    {
        // Nothing to do until onCreateOptionsMenu has found the item.
        if (gotoCurrentTrackItem != null)
        {
            boolean wasVisible = gotoCurrentTrackItem.isVisible();
            
            // Shown when a service is bound and holds this playlist, a track is shown, and that
            // track is not the playlist's current one; e.g. shown track 5 while the playlist's
            // current index is 3 makes it visible.
            boolean show = ((audioService != null) &&
                            (currentTrack != -1) && isPlayerActive() && 
                            !(((playlist != null) && 
                               (playlist.getCurrentIndex() == currentTrack))));
            
            // The menu is invalidated only on a change, so repeated calls with the same answer
            // cost nothing.
            if (wasVisible != show)
            {
                gotoCurrentTrackItem.setVisible(show);
                invalidateOptionsMenu();
            }
        }
    }

    /**
     * Shows or hides the download, cancel download and delete menu items.
     */
    final void updateDownloadControls()
    {
        boolean changed;

        // With no cache or no playlist, the else branch hides all three items.
        if ((audioCache != null) && (playlist != null))
        {
            String uri = getCurrentUri();
            AudioItem item = playlist.getItem(currentTrack);

            // A download applies only to a remote file that is not a stream and is not yet loaded
            // in the cache.
            boolean requireDownload = ((item != null) && 
                                       (item.isRemote() && !item.isStream()) && 
                                       (!audioCache.isLoaded(uri)));

            // changed records whether any item flipped, so invalidateOptionsMenu runs at most once
            // per call.
            changed = false;

            if (downloadItem != null)
            {
                boolean wasVisible = downloadItem.isVisible();
                boolean show = requireDownload && canDownload(uri);
                if (wasVisible != show)
                {
                    downloadItem.setVisible(show);
                    changed = true;
                }
            }
            if (cancelDownloadItem != null)
            {
                boolean wasVisible = cancelDownloadItem.isVisible();
                // Here the cancel item needs the DOWNLOADING state; onPrepareOptionsMenu uses
                // isQueued, which also accepts QUEUED.
                boolean show = requireDownload && 
                               ((audioCache != null) && 
                                (audioCache.loadItem(uri) == CacheState.DOWNLOADING));
                if (wasVisible != show)
                {
                    cancelDownloadItem.setVisible(show);
                    changed = true;
                }
            }
            if (deleteItem != null)
            {
                boolean wasVisible = deleteItem.isVisible();
                // Delete applies to a remote non-stream file that the cache has loaded, the
                // reverse of requireDownload's cache test.
                boolean show = (item != null) && item.isRemote() && !item.isStream() && audioCache.isLoaded(uri);
                if (wasVisible != show)
                {
                    deleteItem.setVisible(show);
                    changed = true;
                }
            }
        }
        else
        {
            changed = false;

            if ((downloadItem != null) && downloadItem.isVisible())
            {
                downloadItem.setVisible(false);
                changed = true;
            }
            if ((cancelDownloadItem != null) && cancelDownloadItem.isVisible())
            {
                cancelDownloadItem.setVisible(false);
                changed = true;
            }
            if ((deleteItem != null) && deleteItem.isVisible())
            {
                deleteItem.setVisible(false);
                changed = true;
            }
        }

        if (changed)
        {
            invalidateOptionsMenu();
        }
    }

    /**
     * Sets the label showing the total track time.
     */
    private void setTotalTime(String formattedTime)
    {
        // Label found on first use; a missing view makes this a no-op.
        if (totalTimeText == null)
        {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null)
        {
            totalTimeText.setText(formattedTime);
        }
    }

    /**
     * Sets the current playing time label.
     */
    final void setCurrentTime(String formattedTime)
    {
        // Looked up on demand because onStop leaves it for reuse only while the view exists;
        // positions arrive preformatted, and resets pass 0:00.
        if (currentTimeText == null)
        {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null)
        {
            currentTimeText.setText(formattedTime);
        }
    }

    /**
     * Resets the seek bar and remaining time text to the beginning positions.
     */
    final void resetSeekBar() 
    {
        // Moves the bar to 0 and the time label to 0:00 without touching the bar's max or the
        // position saved in the cache.
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    /**
     * Updates the seek bar and position the current playlist at the current
     * position within the indicated track.
     */
    final void updateSeekBar()
    {
        // The bar is looked up again on every call, since onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        // Without a bound service nothing changes, not even the buttons.
        if ((seekBar != null) && (audioService != null))
        {
            boolean isPlayerActive = ((playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) &&
                                      (audioService.getTrackIndex() == currentTrack));

            // Live values are used only when the service is prepared and on this playlist and
            // track; its duration and position are in milliseconds, matching the bar.
            if (audioService.isPrepared() && isPlayerActive)
            {
                seekBar.setMax(audioService.getDuration());

                int progress = audioService.getPosition();
                if (progress > 0)
                {
                    seekBar.setProgress(progress);
                    String formattedTime = TimeFormatter.formatMillis(progress);
                    setCurrentTime(formattedTime);
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                int length = audioService.getDuration();
                if (length > 0)
                {
                    setTotalTime(TimeFormatter.formatMillis(length));
                }
                else
                {
                    setTotalTime("0:00");
                }

                // While playing, progressUpdater is posted to run once after 1000 ms; onDestroy
                // removes it.
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else
            {
                // Display the saved seek position for the current track
                AudioItem item = ((playlist != null) ? 
                                  playlist.getItem(currentTrack) : null);
                // Otherwise the bar shows the position saved for the shown track, or 0 when none
                // is saved or no cache is bound.
                if ((audioCache != null) && (item != null))
                {
                    int seekPosition = audioCache.getInt(item.getUri());
                    if (seekPosition > 0)
                    {
                        seekBar.setProgress(seekPosition);
                        String timeString = TimeFormatter.formatMillis(seekPosition);
                        setCurrentTime(timeString);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
            }

            // A new listener built with this activity replaces the previous one on each call.
            seekBar.setOnSeekBarChangeListener(new EpisodeSeekBarListener2(this));

            // The pause button shows only when the service is playing this very track.
            final boolean isProgressVisible = 
                (audioService.isPlaying() && isPlayerActive);
            boolean isPlaying = isProgressVisible;
            updateButtons(isPlaying);
        }
    }

    /**
     * Starts the blinking task on the current time label.
     */
    final void stopLoading()
    {
        // Starts the blink task so the current time label blinks; called when playback is paused.
        if (blinkTask != null)
        {
            blinkTask.start();
        }
    }

    /**
     * Stops the blinking task and shows the current time label.
     */
    final void startLoading()
    {
        // Stops the blink task and makes the time label visible again; does nothing if the label
        // view has not been looked up yet.
        if ((blinkTask != null) && (currentTimeText != null))
        {
            blinkTask.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }
 
    @Override
    public void onBackPressed() 
    {
        // Runs the hook, then always finishes this page.
        ActivityHooks.onBackPressed(this);
        finish();
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item)
    {
        // Ids 11 to 19 are the ones onCreateContextMenu adds; any other id goes to the superclass.
        boolean result = true;
        Intent i;

        switch (item.getItemId())
        {
            case 11:  // Download and play
                {
                    // With the cache bound the download is requested directly; otherwise a
                    // DOWNLOAD intent carrying FROM_URI and AUTOPLAY true starts the cache
                    // service.
                    if (audioCache != null)
                    {
                        String request = getCurrentUri();
                        audioCache.download(request, false, true);
                    }
                    else
                    {
                        i = new Intent("com.stream.alquran.AudioCache.action.DOWNLOAD",
                                           null, 
                                           getApplicationContext(),
                                           AudioCacheService.class);
                        i.putExtra("com.stream.alquran.extra.FROM_URI", 
                                   getCurrentUri());
                        i.putExtra("com.stream.alquran.extra.AUTOPLAY", true);
                        startService(i);
                    }
                }
                break;

            case 12:  // Download
                {
                    // Same as item 11 but without autoplay: the third download argument and the
                    // AUTOPLAY extra are false.
                    if (audioCache != null)
                    {
                        String request = getCurrentUri();
                        audioCache.download(request, false, false);
                    }
                    else
                    {
                        i = new Intent("com.stream.alquran.AudioCache.action.DOWNLOAD",
                                           null, 
                                           getApplicationContext(), 
                                           AudioCacheService.class);
                        i.putExtra("com.stream.alquran.extra.FROM_URI", 
                                   getCurrentUri());
                        i.putExtra("com.stream.alquran.extra.AUTOPLAY", false);
                        startService(i);
                    }
                }
                break;

            case 13:  // Cancel Download
                {
                    // Cancel needs the bound cache; without one nothing is sent.
                    if (audioCache != null)
                    {
                        audioCache.cancelDownload(getCurrentUri());
                    }
                }
                break;

            case 14:
                // Stream
                startPlayback(PlayMode.STREAM);
                break;

            case 15:
                // Play
                startPlayback(playerMode);
                // Play uses the preferred mode read from preferences in onStart, while item 14
                // always streams.
                break;

            case 16:
                // Pause
                {
                    // pausePlayback repeats this check before sending PAUSE.
                    if (isCurrentTrackPlaying())
                    {
                        pausePlayback();
                    }
                }
                break;

            case 17:
                // Stop
                {
                    // STOP is sent if the service holds this playlist, whatever track it is on.
                    if (isPlayerActive())
                    {
                        i = new Intent("com.stream.alquran.audio.action.STOP", 
                                       null, 
                                       getApplicationContext(),
                                       AudioService.class);
                        startService(i);
                    }
                }
                break;

            case 18:
                // Rewind
                if (isPlayerActive())
                {
                    // The service seeks to 0 and the cache saves 0 for the playlist's current
                    // item; the bar is reset only when the shown track is the one the service
                    // holds.
                    audioService.seekTo(0);
                    
                    if ((audioCache != null) && (playlist != null))
                    {
                        AudioItem aItem = playlist.getCurrentItem();
                        if (aItem != null)
                        {
                            audioCache.putInt(aItem.getUri(), 0);
                        }
                    }
                    
                    if (getSeekBar() != null)
                    {
		        if (isCurrentTrackPlaying())
		        {
                            seekBar.setProgress(0);
		            setCurrentTime("0:00");
                        }
                   }
                }
                break;

            case 19:
                // Delete goes straight to the bound cache, or else through a DELETE intent naming
                // the current URI.
                if (audioCache != null)
                {
                    audioCache.deleteFile(getCurrentUri());
                }
                else
                {
                    i = new Intent("com.stream.alquran.AudioCache.action.DELETE",
                                       null, 
                                       getApplicationContext(), 
                                       AudioCacheService.class);
                    i.putExtra("com.stream.alquran.extra.FROM_URI", 
                               getCurrentUri());
                    startService(i);
                }
                break;

            default:
                result = super.onContextItemSelected(item);
                break;
        }

        return result;
    }

    /**
     * Adds context menu items to the context menu for the play and pause
     * buttons.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, 
                                    View v, 
                                    ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        // A null menu ends the method right after the superclass call.
        if (menu == null)
        {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        // Without a bound cache or a playlist the menu has only its header.
        if ((audioCache != null) && (playlist != null))
        {
            AudioItem item = playlist.getItem(currentTrack);
            // A remote non-stream file not yet loaded offers download, cancel and stream items;
            // any other file offers play, pause and stop.
            boolean requireDownload = (item != null) &&
                item.isRemote() && !item.isStream() && !audioCache.isLoaded(getCurrentUri());
            if (requireDownload)
            {
                // Download items need both the static allowDownloads switch and canDownload.
                if (allowDownloads && canDownload(getCurrentUri()))
                {
                    addMenuItem(menu, 
                                11,
                                R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu,
                                12, 
                                R.string.audio_context_menu_download);
                }
                // Cancel is offered for QUEUED as well as DOWNLOADING.
                if (isQueued(getCurrentUri()))
                {
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }
                
                // Stream is offered unless the file is already streaming, downloading, downloaded,
                // playing or paused.
                boolean isDownloadable = true;
                
                String uri = getCurrentUri();
                if (audioCache != null)
                {
                    CacheState state = audioCache.loadItem(uri);
                    isDownloadable = ((state != CacheState.STREAMING) && 
                                      (state != CacheState.DOWNLOADING) &&
                                      (state != CacheState.DOWNLOADED) && 
                                      (state != CacheState.PLAYING) &&
                                      (state != CacheState.PAUSED));
                }
                
                if (isDownloadable)
                {
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }
                
                // isCurrentTrackPlaying is false without a service, so the isPlaying and isPaused
                // calls after it only run with a bound service.
                if (isCurrentTrackPlaying() && (audioService.isPlaying()))
                {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }

                if (isCurrentTrackPlaying() && 
                    (audioService.isPlaying() || audioService.isPaused()))
                {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }
            else if (audioService != null)
            {
                if (!isCurrentTrackPlaying() || (!audioService.isPlaying()))
                {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
                if (isCurrentTrackPlaying() && audioService.isPlaying())
                {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
                {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }
            else
            {
                // Here audioService is null, so isCurrentTrackPlaying is false, the left operand
                // is true and Play is always added without evaluating isPlaying.
                if (!isCurrentTrackPlaying() || (!audioService.isPlaying()))
                {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
            }

            // Rewind is offered only when the bar shows a position past 0; the field is null
            // before its first lookup.
            if ((seekBar != null) && (seekBar.getProgress() > 0))
            {
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }
            // Delete is offered whenever the cache has loaded the current file, after either
            // branch above.
            if (audioCache.isLoaded(getCurrentUri()))
            {
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        } // Done checking playlist
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog result;

        // Dialog id 0 is the about dialog; other ids go to the superclass.
        switch (id)
        {
            case 0:
                result = AboutDialog.createAboutDialog(this);
                break;

            default:
                result = super.onCreateDialog(id);
                break;
        }

        return result;
    }

    /**
     * Process options menu requests.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The item references are kept so updateGotoItem, updateDownloadControls and
        // onPrepareOptionsMenu can change their visibility later.
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // With showShareMenu false the share item is removed; when true, its action provider gets
        // a text/plain send intent built from the shown track.
        if (showShareMenu)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                ShareActionProvider actionProvider = (ShareActionProvider) shareItem.getActionProvider();
                if (actionProvider != null)
                {
                    actionProvider.setShareHistoryFileName("share_history.xml");

                    String podcastTitle = "";
                    String activityTitle = getTitle().toString();
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(currentTrack);
                        if (item != null)
                        {
                            podcastTitle = item.getTitle();
                            String artist = item.getArtist();
                            String album = item.getAlbum();
                            String date = item.getDate();

                            boolean hasArtist, hasAlbum, hasDate;
                            hasArtist = ((artist != null) && (artist.length() > 0));
                            hasAlbum = ((album != null) && (album.length() > 0));
                            hasDate = ((date != null) && (date.length() > 0));
                            // Share text has the form "Title (Artist, Album) uri" when artist
                            // and album are present. With no playlist, the activity title is
                            // used instead.
                            if (hasArtist || hasAlbum || hasDate)
                            {
                                // The parenthesis holds whichever of artist, album and date exist;
                                // a date that fails to parse adds nothing.
                                podcastTitle += " (";
                                if (hasArtist)
                                {
                                    podcastTitle += artist;
                                    if (hasAlbum)
                                    {
                                        podcastTitle += ", " + album;
                                    }
                                    if (hasDate)
                                    {
                                        Date d = DateParser.parse(date);
                                        if (d != null)
                                        {
                                            podcastTitle += ", " + DateUtils.formatDateTime(Podcast12514_Episode.this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                        }
                                    }
                                }
                                else if (hasAlbum)
                                {
                                    podcastTitle += album;
                                    if (hasDate)
                                    {
                                        Date d = DateParser.parse(date);
                                        if (d != null)
                                        {
                                            podcastTitle += ", " + DateUtils.formatDateTime(Podcast12514_Episode.this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                        }
                                    }
                                }
                                if (hasDate)
                                {
                                    Date d = DateParser.parse(date);
                                    if (d != null)
                                    {
                                        podcastTitle += DateUtils.formatDateTime(Podcast12514_Episode.this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                                podcastTitle += ")";
                            }

                            // The file URI follows after a space.
                            podcastTitle += " ";
                            podcastTitle += item.getUri();
                        }
                    }
                    else
                    {
                        podcastTitle = activityTitle;
                    }
                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    // The shared text is the listening_to string with the built title as its
                    // argument.
                    sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, podcastTitle));
                    actionProvider.setShareIntent(sendIntent);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        ActionBarHelper.addCommonItems(inflater, menu, true);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() 
    {
        // Stops the blink task and removes any pending progressUpdater so neither runs after the
        // page is gone.
        ActivityHooks.onDestroy(this);
        super.onDestroy();

        if (blinkTask != null)
        {
            blinkTask.stop();
        }
        if (getSeekBar() != null)
        {
            seekBar.removeCallbacks(progressUpdater);
        }

        // Drops the background image drawables and the reference so they are released with the
        // page.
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
        if (intent == null)
        {
            return;
        }

        // setIntent makes later getIntent calls, such as the one in onStart, see this intent.
        setIntent(intent);

        // A current playlist from the manager replaces the held one; a null result keeps the old
        // one.
        Playlist currentPlaylist = Podcast12514_PlaylistManager.getCurrentPlaylist();
        if (currentPlaylist != null)
        {
            playlist = currentPlaylist;
        }

        // -1 means no index was sent, and the shown track stays.
        int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
        if (trackIndex != -1)
        {
            playTrack(trackIndex);
        }
    }

    /**
     * Handles option items.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Download, cancel, stop, rewind and delete behave as the matching context menu items.
        boolean result = true;
        Intent i;

        switch (item.getItemId()) 
        {
            case R.id.preferences:
                startActivity(new Intent(Podcast12514_Episode.this, PodcastPreferences.class));
                break;
                
            case R.id.download:
                {
                    if (audioCache != null)
                    {
                        String request = getCurrentUri();
                        audioCache.download(request, false, false);
                    }
                    else
                    {
                        i = new Intent("com.stream.alquran.AudioCache.action.DOWNLOAD",
                                           null, 
                                           getApplicationContext(), 
                                           AudioCacheService.class);
                        i.putExtra("com.stream.alquran.extra.FROM_URI", 
                                   getCurrentUri());
                        i.putExtra("com.stream.alquran.extra.AUTOPLAY", false);
                        startService(i);
                    }
                }
                break;
                
            case R.id.cancel_download:
                {
                    if (audioCache != null)
                    {
                        audioCache.cancelDownload(getCurrentUri());
                    }
                }
                break;
                
            case R.id.goto_current_track:
                // Current track
                if (playlist != null)
                {
                    // Go to Current Track shows the playlist's current index; -1 means nothing is
                    // current, and a toast says so.
                    int currentPlayingIndex = playlist.getCurrentIndex();
                    if (currentPlayingIndex != -1)
                    {
                        playTrack(currentPlayingIndex);
                    }
                    else
                    {
                        Toast.makeText(this, R.string.no_current_track,
                                       Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist,
                                   Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.stop:
                // Stop
                if (isPlayerActive())
                {
                    i = new Intent("com.stream.alquran.audio.action.STOP", 
                                       null, 
                                       getApplicationContext(), 
                                       AudioService.class);
                    startService(i);
                }
                break;

            case R.id.rewind:
                // Rewind
                if (isPlayerActive())
                {
                    audioService.seekTo(0);
                    
                    if ((audioCache != null) && (playlist != null))
                    {
                        AudioItem aItem = playlist.getCurrentItem();
                        if (aItem != null)
                        {
                            audioCache.putInt(aItem.getUri(), 0);
                        }
                    }
                    
                    if (getSeekBar() != null)
                    {
		        if (isCurrentTrackPlaying())
		        {
                            seekBar.setProgress(0);
		            setCurrentTime("0:00");
                        }
                    }
                }
                break;

            case R.id.delete:
                // Delete
                {
                    if (audioCache != null)
                    {
                        audioCache.deleteFile(getCurrentUri());
                    }
                    else
                    {
                        i = new Intent("com.stream.alquran.AudioCache.action.DELETE",
                                           null, 
                                           getApplicationContext(), 
                                           AudioCacheService.class);
                        i.putExtra("com.stream.alquran.extra.FROM_URI", 
                                   getCurrentUri());
                        startService(i);
                    }
                }
                break;

            default:
                // Unhandled ids go to ActionBarHelper, then to the superclass; the result is false
                // only if both decline.
                if (!ActionBarHelper.handleMenuItem(this, item) &&
                    !super.onOptionsItemSelected(item))
                {
                    result = false;
                }
                break;
        }

        return result;
    }

    @Override
    protected void onPause()
    {
        ActivityHooks.onPause(this);
        super.onPause();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) 
    {
        // The local currentTrack is the playlist's current index and hides the field, so
        // this.currentTrack is the shown track; the item appears when they differ, the service
        // holds this playlist and the index is not -1.
        if (gotoCurrentTrackItem != null)
        {
            if ((playlist != null) && (audioService != null))
            {
                boolean isActive = (playlist.isSamePlaylist(audioService.getPlaylist()));
                int currentTrack = playlist.getCurrentIndex();
                boolean show = ((isActive) && (currentTrack != -1) &&
                                (currentTrack != this.currentTrack));
                gotoCurrentTrackItem.setVisible(show);
            }
            else
            {
                gotoCurrentTrackItem.setVisible(false);
            }
        }

        // Download items are shown only with allowDownloads, a bound cache and a playlist;
        // otherwise all three are hidden.
        if (allowDownloads && (audioCache != null) && (playlist != null))
        {
            String uri = getCurrentUri();
            AudioItem item = playlist.getItem(currentTrack);
            
            boolean requireDownload = ((item != null) && 
                                       (item.isRemote() && !item.isStream()) && 
                                       (!audioCache.isLoaded(uri)));
            
            if (downloadItem != null)
            {
                downloadItem.setVisible(requireDownload && canDownload(uri));
            }
            if (cancelDownloadItem != null)
            {
                cancelDownloadItem.setVisible(requireDownload && isQueued(uri));
            }
            if (deleteItem != null)
            {
                deleteItem.setVisible((item != null) && item.isRemote() && !item.isStream() && audioCache.isLoaded(uri));
            }
        }
        else
        {
            if (downloadItem != null)
            {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null)
            {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null)
            {
                deleteItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    } 

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);

        // Restoring the state of the GUI in onCreate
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
        final Object result = super.onRetainNonConfigurationInstance();
        return result;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The Track key is read back in onCreate to restore the shown track.
        outState.putInt("Track", currentTrack);
    }

    /**
     * Reconnects to the audio and cache services.
     */
    @Override
    protected void onStart() 
    {
        super.onStart();
        ActivityHooks.onStart(this);

	// A playlist is fetched from the manager only when none is held yet.
	if (playlist == null)
	{
	    playlist = Podcast12514_PlaylistManager.getCurrentPlaylist();

	    playlist = Podcast12514_PlaylistManager.getCurrentPlaylist();
                    Playlist newPlaylist = playlist;
                    if (newPlaylist != null)
                    {
                        playlist = newPlaylist;
                    }
	}

        if (playlist != null)
        {
            // A restored or already shown track is displayed again; otherwise TRACK_INDEX from the
            // launching intent picks it, and -1 shows nothing.
            if (currentTrack != -1)
            {
                playTrack(currentTrack);
            }
            else
            {
                Intent i = this.getIntent();
                if (i != null)
                {
                    int trackIndex = i.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1)
                    {
                        playTrack(trackIndex);
                    }
                }
            }
        }

        // The preferred play mode is read on every start, so a change made in preferences applies
        // on return.
        playerMode = PodcastPreferences.getPlayMode(this);

        // Binding is requested only when neither bound nor already binding; onStop resets both
        // flags.
        if (!audioServiceBound && !audioServiceBinding)
        {
            audioServiceBinding = true;

            Intent i = new Intent("com.stream.alquran.audio.action.START", 
                                  null, 
                                  getApplicationContext(), 
                                  AudioService.class);
            // Player type 2 matches the type startPlayback sends and AudioServiceReceiver checks.
            i.putExtra("com.stream.alquran.extra.PLAYER_TYPE", 2);

            bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound && !cacheServiceBinding)
        {
            cacheServiceBinding = true;

            Intent i = new Intent("com.stream.alquran.AudioCache.action.START", 
                                  null, 
                                  getApplicationContext(), 
                                  AudioCacheService.class);
            bindService(i, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register to receive notifications from the audio service
        if (audioServiceReceiver == null)
        {
            // Each receiver is created and registered only if onStop has cleared it, so it is
            // registered once per start.
            IntentFilter filter = new IntentFilter("com.stream.alquran.broadcast.STATE_CHANGED");
            filter.addAction("com.stream.alquran.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.stream.alquran.broadcast.POSITION_CHANGED");
            filter.addAction("com.stream.alquran.broadcast.TRACK_CHANGED");
            filter.addAction("com.stream.alquran.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new Podcast12514_Episode$AudioServiceReceiver(this);
            if (audioServiceReceiver != null)
            {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Register to receive notifications from the file downloader
        if (fileDownloaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.stream.alquran.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.stream.alquran.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.stream.alquran.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.stream.alquran.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new Podcast12514_Episode$FileDownloaderReceiver(this);
            if (fileDownloaderReceiver != null)
            {
                registerReceiver(fileDownloaderReceiver, filter);
            }
        }

        // Register to receive notifications from the audio cache
        if (cacheReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.stream.alquran.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.stream.alquran.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.stream.alquran.AudioCache.broadcast.LOADED");
            filter.addAction("com.stream.alquran.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.stream.alquran.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.stream.alquran.AudioCache.broadcast.DELETED");
            filter.addAction("com.stream.alquran.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.stream.alquran.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new Podcast12514_Episode$AudioCacheServiceReceiver(this);
            if (cacheReceiver != null)
            {
                registerReceiver(cacheReceiver, filter);
            }
        }

        // Shows the service's live position when it is bound; while audioService is null,
        // updateSeekBar changes nothing.
        updateSeekBar();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // The cache is saved as Podcast12514_cache.dat, the name AudioCacheServiceReceiver waits
        // for in LOADED broadcasts; without a bound cache a SAVE_CACHE intent asks the service to
        // save it.
        if (audioCache != null)
        {
            audioCache.saveCache("Podcast12514_cache.dat");
        }
        else
        {
            Intent i = new Intent("com.stream.alquran.AudioCache.action.SAVE_CACHE", null, 
                                  getApplicationContext(), AudioCacheService.class);
            i.putExtra("com.stream.alquran.extra.FILENAME", "Podcast12514_cache.dat");
            startService(i);
        }

        if (audioServiceBound)
        {
            // Disconnect from the media streaming service, but don't stop it
            // since the user may want it to continue to run.
            unbindService(audioConnection);
            audioServiceBound = false;

            // Reset the binding flags so that the application can rebind.
            audioServiceBinding = false;

            // Clearing the reference makes every null check in the page and the receivers treat
            // the service as gone until the next bind.
            audioService = null;
        }
        
        if (cacheServiceBound)
        {
            unbindService(cacheConnection);
            cacheServiceBound = false;

            // Reset the binding flags so that the application can rebind.
            cacheServiceBinding = false;
            
            // Same for the cache: download items hide and cache reads are skipped until it is
            // bound again.
            audioCache = null;
        }

        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (fileDownloaderReceiver != null)
        {
            // Stop receiving messages about file download progress
            unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if (cacheReceiver != null)
        {
            // Stop receiving messages from the audio cache
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Cleared so both views are looked up again after the next start.
        statusText = null;
        seekBar = null;

        ActivityHooks.onStop(this);
    }

    /**
     * Connection to the audio service.
     */ 
    private ServiceConnection audioConnection = new EpisodeServiceConnection(this); 

    /**
     * Class for connecting to the song caching service and interacting with it.
     */
    private ServiceConnection cacheConnection = new EpisodeCacheConnection(this); 

    /**
     * Runnable that updateSeekBar posts once, 1000 ms after it sees the service playing; onDestroy
     * removes it from the seek bar.
     */
    Runnable progressUpdater = new EpisodeProgressTicker(this);

    /**
     * Task that makes the current time label blink.
     */
    private RepeatingTask blinkTask = new RepeatingTask(new EpisodeBlinker(this));

    /**
     * Listener that processes events for the play button. 
     */
    private class EpisodeDownloadClickListener 
    implements View.OnClickListener 
    {
        /**
         * Play button handler: streams and local files go through startPlayback in STREAM mode
         * after the seek position is saved; remote files play when loaded and are downloaded
         * without autoplay when not, whatever the play mode; any other available file is played
         * directly with the PLAYING label.
         */
        public void onClick(View v)
        {
            Intent i;
            // Player type 2, as everywhere else on this page.
            int externalPlayerType = 2;

            if (playlist != null)
            {
                AudioItem item = playlist.getItem(currentTrack);
                if (item != null)
                {
                    boolean isStreamingMediaFile = (item.isStream() || 
                                                    item.isLocal());
                    if (isStreamingMediaFile)
                    {
                        i = new Intent("com.stream.alquran.audio.action.PLAY",
                                           null, 
                                           v.getContext(),
                                           AudioService.class);
                        i.putExtra("com.stream.alquran.extra.TRACK_INDEX", 
                                    currentTrack);
                        i.putExtra("com.stream.alquran.extra.PLAYER_TYPE",
                                    externalPlayerType);
                        int seekPosition = getSeekPosition();
                        i.putExtra("com.stream.alquran.extra.SEEK_TO",
                                    seekPosition);
                        if (audioCache != null)
                        {
                            audioCache.putInt(item.getUri(), seekPosition);
                        }
                        startPlayback(PlayMode.STREAM);
                    }
                    else if (!item.isUnavailable())
                    {
                        if (item.isRemote())
                        {
                            if (audioCache != null)
                            {
                                String uri = item.getUri();
                                
                                
                                // A loaded file uses the same status choice as startPlayback:
                                // STREAMING only if the service is streaming this file.
                                if (audioCache.isLoaded(uri))
                                {
                                    
                                    // Item is already cached
                                    i = new Intent("com.stream.alquran.audio.action.PLAY",
                                                       null, 
                                                       v.getContext(),
                                                       AudioService.class);
                                    i.putExtra("com.stream.alquran.extra.TRACK_INDEX", currentTrack);
                                    i.putExtra("com.stream.alquran.extra.PLAYER_TYPE", externalPlayerType);
                                    int seekPosition = getSeekPosition();
                                    i.putExtra("com.stream.alquran.extra.SEEK_TO", seekPosition);
                                    audioCache.putInt(item.getUri(), seekPosition);
                                    
                                    if (audioService != null)
                                    {
                                        AudioItem currentItem = audioService.getCurrentItem();
                                        if (isCurrentFile(currentItem.getUri()) && audioService.isStreaming())
                                        {
                                            showState(CacheState.STREAMING);
                                        }
                                        else
                                        {
                                            showState(CacheState.PLAYING);
                                        }
                                    }
                                    else
                                    {
                                        showState(CacheState.PLAYING);
                                    }
                                    
                                    startAudioService(i);
                                }
                                else
                                {
                                    String request = item.getUri();
                                    if ((request != null) && (request.length() > 0))
                                    {
                                        if (StorageChecker.isExternalStorageAvailable())
                                        {
                                            int seekPosition = getSeekPosition();
                                            audioCache.putInt(item.getUri(), seekPosition);
                                            // Download without autoplay; a false result means
                                            // nothing was queued.
                                            boolean queueStarted = audioCache.download(request, false, false);
                                            if (!queueStarted)
                                            {
                                                Toast.makeText(v.getContext(), 
                                                         R.string.error_unable_to_start_download,
                                                         Toast.LENGTH_LONG).show();
                                            }
                                        }
                                        else
                                        {
                                            Toast.makeText(v.getContext(), 
                                                           R.string.error_external_storage_not_available,
                                                           Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                            }
                            else
                            {
                                Toast.makeText(v.getContext(), 
                                               R.string.error_unable_to_access_cache,
                                               Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            // Intentional stream
                            i = new Intent("com.stream.alquran.audio.action.PLAY",
                                               null, 
                                               v.getContext(),
                                               AudioService.class);
                            i.putExtra("com.stream.alquran.extra.TRACK_INDEX", currentTrack);
                            i.putExtra("com.stream.alquran.extra.PLAYER_TYPE", externalPlayerType);
                            int seekPosition = getSeekPosition();
                            i.putExtra("com.stream.alquran.extra.SEEK_TO", seekPosition);
                            if (audioCache != null)
                            {
                                audioCache.putInt(item.getUri(), seekPosition);
                            }

                            showState(CacheState.PLAYING);

                            startAudioService(i);
                        }
                    }
                }
            }
        }

    } private EpisodeDownloadClickListener playClickListener = new EpisodeDownloadClickListener();

    /**
     * Pause button handler, assigned to pauseClickListener.
     */
    private class EpisodePlayClickListener 
    implements View.OnClickListener 
    {
        public void onClick(View v)
        {
            // PAUSE is sent only if the service holds this playlist and this track, and the cache
            // entry is marked PAUSED first.
            if ((playlist != null) && isCurrentTrackPlaying())
            {
                // Take care of updating the file's status for the times 
                // when the user clicks Pause when the player is still
                // in the buffering state.
                if (audioCache != null)
                {
                    audioCache.setItem(getCurrentUri(), CacheState.PAUSED);
                }

                Intent i = new Intent("com.stream.alquran.audio.action.PAUSE",
                                          null, 
                                          v.getContext(),
                                          AudioService.class);
                v.getContext().startService(i);
            }
        }

    } private EpisodePlayClickListener pauseClickListener = new EpisodePlayClickListener();
}
