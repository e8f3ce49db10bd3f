/*
 * Shows one podcast's track list and ties it to an audio playback service, an audio cache service
 * for downloads, and a playlist manager service that loads, expands and saves the playlist in the
 * background. onStart binds both services and registers four broadcast receivers, and onStop
 * unbinds and unregisters them, so the service fields are usable only in between. The playlist
 * field is the shared state: the playlist manager receiver replaces it, updateListView pushes it
 * into the adapter, and play, context menu and toolbar actions hand it to the audio service before
 * sending intents. Track info is fetched when its progress dialog is prepared and survives
 * recreation through the saved Bundle.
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

public class Podcast12518 extends SherlockListActivity implements View.OnClickListener
{
    /**
     * The load, save and expand requests all pass this same file name to the playlist manager, so
     * they read and write one stored playlist.
     */
    private static final String PLAYLIST_FILE_NAME = "Podcast12518_playlist.json";

    // Dialogs.
    private static final int ABOUT_DIALOG = 0;

    /**
     * onCreateDialog and onPrepareDialog switch on these ids. The info dialog shows the trackInfo
     * strings held in this activity.
     */
    private static final int TRACK_INFO_DIALOG = 2;

    /**
     * Showing this progress dialog is what starts a metadata fetch, because onPrepareDialog
     * launches the task for trackInfoItem.
     */
    private static final int GETTING_TRACK_INFO_DIALOG = 3;

    /**
     * This value is read in onCreateContextMenu; when it is false, the download and
     * download-and-play items are left out of the menu.
     */
    private static boolean downloadEnabled = true;

    /**
     * onCreate uses this to decide whether the action bar shows home-as-up for the "list" screen.
     */
    private static HomeAsUpHelper labelProvider = new HomeAsUpHelper();

    /**
     * The cleanup task started when this podcast's cache finishes loading. onStop cancels it and
     * clears the field, and each new start replaces the reference.
     */
    PodcastCacheCleanupTask infoTask;

    // Shows a dialog with information about an audio file.
    private View trackInfoView;

    /**
     * The vertical scroll of the info dialog's scroll view. It is written in onSaveInstanceState
     * and read back in onCreate, with 0 when it is absent.
     */
    int trackInfoScrollY;
    /**
     * These strings hold the fetched metadata that onPrepareDialog shows. Each is kept across
     * recreation with a matching Bundle key, and a null or empty value hides its row in the
     * dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // The audio item for which we are getting info.
    AudioItem trackInfoItem;

    // Handles requests to get and show info for audio files.
    Loadable currentTask;

    /**
     * Whether the tracks come from an expandable source. It decides whether onCreate loads
     * asynchronously or builds from resources, whether onStop saves, and whether onRestart
     * reloads.
     */
    private boolean playlistExpandable;

    // Indicates we need to start playback.
    boolean playOnLoad;

    /**
     * Set in onRetainNonConfigurationInstance and cleared in each onPause.
     */
    private boolean retainingInstance;

    /**
     * The list scroll state captured by onRestoreInstanceState. onResume applies it once and then
     * clears it.
     */
    private Parcelable listState;

    /**
     * The toolbar's refresh item. It is null before the menu exists or when there is no refresh
     * action, and then the progress helpers only change flags.
     */
    private MenuItem refreshItem;

    /**
     * True means progress should be shown but the refresh item did not exist yet, so
     * onCreateOptionsMenu shows it later. The flag is also kept across recreation.
     */
    private boolean refreshInProgress;

    /**
     * Whether the toolbar keeps its refresh item. It is true only when the playlist is expandable.
     */
    private boolean needRefreshAction;

    /**
     * True while the info dialog should show its fetched fields; onPrepareDialog fills the dialog
     * only when this is set.
     */
    boolean showingTrackInfo;

    // Index number of first item in the list to be displayed.
    private int listOffset;

    // The playlist of tracks (MP3s or streams).
    Playlist playlist;

    CacheManager adapterSource;

    /**
     * The receiver checks this for null before it moves the seek bar; onStop clears it.
     */
    SeekBar seekBar;

    /**
     * This view is looked up lazily by setCurrentTime and then cached.
     */
    TextView timeCurrentView;

    /**
     * Cached by setTrackTitle. playTrack and onStop reset it to null, so the next call looks the
     * view up again.
     */
    private TextView trackTitleView;

    private ImageView backgroundImage;

    /**
     * The last text given to setTrackTitle. It is saved in the Bundle so onCreate can put it back
     * into the title view.
     */
    private String statusText;

    /**
     * Null whenever no audio service object is held, including after onDestroy. Most uses here
     * test it before calling it.
     */
    AudioService audioService;

    private Podcast12518$AudioServiceReceiver audioServiceReceiver;

    /**
     * These flags keep onStart from binding twice. cacheServiceBinding is set before the
     * asynchronous bind, and onStop clears both flags after unbinding.
     */
    boolean cacheServiceBound;

    private boolean cacheServiceBinding;

    /**
     * Null until the cache service connects. Download, delete and cancel actions then fall back to
     * sending intents or do nothing, and the context menu offers only share and info.
     */
    AudioCacheService audioCacheService;

    private Podcast12518$AudioCacheServiceReceiver audioCacheReceiver;

    private Podcast12518$SetRingtoneReceiver ringtoneReceiver;

    private Podcast12518$PlaylistManagerReceiver playlistManagerReceiver;

    // The Id (resid) of the current theme.
    int themeId = -1;

    // Type of audio: stream or download.
    private PlayMode playbackSource = PlayMode.STREAM;

    // Toast displayed on repeat events.
    private Toast toast = null;

    /**
     * serviceStarting is set before the asynchronous bind and serviceBound after it. Together they
     * stop playTrack and bindAudioService from binding the audio service twice.
     */
    boolean serviceBound = false;

    boolean serviceStarting = false;

    // Need to show context menu action.
    private boolean ringtoneAllowed = false;

    // Need to show context menu action.
    private boolean notificationAllowed = false;

    // Need to show context menu action.
    private boolean alarmAllowed = false;

    /**
     * Controls both adding the share item to the context menu and acting on share group 4.
     */
    private boolean shareAllowed = true;
    /**
     * When false, onCreateOptionsMenu removes the toolbar share item instead of wiring a share
     * provider.
     */
    private boolean shareMenuEnabled = false;

    boolean updateFlag = false;

    /**
     * Created with the activity, so it posts to the looper of the thread that builds the activity.
     * onPrepareDialog uses it to deliver track-info results and errors later instead of inline.
     */
    private final Handler handler = new Handler();

    /**
     * The display rotation recorded in onCreate, with -1 until then.
     */
    private int displayRotation = -1;

    /**
     * The same connection instances must go to bindService and unbindService, so they are created
     * once per activity.
     */
    private ServiceConnection audioServiceConnection = new Podcast12518ServiceConnection(this);
    
    private ServiceConnection cacheServiceConnection = new PodcastServiceConnection2(this);

    private RepeatingTask loaderHelper = new RepeatingTask(new PodcastIndicatorBlinker(this));

    // Keeps the progress bar moving while playing.
    Runnable refreshRunnable = new PodcastProgressUpdater2(this);

    /**
     * Delegates to TimeFormatter.formatMillis. The audio service receiver passes the broadcast
     * seek position through this before showing it.
     */
    static String formatTime(int position)
    {
        return TimeFormatter.formatMillis(position);
    }

    /**
     * Builds a "listening to" label for a track.
     * 
     * @param track An AudioItem with present information about the track.
     * @return A String containing textual information about the track.
     */
    private String buildTrackLabel(AudioItem track)
    {
        // With a null track, title stays empty and the result is the "listening to" string with an
        // empty argument.
        String title = "";

        if(track != null)
        {
            title = track.getTitle();
            // The details are added only when there is a title; a track without a title falls
            // through to the URI alone.
            if(title != null && title.length() > 0)
            {
                boolean hasArtist;
                boolean hasAlbum;
                boolean hasYear;
                String artist = track.getArtist();
                if(artist != null && artist.length() > 0)
                    hasArtist = true;
                else
                    hasArtist = false;

                String album = track.getAlbum();
                if(album != null && album.length() > 0)
                    hasAlbum = true;
                else
                    hasAlbum = false;

                String year = track.getYear();
                if(year != null && year.length() > 0)
                    hasYear = true;
                else
                    hasYear = false;
                
                // Example: title "Al-Fatiha", artist "X", no album, and a year "2010" would give
                // "Al-Fatiha (X, <date>)", where the date comes from DateParser and is formatted
                // by DateUtils with an abbreviated date.
                if(hasArtist || hasAlbum || hasYear)
                {
                    title += " (";
                    if(hasArtist)
                    {
                        title += artist;
                        if(hasAlbum)
                            title += ", " + album;
                        if(hasYear)
                            title += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE |
                                                                                                    DateUtils.FORMAT_ABBREV_ALL);
                    }
                    else if(hasAlbum)
                    {
                        title += album;
                        if(hasYear)
                            title += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE |
                                                                                                    DateUtils.FORMAT_ABBREV_ALL);
                    }
                    else if(hasYear)
                        title += DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE |
                                                                                            DateUtils.FORMAT_ABBREV_ALL);
                    title += ")";
                }
                    
                if(title.length() > 0)
                    title += " ";
                // The URI is appended whenever there is a title, separated by one space, so the
                // label names the track and also points to it.
                title += track.getUri();
            }
            else
            {
                title = track.getUri();
                // A null URI becomes an empty string, so getString never receives a null argument
                // here.
                if(title == null || title.length() <= 0)
                    title = "";
            }
        }
        // The built text fills the placeholder in the listening_to format string.
        String label = getString(R.string.listening_to, title);
        return label;
    }

    /**
     * <p>
     * Sets the selected audio file as the phone, alarm or notification ringtone
     * by starting the SetRingtoneService.
     * </p>
     * 
     * @param itemPosition
     *            An int containing the 0-based position of an item in the
     *            current playlist.
     * @param ringtoneType
     *            The RingtoneManager type to set.
     */
    private void setRingtone(final int itemPosition, final int ringtoneType)
    {
        // Make sure we can write to the SD card.
        String storageState = Environment.getExternalStorageState();
        // Each check below shows a long toast and returns when it fails. So SetRingtoneService
        // starts only with external storage mounted, a playlist, a valid non-null item, a source
        // that is not a live stream, and, for phone ringtones, a device with a phone.
        if(!Environment.MEDIA_MOUNTED.equals(storageState))
        {
            // ringtoneTypeLabel throws for any type other than the three RingtoneManager types, so
            // callers must pass one of them.
            Toast.makeText(Podcast12518.this,
                                getString(R.string.unable_to_set_no_external_storage,
                                                ringtoneTypeLabel(ringtoneType)), 
                                Toast.LENGTH_LONG).show();
            return;
        }

        // Make sure we have a playlist.
        if(playlist == null)
        {
            Toast.makeText(Podcast12518.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // Get the AudioItem from the position argument.
        AudioItem item = null;
        // isValidIndex is checked first, so an index outside the list leaves item null and gives
        // the toast below instead of a getItem failure.
        if(playlist.isValidIndex(itemPosition))
            item = playlist.getItem(itemPosition);
        
        // Make sure we have an AudioItem.
        if(item == null)
        {
            Toast.makeText(Podcast12518.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        // Live streams cannot be set as ringtones.
        if(item.getSource().isLiveStream())
        {
            Toast.makeText(Podcast12518.this, getString(R.string.unable_to_set_live_stream, ringtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        // Make sure they have a phone that can use ringtones.
        if(ringtoneType == RingtoneManager.TYPE_RINGTONE)
        {
            TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            boolean hasPhone = true;
            // A null TelephonyManager counts as having a phone; only PHONE_TYPE_NONE blocks a
            // phone ringtone.
            if((manager != null) && (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE))
                hasPhone = false;
            if(!hasPhone)
            {
                Toast.makeText(Podcast12518.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }
        }

        // Start the service.
        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
        // The service receives the item, the playlist's folder and the RingtoneManager type; any
        // result comes back as a RINGTONE_SET or ERROR broadcast.
        serviceIntent.putExtra("com.stream.alquran.SetRingtoneService.AUDIO_ITEM", item);
        serviceIntent.putExtra("com.stream.alquran.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
        serviceIntent.putExtra("com.stream.alquran.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(serviceIntent);
    }

    /**
     * Maps TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM to their display names and throws
     * IllegalArgumentException for any other value.
     */
    private String ringtoneTypeLabel(int ringtoneType)
    {
        switch(ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * <p>
     * Launches PlaylistManager as a service to load the playlist in a background thread.
     * </p>
     * <p>
     * Upon completion, PlaylistManager broadcasts PLAYLIST_LOADED or PLAYLIST_NOT_LOADED,
     * which are handled by receiver handlers.
     * </p>
     */
    private void loadPlaylist(long maxAge)
    {
        // maxAge is in milliseconds: onCreate passes 0 while track info is being restored and a
        // day otherwise, and onRestart passes a day. The current playlist stays unchanged until
        // the manager's broadcast arrives.
        Intent intent = new Intent("com.stream.alquran.Podcast12518.PlaylistManager.action.LOAD", null, this, Podcast12518_PlaylistManager.class);
        intent.putExtra("com.stream.alquran.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        intent.putExtra("com.stream.alquran.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * <p>
     * Updates the list adapter with the current playlist and restores the list position.
     * </p>
     * 
     * @param listView The current ListView.
     */
    void updateListView(ListView listView)
    {
        // Without a ListView nothing happens, including the playOnLoad check at the end.
        if(listView == null)
            return;
        
        // The first call creates the adapter with whatever cache service is bound, which may be
        // null. Later calls swap the playlist into the existing adapter and replace its status
        // source only when a cache service is present.
        if(getListAdapter() == null)
        {
            PlaylistAdapter trackListAdapter = new PlaylistAdapter(this, playlist, audioCacheService, R.layout.podcast_list_row_podcast12518);
            setListAdapter(trackListAdapter);
        }
        else
        {
            PlaylistAdapter trackListAdapter = (PlaylistAdapter) getListAdapter();
            if(trackListAdapter != null)
            {
                trackListAdapter.setPlaylist(playlist);
                if(audioCacheService != null)
                    trackListAdapter.setStatusSource(audioCacheService);
            }
        }

        // Show the last saved list position.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if(prefs != null)
        {
            // These keys match the ones saveListPosition writes. With nothing saved, the defaults
            // 0 and 0 put the first row at the top.
            int listIndex = prefs.getInt("listIndex", 0);
            int listTop = prefs.getInt("listTop", 0);
            getListView().setSelectionFromTop(listIndex, listTop);
        }

        // Start playback if requested.
        if(playOnLoad && (playlist != null) && (audioService != null))
        {
            boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            // Playback starts from track 0 only when the service is stopped, or paused on a
            // different playlist. A pause on this same playlist is kept, and the flag is cleared
            // either way, so each request is handled at most once.
            if(audioService.isStopped() || (audioService.isPaused() && !isThisPlaylist))
            {
                playTrack(0);
            }
            playOnLoad = false;
        }
    }

    /**
     * The mode goes to the service and the playlist, then persists as REPEAT_MODE in the shared
     * preferences file that the repeat indicator in onClick reads. A null or empty message saves
     * silently, which the toolbar repeat items rely on.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message)
    {
        if(audioService != null)
            audioService.setRepeatMode(repeatMode);
        if(playlist != null)
            playlist.setRepeatMode(repeatMode);

        // Save the repeat mode in shared preferences.
        SharedPreferences prefs = getSharedPreferences("com.stream.alquran.SoundBoardActivity", MODE_PRIVATE);
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so an immediate click on the repeat indicator reads
                // the new value.
                editor.commit();
            }
        }

        // Show the repeat mode as a Toast.
        if((message != null) && (message.length() > 0))
        {
            if((message != null) && (message.length() > 0))
            {
                // The toast is made once with empty text, and each later change only updates its
                // text and shows it again.
                if(toast == null)
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                if(toast != null)
                {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * Stores the status text and shows it in the track title view.
     * 
     * @param title The text to show.
     */
    void setTrackTitle(String title)
    {
        // The text is stored even when the view cannot be found, so it is still saved with the
        // instance state.
        statusText = title;
        if(trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if(trackTitleView != null)
            trackTitleView.setText(title);
    }

    void setCurrentTime(String time)
    {
        if(timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        if(timeCurrentView != null)
            timeCurrentView.setText(time);
    }

    /**
     * Returns true only when a cache service is bound, the URI is non-empty, and a file exists at
     * the path the cache service gives for that URI. The existence check touches the file system
     * on the calling thread.
     */
    final boolean hasCachedFile(String uri)
    {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Plays the specified track and sets the current position.
     * 
     * @param itemPosition
     *            An int containing the 0-based position of an item in the
     *            current playlist that will be the current track.
     */
    final void playTrack(int itemPosition)
    {
        // Notify the current playlist that we are playing a specified track.
        if(playlist != null)
            playlist.setCurrentIndex(itemPosition);
        // Now start the audio service playing the playlist dataset.
        ListAdapter adapter = getListAdapter();
        // The item is read through the list adapter, so itemPosition is a position in the
        // adapter's data. Without a bound audio service nothing is sent, although the playlist
        // index above has already moved.
        AudioItem item = (AudioItem) adapter.getItem(itemPosition);
        if((item != null) && (audioService != null))
        {
            // The service gets this playlist and is refreshed and made active before the play
            // intent, so TRACK_INDEX refers to this list.
            audioService.setPlaylist(playlist);
            audioService.refresh();
            audioService.setActive(true);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.stream.alquran.extra.TRACK_INDEX", itemPosition);
            // The cache service keeps a saved position per URI. A negative value, or -1 when the
            // cache service is unbound, adds no SEEK_TO extra. For example, a stored 0 after a
            // rewind still sends SEEK_TO 0.
            int seekTo = -1;
            if(audioCacheService != null)
                seekTo = audioCacheService.getInt(item.getUri());
            if(seekTo >= 0)
                intent.putExtra("com.stream.alquran.extra.SEEK_TO", seekTo);

            // Play the selected track.
            startService(intent);
            // Forces the next setTrackTitle to look the title view up again.
            trackTitleView = null;
            // The play intent doubles as the bind intent. serviceStarting is raised first so
            // bindAudioService does not start a second bind.
            if(!serviceBound)
            {
                serviceStarting = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Keeps the audio service on the newly loaded playlist, carrying over its current track.
     * 
     * @param newPlaylist The playlist that replaces the current one.
     */
    void syncServicePlaylist(Playlist newPlaylist)
    {
        // Does nothing without a service or a new playlist. A service with no playlist simply gets
        // the new one.
        if(audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null)
            {
                // If the service already plays the activity's current playlist, no index is
                // carried over and only the player state is copied. If it plays a list matching
                // neither the current nor the new one, the method returns before touching the
                // service.
                if(!servicePlaylist.isSamePlaylist(playlist))
                {
                    if(!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only when its item matches the service's
                    // current item. Otherwise the current item is looked up in the new list by
                    // equality and then by URI. Example: the item at index 3 has moved to index 5,
                    // so index 5 is used.
                    if(trackIndex == -1 || !AudioItem.isSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if(currentItem != null)
                        {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if(trackIndex == -1)
                                trackIndex = newPlaylist.indexOfUri(currentItem.getUri());
                        }
                        else
                            trackIndex = -1;
                    }
                    // An index of -1 or an out-of-range index leaves the new playlist's current
                    // index unchanged.
                    if(newPlaylist.isValidIndex(trackIndex))
                        newPlaylist.setCurrentIndex(trackIndex);
                }
                // The service's player state is copied onto the new list, so the list shows the
                // live state before the service is handed the list.
                newPlaylist.setPlayerState(audioService.getState());
            }
            audioService.setPlaylist(newPlaylist);
            audioService.refresh();
        }
    }

    /**
     * Expands the playlist in the PlaylistManager service
     * and saves the refreshed playlist. 
     */
    final void expandPlaylist()
    {
        // The application context is used for the service intent, so the request does not hold
        // this activity.
        Intent serviceIntent = new Intent("com.stream.alquran.Podcast12518.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast12518_PlaylistManager.class);
        // Builds an empty playlist description with the same name and settings used in onCreate,
        // then publishes it through the manager's static setCurrentPlaylist before starting the
        // service. The service receives the track arrays as resource ids.
        Playlist expandableList = new PlaylistExpander(this).setName("Podcast12518/podcast_playlist_477679_495624_12518")
                                                         .setExpandMode(ExpandMode.MANUAL)
                                                         .setShuffleMode(getShuffleMode())
                                                         .setRepeatMode(RepeatMode.OFF)
                                                         .setDetailActivity("com.stream.alquran.Podcast12518_Episode")
                                                         .build();
        if(expandableList != null)
        {
            Podcast12518_PlaylistManager.setCurrentPlaylist(expandableList);
            serviceIntent.putExtra("com.stream.alquran.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast12518_track_files);
            serviceIntent.putExtra("com.stream.alquran.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast12518_track_titles);
            serviceIntent.putExtra("com.stream.alquran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast12518_track_descriptions);
            serviceIntent.putExtra("com.stream.alquran.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast12518_track_types);
            serviceIntent.putExtra("com.stream.alquran.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
            // The manager is asked to save after expanding, which is why onStop skips its own save
            // while an expansion runs.
            serviceIntent.putExtra("com.stream.alquran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(serviceIntent);
            // The spinner stays until a PLAYLIST_EXPANDED broadcast, or an ERROR with
            // ERROR_EXPANDING, calls hideRefreshProgress.
            showRefreshProgress();
        }
        else
        {
            // When no expandable playlist can be built, the list is redrawn from the current
            // playlist instead.
            Toast.makeText(Podcast12518.this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            updateListView(getListView());
        }
    }

    /**
     * Gets the playback order.
     * Falls back to the current playlist's order, the audio service's order, or SEQUENTIAL.
     * 
     * @return A ShuffleMode value identifying the current playback order.
     */
    final ShuffleMode getShuffleMode()
    {
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        if(shuffleMode == null)
        {
            if(playlist != null)
                shuffleMode = playlist.getShuffleMode();
            else if(audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * <p>
     * Saves list index and top, and the playlist state, in shared preferences.
     * </p>
     */
    private void saveListPosition()
    {
        // The first visible row and its pixel offset are both saved. The offset can be negative
        // for a partly scrolled row, and it is 0 when the list has no children.
        int listIndex = getListView().getFirstVisiblePosition();
        View view = getListView().getChildAt(0);
        int listTop = view == null ? 0 : view.getTop();

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                editor.putInt("listIndex", listIndex); // position of Top item
                editor.putInt("listTop", listTop); // pixel offset of Top item from Top of screen
                if(playlist != null)
                {
                    // The playback state is stored by enum name together with the current track
                    // index, next to the scroll position.
                    editor.putString("playerState", playlist.getState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Returns false when either the service or the playlist is missing. The match uses
     * isSamePlaylist, not object identity.
     */
    final boolean isPlayingThisPlaylist()
    {
        boolean isEqual = false;
        if((audioService != null) && (playlist != null))
        {
            isEqual = playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return isEqual;
    }

    private Intent buildShareIntent()
    {
        // The text comes from the first source that applies. First is an active service's
        // now-playing text plus its current URI, leaving out the "no track" placeholder. Next is
        // the label of the playlist's current item. Last is the app title.
        String body = "";
        if(audioService != null && audioService.isActive())
        {
            String artistName = audioService.getNowPlayingText();
            if(artistName != null && artistName.length() > 0 && !artistName.equals(getString(R.string.no_track)))
            {
                body = getString(R.string.listening_to, artistName);
            }

            AudioItem track = audioService.getCurrentItem();
            if(track != null)
            {
                if(body.length() > 0)
                    body += " ";
                body += track.getUri();
            }
        }
        else if((playlist != null) && (playlist.getCurrentIndex() != -1))
        {
            body = buildTrackLabel(playlist.getCurrentItem());
        }
        
        // An empty body at this point falls back to "listening to" with the action bar title, so
        // the shared text is never blank.
        if(body.length() == 0)
            body = getString(R.string.listening_to, ActionBarHelper.getTitle(this, themeId));

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, body);
        return shareIntent;
    }

    private void showRefreshProgress()
    {
        // With a refresh item, its icon is swapped for an indeterminate progress view and the
        // pending flag is cleared. Without one, the flag makes onCreateOptionsMenu show the
        // progress once the item exists.
        if(refreshItem != null)
        {
            refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
            refreshInProgress = false;
        }
        else
            refreshInProgress = true;
    }

    final void hideRefreshProgress()
    {
        if(refreshItem != null)
        {
            // A null action view puts the refresh icon back. The pending flag is cleared even when
            // no item exists, so a later menu does not show a stale spinner.
            refreshItem.setActionView(null);
        }
        
        refreshInProgress = false;
    }

    void startCacheCleanup()
    {
        // Each call starts a new task and replaces the reference, so onStop cancels only the most
        // recent one.
        infoTask = new PodcastCacheCleanupTask(this);
        if(infoTask != null)
            infoTask.execute(new Void[0]);
    }

    final void savePlaylist()
    {
        // The playlist is published through the manager's static setCurrentPlaylist before the
        // service starts, so the SAVE action saves this playlist to PLAYLIST_FILE_NAME.
        Intent intent = new Intent("com.stream.alquran.Podcast12518.PlaylistManager.action.SAVE", null, this, Podcast12518_PlaylistManager.class);
        intent.putExtra("com.stream.alquran.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        Podcast12518_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    final void bindAudioService()
    {
        // serviceStarting is raised before the asynchronous bind, so calls from onStart, the cache
        // receiver or elsewhere during binding do nothing. onStop clears both flags after
        // unbinding.
        if(!serviceBound && !serviceStarting)
        {
            serviceStarting = true;
            Intent playerIntent = new Intent("com.stream.alquran.audio.action.START", null, this, AudioService.class);
            playerIntent.putExtra("com.stream.alquran.extra.PLAYER_TYPE", 2);
            
            bindService(playerIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }
    

    @Override
    public void onBackPressed()
    {
        // The hook runs before super, which may finish the activity.
        ActivityHooks.onBackPressed(this);
        super.onBackPressed();
    }
    

    /**
     * <p>Handles clicks on the player buttons and the shuffle and repeat indicators.</p>
     *
     * <p>Shows error if user tries to move through tracks when there is no playlist.</p>
     *
     * @param v
     *            A View containing the object clicked upon.
     */
    @Override
    public void onClick(View v)
    {
        if(v != null)
        {
            int viewId = v.getId();
            // Play hands the current playlist to the service and sends its current index, or 0
            // when there is no playlist. Pause and stop need only a service.
            if(viewId == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.refresh();

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.stream.alquran.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.stream.alquran.extra.PLAYER_TYPE", 2);
                    startService(intent);
                }
            }
            else if(viewId == R.id.pause)
            {
                if(audioService != null)
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            else if(viewId == R.id.stop)
            {
                if(audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            else if(viewId == R.id.prev)
            {
                // When the service plays this playlist, the service moves to the previous track.
                // Otherwise only the local playlist's position moves and the list is redrawn,
                // without starting playback. Next works the same way.
                if(isPlayingThisPlaylist())
                {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else if(playlist != null)
                {
                    playlist.previous();
                    BaseAdapter trackListAdapter = (BaseAdapter) getListAdapter();
                    if(trackListAdapter != null)
                    {
                        trackListAdapter.notifyDataSetChanged();
                    }
                }
                else
                    Toast.makeText(Podcast12518.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if(viewId == R.id.next)
            {
                if(isPlayingThisPlaylist())
                {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if(playlist != null)
                {
                    playlist.moveToNext(AdvanceMode.MANUAL);
                    BaseAdapter trackListAdapter = (BaseAdapter) getListAdapter();
                    if(trackListAdapter != null)
                    {
                        trackListAdapter.notifyDataSetChanged();
                    }
                }
                else
                    Toast.makeText(Podcast12518.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if(viewId == R.id.indicator_shuffle_box)
            {
                // Reverse playlist order.
                ShuffleMode shuffleMode = getShuffleMode();
                String message = "";
                if(shuffleMode == ShuffleMode.SEQUENTIAL)
                {
                    message = getString(R.string.audio_shuffle_is_on);
                    shuffleMode = ShuffleMode.SHUFFLE;
                }
                else
                {
                    message = getString(R.string.audio_shuffle_is_off);
                    shuffleMode = ShuffleMode.SEQUENTIAL;
                }
            }
            else if(viewId == R.id.indicator_repeat_box)
            {
                // The current mode is read back from the shared preferences written by
                // setRepeatMode, defaulting to OFF. Each click moves OFF to ONE_TRACK, ONE_TRACK
                // to ALL_TRACKS, and ALL_TRACKS back to OFF, with a toast for each change.
                RepeatMode repeatMode = RepeatMode.valueOf(getSharedPreferences("com.stream.alquran.SoundBoardActivity", MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()));
                switch(repeatMode)
                {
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
     * <p>
     * Handles context menu selections for a track.
     * The menu item id is the list position; the list offset is added
     * to get the index of the track in the playlist.
     * </p>
     *
     * @param item The selected context menu item.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item)
    {
        boolean hasSelectedItem = false;
        AudioItem audioItem = null;
        Intent shareIntent = null;

        // onCreateContextMenu adds each entry with the list position as item id and the action as
        // group id, so the group picks the action and the id picks the row.
        int itemId = item.getItemId();
        if(itemId != -1)
        {
            hasSelectedItem = true;
            // Example: with listOffset 0, a long press on the fifth row gives item id 4, so
            // playlist track 4 is used.
            int genericIdPosition = listOffset + itemId;
            int genericIdGroup = item.getGroupId();
            switch(genericIdGroup)
            {
                case 1: // set ringtone
                    if(ringtoneAllowed)
                        setRingtone(genericIdPosition, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2: // set notification
                    if(notificationAllowed)
                        setRingtone(genericIdPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3: // set alarm
                    if(alarmAllowed)
                        setRingtone(genericIdPosition, RingtoneManager.TYPE_ALARM);
                    break;

                case 4: // share
                    if(shareAllowed)
                    {
                        if(playlist != null)
                        {
                            audioItem = playlist.getItem(genericIdPosition);
                            if(audioItem != null)
                            {
                                String shareText = buildTrackLabel(audioItem);
                                if(shareText.length() == 0)
                                    shareText = getString(R.string.listening_to, ActionBarHelper.getTitle(this, themeId));
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            }
                            else
                                Toast.makeText(Podcast12518.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                        else
                            Toast.makeText(Podcast12518.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        // The share activity starts only when a label was built; a missing
                        // playlist or item shows a toast instead.
                        if(shareIntent != null)
                            startActivity(shareIntent);
                    }
                    break;

                case 6: // get track info
                    if(playlist != null)
                    {
                        audioItem = playlist.getItem(genericIdPosition);
                        if(audioItem != null)
                        {
                            audioItem.getSource().isLiveStream();
                            // The item is stored first because showing the progress dialog makes
                            // onPrepareDialog start the fetch for trackInfoItem.
                            trackInfoItem = audioItem;
                            showDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                    break;
                    
                case 11: // download and play
                    if(playlist != null)
                    {
                        audioItem = playlist.getItem(genericIdPosition);
                        if(audioItem != null)
                        {
                            // Only remote items that are not live streams are downloaded. A bound
                            // cache service gets the call directly. Otherwise a DOWNLOAD intent
                            // carries AUTOPLAY true, and the cache receiver plays the track when
                            // DOWNLOADED or ALREADY_IN_CACHE arrives.
                            if(audioItem.isRemote() && !audioItem.getSource().isLiveStream())
                            {
                                if(audioCacheService != null)
                                    audioCacheService.download(audioItem.getUri(), false, true);
                                else
                                {
                                    Intent intent = new Intent("com.stream.alquran.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.stream.alquran.extra.FROM_URI", audioItem.getUri());
                                    intent.putExtra("com.stream.alquran.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;

                case 12: // download
                    if(playlist != null)
                    {
                        audioItem = playlist.getItem(genericIdPosition);
                        if(audioItem != null)
                        {
                            // The same as group 11, except that the bound-service call passes
                            // false in the last argument and the intent carries AUTOPLAY false, so
                            // nothing plays on completion.
                            if(audioItem.isRemote() && !audioItem.getSource().isLiveStream())
                            {
                                if(audioCacheService != null)
                                    audioCacheService.download(audioItem.getUri(), false, false);
                                else
                                {
                                    Intent intent = new Intent("com.stream.alquran.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.stream.alquran.extra.FROM_URI", audioItem.getUri());
                                    intent.putExtra("com.stream.alquran.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;

                case 13: // cancel download
                    // Cancelling needs a bound cache service; without one the selection is still
                    // reported as handled.
                    if((playlist != null) && (audioCacheService != null))
                    {
                        audioItem = playlist.getItem(genericIdPosition);
                        if(audioItem != null)
                            audioCacheService.cancelDownload(audioItem.getUri());
                    }
                    break;
                    
                case 14: // stream
                    // Stream and play both go through playTrack, so both resume from any saved
                    // position.
                    playTrack(genericIdPosition);
                    break;

                case 15: // play
                    playTrack(genericIdPosition);
                    break;
                    
                case 16: // pause
                    if(audioService != null)
                    {
                        // The pause is sent only when the row is the current track of the playlist
                        // the service holds; otherwise nothing happens.
                        if((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(genericIdPosition))
                        {
                            audioService.refresh();
                            audioService.setActive(true);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                    
                case 17: // stop
                    if(audioService != null)
                    {
                        if((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(genericIdPosition))
                        {
                            audioService.refresh();
                            audioService.setActive(true);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;

                case 18: // rewind
                    if(audioService != null && playlist != null)
                    {
                        boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        // For the service's current track, the player seeks to 0 and the saved
                        // position is reset. For any other track, only the saved position is reset
                        // to 0, which playTrack later sends as SEEK_TO 0.
                        boolean isCurrentTrack = (isCurrentPlaylist && playlist.isCurrentIndex(genericIdPosition)) ? true : false;
                        boolean rewindStarted = false;
                        if(isCurrentTrack)
                        {
                            // Rewind the audio service for the current track.
                            audioService.refresh();
                            audioService.setActive(true);
                            audioService.seekTo(0);
                            if(audioCacheService != null)
                                audioCacheService.putInt(playlist.getUri(genericIdPosition), 0);
                            rewindStarted = true;
                        }
                        else
                        {
                            // Reset the saved position for another track.
                            if(audioCacheService != null)
                            {
                                rewindStarted = true;
                                audioCacheService.putInt(playlist.getUri(genericIdPosition), 0);
                            }
                        }
                        
                        // The list is redrawn only when something was reset, so a rewind with no
                        // cache service and no current track changes nothing.
                        if(rewindStarted)
                        {
                            BaseAdapter trackListAdapter = (BaseAdapter) getListAdapter();
                            if(trackListAdapter != null)
                                trackListAdapter.notifyDataSetChanged();
                        }
                    }
                    break;

                case 19: // delete downloaded file
                    if(playlist != null)
                    {
                        audioItem = playlist.getItem(genericIdPosition);
                        if(audioItem != null)
                        {
                            // A bound service deletes directly; otherwise a DELETE intent is sent.
                            // A DELETED broadcast for a URI in this playlist makes the cache
                            // receiver show a toast.
                            if(audioCacheService != null)
                                audioCacheService.deleteFile(audioItem.getUri());
                            else
                            {
                                Intent intent = new Intent("com.stream.alquran.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.stream.alquran.extra.FROM_URI", audioItem.getUri());
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    hasSelectedItem = false;
                    break;
            }
        }
        // Unknown groups, and an item id of -1, go to super instead of being reported as handled.
        return (hasSelectedItem ? true : super.onContextItemSelected(item));
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Set the layout and get the ListView.
        setContentView(R.layout.audio_list);

        // The theme id is read only once, so a value kept in the field is not read again.
        if(themeId == -1)
            themeId = ActionBarHelper.getThemeId(this);
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null)
        {
            ActionBarHelper.setupActionBar(actionBar, false, labelProvider.shouldUseHomeAsUp(this, "list"));
            ActionBarHelper.applyTheme(this, actionBar, themeId);
        }
        ListView listView = getListView();
        // Long presses on rows now call onCreateContextMenu with an AdapterContextMenuInfo, which
        // that method casts to.
        registerForContextMenu(listView);
        
        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if(backgroundImage != null)
            ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.podcast12518_background_image);

        View frosting = findViewById(R.id.background_frosting);
        if(frosting != null)
            frosting.setBackgroundColor(0x7f333333);
        
        // True when a track info dialog is being restored.
        boolean startLoadingPlaylistFile;
        Bundle retainedInstance = savedInstanceState;
        if(retainedInstance != null)
        {
            showingTrackInfo = retainedInstance.getBoolean("ShowingTrackInfo");
            trackInfoItem = (AudioItem) retainedInstance.getParcelable("GettingTrackInfo");
            // Restoring either a pending fetch item or an open info dialog counts as restoring
            // track info.
            startLoadingPlaylistFile = trackInfoItem != null ? true : showingTrackInfo;
            trackInfoTitle = retainedInstance.getString("TrackInfoTitle");
            trackInfoAlbum = retainedInstance.getString("TrackInfoAlbum");
            trackInfoArtist = retainedInstance.getString("TrackInfoArtist");
            trackInfoYear = retainedInstance.getString("TrackInfoYear");
            trackInfoShoutcast = retainedInstance.getString("TrackInfoShoutcast");
            trackInfoDescription = retainedInstance.getString("TrackInfoDescription");
            trackInfoScrollY = retainedInstance.getInt("TrackInfoScrollY", 0);
            statusText = retainedInstance.getString("StatusText");
            if(statusText != null)
                setTrackTitle(statusText);
            // A pending spinner is restored so onCreateOptionsMenu can show it once the refresh
            // item exists.
            refreshInProgress = retainedInstance.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = retainedInstance.getBoolean("NeedRefreshAction");
            playlistExpandable = retainedInstance.getBoolean("PlaylistIsExpandable");
        }
        else
            startLoadingPlaylistFile = false;

        playOnLoad = false;

        // If the manager is already loading or expanding, no second request is made; its broadcast
        // reaches the receiver registered in onStart. Expandability is recomputed only on a fresh
        // start, and the spinner is shown again during an expansion.
        if(!Podcast12518_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Create a new playlist: local playlist or cached.
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast12518_track_types, R.array.Podcast12518_track_files);

            if(playlistExpandable)
            {
                // The expandable path loads asynchronously and asks for maxAge 0 while restoring
                // track info, or a day otherwise.
                needRefreshAction = true;
                // Load cached playlist.
                loadPlaylist(!showingTrackInfo && !startLoadingPlaylistFile ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else
            {
                // Build the playlist from resources.
                PlaylistExpander expander = new PlaylistExpander(this);
                // Without an expandable source, the playlist is built at once from the four
                // resource arrays. It is shown immediately, before onStart binds any service.
                playlist = expander.setName("Podcast12518/podcast_playlist_477679_495624_12518")
                          .setTracks(this, R.array.Podcast12518_track_files, R.array.Podcast12518_track_titles, R.array.Podcast12518_track_descriptions, R.array.Podcast12518_track_types)
                          .setExpandMode(ExpandMode.MANUAL)
                          .setShuffleMode(getShuffleMode())
                          .setRepeatMode(RepeatMode.OFF)
                          .setDetailActivity("com.stream.alquran.Podcast12518_Episode")
                          .build();
                updateListView(listView);
            }
        }
        else
        {
            if(retainedInstance == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast12518_track_types, R.array.Podcast12518_track_files);
                needRefreshAction = playlistExpandable;
            }

            if(Podcast12518_PlaylistManager.isExpanding(this))
                showRefreshProgress();
        }

        // Allow volume controls to set media player volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout rootView = (LinearLayout)findViewById(R.id.contentLayout);
        
        // The hooks get the content layout after the playlist work and before the theme helper
        // runs.
        ActivityHooks.onCreate(this, rootView);
        ThemeHelper.apply(this);

        // The rotation is read from the default display; displayRotation stays -1 when there is
        // none.
        Display displayInfo = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if(displayInfo != null)
            displayRotation = displayInfo.getRotation();
    }

	@Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Get the current playlist track for this item.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // info.position is the adapter row. Each menu item gets this row as its id, and
        // onContextItemSelected adds listOffset back.
        int trackNumber = info.position;
        int genericId = listOffset + trackNumber;
        AudioItem audioItem = null;

        // Without a playlist, or with an invalid index, the menu keeps only what super added: no
        // header and no actions.
        if((playlist != null) && (playlist.isValidIndex(genericId)))
        {
            audioItem = playlist.getItem(genericId);
            if(audioItem != null)
                menu.setHeaderTitle(audioItem.getTitle());
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // Without a bound cache service, only share and track info are offered.
            if(audioCacheService != null)
            {
                boolean isDownloadableOrPlayable = false;
                // This branch handles remote, non-local items not yet stored in the cache; the
                // else branch handles local or already-cached items.
                if((audioItem != null) && audioItem.isRemote() && !audioItem.isLocal() && !audioCacheService.isLoaded(audioItem.getUri()))
                    isDownloadableOrPlayable = true;

                if(isDownloadableOrPlayable)
                {
                    // Give user the option to download and play or just download,
                    // only if we can.
                    if(downloadEnabled)
                    {
                        String audioItemUri = audioItem.getUri();
                        boolean canDownload = false;
                        if(audioCacheService != null)
                        {
                            CacheState status = audioCacheService.loadItem(audioItemUri);
                            boolean queued   = (status == CacheState.QUEUED);
                            boolean loading  = (status == CacheState.DOWNLOADING);
                            boolean ready    = (status == CacheState.DOWNLOADED);
                            boolean playing  = (status == CacheState.PLAYING);
                            // Download is offered only while the cache state is none of QUEUED,
                            // DOWNLOADING, DOWNLOADED or PLAYING. Download-and-play is also hidden
                            // while the item is STREAMING.
                            canDownload = !queued && !loading && !ready && !playing;
                        }
                        if(canDownload)
                        {
                            if(audioCacheService.loadItem(audioItem.getUri()) != CacheState.STREAMING)
                                menu.add(11, info.position, 0, R.string.audio_context_menu_download_and_play);
                            menu.add(12, info.position, 0, R.string.audio_context_menu_download);
                        }
                    }

                    String audioItemUri = audioItem.getUri();
                    boolean isDownloading = false;
                    if(audioCacheService != null)
                        isDownloading = (audioCacheService.loadItem(audioItemUri) == CacheState.DOWNLOADING);
                    if(isDownloading)
                        menu.add(13, info.position, 0, R.string.audio_context_menu_cancel_download);

                    // Allow user to stream if the track is not streaming, downloading, downloaded or playing.
                    boolean isStreamable = false;
                    if(audioCacheService != null)
                    {
                        CacheState status = audioCacheService.loadItem(audioItem.getUri());
                        boolean loading  = (status == CacheState.DOWNLOADING);
                        boolean ready    = (status == CacheState.DOWNLOADED);
                        boolean playing  = (status == CacheState.PLAYING);
                        boolean streaming = (status == CacheState.STREAMING);
                        // Streaming is offered only while the item is not streaming, downloading,
                        // downloaded or playing. Unlike download, a QUEUED item can still be
                        // streamed.
                        isStreamable = !streaming && !loading && !ready && !playing;
                    }
                    if(isStreamable)
                        menu.add(14, info.position, 0, R.string.audio_context_menu_stream);

                    // The row counts as current only when the service holds this playlist and the
                    // row is its current index.
                    boolean isCurrentTrack = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(genericId)) ? true : false;
                    boolean isPlaying = isCurrentTrack && audioService.isPlaying();
                    if(isPlaying)
                        menu.add(16, info.position, 0, R.string.audio_context_menu_pause);
                    // Stop appears when the current track is playing or paused, and rewind only
                    // when the player position is past 0. For other rows, rewind appears when the
                    // cache holds a saved position above 0.
                    if(isCurrentTrack && (audioService.isPlaying() || audioService.isPaused()))
                    {
                        menu.add(17, info.position, 0, R.string.audio_context_menu_stop);
                        if(audioService != null && audioService.getPosition() > 0)
                            menu.add(18, info.position, 0, R.string.audio_context_menu_rewind);
                    }
                    else if(audioCacheService.getInt(audioItem.getUri()) > 0)
                    {
                        menu.add(18, info.position, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else
                {
                    boolean isCurrentTrack = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(genericId)) ? true : false;
                    // Here the playlist's own playback state decides the items instead of a query
                    // to the service.
                    PlaybackState state = playlist.getState();
                    boolean isPlaying = isCurrentTrack && state == PlaybackState.Playing;
                    if(!isPlaying)
                        menu.add(15, info.position, 0, R.string.audio_context_menu_play);
                    if(isCurrentTrack)
                    {
                        // Pause is offered while the track is Playing or Preparing, and stop for
                        // any state except Stopped.
                        isPlaying = state == PlaybackState.Playing ||
                                    state == PlaybackState.Preparing;
                        if(isPlaying)
                            menu.add(16, info.position, 0, R.string.audio_context_menu_pause);
                        if(state != PlaybackState.Stopped)
                        {
                            menu.add(17, info.position, 0, R.string.audio_context_menu_stop);
                        }
                        if(audioService != null && audioService.getPosition() > 0)
                            menu.add(18, info.position, 0, R.string.audio_context_menu_rewind);
                    }
                    else if(audioCacheService.getInt(audioItem.getUri()) > 0)
                    {
                        menu.add(18, info.position, 0, R.string.audio_context_menu_rewind);
                    }
    
                    // Allow user to delete only if track has been downloaded.
                    if(audioItem != null && audioCacheService.isLoaded(audioItem.getUri()))
                        menu.add(19, info.position, 0, R.string.audio_context_menu_delete);
                }
            }
            
            // Share and track info are added for every valid row, whatever its cache state.
            if(shareAllowed)
                menu.add(4, info.position, 0, R.string.audio_context_menu_share);
            menu.add(6, info.position, 0, R.string.audio_context_menu_get_track_info);
        }
    }

	@Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            // These managed dialogs are built once per id and then reused; onPrepareDialog runs
            // before each showing, so per-show data is filled there.
            case(ABOUT_DIALOG):
            {
                dialog = AboutDialog.createAboutDialog(this);
                break;
            }
            case(TRACK_INFO_DIALOG):
            {
                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new PodcastDialogClickListener(this))
                    .setOnCancelListener(new PodcastCancelListener(this))
                    .create();
                break;
            }
            case(GETTING_TRACK_INFO_DIALOG):		// just a ProgressDialog
            {
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(this.getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // The cancel listener is attached here because this progress dialog has no buttons
                // of its own.
                progress.setOnCancelListener(new PodcastDialogCancelListener(this));
                break;
            }
            default:
            {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu items for use in the action bar
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        
        // The share intent is built when the menu is created, so it reflects the track at that
        // moment.
        if(shareMenuEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);
            if(item != null)
            {
                ShareActionProvider shareProvider = (ShareActionProvider)(item.getActionProvider());
                if(shareProvider != null)
                {
                    shareProvider.setShareHistoryFileName("share_history.xml");
                    shareProvider.setShareIntent(buildShareIntent());
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        ActionBarHelper.addCommonItems(inflater, menu, true);
        
        // The refresh item is kept so the progress helpers can change it. A spinner requested
        // before the menu existed is shown now.
        if(needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if(refreshInProgress)
            {
                showRefreshProgress();
            }
        }
        else
        {
            // With no refresh action the field is cleared, so show and hide change only the flag.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * <p>
     * Cancels any track info task and releases the audio service and background image.
     * </p>
     */
	@Override
    protected void onDestroy()
	{
	    // The hooks run before super, then the running metadata task is cancelled with
	    // interruption allowed.
	    ActivityHooks.onDestroy(this);
        super.onDestroy();
        AudioService service = audioService;
        if(currentTask != null)
        {
            currentTask.cancel(true);
            currentTask = null;
        }
        trackInfoItem = null;
        // The service reference is dropped here, so later code sees no service.
        audioService = null;

        if(backgroundImage != null)
        {
            // Removing both drawables lets the background bitmap be released with the activity.
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    /**
     * <p>
     * Handles clicks on list items by opening the episode screen.
     * </p> 
     *
     * @param listView A ListView containing the audio playlist
     * @param view A list item clicked upon
     * @param position The position of the list item clicked upon
     * @param id The id of the list item clicked upon
     */
	@Override
    protected void onListItemClick(ListView listView, View view, int position, long id)
    {
        // A tap opens the episode screen. The intent carries only the track index, and the
        // playlist itself goes through the manager's static current playlist. CLEAR_TOP reuses an
        // existing episode screen on the back stack.
        int genericId = listOffset + position;
        if(genericId >= 0)
        {
            Intent intent = new Intent(this, Podcast12518_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", genericId);
            Podcast12518_PlaylistManager.setCurrentPlaylist(playlist);
            ActivityHooks.launch(this, new ActivityStarter(this, intent));
        }
        super.onListItemClick(listView, view, position, id);
    }

    /**
     * Handles clicks on the playlist option menu items.
     * Passes any we do not recognize on for further handling.
     *
     * @param item A MenuItem that has been clicked upon.
     * @return true if the menu item was handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean isRecognizedCommand = true;
            
        switch (item.getItemId())
        {
            case R.id.refresh:
                // The scroll position is saved before expanding, so updateListView can restore it
                // when the expanded list arrives.
                saveListPosition();
                expandPlaylist();
                break;

            case R.id.preferences:
                Intent prefsIntent = new Intent(this, PodcastPreferences.class);
                startActivity(prefsIntent);
                break;

            case R.id.share:
                startActivity(buildShareIntent());
                break;

            case R.id.stop:
                if(audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, Podcast12518.this, audioService.getClass()));
                break;
                
            case R.id.shuffle_mode_on:
            {
                ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
                isRecognizedCommand = false;
                break;
            }

            case R.id.shuffle_mode_off:
            {
                ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
                isRecognizedCommand = false;
                break;
            }

            // Without a playlist the repeat items are left unhandled and passed on; otherwise the
            // mode is saved without a toast.
            case R.id.repeat_mode_off:
                if(playlist != null)
                    setRepeatMode(RepeatMode.OFF, null);
                else
                    isRecognizedCommand = false;
                break;

            case R.id.repeat_mode_single:
                if(playlist != null)
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                else
                    isRecognizedCommand = false;
                break;

            case R.id.repeat_mode_all:
                if(playlist != null)
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                else
                    isRecognizedCommand = false;
                break;

            case R.id.goto_current_track:
                if(playlist != null && audioService != null)
                {
                    // These are the same conditions that onPrepareOptionsMenu uses to show this
                    // item, so the toast covers a menu that went stale.
                    boolean isCurrentTrack = isPlayingThisPlaylist();
                    int currentTrackIndex = playlist.getCurrentIndex();
                    if(isCurrentTrack && currentTrackIndex != -1)
                    {
                        Intent intent = new Intent(this, Podcast12518_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentTrackIndex);
                        Podcast12518_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                    }
                    else
                        Toast.makeText(Podcast12518.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                else
                    Toast.makeText(Podcast12518.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
                    
            default:
                isRecognizedCommand = false;
                break;
        }
        
        // If we didn't handle it, pass it on.
        return isRecognizedCommand || ActionBarHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
    }

    /**
     * <p>Saves the list view's scroll position in shared preferences.</p>
     */
	@Override
    protected void onPause()
    {
	    // The hooks run before super. The list position is saved on every pause, so it survives
	    // any way the activity leaves.
	    ActivityHooks.onPause(this);
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * <p>
     * Prepares dialogs before displaying them.
     * </p>
     * @param dialogId The Id of the dialog being prepared.
     * @param dialog The dialog to be prepared.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog)
    {
        super.onPrepareDialog(dialogId, dialog);
        AudioItem item;

        // Each metadata field shows its heading, divider and text only when non-empty and hides
        // all three otherwise. An empty title shows a placeholder string instead.
        if (dialogId == TRACK_INFO_DIALOG)
        {
            if (showingTrackInfo)
            {
                if (trackInfoView != null)
                {
                    TextView view = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (view != null)
                    {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                            view.setText(trackInfoTitle);
                        else
                            view.setText(getString(R.string.track_has_no_title));
                    }

                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (artistHeadingView != null)
                            artistHeadingView.setVisibility(View.VISIBLE);
                        if (artistLineView != null)
                            artistLineView.setVisibility(View.VISIBLE);
                        if (artistView != null)
                        {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeadingView != null)
                            artistHeadingView.setVisibility(View.GONE);
                        if (artistLineView != null)
                            artistLineView.setVisibility(View.GONE);
                        if (artistView != null)
                            artistView.setVisibility(View.GONE);
                    }

                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (albumHeadingView != null)
                            albumHeadingView.setVisibility(View.VISIBLE);
                        if (albumLineView != null)
                            albumLineView.setVisibility(View.VISIBLE);
                        if (albumView != null)
                        {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeadingView != null)
                            albumHeadingView.setVisibility(View.GONE);
                        if (albumLineView != null)
                            albumLineView.setVisibility(View.GONE);
                        if (albumView != null)
                            albumView.setVisibility(View.GONE);
                    }

                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (yearHeadingView != null)
                            yearHeadingView.setVisibility(View.VISIBLE);
                        if (yearLineView != null)
                            yearLineView.setVisibility(View.VISIBLE);
                        if (yearView != null)
                        {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeadingView != null)
                            yearHeadingView.setVisibility(View.GONE);
                        if (yearLineView != null)
                            yearLineView.setVisibility(View.GONE);
                        if (yearView != null)
                            yearView.setVisibility(View.GONE);
                    }

                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (shoutcastHeadingView != null)
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        if (shoutcastLineView != null)
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        if (shoutcastView != null)
                        {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeadingView != null)
                            shoutcastHeadingView.setVisibility(View.GONE);
                        if (shoutcastLineView != null)
                            shoutcastLineView.setVisibility(View.GONE);
                        if (shoutcastView != null)
                            shoutcastView.setVisibility(View.GONE);
                    }

                    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (descriptionHeadingView != null)
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        if (descriptionLineView != null)
                            descriptionLineView.setVisibility(View.VISIBLE);
                        if (descriptionView != null)
                        {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);
                            
                            ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // The runnable is posted to the scroll view's queue instead of run
                                // now, so it runs after the current layout pass.
                                scrollView.post(new PodcastScrollRunnable(this, scrollView));
                            }
                        }
                    }
                    else
                    {
                        if (descriptionHeadingView != null)
                            descriptionHeadingView.setVisibility(View.GONE);
                        if (descriptionLineView != null)
                            descriptionLineView.setVisibility(View.GONE);
                        if (descriptionView != null)
                            descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if(dialogId == GETTING_TRACK_INFO_DIALOG)
        {
            // Get audio item.
            item = trackInfoItem;
            if(item != null)
            {
                // Live streams are read by a ProgressTask on the URI. Assets are opened as file
                // descriptors, and other items go through a MetadataLoader on the URI. currentTask
                // always holds the running task, so onDestroy can cancel it.
                if(item.getSource().isLiveStream())
                {
                    trackInfoItem = item;
                    Podcast12518StreamInfoCallback callback = new Podcast12518StreamInfoCallback(this, item);
                    ProgressTask task = new ProgressTask(callback);
                    currentTask = task;
                    task.execute(new String[] { item.getUri() });
                }
                else
                {
                    trackInfoItem = item;
                    PodcastTrackInfoListener listener = new PodcastTrackInfoListener(this, item);
                    if(item.isAsset())
                    {
                        MetadataLoadTask task = new MetadataLoadTask(listener);
                        currentTask = task;

                        try
                        {
                            // An asset path is made relative to the playlist folder when one is
                            // set. Example: folder "audio" and URI "a.mp3" give "audio/a.mp3".
                            String fileUri = item.getUri();
                            String rootUri = playlist != null ? playlist.getFolder() : null;
                            if(rootUri != null && !"".equals(rootUri))
                                fileUri = rootUri + "/" + fileUri;
                            AssetFileDescriptor afd = this.getAssets().openFd(fileUri);
                            task.execute(new AssetFileDescriptor[] { afd });
                        }
                        catch (IOException e)
                        {
                            // When the asset cannot be opened, the task and item are cleared and a
                            // runnable for this item is posted through the handler, so the failure
                            // path also finishes outside this call.
                            e.printStackTrace();
                            currentTask = null;
                            trackInfoItem = null;
                            if(handler != null)
                                handler.post(new PodcastTrackInfoRunnable(this, item));
                        }
                    }
                    else
                    {
                        MetadataLoader task = new MetadataLoader(listener);
                        currentTask = task;
                        task.execute(new String[] { item.getUri() });
                    }
                }
            }
            else if(handler != null)
            {
                // A missing item posts the error runnable instead of starting a task.
                handler.post(new PodcastTrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * <p>
     * Shows the go to current track option only if
     * a playlist is loaded and a track is playing from that playlist.
     * </p>
     * @param menu The option menu that will be displayed.
     * @return true if the menu is to be displayed
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        boolean show = false;
        if(item != null)
        {
            // The item shows only when the service plays this playlist and the playlist has a
            // current index; without a playlist or a service it is hidden.
            if(playlist != null && audioService != null)
            {
                boolean isCurrentTrack = isPlayingThisPlaylist();
                int currentTrackIndex = playlist.getCurrentIndex();
                if(isCurrentTrack && currentTrackIndex != -1)
                    show = true;
                item.setVisible(show);
            }
            else
                item.setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only expandable playlists are refreshed. An EXPANDED status expands again, a SAVED
        // status reloads with a one-day maxAge, and any other status leaves the list as it is.
        if(this.playlistExpandable)
        {
            ActivityHooks.onRestart();
            PlaylistStatus playlistState = Podcast12518_PlaylistManager.readStatus(this);
            if(playlistState == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if(playlistState == PlaylistStatus.SAVED)
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState)
    {
        super.onRestoreInstanceState(inState);
        // The state is only stored here; onResume applies it once the list is set up.
        listState = inState.getParcelable("listState");
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        if(listState != null)
        {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }
    	
        ActivityHooks.onResume(this);
    }

    /**
     * <p>
     * Sets the retainingInstance flag.
     * </p>
     * @return super class result.
     */
    @Override
    public Object onRetainNonConfigurationInstance()
    {
        // Marks that the activity is being kept for a configuration change; onPause clears the
        // mark again.
        retainingInstance = true;
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The list state is saved under the same key that onRestoreInstanceState reads.
        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);
        
        if(trackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog scroll is read only while the info dialog is showing. Otherwise no value is
        // put, and onCreate falls back to 0.
        if(showingTrackInfo && trackInfoView != null)
        {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if(view != null)
            {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY); 
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        
        // These keys must match those read in onCreate; the pending spinner is kept under
        // "StartProgressWhenActionReady".
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio and cache services and registers the broadcast receivers.
     */
	@Override
    protected void onStart()
    {
		super.onStart();

		ActivityHooks.onStart(this);
        ActionBarHelper.updateActionBar(getSupportActionBar(), themeId);

        // Check playback source and start service.
        playbackSource = PodcastPreferences.getPlayMode(this);
        // The audio service is bound on every start, and the guard in bindAudioService makes
        // repeated starts harmless.
        bindAudioService();
            
        // cacheServiceBinding is raised before the asynchronous bind, so a second onStart during
        // binding does not bind again.
        if(!cacheServiceBound && !cacheServiceBinding)
        {
            cacheServiceBinding = true;
            Intent cacheIntent = new Intent("com.stream.alquran.AudioCache.action.START", null, Podcast12518.this, AudioCacheService.class);
            bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null. onStop unregisters it and
        // clears the field, so each start and stop pair registers and removes each receiver once.
        if(audioCacheReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.stream.alquran.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.stream.alquran.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.stream.alquran.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.stream.alquran.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.stream.alquran.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.stream.alquran.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.stream.alquran.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheReceiver = new Podcast12518$AudioCacheServiceReceiver(this);
            if(audioCacheReceiver != null)
                registerReceiver(audioCacheReceiver, intentFilter);
        }
        if(audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.stream.alquran.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.stream.alquran.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.stream.alquran.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.stream.alquran.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.stream.alquran.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
    
            audioServiceReceiver = new Podcast12518$AudioServiceReceiver(this);
            if(audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, intentFilter);
        }
        if(ringtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.stream.alquran.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.stream.alquran.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
    
            ringtoneReceiver = new Podcast12518$SetRingtoneReceiver(this);
            if(ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, intentFilter);
        }
        if(playlistManagerReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.stream.alquran.Podcast12518.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.stream.alquran.Podcast12518.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.stream.alquran.Podcast12518.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.stream.alquran.Podcast12518.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.stream.alquran.Podcast12518.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new Podcast12518$PlaylistManagerReceiver(this);
            if(playlistManagerReceiver != null)
                registerReceiver(playlistManagerReceiver, intentFilter);
        }
    }

    /**
     * <p>
     * Saves the playlist, unbinds the services and stops getting service broadcasts.
     * </p>
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        PlaylistAdapter trackListAdapter;

        // The playlist is saved only when it is expandable and the manager is not already saving
        // or expanding; an expansion saves on its own.
        if(playlistExpandable && !Podcast12518_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        if(infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        if(serviceBound)
        {
            // Unbinding happens only when the service is bound, and both audio flags are cleared
            // so the next onStart binds again.
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        trackListAdapter = (PlaylistAdapter) getListAdapter();
        if(trackListAdapter != null)
            trackListAdapter.setStatusSource((CacheManager) null);
        
        if(cacheServiceBound)
        {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceBinding = false;
        }
        if(audioCacheReceiver != null)
        {
            unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        if(audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if(playlistManagerReceiver != null)
        {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Views are released here and looked up again lazily after the next start.
        trackTitleView = null;
        seekBar = null;
        
        // Any spinner is removed and the pending flag cleared, before the hooks run last.
        hideRefreshProgress();
        
        ActivityHooks.onStop(this);
    }

    @Override
    protected void onUserLeaveHint()
    {
        AudioService service = audioService;
    }

}
