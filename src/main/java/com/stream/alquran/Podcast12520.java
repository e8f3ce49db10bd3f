/*
 * Drives the list screen of one podcast playlist: it shows the tracks, controls playback through a
 * bound AudioService, downloads, deletes and rewinds tracks through a bound AudioCacheService, and
 * loads, expands and saves the playlist through Podcast12520_PlaylistManager. onCreate either asks
 * the manager to load the saved playlist or builds one from resource arrays; the manager answers
 * with broadcasts that Podcast12520$PlaylistManagerReceiver turns into a new playlist field, a
 * service sync and a rebound adapter. onStart binds both services and registers four receivers,
 * and onStop saves, unbinds and unregisters them, so broadcasts are handled only between the two.
 * Playlists travel to the manager and the episode activity through the manager's static current
 * playlist, so setCurrentPlaylist is called before each such request. Context menu group ids
 * double as action codes: onCreateContextMenu offers them by cache and playback state,
 * onContextItemSelected carries them out.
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
 * Implements View.OnClickListener for the player buttons and the shuffle and repeat indicators
 * handled in onClick.
 */
public class Podcast12520 extends SherlockListActivity implements View.OnClickListener
{
    /**
     * Shared by all instances; onCreate asks it whether the action bar shows home-as-up for the
     * "list" screen.
     */
    private static HomeAsUpHelper homeAsUpHelper = new HomeAsUpHelper(); 
	/**
	 * Static, so it applies to every instance; when false, onCreateContextMenu offers no download
	 * entries for uncached remote tracks.
	 */
	static boolean showDownloadOptions = true;
	/**
	 * One toast reused by setRepeatMode, so quick repeated taps replace its text instead of
	 * stacking toasts.
	 */
	private Toast toast = null;
	/**
	 * Overwritten from the play mode preference in each onStart.
	 */
	private PlayMode playerType = PlayMode.STREAM;
	private ImageView backgroundImageView;

    /**
     * True while bound to AudioService; onStop unbinds only when this is set and then clears it
     * together with bindPending.
     */
    boolean serviceBound = false;
    /**
     * Set as soon as a bind request is sent, so bindAudioService does not bind a second time while
     * the connection is still pending.
     */
    private boolean bindPending = false;
    
    /**
     * When false, onCreateOptionsMenu removes the share action item.
     */
    private boolean shareProviderEnabled = false;
    
    /**
     * Controls both the share entry in the track context menu and whether group 4 acts in
     * onContextItemSelected.
     */
    private boolean shareMenuEnabled = true;

    /**
     * Gate the set-as-sound actions of context menu groups 1 to 3; when a flag is false its group
     * is consumed without any action.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    boolean showingOverlay = false;

    /**
     * Inflated by onCreateDialog(2) and read by onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Refresh action item, or null before the menu exists or when the menu has no refresh item;
     * showRefreshProgress defers to refreshInProgress while it is null.
     */
    private MenuItem refreshMenuItem;
    CacheManager playbackListener;

    /**
     * Created together with the activity on the UI thread, so runnables posted to it from
     * onPrepareDialog run there.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Stays -1 until onCreate reads the default display's rotation.
     */
    private int displayRotation = -1;
    TextView timeCurrentView;
    SeekBar timeSeekBar;
    Playlist playlist;
    private ServiceConnection audioServiceConnection = new Podcast12520ServiceConnection(this);
    AudioService audioService;
    /**
     * audioCacheBound and audioCacheConnecting keep onStart from binding the cache twice; onStop
     * clears both after unbinding.
     */
    boolean audioCacheBound;
    private boolean audioCacheConnecting;
    AudioCacheService audioCache;
    private Podcast12520$AudioServiceReceiver audioServiceReceiver;
    private Podcast12520$AudioCacheServiceReceiver audioCacheReceiver;
    private Podcast12520$SetRingtoneReceiver setRingtoneReceiver;
    private Podcast12520$PlaylistManagerReceiver playlistManagerReceiver;
    private TextView trackTitleView;
    private String statusText;
    /**
     * Added to adapter positions to get playlist indices in the context menu and list clicks; as
     * an int field it starts at 0.
     */
    private int listOffset;
    private ServiceConnection audioCacheConnection = new Podcast12520CacheServiceConnection(this);
    private RepeatingTask periodicTask = new RepeatingTask(new Podcast12520IndicatorBlinker(this));
    /**
     * Current cache load task, replaced by startCacheLoadTask and cancelled in onStop.
     */
    CacheRefreshTask4 cacheLoadTask;
	/**
	 * List scroll state from the saved instance, applied once in onResume and then cleared.
	 */
	private Parcelable listState;

    /** Task getting information about a track. */
    Loadable trackLoadTask;

    /** The track whose information is being fetched for the track info dialog. */
    AudioItem trackInfoItem;
    
    /** Whether the track info dialog is showing. */
    boolean showingTrackInfo;

    /**
     * Whether the options menu keeps its refresh item; true when the playlist can be expanded.
     */
    private boolean needRefreshAction;
    /**
     * Remembers a spinner request made before the refresh item existed, so onCreateOptionsMenu can
     * replay it; saved as StartProgressWhenActionReady.
     */
    private boolean refreshInProgress;
    /**
     * True when the resource arrays describe a playlist the manager can expand; it enables saving
     * in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;

    Runnable refreshRunnable = new Podcast12520ProgressUpdater(this);

    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
    	super.onActivityResult(requestCode, resultCode, data);
	}

    /**
     * Turns a position in milliseconds from the audio service into display text via
     * TimeFormatter.formatMillis.
     */
    static String formatTime(int position)
    {
        return TimeFormatter.formatMillis(position);
    }

	/**
     * Builds the "listening to" text for an item: its title, followed by the
     * artist, album and date in parentheses if known, and then its URI.
     * 
     * @param item The item we are listening to.
     * @return Text describing the item.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String text = "";
        if (item != null)
        {
            String name = item.getTitle();
            if (name != null && name.length() > 0)
            {
                text = name;

                String artist = item.getArtist();
                String album = item.getAlbum();
                String yearStr = item.getYear();
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = yearStr != null && yearStr.length() > 0;
                // The parenthesized part lists only the known fields, comma separated; e.g. title
                // T, artist A and album B with no year give "T (A, B)".
                if (hasArtist || hasAlbum || hasYear)
                {
                    text += " (";
                    if (hasArtist)
                    {
                        text += artist;
                        if (hasAlbum)
                            text += ", " + album;
                        if (hasYear)
                        {
                            // The year string is parsed as a date and shown as an abbreviated date
                            // rather than as the raw string.
                            long yearTime = DateParser.parse(yearStr).getTime();
                            text += ", " + DateUtils.formatDateTime(this,
                                    yearTime, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (hasAlbum)
                    {
                        text += album;
                        if (hasYear)
                        {
                            long yearTime = DateParser.parse(yearStr).getTime();
                            text += ", " + DateUtils.formatDateTime(this,
                                    yearTime, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (hasYear)
                    {
                        long yearTime = DateParser.parse(yearStr).getTime();
                        text += DateUtils.formatDateTime(this,
                                yearTime, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    text += ")";
                }
                // The URI follows after one space, e.g. title T with no details and URI u gives "T
                // u".
                text = (text.length() > 0 ? text + " " : text) + item.getUri();
            }
            else
            {
                // Without a title only the URI is used; with neither, listening_to is formatted
                // with an empty string.
                String trackUri = item.getUri();
                if (trackUri != null && trackUri.length() > 0)
                    text = item.getUri();
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Asks <code>SetRingtoneService</code> to set a track as the ringtone,
     * notification sound or alarm sound.
     *
     * @param position The position of the item in the list.
     * @param ringtoneType The type of sound: ringtone, alarm, or notification.
     */
	private void setTrackAsSound(int position, int ringtoneType)
	{
		// Setting a sound needs mounted external storage; otherwise only a toast naming the sound
		// type is shown.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
        	AudioItem item = null;
            if (playlist != null)
            {
                // An out-of-range position leaves item null and leads to the could-not-get-item
                // toast.
                if (playlist.isValidIndex(position))
                    item = playlist.getItem(position);
                if (item != null)
                {
                    if (item.getSource().isLiveStream())
                    {
                        // A live stream can't be used as a sound:
                        Toast.makeText(this, 
                            getString(
                                    R.string.unable_to_set_live_stream,
                                    getSoundTypeName(ringtoneType)), 
                            Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // See if this is a Wi-Fi tablet. If so, we can only set the
                        // notification and alarm sounds, not the ringtone.
                        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                        // A missing TelephonyManager is treated as a phone, so the ringtone is
                        // then allowed.
                        boolean isPhone = telephonyManager == null ||
                                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
                        if (!isPhone && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                        {
                            Toast.makeText(this, 
                                getString(R.string.unable_to_set_ringtone_on_wifi), 
                                Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            // Tell the service to do it:
                            Intent intent = new Intent(this, SetRingtoneService.class);
                           	// The service gets the item, the playlist folder and the
                           	// RingtoneManager type; its RINGTONE_SET and ERROR broadcasts reach
                           	// Podcast12520$SetRingtoneReceiver.
                           	intent.putExtra("com.stream.alquran.SetRingtoneService.AUDIO_ITEM", item);
                           	intent.putExtra("com.stream.alquran.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                            intent.putExtra("com.stream.alquran.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                }
                else
                {
                    Toast.makeText(this, 
                        getString(R.string.error_could_not_get_selected_item), 
                        Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, 
                    getString(R.string.error_no_playlist), 
                    Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, 
                getString(R.string.unable_to_set_no_external_storage, 
                    getSoundTypeName(ringtoneType)), 
                Toast.LENGTH_LONG).show();
        }
	}
	
    /**
     * Asks the playlist manager service to load the saved playlist.
     * <p/>
     * When the load completes, it broadcasts an intent, which is received by
     * <code>Podcast12520$PlaylistManagerReceiver</code>.
     * 
     * @param maxAgeMs Maximum age.
     */
    private void loadPlaylist(long maxAgeMs)
    {
        Intent intent = new Intent(
                "com.stream.alquran.Podcast12520.PlaylistManager.action.LOAD", 
                null,
                this, 
                Podcast12520_PlaylistManager.class);
        // Same file name as savePlaylistToFile and expandPlaylist use, so load, save and expand
        // all work on one file.
        intent.putExtra("com.stream.alquran.PlaylistManager.extra.FILENAME", "Podcast12520_playlist.json");
        intent.putExtra("com.stream.alquran.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
        startService(intent);
    }

	private void setRepeatMode(RepeatMode repeatMode, String toastMessage)
    {
    	// Applied to both the service and the screen's playlist; either may be absent.
    	if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.setRepeatMode(repeatMode);
        // Persisted under REPEAT_MODE in the preferences file that the repeat indicator in onClick
        // reads to pick the next mode.
        SharedPreferences prefs = getSharedPreferences("com.stream.alquran.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so a quick second tap on the repeat indicator
                // already reads the new value.
                editor.commit();
            }
        }
        
        // A null or empty message, as sent by the options menu repeat items, shows no toast.
        if (toastMessage != null && toastMessage.length() > 0)
        {
	        if (toastMessage != null && toastMessage.length() > 0)
	        {
	        	if (toast == null)
	        		toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
	        	if (toast != null)
	        	{
	                toast.setText(toastMessage);
	                toast.show();
	        	}
	        }
        }
    }
    
    /**
     * Shows a status message in the track title view.
     * 
     * @param status The text to show.
     */
	private void showStatusText(String status)
	{
		// Kept so onSaveInstanceState can store it and onCreate can show it again after a restore.
		statusText = status; 
    	// The title view is looked up lazily and cached; playTrack and onStop clear the cache so
    	// the next call looks it up again.
    	if (trackTitleView == null)
    		trackTitleView = (TextView)findViewById(R.id.track_title);
    	if (trackTitleView != null)
    	{
	    	trackTitleView.setText(statusText);
    	}
	}

    /**
     * Fixed answer, always false.
     */
    static boolean isSeekBarEnabled()
    {
        return false;
    }

    /**
     * True only when the cache service is bound, the URI is non-empty and the cache's file for
     * that URI exists on disk.
     */
    static boolean isCached(Podcast12520 activity, String uri)
    {
        return activity.audioCache != null
            && uri != null
            && uri.length() > 0
            && new File(activity.audioCache.getFilePath(uri)).exists();
    }

	/**
	 * Plays the track at the given position in the audio service.
	 */
    final void playTrack(int position) 
    {
        // The current index moves even when no service is bound, so the playlist still records the
        // chosen track.
        if (playlist != null)
        	playlist.setCurrentIndex(position);
       	// The item comes from the adapter at the same position; without an item nothing is sent to
       	// the service.
       	AudioItem trackItem = (AudioItem)getListAdapter().getItem(position);
        if (trackItem != null)
        {
        	if (audioService != null)
        	{
        		// The service gets this playlist before the play intent, so TRACK_INDEX refers to
        		// it.
        		audioService.setPlaylist(playlist);
        		audioService.refresh();
        		audioService.setActive(true);
                // The action string comes from the service, so the intent uses whatever play
                // action that service reports.
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.stream.alquran.extra.TRACK_INDEX", position);
                if (audioCache != null)
                {
                	// Resume position stored in the cache per URI; only values of 0 or more are
                	// sent, e.g. 30000 goes out as SEEK_TO 30000 while a negative value sends no
                	// SEEK_TO.
                	int pos = audioCache.getInt(trackItem.getUri());
                	if (pos >= 0)
                		intent.putExtra("com.stream.alquran.extra.SEEK_TO", pos);
                }
                startService(intent);
                // Forces showStatusText to look the title view up again.
                trackTitleView = null;
                // Bind only if we aren't bound yet:
                if (!serviceBound)
                {
                    bindPending = true;
                	// Binds with the same play intent that was just started.
                	bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                }
        	}
        }
    }

    /**
     * Brings the audio service's playlist in line with a newly loaded one
     * and hands the new one to the service.
     */
    static void syncWithService(Podcast12520 activity, Playlist newPlaylist)
    {
        // Does nothing without a bound service or a new playlist.
        if (activity.audioService != null && newPlaylist != null)
        {
            Playlist serviceList = activity.audioService.getPlaylist();
            if (serviceList != null)
            {
                // When the service already holds the screen's own playlist, the index search is
                // skipped and only the player state is copied.
                if (!serviceList.sameAs(activity.playlist))
                {
                    // A service playing some other playlist keeps it; the new list is not handed
                    // over.
                    if (!serviceList.isSamePlaylist(newPlaylist))
                        return;
                    // The service's index is kept if it still points at the item the service is
                    // playing; otherwise that item is looked up in the new list, first as an item,
                    // then by URI. E.g. service index 3 holding a different item than the current
                    // one starts the search, and a match at 5 sets the new list's index to 5.
                    int trackIndex = serviceList.getCurrentIndex();
                    if (trackIndex == -1
                        || !AudioItem.isSame(
                                serviceList.getItem(trackIndex), 
                                activity.audioService.getCurrentItem()))
                    {
                        // Find the service's current track in the new list:
                        AudioItem currentItem = activity.audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1)
                                trackIndex = newPlaylist.indexOfUri(currentItem.getUri());
                        }
                        else
                            trackIndex = -1;
                    }
                    // A result of -1 or out of range leaves the new list's index unchanged.
                    if (newPlaylist.isValidIndex(trackIndex))
                        newPlaylist.setCurrentIndex(trackIndex);
                }
                // Copies the service's playback state onto the new list, so checks such as those
                // of the context menu see it.
                newPlaylist.setPlayerState(activity.audioService.getState());
            }
            // Reached when the service had no playlist, held the screen's playlist, or held one
            // matching the new playlist.
            activity.audioService.setPlaylist(newPlaylist);
            activity.audioService.refresh();
        }
    }

    static boolean isNowPlayingTextShown()
    {
        return false;
    }
	
    /**
     * Translates the type of ringtone to a user-visible string.
     * @param ringtoneType The ringtone type; see documentation for
     *        <code>RingtoneManager</code>.
     * @return The user-visible version, like "ringtone" or "alarm".
     */
    private String getSoundTypeName(int ringtoneType)
    {
        String title;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                title = getString(R.string.ringtone);
                break;
                
            case RingtoneManager.TYPE_NOTIFICATION:
                title = getString(R.string.notification_sound);
                break;
                
            case RingtoneManager.TYPE_ALARM:
                title = getString(R.string.alarm_sound);
                break;
            
            default:
                // Any type other than the three RingtoneManager constants throws, so callers pass
                // one of them.
                throw new IllegalArgumentException(
                        "Invalid type: " + ringtoneType);
        }

        return title;
    }

    /**
     * Fixed answer, always true; the cache receiver's autoplay path passes it to setActive.
     */
    static boolean usesManualControl()
    {
        return true;
    }

    /**
     * Clears the track info item and returns the cleared value, null.
     */
    static AudioItem clearTrackInfoItem(Podcast12520 activity)
    {
        activity.trackInfoItem = null;
        return null;
    }

    static RepeatMode getDefaultRepeatMode()
    {
        return RepeatMode.OFF;
    }

    /**
     * Resets the track info dialog scroll to 0 and returns that 0.
     */
    static int resetTrackInfoScrollY(Podcast12520 activity)
    {
        activity.trackInfoScrollY = 0;
        return 0;
    }

    static boolean isAutoPlayOnLoad()
    {
        return false;
    }

    /**
     * Drops the reference to the track detail task without cancelling it and returns null.
     */
    static Loadable clearTrackLoadTask(Podcast12520 activity)
    {
        activity.trackLoadTask = null;
        return null;
    }
	
    private void bindListAdapter(ListView listView)
    {
    	// A null list view leaves the adapter and scroll untouched.
    	if (listView != null)
    	{
	        // The first call creates the adapter around the current playlist and cache; later
	        // calls swap the playlist into the existing adapter.
	        if (getListAdapter() == null)
	        {
	            PlaylistAdapter playlistAdapter = new PlaylistAdapter(
	                    this, 
	                    playlist,
	                    audioCache, 
	                    R.layout.podcast_list_row_podcast12520);
	            setListAdapter(playlistAdapter);
	        }
	        else
	        {
	            PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
	            if (adapter != null)
	            {
		            adapter.setPlaylist(playlist);
		            // The status source is only replaced when the cache is bound; onStop sets it
		            // to null.
		            if (audioCache != null)
		            	adapter.setStatusSource(audioCache);
	            }
	        }
	        
	        int firstPosition = 0;
	        int firstTop = 0;
	        // Scroll position saved by savePlaylistState; e.g. listIndex 5 and listTop -20 put row
	        // 5 twenty pixels above the list top, and the defaults 0 and 0 mean the top of the
	        // list.
	        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
	        if (prefs != null)
	        {
	        	firstPosition = prefs.getInt("listIndex", 0);
	        	firstTop = prefs.getInt("listTop", 0);
	        	
	            ListView pl = getListView();
	            pl.setSelectionFromTop(firstPosition, firstTop);
	        }
	
	        // Track 0 starts when the service is stopped, or paused on another playlist; the flag
	        // is then cleared so this happens at most once per request.
	        if (pendingListLoad && playlist != null && audioService != null)
	        {
	            boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
	            if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist))
	                playTrack(0);
	            
	            pendingListLoad = false;
	        }
    	}
    }

    /**
     * Static entry point the playlist receiver uses to rebind the list.
     */
    static void updateList(Podcast12520 activity, ListView listView)
    {
        activity.bindListAdapter(listView);
    }

    /**
     * When the user chooses refresh or a reload is triggered, we expand the
     * playlist again and update the list when that is complete.
     */
    final void expandPlaylist()
    {
    	Intent intent = new Intent(
    			"com.stream.alquran.Podcast12520.PlaylistManager.action.EXPAND", 
    			null,
                getApplicationContext(), 
                Podcast12520_PlaylistManager.class);
        // Built without setTracks, unlike the non-expandable path in onCreate; the manager gets
        // the track arrays as resource ids below.
        Playlist expandingPlaylist = new PlaylistExpander(this)
                .setName("Podcast12520/podcast_playlist_477679_495624_12520")
                .setExpandMode(ExpandMode.MANUAL)
                .setShuffleMode(getShuffleMode())
                .setRepeatMode(RepeatMode.OFF)
                .setDetailActivity("com.stream.alquran.Podcast12520_Episode")
                .build();
        if (expandingPlaylist != null)
        {
        	// Published on the manager's static current playlist before the service starts, since
        	// the receiver later reads the result back from there.
        	Podcast12520_PlaylistManager.setCurrentPlaylist(expandingPlaylist);
            intent.putExtra("com.stream.alquran.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast12520_track_files);
            intent.putExtra("com.stream.alquran.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast12520_track_titles);
            intent.putExtra("com.stream.alquran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast12520_track_descriptions);
            intent.putExtra("com.stream.alquran.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast12520_track_types);
            intent.putExtra("com.stream.alquran.PlaylistManager.extra.FILENAME", "Podcast12520_playlist.json");
            // The manager is told to save after expanding, so the receiver's PLAYLIST_EXPANDED
            // branch does not save again.
            intent.putExtra("com.stream.alquran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
            // The spinner stays until the receiver sees PLAYLIST_EXPANDED or an ERROR_EXPANDING
            // status.
            showRefreshProgress();
        }
        else
        {
            // If the expander returns null, the existing playlist is rebound so the list is still
            // shown.
            Toast.makeText(
                this, 
                R.string.unable_to_expand_playlist, 
                Toast.LENGTH_LONG).show();
            bindListAdapter(getListView());
        }
    }
    
    /**
     * Yields ShuffleMode.SEQUENTIAL; expandPlaylist, onCreate and the playlist receiver apply the
     * result to each new playlist.
     */
    final ShuffleMode getShuffleMode()
    {
    	ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    	if (shuffleMode == null)
    	{
			if (playlist != null)
    			shuffleMode = playlist.getShuffleMode(); 
    		else if (audioService != null)
    			shuffleMode = audioService.getShuffleMode(); 
    		else
    			shuffleMode = ShuffleMode.SEQUENTIAL;
    	}
    	return shuffleMode;
    }
    
	private void savePlaylistState()
	{
		// Save the scroll position of the list.
		int firstPosition = getListView().getFirstVisiblePosition();
		// getTop of the first visible child is its pixel offset from the list top, negative when
		// partly scrolled out; with no children 0 is stored.
		View firstView = getListView().getChildAt(0);
		int firstTop = firstView == null ? 0 : firstView.getTop();
    	
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putInt("listIndex", firstPosition);
                editor.putInt("listTop", firstTop);
                // Player state name and current index are stored only when a playlist exists.
                if (playlist != null)
                {
                	editor.putString("playerState", playlist.getState().name());
                	editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
	}

    /**
     * Looks the time label up lazily and caches it in the field.
     */
    static void setTimeCurrentText(Podcast12520 activity, String text)
    {
        if (activity.timeCurrentView == null)
            activity.timeCurrentView = (TextView)activity.findViewById(R.id.time_current);
        if (activity.timeCurrentView != null)
            activity.timeCurrentView.setText(text);
    }

    /**
     * Static entry point the audio service receiver uses to show error text.
     */
    static void updateStatusText(Podcast12520 activity, String text)
    {
        activity.showStatusText(text);
    }
	
	/**
	 * Tests whether the playlist shown here is the same one the service is
	 * playing.
	 * 
	 * @return True if the service is playing a clip from this playlist and
	 *         false otherwise. 
	 */
    final boolean isPlayingThisPlaylist()
    {
        return audioService != null 
            && playlist != null
            && playlist.isSamePlaylist(audioService.getPlaylist());
    }
    
    /**
     * Prepares a share intent with text describing the track being played,
     * or the current track of the playlist.
     * 
     * @return The share intent.
     */
    private Intent buildShareIntent()
    {
        String text = "";

        // While the service is active, the text describes what it plays: its now-playing text
        // unless that equals the no_track string, followed by the item URI.
        if (audioService != null && audioService.isActive())
        {
	        String nowPlaying = audioService.getNowPlayingText();
            if (nowPlaying != null 
                && nowPlaying.length() > 0 
                && !nowPlaying.equals(
                    getString(R.string.no_track)))
                text = getString(R.string.listening_to, nowPlaying);

	        AudioItem item = audioService.getCurrentItem();
            if (item != null)
            {
                if (text.length() > 0)
                    text += " ";
                text += item.getUri();
            }
        }
    	else
    	{
	        // Otherwise the playlist's current item is described, if an index is set.
	        if (playlist != null && playlist.getCurrentIndex() != -1)
	        {
	        	AudioItem currentItem = playlist.getCurrentItem();
	        	text = buildNowPlayingText(currentItem);
	        }
    	}
    	
        // Falls back to the action bar title for the theme.
        if (text.length() == 0)
        {
            String theme = ActionBarHelper.getTitle(this, themeId);
            text = getString(R.string.listening_to, theme);
        }

        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
        return intent;
    }
    
    private void showRefreshProgress()
    {
        // With the refresh item present the spinner is shown right away; otherwise the request is
        // remembered in refreshInProgress and replayed by onCreateOptionsMenu.
        if (refreshMenuItem != null)
        {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            refreshInProgress = false;
        }
        else
        {
            refreshInProgress = true;
        }
    }
    
    final void hideRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            refreshMenuItem.setActionView(null);
        }
        // Cleared even without a menu item, which also cancels a deferred spinner request.
        refreshInProgress = false;
    }

    static void startCacheLoadTask(Podcast12520 activity)
    {
        // The new task becomes the one onStop cancels.
        activity.cacheLoadTask = new CacheRefreshTask4(activity);
        if (activity.cacheLoadTask != null)
            activity.cacheLoadTask.execute();
    }
    
    final void savePlaylistToFile()
    {
        // Tell the service to do the work: 
        Intent intent = new Intent(
                "com.stream.alquran.Podcast12520.PlaylistManager.action.SAVE", 
                null, 
                this, 
                Podcast12520_PlaylistManager.class);
        intent.putExtra("com.stream.alquran.PlaylistManager.extra.FILENAME", "Podcast12520_playlist.json");
        // The manager saves its static current playlist, so this one is published before the
        // service is started.
        Podcast12520_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    final void bindAudioService()
    {
        // Bind only once:
        if (!serviceBound && !bindPending)
        {
            // Marked pending before binding, so a second call before the connection completes does
            // nothing.
            bindPending = true;
            Intent intent = new Intent(
                    "com.stream.alquran.audio.action.START", 
                    null, 
                    this, 
                    AudioService.class);
            // Player type 2, the same value sent with the play intents in onClick and the cache
            // receiver.
            intent.putExtra("com.stream.alquran.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Static entry point that plays the first row.
     */
    static void playFirstTrack(Podcast12520 activity)
    {
        activity.playTrack(0);
    }

    /**
     * Clears the autoplay-on-bind flag and returns the cleared value, false.
     */
    static boolean clearPendingListLoad(Podcast12520 activity)
    {
        activity.pendingListLoad = false;
        return false;
    }

    /**
     * Drops the playback listener and returns the cleared value, null.
     */
    static CacheManager clearPlaybackListener(Podcast12520 activity)
    {
        activity.playbackListener = null;
        return null;
    }

    @Override
    public void onBackPressed()
    {
      // Hooks run before the default back handling.
      ActivityHooks.onBackPressed(this);
      super.onBackPressed();
    }

    /**
     * Set by onRetainNonConfigurationInstance and reset in onPause.
     */
    private boolean retainingConfig;
    
    /**
     * Track details for the info dialog; saved and restored with the instance state and shown or
     * hidden by onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    
    /** 
     * When true, the first track starts playing once the list is bound and
     * the service isn't already playing this playlist.
     */
    boolean pendingListLoad;
    /**
     * Scroll offset of the track info dialog, saved in onSaveInstanceState and restored in
     * onCreate with a default of 0.
     */
    int trackInfoScrollY;


    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            if (id == R.id.play)
            {
            	// Play hands the playlist to the service and asks it to play the playlist's
            	// current index, or 0 when there is no playlist.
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
            else if (id == R.id.pause)
            {
            	if (audioService != null)
            	{
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
            	}
            }
            else if (id == R.id.stop)
            {
            	if (audioService != null)
            	{
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
            	}
            }
            else if (id == R.id.prev)
            {
                // When the service plays this playlist it moves between tracks itself; otherwise
                // only the screen's playlist index moves and the list is redrawn.
                if (isPlayingThisPlaylist())
                {
                    // It's also the current playlist, so ask the service to do
                	// it.
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    // It's not the current playlist, so do it here.
                    if (playlist != null)
                    {
                        playlist.previous();
                        BaseAdapter listAdapter = (BaseAdapter)getListAdapter();
                        if (listAdapter != null)
                        	listAdapter.notifyDataSetChanged();
                    }
                    else
                    {
	                    Toast.makeText(
	                        this, 
	                        R.string.error_no_playlist, 
	                        Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    // It's also the current playlist, so ask the service to
                	// do it.
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    // It's not the current playlist, so do it here with
                    // MANUAL advance mode.
                    if (playlist != null)
                    {
                        playlist.moveToNext(AdvanceMode.MANUAL);
                        BaseAdapter listAdapter = (BaseAdapter)getListAdapter();
                        if (listAdapter != null)
                        	listAdapter.notifyDataSetChanged();
                    }
                    else
                    {
	                    Toast.makeText(
	                        this, 
	                        R.string.error_no_playlist, 
	                        Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle_box)
            {
            	ShuffleMode shuffle = getShuffleMode();
            	String msg = "";
            	if (shuffle == ShuffleMode.SEQUENTIAL)
            	{
            		shuffle = ShuffleMode.SHUFFLE;
            		msg = getString(R.string.audio_shuffle_is_on);
            	}
            	else
            	{
            		shuffle = ShuffleMode.SEQUENTIAL;
            		msg = getString(R.string.audio_shuffle_is_off);
            	}
            }
            else if (id == R.id.indicator_repeat_box)
            {
            	// The current repeat mode comes from preferences, defaulting to OFF; an unknown
            	// stored name makes valueOf throw. Each tap moves OFF to ONE_TRACK to ALL_TRACKS
            	// and back to OFF.
            	RepeatMode repeat = RepeatMode.valueOf(getSharedPreferences("com.stream.alquran.SoundBoardActivity", Context.MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()));
            	switch (repeat)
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
     * Handles the context menu entries of a track: set as sound, share,
     * track info, download, cancel download, play/stream, pause, stop,
     * rewind and delete.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item)
    {
        // return true if the item is handled here,
        // false to let the base class try to handle it:
        boolean handled = false;

        int id = item.getItemId();
        // Menu items carry the unshifted adapter position as their id and the action as their
        // group id.
        if (id != -1)
        {
            // Add any list offset:
            int position = id + listOffset;
            switch (item.getGroupId())
            {
                case 1: // set as ringtone
                    if (ringtoneMenuEnabled)
                        setTrackAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    // Consumed even when the matching flag is off, so the base class never sees
                    // these groups.
                    handled = true;
                    break;

                case 2: // set as notification sound
                    if (notificationMenuEnabled)
                        setTrackAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    handled = true;
                    break;

                case 3: // set as alarm sound
                    if (alarmMenuEnabled)
                        setTrackAsSound(position, RingtoneManager.TYPE_ALARM);
                    handled = true;
                    break;

                case 4: // share
                    if (shareMenuEnabled)
                    {
                        Intent shareIntent = null;
                        if (playlist != null)
                        {
                            AudioItem selected = 
                                playlist.getItem(position);
                            if (selected != null)
                            {
                                String play = buildNowPlayingText(selected);
                                // Falls back to the action bar title when the built text is empty.
                                if (play.length() == 0)
                                {
                                    String theme = ActionBarHelper.getTitle(this, themeId);
                                    play = getString(R.string.listening_to, theme);
                                }

                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, play);
                            }
                            else
                            {
                                Toast.makeText(this, 
                                   getString(R.string.error_could_not_get_selected_item), 
                                   Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, 
                                    getString(R.string.error_no_playlist), 
                                    Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null)
                            startActivity(shareIntent);
                    }
                    handled = true;
                    break;

                case 6: // view track info
                    if (playlist != null)
                    {
                    	AudioItem infoItem = playlist.getItem(position);
                    	if (infoItem != null)
                    	{
                    		trackInfoItem = infoItem;
                    		// Shows the progress dialog; onPrepareDialog(3) then starts loading
                    		// details for trackInfoItem.
                    		showDialog(3);
                    	}
                    }
                    handled = true;
                    break;

                case 11: // download and play
	        	{
	                if (playlist != null)
	                {
	                    AudioItem track = playlist.getItem(position);
	                    // Live streams can't be downloaded:
	                    if (track != null
	                        && track.isRemote() 
	                        && !track.getSource().isLiveStream())
	                    {
	                        // With the cache bound the download is requested directly; otherwise
	                        // the cache service is started with a DOWNLOAD intent whose AUTOPLAY
	                        // flag is true, which the cache receiver checks on DOWNLOADED or
	                        // ALREADY_IN_CACHE to start playback.
	                        if (audioCache != null)
	                            audioCache.download(track.getUri(), false, true);
	                        else
	                        {
	                        	Intent intent = new Intent(
	                        	        "com.stream.alquran.AudioCache.action.DOWNLOAD", 
	                        	        null,
	                                getApplicationContext(), 
	                                AudioCacheService.class);
	                            intent.putExtra("com.stream.alquran.extra.FROM_URI", track.getUri());
	                            intent.putExtra("com.stream.alquran.extra.AUTOPLAY", true);
	                            startService(intent);
	                        }
	                    }
	                }
	        	}
	            handled = true;
	            break;

                case 12: // download
	        	{
	                if (playlist != null)
	                {
	                    AudioItem track = playlist.getItem(position);
	                    if (track != null
	                        && track.isRemote() 
	                        && !track.getSource().isLiveStream())
	                    {
	                        // Same as download-and-play, but the AUTOPLAY flag is false, so the
	                        // cache receiver does not start playback.
	                        if (audioCache != null)
	                            audioCache.download(track.getUri(), false, false);
	                        else
	                        {
	                        	Intent intent = new Intent(
	                        	        "com.stream.alquran.AudioCache.action.DOWNLOAD", 
	                        	        null,
	                                getApplicationContext(), 
	                                AudioCacheService.class);
	                            intent.putExtra("com.stream.alquran.extra.FROM_URI", track.getUri());
	                            intent.putExtra("com.stream.alquran.extra.AUTOPLAY", false);
	                            startService(intent);
	                        }
	                    }
	                }
	        	}
	            handled = true;
	            break;

                case 13: // cancel download
	        	{
	                // Cancelling needs the bound cache; without it the item is consumed with no
	                // effect.
	                if (playlist != null && audioCache != null)
	                {
	                    AudioItem track = playlist.getItem(position);
	                    if (track != null)
	                    	audioCache.cancelDownload(track.getUri());
	                }
	        	}
                handled = true;
                break;

                // Stream and play both go through playTrack; the cache state only decides which
                // entry the menu shows.
                case 14: // stream
                    playTrack(position);
                    handled = true;
                    break;

                case 15: // play
                    playTrack(position);
                    handled = true;
                    break;

                case 16: // pause
	        	{
					// Pause and stop act only when this row is the current item of the playlist
					// the service holds.
					boolean isPlayingThisItem = audioService != null
	                    && playlist != null
	                    && playlist.isSamePlaylist(audioService.getPlaylist())
		                    && playlist.isCurrentIndex(position);
		            if (isPlayingThisItem)
		            {
		                // refresh and setActive(true) run before the pause intent is sent.
		                audioService.refresh();
		            	audioService.setActive(true);
		                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
		            }
	        	}
	            handled = true;
	            break;

                case 17: // stop
	        	{
					boolean isPlayingThisItem = audioService != null
	                    && playlist != null
	                    && playlist.isSamePlaylist(audioService.getPlaylist())
		                    && playlist.isCurrentIndex(position);
		            if (isPlayingThisItem)
		            {
		                audioService.refresh();
		            	audioService.setActive(true);
		                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
		            }
	        	}
	            handled = true;
	            break;

                case 18: // rewind
				{
					if (audioService != null && playlist != null)
					{
						boolean changed;
						// Rewinding the playing item seeks the service to 0; with the cache bound
						// the stored resume position is also set to 0, so the next playTrack sends
						// SEEK_TO 0.
						boolean isPlayingThisItem = playlist.isSamePlaylist(audioService.getPlaylist())
								&& playlist.isCurrentIndex(position);
						if (isPlayingThisItem)
						{
							audioService.refresh();
							audioService.setActive(true);
							audioService.seekTo(0);
							if (audioCache != null)
								audioCache.putInt(playlist.getUri(position), 0);
							changed = true;
						}
						else if (audioCache != null)
						{
							audioCache.putInt(playlist.getUri(position), 0);
							changed = true;
						}
						else
							changed = false;
						// The list is redrawn only when something was reset.
						if (changed)
						{
							BaseAdapter listAdapter = (BaseAdapter)getListAdapter();
							if (listAdapter != null)
								listAdapter.notifyDataSetChanged();
						}
					}
				}
				handled = true;
				break;

                case 19: // delete
	        	{
	                if (playlist != null)
	                {
	                    AudioItem track = playlist.getItem(position);
	                    if (track != null)
	                    {
	                        // Deletes through the bound cache or, when unbound, by starting the
	                        // cache service with a DELETE intent for the track URI.
	                        if (audioCache != null)
	                            audioCache.deleteFile(track.getUri());
	                        else
	                        {
	                        	Intent intent = new Intent(
	                        	        "com.stream.alquran.AudioCache.action.DELETE", 
	                        	        null,
	                                getApplicationContext(), 
	                                AudioCacheService.class);
	                            intent.putExtra("com.stream.alquran.extra.FROM_URI", track.getUri());
	                            startService(intent);
	                        }
	                    }
	                }
	        	}
	            handled = true;
	            break;
            }
        }

        // Groups not handled here go to the base class.
        if (!handled)
            handled = super.onContextItemSelected(item);
        return handled;
    }

    /**
     * Stays -1 until onCreate asks ActionBarHelper for the theme.
     */
    int themeId = -1;
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.audio_list);
        if (themeId == -1)
        	themeId = ActionBarHelper.getThemeId(this);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
        	ActionBarHelper.setupActionBar(
        			actionBar, 
        			false, 
        			homeAsUpHelper.shouldUseHomeAsUp(this, "list"));
        	ActionBarHelper.applyTheme(this, actionBar, themeId);
        }

        // Register here for context menu functionality:
        ListView lv = getListView();
        registerForContextMenu(lv);

        // Set the background image:
        backgroundImageView = (ImageView)findViewById(R.id.background_image);
        if (backgroundImageView != null)
    		ImageLoader.loadImage(
		    		backgroundImageView,
		    		getResources(), 
		    		R.drawable.podcast12520_background_image);
        View backgroundFrosting = findViewById(R.id.background_frosting);
        if (backgroundFrosting != null)
            backgroundFrosting.setBackgroundColor(0x7f333333);

        boolean wasShowingTrackInfo = false;
        // Restores the track info dialog state and refresh flags that onSaveInstanceState wrote,
        // under matching keys.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending track info request counts as showing the dialog.
            wasShowingTrackInfo = trackInfoItem != null ? true : showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                showStatusText(statusText);
            }
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
        pendingListLoad = false;
        // When the manager is idle, the screen starts its own load or build; while it is busy no
        // new request is started and the result is left to the playlist receiver.
        if (!Podcast12520_PlaylistManager.isLoadingOrExpanding(this))
        {
        	// Check whether the playlist in resources can be expanded.
            playlistExpandable = Playlist.isExpandable(
                this, 
                R.array.Podcast12520_track_types, 
                R.array.Podcast12520_track_files);
        	if (playlistExpandable)
        	{
	            // If we might want to expand if the playlist doesn't load, make
	            // sure the Refresh button on the action bar is active:
	            needRefreshAction = true;
	            
	            // With track info showing the load is requested with max age 0; otherwise with 24
	            // * 3600 * 1000 = 86400000 ms, one day.
	            if (showingTrackInfo || wasShowingTrackInfo)
	            	loadPlaylist(0);
	            else
	            	loadPlaylist(24 * 3600 * 1000);
        	}
        	else
        	{
                // Non-expandable playlists are built straight from the resource arrays and bound
                // at once, with no manager round trip.
                playlist = new PlaylistExpander(this)
                        .setName("Podcast12520/podcast_playlist_477679_495624_12520")
                        .setTracks(
                            this, 
                            R.array.Podcast12520_track_files, 
                            R.array.Podcast12520_track_titles,
                            R.array.Podcast12520_track_descriptions,
                            R.array.Podcast12520_track_types)
                        .setExpandMode(ExpandMode.MANUAL)
                        .setShuffleMode(getShuffleMode())
                        .setRepeatMode(RepeatMode.OFF)
                        .setDetailActivity("com.stream.alquran.Podcast12520_Episode")
                        .build();
                bindListAdapter(lv);
        	}
        }
        else
        {
        	// After a restore, playlistExpandable and needRefreshAction already came from the
        	// bundle, so they are only computed on a fresh start.
        	if (savedInstanceState == null)
        	{
                playlistExpandable = Playlist.isExpandable(
                    this, 
                    R.array.Podcast12520_track_types, 
                    R.array.Podcast12520_track_files);
        		needRefreshAction = playlistExpandable;
        	}
        	
        	// A running expansion gets its spinner back; the receiver hides it when the expansion
        	// ends.
        	if (Podcast12520_PlaylistManager.isExpanding(this))
        		showRefreshProgress();
        }
        
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        LinearLayout contentLayout = (LinearLayout)findViewById(R.id.contentLayout);
        ActivityHooks.onCreate(this, contentLayout);
        ThemeHelper.apply(this);
        
        // Remember the display rotation:
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation  = display.getRotation();
    }

    @Override
    public void onCreateContextMenu(
    		ContextMenu menu, 
    		View view,
      		ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, view, menuInfo);

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        // The position is shifted by listOffset for playlist lookups, but menu item ids keep the
        // unshifted info.position, which onContextItemSelected shifts again.
        int position = info.position;

        // Add any list offset:
        position += listOffset;
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            	menu.setHeaderTitle(item.getTitle());
            else
            	menu.setHeaderTitle(R.string.audio_context_menu_title);

        	// Without a bound cache only share and track info are offered.
        	if (audioCache != null)
        	{
	            // Remote tracks not yet in the cache get download, stream, pause, stop and rewind
	            // entries; local or cached tracks get play, pause, stop, rewind and delete
	            // entries.
	            if (
	            item != null 
	            && item.isRemote() 
	            && !item.isLocal() 
	            && !audioCache.isLoaded(item.getUri()))
	            {
	            	// A track that isn't cached yet: offer downloading,
	            	// cancelling, streaming, pause, stop and rewind.
    	            if (showDownloadOptions)
    	            {
			            boolean canDownload = false;
	            		String uri = item.getUri();
	            		CacheState state;
                        if (audioCache != null)
                        	state = audioCache.loadItem(uri);
                        else
                        	state = CacheState.QUEUED;
                        // Download is offered only when the track is not queued, downloading,
                        // downloaded or playing.
                        if (state != CacheState.QUEUED 
                            && state != CacheState.DOWNLOADING
                            && state != CacheState.DOWNLOADED
                            && state != CacheState.PLAYING)
                            canDownload = true;
    	            	
		            	if (canDownload)
		            	{
                            // Download-and-play is left out while the track is streaming; plain
                            // download is still offered.
                            if (audioCache.loadItem(item.getUri()) != CacheState.STREAMING)
                        		menu.add(
    			            		11, 
    			            		info.position, 
    			            		Menu.NONE, 
    			            		R.string.audio_context_menu_download_and_play);
		            		menu.add(
		            				12, 
		            				info.position, 
		            				Menu.NONE, 
		                			R.string.audio_context_menu_download);
		            	}
    	            }

        			boolean isDownloading = false;
            		String uri = item.getUri();
                    if (audioCache != null
                    && audioCache.loadItem(uri) == CacheState.DOWNLOADING)
                        isDownloading = true;
            		if (isDownloading)
		            	menu.add(
		            			13, 
		            			info.position, 
		            			Menu.NONE, 
                				R.string.audio_context_menu_cancel_download);
    	            
		            boolean allowsStreaming = false;
    	            String streamUri = item.getUri();
                    if (audioCache != null)
                    {
                    	// Streaming is offered unless the track is already streaming, downloading,
                    	// downloaded or playing.
                    	CacheState state = audioCache.loadItem(streamUri);
                        if (
                        		state != CacheState.STREAMING
    		            		&& state != CacheState.DOWNLOADING
    		            		&& state != CacheState.DOWNLOADED
    		            		&& state != CacheState.PLAYING)
    		            	allowsStreaming = true;
                    }
                    if (allowsStreaming)
            			menu.add(
		            			14, 
		            			info.position, 
		            			Menu.NONE, 
                				R.string.audio_context_menu_stream);

                    boolean isPlayingThisItem = audioService != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position);
                    // Pause needs the service playing; stop also shows while paused, and rewind
                    // only when the service position is above 0.
                    if (isPlayingThisItem && audioService.isPlaying())
            			menu.add(
		            			16, 
		            			info.position, 
		            			Menu.NONE, 
    	            			R.string.audio_context_menu_pause);
                    if (isPlayingThisItem && (audioService.isPlaying() || audioService.isPaused()))
                    {
            			menu.add(
		            			17, 
		            			info.position, 
		            			Menu.NONE, 
    	            			R.string.audio_context_menu_stop);
			            if (audioService != null && audioService.getPosition() > 0)
			                menu.add(
			                		18, 
			                		info.position, 
			                		Menu.NONE, 
	            					R.string.audio_context_menu_rewind);
                    }
                    else if (audioCache.getInt(item.getUri()) > 0)
                    {
		                menu.add(
		                		18, 
		                		info.position, 
		                		Menu.NONE, 
            					R.string.audio_context_menu_rewind);
                    }
	            }
	            else
	            {
                    boolean isPlayingThisItem = audioService != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position);
                    PlaybackState playerState = playlist.getState();
		            // Play is offered unless this item is the one playing; e.g. a paused current
		            // item shows play and stop, but not pause, which needs Playing or Preparing.
		            if (!isPlayingThisItem || playerState != PlaybackState.Playing)
		            	menu.add(
			            		15, 
			            		info.position, 
			            		Menu.NONE, 
        	            		R.string.audio_context_menu_play);
                    if (isPlayingThisItem)
                    {
			            if (playerState == PlaybackState.Playing 
                            || playerState == PlaybackState.Preparing)
			            {
	            			menu.add(
    			            		16, 
    			            		info.position, 
    			            		Menu.NONE, 
    	            				R.string.audio_context_menu_pause);
			            }
			            if (playerState != PlaybackState.Stopped)
			            {
	            			menu.add(
			            			17, 
			            			info.position, 
			            			Menu.NONE, 
                				R.string.audio_context_menu_stop);
			            }
			            if (audioService != null
			            	&&
                        	audioService.getPosition() > 0)
		            	{
    			                menu.add(
    			                		18, 
    			                		info.position, 
    			                		Menu.NONE, 
    	            					R.string.audio_context_menu_rewind);
		            	}
                    }
                    else if (audioCache.getInt(item.getUri()) > 0)
                    {
		                menu.add(
		                		18, 
		                		info.position, 
		                		Menu.NONE, 
            					R.string.audio_context_menu_rewind);
                    }
                    
	        	    // Delete is offered only for tracks the cache reports as loaded.
	        	    if (item != null && audioCache.isLoaded(item.getUri()))
		    	    	menu.add(
		    	    			19, 
		    	    			info.position, 
		    	    			Menu.NONE, 
				    	    	R.string.audio_context_menu_delete);
                }
            }
        	
        	// Share and track info are added for every valid position, whether or not the cache is
        	// bound.
        	if (shareMenuEnabled)
        		menu.add(
        				4, 
        				info.position, 
        				Menu.NONE, 
	        			R.string.audio_context_menu_share);
        	menu.add(6, info.position, Menu.NONE, R.string.audio_context_menu_get_track_info);
        }
    }
    
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case 0:
                return AboutDialog.createAboutDialog(this);

            case 2:
            {
                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DismissFlagClickListener(this))
                    .setOnCancelListener(new DismissFlagCancelListener(this))
                    .create();
            }
            
            case 3:
            {
                // Dialog 3 is the indeterminate progress dialog shown while details load;
                // cancelling it goes to CancelLoadingListener.
                ProgressDialog errorDialog = new ProgressDialog(this);
                errorDialog.setMessage(getString(R.string.getting_track_info));
                errorDialog.setIndeterminate(true);
                errorDialog.setOnCancelListener(new CancelLoadingListener(this));
                return errorDialog;
            }
            
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        // The share provider is wired only when enabled; otherwise the share item is removed from
        // the menu.
        if (shareProviderEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                ShareActionProvider actionProvider = (ShareActionProvider)item.getActionProvider();
                if (actionProvider != null)
                {
                    actionProvider.setShareHistoryFileName("share_history.xml");
                    // The share intent is built once, when the menu is created.
                    actionProvider.setShareIntent(buildShareIntent());
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        ActionBarHelper.addCommonItems(inflater, menu, true);
        // Refresh stays only for expandable playlists, and a deferred spinner request is replayed
        // now that the item exists.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress)
                showRefreshProgress();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy()
    {
        ActivityHooks.onDestroy(this);

        super.onDestroy();
        AudioService prevService = audioService;
        
        if (trackLoadTask != null)
        {
            // Any running track detail load is cancelled and dropped.
            trackLoadTask.cancel(true);
            trackLoadTask = null;
        }
        
        trackInfoItem = null;
        audioService = null;
        if (backgroundImageView != null)
        {
    		// Drops the drawables so the image view no longer holds the background image.
    		backgroundImageView.setImageDrawable(null);
    		backgroundImageView.setBackgroundDrawable(null);
    		backgroundImageView = null;
        }
    }

    @Override
    protected void onListItemClick(ListView listView, View v, int position, long id)
    {
        // Adds listOffset as the context menu does; a negative result opens nothing.
        int trackIndex = position + listOffset;
        // Show the track screen
        if (trackIndex >= 0)
        {
            Intent i = new Intent(this, Podcast12520_Episode.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.putExtra("TRACK_INDEX", trackIndex);
            // Publishes this playlist on the manager before launching, since the intent carries
            // only the track index.
            Podcast12520_PlaylistManager.setCurrentPlaylist(playlist);
            ActivityHooks.launch(this, new ActivityStarter(this, i));
        }
        
        super.onListItemClick(listView, v, position, id);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean found = false;
        switch (item.getItemId())
        {
            case R.id.stop:
            {
            	if (audioService != null)
            	{
            		startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            	}
                found = true;
                break;
            }
            
            case R.id.preferences:
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                found = true;
                break;
            
            case R.id.refresh:
            	// Scroll position is saved first so the rebind after expansion restores it.
            	savePlaylistState();
            	expandPlaylist();
                found = true;
                break;

            case R.id.share:
                startActivity(buildShareIntent());
                found = true;
                break;

            case R.id.shuffle_mode_on:
            	// found stays false, so the shuffle items go on to ActionBarHelper and the base
            	// class.
            	found = false;
            	{
					ShuffleMode shuffle = ShuffleMode.SHUFFLE;
            	}
                break;

            case R.id.shuffle_mode_off:
            	found = false;
            	{
					ShuffleMode shuffle = ShuffleMode.SEQUENTIAL;
            	}
                break;

            case R.id.repeat_mode_off:
            	found = false;
            	{
	                if (playlist != null)
	                {
		                // Options menu repeat items pass no message, so no toast is shown.
		                setRepeatMode(
		                    RepeatMode.OFF, 
		                    null);
		                found = true;
	                }
                }
                break;

            case R.id.repeat_mode_single:
            	found = false;
            	{
	                if (playlist != null)
	                {
		                setRepeatMode(
		                    RepeatMode.ONE_TRACK, 
		                    null);
		                found = true;
	                }
                }
                break;

            case R.id.repeat_mode_all:
            	found = false;
            	{
	                if (playlist != null)
	                {
		                setRepeatMode(
		                    RepeatMode.ALL_TRACKS, 
		                    null);
		                found = true;
	                }
                }
                break;

            case R.id.goto_current_track:
            	found = false;
            	{
		            // Opens the episode activity at the playlist's current index only when the
		            // service plays this playlist and an index is set; otherwise no_current_track
		            // is shown.
		            if (playlist != null && audioService != null)
		            {
		                // If we're playing this playlist, find the current
	            		// position and go there:
	            		boolean isPlayingThisPlaylist = 
			                playlist != null 
			                && audioService != null
			                && playlist.isSamePlaylist(audioService.getPlaylist());
			            
			            int lastPlayed = playlist.getCurrentIndex();
			            if (isPlayingThisPlaylist && lastPlayed != -1)
			            {
			                Intent i = new Intent(this, Podcast12520_Episode.class);
			                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			                i.putExtra("TRACK_INDEX", lastPlayed);
		                    Podcast12520_PlaylistManager.setCurrentPlaylist(playlist);
			                startActivity(i);
			            }
		                else
		                    Toast.makeText(
		                        this, 
		                        R.string.no_current_track, 
		                        Toast.LENGTH_LONG).show();
		            }
		            else
		                Toast.makeText(
		                    this, 
		                    R.string.no_current_track, 
		                    Toast.LENGTH_LONG).show();
	                found = true;
	            }
	            break;

	        default:
                break;
        }
        
        // Items not handled here go to ActionBarHelper, then to the base class.
        if (!found)
            found = ActionBarHelper.handleMenuItem(this, item);

        if (!found)
            found = super.onOptionsItemSelected(item);
        return found;
    }

    @Override
    protected void onPause()
    {
        ActivityHooks.onPause(this);
        super.onPause();

        // Saves the list scroll position each time the screen leaves the front.
        savePlaylistState();

        // Reset after each pause; onRetainNonConfigurationInstance sets it again when the activity
        // is recreated for a configuration change.
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dlg)
    {
        super.onPrepareDialog(id, dlg);
        if (id == 2)
        {
            // Each section shows its heading, line and text only for a non-empty value and hides
            // all three otherwise.
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    // An empty title shows the track_has_no_title string instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        titleText.setText(trackInfoTitle);
                    else
                        titleText.setText(getString(R.string.track_has_no_title));
                }
                
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Scroll once the scroll view has been laid out:
                        ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                            scrollView.post(new ScrollToPositionRunnable4(this, scrollView));
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3)
        {
            // Chooses a loader by source: live streams use ProgressTask with a stream info
            // listener, asset tracks read metadata from the asset file, others load by URI; the
            // task is kept in trackLoadTask so onDestroy can cancel it.
            AudioItem item = trackInfoItem;
            if (item != null)
            {
                if (item.getSource().isLiveStream())
                {
                    trackInfoItem = item;
                    PodcastStreamInfoListener listener = new PodcastStreamInfoListener(
                            this, 
                            item);
                    ProgressTask getStreamTrackTask = new ProgressTask(listener);
                    trackLoadTask = getStreamTrackTask;
                    getStreamTrackTask.execute(item.getUri());
                }
                else
                {
                    trackInfoItem = item;
                    TrackInfoCallbackHandler handler = new TrackInfoCallbackHandler(this, item);
                    if (item.isAsset())
                    {
                        MetadataLoadTask metadataLoadTask = new MetadataLoadTask(handler);
                        trackLoadTask = metadataLoadTask;
                        try
                        {
                            String fileName = item.getUri();
                            // Asset paths are prefixed with the playlist folder when it is
                            // non-empty, e.g. folder audio and URI a.mp3 open audio/a.mp3.
                            String folder = playlist != null ? playlist.getFolder() : null;
                            if (folder != null && !"".equals(folder))
                                fileName = folder + "/" + fileName;
                            
                            metadataLoadTask.execute(getAssets().openFd(fileName));
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            trackLoadTask = null;
                            trackInfoItem = null;
                            if (uiHandler != null)
                                uiHandler.post(new TrackDetailsRunnable(this, item));
                        }
                    }
                    else
                    {
                        MetadataLoader metadataLoader = new MetadataLoader(handler);
                        trackLoadTask = metadataLoader;
                        metadataLoader.execute(item.getUri());
                    }
                }
            }
            else
            {
                // With no item to load, TrackInfoErrorRunnable3 is posted instead.
                if (uiHandler != null)
                    uiHandler.post(new TrackInfoErrorRunnable3(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        if (gotoCurrentTrackItem != null)
        {
        	if (playlist != null && audioService != null)
        	{
        		// Go-to-current-track is visible only when the service plays this playlist and it
        		// has a current index.
        		boolean isPlayingThisPlaylist = 
	                playlist != null 
	                && audioService != null
	                && playlist.isSamePlaylist(audioService.getPlaylist());
	            
	            int lastPlayed = playlist.getCurrentIndex();
	            gotoCurrentTrackItem.setVisible(isPlayingThisPlaylist && lastPlayed != -1);
        	}
        	else
              gotoCurrentTrackItem.setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            ActivityHooks.onRestart();
            // Only for expandable playlists: an EXPANDED status starts a fresh expansion, and a
            // SAVED status reloads the file accepting up to 86400000 ms, one day, of age.
            PlaylistStatus status = Podcast12520_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
            	expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
            	loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        // Held until onResume, when the list view applies it.
        listState = savedInstanceState.getParcelable("listState");
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
            
        if (listState != null)
        {
            getListView().onRestoreInstanceState(listState);
            // Cleared so the state is applied only once per restore.
            listState = null;
        }
        ActivityHooks.onResume(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance()
    {
        // Marks that the activity is being recreated; onPause clears the flag again.
        retainingConfig = true;
        return super.onRetainNonConfigurationInstance();
    }
    
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) 
    {
        super.onSaveInstanceState(savedInstanceState);

        // This top section makes the list restore to the same location it
        // was at when the user left it:
        listState = getListView().onSaveInstanceState();
        // Also kept in listState; onRestoreInstanceState reads it back under the same key.
        savedInstanceState.putParcelable("listState", listState);
        
        // This second section remembers the state of any open dialogs.
        // Retrieve and save the track info dialog scroll position:
        if (trackInfoItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                // Scroll is stored only while the dialog shows and its scroll view exists;
                // otherwise onCreate falls back to 0.
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // Save track info details:
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() 
    {
        super.onStart();
        ActivityHooks.onStart(this);
        ActionBarHelper.updateActionBar(getSupportActionBar(), themeId);
        
        // Get the play mode from the preferences:
        playerType = PodcastPreferences.getPlayMode(this);
        
        // Skipped when already bound or when a bind is pending.
        bindAudioService();

        // audioCacheConnecting blocks a second bind while the first is pending; onStop resets it
        // only after unbinding a bound cache.
        if (!audioCacheBound && !audioCacheConnecting)
        {
            // Start the audio cache and bind to it:
            audioCacheConnecting = true;
            bindService(
                new Intent(
                    "com.stream.alquran.AudioCache.action.START", 
                    null, 
                    this, 
                    AudioCacheService.class),
                audioCacheConnection,
                Context.BIND_AUTO_CREATE);
        }

        // Listen for changes in cache loading:
        if (audioCacheReceiver == null)
        {
            // Each receiver is created and registered only while its field is null; onStop
            // unregisters it and sets the field back to null, so registrations stay paired with
            // onStart and onStop.
            IntentFilter audioCacheFilter = new IntentFilter("com.stream.alquran.AudioCache.broadcast.DOWNLOADED");
            audioCacheFilter.addAction("com.stream.alquran.AudioCache.broadcast.STATUS_CHANGE");
            audioCacheFilter.addAction("com.stream.alquran.AudioCache.broadcast.ALREADY_IN_CACHE");
            audioCacheFilter.addAction("com.stream.alquran.AudioCache.broadcast.DELETED");
            audioCacheFilter.addAction("com.stream.alquran.AudioCache.broadcast.LOADED");
            audioCacheFilter.addAction("com.stream.alquran.AudioCache.broadcast.CANCELLED");
            audioCacheFilter.addAction("com.stream.alquran.AudioCache.broadcast.ERROR");
            audioCacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new Podcast12520$AudioCacheServiceReceiver(this);
            if (audioCacheReceiver != null)
                registerReceiver(audioCacheReceiver, audioCacheFilter);
        }
        
        // Listen for changes in the status of the audio service:
        if (audioServiceReceiver == null)
        {
            IntentFilter audioServiceFilter = new IntentFilter("com.stream.alquran.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.stream.alquran.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.stream.alquran.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.stream.alquran.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.stream.alquran.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Podcast12520$AudioServiceReceiver(this);
            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, audioServiceFilter);
        }
        
        // Listen for results of setting the ringtone:
        if (setRingtoneReceiver == null)
        {
            IntentFilter ringtoneFilter = new IntentFilter("com.stream.alquran.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.stream.alquran.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new Podcast12520$SetRingtoneReceiver(this);
            if (setRingtoneReceiver != null)
                registerReceiver(setRingtoneReceiver, ringtoneFilter);
        }
        
        // Listen for changes in the playlist:
        if (playlistManagerReceiver == null)
        {
            IntentFilter playlistFilter = new IntentFilter("com.stream.alquran.Podcast12520.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.stream.alquran.Podcast12520.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.stream.alquran.Podcast12520.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.stream.alquran.Podcast12520.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.stream.alquran.Podcast12520.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Podcast12520$PlaylistManagerReceiver(this);
            if (playlistManagerReceiver != null)
                registerReceiver(playlistManagerReceiver, playlistFilter);
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Saves the playlist only when it is expandable and the manager is not already saving or
        // expanding.
        if (playlistExpandable && !Podcast12520_PlaylistManager.isSavingOrExpanding(this))
        	// Save the playlist:
        	savePlaylistToFile();
        
        // Stop the cache loading task:
        if (cacheLoadTask != null)
        {
            cacheLoadTask.cancel(true);
            cacheLoadTask = null;
        }
        
        // Release the audio service:
        if (serviceBound)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindPending = false;
        }
        
        // Stop showing cache status:
        PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
        // Detaches the cache from the adapter so rows stop reading status from a cache about to be
        // unbound.
        if (adapter != null)
        	adapter.setStatusSource((CacheManager)null);

        if (audioCacheBound)
        {
            unbindService(audioCacheConnection);
            audioCacheBound = false;
            audioCacheConnecting = false;
        }

        // Stop listening for changes in cache loading:
        if (audioCacheReceiver != null)
        {
            unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        // Stop listening for changes in the audio service:
        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Stop listening for ringtone results:
        if (setRingtoneReceiver != null)
        {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // Stop listening for changes in the playlist:
        if (playlistManagerReceiver != null)
        {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // showStatusText looks the title view up again after this.
        trackTitleView = null;
        timeSeekBar = null;

        // Clears the spinner and any deferred spinner request.
        hideRefreshProgress();
        
        ActivityHooks.onStop(this);
    }

    @Override
    protected void onUserLeaveHint() 
    {
        AudioService currentService = audioService;
    }
}
