/*
 * Shows a podcast episode list and drives playback, downloads and playlist loading for it. onStart
 * binds the audio and audio cache services and registers four receivers that write back into this
 * activity's package-private fields. onStop saves, unbinds and unregisters them. The playlist
 * either comes straight from resource arrays or, when expandable, is loaded or expanded by the
 * playlist manager service, whose answers arrive later through the manager receiver. Context menu
 * entries carry the list position as item id and the action as group id; track info is fetched
 * while dialog 3 is prepared and shown in dialog 2.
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

public class Podcast12531 extends SherlockListActivity implements View.OnClickListener {

	private Podcast12531$SetRingtoneReceiver ringtoneReceiver;
	
	/**
	 * -1 means not yet resolved; onCreate asks ActionBarHelper for the theme, and the value is
	 * reused for the action bar and for the fallback share title.
	 */
	int themeId = -1;
	
	/**
	 * Static, so it applies to every instance; when false the context menu leaves out the download
	 * entries for remote tracks.
	 */
	static boolean showDownloadActions = true;
    /**
     * Preference file holding REPEAT_MODE, separate from the activity's own preferences that keep
     * the list scroll position.
     */
    private final static String SETTINGS_NAME = "com.stream.alquran.SoundBoardActivity";


	private static HomeAsUpHelper homeAsUpHelper = new HomeAsUpHelper();
	private PlayMode sourceType = PlayMode.STREAM;

	private final Handler handler = new Handler();

    private Toast toast = null;
    
	private Podcast12531$AudioServiceReceiver audioServiceReceiver;
	/**
	 * Shared by bindAudioService and playTrack, and unbound in onStop only when serviceBound is
	 * set.
	 */
	private ServiceConnection audioServiceConnection = new PlaybackServiceConnection2(this);
	/**
	 * Added to list positions to get playlist indices in the context menu and click handlers; at 0
	 * the two coincide.
	 */
	private int listOffset;
	private int displayRotation = -1;
	/**
	 * serviceBound and serviceConnecting together keep bindAudioService from binding twice; onStop
	 * resets both after unbinding.
	 */
	boolean serviceBound = false;
	private boolean serviceConnecting = false;
	/**
	 * The same pair of flags for the audio cache service binding made in onStart.
	 */
	boolean audioCacheBound;
	private boolean audioCacheBinding;
	private ServiceConnection audioCacheConnection = new CacheServiceConnection9(this);
	private RepeatingTask callbackHandler = new RepeatingTask(new CursorBlinkRunnable2(this));
	Runnable refreshRunnable = new ProgressUpdateRunnable22(this);
	int trackInfoScrollY;
	private MenuItem refreshMenuItem;
	/**
	 * Records a spinner request made before the refresh menu item exists; onCreateOptionsMenu
	 * shows it once the item is found, and the flag survives recreation through the saved state.
	 */
	private boolean refreshProgressPending;
	/**
	 * When false, onCreateOptionsMenu removes the refresh item; set when the playlist can be
	 * expanded.
	 */
	private boolean refreshActionNeeded;
	private Podcast12531$AudioCacheServiceReceiver audioCacheReceiver;
    String trackInfoAlbum;
	String trackInfoArtist;
	/**
	 * True when the track arrays describe a playlist that the playlist manager must expand; it
	 * decides loading in onCreate, reloading in onRestart and saving in onStop.
	 */
	private boolean playlistExpandable;
	boolean showingTrackInfo;
	/**
	 * When set, refreshListAdapter starts track 0 if the service is stopped or paused on another
	 * playlist, then clears it; onCreate sets it false.
	 */
	boolean needsListRefresh;
	String trackInfoTitle;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Each ringtone context action runs only when its flag is true; all three start false.
	 */
	private boolean allowPlayActions = false;
	private boolean allowDownloadActions = false;
	private boolean allowRingtoneActions = false;
	private boolean allowShareAction = true;
	private boolean shareEnabled = false;
	private Podcast12531$PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Set true by onRetainNonConfigurationInstance and back to false in onPause.
	 */
	private boolean retainingConfig;
	/**
	 * List scroll state carried from onRestoreInstanceState to onResume, where it is applied once
	 * and cleared.
	 */
	private Parcelable savedListState;
	private View trackInfoView;
	boolean restoreFlag = false;
	/**
	 * Current playlist; the playlist manager receiver replaces it when a load or expansion
	 * finishes, so it can be null until then.
	 */
	Playlist playlist;
    CacheManager playbackListener;
	AudioService audioService;
	private String statusText;
	private TextView trackTitleView;
	AudioItem trackInfoItem;
	/**
	 * Running track info task, kept so onDestroy can cancel it.
	 */
	Loadable currentTask;
	SeekBar progressBar;
	TextView timeCurrentView;
	private ImageView backgroundImage;
	AudioCacheService audioCache;
	CacheLoadTask2 cacheLoadTask;

	/**
	 * Keys for the instance state bundle written in onSaveInstanceState and read back in onCreate.
	 */
	final private static String GET_TRACK_INFO = "GettingTrackInfo";
	final private static String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	final private static String START_REFRESH_ON_READY = "StartProgressWhenActionReady";
	final private static String NEED_REFRESH_ACTION = "NeedRefreshAction";
	final private static String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private final static String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    final static private String STATUS_TEXT = "StatusText";
    final private static String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    final private static String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	final private static String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	final private static String TRACK_INFO_ARTIST = "TrackInfoArtist";
	final private static String TRACK_INFO_YEAR = "TrackInfoYear";
	final private static String TRACK_INFO_TITLE = "TrackInfoTitle";

	/**
	 * Builds the share text for one item: the title, then album, artist and formatted date in
	 * brackets when any exist, then the URI. Without a title only the URI is used, and with
	 * neither the format gets an empty string. Example: title "Ep 1", artist "Imam", no album or
	 * year gives "Ep 1 (Imam) " followed by the URI.
	 */
	private String describeTrack(AudioItem audioItem) {
		Podcast12531 thisPodcast = Podcast12531.this;
		String track = "";
		
		if (audioItem != null) {
			String title = audioItem.getTitle();
			if ((title != null) && (title.length() > 0)) {
				String album = audioItem.getAlbum();
				String artist = audioItem.getArtist();
				String year = audioItem.getYear();
				boolean haveAlbum = ((album != null) && (album.length() > 0));
				boolean haveArtist = ((artist != null) && (artist.length() > 0));
				boolean haveYear = ((year != null) && (year.length() > 0));
				
				// Only non-empty album, artist and year go into the bracket, joined by ", ", album
				// first and the date last.
				if (haveAlbum || haveArtist || haveYear) {
					String albumInfo = title + " (";
					
					if (haveAlbum) {
						albumInfo += album;
						if (haveArtist) {
							albumInfo += ", " + artist;
						}
						if (haveYear) {
							// The year text is parsed to a date and shown in the locale's
							// abbreviated date form.
							Date yearDate = DateParser.parse(year);
							long yearMillis = yearDate.getTime();
							String yearString = DateUtils.formatDateTime(thisPodcast, yearMillis, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							albumInfo += ", " + yearString;
						}
					} else if (haveArtist) {
						albumInfo += artist;
						if (haveYear) {
							Date yearDate = DateParser.parse(year);
							long yearMillis = yearDate.getTime();
							String yearString = DateUtils.formatDateTime(thisPodcast, yearMillis, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							albumInfo += ", " + yearString;
						}
					} else if (haveYear) {
						Date yearDate = DateParser.parse(year);
						long yearMillis = yearDate.getTime();
						String yearString = DateUtils.formatDateTime(thisPodcast, yearMillis, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						albumInfo += yearString;
					}
					
					title = albumInfo + ")";
				}
				
				if (title.length() > 0) {
					track = title + " ";
				}
				track += audioItem.getUri();
			} else {
				String url = audioItem.getUri();
				if (url != null && url.length() > 0) {
					track = audioItem.getUri();
				}
			}
		}
		
		// Inserts the text into the listening_to format string.
		return thisPodcast.getString(R.string.listening_to, track);
	}

	/**
	 * Sets a playlist track as ringtone, notification or alarm sound by starting
	 * SetRingtoneService with the item, the playlist folder and the type; the outcome comes back
	 * through the ringtone receiver. External storage must be mounted, a playlist present and the
	 * index valid, and live streams are refused, each failure with its own toast.
	 */
	private void setTrackAsRingtone(int position, int type) {
		String status = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(status)) {
			AudioItem audioItem = null;
			
			if (playlist != null) {
				if (playlist.isValidIndex(position)) {
					audioItem = playlist.getItem(position);
				}

				if (audioItem != null) {
					if (audioItem.getSource().isLiveStream()) {
						Toast.makeText(Podcast12531.this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
					} else {
						// check for telephony capabilities
						TelephonyManager telephonyManager =
							(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
						// A device with no phone radio is treated as a tablet; only the ringtone
						// type is refused there, while notification and alarm sounds still go
						// through.
						boolean isTablet =
							((telephonyManager != null) && (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE));
						boolean exceptionSetting = isTablet && (type == RingtoneManager.TYPE_RINGTONE);
						if (exceptionSetting) {
							Toast.makeText(Podcast12531.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent updateRingtone = new Intent(Podcast12531.this, SetRingtoneService.class);
							updateRingtone.putExtra("com.stream.alquran.SetRingtoneService.AUDIO_ITEM", audioItem);
							String audioFolder = playlist.getFolder();
							updateRingtone.putExtra("com.stream.alquran.SetRingtoneService.AUDIO_FOLDER", audioFolder);
							updateRingtone.putExtra("com.stream.alquran.SetRingtoneService.RINGTONE_TYPE", type);
							startService(updateRingtone);
						}
					}
				} else {
					Toast.makeText(Podcast12531.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Podcast12531.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(Podcast12531.this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Asks the playlist manager to load the saved playlist.
	 * 
	 * @param requiredTimestamp
	 *            maximum age of the saved playlist in milliseconds
	 */
	private void loadPlaylist(long requiredTimestamp) {
		// The manager reads this file and answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the
		// latter makes the manager receiver call expandPlaylist.
		Intent request = new Intent("com.stream.alquran.Podcast12531.PlaylistManager.action.LOAD", null, Podcast12531.this, Podcast12531_PlaylistManager.class);
		String filename = "Podcast12531_playlist.json";
		request.putExtra("com.stream.alquran.PlaylistManager.extra.FILENAME", filename);
		request.putExtra("com.stream.alquran.PlaylistManager.extra.MAX_AGE_MILLISECS", requiredTimestamp);
		startService(request);
	}
	
	/**
	 * Creates the adapter on the first call and afterwards only swaps in the current playlist and
	 * cache, so the list keeps one adapter across loads. Does nothing without a list view.
	 */
	void refreshListAdapter(ListView list) {
		if (list != null) {
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(Podcast12531.this, playlist, audioCache, R.layout.podcast_list_row_podcast12531));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
					if (audioCache != null) {
						adapter.setStatusSource(audioCache);
					}
				}
			}
			
			// Restores the scroll position stored by saveListPosition: the first visible row and
			// its top offset in pixels; the defaults 0 and 0 show the list from the top.
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				int index = settings.getInt("listIndex", 0);
				int offset = settings.getInt("listTop", 0);
				ListView listView = getListView();
				listView.setSelectionFromTop(index, offset);
			}
	
			// One-shot auto-play: starts the first track when the service is stopped, or paused on
			// a different playlist, then clears the flag.
			if (needsListRefresh && (playlist != null) && (audioService != null)) {
				boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
				if ((audioService.isStopped()) || (audioService.isPaused() && !playing)) {
					playTrack(0);
				}
				needsListRefresh = false;
			}
		}
	}

    /**
     * Applies the mode to the service and the playlist, then stores it in SETTINGS_NAME so the
     * repeat indicator cycles from the stored value next time.
     */
    private void setRepeatMode(RepeatMode repeatMode, String hint) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(repeatMode);
		}
		
		SharedPreferences settings = getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
    		SharedPreferences.Editor prefsEditor = settings.edit();
    		if (prefsEditor != null) {
    			prefsEditor.putString("REPEAT_MODE", repeatMode.name());
    			prefsEditor.commit();
    		}
		}
		
		if ((hint != null) && hint.length() > 0) {
			if ((hint != null) && (hint.length() > 0)) {
				// One toast is reused, so quick repeated taps replace its text instead of queueing
				// several toasts.
				if (toast == null) {
					toast = Toast.makeText(Podcast12531.this, "", Toast.LENGTH_SHORT);
				}
	    		if (toast != null) {
	            	toast.setText(hint);
	            	toast.show();
	    		}
			}
		}
	}

	/**
	 * Keeps the text in statusText so it survives recreation; the view is looked up lazily because
	 * onStop and playTrack clear the cached reference.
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

	/**
	 * Whether the downloaded file for the given URI exists in the audio cache.
	 */
	boolean isCachedFileAvailable(String uri) {
		// False for a missing cache, a null or empty URI, or a path with no file behind it.
		return (audioCache != null) && (uri != null) && (uri.length() > 0)
				&& new File(audioCache.getFilePath(uri)).exists();
	}

	/**
	 * Play a track from the current playlist.
	 * 
	 * @param position
	 */
	final void playTrack(int position) {
		// Sets the current index, hands the playlist to the service and starts playback, resuming
		// from the position the cache stored for the track when that value is 0 or more.
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		// The item comes from the adapter at the same position, so the adapter must already be
		// set; nothing plays without a bound service.
		AudioItem track = (AudioItem)getListAdapter().getItem(position);
		if ((track != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.refresh();
			audioService.setActive(true);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, Podcast12531.this, audioService.getClass());
			playIntent.putExtra("com.stream.alquran.extra.TRACK_INDEX", position);
			
			if (audioCache != null) {
				// A negative stored value means no resume point, so no seek extra is sent; the
				// rewind action stores 0 so the track restarts from the beginning.
				int seekPos = audioCache.getInt(track.getUri());
				if (seekPos >= 0) {
					playIntent.putExtra("com.stream.alquran.extra.SEEK_TO", seekPos);
				}
			}
			
			startService(playIntent);
			// Cleared so setTrackTitle finds the view again.
			trackTitleView = null;
			// Binds with the play intent itself when not yet bound; serviceConnecting then keeps
			// bindAudioService from binding a second time.
			if (!serviceBound) {
				serviceConnecting = true;
				bindService(playIntent, audioServiceConnection, BIND_AUTO_CREATE);
			}
		}
	}	

	/**
	 * Hands the given playlist to the audio service, keeping the service's
	 * current track selected when it plays an equivalent playlist.
	 */
	void syncWithService(Playlist newPlaylist) {
		// When the service plays an equivalent playlist held as a different object, the service's
		// current track is carried into the new playlist before the handover. If the service plays
		// an unrelated playlist, the method returns and the service keeps its own. With no service
		// playlist, the new one is handed over directly.
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				if (!servicePlaylist.sameAs(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// Trusts the service playlist's index only when its item equals the service's
					// current item; otherwise it searches the new playlist by item, then by URI.
					// Example: the service plays item X but its playlist points at index 3, so the
					// index becomes newPlaylist.indexOf(X).
					int currentTrack = servicePlaylist.getCurrentIndex();
					if ((currentTrack == -1) || (!AudioItem.isSame(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem()))) {
						AudioItem activeItem = audioService.getCurrentItem();
						if (activeItem != null) {
							currentTrack = newPlaylist.indexOf(activeItem);
							if (currentTrack == -1) {
								currentTrack = newPlaylist.indexOfUri(activeItem.getUri());
							}
						} else {
							currentTrack = -1;
						}
					}
					// An index of -1 or out of range leaves the new playlist's own current index
					// as it was.
					if (newPlaylist.isValidIndex(currentTrack)) {
						newPlaylist.setCurrentIndex(currentTrack);
					}
				}
				// Copies the service state so the list shows the playing or paused track
				// correctly.
				newPlaylist.setPlayerState(audioService.getState());
			}
			audioService.setPlaylist(newPlaylist);
			audioService.refresh();
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name and throws IllegalArgumentException for any
	 * other type.
	 */
	private String ringtoneTypeName(final int ringtoneType) {
		int stringId = 0;
		
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE: {
				stringId = R.string.ringtone;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				stringId = R.string.notification_sound;
				break;
			}
			case RingtoneManager.TYPE_ALARM: {
				stringId = R.string.alarm_sound;
				break;
			}
		}
		if (stringId != 0) {
			return getString(stringId);
		}
		
		throw new IllegalArgumentException("Invalid type: " + ringtoneType);
	}

	/**
	 * Asks the playlist manager to rebuild the playlist from the track resource arrays and save it
	 * afterwards. The new playlist is published through the manager's static current playlist
	 * before the request starts, and the refresh spinner runs until PLAYLIST_EXPANDED or an
	 * ERROR_EXPANDING broadcast hides it.
	 */
	final void expandPlaylist() {
		Intent request = new Intent("com.stream.alquran.Podcast12531.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Podcast12531_PlaylistManager.class);
		Playlist playlist = new PlaylistExpander(this).setName("Podcast12531/podcast_playlist_477679_495624_12531").setExpandMode(ExpandMode.MANUAL).setShuffleMode(getShuffleMode()).setRepeatMode(RepeatMode.OFF).setDetailActivity("com.stream.alquran.Podcast12531_Episode").build();
		if (playlist != null) {
			Podcast12531_PlaylistManager.setCurrentPlaylist(playlist);
			request.putExtra("com.stream.alquran.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast12531_track_files);
			request.putExtra("com.stream.alquran.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast12531_track_titles);
			request.putExtra("com.stream.alquran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast12531_track_descriptions);
			request.putExtra("com.stream.alquran.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast12531_track_types);
			String filename = "Podcast12531_playlist.json";
			request.putExtra("com.stream.alquran.PlaylistManager.extra.FILENAME", filename);
			request.putExtra("com.stream.alquran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(request);
			showRefreshProgress();
		} else {
			// If the builder yields no playlist, the existing one is redrawn instead and no
			// request is sent.
			Toast.makeText(Podcast12531.this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			refreshListAdapter(getListView());
		}
	}

	/**
	 * Returns SEQUENTIAL in every case, because the local starts non-null and the fallbacks under
	 * the null check are not reached.
	 */
	final ShuffleMode getShuffleMode() {
		ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		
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
	 * Stores the first visible row and the pixel offset of its top so refreshListAdapter can
	 * restore the scroll, plus the playlist state and current index. Example: row 12 scrolled 30
	 * pixels above the list top stores 12 and -30.
	 */
	private void saveListPosition() {
		SharedPreferences settings;
		ListView listView = getListView();
		int index = listView.getFirstVisiblePosition();
		
		View view = getListView().getChildAt(0);
		int offset = (view == null ? 0 : view.getTop());

		settings = getPreferences(MODE_PRIVATE);
		if (settings != null) {
    		SharedPreferences.Editor prefsEditor = settings.edit();
    		if (prefsEditor != null) {
    			prefsEditor.putInt("listIndex", index);
    			prefsEditor.putInt("listTop", offset);
    			if (playlist != null) {
    				prefsEditor.putString("playerState", playlist.getState().name());
    				prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
    			}
    			prefsEditor.commit();
    		}
			
		}
	}

	void setCurrentTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}
	
	/**
	 * The audio receiver uses this to ignore events about other playlists; false while the service
	 * or the playlist is missing.
	 */
	final boolean isPlayingThisPlaylist() {
		return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Builds a plain text share intent. While the service is active it uses the now playing text,
	 * unless that is the no_track placeholder, followed by the current URI; otherwise it describes
	 * the playlist's current item; if both give nothing it falls back to the activity title.
	 */
	private Intent buildShareIntent() {
		String currentTrack = "";
		
		if ((audioService != null) && (audioService.isActive())) {
			String nowPlayingText = audioService.getNowPlayingText();
			if ((nowPlayingText != null) && (nowPlayingText.length() > 0) && (!nowPlayingText.equals(getString(R.string.no_track)))) {
				currentTrack = getString(R.string.listening_to, nowPlayingText);
			}
			
			AudioItem audioItem = audioService.getCurrentItem();
			if (audioItem != null) {
				if (currentTrack.length() > 0) {
					currentTrack += " ";
				}
				currentTrack += audioItem.getUri();
			}
		} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
			AudioItem audioItem = playlist.getCurrentItem();
			currentTrack = describeTrack(audioItem);
		}
		
		if (currentTrack.length() == 0) {
			currentTrack = getString(R.string.listening_to, ActionBarHelper.getTitle(this, themeId));
		}
		
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, currentTrack);
		return intent;
	}
	
	/**
	 * The menu item exists only after onCreateOptionsMenu; before that the request is kept in
	 * refreshProgressPending and applied there.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			refreshProgressPending = false;
		} else {
			refreshProgressPending = true;
		}
	}
	
	/**
	 * Clears the pending flag too, so a later menu creation does not show a stale spinner.
	 */
	final void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		this.refreshProgressPending = false;
	}

	/**
	 * Replaces any earlier task reference; onStop cancels and drops it.
	 */
	void startCacheLoadTask() {
		cacheLoadTask = new CacheLoadTask2(this);
		if (cacheLoadTask != null) {
			cacheLoadTask.execute();
		}
	}
	
	/**
	 * The manager saves whatever playlist is published as its current one, so the activity's
	 * playlist is set there before the request starts.
	 */
	final void savePlaylist() {
		Intent intent = new Intent("com.stream.alquran.Podcast12531.PlaylistManager.action.SAVE", null,
				Podcast12531.this, Podcast12531_PlaylistManager.class);
		String filename = "Podcast12531_playlist.json";
		intent.putExtra("com.stream.alquran.PlaylistManager.extra.FILENAME", filename);
		Podcast12531_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Binds with the START action and player type 2 unless a binding exists or is under way;
	 * onStop resets both flags after unbinding.
	 */
	final void bindAudioService() {
		if (!serviceBound && !serviceConnecting) {
			serviceConnecting = true;
			Intent bindIntent = new Intent("com.stream.alquran.audio.action.START", null, Podcast12531.this, AudioService.class);
			bindIntent.putExtra("com.stream.alquran.extra.PLAYER_TYPE", 2);
			bindService(bindIntent, audioServiceConnection, BIND_AUTO_CREATE);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// Hooks run before the default back handling.
		ActivityHooks.onBackPressed(this);
		super.onBackPressed();
	}

	/**
	 * Play, pause and stop go to the service as start commands, each only when the service is
	 * bound; play sends the playlist's current index, or 0 without a playlist.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.refresh();
					Intent playIntent = new Intent(audioService.getPlayAction(), null, Podcast12531.this, audioService.getClass());
					playIntent.putExtra("com.stream.alquran.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.stream.alquran.extra.PLAYER_TYPE", 2);
					startService(playIntent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Podcast12531.this, audioService.getClass());
					startService(pauseIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, Podcast12531.this, audioService.getClass());
					startService(stopIntent);
				}
			} else if (id == R.id.prev) {
				// If the service plays this playlist, the service changes tracks; otherwise only
				// the playlist cursor moves and the list redraws, with no playback.
				if (isPlayingThisPlaylist()) {
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null, Podcast12531.this, audioService.getClass());
					startService(prevIntent);
				} else if (playlist != null) {
					playlist.previous();
					BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Podcast12531.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null, Podcast12531.this, audioService.getClass());
					startService(nextIntent);
				} else if (playlist != null) {
					playlist.moveToNext(AdvanceMode.MANUAL);
					BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Podcast12531.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle_box) {
				ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == ShuffleMode.SEQUENTIAL) {
					shuffleMode = ShuffleMode.SHUFFLE;
					getString(R.string.audio_shuffle_is_on);
				} else {
					shuffleMode = ShuffleMode.SEQUENTIAL;
					getString(R.string.audio_shuffle_is_off);
				}
				
			} else if (id == R.id.indicator_repeat_box) {
				// The stored mode, not the playlist's, drives the cycle OFF, ONE_TRACK,
				// ALL_TRACKS, OFF, and a missing preference counts as OFF. Example: a stored
				// ONE_TRACK becomes ALL_TRACKS with the repeating-all hint.
				RepeatMode repeatMode = RepeatMode.valueOf(getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()));
				String repeatHint = null;
				switch (repeatMode) {
				case OFF: {
					repeatMode = RepeatMode.ONE_TRACK;
					repeatHint = getString(R.string.repeating_current_song);
					break;
				}
				case ONE_TRACK: {
					repeatMode = RepeatMode.ALL_TRACKS;
					repeatHint = getString(R.string.repeating_all_songs);
					break;
				}
				case ALL_TRACKS: {
					repeatMode = RepeatMode.OFF;
					repeatHint = getString(R.string.repeat_is_off);
					break;
				}
				}
				setRepeatMode(repeatMode, repeatHint);
			}
		}
	}

	/**
	 * The item id is the list position set by onCreateContextMenu and the group id picks the
	 * action; the playlist index is that position plus listOffset. Known groups return true, while
	 * unknown groups and items with id -1 go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem menuItem) {
		Intent shareIntent = null;
		boolean handled = false;
		
		int executedItem = menuItem.getItemId();
		if (executedItem != -1) {
			int openedPosition = executedItem + listOffset;
			switch (menuItem.getGroupId()) {
				// Each ringtone type runs only when its allow flag is true.
				case 1 /*RINGTONE_GROUP*/: {
					if (allowPlayActions) {
						setTrackAsRingtone(openedPosition, RingtoneManager.TYPE_RINGTONE);
					}
					break;
				}
				case 2 /*NOTIFICATION_GROUP*/: {
					if (allowDownloadActions) {
						setTrackAsRingtone(openedPosition, RingtoneManager.TYPE_NOTIFICATION);
					}
					break;
				}
				case 3 /*ALARM_GROUP*/: {
					if (allowRingtoneActions) {
						setTrackAsRingtone(openedPosition, RingtoneManager.TYPE_ALARM);
					}
					break;
				}
				case 4 /*SHARE_GROUP*/: {
					if (allowShareAction) {
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(openedPosition);		
							if (audioItem != null) {
								String currentTrack = describeTrack(audioItem);
								if (currentTrack.length() == 0) {
									currentTrack = getString(R.string.listening_to, ActionBarHelper.getTitle(this, themeId));
								}
								
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, currentTrack);					
							} else {
								Toast.makeText(Podcast12531.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(Podcast12531.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;
				}
				// Remembers the item and shows the progress dialog; preparing dialog 3 starts the
				// metadata fetch.
				case 6 /*INFO_GROUP*/: {
					if (playlist != null) {
    					AudioItem audioItem = playlist.getItem(openedPosition);
    					if (audioItem != null) {
    						audioItem.getSource().isLiveStream();
    						trackInfoItem = audioItem;
    						showDialog(3);
    					}
					}
					break;
				}
				// Only remote, non-live items are downloaded, through the bound cache when there
				// is one, else by starting the cache service directly. With autoplay set, the
				// cache receiver plays the track once its DOWNLOADED or ALREADY_IN_CACHE broadcast
				// arrives.
				case 11 /*DOWNLOAD_AND_PLAY_GROUP*/: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(openedPosition);
						if ((audioItem != null) && audioItem.isRemote() && !audioItem.getSource().isLiveStream()) {
							if (audioCache != null) {
								audioCache.download(audioItem.getUri(), false, true);
							} else {
								Intent startIntent = new Intent("com.stream.alquran.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								startIntent.putExtra("com.stream.alquran.extra.FROM_URI", audioItem.getUri());
								startIntent.putExtra("com.stream.alquran.extra.AUTOPLAY", true);
								startService(startIntent);
							}
						}
					}
					break;
				}
				// Same as download-and-play but with autoplay off.
				case 12 /*DOWNLOAD_GROUP*/: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(openedPosition);
						if ((audioItem != null) && audioItem.isRemote() && !audioItem.getSource().isLiveStream()) {
							if (audioCache != null) {
								audioCache.download(audioItem.getUri(), false, false);
							} else {
								Intent startIntent = new Intent("com.stream.alquran.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								startIntent.putExtra("com.stream.alquran.extra.FROM_URI", audioItem.getUri());
								startIntent.putExtra("com.stream.alquran.extra.AUTOPLAY", false);
								startService(startIntent);
							}
						}
					}
					break;
				}
				// Needs the bound cache; without it the cancel does nothing.
				case 13 /*DOWNLOAD_CANCEL_GROUP*/: {
					if (playlist != null && audioCache != null) {
						AudioItem audioItem = playlist.getItem(openedPosition);
						if (audioItem != null) {
							audioCache.cancelDownload(audioItem.getUri());
						}
					}
					break;
				}
				case 14 /*STREAM_GROUP*/: {
					playTrack(openedPosition);
					break;
				}
				case 15 /*PLAY_GROUP*/: {
					playTrack(openedPosition);
					break;
				}
				// Pause and stop act only on the track that is current in the playlist the service
				// is playing.
				case 16 /*PAUSE_GROUP*/: {
					if ((audioService != null) && (playlist != null)) {
						boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
						if (playing && playlist.isCurrentIndex(openedPosition)) {
							audioService.refresh();
							audioService.setActive(true);
							Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Podcast12531.this, audioService.getClass());
							startService(pauseIntent);
						}
					}
					break;
				}
				case 17 /*STOP_GROUP*/: {
					if ((audioService != null) && (playlist != null)) {
						boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
						if (playing && playlist.isCurrentIndex(openedPosition)) {
							audioService.refresh();
							audioService.setActive(true);
							Intent stopIntent = new Intent(audioService.getStopAction(), null, Podcast12531.this, audioService.getClass());
							startService(stopIntent);
						}
					}
					break;
				}
				// Rewinds to the start. For the current track of the playing playlist the service
				// seeks to 0; whenever a cache is bound the stored resume point becomes 0, so
				// playTrack later starts from the beginning. The list redraws only if something
				// changed.
				case 18 /*RESTART_GROUP*/: {
					if ((audioService != null) && (playlist != null)) {
						boolean changed;
						boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
						boolean playCurrent = (playing && playlist.isCurrentIndex(openedPosition));
						if (playCurrent) {
							audioService.refresh();
							audioService.setActive(true);
							audioService.seekTo(0);
							if (audioCache != null) {
								audioCache.putInt(playlist.getUri(openedPosition), 0);
							}
							changed = true;
						} else if (audioCache != null) {
							audioCache.putInt(playlist.getUri(openedPosition), 0);
							changed = true;
						} else {
							changed = false;
						}
						if (changed) {
							BaseAdapter adapter = (BaseAdapter)getListAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				// Deletes the cached file; the DELETED broadcast then shows a toast.
				case 19 /*DELETE_GROUP*/: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(openedPosition);
						if (audioItem != null) {
							if (audioCache != null) {
								audioCache.deleteFile(audioItem.getUri());
							} else {
								Intent downloadIntent = new Intent("com.stream.alquran.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.stream.alquran.extra.FROM_URI", audioItem.getUri());
								startService(downloadIntent);
							}
						}
					}
					break;
				}
				default: {
					// Returns at once, so handled is not forced to true for unknown groups.
					return super.onContextItemSelected(menuItem);
				}
			}
			handled = true;
		} else {
			handled = super.onContextItemSelected(menuItem);
		}

		return handled;
	}

	/**
	 * Sets up layout, theme, action bar, context menu and background, restores saved state, then
	 * picks the playlist source. An expandable playlist is loaded later by the manager; otherwise
	 * it is built at once from the resource arrays and shown.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.audio_list);
		
		// A value already set is kept, so the theme lookup runs only while themeId is -1.
		if (themeId == -1) {
			themeId = ActionBarHelper.getThemeId(this);
		}

		ActionBar bar = getSupportActionBar();
        if (bar != null) {
            ActionBarHelper.setupActionBar(bar, false, homeAsUpHelper.shouldUseHomeAsUp(this, "list"));
        	ActionBarHelper.applyTheme(this, bar, themeId);
        }
		
        ListView list = getListView();
		registerForContextMenu(list);

		backgroundImage = (ImageView)findViewById(R.id.background_image);
		if (backgroundImage != null) {
			ImageLoader.loadImage(backgroundImage,
					getResources(), R.drawable.podcast12531_background_image);
		}
		View v = findViewById(R.id.background_frosting);
		if (v != null) {
			v.setBackgroundColor(2134061875);
		}
		
		// Notes whether a track info item was restored, which changes the maximum age passed to
		// loadPlaylist.
		boolean gotTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			trackInfoItem = (AudioItem)savedInstanceState.getParcelable(GET_TRACK_INFO);
			if (trackInfoItem != null) {
				gotTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshProgressPending = savedInstanceState.getBoolean(START_REFRESH_ON_READY);
			refreshActionNeeded = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
		}
	
		needsListRefresh = false;
		
	    // A manager job already running is not started again; its result reaches the manager
	    // receiver registered in onStart.
	    if (!Podcast12531_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast12531_track_types, R.array.Podcast12531_track_files);
			if (playlistExpandable) {
				refreshActionNeeded = true;
				// The maximum age is one day on a plain start and 0 while track info was being
				// shown or fetched.
				loadPlaylist(((!showingTrackInfo) && (!gotTrackInfo)) ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				playlist = new PlaylistExpander(this).setName("Podcast12531/podcast_playlist_477679_495624_12531").setTracks(this, R.array.Podcast12531_track_files, R.array.Podcast12531_track_titles, R.array.Podcast12531_track_descriptions, R.array.Podcast12531_track_types).setExpandMode(ExpandMode.MANUAL).setShuffleMode(getShuffleMode()).setRepeatMode(RepeatMode.OFF).setDetailActivity("com.stream.alquran.Podcast12531_Episode").build();
				refreshListAdapter(list);
			}
        } else {
        	if (savedInstanceState == null) {
    			// The flags are recomputed only on a fresh start; on recreation the restored
    			// values stand.
    			refreshActionNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast12531_track_types, R.array.Podcast12531_track_files);
        	}
			// Shows the spinner again for an expansion still in progress.
			if (Podcast12531_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}
	    
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
    	
		ActivityHooks.onCreate(this, (LinearLayout)findViewById(R.id.contentLayout));
		ThemeHelper.apply(this);

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
        	// Rotation of the default display at creation time.
        	displayRotation = display.getRotation();
        }
	}

	/**
	 * Builds the context menu for the pressed row, each entry with the row position as item id and
	 * the action as group id. Without a valid playlist index nothing is added, and without the
	 * cache only share and info are. Remote tracks not yet in the cache get download, cancel,
	 * stream, pause, stop and rewind by cache state and service state; local or cached tracks get
	 * play, pause, stop, rewind and delete by playlist state.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		boolean isCurrent = false;

		super.onCreateContextMenu(menu, view, menuInfo);

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		int openedPosition = info.position + listOffset;
		AudioItem track = null;
		
		if ((playlist != null) && (playlist.isValidIndex(openedPosition))) {
    		track = playlist.getItem(openedPosition);
			
			if (track != null) {
				menu.setHeaderTitle(track.getTitle());
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			if (audioCache != null) {
				if ((track != null) && (track.isRemote()) && (!track.isLocal())
						&& (!audioCache.isLoaded(track.getUri()))) {
					if (showDownloadActions) {
						boolean canDownload = false;
						if (audioCache != null) {
							// Download is offered unless the item is queued, downloading,
							// downloaded or playing; download-and-play is also left out while it
							// streams.
							CacheState cacheState = audioCache.loadItem(track.getUri());
							canDownload = (cacheState != CacheState.QUEUED) && (cacheState != CacheState.DOWNLOADING)
									&& (cacheState != CacheState.DOWNLOADED) && (cacheState != CacheState.PLAYING);
						}
						if (canDownload) {
							if (audioCache.loadItem(track.getUri()) != CacheState.STREAMING) {
								menu.add(11 /*DOWNLOAD_AND_PLAY_GROUP*/, info.position, 0, R.string.audio_context_menu_download_and_play);
							}
							menu.add(12 /*DOWNLOAD_GROUP*/, info.position, 0, R.string.audio_context_menu_download);
						}
					}
					boolean canCancelDownload = ((audioCache != null) && (audioCache.loadItem(track.getUri()) == CacheState.DOWNLOADING));
					if (canCancelDownload) {
						menu.add(13 /*DOWNLOAD_CANCEL_GROUP*/, info.position, 0, R.string.audio_context_menu_cancel_download);
					}
					// Stream is offered unless the item is streaming, downloading, downloaded or
					// playing.
					boolean canStream = false;
					if (audioCache != null) {
						CacheState cacheState = audioCache.loadItem(track.getUri());
						canStream = (cacheState != CacheState.STREAMING) && (cacheState != CacheState.DOWNLOADING)
								&& (cacheState != CacheState.DOWNLOADED) && (cacheState != CacheState.PLAYING);
					}
					if (canStream) {
						menu.add(14 /*STREAM_GROUP*/, info.position, 0, R.string.audio_context_menu_stream);
					}
					// Current means the service plays this playlist and the row is its current
					// index; pause, stop and rewind for that row follow the service's own state.
					isCurrent = (((audioService != null) && (playlist.isSamePlaylist(audioService.getPlaylist()))) && (playlist.isCurrentIndex(openedPosition)));
					if (isCurrent && audioService.isPlaying()) {
						menu.add(16 /*PAUSE_GROUP*/, info.position, 0, R.string.audio_context_menu_pause);
					}
					if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(17 /*STOP_GROUP*/, info.position, 0, R.string.audio_context_menu_stop);
						if ((audioService != null) && (audioService.getPosition() > 0)) {
							menu.add(18 /*RESTART_GROUP*/, info.position, 0, R.string.audio_context_menu_rewind);
						}
					} else if (audioCache.getInt(track.getUri()) > 0) {
						menu.add(18 /*RESTART_GROUP*/, info.position, 0, R.string.audio_context_menu_rewind);
					}
				} else {
					isCurrent = (((audioService != null) && (playlist.isSamePlaylist(audioService.getPlaylist()))) && (playlist.isCurrentIndex(openedPosition)));
					// Here the playlist's state decides: play is hidden only for the current row
					// while Playing, pause shows for Playing or Preparing, and stop for any state
					// but Stopped.
					PlaybackState playbackState = playlist.getState();
					if ((!isCurrent) || (playbackState != PlaybackState.Playing)) {
						menu.add(15 /*PLAY_GROUP*/, info.position, 0, R.string.audio_context_menu_play);
					}
					if (isCurrent) {
						if ((playbackState == PlaybackState.Playing) || (playbackState == PlaybackState.Preparing)) {
    						menu.add(16 /*PAUSE_GROUP*/, info.position, 0, R.string.audio_context_menu_pause);
						}
						if (playbackState != PlaybackState.Stopped) {
							menu.add(17 /*STOP_GROUP*/, info.position, 0, R.string.audio_context_menu_stop);
    					}
						if ((audioService != null) && (audioService.getPosition() > 0)) {
							menu.add(18 /*RESTART_GROUP*/, info.position, 0, R.string.audio_context_menu_rewind);
						}
					} else {
						if (audioCache.getInt(track.getUri()) > 0) {
							menu.add(18 /*RESTART_GROUP*/, info.position, 0, R.string.audio_context_menu_rewind);
						}
					}
					
					// Delete is offered only for files the cache has loaded.
					if ((track != null) && (audioCache.isLoaded(track.getUri()))) {
						menu.add(19 /*DELETE_GROUP*/, info.position, 0, R.string.audio_context_menu_delete);
					}
				}
			}
			if (allowShareAction) {
				menu.add(4 /*SHARE_GROUP*/, info.position, 0, R.string.audio_context_menu_share);
			}
			menu.add(6 /*INFO_GROUP*/, info.position, 0, R.string.audio_context_menu_get_track_info);
		}
	}
	

	/**
	 * Dialog 2 keeps its inflated view in trackInfoView, which onPrepareDialog fills and
	 * onSaveInstanceState reads the scroll offset from. Dialog 3 is an indeterminate progress
	 * dialog whose cancel listener is given this activity.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dlg;
		
		switch (id) {
            case 0 /*ABOUT_DIALOG*/: {
                dlg = AboutDialog.createAboutDialog(Podcast12531.this);
            	break;
            }
            case 2 /*TRACK_INFO_DIALOG*/: {
            	LayoutInflater factory = LayoutInflater.from(this);
            	trackInfoView = factory.inflate(R.layout.audio_track_info, null);
            	dlg = new AlertDialog.Builder(Podcast12531.this)
    					.setTitle(R.string.track_info_dialog_title)
    					.setView(trackInfoView)
    					.setPositiveButton(android.R.string.ok,
    							new OkFlagListener2(this))
    					.setOnCancelListener(
    							new CancelFlagListener2(this))
  	 			       .create();
            	break;
            }
            case 3 /*GET_TRACK_INFO_DIALOG*/: {
    			ProgressDialog pdlg = new ProgressDialog(this);
    			dlg = pdlg;
    			pdlg.setMessage(getString(R.string.getting_track_info));
    			pdlg.setIndeterminate(true);
    			pdlg.setOnCancelListener(
    					new CancelFetchListener2(this));
            	break;
            }
			default: {
				dlg = super.onCreateDialog(id);
				break;
			}
		}

		return dlg;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		
		// The share action provider is set up only when shareEnabled; otherwise the item is
		// removed.
		if (shareEnabled) {
			MenuItem mi = menu.findItem(R.id.share);
			if (mi != null) {
				ShareActionProvider provider = (ShareActionProvider)mi.getActionProvider();
				if (provider != null) {
					provider.setShareHistoryFileName("share_history.xml");
					provider.setShareIntent(buildShareIntent());
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		ActionBarHelper.addCommonItems(inflater, menu, true);
		// Keeps the refresh item only when needed and applies a spinner request that came in
		// before the menu existed; otherwise refreshMenuItem is nulled so spinner calls only set
		// the pending flag.
		if (refreshActionNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshProgressPending) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Cancels any track info task and drops the service, track info and background image
	 * references.
	 */
	@Override
	protected void onDestroy() {
		ActivityHooks.onDestroy(this);
		
		super.onDestroy();
		
		AudioService stopService = audioService;
		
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
	 * Opens the episode screen for the tapped position. The intent carries only the index, so the
	 * playlist is published through the manager's static current playlist first; CLEAR_TOP closes
	 * anything above an episode screen already in the task.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		int trackPosition = position + listOffset;
		if (trackPosition >= 0) {
			Intent startIntent = new Intent(Podcast12531.this, Podcast12531_Episode.class);
			startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startIntent.putExtra("TRACK_INDEX", trackPosition);
			Podcast12531_PlaylistManager.setCurrentPlaylist(playlist);
			ActivityHooks.launch(this, new ActivityStarter(this, startIntent));
		}
		super.onListItemClick(l, v, position, id);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		
		switch (item.getItemId()) {
            case R.id.stop: {
            	if (audioService != null) {
            		Intent stopIntent = new Intent(audioService.getStopAction(), null, Podcast12531.this, audioService.getClass());
            		startService(stopIntent);
            	}
            	handled = true;
            	break;
            }
            case R.id.preferences: {
            	handled = true;
            	startActivity(new Intent(Podcast12531.this, com.stream.alquran.PodcastPreferences.class));
            	break;
            }
            // Saves the scroll position first so the list can return to it when the expanded
            // playlist is shown.
            case R.id.refresh: {
            	handled = true;
            	saveListPosition();
            	expandPlaylist();
            	break;
            }
			case R.id.share: {
				handled = true;
				Intent shareIntent = buildShareIntent();
				startActivity(shareIntent);
				break;
            }
			case R.id.shuffle_mode_on: {
				ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
				break;
			}
			case R.id.shuffle_mode_off: {
				ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
				break;
			}
			// Repeat changes need a playlist; without one the item stays unhandled and falls
			// through below.
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
				break;
            }
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
            }
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
            }
			// Handled in every case; a toast tells the user when the service is not on this
			// playlist or there is no current index.
			case R.id.goto_current_track: {
				if ((playlist != null) && (audioService != null)) {
					boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					int index = playlist.getCurrentIndex();
					if (isPlayingThisPlaylist && (index != -1)) {
						Intent intent = new Intent(Podcast12531.this, Podcast12531_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", index);
						Podcast12531_PlaylistManager.setCurrentPlaylist(playlist);
						startActivity(intent);
					} else {
						Toast.makeText(Podcast12531.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(Podcast12531.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
            	handled = true;
				break;
            }
		}
		
		// Items not handled above go to ActionBarHelper first, then to the superclass.
		if (!handled) {
			handled = ActionBarHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
		}
		
		return handled;
	}

	@Override
	protected void onPause() {
		ActivityHooks.onPause(this);
		super.onPause();
		// Saves the scroll position each time the activity leaves the foreground.
		saveListPosition();
		retainingConfig = false;
	}

	/**
	 * Dialog 2 gets the title, or a no-title text, and shows artist, album, year, stream info and
	 * description each with its heading and separator only when non-empty, hiding all three views
	 * otherwise. Dialog 3 starts the fetch that fills these fields.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case /*TRACK_INFO_DIALOG*/ 2: {
				if (showingTrackInfo) {
					if (trackInfoView != null) {
						TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
						if (titleText != null) {
							if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
								titleText.setText(trackInfoTitle);
							} else {
								titleText.setText(getString(R.string.track_has_no_title));
							}
						}
						
						View headingLabel = trackInfoView.findViewById(R.id.artist_heading);
						View headingSeparator = trackInfoView.findViewById(R.id.artist_line);
						TextView headingText = (TextView)trackInfoView.findViewById(R.id.artist_text);
						if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
							if (headingLabel != null) { headingLabel.setVisibility(View.VISIBLE); }
							if (headingSeparator != null) { headingSeparator.setVisibility(View.VISIBLE); }
							if (headingText != null) {
								headingText.setText(trackInfoArtist);
								headingText.setVisibility(View.VISIBLE);
							}
						} else {
							if (headingLabel != null) { headingLabel.setVisibility(View.GONE); }
							if (headingSeparator != null) { headingSeparator.setVisibility(View.GONE); }
							if (headingText != null) { headingText.setVisibility(View.GONE); }
						}
						
						headingLabel = trackInfoView.findViewById(R.id.album_heading);
						headingSeparator = trackInfoView.findViewById(R.id.album_line);
						headingText = (TextView)trackInfoView.findViewById(R.id.album_text);
						if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
							if (headingLabel != null) { headingLabel.setVisibility(View.VISIBLE); }
							if (headingSeparator != null) { headingSeparator.setVisibility(View.VISIBLE); }
							if (headingText != null) {
								headingText.setText(trackInfoAlbum);
								headingText.setVisibility(View.VISIBLE);
							}
						} else {
							if (headingLabel != null) { headingLabel.setVisibility(View.GONE); }
							if (headingSeparator != null) { headingSeparator.setVisibility(View.GONE); }
							if (headingText != null) { headingText.setVisibility(View.GONE); }
						}

						headingLabel = trackInfoView.findViewById(R.id.year_heading);
						headingSeparator = trackInfoView.findViewById(R.id.year_line);
						headingText = (TextView)trackInfoView.findViewById(R.id.year_text);
						if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
							if (headingLabel != null) { headingLabel.setVisibility(View.VISIBLE); }
							if (headingSeparator != null) { headingSeparator.setVisibility(View.VISIBLE); }
							if (headingText != null) {
								headingText.setText(trackInfoYear);
								headingText.setVisibility(View.VISIBLE);
							}
						} else {
							if (headingLabel != null) { headingLabel.setVisibility(View.GONE); }
							if (headingSeparator != null) { headingSeparator.setVisibility(View.GONE); }
							if (headingText != null) { headingText.setVisibility(View.GONE); }
						}

						headingLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
						headingSeparator = trackInfoView.findViewById(R.id.shoutcast_line);
						headingText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
						if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
							if (headingLabel != null) { headingLabel.setVisibility(View.VISIBLE); }
							if (headingSeparator != null) { headingSeparator.setVisibility(View.VISIBLE); }
							if (headingText != null) {
								headingText.setText(trackInfoShoutcast);
								headingText.setVisibility(View.VISIBLE);
							}
						} else {
							if (headingLabel != null) { headingLabel.setVisibility(View.GONE); }
							if (headingSeparator != null) { headingSeparator.setVisibility(View.GONE); }
							if (headingText != null) { headingText.setVisibility(View.GONE); }
						}
						
						headingLabel = trackInfoView.findViewById(R.id.description_heading);
						headingSeparator = trackInfoView.findViewById(R.id.description_line);
						headingText = (TextView)trackInfoView.findViewById(R.id.description_text);
						if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
							if (headingLabel != null) { headingLabel.setVisibility(View.VISIBLE); }
							if (headingSeparator != null) { headingSeparator.setVisibility(View.VISIBLE); }
							if (headingText != null) {
								headingText.setText(trackInfoDescription);
								headingText.setVisibility(View.VISIBLE);
								
								final ScrollView scrollview = ((ScrollView)trackInfoView.findViewById(R.id.scrollview));
								if (scrollview != null) {
									// Posted so the restored scroll offset is applied after the
									// dialog has laid out the description.
									scrollview.post(new ScrollRestoreRunnable2(this, scrollview));
								}
							}
						} else {
							if (headingLabel != null) { headingLabel.setVisibility(View.GONE); }
							if (headingSeparator != null) { headingSeparator.setVisibility(View.GONE); }
							if (headingText != null) { headingText.setVisibility(View.GONE); }
						}
					}
				}
				break;
			}
			case 3 /*GET_TRACK_INFO_DIALOG*/: {
				AudioItem track = trackInfoItem;
				if (track != null) {
					// Live streams go to a ProgressTask with the Shoutcast callback, assets to
					// MetadataLoadTask on an asset file descriptor, and any other URI to
					// MetadataLoader; each task is stored in currentTask so onDestroy can cancel
					// it.
					if (track.getSource().isLiveStream()) {
						trackInfoItem = track;
						ShoutcastMetadataCallback2 callback = new ShoutcastMetadataCallback2(this, track);
						ProgressTask task = new ProgressTask(callback);
						currentTask = task;
						task.execute(track.getUri());
					} else {
						trackInfoItem = track;
						StreamMetadataCallback callback = new StreamMetadataCallback(this, track);
						boolean fromAsset = track.isAsset();
						if (fromAsset) {
							MetadataLoadTask task = new MetadataLoadTask(callback);
							currentTask = task;
							try {
								String filename = track.getUri();
								String audioFolder = (playlist != null) ? playlist.getFolder() : null;
								// A non-empty playlist folder prefixes the asset name. Example:
								// folder "audio" and URI "a.mp3" open "audio/a.mp3".
								if ((audioFolder != null) && (!"".equals(audioFolder))) {
									filename = audioFolder + "/" + filename;
								}
								AssetFileDescriptor afd = getAssets().openFd(filename);
								task.execute(afd);
							} catch (IOException ioe) {
								// An asset that cannot be opened drops the task and the item and
								// posts a task that shows plain track info instead.
								ioe.printStackTrace();
								currentTask = null;
								trackInfoItem = null;
								if (handler != null) {
									handler.post(new PlainTrackInfoTask2(this, track));
								}
							}
						} else {
							MetadataLoader task = new MetadataLoader(callback);
							currentTask = task;
							task.execute(track.getUri());
						}
					}
				} else {
					// There is no item to describe, so an error toast is posted.
					if (handler != null) {
						handler.post(new TrackInfoErrorToast2(this));
					}
				}
				break;
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
        // The go-to-current-track item shows only when the service plays this playlist and that
        // playlist has a current index.
        MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
        if (gotoItem != null) {
        	if ((playlist != null) && (audioService != null)) {
        		boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        		int index = playlist.getCurrentIndex();
        		gotoItem.setVisible(isPlayingThisPlaylist && (index != -1));
        	} else {
    			gotoItem.setVisible(false);
        	}
        }
        
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// On return to this screen an expandable playlist follows the manager's last status:
		// EXPANDED expands again, SAVED reloads the saved file if it is under a day old, and any
		// other status does nothing.
		if (playlistExpandable) {
			ActivityHooks.onRestart();
			PlaylistStatus status = Podcast12531_PlaylistManager.readStatus(this);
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
		
		// Held until onResume, where it is applied to the list.
		savedListState = savedInstanceState.getParcelable("listState");
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		if (savedListState != null) {
			getListView().onRestoreInstanceState(savedListState);
			savedListState = null;
		}
		
		ActivityHooks.onResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Also kept in savedListState, the list view's own scroll state.
		savedListState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", savedListState);

		if (trackInfoItem != null) {
			outState.putParcelable(GET_TRACK_INFO, trackInfoItem);
		}
		
		outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
		
		// The dialog scroll offset is saved only while track info is shown; onCreate reads 0 when
		// it is absent.
		if (showingTrackInfo && (trackInfoView != null)) {
			View wrapper = trackInfoView.findViewById(R.id.scrollview);
			if (wrapper != null) {
				trackInfoScrollY = wrapper.getScrollY();
				outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		
		outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
		
		outState.putBoolean(START_REFRESH_ON_READY, refreshProgressPending);
		outState.putBoolean(NEED_REFRESH_ACTION, refreshActionNeeded);
		outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(STATUS_TEXT, statusText);
	}

	/**
	 * Binds the audio service and the audio cache service and registers the four receivers. Each
	 * receiver is created and registered only while its field is null, and onStop unregisters and
	 * nulls them, so a start-stop cycle never registers one twice.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		
		ActivityHooks.onStart(this);
		
		ActionBarHelper.updateActionBar(getSupportActionBar(), themeId);

		// The play mode preference is read again on every start.
		sourceType = PodcastPreferences.getPlayMode(Podcast12531.this);

    	bindAudioService();
    	if (!audioCacheBound && !audioCacheBinding) {
            audioCacheBinding = true;
	    	Intent bindIntent = new Intent("com.stream.alquran.AudioCache.action.START", null, this, AudioCacheService.class);
	    	bindService(bindIntent, audioCacheConnection, BIND_AUTO_CREATE);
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
			audioCacheReceiver = new Podcast12531$AudioCacheServiceReceiver(this);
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
			audioServiceReceiver = new Podcast12531$AudioServiceReceiver(this);
	    	if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
	    	}
        }
		
        if (ringtoneReceiver == null) {
        	IntentFilter filter = new IntentFilter("com.stream.alquran.SetRingtoneService.RINGTONE_SET");
        	filter.addAction("com.stream.alquran.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
        	ringtoneReceiver = new Podcast12531$SetRingtoneReceiver(this);
	    	if (ringtoneReceiver != null) {
	    		registerReceiver(ringtoneReceiver, filter);
	    	}
        }

        if (playlistManagerReceiver == null) {
        	IntentFilter filter = new IntentFilter("com.stream.alquran.Podcast12531.PlaylistManager.broadcast.PLAYLIST_LOADED");
        	filter.addAction("com.stream.alquran.Podcast12531.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        	filter.addAction("com.stream.alquran.Podcast12531.PlaylistManager.broadcast.PLAYLIST_SAVED");
        	filter.addAction("com.stream.alquran.Podcast12531.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        	filter.addAction("com.stream.alquran.Podcast12531.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
        	playlistManagerReceiver = new Podcast12531$PlaylistManagerReceiver(this);
	    	if (playlistManagerReceiver != null) {
	    		registerReceiver(playlistManagerReceiver, filter);
	    	}
        }
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving, cancels the cache load
	 * task, unbinds both services and unregisters every receiver. The adapter's status source is
	 * cleared because the cache binding behind it is released here. Cached views are dropped and
	 * the spinner hidden; onStart rebuilds the bindings and receivers.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		
		if (playlistExpandable && !Podcast12531_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		
		if (cacheLoadTask != null) {
			cacheLoadTask.cancel(true);
			cacheLoadTask = null;
		}
		
		// The bound flags are reset together with the connecting flags so the next onStart can
		// bind again.
		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceConnecting = false;
		}
		PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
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

		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

    	trackTitleView = null;
    	progressBar = null;

    	hideRefreshProgress();
		
		ActivityHooks.onStop(this);

	}

	@Override
	protected void onUserLeaveHint() {
		AudioService stopService = audioService;
	}	

}
