/*
 * Runs the episode list screen for one podcast and ties it to three services: an audio playback
 * service, an audio cache service, and a playlist manager service that loads, expands and saves
 * the playlist as a JSON file. Depending on whether the track resources can be expanded, onCreate
 * either builds the playlist straight from resource arrays or asks the manager to load it. onStart
 * binds both services and registers four broadcast receivers, and onStop reverses each of those
 * steps and saves an expandable playlist. The package-private fields (playlist, audioService,
 * audioCacheService, seekBar, the trackInfo values) are shared with the connection, receiver,
 * listener and callback objects built with this activity. The list's context menu, the options
 * menu and button clicks all turn user choices into service intents or direct calls on the bound
 * services.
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
import android.content.SharedPreferences.Editor;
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
 * List activity for one podcast's episodes, acting as click listener for the player buttons (play,
 * pause, stop, prev, next, shuffle and repeat boxes) in its layout.
 */
public class Podcast12533 extends SherlockListActivity implements View.OnClickListener {
	private ImageView backgroundImage;
	/**
	 * Bound playback service; null until a connection delivers it, and set back to null in
	 * onDestroy, so callers here check it before use.
	 */
	AudioService audioService;
	private Podcast12533$AudioServiceReceiver audioServiceReceiver;
	AudioCacheService audioCacheService;
	private Podcast12533$AudioCacheServiceReceiver audioCacheReceiver;
	private Podcast12533$SetRingtoneReceiver ringtoneReceiver;
	private Podcast12533$PlaylistManagerReceiver playlistManagerReceiver;
	private PlayMode playMode = PlayMode.STREAM;
	CacheRefreshTask9 cacheRefreshTask;
	/**
	 * Set once the cache service connection is up; cleared in onStop after unbinding.
	 */
	boolean cacheBound;
	/**
	 * True between bindService and the connection callback, so onStart does not start a second
	 * bind for the cache service.
	 */
	private boolean cacheBinding;
	/**
	 * Decides in onCreateOptionsMenu whether the refresh action is kept; kept across restarts
	 * through the saved state.
	 */
	private boolean needRefreshAction;
	/**
	 * Set from Playlist.isExpandable in onCreate; gates loading in onCreate, re-expanding in
	 * onRestart and saving in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * ListView state taken from the saved bundle; onResume applies it once and then clears it.
	 */
	private Parcelable listState;
	/**
	 * Together with serviceBinding, stops bindAudioService and playTrack from binding to the audio
	 * service more than once.
	 */
	boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean canSetRingtone = false;
	private boolean canSetNotification = false;
	private boolean canSetAlarm = false;
	/**
	 * Set when the system retains state for a configuration change, reset in onPause.
	 */
	private boolean retainingConfig;
	static boolean showDownloadItems = true;
	private boolean shareEnabled = true;
	private boolean shareActionEnabled = false;
	/**
	 * -1 means the theme has not been resolved yet; onCreate fills it from ActionBarHelper.
	 */
	int themeIndex = -1;
	Playlist playlist;
	CacheManager cacheManager;
	private String statusText;
	private TextView trackTitleText;
	SeekBar seekBar;
	TextView timeCurrentText;
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a refresh spinner that could not be shown because the refresh menu item did not
	 * exist yet; onCreateOptionsMenu applies it.
	 */
	private boolean showProgress;
	/**
	 * When set, bindListAdapter may start track 0 once the adapter is bound; it is cleared after
	 * one check.
	 */
	boolean pendingAutoPlay;
	/**
	 * True while the track info dialog is up; saved and restored so the dialog content survives
	 * recreation.
	 */
	boolean showingTrackInfo;
	/**
	 * Item whose metadata is being fetched; saved under GettingTrackInfo so a pending request
	 * survives recreation.
	 */
	AudioItem trackInfoItem;
	/**
	 * Running metadata task, cancelled in onDestroy.
	 */
	Loadable trackInfoTask;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	private View trackInfoView;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll of the description in the track info dialog, saved while the dialog shows.
	 */
	int trackInfoScrollY;
	/**
	 * Added to list positions to form playlist indices in the context menu handlers and the item
	 * click handler.
	 */
	private int listOffset;

	/**
	 * Context menu group IDs: each entry's group names the action and its item ID carries the list
	 * position.
	 */
	private static final int MENU_SET_RINGTONE = 1;
	private static final int MENU_SET_NOTIFICATION = 2;
	private static final int MENU_SET_ALARM = 3;
	private static final int MENU_SHARE = 4;
	private static final int MENU_TRACK_INFO = 6;
	private static final int MENU_DELETE_FILE = 19;
	private static final int MENU_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_DOWNLOAD = 12;
	private static final int MENU_CANCEL_DOWNLOAD = 13;
	private static final int MENU_STREAM = 14;
	private static final int MENU_PLAY = 15;
	private static final int MENU_PAUSE = 16;
	private static final int MENU_STOP = 17;
	private static final int MENU_REWIND = 18;
	/**
	 * Dialog IDs handled by onCreateDialog and onPrepareDialog.
	 */
	private static final int DIALOG_ABOUT = 0;
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	private static final String SHARE_HISTORY_FILE = "share_history.xml";

	private static HomeAsUpHelper homeAsUpHelper = new HomeAsUpHelper();

	/**
	 * Single reused toast, so rapid repeat toggles replace the text instead of queuing new toasts.
	 */
	private Toast toast = null;
	boolean shouldSetPlaylist = false;
	/**
	 * Created on the thread that builds the activity; onPrepareDialog posts fallback and error
	 * runnables to it.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation recorded at the end of onCreate; -1 until then.
	 */
	private int displayRotation = -1;

	private RepeatingTask updateTimer = new RepeatingTask(new PodcastTimerCallback(this));

	Runnable updateRunnable = new PodcastUpdateRunnable(this);

	/**
	 * Describe an audio item
	 */
	private String describeItem(AudioItem item) {
		// Empty description is used when the item is null or has neither title nor URI.
		String desc = "";
		if (item != null) {
			String title = item.getTitle();
			if (title != null && title.length() > 0) {
				String artist = item.getArtist();
				String album = item.getAlbum();
				String date = item.getDate();
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasDate = (date != null && date.length() > 0);

				// The parenthetical lists whichever of artist, album and date are present, in that
				// order and comma separated; the date string is parsed by DateParser and printed
				// as an abbreviated date.
				if (hasArtist || hasAlbum || hasDate) {
					title += " (";

					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", " + album;
						}
						if (hasDate) {
							title += ", " + DateUtils.formatDateTime(this, DateParser
									.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE
									| DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (hasAlbum) {
						title += album;
						if (hasDate) {
							title += ", " + DateUtils.formatDateTime(this, DateParser
									.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE
									| DateUtils.FORMAT_ABBREV_ALL);
						}
					} else { // hasDate
						title += DateUtils.formatDateTime(this, DateParser.parse(date)
								.getTime(), DateUtils.FORMAT_SHOW_DATE
								| DateUtils.FORMAT_ABBREV_ALL);
					}

					title += ")";
				}

				// Example: title "Ep 1", artist "A", no album or date, URI "u" gives "Ep 1 (A) u".
				desc = title;
				if (desc.length() > 0) {
					desc += " ";
				}

				desc += item.getUri();
			} else {
				String uri = item.getUri();
				if (uri != null && uri.length() > 0) {
					desc = item.getUri();
				}
			}
		}

		// Always wrapped in the listening_to format string, so the result is never empty even when
		// desc is.
		return getString(R.string.listening_to, desc);
	}

	/**
	 * Checks in turn for mounted external storage, a playlist, a valid index and a non-live item,
	 * each failure ending in a toast; the actual change is left to SetRingtoneService, whose
	 * RINGTONE_SET or ERROR broadcast reaches the receiver registered in onStart.
	 */
	private void setRingtone(int trackIndex, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(trackIndex) ? playlist
						.getItem(trackIndex) : null;
				if (item != null) {
					if (item.getSource().isLiveStream()) {
						Toast.makeText(
								this,
								getString(R.string.unable_to_set_live_stream,
										getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
					} else {
						TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
						// A missing TelephonyManager counts as a phone; only a reported
						// PHONE_TYPE_NONE marks the device as phoneless.
						boolean isPhone = !(telephonyManager != null
								&& telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);
						// Phoneless devices are refused only for the ringtone type; notification
						// and alarm sounds still go through.
						if (!isPhone && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.stream.alquran.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.stream.alquran.SetRingtoneService.AUDIO_FOLDER",
									playlist.getFolder());
							intent.putExtra("com.stream.alquran.SetRingtoneService.RINGTONE_TYPE",
									ringtoneType);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
						.show();
			}
		} else {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Starts the playlist manager's LOAD action for this podcast's JSON file; the result comes
	 * back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and maxAge is passed on as the
	 * MAX_AGE_MILLISECS extra.
	 */
	private void requestPlaylistLoad(long maxAge) {
		Intent intent = new Intent("com.stream.alquran.Podcast12533.PlaylistManager.action.LOAD", null, this,
				Podcast12533_PlaylistManager.class);
		intent.putExtra("com.stream.alquran.PlaylistManager.extra.FILENAME",
				"Podcast12533_playlist.json");
		intent.putExtra("com.stream.alquran.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Bind to list adapter
	 */
	void bindListAdapter(ListView listView) {
		// The first call creates the adapter with the current playlist and cache service; later
		// calls reuse it and only swap in the new playlist and, if bound, the cache service as
		// status source.
		if (listView != null) {
			if (getListAdapter() == null) {
				PlaylistAdapter adapter = new PlaylistAdapter(this, playlist,
						audioCacheService, R.layout.podcast_list_row_podcast12533);
				setListAdapter(adapter);
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
					if (audioCacheService != null) {
						adapter.setStatusSource(audioCacheService);
					}
				}
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				// Reads the position written by saveListPosition; with nothing saved the list
				// starts at the top (index 0, offset 0).
				int listIndex = prefs.getInt("listIndex", 0);
				int top = prefs.getInt("listTop", 0);
				getListView().setSelectionFromTop(listIndex, top);
			}

			// Auto-play starts track 0 only if the service is still preparing, or is paused on a
			// different playlist; the flag is cleared either way, so one request plays at most
			// once.
			if (pendingAutoPlay && playlist != null && audioService != null) {
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService
						.getPlaylist());
				if (audioService.isPreparing()
						|| (audioService.isPaused() && !isCurrentPlaylist)) {
					playTrack(0);
				}

				pendingAutoPlay = false;
			}
		}
	}

	/**
	 * Applies the mode to the service and the playlist, then stores its enum name in the
	 * SoundBoardActivity preferences, which the repeat box in onClick reads back to choose the
	 * next mode.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String info) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.setRepeatMode(repeatMode);
		}

		SharedPreferences settings = getSharedPreferences(
				"com.stream.alquran.SoundBoardActivity", 0);
		if (settings != null) {
			Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		// A null or empty info keeps the change silent, as the options menu paths do.
		if (info != null && info.length() > 0) {
			if (info != null && info.length() > 0) {
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}

				if (toast != null) {
					toast.setText(info);
					toast.show();
				}
			}
		}
	}

	/**
	 * The text is kept in statusText so it can be saved and restored across recreation.
	 */
	void setStatusText(String text) {
		statusText = text;
		// The view is looked up lazily because playTrack and onStop drop the cached reference.
		if (trackTitleText == null) {
			trackTitleText = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleText != null) {
			trackTitleText.setText(text);
		}
	}

	/**
	 * Check whether the cached file of an item exists
	 */
	final boolean isCachedFileAvailable(String uri) {
		// The null and empty checks short-circuit, so getFilePath is only reached with a usable
		// URI and a bound cache service.
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getFilePath(uri)).exists();
	}

	/**
	 * Play the track at the given position
	 */
	final void playTrack(int position) {
		// The current index is set before the service receives the playlist, so the service sees
		// the chosen track as current.
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		// The item comes from the adapter at this position; only if it exists and the service is
		// bound is a play intent sent.
		AudioItem item = (AudioItem) getListAdapter().getItem(position);
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.refresh();
			audioService.setActive(true);

			Intent intent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			intent.putExtra("com.stream.alquran.extra.TRACK_INDEX", position);

			if (audioCacheService != null) {
				// The cache service stores a resume position per URI; a negative value means none,
				// so SEEK_TO is only added for zero or more.
				int seekPosition = audioCacheService.getInt(item.getUri());
				if (seekPosition >= 0) {
					intent.putExtra("com.stream.alquran.extra.SEEK_TO", seekPosition);
				}
			}

			startService(intent);

			// Forces setStatusText to look up the title view again.
			trackTitleText = null;
			if (!serviceBound) {
				serviceBinding = true;
				// The same play intent doubles as the bind intent when the service is not bound
				// yet.
				bindService(intent, audioServiceConnection,
						Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Hand a new playlist to the audio service, keeping its current track
	 */
	final void updateServicePlaylist(Playlist newList) {
		// Nothing happens unless the service is bound and newList is non-null; with no old list in
		// the service, newList is handed over unchanged.
		if (audioService != null && newList != null) {
			Playlist oldList = audioService.getPlaylist();
			if (oldList != null) {
				// When the service holds a list other than this activity's playlist, newList
				// replaces it only if both are the same playlist; otherwise the service keeps
				// playing its own list.
				if (oldList.sameAs(playlist) == false) {
					if (!oldList.isSamePlaylist(newList)) {
						return;
					}

					// The old index is kept only if it still points at the service's current item;
					// otherwise the item is looked up in newList by identity and then by URI.
					int position = oldList.getCurrentIndex();
					if (position == -1
							|| !AudioItem.isSame(
									oldList.getItem(position),
									audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							position = newList.indexOf(currentItem);
							// Example: old index -1, current item not found by equality but its
							// URI sits at index 5 of newList, so newList's current index becomes
							// 5.
							if (position == -1) {
								position = newList.indexOfUri(currentItem.getUri());
							}
						} else {
							position = -1;
						}
					}

					// An index of -1 or out of range leaves newList's own current index alone.
					if (newList.isValidIndex(position)) {
						newList.setCurrentIndex(position);
					}
				}

				// The service's repeat mode is carried over onto newList even when no index
				// mapping took place.
				newList.setRepeatMode(audioService.getRepeatMode());
			}

			audioService.setPlaylist(newList);
			audioService.refresh();
		}
	}

	/**
	 * Maps the three RingtoneManager types to display names; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		String name = null;
		switch (ringtoneType) {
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
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return name;
	}

	/**
	 * Builds a trackless playlist template, hands it to the manager through the static
	 * setCurrentPlaylist, then starts EXPAND with the resource array IDs; the manager reads the
	 * playlist from that static slot, so it must be set before startService.
	 */
	final void expandPlaylist() {
		Intent expandIntent = new Intent("com.stream.alquran.Podcast12533.PlaylistManager.action.EXPAND", null,
				this.getApplicationContext(), Podcast12533_PlaylistManager.class);
		Playlist playlist = new PlaylistExpander(this)
		.setName("Podcast12533/podcast_playlist_477679_495624_12533")
		.setExpandMode(ExpandMode.MANUAL).setShuffleMode(getShuffleMode())
		.setRepeatMode(RepeatMode.OFF)
		.setDetailActivity("com.stream.alquran.Podcast12533_Episode").build();

		if (playlist != null) {
			Podcast12533_PlaylistManager.setCurrentPlaylist(playlist);
			expandIntent.putExtra("com.stream.alquran.PlaylistManager.extra.FILES_RES_ID",
					R.array.Podcast12533_track_files);
			expandIntent.putExtra("com.stream.alquran.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Podcast12533_track_titles);
			expandIntent.putExtra("com.stream.alquran.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Podcast12533_track_descriptions);
			expandIntent.putExtra("com.stream.alquran.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Podcast12533_track_types);
			expandIntent.putExtra("com.stream.alquran.PlaylistManager.extra.FILENAME",
					"Podcast12533_playlist.json");
			// Asks the manager to write the expanded result to the same JSON file that
			// requestPlaylistLoad reads.
			expandIntent.putExtra("com.stream.alquran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(expandIntent);

			// The spinner stays until hideRefreshProgress runs.
			showRefreshProgress();
		} else {
			Toast.makeText(this, R.string.unable_to_expand_playlist,
					Toast.LENGTH_LONG).show();

			// Fall back to the current playlist
			bindListAdapter(getListView());
		}
	}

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

	private void saveListPosition() {
		// Index of the first visible row plus its top pixel offset, which is negative when the row
		// is partly scrolled off; an empty list gives offset 0.
		int listIndex = getListView().getFirstVisiblePosition();
		View firstChild = getListView().getChildAt(0);
		int top = (firstChild == null ? 0 : firstChild.getTop());

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", listIndex);
				editor.putInt("listTop", top);

				// Playback state name and current track index are stored too, but only when a
				// playlist exists.
				if (playlist != null) {
					editor.putString("playerState", playlist.getState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}

				// commit writes synchronously, so the values are on disk before the activity goes
				// further.
				editor.commit();
			}
		}
	}

	/**
	 * True only when the service is bound and holds the same playlist as this screen; prev and
	 * next use it to choose between sending service actions and just moving the local cursor.
	 */
	final boolean isPlaylistActive() {
		return (audioService != null
				&& playlist != null && playlist.isSamePlaylist(audioService
						.getPlaylist()));
	}

	/**
	 * Create share intent
	 */
	private Intent createShareIntent() {
		String desc = "";

		// The service text is preferred when active, except for the no_track placeholder; the
		// current item's URI is appended after a space.
		if (audioService != null && audioService.isActive()) {
			String title = audioService.getNowPlayingText();
			if (title != null && title.length() > 0
					&& !title.equals(getString(R.string.no_track))) {
				desc = getString(R.string.listening_to, title);
			}

			AudioItem item = audioService.getCurrentItem();
			if (item != null) {
				if (desc.length() > 0) {
					desc += " ";
				}

				desc += item.getUri();
			}
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			desc = describeItem(playlist.getCurrentItem());
		}

		// Falls back to naming the activity title so the shared text is never empty.
		if (desc.length() == 0) {
			desc = getString(R.string.listening_to,
					ActionBarHelper.getTitle(this, themeIndex));
		}

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, desc);

		return intent;
	}

	/**
	 * If the refresh item exists the spinner replaces it now; otherwise showProgress is set so
	 * onCreateOptionsMenu shows it once the item exists.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			showProgress = false;
		} else {
			showProgress = true;
		}
	}

	/**
	 * Clears the pending flag too, so a later menu creation does not bring the spinner back.
	 */
	final void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}

		showProgress = false;
	}

	/**
	 * Save the playlist through the playlist manager
	 */
	final void savePlaylist() {
		// The intent carries only the file name; the playlist itself travels through the manager's
		// static slot, set just before the service starts.
		Intent intent = new Intent("com.stream.alquran.Podcast12533.PlaylistManager.action.SAVE", null, this,
				Podcast12533_PlaylistManager.class);
		intent.putExtra("com.stream.alquran.PlaylistManager.extra.FILENAME",
				"Podcast12533_playlist.json");
		Podcast12533_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Bind to audio service
	 */
	final void bindAudioService() {
		// serviceBinding stays true until the connection callback or onStop changes it, so
		// repeated onStart calls do not rebind.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.stream.alquran.audio.action.START", null, this,
					AudioService.class);
			// Passes the player-type extra, with the same value the play button sends.
			intent.putExtra("com.stream.alquran.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
	}

	/**
	 * Audio service connection
	 */
	private ServiceConnection audioServiceConnection = new PodcastAudioConnection(this);

	/**
	 * Audio cache connection
	 */
	private ServiceConnection audioCacheConnection = new PodcastCacheConnection6(this);

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// The hook runs before the default back handling finishes the activity.
		ActivityHooks.onBackPressed(this);

		super.onBackPressed();
	}

	/**
	 * Handle button clicks
	 */
	@Override
	public void onClick(View src) {
		// Every button branch needs a bound service except prev and next, which also work on the
		// local playlist.
		if (src != null) {
			switch (src.getId()) {
			case R.id.play:
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.refresh();

					Intent intent = new Intent(audioService.getPlayAction(), null,
							this, audioService.getClass());
					// The play intent uses the playlist's current index, or 0 without a playlist.
					intent.putExtra("com.stream.alquran.extra.TRACK_INDEX", playlist != null ? playlist
							.getCurrentIndex() : 0);
					intent.putExtra("com.stream.alquran.extra.PLAYER_TYPE", 2);
					startService(intent);
				}

				break;
			case R.id.pause:
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass()));
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this,
							audioService.getClass()));
				}
				break;
			case R.id.prev:
				// Previous
				if (isPlaylistActive()) {
					startService(new Intent(audioService.getPreviousAction(), null, this,
							audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.next:
				// Next
				if (isPlaylistActive()) {
					startService(new Intent(audioService.getNextAction(), null, this,
							audioService.getClass()));
				} else if (playlist != null) {
					// MANUAL advance mode marks this as a user step rather than an automatic one.
					playlist.moveToNext(AdvanceMode.MANUAL);
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.indicator_shuffle_box:
				if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
					ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
					getString(R.string.audio_shuffle_is_on);
				} else {
					ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
					getString(R.string.audio_shuffle_is_off);
				}

				break;
			case R.id.indicator_repeat_box:
				// Switch to the next repeat mode
				RepeatMode repeatMode = RepeatMode.valueOf(getSharedPreferences(
						"com.stream.alquran.SoundBoardActivity", 0).getString("REPEAT_MODE", RepeatMode.OFF.name()));
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast each
				// time; for example a stored ONE_TRACK becomes ALL_TRACKS with the
				// repeating_all_songs text.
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
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
			}
		}
	}

	/**
	 * Handle context menu item selections
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		// Entries are built in onCreateContextMenu with the list position as item ID and the
		// action as group ID, so the position plus listOffset gives the playlist index.
		boolean success;
		int trackIndex = item.getItemId();
		if (trackIndex != -1) {
			trackIndex += listOffset;
			switch (item.getGroupId()) {
			// The three sound actions act only when their can-set flag allows it.
			case MENU_SET_RINGTONE:
				if (canSetRingtone) {
					setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case MENU_SET_NOTIFICATION:
				if (canSetNotification) {
					setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case MENU_SET_ALARM:
				if (canSetAlarm) {
					setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			// Shares the selected item rather than the one now playing, with the same title
			// fallback as createShareIntent.
			case MENU_SHARE:
				if (shareEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							String desc = describeItem(audioItem);

							if (desc.length() == 0) {
								desc = getString(R.string.listening_to, ActionBarHelper.getTitle(this, themeIndex));
							}

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, desc);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}

					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}

				break;
			// The item is stored before showDialog because onPrepareDialog reads trackInfoItem to
			// start the metadata task.
			case MENU_TRACK_INFO:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						audioItem.getSource().isLiveStream();

						trackInfoItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			// Only remote, non-live items can be downloaded; with a bound cache service the call
			// is direct, otherwise a DOWNLOAD intent starts it with AUTOPLAY true.
			case MENU_DOWNLOAD_AND_PLAY:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null && audioItem.isRemote()
							&& !audioItem.getSource().isLiveStream()) {
						if (audioCacheService != null) {
							// The last argument matches the AUTOPLAY extra of the fallback intent,
							// true here and false for plain download.
							audioCacheService.download(audioItem.getUri(), false, true);
						} else {
							Intent intent = new Intent(
									"com.stream.alquran.AudioCache.action.DOWNLOAD", null,
									this.getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.stream.alquran.extra.FROM_URI",
									audioItem.getUri());
							intent.putExtra("com.stream.alquran.extra.AUTOPLAY", true);
							startService(intent);
						}
					}
				}

				break;
			case MENU_DOWNLOAD:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null && audioItem.isRemote()
							&& !audioItem.getSource().isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.getUri(), false, false);
						} else {
							Intent intent = new Intent(
									"com.stream.alquran.AudioCache.action.DOWNLOAD", null,
									this.getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.stream.alquran.extra.FROM_URI",
									audioItem.getUri());
							intent.putExtra("com.stream.alquran.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}

				break;
			// Cancelling needs the bound cache service; there is no intent fallback.
			case MENU_CANCEL_DOWNLOAD:
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.getUri());
					}
				}

				break;
			// Stream and play both go through playTrack.
			case MENU_STREAM:
				playTrack(trackIndex);
				break;
			case MENU_PLAY:
				playTrack(trackIndex);
				break;
			case MENU_PAUSE:
				// Pause and stop act only on the track the service is playing from this playlist;
				// refresh and setActive run before the intent is sent.
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(this.audioService
							.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
						audioService.refresh();
						audioService.setActive(true);
						startService(new Intent(audioService.getPauseAction(), null,
								this, audioService.getClass()));
					}
				}
				break;
			case MENU_STOP:
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(this.audioService
							.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
						audioService.refresh();
						audioService.setActive(true);
						startService(new Intent(audioService.getStopAction(), null,
								this, audioService.getClass()));
					}
				}
				break;
			case MENU_REWIND:
				// For the playing track the player seeks to 0 and the saved position is reset; for
				// any other track only the saved position is reset, which needs the cache service.
				if (audioService != null && playlist != null) {
					boolean rewound = false;
					boolean isCurrent = (playlist.isSamePlaylist(audioService
							.getPlaylist()) && playlist.isCurrentIndex(trackIndex));
					if (isCurrent) {
						audioService.refresh();
						audioService.setActive(true);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.putInt(playlist.getUri(trackIndex), 0);
						}

						rewound = true;
					} else if (audioCacheService != null) {
						audioCacheService.putInt(playlist.getUri(trackIndex), 0);
						rewound = true;
					}

					// The list is redrawn only if something was rewound, so resume markers update.
					if (rewound) {
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}

				break;
			// Deletes the cached copy, directly through the bound cache service or through a
			// DELETE intent.
			case MENU_DELETE_FILE:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteFile(audioItem.getUri());
						} else {
							Intent intent = new Intent("com.stream.alquran.AudioCache.action.DELETE", null,
									this.getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.stream.alquran.extra.FROM_URI",
									audioItem.getUri());
							startService(intent);
						}
					}
				}

				break;
			// Unknown groups return the superclass result at once instead of reporting success.
			default:
				return super.onContextItemSelected(item);
			}

			success = true;
		} else {
			success = super.onContextItemSelected(item);
		}

		return success;
	}

	/**
	 * Load xml layout and set up main action bar
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Sets up theme, action bar, context menu and background, restores dialog and refresh
		// state, then either builds the playlist or waits for the manager before finishing with
		// volume, hooks, theme and rotation.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);

		if (themeIndex == -1) {
			themeIndex = ActionBarHelper.getThemeId(this);
		}

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ActionBarHelper.setupActionBar(actionBar,
					false, homeAsUpHelper.shouldUseHomeAsUp(this, "list"));
			ActionBarHelper.applyTheme(this, actionBar, themeIndex);
		}

		ListView listView = getListView();
		registerForContextMenu(listView);

		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null) {
			ImageLoader.loadImage(backgroundImage, getResources(),
					R.drawable.podcast12533_background_image);
		}

		View backgroundFrosting = findViewById(R.id.background_frosting);
		if (backgroundFrosting != null) {
			backgroundFrosting.setBackgroundColor(0x7f333333);
		}

		boolean bindListAdapter = false;
		boolean creatingPlaylist = false;
		if (savedInstanceState != null) {
			// A stored GettingTrackInfo item means a track info request was pending;
			// creatingPlaylist then forces a fresh playlist load.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			creatingPlaylist = (trackInfoItem != null);
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");

			if (statusText != null) {
				setStatusText(statusText);
			}

			showProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Auto-play is never pending right after creation.
		pendingAutoPlay = false;
		// When the manager is idle, an expandable playlist is loaded asynchronously, while a fixed
		// one is built from the four resource arrays and bound at once.
		if (Podcast12533_PlaylistManager.isLoadingOrExpanding(this) == false) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Podcast12533_track_types, R.array.Podcast12533_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// A max age of 0 is asked for while track info is shown or pending; otherwise one
				// day.
				requestPlaylistLoad(showingTrackInfo || creatingPlaylist ? 0L : DateUtils.DAY_IN_MILLIS);
			} else {
				playlist = new PlaylistExpander(this)
				.setName(
						"Podcast12533/podcast_playlist_477679_495624_12533")
						.setTracks(this, R.array.Podcast12533_track_files,
								R.array.Podcast12533_track_titles,
								R.array.Podcast12533_track_descriptions,
								R.array.Podcast12533_track_types)
								.setExpandMode(ExpandMode.MANUAL)
								.setShuffleMode(getShuffleMode())
								.setRepeatMode(RepeatMode.OFF)
								.setDetailActivity("com.stream.alquran.Podcast12533_Episode")
								.build();
				bindListAdapter = true;
			}
		} else {
			// While the manager is busy, the expandable flags are only recomputed on a fresh
			// start, because a restored bundle already carries them.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Podcast12533_track_types, R.array.Podcast12533_track_files);
				needRefreshAction = playlistExpandable;
			}

			// A running expansion shows the spinner at once, or later through showProgress.
			if (Podcast12533_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		if (bindListAdapter) {
			bindListAdapter(listView);
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout layout = (LinearLayout) findViewById(R.id.contentLayout);
		ActivityHooks.onCreate(this, layout);

		ThemeHelper.apply(this);

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}

	/**
	 * Context menu creation
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// Builds a per-track menu only for a valid index; the item ID of every entry is the list
		// position, not the playlist index.
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int trackIndex = listOffset + info.position;

		if (playlist != null && playlist.isValidIndex(trackIndex) == true) {
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.getTitle());
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (audioCacheService != null) {
				// The first branch covers remote tracks not loaded in the cache; every other track
				// falls to the second branch.
				if (audioItem != null && audioItem.isRemote()
						&& !audioItem.isLocal()
						&& !audioCacheService.isLoaded(audioItem.getUri())) {
					if (showDownloadItems) {
						String uri = audioItem.getUri();
						boolean canDownload = false;
						if (audioCacheService != null) {
							CacheState cacheState = audioCacheService.loadItem(uri);
							// Download is offered unless the item is queued, downloading,
							// downloaded or playing; download-and-play is also hidden while
							// streaming.
							canDownload = (cacheState != CacheState.QUEUED
									&& cacheState != CacheState.DOWNLOADING
									&& cacheState != CacheState.DOWNLOADED && cacheState != CacheState.PLAYING);
						}

						if (canDownload) {
							CacheState cacheState = audioCacheService.loadItem(audioItem
									.getUri());
							boolean isStreaming = (cacheState == CacheState.STREAMING);
							if (!isStreaming) {
								menu.add(MENU_DOWNLOAD_AND_PLAY, info.position, 0,
										R.string.audio_context_menu_download_and_play);
							}

							menu.add(MENU_DOWNLOAD, info.position, 0,
									R.string.audio_context_menu_download);
						}
					}

					String uri = audioItem.getUri();
					// Cancel appears only while the cache reports DOWNLOADING.
					if (audioCacheService != null
							&& audioCacheService.loadItem(uri) == CacheState.DOWNLOADING) {
						menu.add(MENU_CANCEL_DOWNLOAD, info.position, 0,
								R.string.audio_context_menu_cancel_download);
					}

					uri = audioItem.getUri();
					boolean canStream = false;
					if (audioCacheService != null) {
						CacheState cacheState = audioCacheService.loadItem(uri);
						// Stream is offered unless the item is streaming, downloading, downloaded
						// or playing.
						canStream = (cacheState != CacheState.STREAMING
								&& cacheState != CacheState.DOWNLOADING
								&& cacheState != CacheState.DOWNLOADED && cacheState != CacheState.PLAYING);
					}
					if (canStream) {
						menu.add(MENU_STREAM, info.position, 0,
								R.string.audio_context_menu_stream);
					}

					// Current means the service holds this playlist and this index is its current
					// one.
					boolean isCurrent = ((audioService != null && playlist
							.isSamePlaylist(audioService.getPlaylist())) && playlist
							.isCurrentIndex(trackIndex));
					if (isCurrent && audioService.isPlaying()) {
						menu.add(MENU_PAUSE, info.position, 0,
								R.string.audio_context_menu_pause);
					}

					// Stop needs a playing or paused current track; rewind then needs a player
					// position above 0, while a non-current track gets rewind if the cache saved a
					// position above 0.
					if (isCurrent
							&& (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(MENU_STOP, info.position, 0,
								R.string.audio_context_menu_stop);

						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(MENU_REWIND, info.position, 0,
									R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getInt(audioItem.getUri()) > 0) {
						menu.add(MENU_REWIND, info.position, 0,
								R.string.audio_context_menu_rewind);
					}
				} else {
					boolean isCurrent = ((audioService != null && playlist
							.isSamePlaylist(audioService.getPlaylist())) && playlist
							.isCurrentIndex(trackIndex));
					// Here the playlist's own playback state decides: play unless the current
					// track is Playing, pause while Playing or Preparing, stop unless Stopped.
					PlaybackState playbackState = playlist.getState();
					if (!isCurrent || playbackState != PlaybackState.Playing) {
						menu.add(MENU_PLAY, info.position, 0,
								R.string.audio_context_menu_play);
					}

					if (isCurrent) {
						if (playbackState == PlaybackState.Playing || playbackState == PlaybackState.Preparing) {
							menu.add(MENU_PAUSE, info.position, 0,
									R.string.audio_context_menu_pause);
						}

						if (playbackState != PlaybackState.Stopped) {
							menu.add(MENU_STOP, info.position, 0,
									R.string.audio_context_menu_stop);
						}

						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(MENU_REWIND, info.position, 0,
									R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getInt(audioItem.getUri()) > 0) {
						menu.add(MENU_REWIND, info.position, 0,
								R.string.audio_context_menu_rewind);
					}

					// Delete is only offered when the cache reports the file loaded.
					if (audioItem != null
							&& audioCacheService.isLoaded(audioItem.getUri())) {
						menu.add(MENU_DELETE_FILE, info.position, 0,
								R.string.audio_context_menu_delete);
					}
				}
			}

			// Share, when enabled, and track info appear for every valid track, with or without a
			// cache service.
			if (shareEnabled) {
				menu.add(MENU_SHARE, info.position, 0,
						R.string.audio_context_menu_share);
			}
			menu.add(MENU_TRACK_INFO, info.position, 0, R.string.audio_context_menu_get_track_info);
		}
	}

	/**
	 * Create dialogs
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		// The activity keeps dialogs created here and reuses them; content that changes per
		// showing is filled in onPrepareDialog.
		Dialog dialog = null;

		switch (id) {
		case DIALOG_ABOUT:
			dialog = AboutDialog.createAboutDialog(this);
			break;
		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling the progress dialog goes to a listener built with this activity.
			progressDialog.setOnCancelListener(new PodcastCancelTaskListener(
					this));
			dialog = progressDialog;
			break;
		case DIALOG_TRACK_INFO:
			LayoutInflater inflater = LayoutInflater.from(this);
			// The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach its
			// fields.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.track_info_dialog_title)
			.setView(trackInfoView)
			.setPositiveButton(android.R.string.ok,
					new PodcastDismissListener(this))
					.setOnCancelListener(new PodcastCancelListener3(this))
					.create();
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	/**
	 * Create options menu with theme support
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean success = true;
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		// With share actions enabled the provider gets a share intent built now; otherwise the
		// share item is removed.
		if (shareActionEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				ShareActionProvider provider = (ShareActionProvider) item
						.getActionProvider();
				if (provider != null) {
					provider.setShareHistoryFileName(SHARE_HISTORY_FILE);
					provider.setShareIntent(createShareIntent());
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		ActionBarHelper.addCommonItems(inflater, menu, true);

		// Keeps the refresh item only for playlists that need it and applies any spinner requested
		// before the item existed.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (showProgress) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		success = super.onCreateOptionsMenu(menu);
		return success;
	}

	/**
	 * Cancel pending work and release references
	 */
	@Override
	protected void onDestroy() {
		// Cancels the metadata task and drops references held by the activity, including the
		// background image drawables.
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
	 * List item click handler to start new activity
	 */
	@Override
	protected void onListItemClick(ListView listView, View view, int position, long id) {
		// Opens the episode detail for the tapped track; the intent carries only the index, so the
		// playlist goes through the manager's static slot.
		int trackIndex = listOffset + position;
		if (trackIndex >= 0) {
			Intent intent = new Intent(this,
					Podcast12533_Episode.class);
			// CLEAR_TOP brings back an episode screen already in the task instead of stacking a
			// new one.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("TRACK_INDEX", trackIndex);
			Podcast12533_PlaylistManager.setCurrentPlaylist(playlist);
			ActivityHooks.launch(this, new ActivityStarter(this,
					intent));
		}

		super.onListItemClick(listView, view, position, id);
	}

	/**
	 * Handle options menu selections
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Each handled case sets success; anything left unhandled goes to ActionBarHelper and then
		// to the superclass.
		boolean success = false;
		switch (item.getItemId()) {
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null,
						this, audioService.getClass()));
			}
			success = true;
			break;
		case R.id.preferences:
			startActivity(new Intent(this, PodcastPreferences.class));
			success = true;
			break;
		case R.id.refresh:
			// The list position is saved before expanding so the rebind afterwards can restore it.
			saveListPosition();
			expandPlaylist();
			success = true;
			break;
		case R.id.share:
			startActivity(createShareIntent());
			success = true;
			break;
		case R.id.shuffle_mode_on: {
			ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
			break;
		}
		case R.id.shuffle_mode_off: {
			ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
			break;
		}
		// Repeat items change the mode silently and count as handled only when a playlist exists.
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				success = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				success = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				success = true;
			}
			break;
		// Opens the playing episode only when the service holds this playlist with a current
		// index; otherwise a toast says there is none.
		case R.id.goto_current_track:
			success = true;
			boolean isCurrentPlaylist = false;
			if (playlist != null && audioService != null) {
				isCurrentPlaylist = playlist.isSamePlaylist(audioService
						.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				if (isCurrentPlaylist && currentIndex != -1) {
					Intent intent = new Intent(this, Podcast12533_Episode.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("TRACK_INDEX", currentIndex);
					Podcast12533_PlaylistManager.setCurrentPlaylist(playlist);
					startActivity(intent);
				} else {
					Toast.makeText(this, R.string.no_current_track,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.no_current_track,
						Toast.LENGTH_LONG).show();
			}

			break;
		}

		// Success ends up true if this method, ActionBarHelper or the superclass handled the item.
		if (!success && !ActionBarHelper.handleMenuItem(this, item)
				&& !super.onOptionsItemSelected(item)) {
			success = false;
		} else {
			success = true;
		}

		return success;
	}

	/**
	 * Save list position
	 */
	@Override
	protected void onPause() {
		ActivityHooks.onPause(this);
		super.onPause();
		// Stores the list position, which bindListAdapter reads back.
		saveListPosition();
		retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Each section (artist, album, year, shoutcast, description) shows heading, divider line
		// and text only when its value is non-empty; otherwise all three are hidden.
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView
						.findViewById(R.id.title_text);
				if (titleText != null) {
					// An empty title shows the track_has_no_title text instead.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					} else {
						titleText
						.setText(getString(R.string.track_has_no_title));
					}
				}

				View artistHeading = trackInfoView
						.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView
						.findViewById(R.id.artist_text);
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
				TextView albumText = (TextView) trackInfoView
						.findViewById(R.id.album_text);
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
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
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

				View shoutcastHeading = trackInfoView
						.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView
						.findViewById(R.id.shoutcast_text);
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

				View descriptionHeading = trackInfoView
						.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView
						.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView
						.findViewById(R.id.description_text);
				if (trackInfoDescription != null
						&& trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}

					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}

					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						ScrollView scrollView = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Restoring the scroll is posted so it runs after the dialog has laid
							// out the text.
							scrollView.post(new PodcastScrollRunnable2(this, scrollView));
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
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			// Starts the metadata fetch for the chosen item: live streams get a ProgressTask on
			// the URI, assets a MetadataLoadTask on an asset file descriptor, and anything else a
			// MetadataLoader on the URI.
			AudioItem item = trackInfoItem;
			if (item != null) {
				if (item.getSource().isLiveStream()) {
					trackInfoItem = item;
					PodcastInfoCallback callback = new PodcastInfoCallback(
							this, item);
					trackInfoTask = new ProgressTask(callback);
					((ProgressTask) trackInfoTask).execute(item.getUri());
				} else {
					trackInfoItem = item;
					PodcastTrackInfoCallback2 callback = new PodcastTrackInfoCallback2(
							this, item);
					if (item.isAsset()) {
						trackInfoTask = new MetadataLoadTask(callback);
						try {
							String path = item.getUri();
							String folder = playlist != null ? playlist.getFolder() : null;
							// A non-empty playlist folder is prefixed to the asset path; for
							// example folder "audio" and URI "a.mp3" open "audio/a.mp3".
							if (folder != null && !"".equals(folder)) {
								path = folder + "/" + path;
							}

							((MetadataLoadTask) trackInfoTask)
							.execute(getAssets().openFd(path));
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new PodcastTrackInfoFallback(this, item));
							}
						}
					} else {
						trackInfoTask = new MetadataLoader(callback);
						((MetadataLoader) trackInfoTask).execute(item
								.getUri());
					}
				}
			} else if (handler != null) {
				// Without a stored item an error toast runnable is posted.
				handler.post(new TrackInfoErrorToast3(this));
			}
		}
	}

	/**
	 * Prepare options menu for actionbar
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean success = false;
		// The go-to-current-track item is visible only when the service holds this playlist and a
		// current index exists.
		MenuItem item = menu.findItem(R.id.goto_current_track);

		if (item != null) {
			if (playlist != null && audioService != null) {
				boolean isCurrentPlaylist = playlist
						.isSamePlaylist(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				item.setVisible(isCurrentPlaylist && currentIndex != -1);
			} else {
				item.setVisible(false);
			}
		}

		success = super.onPrepareOptionsMenu(menu);

		return success;
	}

	/**
	 * Refresh playlist if necessary
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists are refreshed: an EXPANDED status from the manager triggers a
		// new expansion, a SAVED status a load with a one-day max age.
		if (playlistExpandable) {
			ActivityHooks.onRestart();

			PlaylistStatus status = Podcast12533_PlaylistManager
					.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	/**
	 * Restore saved list state
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Only stores the list state; onResume applies it.
		listState = savedInstanceState.getParcelable("listState");
	}

	/**
	 * Restore list position
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// Applied once and cleared, so later resumes do not jump back to an old position.
		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}

		ActivityHooks.onResume(this);
	}

	/**
	 * Remember that a configuration change is in progress
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		// Marks the configuration change and keeps the default retained object.
		retainingConfig = true;
		return (super.onRetainNonConfigurationInstance());
	}

	/**
	 * Save instance state
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstance) {
		// The keys written here match those read in onCreate and onRestoreInstanceState.
		super.onSaveInstanceState(savedInstance);

		listState = getListView().onSaveInstanceState();
		savedInstance.putParcelable("listState", listState);

		if (trackInfoItem != null) {
			savedInstance.putParcelable("GettingTrackInfo", trackInfoItem);
		}

		savedInstance.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The description scroll offset is captured only while the track info dialog is shown.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstance.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		savedInstance.putString("TrackInfoTitle", trackInfoTitle);
		savedInstance.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstance.putString("TrackInfoArtist", trackInfoArtist);
		savedInstance.putString("TrackInfoYear", trackInfoYear);
		savedInstance.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstance.putString("TrackInfoDescription", trackInfoDescription);

		savedInstance.putBoolean("StartProgressWhenActionReady", showProgress);
		savedInstance.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstance.putBoolean("PlaylistIsExpandable", playlistExpandable);

		savedInstance.putString("StatusText", statusText);
	}

	/**
	 * Bind to audio service and register audio listener to handle broadcasts.
	 */
	@Override
	protected void onStart() {
		// Binds both services and registers the four broadcast receivers; each step is guarded so
		// a repeated onStart does not bind or register twice.
		super.onStart();
		ActivityHooks.onStart(this);
		ActionBarHelper.updateActionBar(getSupportActionBar(), themeIndex);
		// Reads the play mode preference each time the screen starts.
		playMode = PodcastPreferences.getPlayMode(this);

		bindAudioService();

		if (!cacheBound && !cacheBinding) {
			cacheBinding = true;

			Intent intent = new Intent("com.stream.alquran.AudioCache.action.START", null,
					this, AudioCacheService.class);
			bindService(intent, audioCacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Cache broadcasts cover downloads, status changes, deletions, loads, cancellations and
		// errors.
		if (audioCacheReceiver == null) {
			IntentFilter cacheFilter = new IntentFilter(
					"com.stream.alquran.AudioCache.broadcast.DOWNLOADED");
			cacheFilter
			.addAction("com.stream.alquran.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter
			.addAction("com.stream.alquran.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheFilter
			.addAction("com.stream.alquran.AudioCache.broadcast.DELETED");
			cacheFilter
			.addAction("com.stream.alquran.AudioCache.broadcast.LOADED");
			cacheFilter
			.addAction("com.stream.alquran.AudioCache.broadcast.CANCELLED");
			cacheFilter.addAction("com.stream.alquran.AudioCache.broadcast.ERROR");
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new Podcast12533$AudioCacheServiceReceiver(this);
			if (audioCacheReceiver != null) {
				registerReceiver(audioCacheReceiver, cacheFilter);
			}
		}

		// Playback broadcasts cover state, now-playing text, position, track change and errors.
		if (audioServiceReceiver == null) {
			IntentFilter audioFilter = new IntentFilter("com.stream.alquran.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.stream.alquran.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.stream.alquran.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.stream.alquran.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.stream.alquran.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Podcast12533$AudioServiceReceiver(this);

			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, audioFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter(
					"com.stream.alquran.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.stream.alquran.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new Podcast12533$SetRingtoneReceiver(this);

			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}

		// Playlist manager broadcasts report load, save and expand outcomes and errors.
		if (playlistManagerReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter(
					"com.stream.alquran.Podcast12533.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter
			.addAction("com.stream.alquran.Podcast12533.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter
			.addAction("com.stream.alquran.Podcast12533.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter
			.addAction("com.stream.alquran.Podcast12533.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter
			.addAction("com.stream.alquran.Podcast12533.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Podcast12533$PlaylistManagerReceiver(
					this);

			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, playlistFilter);
			}
		}
	}

	/**
	 * Unregister audio listener and unbind from service
	 */
	@Override
	protected void onStop() {
		// Reverses onStart: saves an expandable playlist unless the manager is already saving or
		// expanding, unbinds, unregisters, drops view references and hides the spinner.
		super.onStop();
		if (playlistExpandable && Podcast12533_PlaylistManager
				.isSavingOrExpanding(this) == false) {
			savePlaylist();
		}

		if (cacheRefreshTask != null) {
			cacheRefreshTask.cancel(true);
			cacheRefreshTask = null;
		}

		if (serviceBound) {
			unbindService(audioServiceConnection);
			// Both binding flags are cleared so the next onStart binds again.
			serviceBound = false;
			serviceBinding = false;
		}

		PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
		if (adapter != null) {
			// The adapter stops reading from the cache service before that service is unbound.
			adapter.setStatusSource(null);
		}

		if (cacheBound) {
			unbindService(audioCacheConnection);
			cacheBound = false;
			cacheBinding = false;
		}

		if (audioCacheReceiver != null) {
			unregisterReceiver(audioCacheReceiver);
			// Receivers are set to null so onStart registers fresh ones.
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

		// View references are dropped; setStatusText looks the title view up again next time.
		trackTitleText = null;
		seekBar = null;

		hideRefreshProgress();

		ActivityHooks.onStop(this);
	}

	@Override
	protected void onUserLeaveHint() {
	}
}
