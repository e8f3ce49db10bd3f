/*
 * Shows one podcast's episodes as a list and drives playback, downloads and ringtone setting for
 * them through an audio service, an audio-cache service and a playlist manager service. The
 * playlist comes from the manager, which loads a saved JSON copy or expands the bundled track
 * arrays and answers by broadcast, or it is built directly in onCreate when the tracks need no
 * expansion. onStart binds the audio and cache services and registers four receivers; onStop
 * undoes all of this, so the service references and receivers are live only between those calls.
 * The list adapter, the context menu and the options menu all read the shared playlist,
 * audioService and audioCacheService fields, and each action checks that the service it needs is
 * bound.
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
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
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

/**
 * Also serves as a View.OnClickListener: onClick dispatches by view id to the play, pause, stop,
 * previous and next buttons and to the shuffle and repeat indicators.
 */
public class Podcast12532 extends SherlockListActivity implements View.OnClickListener {

    // Context menu groups
    private static final int GROUP_RINGTONE = 1;
    /**
     * Context-menu group ids: onCreateContextMenu adds each entry with one of these as its group
     * and the row position as its item id, and onContextItemSelected switches on the group to pick
     * the action.
     */
    private static final int GROUP_NOTIFICATION_SOUND = 2;
    private static final int GROUP_ALARM_SOUND = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;
    private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_DOWNLOAD = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_PLAY_ONLINE = 14;
    private static final int GROUP_PLAY_OFFLINE = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_REWIND = 18;
    private static final int GROUP_DELETE = 19;

    // Dialogs
    private static final int ABOUT_DIALOG = 0;
    /**
     * showDialog ids: preparing TRACK_INFO_TASK, a progress dialog, starts the metadata lookup,
     * and TRACK_INFO_DIALOG shows the gathered fields.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int TRACK_INFO_TASK = 3;

    /**
     * Theme id read from ActionBarHelper.getThemeId in onCreate while still -1, then passed to the
     * action bar helpers and to the title lookup used for share text.
     */
    int sortMode = -1;
    private PlayMode playerMode = PlayMode.STREAM;
    /**
     * Single toast reused by setRepeatMode, so each repeat change rewrites and reshows the same
     * toast.
     */
    private Toast toast = null;
    private Podcast12532$AudioServiceReceiver audioServiceReceiver;
    private Podcast12532$AudioCacheServiceReceiver audioCacheReceiver;
    private Podcast12532$PlaylistManagerReceiver playlistManagerReceiver;
    private Podcast12532$SetRingtoneReceiver setRingtoneReceiver;

    // Service binding
    boolean serviceBound = false;
    /**
     * Bound audio service; null whenever no service is attached and after onDestroy, so every use
     * checks it first or goes through isPlayingThisPlaylist.
     */
    AudioService audioService;
    /**
     * Set when a bind is requested and cleared only in onStop, so bindAudioService and playTrack
     * do not request a second bind while the first is pending.
     */
    private boolean bindRequested = false;

    AudioCacheService audioCacheService;
    /**
     * audioCacheBinding guards the bind request made in onStart; onStop clears both flags when it
     * unbinds.
     */
    boolean audioCacheBound;
    private boolean audioCacheBinding;

    /**
     * Playlist on screen, shared with the receivers; null until a load, an expansion or the direct
     * build in onCreate supplies one.
     */
    Playlist playlist;
    /**
     * True when the track list must be expanded by the manager service; it adds the refresh item,
     * is saved across recreation and decides whether onRestart and onStop talk to the manager.
     */
    private boolean playlistExpandable;
    /**
     * Request to start the first track on the next updateList that finds a bound service; onCreate
     * clears it and updateList clears it after checking.
     */
    boolean autoPlayPending;

    CacheManager adapterListener;

    /**
     * Per-action switches for the context menu; the ringtone, notification and alarm groups act
     * only while their flag is true, and Share only while shareEnabled is.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareProviderEnabled = false;

    /**
     * Track-info dialog state, namely whether the result dialog is showing and which item is being
     * looked up; both are saved in onSaveInstanceState and read back in onCreate.
     */
    boolean showingTrackInfo;
    AudioItem trackInfoItem;
    /**
     * Running metadata lookup started by onPrepareDialog; onDestroy cancels it.
     */
    Loadable currentTask;

    /**
     * Gathered metadata shown by onPrepareDialog; a null or empty value hides its row, except the
     * title, which shows a fallback text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    /**
     * Sync task started when the podcast's cache file loads; onStop cancels it and drops the
     * reference.
     */
    PodcastCacheSyncTask trackInfoTask;
    /**
     * Vertical scroll of the track-info dialog, read from its view in onSaveInstanceState while
     * the dialog is showing and restored in onCreate.
     */
    int trackInfoScrollY;

    SeekBar progressBar;

    /**
     * List scroll state handed from onRestoreInstanceState to onResume, which applies it once and
     * clears it.
     */
    private Parcelable listState;

    boolean restartPending = false;

    /**
     * Created with the activity on the main thread, so runnables posted to it run there after the
     * current callback returns.
     */
    private final Handler handler = new Handler();
    static boolean downloadOptionsEnabled = true;
    /**
     * Offset added to a list position to get the playlist index in onCreateContextMenu,
     * onContextItemSelected and onListItemClick.
     */
    private int playlistOffset;

    /**
     * Refresh action item, present only when the options menu kept it; refreshInProgress records a
     * spinner requested while the item did not exist yet.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshInProgress;
    /**
     * Whether the options menu keeps the refresh item; saved under KEY_NEED_REFRESH_ACTION.
     */
    private boolean needRefreshAction;

    private ImageView backgroundImage;
    private static HomeAsUpHelper themeHelper = new HomeAsUpHelper();
    private TextView trackTitleView;
    TextView currentTimeView;
    /**
     * Last text passed to setTrackTitle, saved under KEY_STATUS_TEXT and shown again after
     * recreation.
     */
    private String statusText;
    private static final String KEY_STATUS_TEXT = "StatusText";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_WAS_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Display rotation captured at the end of onCreate; stays -1 if no display was returned.
     */
    private int lastRotation = -1;

    /**
     * Set by onRetainNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingConfiguration;

    private ServiceConnection audioServiceConnection = new PodcastServiceConnection5(this);

    private ServiceConnection audioCacheConnection = new PodcastCacheConnection5(this);

    private RepeatingTask playlistLoader = new RepeatingTask(new PodcastBlinkRunnable(this));
    Runnable delayedTask = new PodcastProgressRunnable(this);

    /**
     * Builds the text "title (artist, album, date) uri" for an item, dropping each empty part with
     * its comma, and dropping the parentheses when all three are empty, then wraps it in the
     * listening_to string. For example, title Ep 1, no artist, album Show and no date give "Ep 1
     * (Show) " followed by the URI. An item without a title uses only its URI; a null item, or one
     * with neither, passes no text to the format.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String title = item.getTitle();
            if (title != null && title.length() > 0) {
                String artist = item.getArtist();
                String album = item.getAlbum();
                String date = item.getDate();
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasDate = date != null && date.length() > 0;
                nowPlayingText = title;
                if (hasArtist || hasAlbum || hasDate) {
                    nowPlayingText += " (";
                    if (hasArtist) {
                        nowPlayingText += artist;
                        if (hasAlbum) {
                            nowPlayingText += ", " + album;
                        }
                        if (hasDate) {
                            // DateParser turns the stored date string into a time, shown as an
                            // abbreviated date with no time of day.
                            nowPlayingText += ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (hasAlbum) {
                        nowPlayingText += album;
                        if (hasDate) {
                            nowPlayingText += ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (hasDate) {
                        nowPlayingText += DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    nowPlayingText += ")";
                }
                // The text holds at least the title here, so a space always separates it from the
                // URI.
                if (nowPlayingText.length() > 0) {
                    nowPlayingText += " ";
                }
                nowPlayingText += item.getUri();
            }
            else {
                String url = item.getUri();
                if (url != null && url.length() > 0) {
                    nowPlayingText = item.getUri();
                }
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Checks, in order, for mounted external storage, a playlist, a valid row, a non-live item
     * and, for TYPE_RINGTONE only, a device with telephony, and shows a toast for the first check
     * that fails. When all pass, it starts SetRingtoneService with the item, the playlist folder
     * and the ringtone type.
     */
    private void setAsRingtone(int position, int ringtoneType) {

        // See if we can write to external storage
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {

                // Get the AudioItem corresponding to the context menu
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.getSource().isLiveStream()) {
                        // ringtoneTypeName throws IllegalArgumentException for any type besides
                        // ringtone, notification and alarm; the context menu passes only these
                        // three.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else {

                        // A ringtone can't be set on a device that reports no telephone
                        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                        // Only a TelephonyManager reporting PHONE_TYPE_NONE marks the device as
                        // lacking telephony; a null manager counts as having it.
                        boolean deviceHasTelephony = !(manager != null && manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);
                        // Notification and alarm sounds are still allowed on a device without
                        // telephony.
                        if (!deviceHasTelephony && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else {

                            // Let the ringtone service extract the file and set it
                            Intent intent = new Intent(this, SetRingtoneService.class);

                            // Pass the information needed to extract the track
                            intent.putExtra("com.stream.alquran.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.stream.alquran.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());

                            // Specify what we want to do with the track
                            intent.putExtra("com.stream.alquran.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                            // The item and folder travel as extras, so the service can work on the
                            // track without access to this activity's playlist.
                            startService(intent);
                        }
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the manager service to load the saved playlist JSON, passing expiryTimeMillisecs as the
     * maximum age. The outcome arrives at PlaylistManagerReceiver as PLAYLIST_LOADED, or as
     * PLAYLIST_NOT_LOADED, which falls back to expansion.
     */
    private void loadPlaylist(long expiryTimeMillisecs) {
        Intent intent = new Intent("com.stream.alquran.Podcast12532.PlaylistManager.action.LOAD", null, this, Podcast12532_PlaylistManager.class);
        intent.putExtra("com.stream.alquran.PlaylistManager.extra.FILENAME", "Podcast12532_playlist.json");
        intent.putExtra("com.stream.alquran.PlaylistManager.extra.MAX_AGE_MILLISECS", expiryTimeMillisecs);
        startService(intent);
    }

    /**
     * Builds the adapter on the first call; afterwards it swaps the adapter's playlist and, with a
     * bound cache service, its status source. It then restores the scroll saved by saveListState
     * and handles a pending autoplay. A null list view does nothing.
     */
    void updateList(ListView list) {
        if (list != null) {
            if (getListAdapter() == null) {
                setListAdapter(new PlaylistAdapter(this, playlist, audioCacheService, R.layout.podcast_list_row_podcast12532));
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                    if (audioCacheService != null) {
                        adapter.setStatusSource(audioCacheService);
                    }
                }
            }

            // restore the saved list position
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                // Defaults of 0 put the list at its top when nothing was saved.
                int index = prefs.getInt("listIndex", 0);
                int top = prefs.getInt("listTop", 0);
                getListView().setSelectionFromTop(index, top);
            }
            // Autoplay waits until a playlist and a bound service both exist; until then the
            // request stays pending.
            if (autoPlayPending && playlist != null && audioService != null) {

                // get the playlist that the audio service believes it is playing
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isServicePlaylist = playlist.isSamePlaylist(servicePlaylist);
                // Starts the first track if the service is stopped, or paused on another playlist;
                // a service that is playing, or paused on this playlist, is left alone. The flag
                // is cleared either way, so autoplay fires at most once per request.
                if (audioService.isStopped() || (audioService.isPaused() && !isServicePlaylist)) {

                    // play from the first item in the playlist
                    int newItem = 0;
                    playTrack(newItem);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Applies the mode to the service and the playlist when present, and stores its name under
     * REPEAT_MODE, which onClick reads back to cycle the mode. It shows showText in the shared
     * toast when that text is non-empty; the menu items pass null to show nothing.
     */
    private void setRepeatMode(RepeatMode mode, String showText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(mode);
        }
        SharedPreferences preferences = getSharedPreferences("com.stream.alquran.SoundBoardActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously, so the next read of REPEAT_MODE sees the new value.
                editor.commit();
            }
        }
        if (showText != null && showText.length() > 0) {
            if (showText != null && showText.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(showText);
                    toast.show();
                }
            }
        }
    }

    /**
     * statusText is set even when the track_title view is missing, so the text is still saved and
     * restored; the view lookup stays cached until onStop or playTrack clears it.
     */
    void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    // Checks whether the cache service holds a downloaded copy of the given file
    boolean hasCachedFile(String uri) {
        // True only with a bound cache service, a non-empty URI and an existing file at the path
        // that getFilePath gives for that URI.
        return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Makes position the playlist's current index. With a bound service it then points the service
     * at this playlist, sends its play action for that index, and binds if not yet bound. Without
     * a bound service only the current index changes.
     */
    final void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // get the track as an AudioItem
        final AudioItem current = (AudioItem) getListAdapter().getItem(position);
        // The item comes from the list adapter, which must already exist since it is dereferenced
        // without a check; a null item ends the method after the index change.
        if (current != null) {

            // set the service playlist and play the selected track
            if (audioService != null) {
                // The service is given this playlist and activated before the play intent, so
                // TRACK_INDEX refers to a position in it.
                audioService.setPlaylist(playlist);
                audioService.refresh();
                audioService.setActive(true);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.stream.alquran.extra.TRACK_INDEX", position);
                if (audioCacheService != null) {
                    int savedPosition = audioCacheService.getInt(current.getUri());
                    // Only a saved position of 0 or more is sent as SEEK_TO; a negative value
                    // sends no seek extra.
                    if (savedPosition >= 0) {
                        intent.putExtra("com.stream.alquran.extra.SEEK_TO", savedPosition);
                    }
                }
                startService(intent);
                // Dropping the cached title view makes setTrackTitle look it up again.
                trackTitleView = null;
                if (!serviceBound) {
                    bindRequested = true;
                    // Binding with the same intent attaches the connection; bindRequested keeps
                    // bindAudioService from binding a second time.
                    bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
                }
            }
        }
    }

    // Passes a newly loaded playlist to the audio service, keeping its current track where possible
    void updateServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a bound service and a new playlist. Otherwise the service's
        // current track is carried into the new playlist when possible, the service's player state
        // is copied onto it, and the service is moved to it and refreshed.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // If the service already holds the activity's playlist, index matching is skipped.
                // If it holds another playlist that is not the same playlist as newPlaylist, the
                // method returns and the service keeps its own.
                if (!servicePlaylist.sameAs(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // try to match the service's current item in the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // The old index is kept if it still names the service's current item;
                    // otherwise the item is searched in newPlaylist by equality, then by URI. For
                    // example, an item at old index 4 that sits at 2 after expansion gives 2, and
                    // a null current item gives -1.
                    if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem streamData = audioService.getCurrentItem();
                        if (streamData != null) {
                            index = newPlaylist.indexOf(streamData);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(streamData.getUri());
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves newPlaylist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copied so that the rows and the context menu, which read the playlist's state,
                // follow the player.
                newPlaylist.setPlayerState(audioService.getState());
            }

            // keep the audio service up to date with the current playlist
            audioService.setPlaylist(newPlaylist);
            audioService.refresh();
        }
    }

    /**
     * Returns the localized name of a RingtoneManager type for the error toasts; any other type
     * throws IllegalArgumentException.
     */
    private String ringtoneTypeName(int ringtoneType) {
        String ringtoneTypeName;
        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return ringtoneTypeName;
    }

    /**
     * Builds a template playlist with manual expansion, the activity's shuffle mode and repeat
     * OFF, and publishes it as the manager's current playlist. It then asks the manager to expand
     * it from the bundled file, title, description and type arrays and to save it afterwards. The
     * spinner shown here is hidden when PLAYLIST_EXPANDED or an expansion ERROR arrives.
     */
    final void expandPlaylist() {
        Intent intent = new Intent("com.stream.alquran.Podcast12532.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast12532_PlaylistManager.class);

        // Set up the playlist that the manager will expand
        Playlist templateList = new PlaylistExpander(this).setName("Podcast12532/podcast_playlist_477679_495624_12532").setExpandMode(ExpandMode.MANUAL).setShuffleMode(getShuffleMode()).setRepeatMode(RepeatMode.OFF).setDetailActivity("com.stream.alquran.Podcast12532_Episode").build();
        if (templateList != null) {
            // Published before startService, so the template is in place when the EXPAND request
            // is handled.
            Podcast12532_PlaylistManager.setCurrentPlaylist(templateList);

            // Expand the playlist
            intent.putExtra("com.stream.alquran.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast12532_track_files);
            intent.putExtra("com.stream.alquran.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast12532_track_titles);
            intent.putExtra("com.stream.alquran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast12532_track_descriptions);
            intent.putExtra("com.stream.alquran.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast12532_track_types);
            intent.putExtra("com.stream.alquran.PlaylistManager.extra.FILENAME", "Podcast12532_playlist.json");
            // SAVE_AFTER_EXPANDING asks the manager to write the expanded result to the same JSON
            // file that loadPlaylist reads.
            intent.putExtra("com.stream.alquran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
            showRefreshProgress();
        }
        else {
            // When the builder returns null, the list is refreshed with the playlist the activity
            // already holds.
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            ListView listView = getListView();
            updateList(listView);
        }
    }

    /**
     * Returns ShuffleMode.SEQUENTIAL as written; the playlist builders, the playlist receiver and
     * the shuffle indicator all take their mode from here.
     */
    final ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.getShuffleMode();
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the first visible row and its top pixel offset, which updateList reads back through
     * setSelectionFromTop, plus the playlist's state name and current index when a playlist
     * exists. For example, a list scrolled so that row 5 starts 12 pixels above the top stores 5
     * and -12.
     */
    private void saveListState() {
        int index = getListView().getFirstVisiblePosition();
        View listItem = getListView().getChildAt(0);
        // An empty list has no child view, so the offset is stored as 0.
        int offset = listItem == null ? 0 : listItem.getTop();
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                editor.putInt("listTop", offset);
                if (playlist != null) {
                    editor.putString("playerState", playlist.getState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * True only when the service is bound, a playlist exists and isSamePlaylist matches it with
     * the service's playlist; the audio receiver and the previous and next buttons depend on it.
     */
    final boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Prefers the active service: its now-playing text, unless empty or the no_track placeholder,
     * wrapped in listening_to and followed by a space and the playing item's URI. An inactive or
     * unbound service falls back to the playlist's current item, and an empty result to the action
     * bar title. The result is a plain-text ACTION_SEND intent.
     */
    private Intent buildShareIntent() {
        String shareText = "";

        // Build the title text to share
        if (audioService != null && audioService.isActive()) {

            // Use the service's now-playing text if there is one
            String title = audioService.getNowPlayingText();
            if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                shareText = getString(R.string.listening_to, title);
            }

            // Get information about playing track
            AudioItem streamItem = audioService.getCurrentItem();
            if (streamItem != null) {

                // append to the shared text
                if (shareText.length() > 0) {
                    // The space goes only between a title and the URI, so a track with no usable
                    // title shares just its URI.
                    shareText += " ";
                }
                shareText += streamItem.getUri();
            }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1) {
            // A current index of -1 means there is no current item, so that case falls through to
            // the title fallback.
            shareText = buildNowPlayingText(playlist.getCurrentItem());
        }
        if (shareText.length() == 0) {
            shareText = getString(R.string.listening_to, ActionBarHelper.getTitle(this, sortMode));
        }
        return new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, shareText);
    }

    /**
     * With the refresh item available, the spinner is shown at once and the pending flag is
     * cleared; otherwise the flag is set so onCreateOptionsMenu shows the spinner once the item
     * exists.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            refreshInProgress = false;
        }
        else {
            refreshInProgress = true;
        }
    }

    /**
     * Clears the flag in both cases, so a spinner requested before the menu existed is not shown
     * later.
     */
    final void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        refreshInProgress = false;
    }

    /**
     * Publishes the activity's playlist to the manager and asks it to write the playlist JSON;
     * PLAYLIST_SAVED needs no handling in the receiver.
     */
    final void savePlaylist() {
        Intent intent = new Intent("com.stream.alquran.Podcast12532.PlaylistManager.action.SAVE", null, this, Podcast12532_PlaylistManager.class);
        intent.putExtra("com.stream.alquran.PlaylistManager.extra.FILENAME", "Podcast12532_playlist.json");
        Podcast12532_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Binds with a START intent and player type 2 without calling startService; BIND_AUTO_CREATE
     * creates the service if needed. Returns at once while bound or while a bind is pending, until
     * onStop resets the flags.
     */
    final void bindAudioService() {

        // don't try to bind if we are already bound or a bind is pending
        if (!serviceBound) {
            if (!bindRequested) {

                // mark as being bound
                bindRequested = true;

                // attach to the audio service
                Intent intent = new Intent("com.stream.alquran.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.stream.alquran.extra.PLAYER_TYPE", 2);
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        ActivityHooks.onBackPressed(this);
        super.onBackPressed();
    }

    /**
     * Sends player commands to the bound service by button id; without a bound service, play,
     * pause and stop do nothing. Previous and next drive the service only when it plays this
     * playlist; otherwise they just move the playlist's index.
     */
    @Override
    public void onClick(View view) {
        Intent intent;
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The service is pointed at this playlist first, so TRACK_INDEX, the
                    // playlist's current index or 0 when there is no playlist, refers to it.
                    audioService.setPlaylist(playlist);
                    audioService.refresh();
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.stream.alquran.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.stream.alquran.extra.PLAYER_TYPE", 2);
                    startService(intent);
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {

                    // pause the service
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {

                    // stop the service
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {

                // update the service if, and only if, it is playing this playlist
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                // Otherwise just update the player UI
                else {
                    // No audio changes here: only the current index moves, and the rows are
                    // redrawn to show it.
                    if (playlist != null) {
                        playlist.previous();
                        BaseAdapter adapter = (BaseAdapter) getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {

                // update the service if, and only if, it is playing this playlist
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                // Otherwise just update the player UI
                else {
                    if (playlist != null) {
                        playlist.moveToNext(AdvanceMode.MANUAL);
                        BaseAdapter adapter = (BaseAdapter) getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle_box) {
                String description;
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
                    description = getString(R.string.audio_shuffle_is_on);
                }
                else {
                    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
                    description = getString(R.string.audio_shuffle_is_off);
                }
            }
            else if (id == R.id.indicator_repeat_box) {
                // Reads the stored REPEAT_MODE, defaulting to OFF, and moves it one step, each
                // step with its own toast: OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and
                // ALL_TRACKS back to OFF. A stored name that is not a RepeatMode constant makes
                // valueOf throw.
                RepeatMode repeatMode = RepeatMode.valueOf(getSharedPreferences("com.stream.alquran.SoundBoardActivity", MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()));
                switch (repeatMode) {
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

    /**
     * Turns a chosen context-menu entry into an action: the item id is the row position, adding
     * playlistOffset gives the playlist index, and the group id picks the action. Items with id -1
     * and unknown groups go to the superclass; every known group returns true even when its guard
     * did nothing.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem menuItem) {
        boolean handledItem;

        // the item id holds the list position of the selected row
        int itemId = menuItem.getItemId();
        if (itemId != -1) {
            // For example, row 3 with an offset of 0 addresses playlist item 3.
            int adjustedPosition = itemId + playlistOffset;
            AudioItem item;
            switch (menuItem.getGroupId()) {
                case GROUP_RINGTONE:
                    if (ringtoneEnabled) {
                        setAsRingtone(adjustedPosition, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;
                case GROUP_NOTIFICATION_SOUND:
                    if (notificationSoundEnabled) {
                        setAsRingtone(adjustedPosition, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;
                case GROUP_ALARM_SOUND:
                    if (alarmSoundEnabled) {
                        setAsRingtone(adjustedPosition, RingtoneManager.TYPE_ALARM);
                    }
                    break;
                case GROUP_SHARE:
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        // The share text describes the chosen row, not the playing track; a
                        // missing playlist or item is reported in a toast and nothing is shared.
                        if (playlist != null) {

                            // Get the AudioItem corresponding to the context menu
                            AudioItem contextMenuItem = playlist.getItem(adjustedPosition);
                            if (contextMenuItem != null) {
                                String shareText = buildNowPlayingText(contextMenuItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, ActionBarHelper.getTitle(this, sortMode));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, shareText);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case GROUP_TRACK_INFO:
                    if (playlist != null) {
                        item = playlist.getItem(adjustedPosition);
                        if (item != null) {
                            item.getSource().isLiveStream();
                            trackInfoItem = item;
                            // trackInfoItem carries the item to onPrepareDialog, whose
                            // TRACK_INFO_TASK branch starts the metadata lookup.
                            showDialog(TRACK_INFO_TASK);
                        }
                    }
                    break;
                case GROUP_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        item = playlist.getItem(adjustedPosition);
                        // Only remote items that are not live streams can be downloaded. With the
                        // cache service bound the request goes straight to it; otherwise a
                        // DOWNLOAD intent starts the service with AUTOPLAY true, the extra that
                        // AudioCacheServiceReceiver checks before starting playback.
                        if (item != null && item.isRemote() && !item.getSource().isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item.getUri(), false, true);
                            }
                            else {
                                Intent intent = new Intent("com.stream.alquran.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.stream.alquran.extra.FROM_URI", item.getUri());
                                intent.putExtra("com.stream.alquran.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case GROUP_DOWNLOAD:
                    if (playlist != null) {
                        item = playlist.getItem(adjustedPosition);
                        // Same as download-and-play with autoplay off; the bound call differs only
                        // in its last flag.
                        if (item != null && item.isRemote() && !item.getSource().isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item.getUri(), false, false);
                            }
                            else {
                                Intent intent = new Intent("com.stream.alquran.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.stream.alquran.extra.FROM_URI", item.getUri());
                                intent.putExtra("com.stream.alquran.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case GROUP_CANCEL_DOWNLOAD:
                    // Cancelling needs the bound cache service; without it the entry does nothing.
                    if (playlist != null && audioCacheService != null) {
                        item = playlist.getItem(adjustedPosition);
                        if (item != null) {
                            audioCacheService.cancelDownload(item.getUri());
                        }
                    }
                    break;
                // Online and offline play take the same path, and playTrack sends the item's index
                // to the service.
                case GROUP_PLAY_ONLINE:
                    playTrack(adjustedPosition);
                    break;
                case GROUP_PLAY_OFFLINE:
                    playTrack(adjustedPosition);
                    break;
                case GROUP_PAUSE:
                    if (audioService != null) {
                        // Either we are playing this item or we are paused on it
                        boolean isAudioServicePlaylist = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
                        // Pause and stop act only when the row is the current track of the
                        // playlist the service holds; the service is refreshed and activated
                        // before the action intent is sent.
                        boolean isServiceGetQueueItem = isAudioServicePlaylist && playlist.isCurrentIndex(adjustedPosition);
                        if (isServiceGetQueueItem) {
                            audioService.refresh();
                            audioService.setActive(true);

                            // pause the audio service
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case GROUP_STOP:
                    if (audioService != null) {

                        // Either we are playing this item or we are paused on it
                        boolean isAudioServicePlaylist = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
                        boolean isServiceGetQueueItem = isAudioServicePlaylist && playlist.isCurrentIndex(adjustedPosition);
                        if (isServiceGetQueueItem) {
                            audioService.refresh();
                            audioService.setActive(true);

                            // stop the audio service
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case GROUP_REWIND:
                    // For the service's current track, the player seeks to 0 and, with the cache
                    // service bound, the saved resume point becomes 0. For any other row only the
                    // saved resume point is reset, which needs the cache service. The rows are
                    // redrawn when either happened.
                    if (audioService != null && playlist != null) {
                        // Either we are playing this item or we are paused on it
                        boolean isAudioServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isServiceGetQueueItem = isAudioServicePlaylist && playlist.isCurrentIndex(adjustedPosition);
                        boolean rewindOk = false;
                        if (isServiceGetQueueItem) {
                            audioService.refresh();

                            // Rewind in this player
                            audioService.setActive(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.putInt(playlist.getUri(adjustedPosition), 0);
                            }
                            rewindOk = true;
                        }
                        else if (audioCacheService != null) {

                            // otherwise just update the saved seek position
                            audioCacheService.putInt(playlist.getUri(adjustedPosition), 0);
                            rewindOk = true;
                        }
                        if (rewindOk) {

                            // update the UI
                            BaseAdapter adapter = (BaseAdapter) getListAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case GROUP_DELETE:
                    if (playlist != null) {
                        item = playlist.getItem(adjustedPosition);
                        if (item != null) {
                            if (audioCacheService != null) {
                                // With the cache service bound the file is deleted directly;
                                // otherwise a DELETE intent starts the service to do it.
                                audioCacheService.deleteFile(item.getUri());
                            }
                            else {
                                Intent intent = new Intent("com.stream.alquran.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.stream.alquran.extra.FROM_URI", item.getUri());
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }
            handledItem = true;
        }
        else {
            handledItem = super.onContextItemSelected(menuItem);
        }
        return handledItem;
    }

    /**
     * Sets up the layout, action bar, background and context menu, and restores the track-info and
     * refresh state from icicle. It then obtains a playlist in one of three ways: if the manager
     * is busy it waits for its broadcast, if the tracks need expanding it asks the manager for the
     * saved copy, and otherwise it builds the playlist from the resource arrays at once.
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.audio_list);
        if (sortMode == -1) {
            sortMode = ActionBarHelper.getThemeId(this);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ActionBarHelper.setupActionBar(actionBar, false, themeHelper.shouldUseHomeAsUp(this, "list"));
            ActionBarHelper.applyTheme(this, actionBar, sortMode);
        }
        ListView listView = getListView();
        // Long-pressing a row then calls onCreateContextMenu.
        registerForContextMenu(listView);

        // Load image background
        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null) {
            ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.podcast12532_background_image);
        }

        // Tint the frosting over the background image
        View backgroundFrosting = findViewById(R.id.background_frosting);
        if (backgroundFrosting != null) {
            backgroundFrosting.setBackgroundColor(0x7F333333);
        }

        // Restore the saved state, if any
        boolean trackInfoPending;
        if (icicle != null) {
            showingTrackInfo = icicle.getBoolean("ShowingTrackInfo");
            trackInfoItem = (AudioItem) icicle.getParcelable("GettingTrackInfo");
            // A saved item means a lookup was in progress, which counts as pending even if the
            // result dialog was not showing.
            trackInfoPending = trackInfoItem != null ? true : showingTrackInfo;
            trackInfoTitle = icicle.getString("TrackInfoTitle");
            trackInfoAlbum = icicle.getString("TrackInfoAlbum");
            trackInfoArtist = icicle.getString("TrackInfoArtist");
            trackInfoYear = icicle.getString("TrackInfoYear");
            trackInfoShoutcast = icicle.getString("TrackInfoShoutcast");
            trackInfoDescription = icicle.getString("TrackInfoDescription");
            trackInfoScrollY = icicle.getInt("TrackInfoScrollY", 0);

            // restore saved status display
            statusText = icicle.getString(KEY_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // Restores a spinner request, so onCreateOptionsMenu shows the spinner once the
            // refresh item exists.
            refreshInProgress = icicle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = icicle.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = icicle.getBoolean(KEY_WAS_PLAYLIST_EXPANDABLE);
        }
        else {
            trackInfoPending = false;
        }
        autoPlayPending = false;
        // While the manager is already loading or expanding, no new request is sent; its broadcast
        // delivers the playlist to PlaylistManagerReceiver.
        if (!Podcast12532_PlaylistManager.isLoadingOrExpanding(this)) {

            // Playlist hasn't been loaded yet
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast12532_track_types, R.array.Podcast12532_track_files);
            if (playlistExpandable) {
                // The load below passes DAY_IN_MILLIS as the maximum age, or 0 when a track-info
                // dialog is showing or pending.
                needRefreshAction = true;

                // Populate the playlist asynchronously
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else {

                // build the playlist immediately
                playlist = new PlaylistExpander(this).setName("Podcast12532/podcast_playlist_477679_495624_12532").setTracks(this, R.array.Podcast12532_track_files, R.array.Podcast12532_track_titles, R.array.Podcast12532_track_descriptions, R.array.Podcast12532_track_types).setExpandMode(ExpandMode.MANUAL).setShuffleMode(getShuffleMode()).setRepeatMode(RepeatMode.OFF).setDetailActivity("com.stream.alquran.Podcast12532_Episode").build();
                // updateList creates the adapter from the playlist built just above.
                updateList(listView);
            }
        }
        else {
            // On a fresh start the expandable flags are computed again; on recreation the values
            // restored from icicle are kept.
            if (icicle == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast12532_track_types, R.array.Podcast12532_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion in progress shows the spinner; a load in progress does not.
            if (Podcast12532_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // Volume keys then adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        ActivityHooks.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));

        ThemeHelper.apply(this);

        // remember the current display rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
    }

    /**
     * Builds the menu for a long-pressed row from the item's cache state and the player's state.
     * With no bound cache service only Share and Track info are offered, and an index outside the
     * playlist gives no entries. Each entry's item id is the raw row position, which
     * onContextItemSelected offsets again.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);

        AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
        AudioItem item;
        item = null;

        // menu position may be affected by some headers and footers, so we must adjust it
        int position = adapterMenuInfo.position;
        // For example, row 7 with an offset of 0 addresses playlist item 7.
        int adjustedPosition = position + playlistOffset;

        // Validate the [adjusted] index in case the head/tail has changed under us
        if (playlist != null && playlist.isValidIndex(adjustedPosition)) {

            // get the AudioItem corresponding to the context menu position
            item = playlist.getItem(adjustedPosition);

            // use the item's title as the menu header
            if (item != null) {
                menu.setHeaderTitle(item.getTitle());
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Determine the menu options to make available based on the state of the selected item
            if (audioCacheService != null) {
                // Remote items that are neither local nor loaded in the cache get download,
                // cancel, stream and player entries; all other items get play, player and delete
                // entries.
                if (item != null && item.isRemote() && !item.isLocal() && !audioCacheService.isLoaded(item.getUri())) {
                    if (downloadOptionsEnabled) {
                        final String fromUri = item.getUri();
                        boolean isClickable;
                        isClickable = false;
                        if (audioCacheService != null) {
                            CacheState state = audioCacheService.loadItem(fromUri);

                            // is the requested file in a state where it can be downloaded?
                            isClickable = state != CacheState.QUEUED && state != CacheState.DOWNLOADING && state != CacheState.DOWNLOADED && state != CacheState.PLAYING;
                        }
                        // Download is offered unless the file is queued, downloading, downloaded
                        // or playing, and download-and-play is also withheld while it streams. For
                        // example, a STREAMING item gets only Download.
                        if (isClickable) {
                            if (audioCacheService.loadItem(item.getUri()) != CacheState.STREAMING) {
                                menu.add(GROUP_DOWNLOAD_AND_PLAY, adapterMenuInfo.position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(GROUP_DOWNLOAD, adapterMenuInfo.position, 0, R.string.audio_context_menu_download);
                        }
                    }

                    // Offer to cancel a download in progress
                    final String url = item.getUri();
                    boolean isDownloading = false;
                    if (audioCacheService != null) {
                        CacheState state = audioCacheService.loadItem(url);
                        isDownloading = state == CacheState.DOWNLOADING;
                    }
                    // Cancel appears only while the file is downloading.
                    if (isDownloading) {
                        menu.add(GROUP_CANCEL_DOWNLOAD, adapterMenuInfo.position, 0, R.string.audio_context_menu_cancel_download);
                    }

                    // Offer streaming if the file isn't already streaming, downloading, downloaded or playing
                    final String streamUri = item.getUri();
                    boolean isStreamable;
                    isStreamable = false;
                    if (audioCacheService != null) {
                        CacheState state = audioCacheService.loadItem(streamUri);

                        // is the requested file in a state where it can be streamed?
                        isStreamable = state != CacheState.STREAMING && state != CacheState.DOWNLOADING && state != CacheState.DOWNLOADED && state != CacheState.PLAYING;
                    }
                    // Stream is offered unless the file is streaming, downloading, downloaded or
                    // playing.
                    if (isStreamable) {
                        menu.add(GROUP_PLAY_ONLINE, adapterMenuInfo.position, 0, R.string.audio_context_menu_stream);
                    }

                    // Playing or paused for current item
                    boolean isMyItem = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()));
                    // isMyItem means the row is the current track of the playlist the service
                    // holds; playlist is non-null here because of the outer check.
                    isMyItem = isMyItem && playlist.isCurrentIndex(adjustedPosition);

                    if (isMyItem) {
                        if (audioService.isPlaying()) {
                            // pause        podcast
                            menu.add(GROUP_PAUSE, adapterMenuInfo.position, 0, R.string.audio_context_menu_pause);
                        }

                        // stop         podcast
                        if (audioService.isPlaying() || audioService.isPaused()) {
                            menu.add(GROUP_STOP, adapterMenuInfo.position, 0, R.string.audio_context_menu_stop);
                            // Rewind needs a player position past 0; when the service is neither
                            // playing nor paused, the saved resume point decides instead.
                            int playPosition = (audioService != null) ? audioService.getPosition() : 0;
                            if (playPosition > 0) {
                                // rewind       podcast
                                menu.add(GROUP_REWIND, adapterMenuInfo.position, 0, R.string.audio_context_menu_rewind);
                            }
                        }
                        else {
                            int savedPosition = audioCacheService.getInt(item.getUri());
                            if (savedPosition > 0) {
                                // The player service is not playing, and the current item has been partially played
                                menu.add(GROUP_REWIND, adapterMenuInfo.position, 0, R.string.audio_context_menu_rewind);
                            }
                        }
                    }
                    else {
                        // For other rows only a saved resume point past 0 offers Rewind.
                        int savedPosition = audioCacheService.getInt(item.getUri());
                        if (savedPosition > 0) {
                            // The player service is not playing, and the current item has been partially played
                            menu.add(GROUP_REWIND, adapterMenuInfo.position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                }
                else {
                    // Player state for current item
                    boolean isMyItem = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()));
                    isMyItem = isMyItem && playlist.isCurrentIndex(adjustedPosition);

                    // The playlist's own state, not the service's, decides these entries; Play is
                    // hidden only for the current item while it is Playing.
                    PlaybackState playerState = playlist.getState();
                    if (!isMyItem || playerState != PlaybackState.Playing) {
                        // play         offline podcast
                        menu.add(GROUP_PLAY_OFFLINE, adapterMenuInfo.position, 0, R.string.audio_context_menu_play);
                    }
                    if (isMyItem) {
                        // Pause appears while Playing or Preparing, and Stop in any state but
                        // Stopped.
                        if (playerState == PlaybackState.Playing || playerState == PlaybackState.Preparing) {
                            // pause        podcast
                            menu.add(GROUP_PAUSE, adapterMenuInfo.position, 0, R.string.audio_context_menu_pause);
                        }
                        if (playerState != PlaybackState.Stopped) {
                            // stop         podcast
                            menu.add(GROUP_STOP, adapterMenuInfo.position, 0, R.string.audio_context_menu_stop);
                        }
                        int playPosition = (audioService != null) ? audioService.getPosition() : 0;
                        if (playPosition > 0) {
                            // rewind       podcast
                            menu.add(GROUP_REWIND, adapterMenuInfo.position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else {
                        int savedPosition = audioCacheService.getInt(item.getUri());
                        if (savedPosition > 0) {
                            // The player service is not playing, and the current item has been partially played
                            menu.add(GROUP_REWIND, adapterMenuInfo.position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    // Delete appears only for a file the cache service has loaded.
                    if (item != null && audioCacheService.isLoaded(item.getUri())) {
                        menu.add(GROUP_DELETE, adapterMenuInfo.position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            // Share
            if (shareEnabled) {
                menu.add(GROUP_SHARE, adapterMenuInfo.position, 0, R.string.audio_context_menu_share);
            }
            // Track info is offered for every valid row.
            menu.add(GROUP_TRACK_INFO, adapterMenuInfo.position, 0, R.string.audio_context_menu_get_track_info);
        }
    }

    /**
     * TRACK_INFO_DIALOG inflates trackInfoView anew each time the dialog is created, and
     * onPrepareDialog fills it on every show; the TRACK_INFO_TASK progress dialog has an
     * indeterminate spinner and a cancel listener.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        final Dialog dialog;
        switch (id) {
            case ABOUT_DIALOG:
                dialog = AboutDialog.createAboutDialog(this);
                break;
            case TRACK_INFO_DIALOG:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                dialog = builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DismissFlagClickListener3(this)).setOnCancelListener(new DismissFlagCancelListener3(this)).create();
                break;
            case TRACK_INFO_TASK:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new CancelTaskCancelListener(this));
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * The share item keeps a share provider only when shareProviderEnabled and is removed
     * otherwise. The refresh item stays only when needRefreshAction, showing a spinner requested
     * earlier; otherwise refreshMenuItem is cleared so showRefreshProgress falls back to the flag.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareProviderEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                ShareActionProvider provider = (ShareActionProvider) item.getActionProvider();
                if (provider != null) {
                    // The provider records its share history in this file and gets a share intent
                    // built for the current playback state.
                    provider.setShareHistoryFileName("share_history.xml");
                    Intent shareIntent = buildShareIntent();
                    provider.setShareIntent(shareIntent);
                }
            }
        }
        else {
            // remove the disabled option from the menu
            menu.removeItem(R.id.share);
        }
        ActionBarHelper.addCommonItems(inflater, menu, true);

        if (needRefreshAction) {
            // cache the refresh menu item as soon as it is available
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                // showRefreshProgress now finds refreshMenuItem, shows the spinner and clears the
                // flag.
                showRefreshProgress();
            }
        }
        else {
            // remove the menu option allowing the user to refresh the playlist
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Cancels any metadata lookup, drops the service reference and the pending track-info item,
     * and releases the background image's drawables.
     */
    @Override
    protected void onDestroy() {
        ActivityHooks.onDestroy(this);

        super.onDestroy();

        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        trackInfoItem = null;
        this.audioService = null;

        // clean up drawables
        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    /**
     * Opens the episode screen for the tapped row, passing its playlist index as TRACK_INDEX after
     * publishing the playlist to the manager. CLEAR_TOP brings forward an episode screen already
     * in the task and clears the activities above it, instead of stacking another.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {

        // user selected an item from the list - open the episode screen for it
        int adjustedPosition = position + playlistOffset;
        // A negative adjusted position opens nothing.
        if (adjustedPosition >= 0) {
            Intent intent = new Intent(this, Podcast12532_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", adjustedPosition);

            // cache the current playlist state
            Podcast12532_PlaylistManager.setCurrentPlaylist(playlist);
            ActivityHooks.launch(this, new ActivityStarter(this, intent));
        }
        super.onListItemClick(l, v, position, id);
    }

    /**
     * Handles this screen's items and passes the rest to ActionBarHelper and then to the
     * superclass; when there is no playlist, the repeat items leave handleItem false and so fall
     * through to them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        Intent intent;
        String message;

        boolean handleItem = false;
        switch (menuItem.getItemId()) {
            case R.id.stop:
                if (audioService != null) {

                    // stop playing the current selection
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handleItem = true;
                break;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                handleItem = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first, so updateList can restore it after the
                // expanded playlist replaces the list.
                saveListState();
                expandPlaylist();
                handleItem = true;
                break;
            case R.id.share:
                intent = buildShareIntent();
                startActivity(intent);
                handleItem = true;
                break;
            case R.id.shuffle_mode_on: {
                ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
                break;
            }
            case R.id.shuffle_mode_off: {
                ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
                break;
            }
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    // A null text shows no toast.
                    setRepeatMode(RepeatMode.OFF, null);
                    handleItem = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handleItem = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handleItem = true;
                }
                break;
            case R.id.goto_current_track:

                // See if we are already playing this playlist
                boolean isAudioServicePlaylist = false;
                // Same test as onPrepareOptionsMenu: the service must hold this playlist and the
                // playlist must have a current index.
                int trackIndex = -1;
                if (playlist != null && audioService != null) {
                    isAudioServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    trackIndex = playlist.getCurrentIndex();
                }

                // Go to the current track if possible
                if (isAudioServicePlaylist && (trackIndex != -1)) {

                    // create an intent to start the episode activity
                    intent = new Intent(this, Podcast12532_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", trackIndex);

                    // cache the state of the current playlist
                    Podcast12532_PlaylistManager.setCurrentPlaylist(playlist);

                    // now start the activity
                    startActivity(intent);
                }
                else {
                    // If the item is chosen anyway without a current track, a toast explains why.
                    message = getString(R.string.no_current_track);
                    Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
                    toast.show();
                }
                handleItem = true;
                break;
            default:
                break;
        }
        if (!handleItem) {
            handleItem = ActionBarHelper.handleMenuItem(this, menuItem);
            if (!handleItem) {
                handleItem = super.onOptionsItemSelected(menuItem);
            }
        }
        return handleItem;
    }

    /**
     * Saves the scroll position each time the screen leaves the foreground, for updateList to
     * restore.
     */
    @Override
    protected void onPause() {
        ActivityHooks.onPause(this);
        super.onPause();

        // save the current position of the list
        saveListState();

        retainingConfiguration = false;
    }

    /**
     * For TRACK_INFO_DIALOG it fills each field from the trackInfo strings, hides the heading,
     * divider and text of any empty field, and restores the scroll when a description is shown.
     * For TRACK_INFO_TASK it starts the metadata lookup for trackInfoItem. A live stream is
     * queried by its URI, a bundled asset is opened from the playlist folder, and any other item
     * is read from its URI.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG) {
            // The fields are filled only while showingTrackInfo is set and the view exists.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty title shows the track_has_no_title text instead of hiding the row.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    }
                    else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                // artist
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                // album
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                // year
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                // icecast/shoutcast name
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                // description
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        // restore the scroll position of the dialog
                        ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog's content has been
                            // laid out.
                            scrollView.post(new ScrollToPositionRunnable5(this, scrollView));
                        }
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == TRACK_INFO_TASK) {
            // get the item whose info was requested
            AudioItem current = trackInfoItem;
            if (current != null) {
                // Live streams are queried through ProgressTask; every branch stores its task in
                // currentTask so onDestroy can cancel it.
                if (current.getSource().isLiveStream()) {
                    trackInfoItem = current;
                    StreamInfoCallback5 callback = new StreamInfoCallback5(this, current);
                    ProgressTask task = new ProgressTask(callback);
                    currentTask = task;
                    task.execute(current.getUri());
                }

                // Display any bundled metadata for the content of this AudioItem
                else {
                    trackInfoItem = current;
                    PodcastStreamInfoCallback callback = new PodcastStreamInfoCallback(this, current);
                    if (current.isAsset()) {
                        // Read the metadata from the asset file
                        MetadataLoadTask task = new MetadataLoadTask(callback);
                        currentTask = task;

                        // get the audio file as an asset
                        try {
                            AssetManager assetManager = getAssets();
                            String url = current.getUri();
                            String path = playlist != null ? playlist.getFolder() : null;
                            // A non-empty playlist folder is prefixed, so folder audio and URI
                            // ep1.mp3 open the asset audio/ep1.mp3.
                            if (path != null && !"".equals(path)) {
                                url = path + "/" + url;
                            }
                            AssetFileDescriptor assetFileDescriptor = assetManager.openFd(url);
                            task.execute(assetFileDescriptor);
                        }
                        catch (IOException e) {
                            // On failure the task and the item are cleared, and the dialog reset
                            // is posted to run after onPrepareDialog returns.
                            e.printStackTrace();
                            currentTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new ResetDialogRunnable(this, current));
                            }
                        }
                    }

                    // Otherwise read the track info from its location
                    else {
                        MetadataLoader loader = new MetadataLoader(callback);
                        currentTask = loader;
                        loader.execute(current.getUri());
                    }
                }
            }
            else {
                // With no item, the failure message is posted as well rather than run inside
                // dialog preparation.
                if (handler != null) {
                    handler.post(new UnableToGetInfoRunnable(this));
                }
            }
        }
    }

    /**
     * Shows go-to-current-track only when a bound service holds this playlist and the playlist has
     * a current index.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Show "go to current track" only if we are already playing this playlist
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            if (playlist != null && audioService != null) {
                boolean isAudioServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int trackIndex = playlist.getCurrentIndex();
                item.setVisible(isAudioServicePlaylist && (trackIndex != -1));
            }
            else {
                item.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * When the screen comes back to the front, an expandable playlist is refreshed from the
     * manager's last status: EXPANDED starts a new expansion, SAVED starts a load with a day's
     * maximum age, and other statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            ActivityHooks.onRestart();
            PlaylistStatus playlistStatus = Podcast12532_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * The list state is kept in listState and applied in onResume.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        listState = savedInstanceState.getParcelable("listState");
    }

    @Override
    protected void onResume() {
        super.onResume();

        // restore the list index and position
        if (listState != null) {
            // Applied once, then cleared, so later resumes keep the current scroll.
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }
        ActivityHooks.onResume(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        retainingConfiguration = true;
        return super.onRetainNonConfigurationInstance();
    }

    /**
     * Writes every value onCreate reads back: the list scroll state, the track-info item, flag and
     * strings, the refresh flags and the status text. The dialog's scroll offset is read from its
     * view only while the dialog is showing; otherwise that key is not written and onCreate reads
     * 0.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // save the list position and the track info dialog state
        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View view = trackInfoView.findViewById(R.id.scrollview);
                if (view != null) {
                    trackInfoScrollY = view.getScrollY();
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

        // Save information about the current progress bar display status
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(KEY_WAS_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    /**
     * Binds both services and registers the four receivers, each only if not already done; onStop
     * undoes each step, so the two methods must stay paired.
     */
    @Override
    protected void onStart() {
        super.onStart();
        ActivityHooks.onStart(this);

        // setup the sort mode for the action bar
        ActionBarHelper.updateActionBar(getSupportActionBar(), sortMode);

        // cache the player mode
        playerMode = PodcastPreferences.getPlayMode(this);
        // bindAudioService returns at once if a bind is done or pending.
        bindAudioService();
        // The cache service bind is guarded the same way, by audioCacheBound and
        // audioCacheBinding.
        if (!audioCacheBound) {
            if (!audioCacheBinding) {
                audioCacheBinding = true;
                bindService(new Intent("com.stream.alquran.AudioCache.action.START", null, this, AudioCacheService.class), audioCacheConnection, BIND_AUTO_CREATE);
            }
        }
        if (audioCacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.stream.alquran.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.stream.alquran.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.stream.alquran.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.stream.alquran.AudioCache.broadcast.DELETED");
            filter.addAction("com.stream.alquran.AudioCache.broadcast.LOADED");
            filter.addAction("com.stream.alquran.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.stream.alquran.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new Podcast12532$AudioCacheServiceReceiver(this);
            if (audioCacheReceiver != null) {
                registerReceiver(audioCacheReceiver, filter);
            }
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.stream.alquran.broadcast.STATE_CHANGED");
            filter.addAction("com.stream.alquran.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.stream.alquran.broadcast.POSITION_CHANGED");
            filter.addAction("com.stream.alquran.broadcast.TRACK_CHANGED");
            filter.addAction("com.stream.alquran.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Podcast12532$AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {

            // register this activity to listen for messages from the ringtone service
            IntentFilter filter = new IntentFilter("com.stream.alquran.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.stream.alquran.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new Podcast12532$SetRingtoneReceiver(this);
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {

            // register this activity to listen for specific messages from the Playlist Manager service
            IntentFilter filter = new IntentFilter("com.stream.alquran.Podcast12532.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.stream.alquran.Podcast12532.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.stream.alquran.Podcast12532.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.stream.alquran.Podcast12532.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.stream.alquran.Podcast12532.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new Podcast12532$PlaylistManagerReceiver(this);
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    /**
     * Saves an expandable playlist unless the manager is saving or expanding, cancels the sync
     * task and unbinds both services. It also detaches the adapter from the cache service,
     * unregisters all four receivers and hides the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            // An expansion already asks for its own save through SAVE_AFTER_EXPANDING, so no
            // second save request is sent while the manager is busy.
            if (!Podcast12532_PlaylistManager.isSavingOrExpanding(this)) {
                // save the playlist if it hasn't been saved yet
                savePlaylist();
            }
        }
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            // Clearing bindRequested lets the next onStart bind again.
            bindRequested = false;
        }

        // stop the adapter from listening to the cache service while stopped
        PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
        // updateList attaches the cache service to the adapter again after the next bind.
        if (adapter != null) {
            adapter.setStatusSource(null);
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
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The cached views are dropped; setTrackTitle looks its view up again on next use.
        trackTitleView = null;
        progressBar = null;

        // hide the refresh progress
        hideRefreshProgress();
        ActivityHooks.onStop(this);
    }

    @Override
    protected void onUserLeaveHint() {
    }
}
