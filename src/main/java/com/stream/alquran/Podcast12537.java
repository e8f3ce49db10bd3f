/*
 * Shows a podcast track list, drives playback through a bound audio service and manages downloads
 * through a bound audio cache service. onStart binds both services and registers four broadcast
 * receivers, which call back into package-private fields and static helpers here; onStop saves the
 * playlist, unbinds the services and unregisters the receivers. The playlist is either built
 * straight from resource arrays or, when expandable, comes from a playlist manager service that
 * loads a saved JSON copy or expands the tracks and reports back by broadcast. Tapping a row opens
 * an episode screen, and long-pressing offers actions that depend on cache and playback state.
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

public class Podcast12537 extends SherlockListActivity implements View.OnClickListener {


	/**
	 * Posts the reset and error runnables from onPrepareDialog onto the main thread after a
	 * track-info fetch fails to start.
	 */
	private final Handler handler = new Handler();



	/**
	 * The playlist shown in the list. The playlist manager receiver replaces it and the other
	 * receivers read it, so it stays null until loading or building finishes.
	 */
	Playlist playlist;
	/**
	 * Filled in through serviceConnection. It is null until the service is bound and again after
	 * onDestroy, which is why every use checks it.
	 */
	AudioService audioService;
	AudioCacheService audioCacheService;
	/**
	 * serviceBinding blocks a second bindService while one is already pending; onStop resets both
	 * flags after unbinding.
	 */
	boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * The same pair of flags for the cache service, set in onStart and reset in onStop.
	 */
	boolean cacheServiceBound;
	private boolean cacheServiceBinding;

	private Podcast12537$AudioCacheServiceReceiver audioCacheReceiver;
	private Podcast12537$AudioServiceReceiver audioServiceReceiver;

	/**
	 * When true, updateListView plays track 0 once, provided the service is stopped or is paused
	 * on another playlist. onCreate sets it to false.
	 */
	boolean selectionPending;
	/**
	 * True when the track resources need expanding. It chooses between the playlist manager path
	 * and building the playlist directly, and it is kept across recreation.
	 */
	private boolean playlistExpandable;
	
	PlaylistLoadTask playlistLoadTask;
	
	/**
	 * Keeps the refresh item in the options menu; it is set for expandable playlists.
	 */
	private boolean refreshNeeded;
	/**
	 * Records a spinner request made before the refresh menu item existed, so onCreateOptionsMenu
	 * can apply it later. It is saved across recreation.
	 */
	private boolean progressPending;
	
	/**
	 * Present only while refreshNeeded keeps the item in the menu; it is null otherwise.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * The track-info dialog state. onSaveInstanceState saves these fields and onCreate restores
	 * them, so onPrepareDialog can fill the dialog again after recreation.
	 */
	boolean showingTrackInfo;
	private boolean retainingInstance;
	AudioItem trackInfoItem;
	private View trackInfoView;
	/**
	 * Holds the running metadata task so that cancelling the dialog or onDestroy can cancel it.
	 */
	Loadable trackInfoTask;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	private Podcast12537$SetRingtoneReceiver ringtoneReceiver;
	private Podcast12537$PlaylistManagerReceiver playlistManagerReceiver;

	private static final int DIALOG_ABOUT = 0;
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_FETCHING_TRACK_INFO = 3;

	private String statusText;
	private Parcelable listState;

	private ServiceConnection serviceConnection = new Podcast12537ServiceConnection(this);
	/**
	 * Each connection and runnable is given this activity and writes back into its package-private
	 * fields.
	 */
	private ServiceConnection cacheServiceConnection = new Podcast12537CacheServiceConnection(this);
	private RepeatingTask callbackHandler = new RepeatingTask(new PlaybackCallback(this));
	Runnable progressRunnable = new Podcast12537ProgressRunnable(this);

	/**
	 * These flags gate the ringtone, notification, alarm and share handlers in
	 * onContextItemSelected. shareEnabled also gates the share menu entry, and
	 * shareProviderEnabled decides whether the options menu keeps a share action provider.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareProviderEnabled = false;



	private PlayMode playbackSource = PlayMode.STREAM;

	TextView currentTimeView;
	private TextView titleView;
	
	SeekBar positionSeekBar;
	
	private ImageView backgroundImage;

	private static HomeAsUpHelper themeHelper = new HomeAsUpHelper();
	/**
	 * -1 means the theme has not been read yet. onCreate fills it in from ActionBarHelper.
	 */
	int themeIndex = -1;
	/**
	 * Created once and reused by setRepeatMode, so repeated taps change the text of one toast
	 * instead of creating a new toast each time.
	 */
	private Toast toast = null;

	boolean unusedFlag = false;

	/**
	 * Static, so it applies to every instance. It gates the download entries in the context menu.
	 */
	static boolean downloadMenuEnabled = true;

	// Offset added to list positions to get playlist indexes
	private int listOffset;

	CacheManager playlistListener;


	/**
	 * Builds a line for a track. It starts with the title, adds whichever of album, artist and
	 * formatted date are present in parentheses, separated by commas, then adds the URI. Without a
	 * title it uses only the URI. For example, title T with artist A and no album or year gives "T
	 * (A) uri". The result is always wrapped in the listening_to string, even for a null item.
	 */
	private String describeTrack(AudioItem item) {
		String description = "";
		if (item != null) {
			String s = item.getTitle();
			if (s != null && s.length() > 0) {
				String album = item.getAlbum();
				String artist = item.getArtist();
				String year = item.getYear();
				boolean gotAlbum = album != null && album.length() > 0;
				boolean gotArtist = artist != null && artist.length() > 0;
				boolean gotYear = year != null && year.length() > 0;
				if (gotAlbum || gotArtist || gotYear) {
					s += " (";
					if (gotAlbum) {
						s += album;
						if (gotArtist) {
							s += ", " + artist;
						}
						if (gotYear) {
							// The year string is parsed by DateParser and shown as a date with an
							// abbreviated month.
							s += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), 
									DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE);
						}
					} else if (gotArtist) {
						s += artist;
						if (gotYear) {
							s += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), 
									DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE);
						}
					} else if (gotYear) {
						s += DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), 
								DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE);
					}
					s += ")";
				}
				if (s.length() > 0) {
					s += " ";
				}
				s += item.getUri();
				description = s;
			} else {
				String filename = item.getUri();
				if (filename != null && filename.length() > 0) {
					description = item.getUri();
				}
			}
		}
		return getString(R.string.listening_to, description);
	}

	/**
	 * Needs mounted external storage, a valid index, a track that is not a live stream and, for
	 * the ringtone type only, phone hardware. If all hold, it hands the item, folder and type to
	 * SetRingtoneService. Each failed check shows a toast instead.
	 */
	private void setAsRingtone(int index, int type) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			AudioItem item = null;
			if (playlist != null) {
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}

				if (item != null) {
					if (item.getSource().isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
					} else {
						boolean phoneAvailable = true;

						TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
						// PHONE_TYPE_NONE means there is no telephony radio; notification and
						// alarm sounds are still allowed on such devices.
						if (manager != null && manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
							phoneAvailable = false;
						}

						if (! phoneAvailable && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.stream.alquran.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.stream.alquran.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
							intent.putExtra("com.stream.alquran.SetRingtoneService.RINGTONE_TYPE", type);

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
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Asks the playlist manager to load the saved JSON playlist with freshnessThreshold as its
	 * maximum age in ms. The reply comes as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which
	 * leads to expandPlaylist. Callers pass one day (24*60*60*1000 = 86,400,000 ms), or 0 when
	 * onCreate restores a track-info dialog.
	 */
	private void loadPlaylist(long freshnessThreshold) {
		Intent intent = new Intent("com.stream.alquran.Podcast12537.PlaylistManager.action.LOAD", null, this, Podcast12537_PlaylistManager.class);
		intent.putExtra("com.stream.alquran.PlaylistManager.extra.FILENAME", "Podcast12537_playlist.json");
		intent.putExtra("com.stream.alquran.PlaylistManager.extra.MAX_AGE_MILLISECS", freshnessThreshold);

		startService(intent);
	}

	/**
	 * Creates the adapter on the first call; later calls only swap in the current playlist and
	 * cache service. It then restores the saved scroll position and handles a pending selection.
	 * It is called from onCreate, from the failure path of expandPlaylist, and through
	 * showPlaylist from the playlist manager receiver.
	 */
	private void updateListView(ListView listView) {
		if (listView != null) {
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist, this.audioCacheService, R.layout.podcast_list_row_podcast12537));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
					if (audioCacheService != null) {
						adapter.setStatusSource(audioCacheService);
					}
				}
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				// These are the values written by saveListPosition: the first visible row and its
				// pixel offset. The defaults 0 and 0 put the list at its top.
				int index = prefs.getInt(LIST_INDEX_KEY, 0);
				int top = prefs.getInt(LIST_TOP_KEY, 0);
				getListView().setSelectionFromTop(index, top);
			}

			if (selectionPending && playlist != null && audioService != null) {
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || 
						(audioService.isPaused() && ! isCurrentPlaylist)) {
					playTrack(0);
				}
				// Cleared only after playlist and service were both available, so a pending
				// selection waits for a later call that can act on it.
				selectionPending = false;
			}
		}
	}

	/**
	 * A static bridge that lets the receivers reach the private updateListView.
	 */
	static void showPlaylist(Podcast12537 activity, ListView listView) {
		activity.updateListView(listView);
	}

	/**
	 * Applies the mode to the service and the playlist and stores its name under REPEAT_MODE. The
	 * repeat indicator in onClick reads that name back to choose the next mode. A toast appears
	 * only for a non-empty message; the menu items pass null and show none.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String toastMsg) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(repeatMode);
		}
		SharedPreferences prefs = getSharedPreferences("com.stream.alquran.SoundBoardActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("REPEAT_MODE", repeatMode.name());
				ed.commit();
			}
		}
		if (toastMsg != null && toastMsg.length() > 0 && toastMsg != null && toastMsg.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(toastMsg);
				toast.show();
			}
		}
	}

	/**
	 * Keeps the text in statusText so onSaveInstanceState can save it. The view is looked up
	 * lazily because playTrack and onStop set titleView to null.
	 */
	private void setStatusText(String text) {
		this.statusText = text;
		if (this.titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (this.titleView != null) {
			titleView.setText(text);
		}
	}

	/**
	 * True only with a bound cache service, a non-empty URI and an existing file at the cache path
	 * for that URI.
	 */
	static boolean isDownloaded(Podcast12537 activity, String uri) {
		return activity.audioCacheService != null && uri != null && uri.length() > 0 &&
				new File(activity.audioCacheService.getFilePath(uri)).exists();
	}

	/**
	 * Sets the playlist's current index, points the service at this playlist, activates it and
	 * sends its play action with the track index. Nothing happens without a bound audio service or
	 * when the adapter has no item at that position.
	 */
	final void playTrack(int index) {

		if (playlist != null) {

			playlist.setCurrentIndex(index);
		}
		AudioItem item = (AudioItem)getListAdapter().getItem(index);
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.refresh();
				audioService.setActive(true);

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.stream.alquran.extra.TRACK_INDEX", index);
				if (audioCacheService != null) {
					// Only a stored position of 0 or more is sent as SEEK_TO. GROUP_REWIND stores
					// 0, so the next play starts from the beginning.
					int position = audioCacheService.getInt(item.getUri());
					if (position >= 0) {
						intent.putExtra("com.stream.alquran.extra.SEEK_TO", position);
					}
				}

				startService(intent);

				// Cleared so that setStatusText looks the view up again.
				titleView = null;

				// Binds only when not yet bound. serviceBinding is set first so that
				// bindAudioService does not bind a second time while this bind is pending.
				if (! serviceBound) {
					serviceBinding = true;
					bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
				}
			}
		}
	}

	// Hands the new playlist to the service, keeping the service's current track and repeat mode
	static void syncServicePlaylist(Podcast12537 activity, Playlist newPlaylist) {
		if (activity.audioService != null && newPlaylist != null) {
			Playlist oldPlaylist = activity.audioService.getPlaylist();
			if (oldPlaylist != null) {
				// If the service's playlist is the same as the activity's playlist (sameAs), no
				// track position needs carrying over. Otherwise the old playlist must be the same
				// playlist as the new one (isSamePlaylist), or the service is left unchanged.
				if (! oldPlaylist.sameAs(activity.playlist)) {
					if (! oldPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The old index is kept when it still points at the service's current item.
					// Otherwise the item is searched for in the new playlist, first by equality
					// and then by URI. For example, a stale index 3 whose item moved to 5 is found
					// at 5.
					int index = oldPlaylist.getCurrentIndex();
					if (index == -1 || 
							! AudioItem.isSame(oldPlaylist.getItem(index), activity.audioService.getCurrentItem())) {
						AudioItem oldItem = activity.audioService.getCurrentItem();
						if (oldItem != null) {
							index = newPlaylist.indexOf(oldItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(oldItem.getUri());
							}
						} else {
							index = -1;
						}
					}
					// When the item is not found, index stays -1 and the new playlist keeps its
					// own current index.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The repeat mode follows the service whenever the service had a playlist,
				// including the sameAs case.
				newPlaylist.setRepeatMode(activity.audioService.getRepeatMode());
			}
			activity.audioService.setPlaylist(newPlaylist);
			activity.audioService.refresh();
		}
	}

	/**
	 * Maps a RingtoneManager type to its display string for toasts. Any other type throws
	 * IllegalArgumentException, so callers pass only the three constants.
	 */
	private String ringtoneTypeName(int type) {
		String name = "";
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			name = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			name = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			name = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}

	private int lastRotation = -1;

	/**
	 * Builds a playlist descriptor with repeat off and the activity's shuffle mode, and publishes
	 * it through the manager's static current-playlist slot. It then asks the manager to fill it
	 * from the four track resource arrays and to save it to the JSON file. The result arrives as
	 * PLAYLIST_EXPANDED or ERROR, either of which hides the spinner shown here.
	 */
	final void expandPlaylist() {
		Intent intent = new Intent("com.stream.alquran.Podcast12537.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast12537_PlaylistManager.class);

		// This local shadows the field; the field changes only when the manager's broadcast comes
		// back.
		Playlist playlist = new PlaylistExpander(this).
				setName("Podcast12537/podcast_playlist_477679_495624_12537").
				setExpandMode(ExpandMode.MANUAL).
				setShuffleMode(getShuffleMode()).
				setRepeatMode(RepeatMode.OFF).
				setDetailActivity("com.stream.alquran.Podcast12537_Episode").
				build();

		if (playlist != null) {
			Podcast12537_PlaylistManager.setCurrentPlaylist(playlist);

			intent.putExtra("com.stream.alquran.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast12537_track_files);
			intent.putExtra("com.stream.alquran.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast12537_track_titles);
			intent.putExtra("com.stream.alquran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast12537_track_descriptions);
			intent.putExtra("com.stream.alquran.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast12537_track_types);


			intent.putExtra("com.stream.alquran.PlaylistManager.extra.FILENAME", "Podcast12537_playlist.json");
			intent.putExtra("com.stream.alquran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

			startService(intent);
			showRefreshProgress();
		} else {
			// If build returns null, the list is refreshed with whatever playlist is already held.
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			updateListView(getListView());
		}
	}

	/**
	 * Every playlist built in this class or installed by the receiver takes its shuffle mode from
	 * here; as written it returns SEQUENTIAL.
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

	private static final String LIST_INDEX_KEY = "listIndex";
	private static final String LIST_TOP_KEY = "listTop";

	/**
	 * Stores the first visible row and its top offset for updateListView, together with the
	 * playlist's state name and current index. With no child views the offset is 0. It is called
	 * from onPause and before a refresh.
	 */
	private void saveListPosition() {
		int index = getListView().getFirstVisiblePosition();
		View v = getListView().getChildAt(0);
		int top = (v == null ? 0 : v.getTop());

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putInt(LIST_INDEX_KEY, index);
				ed.putInt(LIST_TOP_KEY, top);
				if (playlist != null) {
					ed.putString("playerState", playlist.getState().name());
					ed.putInt("currentTrack", playlist.getCurrentIndex());
				}
				ed.commit();
			}
		}
	}

	/**
	 * Finds the time view lazily and caches it; nothing happens if the layout has no such view.
	 */
	static void setCurrentTimeText(Podcast12537 activity, String text) {
		if (activity.currentTimeView == null) {
			activity.currentTimeView = (TextView)activity.findViewById(R.id.time_current);
		}
		if (activity.currentTimeView != null) {
			activity.currentTimeView.setText(text);
		}
	}

	static void showStatusText(Podcast12537 activity, String text) {
		activity.setStatusText(text);
	}

	static String formatTime(int position) {
		return TimeFormatter.formatMillis(position);
	}

	/**
	 * True when the service is bound and holds the same playlist as the one shown, whether or not
	 * it is playing. Receivers and prev/next use it to choose between commanding the service and
	 * moving the local selection.
	 */
	final boolean isCurrentPlaylistPlaying() {
		return audioService != null && 
				playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Picks the share text in order of preference. While the service is active, it uses the
	 * service's now-playing text, skipping the no_track placeholder, plus the current URI.
	 * Otherwise it describes the playlist's current track. It falls back to the app title. The
	 * result is a plain-text ACTION_SEND intent.
	 */
	private Intent buildShareIntent() {
		String title = "";
		if (audioService != null && audioService.isActive()) {
			
			String s = audioService.getNowPlayingText();
			
			if (s != null && s.length() > 0 && !s.equals(getString(R.string.no_track))) {
				title = getString(R.string.listening_to, s);
			}
			AudioItem item = audioService.getCurrentItem();
			if (item != null) {
				if (title.length() > 0) {
					title += " ";
				}
				title += item.getUri();
			}
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			title = describeTrack(playlist.getCurrentItem());
		}
		if (title.length() == 0) {
			title = getString(R.string.listening_to, ActionBarHelper.getTitle(this, themeIndex));
		}
	
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, title);
	
		return intent;
	}

	/**
	 * Replaces the refresh item with an indeterminate progress view. If the menu is not built yet,
	 * progressPending makes onCreateOptionsMenu apply it later.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	/**
	 * Clears progressPending even when there is no menu item, so a stale request is not applied
	 * later.
	 */
	final void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		progressPending = false;
	}

	/**
	 * Static so the cache receiver can start it. The task is kept so onStop can cancel it.
	 */
	static void startPlaylistLoadTask(Podcast12537 activity) {
		activity.playlistLoadTask = new PlaylistLoadTask(activity);
		if (activity.playlistLoadTask != null) {
			activity.playlistLoadTask.execute();
		}
	}

	/**
	 * The intent carries only the file name, so the playlist is published through the manager's
	 * static slot first. PLAYLIST_SAVED comes back when the save is done.
	 */
	final void savePlaylist() {
		Intent intent = new Intent("com.stream.alquran.Podcast12537.PlaylistManager.action.SAVE", null, this, Podcast12537_PlaylistManager.class);
		intent.putExtra("com.stream.alquran.PlaylistManager.extra.FILENAME", "Podcast12537_playlist.json");
		Podcast12537_PlaylistManager.setCurrentPlaylist(this.playlist);
		startService(intent);
	}
	
	/**
	 * Binds with a START action, so no playback begins. The two flags prevent duplicate binds from
	 * onStart and from the cache receiver's autoplay.
	 */
	final void bindAudioService() {
		if (! serviceBound && ! serviceBinding) {
			serviceBinding = true;

			Intent intent = new Intent("com.stream.alquran.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.stream.alquran.extra.PLAYER_TYPE", 2);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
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
	 * Handles the on-screen controls. Play sends the playlist's current index, or 0 without a
	 * playlist. Pause and stop go straight to the service. Prev and next command the service only
	 * when it holds this playlist; otherwise they move the local selection and redraw the list.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(this.playlist);
					audioService.refresh();

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.stream.alquran.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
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
				ShuffleMode newShuffleMode = getShuffleMode() == ShuffleMode.SEQUENTIAL ? ShuffleMode.SHUFFLE : ShuffleMode.SEQUENTIAL;
				String toastMsg = newShuffleMode == ShuffleMode.SHUFFLE ? 
						getString(R.string.audio_shuffle_is_on) :
							getString(R.string.audio_shuffle_is_off);
			} else if (id == R.id.indicator_repeat_box) {
				// The repeat indicator cycles from the stored mode: OFF to ONE_TRACK, ONE_TRACK to
				// ALL_TRACKS, ALL_TRACKS to OFF. With nothing stored it starts from OFF; a stored
				// name that is not a constant makes valueOf throw.
				RepeatMode repeatMode = RepeatMode.valueOf(getSharedPreferences("com.stream.alquran.SoundBoardActivity", Context.MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()));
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
	 * The item id is the adapter position stored by onCreateContextMenu, and listOffset is added
	 * to it to get the playlist index. The group id chooses the action. Id -1 and unknown groups
	 * go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean handled = false;
		int index = item.getItemId();
		if (index != -1) {
			handled = true;

			index += listOffset;

			int group = item.getGroupId();
			if (group == GROUP_SET_AS_RINGTONE) {
				if (ringtoneEnabled) {
					setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
				}
			} else if (group == GROUP_SET_AS_NOTIFICATION) {
				if (notificationEnabled) {
					setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
				}
			} else if (group == GROUP_SET_AS_ALARM) {
				if (alarmEnabled) {
					setAsRingtone(index, RingtoneManager.TYPE_ALARM);
				}
			} else if (group == GROUP_SHARE) {
				if (shareEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(index);
						if (selectedItem != null) {
							String title = describeTrack(selectedItem);
							if (title.length() == 0) {
								title = getString(R.string.listening_to, ActionBarHelper.getTitle(this, themeIndex));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, title);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
					}
				}
			}	else if (group == GROUP_TRACK_INFO) {
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(index);
					if (selectedItem != null) {
						selectedItem.getSource().isLiveStream();
						// onPrepareDialog reads trackInfoItem and starts the fetch when the
						// progress dialog is shown.
						trackInfoItem = selectedItem;
						showDialog(DIALOG_FETCHING_TRACK_INFO);
					}
				}
			}	else if (group == GROUP_DOWNLOAD_AND_PLAY) {
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(index);
					if (selectedItem != null) {
						if (selectedItem.isRemote()) {
							if (!selectedItem.getSource().isLiveStream()) {
								// With the cache service bound, download is called directly.
								// Otherwise a DOWNLOAD intent with AUTOPLAY true starts the
								// service, and the cache receiver plays the track when DOWNLOADED
								// or ALREADY_IN_CACHE arrives.
								if (audioCacheService != null) {
									audioCacheService.download(selectedItem.getUri(), false, true);
								} else {
									Intent intent = new Intent("com.stream.alquran.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.stream.alquran.extra.FROM_URI", selectedItem.getUri());
									intent.putExtra("com.stream.alquran.extra.AUTOPLAY", true);

									startService(intent);
								}
							}
						}
					}
				}
			}	else if (group == GROUP_DOWNLOAD) {
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(index);
					if (selectedItem != null) {
						if (selectedItem.isRemote()) {
							if (!selectedItem.getSource().isLiveStream()) {
								// The same as download-and-play, except that AUTOPLAY is false, so
								// the cache receiver does not start playback when the download
								// finishes.
								if (audioCacheService != null) {
									audioCacheService.download(selectedItem.getUri(), false, false);
								} else {
									Intent intent = new Intent("com.stream.alquran.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.stream.alquran.extra.FROM_URI", selectedItem.getUri());
									intent.putExtra("com.stream.alquran.extra.AUTOPLAY", false);

									startService(intent);
								}
							}
						}
					}
				}
			} else if (group == GROUP_CANCEL_DOWNLOAD) {
				if (playlist != null && audioCacheService != null) {
					AudioItem selectedItem = playlist.getItem(index);
					if (selectedItem != null) {
						audioCacheService.cancelDownload(selectedItem.getUri());
					}
				}
			} else if (group == GROUP_STREAM) {
				
				// Streaming means playing the track through the service; onCreateContextMenu
				// decides from the cache state when this entry is offered.
				playTrack(index);
			} else if (group == GROUP_DELETE) {
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(index);
					if (selectedItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteFile(selectedItem.getUri());
						} else {
							Intent intent = new Intent("com.stream.alquran.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.stream.alquran.extra.FROM_URI", selectedItem.getUri());

							startService(intent);
						}
					}
				}
			} else if (group == GROUP_PLAY) {
				playTrack(index);
			}	else if (group == GROUP_PAUSE) {
				// Pause and stop act only when the row is the current track of the service's
				// playlist, and only when that playlist is this one.
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.refresh();
						audioService.setActive(true);
						Intent stateIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(stateIntent);
					}
				}	
			}	else if (group == GROUP_STOP) {
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.refresh();
						audioService.setActive(true);
						Intent stateIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stateIntent);
					}
				}	
			} else if (group == GROUP_REWIND) {
				// On the current track, rewind seeks the service to 0. For any track it stores a
				// resume position of 0, which playTrack later sends as SEEK_TO. It redraws the
				// list only when something changed, which needs either the current track or a
				// bound cache service.
				if (audioService != null && playlist != null) {
					boolean notifyDataSetChanged = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.refresh();
						audioService.setActive(true);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.putInt(playlist.getUri(index), 0);
						}
						notifyDataSetChanged = true;
					} else if (audioCacheService != null) {
						audioCacheService.putInt(playlist.getUri(index), 0);
						notifyDataSetChanged = true;
					}
					if (notifyDataSetChanged) {
						BaseAdapter adapter = (BaseAdapter)getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			} else {
				handled = false;
			}
		}
		if (! handled) {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	/**
	 * Sets up the themed action bar, the list with its context menu, and the background. It
	 * restores dialog and refresh state from savedInstanceState and then obtains the playlist.
	 * When no manager job is running, an expandable playlist is loaded through the manager and a
	 * non-expandable one is built straight from the track arrays. When a job is running, that
	 * job's broadcast delivers the playlist.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.audio_list);

		if (themeIndex == -1) {
			themeIndex = ActionBarHelper.getThemeId(this);
		}

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ActionBarHelper.setupActionBar(actionBar, false, themeHelper.shouldUseHomeAsUp(this, "list"));
			
			ActionBarHelper.applyTheme(this, actionBar, themeIndex);
		}

		ListView listView = getListView();
		registerForContextMenu(listView);

		backgroundImage = (ImageView)findViewById(R.id.background_image);
		if (backgroundImage != null) {
			ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.podcast12537_background_image);
		}
		View backgroundFrosting = findViewById(R.id.background_frosting);
		if (backgroundFrosting != null) {
			backgroundFrosting.setBackgroundColor(0x7F333333);
		}

		boolean showingTrackInfo = false;

		if (savedInstanceState != null) {
			// The local flag also becomes true while a track-info fetch was in progress, and that
			// flag sets the load age used below.
			showingTrackInfo = this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				showingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");

			if (statusText != null) {
				setStatusText(statusText);
			}

			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		this.selectionPending = false;


		if (! Podcast12537_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast12537_track_types, R.array.Podcast12537_track_files);

			if (playlistExpandable) {
				refreshNeeded = true;
				// The maximum age is one day, 86,400,000 ms. It is 0 when a track-info dialog or
				// fetch is being restored.
				loadPlaylist((!this.showingTrackInfo && !showingTrackInfo) ? 24 * 60 * 60 * 1000L : 0L);
			} else {
				playlist = new PlaylistExpander(this).
						setName("Podcast12537/podcast_playlist_477679_495624_12537").
						setTracks(this, R.array.Podcast12537_track_files, R.array.Podcast12537_track_titles, R.array.Podcast12537_track_descriptions, R.array.Podcast12537_track_types).
						setExpandMode(ExpandMode.MANUAL).
						setShuffleMode(getShuffleMode()).
						setRepeatMode(RepeatMode.OFF).
						setDetailActivity("com.stream.alquran.Podcast12537_Episode").
						build();

				updateListView(listView);
			}
		} else {
			// On a fresh start while a job is running, no saved state holds expandability, so it
			// is computed again.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast12537_track_types, R.array.Podcast12537_track_files);
				refreshNeeded = playlistExpandable;
			}

			if (Podcast12537_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		LinearLayout rootLayout = (LinearLayout)findViewById(R.id.contentLayout);
		ActivityHooks.onCreate(this, rootLayout);
		ThemeHelper.apply(this);
		
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			this.lastRotation = display.getRotation();
		}
	}

	/**
	 * Context menu group ids. onContextItemSelected dispatches on them, and each entry's item id
	 * carries the adapter position.
	 */
	private static final int GROUP_SET_AS_RINGTONE = 1;
	private static final int GROUP_SET_AS_NOTIFICATION = 2;
	private static final int GROUP_SET_AS_ALARM = 3;
	private static final int GROUP_SHARE = 4;
	private static final int GROUP_TRACK_INFO = 6;
	private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int GROUP_DOWNLOAD = 12;
	private static final int GROUP_CANCEL_DOWNLOAD = 13;
	private static final int GROUP_STREAM = 14;
	private static final int GROUP_PLAY = 15;
	private static final int GROUP_PAUSE = 16;
	private static final int GROUP_STOP = 17;
	private static final int GROUP_REWIND = 18;
	private static final int GROUP_DELETE = 19;

	/**
	 * Builds the long-press menu for a row with a valid index. Remote tracks that are not cached
	 * get download, cancel, stream, pause, stop and rewind entries chosen by cache and service
	 * state. Other tracks get play, pause, stop and rewind entries chosen by the playlist's
	 * playback state, plus delete when cached. These entries need a bound cache service; share and
	 * track info do not.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;

		int index = listOffset + info.position;
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.getTitle());
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (audioCacheService != null) {
				if (item != null && item.isRemote() && !item.isLocal() && !audioCacheService.isLoaded(item.getUri())) {
					if (downloadMenuEnabled) {
						String urlString = item.getUri();

						boolean allowDownload = false;
						if (audioCacheService != null) {
							CacheState downloadState = audioCacheService.loadItem(urlString);
							// Download is offered only when the item is not queued, downloading,
							// downloaded or playing.
							allowDownload = 
									downloadState != CacheState.QUEUED &&
									downloadState != CacheState.DOWNLOADING &&
									downloadState != CacheState.DOWNLOADED &&
									downloadState != CacheState.PLAYING;
						}
						if (allowDownload) {
							// Download-and-play is also hidden while the item is streaming.
							if (audioCacheService.loadItem(item.getUri()) != CacheState.STREAMING) {
								menu.add(GROUP_DOWNLOAD_AND_PLAY, info.position, 0, R.string.audio_context_menu_download_and_play);
							}
							menu.add(GROUP_DOWNLOAD, info.position, 0, R.string.audio_context_menu_download);
						}
					}

					String urlString = item.getUri();
					boolean allowCancel = false;
					if (audioCacheService != null) {
						CacheState downloadState = audioCacheService.loadItem(urlString);
						if (downloadState == CacheState.DOWNLOADING) {
							allowCancel = true;
						}
					}
					if (allowCancel) {
						menu.add(GROUP_CANCEL_DOWNLOAD, info.position, 0, R.string.audio_context_menu_cancel_download);
					}

					String streamUrl = item.getUri();
					boolean allowStream = false;
					if (audioCacheService != null) {
						CacheState streamState = audioCacheService.loadItem(streamUrl);
						// Stream is offered unless the item is already streaming, downloading,
						// downloaded or playing.
						allowStream = 
								streamState != CacheState.STREAMING &&
								streamState != CacheState.DOWNLOADING &&
								streamState != CacheState.DOWNLOADED &&
								streamState != CacheState.PLAYING;
					}
					if (allowStream) {
						menu.add(GROUP_STREAM, info.position, 0, R.string.audio_context_menu_stream);
					}

					boolean currentTrackSelected = audioService != null &&
							playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(index);
					if (currentTrackSelected && audioService.isPlaying()) {
						menu.add(GROUP_PAUSE, info.position, 0, R.string.audio_context_menu_pause);
					}
					if (currentTrackSelected && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(GROUP_STOP, info.position, 0, R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(GROUP_REWIND, info.position, 0, R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getInt(item.getUri()) > 0) {
						menu.add(GROUP_REWIND, info.position, 0, R.string.audio_context_menu_rewind);
					}
				} else {
					boolean currentTrackSelected = audioService != null &&
							playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(index);
					PlaybackState state = playlist.getState();
					// Play is shown unless this row is the current track and the playlist is
					// playing.
					if (!currentTrackSelected || state != PlaybackState.Playing) {
						menu.add(GROUP_PLAY, info.position, 0, R.string.audio_context_menu_play);
					}
					if (currentTrackSelected) {
						// Pause is offered while the track is preparing as well as while it plays.
						if (state == PlaybackState.Playing || state == PlaybackState.Preparing) {
							menu.add(GROUP_PAUSE, info.position, 0, R.string.audio_context_menu_pause);
						}
						if (state != PlaybackState.Stopped) {
							menu.add(GROUP_STOP, info.position, 0, R.string.audio_context_menu_stop);
						}
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(GROUP_REWIND, info.position, 0, R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getInt(item.getUri()) > 0) {
						menu.add(GROUP_REWIND, info.position, 0, R.string.audio_context_menu_rewind);
					}
					if (item != null && audioCacheService.isLoaded(item.getUri())) {
						menu.add(GROUP_DELETE, info.position, 0, R.string.audio_context_menu_delete);
					}
				}
			}

			if (shareEnabled) {
				menu.add(GROUP_SHARE, info.position, 0, R.string.audio_context_menu_share);
			}
			menu.add(GROUP_TRACK_INFO, info.position, 0, R.string.audio_context_menu_get_track_info);
		}
	}

	/**
	 * Managed dialogs are created once for each id. onPrepareDialog fills in the content and
	 * starts the fetch each time a dialog is shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_ABOUT:
			dialog = AboutDialog.createAboutDialog(this);
			break;
		case DIALOG_TRACK_INFO:
			// Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read its
			// scroll offset.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

			dialog = new AlertDialog.Builder(this).
					setTitle(R.string.track_info_dialog_title).
					setView(trackInfoView).
					setPositiveButton(android.R.string.ok, new ResetFlagOnClickListener(this)).
					setOnCancelListener(new ResetFlagOnCancelListener(this)).
					create();
			break;
		case DIALOG_FETCHING_TRACK_INFO:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new CancelTaskOnCancelListener(this));
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * Inflates the list menu and keeps share only as an action provider when shareProviderEnabled
	 * is set. It adds the common items and keeps refresh only when refreshNeeded is set. A pending
	 * spinner request is applied here because the refresh item now exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();

		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		if (shareProviderEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				ShareActionProvider provider = (ShareActionProvider)item.getActionProvider();
				if (provider != null) {
					provider.setShareHistoryFileName("share_history.xml");
					provider.setShareIntent(buildShareIntent());
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		ActionBarHelper.addCommonItems(inflater, menu, true);

		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Cancels any track-info task and drops the references to the service and the background
	 * image. Unbinding happens earlier, in onStop.
	 */
	@Override
	protected void onDestroy() {
		ActivityHooks.onDestroy(this);
		super.onDestroy();
		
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
	 * Opens the episode screen for the tapped track. The index travels in the intent and the
	 * playlist goes through the manager's static slot. With CLEAR_TOP, an existing episode screen
	 * in the task is brought forward and the activities above it are removed.
	 */
	@Override
	protected void onListItemClick(ListView listView, View view, int position, long id) {
		int index = listOffset + position;
		if (index >= 0) {
			Intent intent = new Intent(this, Podcast12537_Episode.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("TRACK_INDEX", index);
			Podcast12537_PlaylistManager.setCurrentPlaylist(playlist);
			ActivityHooks.launch(this, new ActivityStarter(this, intent));
		}
		super.onListItemClick(listView, view, position, id);
	}

	/**
	 * Ids not handled here go to ActionBarHelper's common items, then to the superclass. The repeat
	 * items count as unhandled when there is no playlist.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			break;
		
		case R.id.preferences:
			startActivity(new Intent(this, PodcastPreferences.class));
			break;
		// The scroll position is saved first, so updateListView can restore it when the expanded
		// playlist arrives.
		case R.id.refresh:
			saveListPosition();
			expandPlaylist();
			break;
			
		case R.id.share:
			startActivity(buildShareIntent());
			break;
		case R.id.shuffle_mode_on: {
			ShuffleMode newShuffleMode = ShuffleMode.SHUFFLE;
			handled = false;
			break;
		}
		case R.id.shuffle_mode_off: {
			ShuffleMode newShuffleMode = ShuffleMode.SEQUENTIAL;
			handled = false;
			break;
		}
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
			} else {
				handled = false;
			}
			break;

		case R.id.goto_current_track:
			// Works only when the service holds this playlist and it has a current track;
			// onPrepareOptionsMenu uses the same test to hide the item.
			if (playlist != null && audioService != null) {
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int index = playlist.getCurrentIndex();
				if (isCurrentPlaylist && index != -1) {

					Intent intent = new Intent(this, Podcast12537_Episode.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("TRACK_INDEX", index);
					Podcast12537_PlaylistManager.setCurrentPlaylist(playlist);
					startActivity(intent);
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			break;
		default:
			handled = false;
			break;
		}
		if (! handled) {
			handled = ActionBarHelper.handleMenuItem(this, item);
			if (! handled) {
				handled = super.onOptionsItemSelected(item);
			}
		}
		return handled;
	}

	/**
	 * Saves the list position on every pause for updateListView. retainingInstance is reset here;
	 * onRetainNonConfigurationInstance sets it.
	 */
	@Override
	protected void onPause() {
		ActivityHooks.onPause(this);
		super.onPause();
		saveListPosition();
		retainingInstance = false;
	}

	/**
	 * For the track-info dialog, fills each field and shows its heading and divider only when the
	 * value is non-empty; an empty title shows a placeholder. For the fetching dialog, starts the
	 * metadata fetch that matches the item's kind.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView text = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (text != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							text.setText(trackInfoTitle);
						} else {
							text.setText(getString(R.string.track_has_no_title));
						}
					}
					View headingView = trackInfoView.findViewById(R.id.artist_heading);
					View lineView = trackInfoView.findViewById(R.id.artist_line);

					TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (artistText != null) {
							artistText.setVisibility(View.GONE);
						}
					}
					headingView = trackInfoView.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (albumText != null) {
							albumText.setVisibility(View.GONE);
						}
					}
					headingView = trackInfoView.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (yearText != null) {
							yearText.setVisibility(View.GONE);
						}
					}
					headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (shoutcastText != null) {
							shoutcastText.setVisibility(View.GONE);
						}
					}
					headingView = trackInfoView.findViewById(R.id.description_heading);
					lineView = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);

							ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted so the saved description scroll offset is applied after
								// the scroll view has laid out its new text.
								scrollView.post(new ScrollToPositionRunnable(this, scrollView));
							}
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
			}
		} else if (id == DIALOG_FETCHING_TRACK_INFO) {
			AudioItem item = trackInfoItem;

			if (item != null) {
				// A live stream is queried through ProgressTask with its URI. An asset goes
				// through MetadataLoadTask on an asset file descriptor. Any other item goes
				// through MetadataLoader with its URI.
				if (item.getSource().isLiveStream()) {
					this.trackInfoItem = item;
					FetchTrackInfoCallback callback = new FetchTrackInfoCallback(this, item);
					ProgressTask task = new ProgressTask(callback);
					trackInfoTask = task;
					task.execute(item.getUri());
				} else {
					this.trackInfoItem = item;
					TrackInfoCallback callback = new TrackInfoCallback(this, item);
					if (item.isAsset()) {
						MetadataLoadTask task = new MetadataLoadTask(callback);
						trackInfoTask = task;
						try {
							String filename = item.getUri();
							String folder = playlist != null ? playlist.getFolder() : null;
							// Asset paths get the playlist folder as a prefix when it is set; for
							// example, folder a and file b.mp3 give a/b.mp3.
							if (folder != null && ! "".equals(folder)) {
								filename = folder + "/" + filename;
							}
							task.execute(getAssets().openFd(filename));
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;

							if (handler != null) {
								handler.post(new PlaybackResetRunnable(this, item));
							}
						}
					} else {
						MetadataLoader task = new MetadataLoader(callback);
						trackInfoTask = task;
						task.execute(item.getUri());
					}
				}
			} else {
				// With no item to fetch, an error runnable is posted instead.
				if (handler != null) {
					handler.post(new TrackInfoErrorRunnable(this));
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Shows "go to current track" only when the service holds this playlist and a current
		// index is set.
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null) {
			if (playlist != null && audioService != null) {
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int index = playlist.getCurrentIndex();

				item.setVisible(isCurrentPlaylist && index != -1);
			} else {
				item.setVisible(false);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * For expandable playlists, checks the manager's last status. EXPANDED starts a fresh expand,
	 * SAVED starts a load with a one-day age limit, and any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			ActivityHooks.onRestart();
			PlaylistStatus status = Podcast12537_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000L);
			}
		}
	}

	/**
	 * The list state waits until onResume, which applies it and then clears it.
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
		retainingInstance = true;
		return super.onRetainNonConfigurationInstance();
	}

	/**
	 * Saves the list scroll state, the pending track-info item, the dialog texts and scroll
	 * offset, the refresh flags and the status text. onCreate reads them back, except listState,
	 * which onRestoreInstanceState handles.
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
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Reads the play mode, binds both services and registers the four receivers. The null checks
	 * register each receiver at most once until onStop clears it.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		ActivityHooks.onStart(this);

		ActionBarHelper.updateActionBar(getSupportActionBar(), themeIndex);

		playbackSource = PodcastPreferences.getPlayMode(this);
		
		bindAudioService();
		if (! cacheServiceBound && ! cacheServiceBinding) {
			cacheServiceBinding = true;
			bindService(new Intent("com.stream.alquran.AudioCache.action.START", null, this, AudioCacheService.class), 
					cacheServiceConnection, Context.BIND_AUTO_CREATE);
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
			audioCacheReceiver = new Podcast12537$AudioCacheServiceReceiver(this);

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
			audioServiceReceiver = new Podcast12537$AudioServiceReceiver(this);

			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {

			IntentFilter filter = new IntentFilter("com.stream.alquran.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.stream.alquran.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new Podcast12537$SetRingtoneReceiver(this);

			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {

			IntentFilter filter = new IntentFilter("com.stream.alquran.Podcast12537.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.stream.alquran.Podcast12537.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.stream.alquran.Podcast12537.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.stream.alquran.Podcast12537.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.stream.alquran.Podcast12537.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Podcast12537$PlaylistManagerReceiver(this);

			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}

		}
	}


	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * load task, unbinds both services and unregisters every receiver, so no broadcast reaches a
	 * stopped activity. Views whose references are cleared here are looked up again on next use.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable) {
			if (! Podcast12537_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (playlistLoadTask != null) {
			playlistLoadTask.cancel(true);
			playlistLoadTask = null;
		}
		
		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		// The adapter stops using the cache service before that service is unbound.
		PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
		if (adapter != null) {
			adapter.setStatusSource(null);
		}

		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
			cacheServiceBinding = false;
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

		titleView = null;
		
		positionSeekBar = null;
		
		// Also clears progressPending, so a spinner request made before the stop is not applied on
		// the next menu build.
		hideRefreshProgress();

		ActivityHooks.onStop(this);
	}

	@Override
	protected void onUserLeaveHint() {
	}

}
