/*
 * Shows the episode list of one podcast and controls its playback, downloads, ringtone export,
 * sharing and track-info dialog. The playlist comes either straight from resource arrays or, when
 * it can be expanded, from Podcast12528_PlaylistManager, which answers LOAD, EXPAND and SAVE
 * requests with broadcasts; PlaylistManagerReceiver then installs the new playlist, syncs it with
 * AudioService and rebuilds the list adapter. onStart binds AudioService and AudioCacheService and
 * registers four receivers, and onStop undoes each step, saving an expandable playlist first. The
 * playlist, audioService and audioCacheService fields are shared by the menu handlers, receivers
 * and adapter, and uses of the two services are guarded by null checks. Track-info dialog state
 * and refresh-spinner state are written to the instance bundle so they survive recreation.
 */
package com.stream.alquran;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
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
import java.util.Date;

/**
 * Lists the podcast episodes and controls their playback.
 */
public class Podcast12528 extends SherlockListActivity implements View.OnClickListener {
    /**
     * Ids for showDialog; onCreateDialog builds each dialog and onPrepareDialog fills it.
     * DIALOG_GET_TRACK_INFO is the spinner shown while metadata is fetched, and DIALOG_TRACK_INFO
     * shows the fetched fields.
     */
    private static final int DIALOG_ABOUT = 0;
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;

    // Context menu groups
    private static final int MENU_SET_AS_RINGTONE = 1;
    private static final int MENU_SET_AS_NOTIFICATION_SOUND = 2;
    private static final int MENU_SET_AS_ALARM_SOUND = 3;
    private static final int MENU_SHARE = 4;
    private static final int MENU_PROPERTIES = 6;
    /**
     * onCreateContextMenu adds each item with one of these values as its group id and the list
     * position as its item id; onContextItemSelected switches on the group id and turns the item
     * id back into a playlist index.
     */
    private static final int MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_DOWNLOAD = 12;
    private static final int MENU_CANCEL_DOWNLOAD = 13;
    private static final int MENU_STREAM = 14;
    private static final int MENU_PLAY = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_REWIND = 18;
    private static final int MENU_DELETE = 19;

    /**
     * Last text put into the title label; saved as "StatusText" in onSaveInstanceState and
     * reapplied in onCreate, so an error message survives recreation.
     */
    private String statusText;
    /**
     * Shared with the list adapter, with AudioService through setPlaylist, and with the playlist
     * manager through its static slot; PlaylistManagerReceiver replaces it when a load or
     * expansion finishes.
     */
    Playlist playlist;
    private PlaylistManagerReceiver playlistReceiver;

    // Media type
    int mediaType = -1;
    
    // Playback mode
    private PlayMode streamingMode = PlayMode.STREAM;
    
    // Toast reused for repeat mode messages
    private Toast toast = null;
    
    /**
     * When set, updateListAdapter starts track 0 if the service is stopped, or paused on a
     * different playlist, and then clears it; onCreate resets it to false.
     */
    boolean needsResume;

    // Label that shows the title of the current track or an error message.
    private TextView titleText;
    
    // Background image of the list.
    private ImageView backgroundImage;
    
    // Audio playback service
    AudioService audioService;
    /**
     * audioServiceBinding is raised before bindService so a second bind is not issued while one is
     * pending; onStop clears both flags after unbinding so the next onStart binds again.
     */
    boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;
    /**
     * The same connection object is used for bindService and unbindService, which the platform
     * requires to match a binding to its release.
     */
    private ServiceConnection audioServiceConnection = new PodcastPlaybackConnection(this);
    private AudioServiceReceiver audioServiceReceiver;
    
    // Audio cache service
    AudioCacheService audioCacheService;
    /**
     * Same pattern as the audio service flags: audioCacheBinding guards onStart against a
     * duplicate bind, and onStop clears both after unbinding.
     */
    boolean audioCacheBound;
    private boolean audioCacheBinding;
    private ServiceConnection audioCacheConnection = new PodcastCacheConnection3(this);
    private AudioCacheServiceReceiver audioCacheReceiver;
    CacheManager statusSource;
    
    // Set ringtone receiver and context menu flags
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Gate the ringtone, notification-sound and alarm-sound branches of onContextItemSelected;
     * each starts false.
     */
    private boolean playlistCanRingtone = false;
    private boolean playlistCanSave = false;
    private boolean playlistCanSkip = false;
    
    // Share menu
    private boolean shareEnabled = true;
    
    // Share action provider
    private boolean shareProviderEnabled = false;
    

    // Indicates whether an orientation change is in progress.
    private boolean retainingInstance;
    
    /**
     * Created when the cache service broadcasts LOADED for this playlist's cache file, and
     * cancelled and cleared in onStop.
     */
    CacheStatusTask cacheLoadTask;
    
    // Text which shows the amount of time that has elapsed since playback started.
    TextView currentTimeText;
    
    // Seek bar which displays the amount of time that has elapsed since playback started.
    SeekBar seekBar;
    Runnable refreshRunnable = new ProgressUpdater3(this);

    boolean dirty = false;

    // Display rotation when the activity was created.
    private int rotation = -1;

    /**
     * Static, so one value is shared by every instance; onCreateContextMenu offers the download
     * items only while it is true.
     */
    static boolean downloadEnabled = true;
    /**
     * Added to a list position to get a playlist index in onCreateContextMenu,
     * onContextItemSelected and onListItemClick; at its default of 0, row 5 is playlist index 5.
     */
    private int listOffset;

    // Track info dialog and current task
    private View trackInfoView;
    /**
     * Fields shown by the track-info dialog; onSaveInstanceState writes them under the TrackInfo
     * keys and onCreate reads them back, so the dialog can be refilled after rotation.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Vertical scroll of the dialog's scroll view, captured in onSaveInstanceState and read back
     * in onCreate with a default of 0.
     */
    int scrollPosition;
    /**
     * Item whose information is being fetched or shown; onSaveInstanceState stores it only when it
     * is non-null, and onCreate treats its presence as a track-info restore.
     */
    AudioItem trackInfoItem;
    /**
     * Loader started by onPrepareDialog for DIALOG_GET_TRACK_INFO; onDestroy cancels it and clears
     * the reference.
     */
    Loadable currentTask;
    /**
     * onPrepareDialog fills the info view only while this is true; it is saved as
     * "ShowingTrackInfo".
     */
    boolean showingTrackInfo;
    
    /**
     * expandable decides whether the playlist goes through the manager and is saved in onStop;
     * refreshNeeded keeps the refresh menu item; progressVisible records a spinner that must be
     * shown once that item exists. All three are kept in the instance bundle.
     */
    private boolean expandable;
    private boolean refreshNeeded;
    private boolean progressVisible;
    private MenuItem refreshMenuItem;
    /**
     * List state captured in onRestoreInstanceState and applied in onResume, then cleared so it is
     * applied only once.
     */
    private Parcelable listState;
    
    /**
     * Static helper shared by all instances; onCreate asks it whether the action bar should show
     * the home-as-up icon.
     */
    private static HomeAsUpHelper actionBarHelper = new HomeAsUpHelper();

    /**
     * Created on the thread that builds the activity; onPrepareDialog posts its fallback and error
     * tasks through it so they run after the dialog preparation returns.
     */
    private final Handler handler = new Handler();

    private RepeatingTask actionHelper = new RepeatingTask(new BlinkTask2(this));

    /**
     * Creates a status text phrase describing the track.
     * The description includes the track title, album, artist, published date and file name.
     * @param item      Track
     * @return Phrase describing the track.
     */
    private String describeTrack(AudioItem item) {
        // Stays empty for a null item, or for an item with no title and an empty URI; the result
        // is then the listening_to phrase with an empty argument.
        String fullInfo = "";

        if (item != null) {
            String title = item.getTitle();
            if ((title != null) && (title.length() > 0)) {
                String album = item.getAlbum();
                String artist = item.getArtist();
                String dateStr = item.getDate();

                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasDate = ((dateStr != null) && (dateStr.length() > 0));

                // Builds "title (album, artist, date) uri" from whichever parts are present,
                // separated by commas. Example: title "Ep 1", artist "B", no album or date gives
                // "Ep 1 (B) ep1.mp3".
                if (hasAlbum || hasArtist || hasDate) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasDate) {
                            // The date string is parsed by DateParser and printed as an
                            // abbreviated, locale-formatted date without a time.
                            Date pubDate = DateParser.parse(dateStr);
                            title += ", " + DateUtils.formatDateTime(this, pubDate.getTime(), 
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL
                                    );
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasDate) {
                            Date pubDate = DateParser.parse(dateStr);
                            title += ", " + DateUtils.formatDateTime(this, pubDate.getTime(), 
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL
                                    );
                        }
                    } else if (hasDate) {
                        Date pubDate = DateParser.parse(dateStr);
                        title += DateUtils.formatDateTime(this, pubDate.getTime(), 
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL
                                );
                    }

                    title += ")";
                }

                if (title.length() > 0) {
                    title += " ";
                }
                // The URI is always appended for titled items, after a single space.
                title += item.getUri();
                fullInfo = title;
            } else {
                // Without a title the URI alone is used, and only when it is non-empty.
                String subtitle = item.getUri();
                if ((subtitle != null) && (subtitle.length() > 0)) {
                    fullInfo = item.getUri();
                }
            }
        }

        // Wraps the text in the listening_to format string, so callers get a full sentence even
        // when the text is empty.
        return getString(R.string.listening_to, fullInfo);
    }

    /**
     * Asks the SetRingtoneService to set the item at the indicated position in the playlist
     * as a ringtone, notification sound or alarm sound.
     * @param position      Position in the playlist of the selected item
     * @param ringtoneType  Type of ringtone to set.
     */
    private void setAsRingtone(int position, int ringtoneType) {
        // Setting a ringtone is refused with a toast naming the ringtone type whenever external
        // storage is not mounted.
        String externalStorageState = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            Playlist items = this.playlist;
            if (items != null) {
                AudioItem itemSelected = null;
                // An out-of-range position leaves itemSelected null, which leads to the
                // could-not-get-item toast.
                if (items.isValidIndex(position)) {
                    itemSelected = items.getItem(position);
                }
                if (itemSelected != null) {
                    // Live streams are rejected with a toast that names the requested type.
                    if (itemSelected.getSource().isLiveStream()) {
                        Toast.makeText(this, 
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), 
                                Toast.LENGTH_LONG
                                ).show();
                    } else {
                        // isPhone is true when the telephony service is missing or reports any
                        // phone type but NONE, so only a device reporting PHONE_TYPE_NONE is
                        // blocked, and only for TYPE_RINGTONE; notification and alarm sounds still
                        // go through.
                        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
                        boolean isPhone = (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE); 
                        if (!isPhone && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            // The item, the playlist's folder and the type go to
                            // SetRingtoneService, whose RINGTONE_SET and ERROR broadcasts reach
                            // SetRingtoneReceiver, registered in onStart.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.stream.alquran.SetRingtoneService.AUDIO_ITEM", itemSelected);
                            intent.putExtra("com.stream.alquran.SetRingtoneService.AUDIO_FOLDER", items.getFolder());
                            intent.putExtra("com.stream.alquran.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, 
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), 
                    Toast.LENGTH_LONG
                    ).show();
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist; maxAge travels as the
     * MAX_AGE_MILLISECS extra. onCreate passes 0 while track info is being restored and a day
     * otherwise, and onRestart passes a day. The answer comes back as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED, and the latter triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.stream.alquran.Podcast12528.PlaylistManager.action.LOAD", 
                null, 
                this, 
                Podcast12528_PlaylistManager.class
                );
        intent.putExtra("com.stream.alquran.PlaylistManager.extra.FILENAME", "Podcast12528_playlist.json");
        intent.putExtra("com.stream.alquran.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist and status source,
     * then restores the scroll position saved by savePlaybackState and starts a pending resume.
     */
    void updateListAdapter(ListView listView) {
        if (listView != null) {
            if (this.getListAdapter() == null) {
                this.setListAdapter(
                        new PlaylistAdapter(this, 
                                this.playlist, 
                                this.audioCacheService, 
                                R.layout.podcast_list_row_podcast12528));
            } else {
                PlaylistAdapter listAdapter = (PlaylistAdapter)this.getListAdapter();
                if (listAdapter != null) {
                    listAdapter.setPlaylist(this.playlist);
                    if (this.audioCacheService != null) {
                        // The cache service is passed only while bound; onStop sets the adapter's
                        // status source back to null.
                        listAdapter.setStatusSource(this.audioCacheService);
                    }
                }
            }
            // listIndex and listTop come from savePlaybackState; their defaults of 0 put the first
            // row flush with the top.
            SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                int listTop = preferences.getInt("listTop", 0);
                getListView().setSelectionFromTop(listIndex, listTop);
            }
            // Example: after needsResume is set, if the service is paused on another playlist,
            // track 0 of this one is started; if it is paused on this playlist, nothing starts.
            // Either way the flag is cleared so this happens at most once.
            if (this.needsResume && (this.playlist != null) && (this.audioService != null)) {
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped()
                        || (this.audioService.isPaused() && !samePlaylist)
                        ) {
                    playTrack(0);
                }
                this.needsResume = false;
            }
        }
    }

    /**
     * Applies the repeat mode to the service and the playlist, stores it and shows the message, if any.
     * @param repeatMode
     * @param message
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        // The service and the playlist both get the mode so the running player and the shown list
        // agree.
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.setRepeatMode(repeatMode);
        }
        // Stored under "REPEAT_MODE" in the SoundBoardActivity preferences file; the repeat
        // indicator in onClick reads the same key to pick the next mode.
        SharedPreferences settings = this.getSharedPreferences("com.stream.alquran.SoundBoardActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor prefsEditor = settings.edit(); 
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name()); 
                prefsEditor.commit(); 
            }
        }
        if ((message != null) && (message.length() > 0)) {
            if ((message != null) && (message.length() > 0)) {
                // One Toast is created lazily and reused, so repeated taps replace its text
                // instead of queueing a new toast per tap.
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
     * The label is looked up lazily because playTrack and onStop set titleText to null; the text
     * is also kept in statusText for saving.
     */
    private void setStatusText(String message) {
        statusText = message;

        if (titleText == null) {
            titleText = (TextView)findViewById(R.id.track_title);
        }
        if (titleText != null) {
            titleText.setText(message);
        }
    }

    /**
     * Tells whether the file has been stored in the audio cache.
     */
    boolean isInCache(String fileName) {
        // True only with a bound cache service, a non-empty name, and an existing file at the path
        // the cache service gives for that name.
        return (this.audioCacheService != null)
                && (fileName != null)
                && (fileName.length() > 0)
                && new File(this.audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Marks the position as current, gives the playlist to the service and sends a play intent
     * with TRACK_INDEX; the same position is used as both adapter and playlist index.
     */
    final void playTrack(int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }
        // Needs the list adapter to be set; the item is only checked for null before the play
        // request is built.
        AudioItem selectedItem = (AudioItem)this.getListAdapter().getItem(position);

        if ((selectedItem != null) && (this.audioService != null)) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.refresh();
            this.audioService.setActive(true);

            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.stream.alquran.extra.TRACK_INDEX", position);
            if (this.audioCacheService != null) {
                String fileName = selectedItem.getUri();
                // Only positions of 0 or more become SEEK_TO; MENU_REWIND stores 0 here, so after
                // a rewind the track restarts from the beginning.
                int seekPosition = this.audioCacheService.getInt(fileName);
                if (seekPosition >= 0) {
                    intent.putExtra("com.stream.alquran.extra.SEEK_TO", seekPosition);
                }
            }
            this.startService(intent);

            // Bind to the service unless already bound.
            this.titleText = null;
            // Binds with the same play intent when no binding exists yet, so the activity gets the
            // service object once it starts.
            if (this.audioServiceBound == false) {
                this.audioServiceBinding = true;
                this.bindService(intent, this.audioServiceConnection, BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Carries the current track of the service's playlist over to the given playlist
     * and hands that playlist to the service.
     */
    private void syncServicePlaylist(Playlist playlist) {
        // Hands a newly loaded playlist to the service while keeping the service's current track
        // selected in it; nothing happens without a service or a playlist.
        if ((this.audioService != null) && (playlist != null)) {
            Playlist currentPlaylist = this.audioService.getPlaylist();
            if (currentPlaylist != null) {
                // Only when the service's playlist does not match this.playlist by sameAs is its
                // current track carried over.
                if (!currentPlaylist.sameAs(this.playlist)) {
                    // A service playing some other playlist is left untouched, and the method
                    // returns without calling setPlaylist.
                    if (!currentPlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    // The service's index is trusted only when the item at it matches the
                    // service's current item; otherwise the current item is looked up in the new
                    // playlist, first as an item and then by URI. Example: service index 4 but the
                    // playing item now sits at index 6, so indexOf gives 6.
                    int position = currentPlaylist.getCurrentIndex();
                    if ((position == -1)
                            || !AudioItem.isSame(currentPlaylist.getItem(position), this.audioService.getCurrentItem())
                            ) {
                        AudioItem item = this.audioService.getCurrentItem();
                        if (item != null) {
                            position = playlist.indexOf(item);
                            if (position == -1) {
                                position = playlist.indexOfUri(item.getUri());
                            }
                        } else {
                            position = -1;
                        }
                    }
                    // A position of -1 leaves the new playlist's current index as it was.
                    if (playlist.isValidIndex(position)) {
                        playlist.setCurrentIndex(position);
                    }
                }
                // Copies the player state so the list can show whether the current track is
                // playing.
                playlist.setPlayerState(this.audioService.getState());
            }
            // Also reached when the service had no playlist, so it then adopts the given one.
            this.audioService.setPlaylist(playlist);
            this.audioService.refresh();
        }
    }

    /**
     * Gets the name of a ringtone type.
     * @param ringtoneType      One of the constants: RingtoneManager.TYPE_RINGTONE,
     *                          RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM
     * @return Name of the ringtone type.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        // Any type other than the three RingtoneManager constants throws IllegalArgumentException;
        // the callers in this file pass only those three.
        String name = "";
        switch (ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE:
            name = getString(R.string.ringtone);
            break;
        case RingtoneManager.TYPE_ALARM:
            name = getString(R.string.alarm_sound);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            name = getString(R.string.notification_sound);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    /**
     * Builds a playlist with the same name and settings as onCreate but without tracks, puts it in
     * the manager's static slot, and asks the manager to expand it from the resource arrays and
     * save it. The result arrives as PLAYLIST_EXPANDED or an ERROR with ERROR_EXPANDING, and both
     * hide the spinner.
     */
    final void expandPlaylist() {
        // Expand the playlist if possible, otherwise update the current list adapter.
        Intent intent = new Intent("com.stream.alquran.Podcast12528.PlaylistManager.action.EXPAND", 
                null, 
                getApplicationContext(), 
                Podcast12528_PlaylistManager.class
                );
        
        final String prefix = "Podcast12528/";
        final String playlistFilename = "podcast_playlist_477679_495624_12528";
        PlaylistExpander expander = new PlaylistExpander(this);
        Playlist selectedPlaylist = expander.setName(prefix + playlistFilename)
                .setExpandMode(ExpandMode.MANUAL)
                .setShuffleMode(getShuffleMode())
                .setRepeatMode(RepeatMode.OFF)
                .setDetailActivity("com.stream.alquran.Podcast12528_Episode")
                .build();
        
        // A null build gives a toast and redraws the list with whatever playlist is already held.
        if (selectedPlaylist != null) {
            Podcast12528_PlaylistManager.setPlaylist(selectedPlaylist);
            intent.putExtra("com.stream.alquran.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast12528_track_files);
            intent.putExtra("com.stream.alquran.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast12528_track_titles);
            intent.putExtra("com.stream.alquran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast12528_track_descriptions);
            intent.putExtra("com.stream.alquran.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast12528_track_types);
            intent.putExtra("com.stream.alquran.PlaylistManager.extra.FILENAME", "Podcast12528_playlist.json");
            intent.putExtra("com.stream.alquran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
            
            // Shows the spinner now, or marks it pending if the refresh menu item does not exist
            // yet.
            showRefreshProgress();
        } else {
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            updateListAdapter(getListView());
        }
    }

    final ShuffleMode getShuffleMode() {
        // The shuffle mode is always sequential.
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.getShuffleMode();
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Saves the first visible row and its pixel offset for setSelectionFromTop in
     * updateListAdapter. Example: row 12 scrolled up 30 pixels saves listIndex 12 and listTop -30;
     * an empty list saves 0 and 0.
     */
    private void savePlaybackState() {
        // Record the position of the list view and the state of the playlist.
        int index = getListView().getFirstVisiblePosition();
        View view = getListView().getChildAt(0);
        int top = (view == null) ? 0 : view.getTop();

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                editor.putInt("listTop", top);
                // Player state and current index are saved only when a playlist exists; the list
                // position is saved regardless.
                if (this.playlist != null) { 
                    editor.putString("playerState", this.playlist.getState().name());
                    editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * @return true if the audio service is using this playlist.
     */
    final boolean isPlaylistPlaying() {
        return (this.audioService != null) 
                && (this.playlist != null) 
                && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Creates an intent that shares what is being listened to.
     */
    private Intent createShareIntent() {
        // Text comes, in order, from the service's now-playing text plus the current URI while the
        // service is active, then from describeTrack of the playlist's current item, then from a
        // phrase naming the media type.
        String text = "";

        if ((this.audioService != null) && this.audioService.isActive()) {
            String description = this.audioService.getNowPlayingText();
            // The no_track placeholder text is skipped, so only a real description becomes the
            // listening_to phrase.
            if ((description != null) && (description.length() > 0) && !description.equals(getString(R.string.no_track))) {
                text = getString(R.string.listening_to, description);                
            }
            AudioItem item = this.audioService.getCurrentItem();
            if (item != null) {
                if (text.length() > 0) {
                    text += " ";
                }
                text += item.getUri();
            }
        } else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
            text = describeTrack(this.playlist.getCurrentItem());
        }
        if (text.length() == 0) {
            String mediaTypeName = ActionBarHelper.getTitle(this, this.mediaType);
            text = getString(R.string.listening_to, mediaTypeName);
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        return shareIntent;
    }

    /**
     * With the refresh item present its action view becomes a spinner and nothing is pending;
     * otherwise progressVisible records that onCreateOptionsMenu must show it once the item is
     * found.
     */
    private void showRefreshProgress() {
        if (this.refreshMenuItem != null) {
            this.refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            progressVisible  = false;
        } else {
            progressVisible  = true;
        }
    }

    /**
     * Removes the spinner and clears any pending request, even when the menu item does not exist.
     */
    final void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        progressVisible  = false;
    }

    /**
     * The playlist travels through the manager's static slot, not the intent, so it is set before
     * the SAVE request starts; onStop calls this only for expandable playlists while no save or
     * expansion runs.
     */
    final void savePlaylist() {
        Intent intent = new Intent("com.stream.alquran.Podcast12528.PlaylistManager.action.SAVE", 
                null, 
                this, 
                Podcast12528_PlaylistManager.class
                );
        intent.putExtra("com.stream.alquran.PlaylistManager.extra.FILENAME", "Podcast12528_playlist.json");
        Podcast12528_PlaylistManager.setPlaylist(this.playlist);
        this.startService(intent);
    }
    
    /**
     * Both flags are checked so onStart and the autoplay path in AudioCacheServiceReceiver cannot
     * issue a second bind; the START intent carries the same PLAYER_TYPE value as the play intents
     * elsewhere in this file.
     */
    final void bindAudioService() {
        if ((this.audioServiceBound == false)
                && (this.audioServiceBinding == false)
                ) {
            // Bind to the audio service, creating it if needed.
            this.audioServiceBinding = true;
            Intent audioServiceStartIntent = new Intent("com.stream.alquran.audio.action.START", 
                    null, 
                    this, 
                    AudioService.class);
            audioServiceStartIntent.putExtra("com.stream.alquran.extra.PLAYER_TYPE", 2);
            bindService(audioServiceStartIntent, this.audioServiceConnection, BIND_AUTO_CREATE);
        }
    }

    
    // ------------------------------------------------------------------------------------------
    // Activity overrides
    // ------------------------------------------------------------------------------------------

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Hooks run before super.onBackPressed, which finishes the activity.
        ActivityHooks.onBackPressed(this);
        super.onBackPressed();
    }

    /**
     * OnClick listener for the play, stop, prev, next buttons.
     */
    @Override
    public void onClick(View view) {
        // Handles the transport buttons and the shuffle and repeat indicators; views other than
        // these ids are ignored.
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.refresh();
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    // Plays the playlist's current track, or index 0 when there is no playlist.
                    intent.putExtra("com.stream.alquran.extra.TRACK_INDEX", (this.playlist != null) ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.stream.alquran.extra.PLAYER_TYPE", 2);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // While the service plays this playlist, prev and next go to the service;
                // otherwise only the playlist's cursor moves and the list is redrawn, without
                // starting playback.
                if (isPlaylistPlaying()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else {
                    if (this.playlist != null) {
                        this.playlist.previous();
                        BaseAdapter listAdapter = (BaseAdapter)getListAdapter();
                        if (listAdapter != null) {
                            listAdapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else {
                    if (this.playlist != null) {
                        this.playlist.moveToNext(AdvanceMode.MANUAL);
                        BaseAdapter listAdapter = (BaseAdapter)getListAdapter();
                        if (listAdapter != null) {
                            listAdapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle_box) {
                boolean isShuffle = (getShuffleMode() == ShuffleMode.SEQUENTIAL);
                ShuffleMode shuffleMode = isShuffle ? ShuffleMode.SHUFFLE : ShuffleMode.SEQUENTIAL;
                
                String message = isShuffle? getString(R.string.audio_shuffle_is_on) : getString(R.string.audio_shuffle_is_off);
                
            } else if (id == R.id.indicator_repeat_box) {
                // Reads the stored mode, OFF by default, and cycles OFF to ONE_TRACK to ALL_TRACKS
                // and back to OFF, showing a matching toast.
                RepeatMode repeatMode = RepeatMode.valueOf(getSharedPreferences("com.stream.alquran.SoundBoardActivity", MODE_PRIVATE)
                        .getString("REPEAT_MODE", RepeatMode.OFF.name()));
                switch (repeatMode) {
                case OFF:
                    repeatMode = RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    repeatMode = RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    repeatMode = RepeatMode.OFF;
                    setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem menuItem) {
        // Item ids of -1 and unknown groups go to the superclass; every known group counts as
        // handled even when its action does nothing.
        boolean handled = false;
        int id = menuItem.getItemId();
        
        if (id != -1) {
            // The item id holds the raw list position set in onCreateContextMenu, so the offset is
            // added here to get the playlist index.
            int actualItemId = id + this.listOffset;
            int groupId = menuItem.getGroupId();
            handled = true;

            switch (groupId) {
            case MENU_DOWNLOAD_AND_PLAY: {
                // Download the selected file and queue so it starts playing automatically.
                if (this.playlist != null) {
                    AudioItem itemSelected = this.playlist.getItem(actualItemId);
                    // Only remote items that are not live streams are downloaded; the bound
                    // service is called directly, and without it the same request goes as a
                    // DOWNLOAD intent whose AUTOPLAY extra is true, which
                    // AudioCacheServiceReceiver honours on DOWNLOADED.
                    if ((itemSelected != null) && itemSelected.isRemote() && !itemSelected.getSource().isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.download(itemSelected.getUri(), false, true);
                        } else {
                            Intent intent = new Intent("com.stream.alquran.AudioCache.action.DOWNLOAD", 
                                    null, 
                                    getApplicationContext(), 
                                    AudioCacheService.class
                                    );
                            intent.putExtra("com.stream.alquran.extra.FROM_URI", itemSelected.getUri());
                            intent.putExtra("com.stream.alquran.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            case MENU_DOWNLOAD: {
                // Download the selected file without playing it.
                if (this.playlist != null) {
                    AudioItem itemSelected = this.playlist.getItem(actualItemId);
                    // Same checks as download-and-play, but AUTOPLAY is false, so
                    // AudioCacheServiceReceiver will not start playback when the file arrives.
                    if ((itemSelected != null) && itemSelected.isRemote() && !itemSelected.getSource().isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.download(itemSelected.getUri(), false, false);
                        } else {
                            Intent intent = new Intent("com.stream.alquran.AudioCache.action.DOWNLOAD", 
                                    null, 
                                    getApplicationContext(), 
                                    AudioCacheService.class
                                    );
                            intent.putExtra("com.stream.alquran.extra.FROM_URI", itemSelected.getUri());
                            intent.putExtra("com.stream.alquran.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            case MENU_CANCEL_DOWNLOAD: {
                // Cancelling needs the bound cache service; there is no intent fallback here.
                if ((this.playlist != null) && (this.audioCacheService != null)) {
                    AudioItem itemSelected = this.playlist.getItem(actualItemId);
                    if (itemSelected != null) {
                        // Cancel the download.
                        this.audioCacheService.cancelDownload(itemSelected.getUri());
                    }
                }
                break;
            }
            case MENU_STREAM:
                // Just stream the selected item.
                playTrack(actualItemId);
                break;
            case MENU_PLAY:
                playTrack(actualItemId);
                break;
            case MENU_PAUSE: {
                // Pause and stop act only when the chosen row is the current track of the playlist
                // the service is playing; any other row is ignored.
                boolean trackPlaying = (this.audioService != null) 
                        && (this.playlist != null) 
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                        && (this.playlist.isCurrentIndex(actualItemId));
                if (trackPlaying) {
                    this.audioService.refresh();
                    this.audioService.setActive(true);
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            }
            case MENU_STOP: {
                boolean trackPlaying = (this.audioService != null) 
                        && (this.playlist != null) 
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                        && (this.playlist.isCurrentIndex(actualItemId));
                if (trackPlaying) {
                    this.audioService.refresh();
                    this.audioService.setActive(true);
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            }
            case MENU_REWIND: {
                boolean trackPlaying = (this.audioService != null) 
                        && (this.playlist != null) 
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                        && (this.playlist.isCurrentIndex(actualItemId));
                // Rewind needs both the service and a playlist; without them nothing changes.
                if ((this.audioService != null) && (this.playlist != null)) {
                    int seekPosition = 0;
                    boolean seek = false;

                    // For the playing track the player seeks to 0 now and the cache also stores 0
                    // for its URI; for another track only the stored 0 is written, which playTrack
                    // later sends as SEEK_TO. The list is redrawn only when one of these happened.
                    if (trackPlaying) {
                        this.audioService.refresh();
                        this.audioService.setActive(true);
                        this.audioService.seekTo(seekPosition);
                        seek = true;

                        if (this.audioCacheService != null) {
                            // Remember position in case we start with a different track later.
                            String fileName = this.playlist.getUri(actualItemId);
                            this.audioCacheService.putInt(fileName, seekPosition);
                        }
                    } else {
                        // Rewind to beginning of this track, even though it isn't playing.
                        if (this.audioCacheService != null) {
                            // Remember position in case we start with a different track later.
                            String fileName = this.playlist.getUri(actualItemId);
                            this.audioCacheService.putInt(fileName, seekPosition);
                            seek = true;
                        }
                    }
                    if (seek) {
                        BaseAdapter listAdapter = (BaseAdapter)this.getListAdapter();
                        if (listAdapter != null) {
                            listAdapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deleting goes straight to the bound cache service or, without it, as a DELETE
            // intent; the DELETED broadcast then shows a toast if the file belongs to this
            // playlist.
            case MENU_DELETE: {
                if (this.playlist != null) {
                    AudioItem itemSelected = this.playlist.getItem(actualItemId);
                    if (itemSelected != null) {
                        // Remove the file from the cache.
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteFile(itemSelected.getUri());
                        } else {
                            Intent intent = new Intent("com.stream.alquran.AudioCache.action.DELETE", 
                                    null, 
                                    getApplicationContext(), 
                                    AudioCacheService.class
                                    );
                            intent.putExtra("com.stream.alquran.extra.FROM_URI", itemSelected.getUri());
                            startService(intent);
                        }
                    }
                }
                break;
            }
            // Shares the describeTrack text of the chosen item, or the media-type phrase if that
            // text is empty; nothing happens while sharing is disabled.
            case MENU_SHARE: {
                Intent shareIntent = null;
                if (shareEnabled) {
                    if (this.playlist != null) {
                        AudioItem itemSelected = this.playlist.getItem(actualItemId);
                        if (itemSelected != null) {
                            String text = describeTrack(itemSelected);
                            if (text.length() == 0) {
                                String mediaTypeName = ActionBarHelper.getTitle(this, mediaType);
                                text = this.getString(R.string.listening_to, mediaTypeName);
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        this.startActivity(shareIntent);
                    }
                }
                break;
            }
            case MENU_PROPERTIES: {
                // The item is remembered before showDialog because onPrepareDialog reads
                // trackInfoItem to start the fetch, and onSaveInstanceState stores it if the
                // screen rotates meanwhile.
                if (this.playlist != null) {
                    AudioItem itemSelected = this.playlist.getItem(actualItemId);
                    if (itemSelected != null) {
                        itemSelected.getSource().isLiveStream();
                        // Remember which track is being queried in case the screen rotates
                        // while fetching the track info.
                        this.trackInfoItem = itemSelected;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                break;
            }
            // Each ringtone branch runs only when its flag field is set; the flags start false.
            case MENU_SET_AS_RINGTONE:
                if (playlistCanRingtone) {
                    setAsRingtone(actualItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case MENU_SET_AS_NOTIFICATION_SOUND:
                if (playlistCanSave) {
                    setAsRingtone(actualItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case MENU_SET_AS_ALARM_SOUND:
                if (playlistCanSkip) {
                    setAsRingtone(actualItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                handled = super.onContextItemSelected(menuItem);
                break;
            }
        } else {
            handled = super.onContextItemSelected(menuItem);
        }
        return handled;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.audio_list);
        
        // -1 marks an unset media type, so the theme id is read from ActionBarHelper only once per
        // instance.
        if (this.mediaType == -1) {
            this.mediaType = ActionBarHelper.getThemeId(this);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // The "list" key tells the helper which screen asks whether to show the home-as-up
            // icon.
            boolean useBackIcon = actionBarHelper.shouldUseHomeAsUp(this, "list");
            ActionBarHelper.setupActionBar(actionBar, false, useBackIcon);
            ActionBarHelper.applyTheme(this, actionBar, this.mediaType);
        }
        ListView listView = getListView();
        this.registerForContextMenu(listView);
        
        // Add background image and frosting
        this.backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (this.backgroundImage != null) {
            ImageLoader.loadImage(this.backgroundImage, 
                    this.getResources(), 
                    R.drawable.podcast12528_background_image
                    );
        }
        View frosting = findViewById(R.id.background_frosting);
        if (frosting != null) {
            // The tint is applied as the background color of the frosting view.
            final int tint = 0x7F333333;
            frosting.setBackgroundColor(tint);
        }

        // restoringTrackInfo is true when the previous instance was showing the info dialog or was
        // still fetching for an item.
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            // These variables signal that the previous instance had the track info dialog open or a task in progress.
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            restoringTrackInfo = this.showingTrackInfo || (this.trackInfoItem != null);

            this.trackTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackYear = savedInstanceState.getString("TrackInfoYear");
            this.trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackDescription = savedInstanceState.getString("TrackInfoDescription");
            this.scrollPosition = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // setStatusText is used so the label shows the restored text straight away.
            String messageText = savedInstanceState.getString("StatusText");
            if (messageText != null) {
                this.setStatusText(messageText);
            }
            
            // Restore refresh menu item state.
            this.progressVisible = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.expandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
        this.needsResume = false;
        
        // When the manager is idle, an expandable playlist is loaded through the manager and the
        // list is filled later by PlaylistManagerReceiver; a fixed playlist is built here from the
        // resource arrays and shown at once.
        if (!Podcast12528_PlaylistManager.isLoadingOrExpanding(this)) {
            this.expandable = Playlist.isExpandable(this, R.array.Podcast12528_track_types, R.array.Podcast12528_track_files);

            if (this.expandable) {
                // Load the saved playlist; a copy up to one day old is accepted unless track info is being restored.
                this.refreshNeeded = true;
                // Example: with the info dialog being restored maxAge is 0; otherwise it is one
                // day in milliseconds.
                long maxAgeMillis = (this.showingTrackInfo || restoringTrackInfo) ? 0 : DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxAgeMillis);
            } else {
                PlaylistExpander expander = new PlaylistExpander(this);
                final String prefix = "Podcast12528/";
                final String playlistFilename = "podcast_playlist_477679_495624_12528";

                this.playlist = expander.setName(prefix + playlistFilename)
                        .setTracks(this, 
                                R.array.Podcast12528_track_files, 
                                R.array.Podcast12528_track_titles, 
                                R.array.Podcast12528_track_descriptions,
                                R.array.Podcast12528_track_types)
                        .setExpandMode(ExpandMode.MANUAL)
                        .setShuffleMode(getShuffleMode())
                        .setRepeatMode(RepeatMode.OFF)
                        .setDetailActivity("com.stream.alquran.Podcast12528_Episode")
                        .build();
                updateListAdapter(listView);
            }
        } else {
            // While the manager is busy its broadcast will deliver the playlist; expandable and
            // refreshNeeded are recomputed only on a fresh start, since a bundle already restored
            // them.
            if (savedInstanceState == null) {
                // No saved state: check whether the playlist can be expanded.
                this.expandable = Playlist.isExpandable(this, R.array.Podcast12528_track_types, R.array.Podcast12528_track_files);
                this.refreshNeeded = this.expandable;
            }
            if (Podcast12528_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // The volume keys control the music stream.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        ActivityHooks.onCreate(this, (LinearLayout)findViewById(R.id.contentLayout));
        ThemeHelper.apply(this);

        // The display's rotation at creation is stored in rotation.
        Display defaultDisplay = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.rotation = defaultDisplay.getRotation();
        }
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        // Builds the menu for the long-pressed row; rows outside the playlist get no items at all.
        super.onCreateContextMenu(menu, view, menuInfo);

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        // info.position is kept as the item id of every added entry, and the offset is added only
        // for the lookup here and again on selection.
        int id = info.position + this.listOffset;

        if ((this.playlist != null) 
                && (this.playlist.isValidIndex(id))
                ) {
            AudioItem item = this.playlist.getItem(id);
            if (item != null) {
                menu.setHeaderTitle(item.getTitle());
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            
            // Without a bound cache service only share and track-info items are added.
            if (this.audioCacheService != null) {
                // Remote tracks that are not cached yet get the download and streaming items.
                boolean offerDownload = (item != null)
                        && item.isRemote()
                        && !item.isLocal()
                        && !this.audioCacheService.isLoaded(item.getUri());

                if (offerDownload) {
                    if (downloadEnabled) {
                        boolean canDownload = false;
                        if (this.audioCacheService != null) {
                            CacheState state = this.audioCacheService.loadItem(item.getUri());
                            // Downloading is offered unless the item is already queued,
                            // downloading, downloaded or playing.
                            canDownload = (state != CacheState.QUEUED)
                                    && (state != CacheState.DOWNLOADING)
                                    && (state != CacheState.DOWNLOADED)
                                    && (state != CacheState.PLAYING);
                        }
                        if (canDownload) {
                            CacheState mode = this.audioCacheService.loadItem(item.getUri());
                            // Download-and-play is left out for an item that is streaming, leaving
                            // plain download.
                            if (mode != CacheState.STREAMING) {
                                menu.add(MENU_DOWNLOAD_AND_PLAY, 
                                        info.position, 
                                        Menu.NONE, 
                                        R.string.audio_context_menu_download_and_play
                                        );
                            }
                            menu.add(MENU_DOWNLOAD, 
                                    info.position, 
                                    Menu.NONE, 
                                    R.string.audio_context_menu_download
                                    );
                        }
                    }

                    boolean offerCancel;
                    // Cancel appears only while the cache reports DOWNLOADING.
                    offerCancel = (this.audioCacheService != null) 
                            && (this.audioCacheService.loadItem(item.getUri()) == CacheState.DOWNLOADING);
                    if (offerCancel) {
                        menu.add(MENU_CANCEL_DOWNLOAD, 
                                info.position, 
                                Menu.NONE, 
                                R.string.audio_context_menu_cancel_download
                                );
                    }

                    boolean offerStreaming = false;
                    if (this.audioCacheService != null) {
                        CacheState state = this.audioCacheService.loadItem(item.getUri());
                        // Streaming is offered unless the item is already streaming, downloading,
                        // downloaded or playing.
                        offerStreaming = (state != CacheState.STREAMING)
                                && (state != CacheState.DOWNLOADING)
                                && (state != CacheState.DOWNLOADED)
                                && (state != CacheState.PLAYING);
                    }

                    if (offerStreaming) {
                        menu.add(MENU_STREAM, 
                                info.position, 
                                Menu.NONE, 
                                R.string.audio_context_menu_stream
                                );
                    }
                    // For the current track of the playlist the service is playing, pause needs
                    // the player to be playing, stop needs playing or paused, and rewind needs a
                    // playback position above 0.
                    boolean trackPlaying = (this.audioService != null) 
                            && this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                            && (this.playlist.isCurrentIndex(id));
                    if (trackPlaying) {
                        if (this.audioService.isPlaying()) {
                            menu.add(MENU_PAUSE, 
                                    info.position, 
                                    Menu.NONE, 
                                    R.string.audio_context_menu_pause
                                    );
                        }
                        if (this.audioService.isPlaying() || this.audioService.isPaused()) {
                            menu.add(MENU_STOP, 
                                    info.position, 
                                    Menu.NONE, 
                                    R.string.audio_context_menu_stop
                                    );

                            if (this.audioService != null) {
                                int duration = this.audioService.getPosition();
                                if (duration > 0) {
                                    menu.add(MENU_REWIND, 
                                            info.position, 
                                            Menu.NONE, 
                                            R.string.audio_context_menu_rewind
                                            );
                                }
                            }
                        } else {
                            // For a track that is not being played, rewind appears when the cache
                            // holds a saved position above 0 for its URI.
                            if (this.audioCacheService.getInt(item.getUri()) > 0) {
                                menu.add(MENU_REWIND, 
                                        info.position, 
                                        Menu.NONE, 
                                        R.string.audio_context_menu_rewind
                                        );
                            }
                        }
                    } else {
                        if (this.audioCacheService.getInt(item.getUri()) > 0) {
                            menu.add(MENU_REWIND, 
                                    info.position, 
                                    Menu.NONE, 
                                    R.string.audio_context_menu_rewind
                                    );
                        }
                    }
                } else {
                    // Local or cached items use the playlist's own playback state instead of
                    // asking the player.
                    boolean trackPlaying = (this.audioService != null) 
                            && this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                            && (this.playlist.isCurrentIndex(id));
                    PlaybackState state = this.playlist.getState();
                    // Play is offered unless the row is the current track of the service's
                    // playlist and that playlist is in the Playing state.
                    if ((!trackPlaying)
                            || (state != PlaybackState.Playing)
                            ) {
                        menu.add(MENU_PLAY, 
                                info.position, 
                                Menu.NONE, 
                                R.string.audio_context_menu_play
                                );
                    }
                    
                    if (trackPlaying) {
                        if ((state == PlaybackState.Playing)
                                || (state == PlaybackState.Preparing)
                                ) {
                            menu.add(MENU_PAUSE, 
                                    info.position, 
                                    Menu.NONE, 
                                    R.string.audio_context_menu_pause
                                    );
                        }
                        // Stop appears for the current track in any state but Stopped, including
                        // Paused and Preparing.
                        if (state != PlaybackState.Stopped) {
                            menu.add(MENU_STOP, 
                                    info.position, 
                                    Menu.NONE, 
                                    R.string.audio_context_menu_stop
                                    );
                        }
                        if (this.audioService != null) {
                            int position = this.audioService.getPosition();
                            if (position > 0) {
                                menu.add(MENU_REWIND, 
                                        info.position, 
                                        Menu.NONE, 
                                        R.string.audio_context_menu_rewind
                                        );
                            }
                        }
                    } else {
                        if (this.audioCacheService.getInt(item.getUri()) > 0) {
                            menu.add(MENU_REWIND, 
                                    info.position, 
                                    Menu.NONE, 
                                    R.string.audio_context_menu_rewind
                                    );
                        }
                    }
                    
                    if (item != null) {
                        // Delete appears only for files the cache reports as loaded.
                        if (this.audioCacheService.isLoaded(item.getUri())) {
                            menu.add(MENU_DELETE, 
                                    info.position, 
                                    Menu.NONE, 
                                    R.string.audio_context_menu_delete
                                    );
                        }
                    }
                }
            }
            
            // Share, when enabled, and track info are added for every valid row, with or without
            // the cache service.
            if (this.shareEnabled) {
                menu.add(MENU_SHARE, info.position, Menu.NONE, R.string.audio_context_menu_share);
            }
            menu.add(MENU_PROPERTIES, info.position, Menu.NONE, R.string.audio_context_menu_get_track_info);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The activity creates each managed dialog once per id and reuses it; onPrepareDialog runs
        // before every showing, so per-track content is filled there.
        Dialog dialog = null;
        switch (id) {
        case DIALOG_ABOUT:
            dialog = AboutDialog.createAboutDialog(this);
            break;
        case DIALOG_GET_TRACK_INFO: {
            // Only show the dialog if the information is being fetched.
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            // Back or outside taps cancel the fetching dialog through TaskCancelListener3, which
            // receives this activity.
            progress.setOnCancelListener(new TaskCancelListener3(this));
            dialog = progress;
            break;
        }
        case DIALOG_TRACK_INFO:
            // The inflated view is kept in trackInfoView so onPrepareDialog and
            // onSaveInstanceState can reach its fields and scroll view.
            this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                    .setView(this.trackInfoView)
                    .setPositiveButton(android.R.string.ok, new ResetFlagOnClickListener2(this))
                    .setOnCancelListener(new ResetFlagOnCancelListener2(this));
            dialog = builder.create();
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = super.getSupportMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        // With the share provider off, the share item is removed and sharing stays available
        // through the context menu.
        if (this.shareProviderEnabled) {
            MenuItem shareMenu = menu.findItem(R.id.share);
            if (shareMenu != null) {
                ShareActionProvider sap = (ShareActionProvider) shareMenu.getActionProvider();
                if (sap != null) {
                    // Set the history file
                    sap.setShareHistoryFileName("share_history.xml");
                    
                    // Attach an intent to handle the share event
                    Intent shareIntent = createShareIntent();
                    sap.setShareIntent(shareIntent);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        
        ActionBarHelper.addCommonItems(inflater, menu, true);

        // Show an indeterminate progress indicator in the action bar
        if (this.refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressVisible) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        ActivityHooks.onDestroy(this);
        super.onDestroy();

        AudioService service = this.audioService;
        // Stops any running track-info fetch and drops references to the item, the service and the
        // background drawables.
        if (this.currentTask != null) {
            this.currentTask.cancel(true);
            this.currentTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
        if (this.backgroundImage != null) {
            this.backgroundImage.setImageDrawable(null);
            this.backgroundImage.setBackgroundDrawable(null);
            this.backgroundImage = null;
        }
    }

    @Override
    protected void onListItemClick(ListView listView, View view, int position, long id) {
        // Opens the episode screen for the tapped track; the playlist goes through the manager's
        // static slot and CLEAR_TOP brings back an existing episode screen instead of stacking a
        // new one.
        int index = position + this.listOffset;
        if (index >= 0) {
            Intent intent = new Intent(this, Podcast12528_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", index);
            Podcast12528_PlaylistManager.setPlaylist(this.playlist);
            ActivityStarter starter = new ActivityStarter(this, intent);
            ActivityHooks.launch(this, starter);
        }
        super.onListItemClick(listView, view, position, id);
    }

    /**
     * Handles options menu item clicks.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        // Cases that leave handled false fall through to ActionBarHelper and then to the
        // superclass.
        switch (item.getItemId()) {
        case R.id.stop:
            if (this.audioService != null) {
                startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
            handled = true;
            break;
        case R.id.preferences:
            startActivity(new Intent(this, PodcastPreferences.class));
            handled = true;
            break;
        case R.id.refresh:
            // The scroll position is saved before expanding so updateListAdapter can restore it
            // once the new playlist arrives.
            this.savePlaybackState();
            expandPlaylist();
            handled = true;
            break;
        case R.id.share:
            this.startActivity(createShareIntent());
            handled = true;
            break;
        // The shuffle items set nothing and leave handled false.
        case R.id.shuffle_mode_on: {
            ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
            break;
        }
        case R.id.shuffle_mode_off: {
            ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
            break;
        }
        // Repeat items are consumed only when a playlist exists; the choice is stored without a
        // toast.
        case R.id.repeat_mode_off:
            if (this.playlist != null) {
                setRepeatMode(RepeatMode.OFF, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (this.playlist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (this.playlist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        // Opens the episode screen for the current track, but only while the service plays this
        // playlist and a track is current; otherwise a toast explains there is none.
        case R.id.goto_current_track:
            if ((this.playlist != null) && (this.audioService != null)) {
                boolean playing = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                int position = this.playlist.getCurrentIndex(); 
                if (playing && (position != -1)) {
                    Intent intent = new Intent(this, Podcast12528_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", position);
                    Podcast12528_PlaylistManager.setPlaylist(this.playlist);
                    startActivity(intent);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            handled = true;
            break;
        default:
            break;
        }

        // Short-circuits, so ActionBarHelper and super only see items this switch did not handle.
        return (handled) || ActionBarHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
    }
    
    @Override
    protected void onPause() {
        // The list position and player state are written on each pause, so they are on disk before
        // the activity can be killed.
        ActivityHooks.onPause(this);
        super.onPause();
        // Remember the state of the list and player.
        savePlaybackState();

        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) { 
        // Each info section shows its heading, divider line and text only when its value is
        // non-empty, otherwise all three are set GONE; a missing title shows the no-title text
        // instead.
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (this.showingTrackInfo && (this.trackInfoView != null)) {
                TextView text = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    if ((this.trackTitle != null) && (this.trackTitle.length() > 0)) {
                        text.setText(this.trackTitle);
                    } else {
                        text.setText(getString(R.string.track_has_no_title));
                    }
                }
                
                View header = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                text = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if ((this.trackArtist != null) && (this.trackArtist.length() > 0)) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                header = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                text = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if ((this.trackAlbum != null) && (this.trackAlbum.length() > 0)) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                header = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                text = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if ((this.trackYear != null) && (this.trackYear.length() > 0)) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                header = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if ((this.trackShoutcast != null) && (this.trackShoutcast.length() > 0)) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                header = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                text = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if ((this.trackDescription != null) && (this.trackDescription.length() > 0)) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackDescription);
                        text.setVisibility(View.VISIBLE);
                        
                        // Scroll after the next layout pass.
                        ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posting delays the scroll until after the next layout pass, when the
                            // scroll view has its content height.
                            scrollView.post(new ScrollToPositionTask3(this, scrollView));
                        }
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GET_TRACK_INFO) {
            // Live streams are probed by ProgressTask on the URI; asset files by MetadataLoadTask
            // on a file descriptor; other items by MetadataLoader on the URI. The task is kept in
            // currentTask so onDestroy can cancel it.
            AudioItem item = this.trackInfoItem;
            if (item != null) {
                if (item.getSource().isLiveStream()) {
                    this.trackInfoItem = item;

                    PreviewCallback callback = new PreviewCallback(this, item);
                    
                    ProgressTask task = new ProgressTask(callback);
                    this.currentTask = task;
                    task.execute(item.getUri());
                } else {
                    // Change behavior depending on whether the file is local or remote.
                    this.trackInfoItem = item;

                    TrackInfoCallback6 callback = new TrackInfoCallback6(this, item);
                    
                    boolean isLocal = item.isAsset();
                    if (isLocal) {
                        MetadataLoadTask task = new MetadataLoadTask(callback);
                        this.currentTask = task;
                        try {
                            String filename = item.getUri();
                            String prefix = null;
                            // Example: folder "audio" and URI "ep1.mp3" open asset
                            // "audio/ep1.mp3"; a null or empty folder leaves the URI unchanged.
                            prefix = (this.playlist != null) ? this.playlist.getFolder() : null;
                            if ((prefix != null) && (prefix.equals("") == false)) {
                                filename = prefix + "/" + filename;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(filename);
                            task.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.currentTask = null;
                            this.trackInfoItem = null;
                            
                            if (handler != null) {
                                handler.post(new TrackInfoFallbackTask(this, item));
                            }
                        }
                    } else {
                        MetadataLoader loader = new MetadataLoader(callback);
                        this.currentTask = loader;
                        loader.execute(item.getUri());
                    }
                }
            } else {
                // With no remembered item, TrackInfoErrorTask is posted instead of starting a
                // fetch.
                if (handler != null) {
                    handler.post(new TrackInfoErrorTask(this));
                }
            }
        }
    }

    /**
     * Shows the current track item only while the service plays this playlist and it has a current track.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem currentTrackItem = menu.findItem(R.id.goto_current_track);
        if (currentTrackItem != null) {
            if ((this.playlist != null) && (this.audioService != null)) {
                boolean isPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                int trackPosition = this.playlist.getCurrentIndex();
                boolean enabled = isPlaylist && (trackPosition != -1);
                currentTrackItem.setVisible(enabled);
            } else {
                currentTrackItem.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    protected void onRestart() {
        super.onRestart();
        // For expandable playlists only: an EXPANDED status expands again and a SAVED status
        // reloads with a one-day maximum age; other statuses do nothing.
        if (this.expandable) {
            ActivityHooks.onRestart();
            PlaylistStatus status = Podcast12528_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Kept in a field because the list is restored in onResume.
        this.listState = savedInstanceState.getParcelable("listState");
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Applied once and cleared, so later resumes keep the user's own scrolling.
        if (this.listState != null) {
            getListView().onRestoreInstanceState(this.listState);
            this.listState = null;
        }
        ActivityHooks.onResume(this);
    }

    /**
     * Remembers that the activity is exiting due to a configuration change.
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
        // Set when the activity is recreated for a configuration change; onPause sets it back to
        // false.
        this.retainingInstance = true;
        return super.onRetainNonConfigurationInstance();
    }
    
    /**
     * Saves the list state and information about dialogs that are being shown.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The list state is stored both in the bundle and in the field.
        this.listState = getListView().onSaveInstanceState();
        savedInstanceState.putParcelable("listState", this.listState);

        // Present only while a fetch is pending, which onCreate uses to choose a zero maximum age
        // when reloading.
        if (this.trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }

        savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll position is read only while the info dialog is showing.
        if (this.showingTrackInfo && (this.trackInfoView != null)) {
            // Save so the scroll position can be restored after an orientation change.
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.scrollPosition = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", this.scrollPosition);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", this.trackTitle);
        savedInstanceState.putString("TrackInfoAlbum", this.trackAlbum);
        savedInstanceState.putString("TrackInfoArtist", this.trackArtist);
        savedInstanceState.putString("TrackInfoYear", this.trackYear);
        savedInstanceState.putString("TrackInfoShoutcast", this.trackShoutcast);
        savedInstanceState.putString("TrackInfoDescription", this.trackDescription);
        
        
        // Save refresh menu item state.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", this.progressVisible);
        savedInstanceState.putBoolean("NeedRefreshAction", this.refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", this.expandable);

        savedInstanceState.putString("StatusText", this.statusText);
    }

    /**
     * Binds to the audio and cache services and registers the broadcast receivers.
     */
    @Override
    protected void onStart() {
        super.onStart();
        ActivityHooks.onStart(this);
        // Refreshes the action bar for the media type before anything binds.
        ActionBarHelper.updateActionBar(getSupportActionBar(), this.mediaType);

        // The play mode is read from preferences on every start.
        this.streamingMode = PodcastPreferences.getPlayMode(this);
        
        bindAudioService();

        // Bind to the cache service, creating it if needed.
        if ((this.audioCacheBound == false)
                && (this.audioCacheBinding == false)
                ) {
            this.audioCacheBinding = true;
            Intent audioCacheServiceStartIntent = new Intent("com.stream.alquran.AudioCache.action.START", 
                    null, 
                    this, 
                    AudioCacheService.class);
            bindService(audioCacheServiceStartIntent, this.audioCacheConnection, BIND_AUTO_CREATE);
        }
        
        // Each receiver is created and registered only when its field is null; onStop unregisters
        // it and nulls the field, so registrations stay paired with starts.
        if (this.audioCacheReceiver == null) {
            IntentFilter audioCacheFilters = new IntentFilter("com.stream.alquran.AudioCache.broadcast.DOWNLOADED");
            audioCacheFilters.addAction("com.stream.alquran.AudioCache.broadcast.STATUS_CHANGE");
            audioCacheFilters.addAction("com.stream.alquran.AudioCache.broadcast.ALREADY_IN_CACHE");
            audioCacheFilters.addAction("com.stream.alquran.AudioCache.broadcast.DELETED");
            audioCacheFilters.addAction("com.stream.alquran.AudioCache.broadcast.LOADED");
            audioCacheFilters.addAction("com.stream.alquran.AudioCache.broadcast.CANCELLED");
            audioCacheFilters.addAction("com.stream.alquran.AudioCache.broadcast.ERROR");
            audioCacheFilters.addCategory(Intent.CATEGORY_DEFAULT);

            this.audioCacheReceiver = new AudioCacheServiceReceiver(this);
            if (this.audioCacheReceiver != null) {
                this.registerReceiver(this.audioCacheReceiver, audioCacheFilters);
            }
        }

        if (this.audioServiceReceiver == null) {
            IntentFilter audioServiceFilters = new IntentFilter("com.stream.alquran.broadcast.STATE_CHANGED");
            audioServiceFilters.addAction("com.stream.alquran.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilters.addAction("com.stream.alquran.broadcast.POSITION_CHANGED");
            audioServiceFilters.addAction("com.stream.alquran.broadcast.TRACK_CHANGED");
            audioServiceFilters.addAction("com.stream.alquran.broadcast.ERROR");
            audioServiceFilters.addCategory(Intent.CATEGORY_DEFAULT);

            this.audioServiceReceiver = new AudioServiceReceiver(this);
            if (this.audioServiceReceiver != null) {
                this.registerReceiver(this.audioServiceReceiver, audioServiceFilters);
            }
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter ringtoneFilters = new IntentFilter("com.stream.alquran.SetRingtoneService.RINGTONE_SET");
            ringtoneFilters.addAction("com.stream.alquran.SetRingtoneService.ERROR");
            ringtoneFilters.addCategory(Intent.CATEGORY_DEFAULT);

            this.ringtoneReceiver = new SetRingtoneReceiver(this);
            if (this.ringtoneReceiver != null) {
                this.registerReceiver(this.ringtoneReceiver, ringtoneFilters);
            }
        }

        if (this.playlistReceiver == null) {
            IntentFilter actionFilters = new IntentFilter("com.stream.alquran.Podcast12528.PlaylistManager.broadcast.PLAYLIST_LOADED");
            actionFilters.addAction("com.stream.alquran.Podcast12528.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            actionFilters.addAction("com.stream.alquran.Podcast12528.PlaylistManager.broadcast.PLAYLIST_SAVED");
            actionFilters.addAction("com.stream.alquran.Podcast12528.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            actionFilters.addAction("com.stream.alquran.Podcast12528.PlaylistManager.broadcast.ERROR");
            actionFilters.addCategory(Intent.CATEGORY_DEFAULT);

            this.playlistReceiver = new PlaylistManagerReceiver(this);
            if (this.playlistReceiver != null) {
                this.registerReceiver(this.playlistReceiver, actionFilters);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        
        // The playlist is saved before the services are released, unless the manager is already
        // saving or expanding.
        if (this.expandable && !Podcast12528_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        
        if (this.cacheLoadTask != null) {
            this.cacheLoadTask.cancel(true);
            this.cacheLoadTask = null;
        }
        // Unbinding stops player updates; clearing both flags lets the next onStart bind again.
        if (this.audioServiceBound) {
            // Stop listening for player updates.
            unbindService(this.audioServiceConnection);
            this.audioServiceBound = false;
            this.audioServiceBinding = false;
        }

        // The adapter drops its cache reference before the cache binding is released.
        PlaylistAdapter listAdapter = (PlaylistAdapter) this.getListAdapter();
        if (listAdapter != null) {
            listAdapter.setStatusSource(null);
        }

        if (this.audioCacheBound) {
            unbindService(this.audioCacheConnection);
            this.audioCacheBound = false;
            this.audioCacheBinding = false;
        }
        
        if (this.audioCacheReceiver != null) {
            unregisterReceiver(this.audioCacheReceiver);
            this.audioCacheReceiver = null;
        }
        if (this.audioServiceReceiver != null) {
            unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Both views are looked up again lazily when next needed.
        this.titleText = null;
        this.seekBar = null;
        
        // Hiding the spinner also clears any pending spinner request before the hooks run.
        hideRefreshProgress();
        ActivityHooks.onStop(this);
    }

    @Override
    protected void onUserLeaveHint() {
        AudioService service = this.audioService;
    }
    
    // ------------------------------------------------------------------------------------------
    // Broadcast receivers
    // ------------------------------------------------------------------------------------------
    
    public static class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Handles the cache broadcasts registered in onStart; the activity reference lives from
         * construction until onStop unregisters the receiver.
         */
        private final Podcast12528 activity;

        public AudioCacheServiceReceiver(Podcast12528 activity) {
            super();
            this.activity = activity;
        }
        
        @Override
        public void onReceive(Context context, Intent intent) {
            Podcast12528 activity = this.activity;
            String action = intent.getAction();
            // A status change only redraws the list so rows show the new cache state.
            if ("com.stream.alquran.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                BaseAdapter listAdapter = (BaseAdapter)this.activity.getListAdapter();
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
            } else if (("com.stream.alquran.AudioCache.broadcast.DOWNLOADED".equals(action))
                    || ("com.stream.alquran.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
                    ) {
                // Start playing the downloaded track if autoplay was requested.
                boolean autoplay = false;
                // Playback starts only when the URI is in this playlist and the AUTOPLAY extra is
                // true. Example: a download requested through MENU_DOWNLOAD_AND_PLAY for the item
                // at index 3 sends PLAY with TRACK_INDEX 3.
                String path = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");
                if ((path != null) && (path.length() > 0)) {
                    int startingTrackIndex = -1;
                    if (this.activity.playlist != null) {
                        startingTrackIndex = this.activity.playlist.indexOfUri(path);
                    }
                    if (startingTrackIndex != -1) {
                        autoplay = intent.getBooleanExtra("com.stream.alquran.extra.AUTOPLAY", false);
                        if (autoplay) {
                            if (this.activity.audioService != null) {
                                this.activity.audioService.setPlaylist(this.activity.playlist);
                                this.activity.audioService.refresh();
                                this.activity.audioService.setActive(true);
                            }
                            Intent startIntent = new Intent("com.stream.alquran.audio.action.PLAY", 
                                    null, 
                                    this.activity, 
                                    AudioService.class);
                            startIntent.putExtra("com.stream.alquran.extra.TRACK_INDEX", startingTrackIndex);
                            startIntent.putExtra("com.stream.alquran.extra.PLAYER_TYPE", 2);
                            this.activity.startService(startIntent);

                            // Create service connection and bind to service.
                            this.activity.bindAudioService();
                        }
                    }
                }
            } else if ("com.stream.alquran.AudioCache.broadcast.DELETED".equals(action)) {
                // Notify the user when a file of this playlist was deleted.
                String fileName = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");
                if ((fileName != null) && (fileName.length() > 0)) {
                    if (this.activity.playlist != null) {
                        int index = this.activity.playlist.indexOfUri(fileName);
                        if (index != -1) {
                            Toast.makeText(this.activity, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else if ("com.stream.alquran.AudioCache.broadcast.LOADED".equals(action)) {
                // A list of cached files was just loaded.
                String fileName = intent.getStringExtra("com.stream.alquran.extra.FILENAME");
                // Only this playlist's cache file, "Podcast12528_cache.dat", starts a
                // CacheStatusTask and redraws the list; LOADED for other files is ignored.
                if ((fileName != null) 
                        && (fileName.equals("Podcast12528_cache.dat"))
                        ) {
                    this.activity.cacheLoadTask = new CacheStatusTask(this.activity);
                    if (this.activity.cacheLoadTask != null) {
                        this.activity.cacheLoadTask.execute();
                    }
                    // Refresh the list.
                    BaseAdapter listAdapter = (BaseAdapter)this.activity.getListAdapter();
                    if (listAdapter != null) {
                        listAdapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.stream.alquran.AudioCache.broadcast.CANCELLED".equals(action)) {
                // A download was just canceled.
            } else if ("com.stream.alquran.AudioCache.broadcast.ERROR".equals(action)) {
                // Empty or missing messages show no toast.
                String message = intent.getStringExtra("com.stream.alquran.extra.ERROR_MESSAGE");
                if ((message != null) && (message.length() > 0)) {
                    Toast.makeText(this.activity, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }
    
    /**
     * Handles player broadcasts; every action is ignored while the service plays a different
     * playlist.
     */
    public static class AudioServiceReceiver extends BroadcastReceiver {
        private final Podcast12528 activity;

        public AudioServiceReceiver(Podcast12528 activity) {
            super();
            this.activity = activity;
        }
        
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Computed once per broadcast from the activity's current playlist and service.
            boolean playlistPlaying = (this.activity.isPlaylistPlaying() == true);
            if ("com.stream.alquran.broadcast.STATE_CHANGED".equals(action)) {
                if (playlistPlaying) {
                    BaseAdapter listAdapter = (BaseAdapter)this.activity.getListAdapter();
                    if (listAdapter != null) {
                        listAdapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.stream.alquran.broadcast.POSITION_CHANGED".equals(action)) {
                if (playlistPlaying) {
                    if (this.activity.seekBar != null) {
                        // The position goes to the seek bar and is formatted with
                        // TimeFormatter.formatMillis; without a seek bar the time label is not
                        // updated either.
                        int seekPosition = intent.getIntExtra("com.stream.alquran.extra.SEEK_POSITION", 0);
                        
                        this.activity.seekBar.setProgress(seekPosition);
                        if (this.activity.currentTimeText == null) {
                            this.activity.currentTimeText = (TextView)this.activity.findViewById(R.id.time_current);
                        }
                        if (this.activity.currentTimeText != null) {
                            this.activity.currentTimeText.setText(TimeFormatter.formatMillis(seekPosition));
                        }
                    }
                }
            } else if ("com.stream.alquran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.stream.alquran.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.stream.alquran.broadcast.ERROR".equals(action)) {
                if (playlistPlaying) {
                    // Only a non-null error message replaces the title label's text.
                    String errorMessage = intent.getStringExtra("com.stream.alquran.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        this.activity.setStatusText(errorMessage);
                    }
                }
            }
        }
    }
    
    /**
     * Registered for the ringtone service's success and error broadcasts; both branches currently
     * take no action.
     */
    public static class SetRingtoneReceiver extends BroadcastReceiver {
        private final Podcast12528 activity;

        public SetRingtoneReceiver(Podcast12528 activity) {
            super();
            this.activity = activity;
        }
        
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.stream.alquran.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.stream.alquran.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
    
    /**
     * Installs playlists delivered by the manager: loaded or expanded playlists replace the
     * activity's, a missing saved copy triggers expansion, and an expansion error hides the
     * spinner.
     */
    public static class PlaylistManagerReceiver extends BroadcastReceiver {
        private final Podcast12528 activity;

        public PlaylistManagerReceiver(Podcast12528 activity) {
            super();
            this.activity = activity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.stream.alquran.Podcast12528.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // playIt is decided before the playlist is replaced, so it compares the service's
                // playlist with the old one; a service with no playlist also counts.
                boolean playIt = (this.activity.audioService != null) 
                        && ((this.activity.audioService.getPlaylist() == null)
                                || (this.activity.audioService.getPlaylist().isSamePlaylist(this.activity.playlist)));
                
                RepeatMode repeatMode = RepeatMode.OFF;
                ShuffleMode shuffleMode = this.activity.getShuffleMode();
                
                // The loaded playlist is read from the manager's static slot; a null slot leaves
                // the activity unchanged.
                Playlist playlist = Podcast12528_PlaylistManager.getPlaylist();
                if (playlist != null) {
                    this.activity.playlist = playlist;
                    // Repeat mode is reset to OFF and shuffle taken from getShuffleMode,
                    // overriding whatever the saved file held.
                    this.activity.playlist.setRepeatMode(repeatMode);
                    this.activity.playlist.setShuffleMode(shuffleMode);
                    // Syncing before the adapter rebuild lets the list show the service's current
                    // track; the result is then saved back through the manager.
                    this.activity.syncServicePlaylist(this.activity.playlist);

                    this.activity.updateListAdapter(this.activity.getListView());
                    this.activity.savePlaylist();

                    if (playIt) {
                        this.activity.audioService.setPlaylist(this.activity.playlist);
                        this.activity.audioService.refresh();
                    }

                    // Rebuilds the options menu so onPrepareOptionsMenu re-checks the
                    // current-track item for the new playlist.
                    this.activity.invalidateOptionsMenu();
                }
            } else if ("com.stream.alquran.Podcast12528.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved copy, so the playlist is rebuilt by expansion instead.
                this.activity.expandPlaylist();
            } else if ("com.stream.alquran.Podcast12528.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same installation as for a loaded playlist, without a save since the EXPAND
                // request asked the manager to save; the spinner is hidden even when the slot is
                // empty.
                boolean playIt = (this.activity.audioService != null) 
                        && ((this.activity.audioService.getPlaylist() == null)
                                || (this.activity.audioService.getPlaylist().isSamePlaylist(this.activity.playlist)));
                
                RepeatMode repeatMode = RepeatMode.OFF;
                ShuffleMode shuffleMode = this.activity.getShuffleMode();
                
                Playlist playlist = Podcast12528_PlaylistManager.getPlaylist();
                if (playlist != null) {
                    this.activity.playlist = playlist;
                    this.activity.playlist.setRepeatMode(repeatMode);
                    this.activity.playlist.setShuffleMode(shuffleMode);
                    this.activity.syncServicePlaylist(this.activity.playlist);

                    this.activity.updateListAdapter(this.activity.getListView());
                    if (playIt) {
                        this.activity.audioService.setPlaylist(this.activity.playlist);
                        this.activity.audioService.refresh();
                    }

                    this.activity.invalidateOptionsMenu();
                }
                this.activity.hideRefreshProgress();
            } else if ("com.stream.alquran.Podcast12528.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.stream.alquran.Podcast12528.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra names a PlaylistStatus constant; only ERROR_EXPANDING hides the
                // spinner, and other statuses are ignored.
                String statusName = intent.getStringExtra("com.stream.alquran.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                    case ERROR_EXPANDING:
                        this.activity.hideRefreshProgress();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }
    
}
