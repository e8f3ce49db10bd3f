/*
 * Shows a podcast's episodes as a list and lets the user play, stream, download, delete, share or
 * inspect them, or use one as a ringtone, notification or alarm sound. The playlist is built from
 * bundled string arrays or obtained from the playlist manager service, whose results arrive as
 * broadcasts. onStart binds the audio and audio cache services and registers four receivers, and
 * onStop undoes all of it. The receivers and service connections work on package-private fields
 * such as playlist, audioService and audioCacheService, which are checked for null before use.
 */
package com.stream.alquran;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.ListAdapter;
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
 * Also serves as the click listener for the transport buttons and the shuffle and repeat boxes of
 * its layout, dispatching on the view id in onClick.
 */
public class Podcast12513 extends SherlockListActivity
        implements View.OnClickListener {
    /**
     * Shared by all instances; onCreate asks it whether the action bar shows home-as-up for the
     * "list" screen.
     */
    private static HomeAsUpHelper menuHelper = new HomeAsUpHelper();
    /**
     * -1 means the theme is not resolved yet; onCreate fills it from ActionBarHelper, and it is
     * reused by onStart's action bar update and by the share fallback title.
     */
    int themeId = -1;
    private ImageView backgroundImage;
    private TextView trackTitleView;
    /**
     * Package-private so the service receiver can look it up on first use and cache it here.
     */
    TextView timeCurrentView;
    private View trackInfoView;
    /**
     * The service receiver moves it on position updates and skips them while it is null; onStop
     * sets it to null.
     */
    SeekBar seekBar;
    /**
     * Reread from PodcastPreferences on every onStart.
     */
    private PlayMode playbackSource = PlayMode.STREAM;
    /**
     * True when the bundled track types call for the playlist manager to expand the list; it turns
     * on the refresh action, the reload in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Whether the options menu keeps its refresh item; saved and restored across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again whenever the menu
     * removes it.
     */
    private MenuItem refreshItem;
    /**
     * Records a spinner request made while refreshItem was still null, so onCreateOptionsMenu can
     * show the spinner once the item exists; it is saved across recreation for the same reason.
     */
    private boolean refreshInProgress;
    /**
     * Created once by setRepeatMode and reused, so repeated toggles change one toast's text
     * instead of queuing several toasts.
     */
    private Toast toast = null;
    private Podcast12513$AudioServiceReceiver audioReceiver;
    private Podcast12513$AudioCacheServiceReceiver audioCacheReceiver;
    private Podcast12513$PlaylistManagerReceiver playlistReceiver;
    CacheManager playlistListener;
    private Podcast12513$SetRingtoneReceiver ringtoneReceiver;
    /**
     * The list on screen; replaced by the playlist receiver after a load or expansion, and null
     * until a playlist is built or delivered.
     */
    Playlist playlist;
    /**
     * List view scroll state taken from the saved bundle in onRestoreInstanceState and applied
     * once in onResume.
     */
    private Parcelable listState;
    /**
     * The bound audio service, null until its connection delivers it and cleared again in
     * onDestroy.
     */
    AudioService audioService;
    /**
     * serviceBound and bindingInProgress together keep bindAudioService and playTrack from issuing
     * a second bind while one is active or pending; onStop clears both after unbinding.
     */
    boolean serviceBound = false;
    boolean bindingInProgress = false;
    /**
     * Source of cache states, stored resume positions and cached file paths; null while the cache
     * service is not bound.
     */
    AudioCacheService audioCacheService;
    /**
     * These two flags play the same role for the cache service as serviceBound and
     * bindingInProgress do for the audio service.
     */
    boolean audioCacheBound;
    boolean audioCacheBinding;
    boolean isDirty = false;
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    private boolean canShare = true;

    private boolean showShareMenu = false;
    /**
     * Set when the system retains a non-configuration instance and reset in onPause.
     */
    private boolean retainingConfig;
    /**
     * Added to a list position to get a playlist index in onCreateContextMenu,
     * onContextItemSelected and onListItemClick.
     */
    private int listOffset;
    /**
     * Bound to the thread that creates the activity; the track-info fallback runnables are posted
     * to it.
     */
    private final Handler handler = new Handler();

    /**
     * When false, the Download and Download and Play entries are left out of the context menu.
     */
    private static boolean showDownloadOptions = true;

    // Dialog IDs
    private static final int ID_ABOUT_DIALOG = 0;
    /**
     * Dialog ids passed to showDialog; onCreateDialog and onPrepareDialog dispatch on them.
     */
    private static final int ID_PROGRESS_DIALOG = 3;
    private static final int ID_TRACK_INFO_DIALOG = 2;

    // Context menu group IDs
    private static final int MENU_SET_RINGTONE = 1;
    /**
     * Context menu items carry one of these as their group id and the row position as their item
     * id; onContextItemSelected switches on the group id to pick the action.
     */
    private static final int MENU_SET_NOTIFICATION = 2;
    private static final int MENU_SET_ALARM = 3;
    private static final int MENU_SHARE = 4;
    private static final int MENU_GET_TRACK_INFO = 6;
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
     * Last text put in the track title view, saved in the instance state so it survives
     * recreation.
     */
    private String statusText;

    /**
     * Rotation of the default display, recorded at the end of onCreate; -1 until then.
     */
    private int displayRotation = -1;

    /**
     * Connections handed to bindService and unbindService for the audio and cache services; each
     * is built around this activity.
     */
    private ServiceConnection audioConnection = new Podcast12513ServiceConnection(this);
    private ServiceConnection audioCacheConnection = new Podcast12513CacheServiceConnection(this);
    /**
     * A repeating task driven by a CacheHelperCallback built around this activity.
     */
    private RepeatingTask cacheHelper =
            new RepeatingTask(new CacheHelperCallback(this));
    Runnable pendingAction = new PendingActionRunnable(this);
    /** Blink phase of timeCurrentView, flipped by CacheHelperCallback. */
    boolean timeCurrentShown;
    /**
     * When true, populateList plays track 0 if the service is stopped or paused on another list
     * and then clears it; onCreate resets it to false.
     */
    boolean playlistPending;
    /**
     * Cache task started by the cache receiver after this activity's cache file loads; onStop
     * cancels it.
     */
    Podcast12513CacheTask trackInfoTask;
    /**
     * True while the track info dialog is up; cleared by the dialog's OK and cancel handlers and
     * kept in the instance state.
     */
    boolean showingTrackInfo;
    /**
     * The six track info fields shown by onPrepareDialog; all of them are saved in
     * onSaveInstanceState and read back in onCreate.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose track info is being fetched; a non-null value restored in onCreate makes the
     * saved playlist load regardless of age.
     */
    AudioItem trackInfoItem;
    /**
     * The metadata task in flight; cancelled when the progress dialog is cancelled or the activity
     * is destroyed.
     */
    Loadable currentTask;
    /**
     * Scroll offset of the track info text, captured in onSaveInstanceState and reapplied once the
     * description is set.
     */
    int trackInfoScrollY;
    /**
     * Builds the share text for one item: the title, then in parentheses whichever of artist,
     * album and date are non-empty, then the URI, all wrapped in the listening_to string. With
     * title "T", artist "A", album "B", no date and URI "u" the contents are "T (A, B) u". Without
     * a title the contents are just the URI, or empty when that is missing too. Dates are parsed
     * by DateParser and shown as a date with an abbreviated month.
     */
    private String describeTrack(AudioItem audioItem) {
        String contents = "";
        if (audioItem != null) {
            String s;
            String title = audioItem.getTitle();
            if (title != null && title.length() > 0) {
                String artist = audioItem.getArtist();
                String album = audioItem.getAlbum();
                String date = audioItem.getDate();
                boolean hasArtist =
                        (artist != null && artist.length() > 0);
                boolean hasAlbum =
                        (album != null && album.length() > 0);
                boolean hasDate =
                        (date != null && date.length() > 0);

                if (hasArtist || hasAlbum || hasDate) {
                    s = title + " (";
                    if (hasArtist) {
                        s += artist;
                        if (hasAlbum) {
                            s += ", " + album;
                        }
                        // The date always comes last inside the parentheses, after a comma when
                        // artist or album precedes it.
                        if (hasDate) {
                            s +=
                                    ", " +
                                            DateUtils.formatDateTime(
                                                    Podcast12513.this,
                                                    DateParser.parse(date).getTime(),
                                                    DateUtils.FORMAT_SHOW_DATE |
                                                            DateUtils.FORMAT_ABBREV_MONTH);
                        }
                    } else if (hasAlbum) {
                        // Without an artist the album opens the parentheses, e.g. "T (B) u".
                        s += album;
                        if (hasDate) {
                            s +=
                                    ", " +
                                            DateUtils.formatDateTime(
                                                    Podcast12513.this,
                                                    DateParser.parse(date).getTime(),
                                                    DateUtils.FORMAT_SHOW_DATE |
                                                            DateUtils.FORMAT_ABBREV_MONTH);
                        }
                    } else if (hasDate) {
                        // Only a date is known: "T (<date>) u".
                        s +=
                                DateUtils.formatDateTime(
                                        Podcast12513.this,
                                        DateParser.parse(date).getTime(),
                                        DateUtils.FORMAT_SHOW_DATE |
                                                DateUtils.FORMAT_ABBREV_MONTH);
                    }
                    s += ")";
                } else {
                    s = title;
                }
                // s holds at least the non-empty title here, so a space always separates it from
                // the URI.
                if (s.length() > 0) {
                    s += " ";
                }
                s += audioItem.getUri();
            } else {
                String uri = audioItem.getUri();
                if (uri != null && uri.length() > 0) {
                    s = audioItem.getUri();
                } else {
                    s = "";
                }
            }
            contents = s;
        }

        return getString(R.string.listening_to, contents);
    }
    /**
     * Asks SetRingtoneService to install the item at menuItemIndex as the given sound type, after
     * checking in turn that external storage is mounted, a playlist exists, the index is valid and
     * the item is not a live stream; each failed check shows its own toast. The item and the
     * playlist folder travel with the request.
     */
    private void setRingtone(int menuItemIndex, int ringtoneType) {
        boolean isSdCardReady;

        isSdCardReady =
                Environment.MEDIA_MOUNTED.equals(
                        Environment.getExternalStorageState());
        if (isSdCardReady) {
            if (playlist != null) {
                AudioItem audioItem = null;
                boolean isValidIndex = playlist.isValidIndex(menuItemIndex);
                if (isValidIndex) {
                    audioItem = playlist.getItem(menuItemIndex);
                }
                if (audioItem != null) {
                    if (!audioItem.getSource().isLiveStream()) {
                        // A ringtone is refused on devices reporting PHONE_TYPE_NONE, while
                        // notification and alarm sounds are still allowed there; if no
                        // TelephonyManager is available the device is treated as a phone.
                        int phoneType;
                        TelephonyManager telephonyManager;
                        boolean isGsmOrCdma = true;
                        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                        if (telephonyManager != null) {
                            phoneType = telephonyManager.getPhoneType();
                            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                                isGsmOrCdma = false;
                            }
                        }

                        if (!isGsmOrCdma && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent serviceIntent =
                                    new Intent(
                                            Podcast12513.this,
                                            SetRingtoneService.class);
                            serviceIntent.putExtra("com.stream.alquran.SetRingtoneService.AUDIO_ITEM", audioItem);
                            serviceIntent.putExtra("com.stream.alquran.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                            serviceIntent.putExtra("com.stream.alquran.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(serviceIntent);
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG)
                                .show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Asks the playlist manager to load the saved JSON playlist if it is no older than maxAge
     * milliseconds; the outcome arrives at the playlist receiver as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED. Callers pass 0 or one day, 1000 * 60 * 60 * 24 = 86,400,000 ms.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent;

        intent =
                new Intent(
                        "com.stream.alquran.Podcast12513.PlaylistManager.action.LOAD",
                        null,
                        this,
                        Podcast12513_PlaylistManager.class);
        intent.putExtra(
                "com.stream.alquran.PlaylistManager.extra.FILENAME",
                "Podcast12513_playlist.json");
        intent.putExtra("com.stream.alquran.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }
    /**
     * Binds the current playlist to the list, creating the PlaylistAdapter on first use and
     * otherwise swapping its playlist and cache status source in place, then restores the scroll
     * position that savePlaybackState stored. Called from onCreate's static path, the playlist
     * receiver and expandPlaylist's failure path.
     */
    void populateList(ListView listView) {
        if (listView != null) {
            ListAdapter listAdapter;

            if (getListAdapter() == null) {
                int rowResourceId =
                        R.layout.podcast_list_row_podcast12513;
                listAdapter =
                        new PlaylistAdapter(
                                this,
                                playlist,
                                audioCacheService,
                                rowResourceId);
                setListAdapter(listAdapter);
            } else {
                PlaylistAdapter playlistAdapter;

                playlistAdapter = (PlaylistAdapter) getListAdapter();
                if (playlistAdapter != null) {
                    // Update the current PlaylistAdapter.
                    playlistAdapter.setPlaylist(playlist);
                    // A null cache service leaves the adapter's previous status source in place.
                    if (audioCacheService != null) {
                        playlistAdapter.setStatusSource(audioCacheService);
                    }
                }
            }

            // Restore the list position saved in the preferences.
            SharedPreferences preferences;
            preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                int listIndex;
                int listTop;
                // The defaults of 0 show a list with no saved position from its top.
                listIndex = preferences.getInt("listIndex", 0);
                listTop = preferences.getInt("listTop", 0);
                getListView().setSelectionFromTop(listIndex, listTop);
            }

            // A pending autostart plays track 0 only if the service is stopped, or paused on a
            // different playlist; a paused track of this same playlist is left for the user to
            // resume. The flag is cleared only once both the playlist and the service exist, so
            // the request waits until both are ready.
            if (playlistPending &&
                    playlist != null && audioService != null) {
                boolean isSamePlaylist;
                isSamePlaylist =
                        playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
                playlistPending = false;
            }
        }
    }
    /**
     * Applies the mode to the service and to the playlist and persists its name under REPEAT_MODE,
     * the key onClick reads to cycle the mode. A non-empty message replaces the text of the shared
     * toast and shows it.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        SharedPreferences preferences;

        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(repeatMode);
        }

        preferences =
                getSharedPreferences(
                        "com.stream.alquran.SoundBoardActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor;

            editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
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
     * Stores the text so onSaveInstanceState keeps it and shows it in the title view, looking the
     * view up again whenever the cached reference was cleared, as playTrack and onStop do.
     */
    void setStatusText(String message) {
        statusText = message;
        if (trackTitleView == null) {
            trackTitleView =
                    (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(message);
        }
    }
    /**
     * True only with a bound cache service, a non-empty URI and an existing file at the path the
     * cache service gives for that URI.
     */
    boolean isFileCached(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }
    /**
     * Starts the row at position with the service's own play action, after marking the same index
     * current in the playlist and pointing the service at it. Nothing is sent while the service is
     * not connected. The item is fetched from the list adapter, so the adapter must already be
     * set.
     */
    final void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioItem audioItem;
        audioItem = (AudioItem) getListAdapter().getItem(position);
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.refresh();
                audioService.setActive(true);
                Intent intent;
                intent =
                        new Intent(
                                audioService.getPlayAction(),
                                null, this, audioService.getClass());
                intent.putExtra(
                        "com.stream.alquran.extra.TRACK_INDEX",
                        position);
                // A stored position of 0 or more is sent as SEEK_TO so playback resumes where the
                // item was left; MENU_REWIND writes 0 there so the next play starts from the
                // beginning.
                if (audioCacheService != null) {
                    int startPos;
                    String key;
                    key = audioItem.getUri();
                    startPos = audioCacheService.getInt(key);
                    if (startPos >= 0) {
                        intent.putExtra(
                                "com.stream.alquran.extra.SEEK_TO", startPos);
                    }
                }
                startService(intent);
                // Cleared so the next setStatusText looks the title view up again.
                trackTitleView = null;
                // With no binding yet, the same play intent is used to bind, and bindingInProgress
                // blocks bindAudioService from binding again meanwhile.
                if (!serviceBound) {
                    bindingInProgress = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }
    /**
     * Gives the service newPlaylist while keeping its playback position. If the service holds a
     * list that fails sameAs against this.playlist and is not the same playlist as newPlaylist,
     * the service is left untouched. Otherwise the current index is carried over where needed and
     * the player state copied before the list is handed over and the service refreshed. When the
     * service holds no list, newPlaylist is set directly.
     */
    void updateServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist;

            oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                if (!oldPlaylist.sameAs(playlist)) {
                    if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int itemIndex = oldPlaylist.getCurrentIndex();
                    // The old index is kept only if it still points at the service's current item;
                    // otherwise that item is looked up in the new list, first as an item and then
                    // by URI. If the service plays X at old index 3 and the refreshed list has X
                    // at index 5, the new list's current index becomes 5.
                    if (itemIndex == -1 ||
                            !AudioItem.isSame(oldPlaylist.getItem(itemIndex),
                                    audioService.getCurrentItem())) {
                        // Locate the service's current item in the new playlist.
                        AudioItem audioItem;
                        audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            itemIndex = newPlaylist.indexOf(audioItem);
                            if (itemIndex == -1) {
                                itemIndex = newPlaylist.indexOfUri(audioItem.getUri());
                            }
                        } else {
                            itemIndex = -1;
                        }
                    }
                    // An index that was not found (-1) leaves the new list's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(itemIndex)) {
                        newPlaylist.setCurrentIndex(itemIndex);
                    }
                }
                newPlaylist.setPlayerState(audioService.getState());
            }

            audioService.setPlaylist(newPlaylist);
            audioService.refresh();
        }
    }
    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException, and setRingtone is only called with the three types handled here.
     */
    private String getRingtoneTypeName(int type) {
        String ringtoneTypeName;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneTypeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneTypeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                ringtoneTypeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return ringtoneTypeName;
    }
    /**
     * Builds a playlist with the list's name, modes and detail activity (without the setTracks
     * call of onCreate's static path), publishes it as the manager's current playlist and asks the
     * manager to expand it from the bundled resource arrays, saving to the JSON file afterwards.
     * The spinner runs until the playlist receiver sees PLAYLIST_EXPANDED or ERROR_EXPANDING. If
     * the builder returns null, a toast is shown and the existing playlist is redrawn.
     */
    final void expandPlaylist() {
        Intent intent;
        String filename;
        Playlist expandedPlaylist;
        PlaylistExpander expander;
        intent =
                new Intent(
                        "com.stream.alquran.Podcast12513.PlaylistManager.action.EXPAND",
                        null,
                        getApplicationContext(),
                        Podcast12513_PlaylistManager.class);
        filename = "Podcast12513/podcast_playlist_477679_495624_12513";
        expander = new PlaylistExpander(this);
        expandedPlaylist =
                expander
                        .setName(filename)
                        .setExpandMode(ExpandMode.MANUAL)
                        .setShuffleMode(getShuffleMode())
                        .setRepeatMode(RepeatMode.OFF)
                        .setDetailActivity("com.stream.alquran.Podcast12513_Episode")
                        .build();
        if (expandedPlaylist != null) {
            // Published before startService so the playlist is already in the static slot when the
            // request is sent.
            Podcast12513_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
            intent.putExtra(
                    "com.stream.alquran.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Podcast12513_track_files);
            intent.putExtra(
                    "com.stream.alquran.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Podcast12513_track_titles);
            intent.putExtra(
                    "com.stream.alquran.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Podcast12513_track_descriptions);
            intent.putExtra(
                    "com.stream.alquran.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Podcast12513_track_types);
            intent.putExtra(
                    "com.stream.alquran.PlaylistManager.extra.FILENAME",
                    "Podcast12513_playlist.json");
            intent.putExtra(
                    "com.stream.alquran.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                    true);
            startService(intent);
            showRefreshProgress();
        } else {
            Toast.makeText(
                    this,
                    R.string.unable_to_expand_playlist,
                    Toast.LENGTH_LONG).show();
            populateList(getListView());
        }
    }
    /**
     * Supplies the shuffle mode used when the playlist is built, loaded or expanded and when the
     * shuffle box is clicked.
     */
    final ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode;

        shuffleMode = ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.getShuffleMode();
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }
    /**
     * Records the scroll position and playback state in this activity's private preferences. The
     * position is the first visible row plus the top offset of its view: with row 5 first and
     * scrolled 12 pixels up, listIndex is 5 and listTop -12, which setSelectionFromTop in
     * populateList reproduces. The playlist's state name and current index are stored only when a
     * playlist exists.
     */
    private void savePlaybackState() {
        int listIndex;
        View indexView;
        int listTop;

        listIndex = getListView().getFirstVisiblePosition();
        indexView = getListView().getChildAt(0);
        // An empty list has no child view, so the offset defaults to 0.
        listTop = (indexView == null) ? 0 : indexView.getTop();

        SharedPreferences preferences;

        preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor;

            editor = preferences.edit();
            if (editor != null) {
                // Store preferences
                editor.putInt("listIndex", listIndex);
                editor.putInt("listTop", listTop);
                if (playlist != null) {
                    editor.putString(
                            "playerState", playlist.getState().name());
                    editor.putInt(
                            "currentTrack", playlist.getCurrentIndex());
                }
                // Save the changes
                editor.commit();
            }
        }
    }
    /**
     * True only when both the service and a playlist exist and the service's playlist is the same
     * playlist as this one. The service receiver gates every broadcast on it, and the prev and
     * next buttons use it to choose between service commands and moving the local cursor.
     */
    final boolean isPlayingThisPlaylist() {
        boolean playingThisPlaylist = false;

        if (audioService != null && playlist != null) {
            Playlist serviceList = audioService.getPlaylist();
            playingThisPlaylist =
                    playlist.isSamePlaylist(serviceList);
        }

        return playingThisPlaylist;
    }
    /**
     * Builds a plain text ACTION_SEND intent describing what is playing. An active service
     * supplies its now playing text, unless empty or equal to the no_track string, followed by its
     * current item's URI; otherwise the playlist's current item is described with describeTrack.
     * If nothing was gathered, the message falls back to listening_to with the action bar title.
     */
    private Intent buildShareIntent() {
        Intent shareIntent;
        String describeThis;
        String message;
        describeThis = "";

        if (audioService != null && audioService.isActive()) {
            String nowPlayingText;
            nowPlayingText = audioService.getNowPlayingText();
            if (nowPlayingText != null &&
                    nowPlayingText.length() > 0 &&
                    !nowPlayingText.equals(getString(R.string.no_track))) {
                describeThis = getString(R.string.listening_to, nowPlayingText);
            }
            AudioItem audioItem;
            audioItem = audioService.getCurrentItem();
            if (audioItem != null) {
                if (describeThis.length() > 0) {
                    describeThis += " ";
                }
                describeThis += audioItem.getUri();
            }
        } else if (playlist != null &&
                playlist.getCurrentIndex() != -1) {
            describeThis =
                    describeTrack(playlist.getCurrentItem());
        }
        message = describeThis;
        if (message.length() == 0) {
            message =
                    getString(
                            R.string.listening_to,
                            ActionBarHelper.getTitle(this, themeId));
        }

        shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, message);

        return shareIntent;
    }
    /**
     * Puts an indeterminate progress view on the refresh item when it exists; otherwise sets
     * refreshInProgress so onCreateOptionsMenu calls this again once the item is found, which then
     * clears the flag.
     */
    private void showRefreshProgress() {
        if (refreshItem != null) {
            refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
            refreshInProgress = false;
        } else {
            refreshInProgress = true;
        }
    }
    /**
     * Restores the refresh item's normal view and drops any deferred spinner request; onStop calls
     * it even when no spinner is showing.
     */
    final void hideRefreshProgress() {
        if (refreshItem != null) {
            refreshItem.setActionView(null);
        }
        refreshInProgress = false;
    }
    /**
     * Publishes this playlist as the manager's current one and asks the manager to write it to the
     * JSON file; the playlist receiver listens for the PLAYLIST_SAVED and ERROR replies.
     */
    final void savePlaylist() {
        Intent intent;

        intent =
                new Intent(
                        "com.stream.alquran.Podcast12513.PlaylistManager.action.SAVE",
                        null,
                        this,
                        Podcast12513_PlaylistManager.class);
        intent.putExtra(
                "com.stream.alquran.PlaylistManager.extra.FILENAME",
                "Podcast12513_playlist.json");
        Podcast12513_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    /**
     * Binds to AudioService with a START intent unless a binding exists or is pending;
     * bindingInProgress is set before the call so repeated calls from onStart and the cache
     * receiver do not bind twice.
     */
    final void bindAudioService() {
        if (!serviceBound && !bindingInProgress) {
            Intent intent;
            bindingInProgress = true;
            intent = new Intent("com.stream.alquran.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.stream.alquran.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
    /**
     * ActivityHooks receives the back press before the default handling finishes the activity.
     */
    @Override
    public void onBackPressed() {
        ActivityHooks.onBackPressed(this);
        super.onBackPressed();
    }
    /**
     * Handles the transport buttons and the mode boxes. Play sends the service's play action for
     * the playlist's current index, or 0 without a playlist; pause and stop send their actions
     * whenever the service is connected, without checking which list it is playing.
     */
    @Override
    public void onClick(View view) {
        int viewId;

        if (view != null) {
            viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.refresh();

                    Intent intent;

                    intent =
                            new Intent(
                                    audioService.getPlayAction(),
                                    null, this, audioService.getClass());
                    intent.putExtra(
                            "com.stream.alquran.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.stream.alquran.extra.PLAYER_TYPE", 2);
                    startService(intent);
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent;
                    intent =
                            new Intent(
                                    audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent;
                    intent =
                            new Intent(
                                    audioService.getStopAction(),
                                    null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // When the service is playing this list, prev and next are forwarded to it;
                // otherwise only the list's current index moves and the rows are redrawn, so the
                // highlight changes without starting playback.
                if (isPlayingThisPlaylist()) {
                    Intent intent;
                    intent =
                            new Intent(
                                    audioService.getPreviousAction(),
                                    null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent;
                    intent =
                            new Intent(
                                    audioService.getNextAction(),
                                    null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.moveToNext(AdvanceMode.MANUAL);
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle_box) {
                ShuffleMode shuffleMode;
                shuffleMode = getShuffleMode();
                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    shuffleMode = ShuffleMode.SHUFFLE;
                    getString(R.string.audio_shuffle_is_on);
                } else {
                    shuffleMode = ShuffleMode.SEQUENTIAL;
                    getString(R.string.audio_shuffle_is_off);
                }
            } else if (viewId == R.id.indicator_repeat_box) {
                RepeatMode repeatMode;
                // The current mode is read from the preferences setRepeatMode writes, defaulting
                // to OFF, and advanced one step: OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS,
                // ALL_TRACKS back to OFF. A stored name that is not a RepeatMode constant makes
                // valueOf throw.
                repeatMode = RepeatMode.valueOf(
                        getSharedPreferences("com.stream.alquran.SoundBoardActivity", Context.MODE_PRIVATE)
                                .getString("REPEAT_MODE", RepeatMode.OFF.name()));
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }
    /**
     * Runs the action picked from a row's context menu. Items were added with the action as group
     * id and the row position as item id, so item id plus listOffset gives the playlist index and
     * the group id chooses the action. Items with id -1 and unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean handled;
        int indexValue;
        int menuItemIndex;
        indexValue = item.getItemId();
        handled = (indexValue != -1);
        if (!handled) {
            handled = super.onContextItemSelected(item);
        } else {
            menuItemIndex = indexValue + listOffset;
            int groupId;
            groupId = item.getGroupId();
            switch (groupId) {
                case MENU_SET_RINGTONE:
                    // Each sound type is guarded by its own capability flag before setRingtone
                    // runs its checks.
                    if (canSetRingtone) {
                        setRingtone(menuItemIndex, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;
                case MENU_SET_NOTIFICATION:
                    if (canSetNotification) {
                        setRingtone(menuItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;
                case MENU_SET_ALARM:
                    if (canSetAlarm) {
                        setRingtone(menuItemIndex, RingtoneManager.TYPE_ALARM);
                    }
                    break;
                case MENU_SHARE:
                    if (canShare) {
                        Intent shareIntent;
                        shareIntent = null;
                        String message;
                        if (playlist != null) {
                            // Unlike the options menu share, this describes the pressed row rather
                            // than what the service is playing.
                            AudioItem audioItem = playlist.getItem(menuItemIndex);
                            if (audioItem != null) {
                                message = describeTrack(audioItem);
                                if (message.length() == 0) {
                                    message =
                                            getString(
                                                    R.string.listening_to,
                                                    ActionBarHelper.getTitle(this, themeId));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case MENU_GET_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(menuItemIndex);
                        if (audioItem != null) {
                            boolean isLiveStream;
                            isLiveStream = audioItem.getSource().isLiveStream();
                            if (true || !isLiveStream) {
                                trackInfoItem = audioItem;
                                // onPrepareDialog starts the metadata fetch for trackInfoItem when
                                // the progress dialog appears, so the item has to be stored before
                                // showDialog.
                                showDialog(ID_PROGRESS_DIALOG);
                            }
                        }
                    }
                    break;
                case MENU_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(menuItemIndex);
                        // Only remote, non-live items are downloaded. With the cache service bound
                        // the request goes straight to it; otherwise a DOWNLOAD intent carries the
                        // URI with AUTOPLAY true, which the cache receiver turns into playback
                        // once the file is ready.
                        if (audioItem != null && audioItem.isRemote() && !audioItem.getSource().isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.getUri(), false, true);
                            } else {
                                Intent intent;
                                intent =
                                        new Intent(
                                                "com.stream.alquran.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                intent.putExtra("com.stream.alquran.extra.FROM_URI", audioItem.getUri());
                                intent.putExtra("com.stream.alquran.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case MENU_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(menuItemIndex);
                        // Same as Download and Play, but the intent path sends AUTOPLAY false so
                        // the cache receiver does not start playback when the download ends.
                        if (audioItem != null && audioItem.isRemote() && !audioItem.getSource().isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.getUri(), false, false);
                            } else {
                                Intent intent;
                                intent =
                                        new Intent(
                                                "com.stream.alquran.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                intent.putExtra("com.stream.alquran.extra.FROM_URI", audioItem.getUri());
                                intent.putExtra("com.stream.alquran.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case MENU_CANCEL_DOWNLOAD:
                    // Cancelling needs the bound cache service; without it the choice does
                    // nothing.
                    if (playlist != null) {
                        if (audioCacheService != null) {
                            AudioItem audioItem;
                            audioItem = playlist.getItem(menuItemIndex);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.getUri());
                            }
                        }
                    }
                    break;
                // Stream and Play run the same playTrack call for the pressed row.
                case MENU_STREAM:
                    playTrack(menuItemIndex);
                    break;
                case MENU_PLAY:
                    playTrack(menuItemIndex);
                    break;
                case MENU_PAUSE:
                    // Pause and Stop act only when the pressed row is the current track of the
                    // playlist the service holds; the service is refreshed and marked active
                    // before the intent is sent.
                    if (audioService != null) {
                        boolean isPlayable = false;
                        if (playlist != null) {
                            boolean isSamePlaylist;
                            isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                            if (isSamePlaylist) {
                                isPlayable = playlist.isCurrentIndex(menuItemIndex);
                            }
                        }
                        if (isPlayable) {
                            audioService.refresh();
                            audioService.setActive(true);

                            // Pause the currently selected audio track.
                            Intent intent;
                            intent =
                                    new Intent(
                                            audioService.getPauseAction(),
                                            null,
                                            this,
                                            audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case MENU_STOP:
                    if (audioService != null) {
                        boolean isPlayable = false;
                        if (playlist != null) {
                            boolean isSamePlaylist;
                            isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                            if (isSamePlaylist) {
                                isPlayable = playlist.isCurrentIndex(menuItemIndex);
                            }
                        }
                        if (isPlayable) {
                            audioService.refresh();
                            audioService.setActive(true);
                            Intent intent;
                            intent =
                                    new Intent(
                                            audioService.getStopAction(),
                                            null,
                                            this,
                                            audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case MENU_REWIND:
                    // Rewind on the current track of the playing list seeks the service to 0; on
                    // any other row it only zeroes the stored position that playTrack sends as
                    // SEEK_TO. The stored position is reset whenever the cache service is bound,
                    // and the rows are redrawn whenever either step ran.
                    if (audioService != null && playlist != null) {
                        boolean isPlayable = false;
                        boolean isSamePlaylist;
                        isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (isSamePlaylist) {
                            isPlayable = playlist.isCurrentIndex(menuItemIndex);
                        }
                        boolean dataSetChanged;
                        dataSetChanged = false;
                        if (isPlayable) {
                            audioService.refresh();
                            audioService.setActive(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                String key = playlist.getUri(menuItemIndex);
                                audioCacheService.putInt(key, 0);
                            }
                            dataSetChanged = true;
                        } else if (audioCacheService != null) {
                            String key = playlist.getUri(menuItemIndex);
                            audioCacheService.putInt(key, 0);
                            dataSetChanged = true;
                        }
                        if (dataSetChanged) {
                            BaseAdapter adapter;
                            adapter = (BaseAdapter) getListAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case MENU_DELETE:
                    if (playlist != null) {
                        AudioItem audioItem;
                        audioItem = playlist.getItem(menuItemIndex);
                        if (audioItem != null) {
                            // Delete goes straight to the cache service when bound, otherwise
                            // through a DELETE intent; the resulting DELETED broadcast shows a
                            // toast if the item is in this list.
                            if (audioCacheService != null) {
                                audioCacheService.deleteFile(audioItem.getUri());
                            } else {
                                Intent intent;
                                intent =
                                        new Intent(
                                                "com.stream.alquran.AudioCache.action.DELETE",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                intent.putExtra(
                                        "com.stream.alquran.extra.FROM_URI",
                                        audioItem.getUri());
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    // Unknown group ids go to the superclass, and its answer is returned directly.
                    return super.onContextItemSelected(item);
            }
        }

        return handled;
    }
    /**
     * Sets up theme, action bar, context menu and background, restores saved fields, then obtains
     * the playlist: built directly from the resource arrays when it is not expandable, or
     * requested from the playlist manager when it is, unless the manager is already loading or
     * expanding it. The default display's rotation is recorded last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);
        if (themeId == -1) {
            themeId =
                    ActionBarHelper.getThemeId(this);
        }
        ActionBar actionBar;
        actionBar = getSupportActionBar();
        if (actionBar != null) {
            ActionBarHelper.setupActionBar(
                    actionBar,
                    false,
                    menuHelper.shouldUseHomeAsUp(this, "list"));
            ActionBarHelper.applyTheme(
                    this, actionBar, themeId);
        }

        ListView listView = getListView();
        // Long presses on rows open the menu built in onCreateContextMenu.
        registerForContextMenu(listView);

        backgroundImage =
                (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null) {
            int resourceId =
                    R.drawable.podcast12513_background_image;
            ImageLoader.loadImage(backgroundImage, getResources(), resourceId);
        }

        View frosting;
        frosting = findViewById(R.id.background_frosting);
        if (frosting != null) {
            int color;
            // The color is ARGB: alpha 0x7F, about half opaque, over the dark grey 0x333333, which
            // dims the background image behind the list.
            color = 0x7F333333;
            frosting.setBackgroundColor(color);
        }

        // Restore activity state
        boolean restorePlaylist = false;
        // These keys mirror onSaveInstanceState; a missing key yields false, null or 0.
        if (savedInstanceState != null) {
            showingTrackInfo =
                    savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoItem =
                    savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was in progress needs the playlist, so the saved copy is loaded without
            // an age limit below.
            if (trackInfoItem != null) {
                restorePlaylist = true;
            }

            trackInfoTitle =
                    savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum =
                    savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist =
                    savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear =
                    savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast =
                    savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription =
                    savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY =
                    savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText =
                    savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // The restored text is shown in the title view again.
                setStatusText(statusText);
            }
            // A spinner that was running is requested again; onCreateOptionsMenu shows it once the
            // refresh item exists.
            refreshInProgress =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction =
                    savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable =
                    savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        playlistPending = false;

        // While the manager is busy, its broadcast will deliver the playlist, so no new request is
        // made.
        if (!Podcast12513_PlaylistManager.isLoadingOrExpanding(this)) {
            /*
             * The playlist manager is neither loading nor expanding the
             * playlist.
             */
            playlistExpandable =
                    Playlist.isExpandable(
                            this,
                            R.array.Podcast12513_track_types,
                            R.array.Podcast12513_track_files);
            if (playlistExpandable) {
                // Provide a refresh action for the expandable playlist.
                needRefreshAction = true;

                if (showingTrackInfo || restorePlaylist) {
                    // Track info is shown or being fetched: load the saved
                    // playlist regardless of its age.
                    loadPlaylist(0);
                } else {
                    // Load a saved playlist that is not older than 24 hours.
                    loadPlaylist(1000L * 60 * 60 * 24);
                }
            } else {
                // Playlist will be built from static resources
                PlaylistExpander expander;
                expander =
                        new PlaylistExpander(this)
                                .setName("Podcast12513/podcast_playlist_477679_495624_12513")
                                .setTracks(
                                        this,
                                        R.array.Podcast12513_track_files,
                                        R.array.Podcast12513_track_titles,
                                        R.array.Podcast12513_track_descriptions,
                                        R.array.Podcast12513_track_types)
                                .setExpandMode(ExpandMode.MANUAL)
                                .setShuffleMode(getShuffleMode())
                                .setRepeatMode(RepeatMode.OFF)
                                .setDetailActivity("com.stream.alquran.Podcast12513_Episode");
                // The static path builds the list synchronously and fills the screen at once; no
                // manager broadcast follows.
                playlist = expander.build();
                populateList(listView);
            }
        } else {
            /*
             * The playlist manager is either loading or expanding the
             * playlist.
             */
            if (savedInstanceState == null) {
                // On a fresh start the flags are recomputed; after recreation the restored values
                // are kept.
                boolean expandable;
                expandable =
                        Playlist.isExpandable(
                                this,
                                R.array.Podcast12513_track_types,
                                R.array.Podcast12513_track_files);
                playlistExpandable = expandable;
                needRefreshAction = expandable;
            }
            // An expansion in progress gets its spinner back, deferred until the options menu
            // exists.
            if (Podcast12513_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Set the volume control stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        ActivityHooks.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));

        ThemeHelper.apply(this);

        Display display;

        display =
                ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Builds a row's context menu from its cache and playback state, using the action as group id
     * and the adapter position as item id for onContextItemSelected. Remote, non-stream items not
     * yet cached get download, cancel, stream, pause, stop and rewind choices; other items get
     * play, pause, stop, rewind and delete choices. Share (when allowed) and track info follow for
     * every valid row; without a bound cache service only those two appear.
     */
    @Override
    public void onCreateContextMenu(ContextMenu contextMenu,
                                    View view,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(contextMenu, view, menuInfo);

        AdapterView.AdapterContextMenuInfo adapterInfo;
        // The cast relies on the menu coming from the list view registered in onCreate.
        adapterInfo =
                (AdapterView.AdapterContextMenuInfo) menuInfo;
        int position = adapterInfo.position;
        int menuItemIndex = position + listOffset;
        // A row outside the playlist gets an empty menu.
        if (playlist != null &&
                playlist.isValidIndex(menuItemIndex)) {
            AudioItem audioItem = playlist.getItem(menuItemIndex);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.getTitle());
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            String uri;
            if (audioCacheService != null) {
                boolean showStream;
                boolean isDownloading = false;
                boolean isPlayable;
                // The states tested below are CacheState values returned by loadItem for the
                // item's URI.
                if (audioItem != null &&
                        audioItem.isRemote() &&
                        !audioItem.isStream() &&
                        !audioCacheService.isLoaded(audioItem.getUri())) {
                    if (showDownloadOptions) {
                        uri = audioItem.getUri();
                        CacheState result = null;

                        // Get the state of the item
                        if (audioCacheService != null) {
                            result =
                                    audioCacheService.loadItem(uri);
                        }

                        // Download choices appear only when the item is not queued, downloading,
                        // downloaded or playing; Download and Play is further dropped while the
                        // item is streaming.
                        showStream =
                                result != CacheState.QUEUED
                                        &&
                                        result != CacheState.DOWNLOADING
                                        &&
                                        result != CacheState.DOWNLOADED
                                        &&
                                        result != CacheState.PLAYING;

                        if (showStream) {
                            result = audioCacheService.loadItem(audioItem.getUri());

                            if (result != CacheState.STREAMING) {
                                contextMenu.add(MENU_DOWNLOAD_AND_PLAY,
                                        adapterInfo.position,
                                        0,
                                        R.string.audio_context_menu_download_and_play);
                            }

                            contextMenu.add(MENU_DOWNLOAD, adapterInfo.position, 0, R.string.audio_context_menu_download);
                        }
                    }

                    uri = audioItem.getUri();
                    if (audioCacheService != null) {
                        isDownloading =
                                audioCacheService.loadItem(uri) ==
                                        CacheState.DOWNLOADING;
                    }

                    // A download in progress can be cancelled.
                    if (isDownloading) {
                        contextMenu.add(
                                MENU_CANCEL_DOWNLOAD,
                                adapterInfo.position,
                                0,
                                R.string.audio_context_menu_cancel_download);
                    }

                    // Get the state of the item
                    CacheState state = null;
                    if (audioCacheService != null) {
                        state = audioCacheService.loadItem(audioItem.getUri());
                    }

                    // Stream is offered unless the item is streaming, downloading, downloaded or
                    // playing.
                    isPlayable =
                            state != CacheState.STREAMING
                                    &&
                                    state != CacheState.DOWNLOADING
                                    &&
                                    state != CacheState.DOWNLOADED
                                    &&
                                    state != CacheState.PLAYING;

                    if (isPlayable) {
                        contextMenu.add(MENU_STREAM, adapterInfo.position, 0, R.string.audio_context_menu_stream);
                    }
                    isPlayable = false;
                    // Playback controls apply only to the current track of the list the service
                    // holds: Pause while playing, Stop while playing or paused, and Rewind with
                    // Stop when the service position is past 0. Any other row gets Rewind when its
                    // stored resume position is greater than 0.
                    if (audioService != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist())) {
                        isPlayable =
                                playlist.isCurrentIndex(menuItemIndex);
                    }
                    if (isPlayable) {
                        if (audioService.isPlaying()) {
                            contextMenu.add(
                                    MENU_PAUSE,
                                    adapterInfo.position,
                                    0,
                                    R.string.audio_context_menu_pause);
                        }
                    }
                    if (isPlayable && (audioService.isPlaying() || audioService.isPaused())) {
                        contextMenu.add(
                                MENU_STOP,
                                adapterInfo.position,
                                0,
                                R.string.audio_context_menu_stop);
                        if (audioService != null &&
                                audioService.getPosition() > 0) {
                            contextMenu.add(
                                    MENU_REWIND,
                                    adapterInfo.position,
                                    0,
                                    R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getInt(audioItem.getUri()) > 0) {
                        contextMenu.add(
                                MENU_REWIND,
                                adapterInfo.position,
                                0,
                                R.string.audio_context_menu_rewind);
                    }
                } else {
                    PlaybackState playlistState;
                    isPlayable = false;
                    if (audioService != null) {
                        boolean isSamePlaylist;
                        isSamePlaylist =
                                playlist.isSamePlaylist(
                                        audioService.getPlaylist());
                        if (isSamePlaylist) {
                            isPlayable =
                                    playlist.isCurrentIndex(
                                            menuItemIndex);
                        }
                    }
                    // In this branch the playlist's own state drives the choices: Play unless this
                    // row is already playing, Pause while playing or preparing, Stop unless
                    // stopped.
                    playlistState =
                            playlist.getState();
                    if (!(isPlayable && (playlistState == PlaybackState.Playing))) {
                        contextMenu.add(
                                MENU_PLAY,
                                adapterInfo.position,
                                0,
                                R.string.audio_context_menu_play);
                    }
                    if (isPlayable) {
                        if (playlistState == PlaybackState.Playing ||
                                playlistState == PlaybackState.Preparing) {
                            contextMenu.add(
                                    MENU_PAUSE,
                                    adapterInfo.position,
                                    0,
                                    R.string.audio_context_menu_pause);
                        }
                        if (playlistState != PlaybackState.Stopped) {
                            contextMenu.add(
                                    MENU_STOP,
                                    adapterInfo.position,
                                    0,
                                    R.string.audio_context_menu_stop);
                        }
                        if (audioService != null &&
                                audioService.getPosition() > 0) {
                            contextMenu.add(
                                    MENU_REWIND,
                                    adapterInfo.position,
                                    0,
                                    R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getInt(audioItem.getUri()) > 0) {
                        contextMenu.add(
                                MENU_REWIND,
                                adapterInfo.position,
                                0,
                                R.string.audio_context_menu_rewind);
                    }
                    // Display the Delete option for files that have
                    // been downloaded.
                    if (audioItem != null &&
                            audioCacheService.isLoaded(audioItem.getUri())) {
                        contextMenu.add(
                                MENU_DELETE,
                                adapterInfo.position,
                                0,
                                R.string.audio_context_menu_delete);
                    }
                }
            }

            if (canShare) {
                contextMenu.add(
                        MENU_SHARE,
                        adapterInfo.position,
                        0,
                        R.string.audio_context_menu_share);
            }
            // Track info is offered for every valid row, live streams included.
            contextMenu.add(MENU_GET_TRACK_INFO, adapterInfo.position, 0, R.string.audio_context_menu_get_track_info);
        }
    }

    /**
     * Creates the about dialog, the track info dialog and the indeterminate progress dialog. The
     * track info dialog keeps its inflated view in trackInfoView so onPrepareDialog can fill it,
     * and dismissing it by OK or cancel clears showingTrackInfo. Cancelling the progress dialog
     * cancels the running metadata task and forgets trackInfoItem.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case ID_ABOUT_DIALOG:
                dialog =
                        AboutDialog.createAboutDialog(this);
                break;
            case ID_TRACK_INFO_DIALOG:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog =
                        new AlertDialog.Builder(this)
                                .setTitle(R.string.track_info_dialog_title)
                                .setView(trackInfoView)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        showingTrackInfo = false;
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface arg0) {
                                        showingTrackInfo = false;
                                    }
                                })
                                .create();
                break;
            case ID_PROGRESS_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                        }
                        trackInfoItem = null;
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }
    /**
     * Inflates the options menu, wiring the share action provider to a fresh share intent or
     * removing the share item, adds the common items, then keeps or removes the refresh item
     * according to needRefreshAction.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater;

        menuInflater = getSupportMenuInflater();
        // Inflate the options menu from an XML resource
        menuInflater.inflate(
                R.menu.podcast_list_options_menu,
                menu);
        if (showShareMenu) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                ShareActionProvider provider = (ShareActionProvider) item.getActionProvider();
                if (provider != null) {
                    provider.setShareHistoryFileName("share_history.xml");
                    provider.setShareIntent(buildShareIntent());
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        ActionBarHelper.addCommonItems(menuInflater, menu, true);

        if (needRefreshAction) {
            // Locate MenuItem representing the Refresh operation.
            refreshItem =
                    menu.findItem(R.id.refresh);

            // A spinner requested while refreshItem was null is shown now that the item is known.
            if (refreshInProgress) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);
    }
    /**
     * Cancels any metadata fetch and drops the service reference and the background image's
     * drawables so they are not held after destruction.
     */
    @Override
    protected void onDestroy() {
        ActivityHooks.onDestroy(this);
        super.onDestroy();

        AudioService audioSave;
        audioSave = audioService;
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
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
     * Opens the episode screen for the tapped row, handing the playlist over through the manager's
     * static current playlist and the index as TRACK_INDEX; CLEAR_TOP brings back an existing
     * episode screen in the task instead of stacking another.
     */
    @Override
    protected void onListItemClick(ListView listView, View view, int position, long id) {
        int indexValue;
        int menuItemIndex;
        indexValue = position;
        menuItemIndex = indexValue + listOffset;
        if (menuItemIndex >= 0) {
            Intent intent;
            intent = new Intent(this, Podcast12513_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra(
                    "TRACK_INDEX", menuItemIndex);
            Podcast12513_PlaylistManager.setCurrentPlaylist(playlist);
            ActivityHooks.launch(this, new ActivityStarter(this, intent));
        }
        super.onListItemClick(listView, view, position, id);
    }
    /**
     * Handles the options menu. result stays true for handled items; false passes the item to
     * ActionBarHelper and then the superclass. The repeat choices need a playlist and otherwise
     * pass through too.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        boolean isPlaying;
        result = true;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent intent;
                    intent =
                            new Intent(
                                    audioService.getStopAction(),
                                    null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.preferences:
                Intent preferencesIntent;
                preferencesIntent =
                        new Intent(
                                this, PodcastPreferences.class);
                startActivity(preferencesIntent);
                break;
            case R.id.refresh:
                // The scroll position is saved first so populateList can restore it after the
                // expanded playlist arrives.
                savePlaybackState();
                expandPlaylist();
                break;
            case R.id.share:
                startActivity(buildShareIntent());
                break;
            case R.id.shuffle_mode_on:
                ShuffleMode shuffleMode;

                shuffleMode = ShuffleMode.SHUFFLE;
                result = false;
                break;

            case R.id.shuffle_mode_off:
                shuffleMode = ShuffleMode.SEQUENTIAL;
                result = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                } else {
                    result = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                } else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                } else {
                    result = false;
                }
                break;
            // Opens the episode screen at the current index only while the service holds this list
            // and an index is set; onPrepareOptionsMenu hides the item under the same test.
            case R.id.goto_current_track:
                if (playlist != null && audioService != null) {
                    isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    int position = playlist.getCurrentIndex();
                    if (isPlaying && position != -1) {
                        Intent intent;

                        intent = new Intent(this, Podcast12513_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", position);
                        Podcast12513_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            default:
                // Let the action bar helper and the base class handle it
                result = false;
        }

        return (result || ActionBarHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item));
    }
    /**
     * Saves list position and playback state each time the activity leaves the foreground, so
     * populateList can restore them later.
     */
    @Override
    protected void onPause() {
        ActivityHooks.onPause(this);
        super.onPause();

        savePlaybackState();

        // Reset our "retaining config" flag so that previous state does not
        // affect future changes.
        retainingConfig = false;
    }
    /**
     * For the track info dialog, fills each field and shows its heading, divider line and text
     * only when the value is non-empty; the description also restores the saved scroll offset. For
     * the progress dialog, starts the fetch matching the item: a ProgressTask for live streams, a
     * MetadataLoadTask on an opened asset for bundled files, and a MetadataLoader by URI
     * otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == ID_TRACK_INFO_DIALOG) {
            // Nothing is filled unless showingTrackInfo is set.
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView textView;
                    View headingView;
                    View lineView;

                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if (trackInfoTitle != null &&
                                trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(
                                    getString(R.string.track_has_no_title));
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.artist_heading);
                    lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the new text has been laid out.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == ID_PROGRESS_DIALOG) {
            AudioItem audioItem;
            audioItem = trackInfoItem;
            if (audioItem != null) {
                boolean isLiveStream;
                isLiveStream = audioItem.getSource().isLiveStream();
                trackInfoItem = audioItem;

                if (isLiveStream) {
                    // Live streams are queried by URI through a ProgressTask; storing it as
                    // currentTask lets a cancelled dialog stop it.
                    LiveStreamInfoListener hooks = new LiveStreamInfoListener(this, audioItem);

                    ProgressTask liveTask;
                    liveTask = new ProgressTask(hooks);
                    currentTask = liveTask;
                    liveTask.execute(new String[]{audioItem.getUri()});
                } else {
                    Podcast12513TrackInfoCallback haloTask;
                    haloTask =
                            new Podcast12513TrackInfoCallback(this, audioItem);

                    if (audioItem.isAsset()) {
                        MetadataLoadTask assetTask;
                        assetTask = new MetadataLoadTask(haloTask);
                        currentTask = assetTask;
                        try {
                            String uri;
                            String folder;
                            String key;
                            AssetFileDescriptor afd;

                            uri = audioItem.getUri();
                            folder = playlist != null ? playlist.getFolder() : null;
                            key = uri;
                            // Bundled files sit under the playlist folder: folder "audio" with URI
                            // "t1.mp3" opens the asset "audio/t1.mp3"; an empty or missing folder
                            // uses the URI alone.
                            if (folder != null && !"".equals(folder)) {
                                key = folder + "/" + key;
                            }

                            afd = getAssets().openFd(key);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            currentTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Podcast12513TrackInfoRunnable(this, audioItem));
                            }
                        }
                    } else {
                        MetadataLoader loader;
                        loader = new MetadataLoader(haloTask);
                        currentTask = loader;
                        loader.execute(new String[]{audioItem.getUri()});
                    }
                }
            } else {
                // With no item to inspect, a NoTrackInfoRunnable is posted instead.
                if (handler != null) {
                    handler.post(new NoTrackInfoRunnable(this));
                }
            }
        }
    }

    /**
     * Shows Go to Current Track only while the service holds this playlist and it has a current
     * index, the same test onOptionsItemSelected applies.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;

        item =
                menu.findItem(R.id.goto_current_track);
        if (item != null) {
            if (playlist != null && audioService != null) {
                boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                int position = playlist.getCurrentIndex();
                item.setVisible(isPlaying && position != -1);
            } else {
                item.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    /**
     * On return to an expandable list, rereads the manager's last status: after an expansion the
     * list is expanded again, and after a save the saved copy is reloaded if it is at most a day
     * old. Any other status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            ActivityHooks.onRestart();
            PlaylistStatus status =
                    Podcast12513_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                /*
                 * Attempt to load a previously saved version of the playlist
                 * (if it's not older than 24 hours).
                 */
                loadPlaylist(1000L * 60 * 60 * 24);
            }
        }
    }
    /**
     * Keeps the list view state for onResume, which restores it and clears the field so it is
     * applied only once.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        listState = savedInstanceState.getParcelable("listState");
    }
    @Override
    protected void onResume() {
        super.onResume();
        if (listState != null) {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }
        ActivityHooks.onResume(this);
    }
    @Override
    public Object onRetainNonConfigurationInstance() {
        // Flag that we are retaining config
        retainingConfig = true;

        return (super.onRetainNonConfigurationInstance());
    }

    /**
     * Saves what onCreate and onRestoreInstanceState read back, under the same keys. The track
     * info scroll offset is taken from the dialog's scroll view and written only while the dialog
     * is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView;
                scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio and cache services and registers the four receivers; each receiver is
     * created and registered only while its field is null, and onStop nulls the fields after
     * unregistering, so each start registers each receiver once.
     */
    @Override
    protected void onStart() {
        super.onStart();

        ActivityHooks.onStart(this);

        ActionBarHelper.updateActionBar(
                getSupportActionBar(), themeId);

        // The play mode preference is reread on each start.
        playbackSource =
                PodcastPreferences.getPlayMode(this);

        bindAudioService();

        // audioCacheBinding marks a bind in flight so a repeated onStart does not bind the cache
        // service twice.
        if (!audioCacheBound && !audioCacheBinding) {
            Intent intent;

            audioCacheBinding = true;
            intent =
                    new Intent(
                            "com.stream.alquran.AudioCache.action.START",
                            null,
                            this,
                            AudioCacheService.class);
            bindService(
                    intent, audioCacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioCacheReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.stream.alquran.AudioCache.broadcast.DOWNLOADED");
            filter.addAction(
                    "com.stream.alquran.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction(
                    "com.stream.alquran.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction(
                    "com.stream.alquran.AudioCache.broadcast.DELETED");
            filter.addAction(
                    "com.stream.alquran.AudioCache.broadcast.LOADED");
            filter.addAction(
                    "com.stream.alquran.AudioCache.broadcast.CANCELLED");
            filter.addAction(
                    "com.stream.alquran.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheReceiver =
                    new Podcast12513$AudioCacheServiceReceiver(Podcast12513.this);

            if (audioCacheReceiver != null) {
                registerReceiver(audioCacheReceiver, filter);
            }
        }

        if (audioReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.stream.alquran.broadcast.STATE_CHANGED");
            filter.addAction(
                    "com.stream.alquran.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction(
                    "com.stream.alquran.broadcast.POSITION_CHANGED");
            filter.addAction(
                    "com.stream.alquran.broadcast.TRACK_CHANGED");
            filter.addAction(
                    "com.stream.alquran.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver =
                    new Podcast12513$AudioServiceReceiver(Podcast12513.this);

            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.stream.alquran.SetRingtoneService.RINGTONE_SET");
            filter.addAction(
                    "com.stream.alquran.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            Podcast12513$SetRingtoneReceiver receiver;
            ringtoneReceiver =
                    new Podcast12513$SetRingtoneReceiver(Podcast12513.this);

            receiver = ringtoneReceiver;
            if (receiver != null) {
                registerReceiver(receiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.stream.alquran.Podcast12513.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.stream.alquran.Podcast12513.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.stream.alquran.Podcast12513.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.stream.alquran.Podcast12513.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.stream.alquran.Podcast12513.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            Podcast12513$PlaylistManagerReceiver receiver;
            playlistReceiver =
                    new Podcast12513$PlaylistManagerReceiver(Podcast12513.this);

            receiver = playlistReceiver;
            if (receiver != null) {
                registerReceiver(receiver, filter);
            }
        }
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache task, unbinds both services, unregisters every receiver and
     * drops cached views so they are looked up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Podcast12513_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindingInProgress = false;
        }

        // Detach the status source from the list adapter.
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) getListAdapter();
        if (playlistAdapter != null) {
            // The adapter stops reading cache state while the cache service is unbound;
            // populateList sets it again.
            playlistAdapter.setStatusSource((CacheManager) null);
        }

        if (audioCacheBound) {
            unbindService(audioCacheConnection);
            audioCacheBound = false;
            audioCacheBinding = false;
        }

        if (audioCacheReceiver != null) {
            unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // trackTitleView is looked up again on next use, and the service receiver skips position
        // updates while seekBar is null.
        trackTitleView = null;
        seekBar = null;

        // Also drops any deferred spinner request, so none carries over to the next start.
        hideRefreshProgress();
        ActivityHooks.onStop(this);
    }
    @Override
    protected void onUserLeaveHint() {
        AudioService audioSave;
        audioSave = audioService;
    }
}
