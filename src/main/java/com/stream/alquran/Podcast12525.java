/*
 * Runs the podcast episode list screen. It builds or loads the playlist, binds it to a
 * PlaylistAdapter, and sends play, pause, download, delete, share, repeat and track-info actions
 * either to the bound AudioService and AudioCacheService or, when they are not bound, as service
 * intents. onCreate chooses between loading a saved playlist through Podcast12525_PlaylistManager
 * and building one from resource arrays. onStart binds both services and registers four receivers,
 * which call back into package-visible members such as playlist, audioService and
 * bindPlaylistAdapter, and onStop saves, unbinds and unregisters them. The playlist, the service
 * references and the track-info fields are shared by receivers, dialogs and menu handlers, all of
 * which run on the main thread.
 */
package com.stream.alquran;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.io.File;
import java.io.IOException;

/**
 * Lists the podcast's episodes and offers playback, download, ringtone
 * and share actions for them.
 */
public class Podcast12525 extends SherlockListActivity implements View.OnClickListener {
    // these widgets are needed to update the UI
    TextView currentTimeView;
    /**
     * Cleared in onStop; AudioServiceReceiver skips position updates while it is null.
     */
    SeekBar seekBar;

    // our menu item for refresh
    private MenuItem refreshMenuItem;
    
    // in onCreate, they might tell us to do a refresh right away, which we store here
    private boolean needRefreshAction;
    
    // are we currently showing the refresh indicator or do we need to waiting until it is available?
    private boolean refreshProgressShown;

    /**
     * Offset from a list row position to a playlist index. It is never changed from 0, so a row
     * and its track share an index.
     */
    private int listOffset = 0;
    
    /**
     * -1 means "not looked up yet". onCreate fills it from ActionBarHelper, and it is then passed
     * to the theme, action bar and title helpers.
     */
    int themeIndex = -1;

    // these are the static helper functions for the theme
    private static HomeAsUpHelper themeHelper = new HomeAsUpHelper();

    /**
     * Set true when a non-configuration instance is handed over, and reset in onPause.
     */
    private boolean retainingInstance;

    // list state that we save and restore
    private Parcelable listState;
    
    CacheManager playbackListener;
    /**
     * Its drawables are cleared in onDestroy before the reference is dropped.
     */
    private ImageView backgroundImage;

    // whether the playlist can be expanded from its remote source
    private boolean playlistExpandable;
    
    //
    // audio services, receivers, and tasks
    //
    AudioService audioService;
    /**
     * Null until the cache service is bound. Download, delete and play paths check it and fall
     * back to sending intents to AudioCacheService, or skip the step.
     */
    AudioCacheService audioCacheService;
    /**
     * audioCacheBound and audioCacheBinding together stop onStart from binding twice; onStop
     * clears both after unbinding.
     */
    boolean audioCacheBound;
    private boolean audioCacheBinding;
    /**
     * Each receiver is created and registered in onStart only while its field is null, and onStop
     * unregisters it and sets the field back to null, so each is registered at most once at a
     * time.
     */
    private Podcast12525$AudioServiceReceiver audioServiceReceiver;
    private Podcast12525$AudioCacheServiceReceiver audioCacheReceiver;
    private Podcast12525$SetRingtoneReceiver ringtoneReceiver;
    private Podcast12525$PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Item whose track-info dialog is pending or showing; it is kept across recreation under the
     * GettingTrackInfo key.
     */
    AudioItem trackInfoItem;
    /**
     * Metadata task started by the busy dialog; onDestroy cancels it.
     */
    Loadable trackInfoTask;
    boolean showingTrackInfo;
    /**
     * Task started when the cache file is LOADED; onStop cancels it and drops the reference.
     */
    CacheSyncTask2 cacheLoadTask;
    
    // values we need to display track info dialog
    String trackInfoTitle;
    /**
     * Like trackInfoTitle, each of these is saved to and restored from the bundle under its own
     * key, and an empty value hides that row of the dialog.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the track-info dialog, written to the bundle only while the dialog is
     * showing and read back in onCreate with a default of 0.
     */
    int trackInfoScrollY;
    private View trackInfoView;


    // this is how we decide which mode to use
    private PlayMode playerMode = PlayMode.STREAM;
    /**
     * Last text passed to setTrackTitle, saved as StatusText so the title can be reapplied after
     * recreation.
     */
    private String statusText;
    /**
     * One Toast is reused by setRepeatMode, so repeated taps replace the message instead of
     * creating a new toast each time.
     */
    private Toast toast = null;

    //
    // playlist state
    //
    Playlist playlist;
    /**
     * When true, the next bindPlaylistAdapter call that finds a playlist and a bound service
     * starts track 0 if the service is stopped, or paused on another playlist. onCreate sets it
     * false, and so does that check once it has run.
     */
    boolean pendingPlaylistSync;

    /**
     * Creates the PlaylistAdapter on the first call and afterwards swaps the playlist into the
     * existing one. It then restores the scroll position stored by savePlaybackState. A null list
     * argument makes the whole method do nothing.
     */
    void bindPlaylistAdapter(ListView list) {
        if (list != null) {
            if (getListAdapter() == null) {
                // The cache service may still be null here; later calls attach it as the status
                // source through the else branch once it is bound.
                setListAdapter(new PlaylistAdapter(this, playlist, audioCacheService,
                    R.layout.podcast_list_row_podcast12525));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                    if (audioCacheService != null) {
                        adapter.setStatusSource(audioCacheService);
                    }
                }
            }

            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                // Defaults of 0 put a first-time user at the top of the list.
                int listIndex = settings.getInt("listIndex", 0);
                int listTop = settings.getInt("listTop", 0);
                list = getListView();
                // setSelectionFromTop takes the saved first visible row and its pixel offset, so
                // the list reopens where it was left.
                list.setSelectionFromTop(listIndex, listTop);
            }

            if (pendingPlaylistSync && playlist != null && audioService != null) {
                boolean isAudioPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Example: a service paused on this same playlist keeps its paused track, while a
                // stopped service, or one paused on a different playlist, restarts from track 0.
                if (audioService.isStopped() || (audioService.isPaused() && !isAudioPlaylist)) {
                    playTrack(0);
                }
                // Cleared only when a playlist and a bound service were present, so a sync
                // requested earlier waits for a later call.
                pendingPlaylistSync = false;
            }
        }
    }

    // hands the new playlist to the audio service, keeping its current track where possible
    void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens until both the service and the new playlist exist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // When the service's playlist is sameAs the activity's current playlist, the index
                // search is skipped and only the play state is copied.
                if (!servicePlaylist.sameAs((Object) playlist)) {
                    // A service holding some other playlist keeps it: the method returns without
                    // calling setPlaylist.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int track = servicePlaylist.getCurrentIndex();
                    // The service's stored index is trusted only while it still points at the item
                    // being played. Otherwise the item is looked up in the new list, first as the
                    // same item and then by URI. Example: if the current item moved from index 3
                    // to 5 after a refresh, indexOf gives 5 and that becomes the current index.
                    if (track == -1 || !AudioItem.isSame(servicePlaylist.getItem(track), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            track = newPlaylist.indexOf(item);
                            if (track == -1) {
                                track = newPlaylist.indexOfUri(item.getUri());
                            }
                        } else {
                            track = -1;
                        }
                    }
                    // When the item is gone, track stays -1 and the new playlist keeps its own
                    // current index.
                    if (newPlaylist.isValidIndex(track)) {
                        newPlaylist.setCurrentIndex(track);
                    }
                }
                // Copies the service's play state so the list rows show it for the newly attached
                // playlist.
                newPlaylist.setPlayerState(audioService.getState());
            }
            // Reached both after the index sync and when the service had no playlist at all.
            audioService.setPlaylist(newPlaylist);
            audioService.refresh();
        }
    }

    /**
     * Builds the share text as "title (album, artist, date) uri" inside the listening_to string.
     * Example: title "Ep 1" and artist "A" with no album or date gives "Ep 1 (A) uri". With no
     * title only the URI is used, and a null item passes an empty string to listening_to.
     */
    private String describeItem(AudioItem item) {
        String describeItem = "";
        if (item != null) {
            String itemTitle = item.getTitle();
            if (itemTitle != null && itemTitle.length() > 0) {
                String itemAlbum = item.getAlbum();
                String itemArtist = item.getArtist();
                String itemDate = item.getDate();

                boolean have_album = false;
                boolean have_artist = false;
                boolean have_date = false;
                if (itemAlbum != null && itemAlbum.length() > 0) {
                    have_album = true;
                }
                if (itemArtist != null && itemArtist.length() > 0) {
                    have_artist = true;
                }
                if (itemDate != null && itemDate.length() > 0) {
                    have_date = true;
                }
                // The parentheses hold whichever of album, artist and date are present, in that
                // order, separated by commas.
                if (have_album || have_artist || have_date) {
                    itemTitle += " (";
                    if (have_album) {
                        itemTitle += itemAlbum;
                        if (have_artist) {
                            itemTitle += ", " + itemArtist;
                        }
                        if (have_date) {
                            // The date string goes through DateParser and is shown with an
                            // abbreviated month and the date.
                            itemTitle += ", " + DateUtils.formatDateTime(this, DateParser.parse(itemDate).getTime(),
                                DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else if (have_artist) {
                        itemTitle += itemArtist;
                        if (have_date) {
                            itemTitle += ", " + DateUtils.formatDateTime(this, DateParser.parse(itemDate).getTime(),
                                DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else if (have_date) {
                        itemTitle += DateUtils.formatDateTime(this, DateParser.parse(itemDate).getTime(),
                            DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE);
                    }
                    itemTitle += ")";
                }
                if (itemTitle.length() > 0) {
                    describeItem = itemTitle + " ";
                }
                // The URI is always appended after a space, so the text ends with the track's
                // address.
                describeItem += item.getUri();
            } else {
                // fall back to the track name
                String trackName = item.getUri();
                if (trackName != null && trackName.length() > 0) {
                    describeItem = item.getUri();
                }
            }
        }
        return getString(R.string.listening_to, describeItem);
    }

    /**
     * Created on the main thread, so tasks posted from onPrepareDialog run on the main loop after
     * the dialog setup returns.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Starts playback of one playlist index. It marks the index current, points the bound service
     * at this playlist, sends the service's play action with the index and any stored resume
     * position, and binds if not yet bound. A list adapter must be set, because the item is read
     * through it, and nothing is sent while audioService is null.
     */
    final void playTrack(int track) {
        if (playlist != null) {
            playlist.setCurrentIndex(track);
        }

        // The adapter row at this index must exist; bindPlaylistAdapter sets the adapter.
        AudioItem item = (AudioItem)getListAdapter().getItem(track);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.refresh();
            audioService.setActive(true);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.stream.alquran.extra.TRACK_INDEX", track);
            if (audioCacheService != null) {
                // The cache service keeps a resume position per URI, and only values of 0 or more
                // are passed on as SEEK_TO.
                int seekTo = audioCacheService.getInt(item.getUri());
                if (seekTo >= 0) {
                    intent.putExtra("com.stream.alquran.extra.SEEK_TO", seekTo);
                }
            }
            startService(intent);
            // Dropping the cached view makes setTrackTitle look it up again on its next call.
            trackTitleView = null;
            // serviceBinding is set before bindService, so startAudioService will not start a
            // second bind while this one is pending.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection,
                    BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Binds to AudioService with the START action and player type 2, unless a bind is already done
     * or pending; audioServiceConnection receives the result.
     */
    final void startAudioService() {
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.stream.alquran.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.stream.alquran.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        // listOffset is 0, so the row position is the playlist index; negative results open
        // nothing.
        int track = position + listOffset;
        if (track >= 0) {
            Intent intent = new Intent(this, Podcast12525_Episode.class);
            // CLEAR_TOP brings an episode screen that is already in the task to the front instead
            // of stacking another one.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", track);
            // The playlist is published through the manager's static slot, while the intent
            // carries only the index.
            Podcast12525_PlaylistManager.setCurrentPlaylist(playlist);
            ActivityHooks.launch(this, new ActivityStarter(this, intent));
        }
        super.onListItemClick(list, view, position, id);
    }

    /**
     * Asks the playlist manager to load the saved playlist file, with maxAgeMilliseconds sent as
     * MAX_AGE_MILLISECS. onCreate passes 0 or 86400000 and onRestart passes 86400000.
     * PlaylistManagerReceiver handles the LOADED or NOT_LOADED reply.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.stream.alquran.Podcast12525.PlaylistManager.action.LOAD", null,
            this, Podcast12525_PlaylistManager.class);
        intent.putExtra("com.stream.alquran.PlaylistManager.extra.FILENAME", "Podcast12525_playlist.json");
        intent.putExtra("com.stream.alquran.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeMilliseconds);
        startService(intent);
    }
    /**
     * Builds a playlist without tracks, carrying this podcast's name and modes, and publishes it
     * through the manager's static slot. It then asks the manager to fill it from the four
     * resource arrays and save it afterwards. If the builder returns null, the user is told and
     * the list is bound with the playlist the activity already has.
     */
    final void expandPlaylist() {
        Intent intent = new Intent("com.stream.alquran.Podcast12525.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast12525_PlaylistManager.class);
        Playlist local = new PlaylistExpander(this)
        .setName("Podcast12525/podcast_playlist_477679_495624_12525")
        .setExpandMode(ExpandMode.MANUAL)
        .setShuffleMode(getShuffleMode())
        .setRepeatMode(RepeatMode.OFF)
        .setDetailActivity("com.stream.alquran.Podcast12525_Episode")
        .build();
        if (local != null) {
            Podcast12525_PlaylistManager.setCurrentPlaylist(local);
            intent.putExtra("com.stream.alquran.PlaylistManager.extra.FILES_RES_ID",
                com.stream.alquran.R.array.Podcast12525_track_files);
            intent.putExtra("com.stream.alquran.PlaylistManager.extra.TITLES_RES_ID",
                com.stream.alquran.R.array.Podcast12525_track_titles);
            intent.putExtra("com.stream.alquran.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                com.stream.alquran.R.array.Podcast12525_track_descriptions);
            intent.putExtra("com.stream.alquran.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                com.stream.alquran.R.array.Podcast12525_track_types);
            intent.putExtra("com.stream.alquran.PlaylistManager.extra.FILENAME", "Podcast12525_playlist.json");
            // Saving is part of the expand request, so the PLAYLIST_EXPANDED branch of the
            // receiver does not call savePlaylist.
            intent.putExtra("com.stream.alquran.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
            startService(intent);
            // Shows the spinner now, or defers it until the menu exists.
            showRefreshIndicator();
        } else {
            // unable to build the playlist
            Toast.makeText(this, R.string.unable_to_expand_playlist,
                Toast.LENGTH_LONG).show();
            bindPlaylistAdapter(getListView());
        }
    }

    /**
     * Publishes the activity's playlist through the manager's static slot and sends SAVE with the
     * same file name that load and expand use. The slot is set before startService, so it holds
     * this playlist when the request goes out.
     */
    final void savePlaylist() {
        Intent intent = new Intent("com.stream.alquran.Podcast12525.PlaylistManager.action.SAVE", null,
            this, Podcast12525_PlaylistManager.class);
        intent.putExtra("com.stream.alquran.PlaylistManager.extra.FILENAME", "Podcast12525_playlist.json");
        Podcast12525_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The value returned is SEQUENTIAL; callers apply it to every playlist they build or receive.
     */
    final ShuffleMode getShuffleMode() {
        ShuffleMode shuffle = ShuffleMode.SEQUENTIAL;
        if (shuffle == null) {
            if (playlist != null) {
                shuffle = playlist.getShuffleMode();
            } else if (audioService != null) {
                shuffle = audioService.getShuffleMode();
            } else {
                shuffle = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffle;
    }

    /**
     * Applies a repeat mode to the service and the playlist, stores its name under REPEAT_MODE in
     * the SoundBoardActivity preferences that onClick reads back, and shows message in the reused
     * toast. A null or empty message shows nothing.
     */
    private void setRepeatMode(RepeatMode repeat, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeat);
        }
        if (playlist != null) {
            playlist.setRepeatMode(repeat);
        }

        SharedPreferences settings = getSharedPreferences("com.stream.alquran.SoundBoardActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeat.name());
                // commit writes synchronously, so the next tap on the repeat button reads the new
                // value.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            if (message != null && message.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }
    
    /**
     * True only when a bound service holds a playlist that isSamePlaylist matches with the
     * activity's playlist. The play state is not checked, so a paused or stopped service on this
     * list also counts.
     */
    final boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null
            && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Removes the spinner and forgets any deferred request, so a later onCreateOptionsMenu will
     * not bring it back.
     */
    final void hideRefreshIndicator() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        refreshProgressShown = false;
    }

    /**
     * refreshProgressShown means "show the spinner once the refresh item exists". It is cleared
     * when the spinner is actually attached, and set when it has to wait for onCreateOptionsMenu,
     * which then calls back here.
     */
    private void showRefreshIndicator() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            refreshProgressShown = false;
        } else {
            // they might call this before we have the refresh action,
            // so it might look like nothing happenend
            refreshProgressShown = true;
        }
    }
    
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.audio_list);

        // A value set before onCreate is kept; only -1 triggers the lookup.
        if (themeIndex == -1) {
            themeIndex = ActionBarHelper.getThemeId(this);
        }

        // set up the action bar
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ActionBarHelper.setupActionBar(actionBar, false,
                themeHelper.shouldUseHomeAsUp(this, "list"));
            ActionBarHelper.applyTheme(this, actionBar, themeIndex);
        }
        ListView list = getListView();

        // context menu for list items
        registerForContextMenu(list);

        backgroundImage = (ImageView)findViewById(R.id.background_image);
        if (backgroundImage != null) {
            ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.podcast12525_background_image);
        }
        View frosting = findViewById(R.id.background_frosting);
        if (frosting != null) {
            frosting.setBackgroundColor(0x7f333333);
        }

        // Restores the dialog, status and refresh state saved by onSaveInstanceState; both methods
        // must use the same key names.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // The deferred-spinner flag is restored so onCreateOptionsMenu can put the spinner
            // back after recreation.
            refreshProgressShown = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        pendingPlaylistSync = false;
        // If a manager request from an earlier instance is still running, no new request is sent;
        // its broadcast reaches the receiver registered in onStart.
        if (Podcast12525_PlaylistManager.isLoading(this)) {
            // asynchronous playlist loading started before,
            // so we should just be patient and let it work
            if (savedInstanceState == null) {
                // set this, so we turn on the refresh indicator
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                    com.stream.alquran.R.array.Podcast12525_track_types, com.stream.alquran.R.array.Podcast12525_track_files);
            }
            // The spinner is shown only while expansion is still running, not for a plain load.
            if (Podcast12525_PlaylistManager.isExpanding(this)) {
                // still expanding, so show the refresh indicator
                showRefreshIndicator();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this,
                com.stream.alquran.R.array.Podcast12525_track_types, com.stream.alquran.R.array.Podcast12525_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // start the playlist manager first, so we have data ready to display
                long maxAge = 0;
                // A fresh launch accepts a saved playlist up to 86400000 ms (24 hours) old. When
                // the state being restored had a track-info dialog showing or pending, maxAge 0 is
                // passed instead.
                if (!showingTrackInfo && trackInfoItem == null) {
                    maxAge = 86400000;
                }
                loadPlaylist(maxAge);
            } else {
                // build the playlist from the resources
                playlist = new PlaylistExpander(this)
                .setName("Podcast12525/podcast_playlist_477679_495624_12525")
                .setTracks(this, com.stream.alquran.R.array.Podcast12525_track_files,
                com.stream.alquran.R.array.Podcast12525_track_titles,
                com.stream.alquran.R.array.Podcast12525_track_descriptions,
                com.stream.alquran.R.array.Podcast12525_track_types)
                .setExpandMode(ExpandMode.MANUAL)
                .setShuffleMode(getShuffleMode())
                .setRepeatMode(RepeatMode.OFF)
                .setDetailActivity("com.stream.alquran.Podcast12525_Episode")
                .build();
                // A non-expandable playlist is complete when it is built, so the list is bound at
                // once instead of waiting for a broadcast.
                bindPlaylistAdapter(list);
            }
        }
        // volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        ActivityHooks.onCreate(this, (LinearLayout)findViewById(R.id.contentLayout));

        ThemeHelper.apply(this);

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    private int displayRotation = -1;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
         // initialize the menu
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(com.stream.alquran.R.menu.podcast_list_options_menu, menu);

        // showShareAction is false, so the share item is removed and only the context menu offers
        // sharing.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(com.stream.alquran.R.id.share);
            if (shareItem != null) {
                ShareActionProvider mShareActionProvider = (ShareActionProvider)shareItem.getActionProvider();
                if (mShareActionProvider != null) {

                    mShareActionProvider.setShareHistoryFileName("share_history.xml");
                    mShareActionProvider.setShareIntent(buildShareIntent());
                }
            }
        } else {
            menu.removeItem(com.stream.alquran.R.id.share);
        }

        ActionBarHelper.addCommonItems(inflater, menu, true);

        // The refresh item is kept only when needRefreshAction is set. Once it exists, a spinner
        // deferred by showRefreshIndicator is attached here.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(com.stream.alquran.R.id.refresh);
            if (refreshProgressShown) {
                showRefreshIndicator();
            }
        } else {
            // remove the icon
            refreshMenuItem = null;
            menu.removeItem(com.stream.alquran.R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);
    }

    private static boolean showDownloadOptions = true;
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        // Builds the menu for one track. Each entry's group id names the action and its item id
        // carries the list position, which onContextItemSelected turns back into a track. The
        // entries split by whether the track can play now or must be streamed or downloaded first.
        super.onCreateContextMenu(menu, v, menuInfo);
        // context menu operates on the list items
        AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo)menuInfo;
        int track = adapterMenuInfo.position + listOffset;

        // Positions outside the playlist get no menu entries at all.
        if (playlist != null && playlist.isValidIndex(track)) {
            AudioItem item = playlist.getItem(track);
            if (item != null) {
                menu.setHeaderTitle(item.getTitle());
            } else {
                menu.setHeaderTitle(com.stream.alquran.R.string.audio_context_menu_title);
            }
            if (audioCacheService != null) {
                // Playable-now branch: no item, an item that is not remote or is local, or a
                // remote item that the cache has loaded.
                if (item == null || !item.isRemote() || item.isLocal()
                    || audioCacheService.isLoaded(item.getUri())) {
                    boolean currentPlaylist = audioService != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean currentTrack = false;
                    if (currentPlaylist) {
                        currentTrack = playlist.isCurrentIndex(track);
                    }
                    // Uses the playlist's own state, which syncServicePlaylist copies from the
                    // service.
                    PlaybackState state = playlist.getState();
                    // Play is offered unless this exact track is already playing. Example: a
                    // paused current track offers Play and Stop, plus Rewind if the service
                    // position is above 0.
                    if (!currentTrack || state != PlaybackState.Playing) {
                        menu.add(CONTEXT_MENU_GROUP_PLAY,
                            adapterMenuInfo.position, Menu.NONE, com.stream.alquran.R.string.audio_context_menu_play);
                    }
                    if (currentTrack) {
                        if (state == PlaybackState.Playing
                            || state == PlaybackState.Preparing) {
                            menu.add(CONTEXT_MENU_GROUP_PAUSE, adapterMenuInfo.position,
                                Menu.NONE, com.stream.alquran.R.string.audio_context_menu_pause);
                        }
                        if (state != PlaybackState.Stopped) {
                            menu.add(CONTEXT_MENU_GROUP_STOP, adapterMenuInfo.position, Menu.NONE,
                                com.stream.alquran.R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(CONTEXT_MENU_GROUP_REWIND,
                                adapterMenuInfo.position, Menu.NONE, com.stream.alquran.R.string.audio_context_menu_rewind);
                        }
                    } else {
                        // For a track that is not current, only a stored resume position above 0
                        // makes Rewind worth offering.
                        int seekTo = audioCacheService.getInt(item.getUri());
                        if (seekTo > 0) {
                            menu.add(CONTEXT_MENU_GROUP_REWIND, adapterMenuInfo.position,
                                Menu.NONE, com.stream.alquran.R.string.audio_context_menu_rewind);
                        }
                    }
                    
                    if (item != null && audioCacheService.isLoaded(item.getUri())) {
                        menu.add(CONTEXT_MENU_GROUP_DELETE, adapterMenuInfo.position,
                            Menu.NONE, com.stream.alquran.R.string.audio_context_menu_delete);
                    }
                } else {
                    // Download choices depend on the state returned by loadItem. Downloads are
                    // offered unless the file is queued, downloading, downloaded or playing, and
                    // Download and Play is also hidden while the file is streaming.
                    if (showDownloadOptions) {
                        String filename = item.getUri();
                        CacheState cacheState;
                        boolean downloadable = audioCacheService != null
                            && (cacheState = audioCacheService.loadItem(filename)) != CacheState.QUEUED
                            && cacheState != CacheState.DOWNLOADING
                            && cacheState != CacheState.DOWNLOADED
                            && cacheState != CacheState.PLAYING;
                        if (downloadable) {
                            cacheState = audioCacheService.loadItem(item.getUri());
                            if (cacheState != CacheState.STREAMING) {
                                menu.add(CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY, adapterMenuInfo.position,
                                    Menu.NONE, com.stream.alquran.R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(CONTEXT_MENU_GROUP_DOWNLOAD,
                                adapterMenuInfo.position, Menu.NONE, com.stream.alquran.R.string.audio_context_menu_download);
                        }
                    }
                    String filename = item.getUri();
                    // Cancel appears only while a download is running.
                    boolean cancelable = audioCacheService != null
                        && audioCacheService.loadItem(filename) == CacheState.DOWNLOADING;
                    if (cancelable) {
                        menu.add(CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD,
                            adapterMenuInfo.position, Menu.NONE, com.stream.alquran.R.string.audio_context_menu_cancel_download);
                    }
                    filename = item.getUri();
                    CacheState cacheState;
                    // Stream is offered when the cache reports none of streaming, downloading,
                    // downloaded or playing.
                    boolean playable = audioCacheService != null
                        && (cacheState = audioCacheService.loadItem(filename)) != CacheState.STREAMING
                        && cacheState != CacheState.DOWNLOADING
                        && cacheState != CacheState.DOWNLOADED
                        && cacheState != CacheState.PLAYING;
                    if (playable) {
                        menu.add(CONTEXT_MENU_GROUP_STREAM, adapterMenuInfo.position,
                            Menu.NONE, com.stream.alquran.R.string.audio_context_menu_stream);
                    }
                    boolean currentPlaylist = audioService != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean currentTrack = false;
                    if (currentPlaylist) {
                        currentTrack = playlist.isCurrentIndex(track);
                    }
                    // This branch uses the service's own play flags instead of the playlist state.
                    if (currentTrack && audioService.isPlaying()) {
                        menu.add(CONTEXT_MENU_GROUP_PAUSE, adapterMenuInfo.position,
                            Menu.NONE, com.stream.alquran.R.string.audio_context_menu_pause);
                    }

                    if (currentTrack
                        && (audioService.isPlaying()
                            || audioService.isPaused())) {
                        menu.add(CONTEXT_MENU_GROUP_STOP, adapterMenuInfo.position, Menu.NONE,
                            com.stream.alquran.R.string.audio_context_menu_stop);
                        boolean rewindable = audioService != null &&
                            audioService.getPosition() > 0;
                        if (rewindable) {
                            menu.add(CONTEXT_MENU_GROUP_REWIND,
                                adapterMenuInfo.position, Menu.NONE, com.stream.alquran.R.string.audio_context_menu_rewind);
                        }
                    } else {
                        int seekTo = audioCacheService.getInt(item.getUri());
                        if (seekTo > 0) {
                            menu.add(CONTEXT_MENU_GROUP_REWIND, adapterMenuInfo.position,
                                Menu.NONE, com.stream.alquran.R.string.audio_context_menu_rewind);
                        }
                    }
                }
            }
            // shareEnabled is true, so Share is added for every valid track.
            if (shareEnabled) {
                menu.add(CONTEXT_MENU_GROUP_SHARE,
                    adapterMenuInfo.position, Menu.NONE, com.stream.alquran.R.string.audio_context_menu_share);
            }
            // Track info is always the last entry for a valid track.
            menu.add(CONTEXT_MENU_GROUP_PROPERTIES,
                adapterMenuInfo.position, Menu.NONE, com.stream.alquran.R.string.audio_context_menu_get_track_info);
        }
    }

    /* Wrap context menu selection */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean result = false;

        // The item id is the list position stored when the menu was built, so adding listOffset
        // gives the playlist index.
        int menuPosition = item.getItemId();
        if (menuPosition != -1) {
            int track = menuPosition + listOffset;
            switch (item.getGroupId()) {
            // Live streams are never downloaded. When the cache service is not bound, the request
            // is sent as a DOWNLOAD intent with AUTOPLAY false.
            case CONTEXT_MENU_GROUP_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(track);
                    if (audioItem != null && audioItem.isRemote()
                        && !audioItem.getSource().isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.getUri(), false, false);
                            } else {
                                // loading service got killed?
                                Intent downloadIntent = new Intent("com.stream.alquran.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.stream.alquran.extra.FROM_URI",
                                        audioItem.getUri());
                                downloadIntent.putExtra("com.stream.alquran.extra.AUTOPLAY",
                                    false);
                                startService(downloadIntent);
                            }
                        }
                }
                result = true;
                break;
            // Same as Download but with autoplay on. AudioCacheServiceReceiver then starts
            // playback when DOWNLOADED or ALREADY_IN_CACHE arrives for a URI in this playlist.
            case CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(track);
                    if (audioItem != null && audioItem.isRemote()
                        && !audioItem.getSource().isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.getUri(), false, true);
                            } else {
                                // loading service got killed?
                                Intent downloadIntent = new Intent("com.stream.alquran.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.stream.alquran.extra.FROM_URI",
                                        audioItem.getUri());
                                downloadIntent.putExtra("com.stream.alquran.extra.AUTOPLAY",
                                    true);
                                startService(downloadIntent);
                            }
                        }
                }
                result = true;
                break;
            case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(track);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.getUri());
                    }
                }
                result = true;
                break;
            case CONTEXT_MENU_GROUP_STREAM:
                // Streaming and playing both go through playTrack; the service chooses how to
                // fetch the item.
                playTrack(track);
                result = true;
                break;
            case CONTEXT_MENU_GROUP_PLAY:
                playTrack(track);
                result = true;
                break;
            case CONTEXT_MENU_GROUP_PAUSE:
                // Pause and Stop act only on the current track of the playlist the service holds;
                // other selections are consumed with no effect.
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                    && playlist.isCurrentIndex(track)) {
                    // this may cause a problem if service has told itself
                    // to stop, but the playlist may still need the service
                    audioService.refresh();
                    audioService.setActive(true);

                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                result = true;
                break;
            case CONTEXT_MENU_GROUP_STOP:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                    && playlist.isCurrentIndex(track)) {
                    // this may cause a problem if service has told itself
                    // to stop, but the playlist may still need the service
                    audioService.refresh();
                    audioService.setActive(true);

                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                result = true;
                break;
            // For the current track the service seeks to 0 and the stored resume position is
            // zeroed. For any other track only the stored position is reset, so its next playTrack
            // sends SEEK_TO 0.
            case CONTEXT_MENU_GROUP_REWIND:
                boolean rewindable = false;
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(track)) {
                        rewindable = true;
                        // this may cause a problem if service has told itself
                        // to stop, but the playlist may still need the service
                        audioService.refresh();
                        audioService.setActive(true);

                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.putInt(playlist.getUri(track), 0);
                        }
                    } else if (audioCacheService != null) {
                        rewindable = true;
                        audioCacheService.putInt(playlist.getUri(track), 0);
                    }
                    if (rewindable) {
                        // The redraw lets the rows drop the old resume position.
                        BaseAdapter adapter = (BaseAdapter)getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                result = true;
                break;
            // Deletion goes through the bound cache service, or as a DELETE intent when it is not
            // bound. The DELETED broadcast later shows a toast if the track is in this playlist.
            case CONTEXT_MENU_GROUP_DELETE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(track);
                    // can safely delete streaming items
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFile(audioItem.getUri());
                        } else {
                            // loading service got killed?
                            Intent deleteIntent = new Intent("com.stream.alquran.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.stream.alquran.extra.FROM_URI",
                                audioItem.getUri());
                            startService(deleteIntent);
                        }
                    }
                }
                result = true;
                break;
            case CONTEXT_MENU_GROUP_RINGTONE:
                // Each ringtone-type group runs only while its enabled flag is true.
                if (ringtoneEnabled) {
                    setAsRingtone(track, android.media.RingtoneManager.TYPE_RINGTONE);
                }
                result = true;
                break;
            case CONTEXT_MENU_GROUP_NOTIFICATION:
                if (notificationEnabled) {
                    setAsRingtone(track, android.media.RingtoneManager.TYPE_NOTIFICATION);
                }
                result = true;
                break;
            case CONTEXT_MENU_GROUP_ALARM:
                if (alarmEnabled) {
                    setAsRingtone(track, android.media.RingtoneManager.TYPE_ALARM);
                }
                result = true;
                break;
            // Builds a plain-text ACTION_SEND intent from describeItem and starts it directly,
            // without a chooser.
            case CONTEXT_MENU_GROUP_SHARE:
                Intent shareIntent = null;
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(track);
                        if (audioItem != null) {

                            String describeItem = describeItem(audioItem);
                            if (describeItem.length() == 0) {
                                String actionBarTitle = ActionBarHelper.getTitle(this, themeIndex);
                                describeItem = getString(R.string.listening_to, actionBarTitle);
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, describeItem);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                result = true;
                break;
            // Stores the item and opens the busy dialog; onPrepareDialog for that dialog starts
            // the metadata task.
            case CONTEXT_MENU_GROUP_PROPERTIES:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(track);
                    if (audioItem != null) {
                        audioItem.getSource().isLiveStream();
                        trackInfoItem = audioItem;
                        showDialog(TRACK_INFO_BUSY_DIALOG_ID);
                    }
                }
                result = true;
                break;
            default: {
                result = super.onContextItemSelected(item);
            }
            }
        } else {
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    /**
     * Maps a RingtoneManager type to its user-visible name for toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String ringtoneTypeName = "";
        switch (ringtoneType) {
            case android.media.RingtoneManager.TYPE_ALARM: {
                ringtoneTypeName = getString(R.string.alarm_sound);
                break;
            }
            case android.media.RingtoneManager.TYPE_NOTIFICATION: {
                ringtoneTypeName = getString(R.string.notification_sound);
                break;
            }
            case android.media.RingtoneManager.TYPE_RINGTONE: {
                ringtoneTypeName = getString(R.string.ringtone);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return ringtoneTypeName;
    }

    /**
     * Checks external storage, the track and the device before sending the item, its playlist
     * folder and the type to SetRingtoneService; every refusal is reported as a toast.
     */
    private void setAsRingtone(int track, int ringtoneType) {
        String state = Environment.getExternalStorageState();

        // Only MEDIA_MOUNTED counts, so read-only or missing storage ends here.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // we have sdcard
        } else {
            // we have no sdcard, we won't be able to create the ringtone file
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem audioItem
                = playlist.isValidIndex(track) ? playlist.getItem(track) : null;

            // must be valid!
            if (audioItem != null) {
                if (audioItem.getSource().isLiveStream()) {
                    // streams always contain live data
                    Toast.makeText(this, getString(com.stream.alquran.R.string.unable_to_set_live_stream,
                        getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                } else {
                    TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
                    boolean isPhone = true;
                    // A missing TelephonyManager still counts as a phone. Only PHONE_TYPE_NONE
                    // marks a device without telephony, where ringtones are refused but
                    // notification and alarm sounds are allowed.
                    if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                        // not phone!
                        isPhone = false;
                    }
                    if (!isPhone && ringtoneType == android.media.RingtoneManager.TYPE_RINGTONE) {
                        // won't set ringtone that way
                        Toast.makeText(this, getString(com.stream.alquran.R.string.unable_to_set_ringtone_on_wifi),
                            Toast.LENGTH_LONG).show();
                    } else {
                        Intent setRingtoneIntent = new Intent(this,
                            SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.stream.alquran.SetRingtoneService.AUDIO_ITEM",
                            audioItem);
                        setRingtoneIntent.putExtra("com.stream.alquran.SetRingtoneService.AUDIO_FOLDER",
                            playlist.getFolder());
                        setRingtoneIntent.putExtra("com.stream.alquran.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);
                        startService(setRingtoneIntent);
                    }
                }
            } else {
                // weird error
                Toast.makeText(this, com.stream.alquran.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            // weird error
            Toast.makeText(this, com.stream.alquran.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        
        switch (item.getItemId()) {
        // Saves the scroll position and play state before expanding again, so bindPlaylistAdapter
        // can restore the scroll once the new playlist arrives.
        case com.stream.alquran.R.id.refresh:
            // save the current state, to make sure stuff stays there
            savePlaybackState();

            expandPlaylist();
            result = true;
            break;
        case com.stream.alquran.R.id.preferences:
            Intent preferencesIntent = new Intent(this, PodcastPreferences.class);
            startActivity(preferencesIntent);
            result = true;
            break;
        case com.stream.alquran.R.id.stop:
            if (audioService != null) {
                // Stop is sent as an intent to whatever service class is bound, and does nothing
                // while unbound.
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            result = true;
            break;
        case com.stream.alquran.R.id.share:
            Intent shareIntent = buildShareIntent();
            if (shareIntent != null) {
                startActivity(shareIntent);
            }
            result = true;
            break;
        case com.stream.alquran.R.id.shuffle_mode_on: {
            ShuffleMode shuffle = ShuffleMode.SHUFFLE;
            break;
        }
        case com.stream.alquran.R.id.shuffle_mode_off: {
            ShuffleMode shuffle = ShuffleMode.SEQUENTIAL;
            break;
        }
        case com.stream.alquran.R.id.repeat_mode_off:
            // Repeat items are handled only when a playlist exists; otherwise result stays false
            // and the helpers below get the item.
            if (playlist != null) {
                setRepeatMode(RepeatMode.OFF, null);
                result = true;
            }
            break;
        case com.stream.alquran.R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                result = true;
            }
            break;
        case com.stream.alquran.R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                result = true;
            }
            break;
        case com.stream.alquran.R.id.goto_current_track:
            if (playlist != null && audioService != null) {
                // open the episode screen for the current track
                boolean isAudioPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();

                // The episode screen opens only when the service holds this playlist and it has a
                // current index; otherwise the user gets a toast.
                if (isAudioPlaylist && currentTrack != -1) {
                    // valid playlist position
                    Intent podcast = new Intent(this, Podcast12525_Episode.class);
                    podcast.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    podcast.putExtra("TRACK_INDEX", currentTrack);
                    if (playlist != null) {
                        Podcast12525_PlaylistManager.setCurrentPlaylist(playlist);
                    }
                    startActivity(podcast);
                } else {
                    // unable to go to current track
                    Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                }
            } else {
                // unable to go to current track
                Toast.makeText(this, R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
            }
            result = true;
            break;
        }
        // Items not handled above go to the shared action bar helper, then to the superclass.
        if (!result) {
            result = ActionBarHelper.handleMenuItem(this, item);
        }
        
        return result || super.onOptionsItemSelected(item);
    }


    @Override
    protected Dialog onCreateDialog(int dialogType) {
        Dialog dialog = null;

        switch (dialogType) {
        case ABOUT_DIALOG_ID:
            dialog = AboutDialog.createAboutDialog(this);
            break;
        // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
        // onSaveInstanceState can read its scroll. Managed dialogs are created once per id, while
        // onPrepareDialog runs before every show.
        case TRACK_INFO_DIALOG_ID:
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

            dialog = new AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogClickListener(this))
            .setOnCancelListener(
                    new DialogCancelListener4(this))
            .create();
            break;
        case TRACK_INFO_BUSY_DIALOG_ID:
            // An indeterminate spinner shown while metadata loads; CancelTaskListener handles
            // cancelling it.
            ProgressDialog progress = new ProgressDialog(this);
            dialog = progress;
            progress.setMessage(getString(com.stream.alquran.R.string.getting_track_info));
            // just an indeterminate progress
            progress.setIndeterminate(true);
            progress.setOnCancelListener(
                new CancelTaskListener(this));
            break;
        default:
            dialog = super.onCreateDialog(dialogType);
            break;
        }

        return dialog;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem menuItem = menu.findItem(com.stream.alquran.R.id.goto_current_track);
        if (menuItem != null) {
            // goto_current_track is visible only under the same test the handler makes before
            // opening the episode screen.
            if (playlist != null && audioService != null) {
                boolean isAudioPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();

                menuItem.setVisible(isAudioPlaylist && currentTrack != -1);
            } else {
                menuItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onPrepareDialog(int dialogType, Dialog dialog) {
        super.onPrepareDialog(dialogType, dialog);

        switch (dialogType) {
        case TRACK_INFO_DIALOG_ID:
            // Fields are filled only when showingTrackInfo is set. Each optional field's heading,
            // divider and text are shown together, or all hidden when the value is null or empty.
            if (showingTrackInfo && trackInfoView != null) {
                // finish setting up our view
                TextView titleText = (TextView)trackInfoView.findViewById(
                    R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);                            
                    } else {
                        // A missing title still shows a placeholder instead of hiding the row.
                        titleText.setText(
                            getString(R.string.track_has_no_title));                            
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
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

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // restore the saved scroll position
                        ScrollView scrollView = (ScrollView)trackInfoView.findViewById(
                            R.id.scrollview);
                        if (scrollView != null) {
                            // Posting delays the scroll until the view has been laid out with the
                            // new text.
                            scrollView.post(new ScrollToPositionTask(this, scrollView));
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
            break;
        case TRACK_INFO_BUSY_DIALOG_ID:
            // The busy dialog starts the loader that suits the item: ProgressTask with
            // MetadataCallback for live streams, MetadataLoadTask on an asset file descriptor for
            // bundled assets, and MetadataLoader on the URI for everything else.
            if (trackInfoItem != null) {
                AudioItem item = trackInfoItem;
                if (item.getSource().isLiveStream()) {
                    // stream
                    trackInfoItem = item;
                    MetadataCallback metadataCallback = new MetadataCallback(this, item);
                    trackInfoTask = new ProgressTask(metadataCallback);
                    ((ProgressTask)trackInfoTask).execute(item.getUri());
                } else {
                    trackInfoItem = item;
                    ItemInfoCallback callback = new ItemInfoCallback(this, item);
                    if (item.isAsset()) {
                        // asset
                        trackInfoTask = new MetadataLoadTask(callback);
                        try {
                            String filename = item.getUri();
                            // Asset paths are relative to the playlist folder when one is set.
                            // Example: folder "audio" and URI "a.mp3" open "audio/a.mp3".
                            String audioLocation = playlist != null ? playlist.getFolder() : null;
                            if (audioLocation != null && !"".equals(audioLocation)) {
                                filename = audioLocation + "/" + filename;
                            }
                            ((MetadataLoadTask)trackInfoTask).execute(getAssets().openFd(filename));
                        } catch (IOException e) {
                            // When the asset cannot be opened, the pending task and item are
                            // cleared and ResetPlaybackTask is posted for the item.
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;

                            // report the failure through the handler
                            if (uiHandler != null) {
                                uiHandler.post(new ResetPlaybackTask(this, item));
                            }
                        }
                    } else {
                        trackInfoTask = new MetadataLoader(callback);
                        ((MetadataLoader)trackInfoTask).execute(item.getUri());
                    }
                }
            } else {
                // nothing to load metadata from
                if (uiHandler != null) {
                    // With no item there is nothing to load, so UnableToLoadTrackTask is posted
                    // instead.
                    uiHandler.post(new UnableToLoadTrackTask(this));
                }
            }
            break;
        }
    }
    
    /**
     * Prefers what the active service is playing: its now-playing text plus the item URI. Next it
     * tries the playlist's current item, and last the action bar title. The text is always wrapped
     * in an ACTION_SEND text/plain intent.
     */
    private Intent buildShareIntent() {
        String describeItem = "";
        if (audioService != null && audioService.isActive()) {
            String title = audioService.getNowPlayingText();
            // The no_track placeholder is not worth sharing, so it is skipped and only the URI
            // remains.
            if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                describeItem = getString(R.string.listening_to, title);
            }
            AudioItem item = audioService.getCurrentItem();
            if (item != null) {
                if (describeItem.length() > 0) {
                    describeItem += " ";
                }
                describeItem += item.getUri();
            }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            describeItem = describeItem(playlist.getCurrentItem());
        }
        if (describeItem.length() == 0) {
            String actionBarTitle = ActionBarHelper.getTitle(this, themeIndex);
            describeItem = getString(R.string.listening_to, actionBarTitle);
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, describeItem);
        return shareIntent;
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    public void onBackPressed()
    {
        // ActivityHooks sees the back press before the superclass handles it.
        ActivityHooks.onBackPressed(this);
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play points the service at this playlist and sends the playlist's current index, or
            // 0 without a playlist. It does nothing until the service is bound.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.refresh();
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.stream.alquran.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.stream.alquran.extra.PLAYER_TYPE", 2);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Prev and Next go to the service while it holds this playlist; otherwise only the
                // playlist cursor moves and the list redraws, without starting playback.
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    BaseAdapter adapter = (BaseAdapter)getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.moveToNext(AdvanceMode.MANUAL);
                    BaseAdapter adapter = (BaseAdapter)getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle_box) {
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    ShuffleMode shuffle = ShuffleMode.SHUFFLE;
                    getString(R.string.audio_shuffle_is_on);
                } else {
                    ShuffleMode shuffle = ShuffleMode.SEQUENTIAL;
                    getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat_box) {
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting
                // from the value last stored by setRepeatMode rather than the playlist's own mode.
                // A stored name that RepeatMode does not declare makes valueOf throw.
                RepeatMode repeat = RepeatMode.valueOf(getSharedPreferences("com.stream.alquran.SoundBoardActivity", MODE_PRIVATE)
                    .getString("REPEAT_MODE", RepeatMode.OFF.name()));
                switch (repeat) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
            }
        }
    }
    
    @Override
    protected void onPause() {
        
        ActivityHooks.onPause(this);
        
        super.onPause();
        
        // Scroll position and play state are saved on every pause so a later bindPlaylistAdapter
        // can restore them.
        savePlaybackState();
        
        retainingInstance = false;
    }

    /**
     * Stores the first visible row and its pixel offset, which bindPlaylistAdapter passes to
     * setSelectionFromTop. Example: row 7 scrolled 20 px up stores listIndex 7 and listTop -20.
     * playerState and currentTrack are written only when a playlist exists.
     */
    private void savePlaybackState() {
        ListView list = getListView();
        int index = list.getFirstVisiblePosition();
        View view = list.getChildAt(0);
        // An empty list has no child, so the offset falls back to 0.
        int top = view == null ? 0 : view.getTop();

        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                editor.putInt("listTop", top);
                if (playlist != null) {
                    editor.putString("playerState", playlist.getState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Records the text before touching the view, so it is saved even when the view is missing. The
     * view is looked up once and cached until onStop or playTrack clears it.
     */
    void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    // whether the cache holds a file for this uri
    boolean isCachedOnDisk(String uri) {
        // False without a bound cache service or for a null or empty uri; otherwise it checks for
        // a file at the path the service gives for the uri.
        return audioCacheService != null && uri != null && uri.length() > 0
            && new File(audioCacheService.getFilePath(uri)).exists();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on return. An EXPANDED status starts a new
        // expansion, and statuses other than EXPANDED and SAVED leave the playlist as it is.
        if (playlistExpandable) {
            ActivityHooks.onRestart();

            PlaylistStatus status = Podcast12525_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // reload saved playlist if more than one day old
                loadPlaylist(86400000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restore UI state from the savedInstanceState.
        // This bundle has also been passed to onCreate.
        listState = savedInstanceState.getParcelable("listState");
    }

    @Override
    protected void onResume() {
        super.onResume();
        
        // The saved list state is applied once and then dropped, so later resumes do not jump back
        // to it.
        if (listState != null) {
            ListView list = getListView();
            list.onRestoreInstanceState(listState);
            listState = null;
        }

        ActivityHooks.onResume(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainNonConfigurationInstance();
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        ListView list = getListView();
        // The list state goes into both the bundle and the field, so onResume can also apply it
        // when the activity is not recreated.
        listState = list.onSaveInstanceState();
        outState.putParcelable("listState", listState);
        
        // see what track info they were looking at 
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);            
        }
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // TrackInfoScrollY is written only while the dialog is showing, and it is read from the
        // live scroll view at that moment.
        if (showingTrackInfo && trackInfoView != null) {
            // if they were looking at it, check if they were scrolled
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        // Keeps the deferred-spinner request, so a spinner waiting for the menu survives
        // recreation.
        outState.putBoolean("StartProgressWhenActionReady", refreshProgressShown);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }
    
    private TextView trackTitleView;

    @Override
    protected void onStart() {
        super.onStart();
        
        ActivityHooks.onStart(this);
        
        ActionBarHelper.updateActionBar(getSupportActionBar(), themeIndex);

        playerMode = PodcastPreferences.getPlayMode(this);

        // Binding happens on every start and is undone in onStop.
        startAudioService();

        // The two flags keep a second bind from starting while one is pending or done.
        if (!audioCacheBound && !audioCacheBinding) {
            audioCacheBinding = true;
            Intent bindIntent = new Intent("com.stream.alquran.AudioCache.action.START", null, this, AudioCacheService.class);
            bindService(bindIntent, cacheServiceConnection,
                BIND_AUTO_CREATE);
        }

        if (audioCacheReceiver == null) {
            final String[] cacheActions = new String[] {
                "com.stream.alquran.AudioCache.broadcast.DOWNLOADED", 
                "com.stream.alquran.AudioCache.broadcast.STATUS_CHANGE",
                "com.stream.alquran.AudioCache.broadcast.ALREADY_IN_CACHE",
                "com.stream.alquran.AudioCache.broadcast.DELETED",
                "com.stream.alquran.AudioCache.broadcast.LOADED",
                "com.stream.alquran.AudioCache.broadcast.CANCELLED",
                "com.stream.alquran.AudioCache.broadcast.ERROR"
            };
            // Each filter starts with the first action and the loop adds the rest, stopping at the
            // array length, so every action is added once.
            IntentFilter cacheFilter = new IntentFilter(cacheActions[0]);
            for (int actionId = 1; actionId != cacheActions.length; ++actionId) {
                cacheFilter.addAction(cacheActions[actionId]);
            }
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new Podcast12525$AudioCacheServiceReceiver(this);
            if (audioCacheReceiver != null) {
                registerReceiver(audioCacheReceiver, cacheFilter);
            }
        }
        if (audioServiceReceiver == null) {
            final String[] serviceActions = new String[] {
                "com.stream.alquran.broadcast.STATE_CHANGED",
                "com.stream.alquran.broadcast.NOW_PLAYING_TEXT_CHANGED",
                "com.stream.alquran.broadcast.POSITION_CHANGED",
                "com.stream.alquran.broadcast.TRACK_CHANGED",
                "com.stream.alquran.broadcast.ERROR"};
            IntentFilter serviceFilter = new IntentFilter(serviceActions[0]);
            for (int actionId = 1; actionId != serviceActions.length; ++actionId) {
                serviceFilter.addAction(serviceActions[actionId]);
            }
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Podcast12525$AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, serviceFilter);
            }
        }
        if (ringtoneReceiver == null) {
            final String[] ringtoneActions = new String[] {
                "com.stream.alquran.SetRingtoneService.RINGTONE_SET",
                "com.stream.alquran.SetRingtoneService.ERROR"};
            IntentFilter ringtoneManagerFilter = new IntentFilter(ringtoneActions[0]);
            for (int actionId = 1; actionId != ringtoneActions.length; ++actionId) {
                ringtoneManagerFilter.addAction(ringtoneActions[actionId]);
            }
            ringtoneManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Podcast12525$SetRingtoneReceiver(this);
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, ringtoneManagerFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            final String[] playlistActions = new String[] {
                "com.stream.alquran.Podcast12525.PlaylistManager.broadcast.PLAYLIST_LOADED",
                "com.stream.alquran.Podcast12525.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
                "com.stream.alquran.Podcast12525.PlaylistManager.broadcast.PLAYLIST_SAVED",
                "com.stream.alquran.Podcast12525.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
                "com.stream.alquran.Podcast12525.PlaylistManager.broadcast.ERROR"};
            IntentFilter playlistManagerFilter = new IntentFilter(playlistActions[0]);
            for (int actionId = 1; actionId != playlistActions.length; ++actionId) {
                playlistManagerFilter.addAction(playlistActions[actionId]);
            }
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Podcast12525$PlaylistManagerReceiver(this);
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }
    }
    
    @Override
    protected void onStop() {
        super.onStop();

        // do this before removing ourselves as a listener below, so we get it
        if (playlistExpandable && !Podcast12525_PlaylistManager.isSaving(this)) {
            // Saved only when no save is already running, so two SAVE requests are not sent for
            // one stop.
            savePlaylist();
        }
        
        // A running cache sync is cancelled, with interruption allowed, and the reference is
        // dropped.
        if (cacheLoadTask != null) {
            cacheLoadTask.cancel(true);
            cacheLoadTask = null;
        }
        
        PlaylistAdapter adapter;
        // Unbinding clears both flags so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        adapter = (PlaylistAdapter)getListAdapter();
        if (adapter != null) {
            // The adapter stops using the cache service before that service is unbound below.
            adapter.setStatusSource((CacheManager)null);
        }

        if (audioCacheBound) {
            unbindService(cacheServiceConnection);
            audioCacheBound = false;
            audioCacheBinding = false;
        }

        if (audioCacheReceiver != null) {
            unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (trackTitleView != null) {
            trackTitleView = null;
        }
        if (seekBar != null) {
            seekBar = null;
        }

        // Clears the spinner and any deferred spinner request.
        hideRefreshIndicator();
        
        ActivityHooks.onStop(this);
    }
    
    @Override
    protected void onUserLeaveHint() {
    } 
    
    @Override
    protected void onDestroy() {
        ActivityHooks.onDestroy(this);

        super.onDestroy();

        // The metadata task is cancelled and the item and service references are dropped at
        // destruction.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;

        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    /**
     * Each connection object is created once per activity, so bindService and unbindService
     * receive the same instance, as unbinding requires.
     */
    private ServiceConnection audioServiceConnection = new PlaylistServiceConnection4(this);

    private ServiceConnection cacheServiceConnection = new CacheServiceConnection6(this);

    /**
     * Dialog ids for showDialog; the track-info ids select the branches in onCreateDialog and
     * onPrepareDialog.
     */
    private static final int ABOUT_DIALOG_ID = 0;

    static final int TRACK_INFO_DIALOG_ID = 2;

    private static final int TRACK_INFO_BUSY_DIALOG_ID = 3;

    /**
     * Context menu group ids name the action; onContextItemSelected switches on them, so every
     * value must stay distinct.
     */
    static final int CONTEXT_MENU_GROUP_STREAM = 14;

    static final int CONTEXT_MENU_GROUP_PLAY = 15;

    static final int CONTEXT_MENU_GROUP_DOWNLOAD = 12;

    static final int CONTEXT_MENU_GROUP_RINGTONE = 1;

    static final int CONTEXT_MENU_GROUP_NOTIFICATION = 2;

    static final int CONTEXT_MENU_GROUP_ALARM = 3;

    static final int CONTEXT_MENU_GROUP_SHARE = 4;

    static final int CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY = 11;

    static final int CONTEXT_MENU_GROUP_DELETE = 19;

    static final int CONTEXT_MENU_GROUP_PAUSE = 16;

    static final int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;

    static final int CONTEXT_MENU_GROUP_STOP = 17;

    static final int CONTEXT_MENU_GROUP_REWIND = 18;

    private static final int CONTEXT_MENU_GROUP_PROPERTIES = 6;

    Runnable uiUpdater = new PlaylistProgressTask(this);
    
    /**
     * Enable flags checked by the ringtone, notification and alarm cases in onContextItemSelected.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    /**
     * Checked both when building the context menu and when handling its Share entry.
     */
    private boolean shareEnabled = true;
    private boolean showShareAction = false;

    /**
     * serviceBound and serviceBinding track the AudioService bind. playTrack and startAudioService
     * set serviceBinding before binding, and onStop clears both after unbinding.
     */
    boolean serviceBound = false;
    private boolean serviceBinding = false;
    boolean playbackStarted = false;

    private RepeatingTask playlistLoader = new RepeatingTask(new VisibilityToggleTask(this));

}
