/*
 * Lists the tracks of one podcast playlist and drives playback, caching, sharing, ringtone
 * assignment and track-info dialogs through background services. onStart binds an audio service
 * and a cache service and registers four broadcast receivers, and onStop undoes each of these, so
 * the two methods must stay paired. When the track resources are expandable, the playlist is
 * loaded, expanded and saved by the playlist manager service, which answers with broadcasts.
 * Otherwise onCreate builds the playlist directly from resource arrays and binds it to the list at
 * once through bindListAdapter. Context-menu entries carry the list position as their item id and
 * the action as their group id, and onContextItemSelected decodes these back into a playlist
 * index. Play, pause and stop reach the audio service as intents built from the action strings it
 * reports, after the playlist has been handed over by direct call.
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

public class Podcast12517 extends SherlockListActivity implements View.OnClickListener {

	/**
	 * Dialog ids passed to showDialog; onCreateDialog builds the dialog for each id, and
	 * onPrepareDialog fills it or starts its work.
	 */
	private static final int ABOUT_DIALOG = 0;
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int TRACK_INFO_LOAD_DIALOG = 3;

	/**
	 * Context-menu group ids. onCreateContextMenu picks one per action, and onContextItemSelected
	 * switches on it; the list position travels separately as the item id.
	 */
	private static final int MENU_GROUP_RINGTONE = 1;
	private static final int MENU_GROUP_NOTIFICATION = 2;
	private static final int MENU_GROUP_ALARM = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_TRACK_INFO = 6;
	private static final int MENU_GROUP_DOWNLOAD_PLAY = 11;
	private static final int MENU_GROUP_DOWNLOAD = 12;
	private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int MENU_GROUP_STREAM_ONCE = 14;
	private static final int MENU_GROUP_PLAY = 15;
	private static final int MENU_GROUP_PAUSE = 16;
	private static final int MENU_GROUP_STOP = 17;
	private static final int MENU_GROUP_REWIND = 18;
	private static final int MENU_GROUP_DELETE = 19;

	/** Whether the download entries are offered in the context menu. */
	static boolean downloadsEnabled = true;

	/**
	 * Static, so every instance shares it; onCreate asks it whether the home button of the "list"
	 * screen should act as up.
	 */
	private static HomeAsUpHelper labelProvider = new HomeAsUpHelper();

	/**
	 * onStop cancels this task and clears it, so it never outlives a visible activity.
	 */
	Podcast12517CacheLoadTask cacheLoader;

	/**
	 * Inflated by onCreateDialog for TRACK_INFO_DIALOG. onPrepareDialog fills its rows, and
	 * onSaveInstanceState reads the scroll position from it.
	 */
	private View trackInfoView;

	/**
	 * Track-info values kept across recreation through the instance-state bundle. onPrepareDialog
	 * hides the heading, divider and text of each value that is null or empty.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/** Track whose info is being loaded. */
	AudioItem trackInfoItem;

	/** Task loading the track info. */
	Loadable pendingTask;

	/**
	 * True when the track resources need the playlist manager. In that case onStop saves the
	 * playlist and onRestart reloads or re-expands it.
	 */
	private boolean playlistExpandable;

	/** Start playing the first track once the list is bound. */
	boolean playOnLoad;

	/**
	 * Set in onRetainNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean changingConfiguration;

	/**
	 * List scroll state from the restore bundle. onResume applies it once and then clears it, so
	 * later resumes keep the current position.
	 */
	private Parcelable listViewState;

	/**
	 * Refresh action captured by onCreateOptionsMenu; null before the menu exists or when
	 * needAction is false. Progress is shown on it as an action view.
	 */
	private MenuItem refreshItem;

	/**
	 * Remembers a progress request made before refreshItem exists, so onCreateOptionsMenu can
	 * start the spinner once the item is found; it is also saved across recreation.
	 */
	private boolean startProgressWhenActionReady;

	/**
	 * Keeps the refresh action in the options menu; onCreate sets it only for expandable
	 * playlists.
	 */
	private boolean needAction;

	/**
	 * Whether the track-info dialog is up. It is saved in the bundle, and while it is true
	 * onCreate loads the saved playlist with a maximum age of 0.
	 */
	boolean showingTrackInfo;

	/**
	 * Added to a list position to get the playlist index, in both the context-menu handlers and
	 * the list-click handler.
	 */
	private int paginationOffset;

	/** Manages the audio playlist. */
	Playlist playlist;

	CacheManager cacheSource;

	SeekBar seekBar;

	/** TextView that displays time elapsed. */
	TextView timeCurrentView;

	private TextView trackTitleView;

	private ImageView backgroundImage;

	/** Additional state information. */
	private String statusText;

	/**
	 * Audio service reference, set to null in onDestroy; code here tests it for null before using
	 * it.
	 */
	AudioService audioService;

	private Podcast12517$AudioServiceReceiver audioServiceReceiver;

	/**
	 * cacheServiceBound and cacheServiceBinding keep onStart from binding the cache service twice;
	 * onStop clears both after unbinding.
	 */
	boolean cacheServiceBound;

	boolean cacheServiceBinding;

	/** Service that preloads and caches URL audio for streaming. */
	AudioCacheService cacheService;

	/** Broadcast receiver for cache service intents. */
	private Podcast12517$AudioCacheServiceReceiver cacheReceiver;

	private Podcast12517$SetRingtoneReceiver ringtoneReceiver;

	private Podcast12517$PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Theme index, -1 until onCreate reads it from ActionBarHelper. It also feeds the fallback
	 * share text.
	 */
	int styleIndex = -1;

	/** Type of audio player we're using. */
	private PlayMode playerType = PlayMode.STREAM;

	/** Shared toast. */
	private Toast toast = null;

	/**
	 * serviceBound and serviceBinding keep bindAudioService and playTrack from binding twice;
	 * onStop resets both after unbinding.
	 */
	boolean serviceBound = false;

	private boolean serviceBinding = false;

	/**
	 * Feature switches that gate context-menu actions. The ringtone, notification and alarm
	 * handlers do nothing while their switch is false.
	 */
	private boolean ringtoneEnabled = false;

	private boolean notificationEnabled = false;

	private boolean alarmEnabled = false;

	private boolean shareEnabled = true;

	/**
	 * Chooses between attaching a ShareActionProvider to the share item and removing that item
	 * from the options menu.
	 */
	private boolean shareActionEnabled = false;

	boolean finishPending = false;

	/** Handler used by threads to synchronize on UI state. */
	private final Handler handler = new Handler();

	/**
	 * Display rotation recorded at the end of onCreate; it stays -1 if no display is returned.
	 */
	private int displayRotation = -1;

	/**
	 * Connection objects that receive the two service bindings; onStop unbinds each through the
	 * same instance used to bind it.
	 */
	private ServiceConnection serviceConnection = new Podcast12517ServiceConnection(this);

	private ServiceConnection cacheServiceConnection = new Podcast12517CacheServiceConnection(this);

	private RepeatingTask callbackHandler = new RepeatingTask(new AudioCallback(this));

	/** Blink phase of timeCurrentView, flipped by AudioCallback. */
	boolean timeCurrentShown;

	Runnable refreshRunnable = new Podcast12517RefreshRunnable(this);
	
	
	/**
	 * Returns consolidated audio metadata into a single display string.
	 */
	private String describeTrack(AudioItem track) {
		// Example: title "Intro", artist "A", no album and a date give "Intro (A, <abbreviated
		// date>) <uri>". A null or empty title falls back to the bare URI, and a null track gives
		// "", before the result is wrapped in listening_to.
		String caption = "";

		if (track != null) {
			caption = track.getTitle();

			if (caption != null && caption.length() > 0) {
				String artist = track.getArtist();
				String album = track.getAlbum();
				String date = track.getDate();
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasDate = date != null && date.length() > 0;

				// The bracket lists the present fields in artist, album, date order,
				// comma-separated. Each branch starts with the first present field, so no leading
				// comma appears.
				if (hasArtist || hasAlbum || hasDate) {
					caption += " (";
							
					if (hasArtist) {
						caption += artist;
						
						if (hasAlbum) {
							caption += ", " + album;
						}

						if (hasDate) {
							// The date string is parsed by DateParser and shown as an abbreviated
							// date without a time, in the device's format.
							caption += ", " + DateUtils.formatDateTime(this,
									DateParser.parse(date).getTime(),
									DateUtils.FORMAT_SHOW_DATE |
									DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (hasAlbum) {
						caption += album;

						if (hasDate) {
							caption += ", " + DateUtils.formatDateTime(this,
									DateParser.parse(date).getTime(),
									DateUtils.FORMAT_SHOW_DATE |
									DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (hasDate) {
						caption += DateUtils.formatDateTime(this, DateParser.parse(date).getTime(),
								DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}

					caption += ")";
				}

				if (caption.length() > 0) {
					caption += " ";
				}

				caption += track.getUri();
			} else {
				// Without a title, only a non-empty URI is shown, and no bracket is added.
				String uri = track.getUri();
				
				if (uri != null && uri.length() > 0) {
					caption = track.getUri();
				} else {
					caption = "";
				}
			}
		}
		
		return getString(R.string.listening_to, caption);
	}

	
	/**
	 * Sets a track as the ringtone, notification or alarm sound.
	 * 
	 * @param trackIndex
	 * @param ringtoneType
	 */
	private void setAsRingtone(int trackIndex, int ringtoneType) {
		// Requires mounted external storage. Each failure is reported by a long toast rather than
		// by throwing, and the type name in the messages comes from getRingtoneTypeName.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			AudioItem selectedItem = null;
			
			if (playlist != null) {
				// An index outside the playlist leaves selectedItem null, which leads to the
				// could-not-get-item toast below.
				if (playlist.isValidIndex(trackIndex)) {
					selectedItem = playlist.getItem(trackIndex);
				}
				
				if (selectedItem != null) {
					SourceType mode = selectedItem.getSource();
					
					// Live-stream items are refused, with a toast naming the sound type that was
					// asked for.
					if (mode.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else {
						TelephonyManager telephonyManager = (TelephonyManager)
								getSystemService(Context.TELEPHONY_SERVICE);
						// When no TelephonyManager is returned, the device is treated as a phone.
						boolean mobile = telephonyManager != null ? telephonyManager.getPhoneType()
								!= TelephonyManager.PHONE_TYPE_NONE : true;
						
						// Only the ringtone type needs phone hardware; notification and alarm
						// sounds go ahead on any device.
						if (mobile || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
							// The item, the playlist folder and the type travel as extras. onStart
							// registers ringtoneReceiver for this service's RINGTONE_SET and ERROR
							// broadcasts.
							Intent intent = new Intent(this, SetRingtoneService.class);
							
							intent.putExtra("com.stream.alquran.SetRingtoneService.AUDIO_ITEM", selectedItem);
							intent.putExtra("com.stream.alquran.SetRingtoneService.AUDIO_FOLDER",
									playlist.getFolder());
							intent.putExtra("com.stream.alquran.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}
	
	
	/**
	 * Asynchronously loads the saved playlist.
	 */
	private void loadPlaylist(long cacheInterval) {
		// Returns at once, because the work runs in the playlist manager service and its outcome
		// comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. cacheInterval is sent
		// as the maximum age in milliseconds: a day from onRestart, and 0 or a day from onCreate.
		Intent playlistIntent = new Intent("com.stream.alquran.Podcast12517.PlaylistManager.action.LOAD",
				null, this, Podcast12517_PlaylistManager.class);
		
		playlistIntent.putExtra("com.stream.alquran.PlaylistManager.extra.FILENAME", "Podcast12517_playlist.json");
		playlistIntent.putExtra("com.stream.alquran.PlaylistManager.extra.MAX_AGE_MILLISECS", cacheInterval);
		startService(playlistIntent);
	}

	
	/**
	 * Binds the audio list data to the ListView.
	 */
	void bindListAdapter(ListView listView) {
		// Creates the adapter on the first call only. Later calls just swap in the current
		// playlist, and the cache service as status source if it is bound, so the list keeps its
		// adapter.
		if (listView != null) {
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this,
						playlist, cacheService, R.layout.podcast_list_row_podcast12517));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				
				if (adapter != null) {
					adapter.setPlaylist(playlist);
										
					if (cacheService != null) {
						adapter.setStatusSource(cacheService);
					}
				}
			}

			// Restores the scroll pair saved by savePlaybackPosition; with nothing saved the list
			// sits at row 0, offset 0.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);

			if (prefs != null) {
				int listIndex = prefs.getInt("listIndex", 0);
				int listTop = prefs.getInt("listTop", 0);

				getListView().setSelectionFromTop(listIndex, listTop);
			}

			// playOnLoad is a one-shot request. By operator precedence it starts track 0 when the
			// service is stopped, or paused on a different playlist, and it is cleared whether or
			// not playback starts.
			if (playOnLoad && playlist != null && audioService != null) {
				boolean current = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || audioService.isPaused() && !current) {
					playTrack(0);
				}

				playOnLoad = false;
			}
		}
	}
	
	
	/**
	 * Sets the repeat mode for the player.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String toastText) {
		// The mode goes to both the service and the activity's playlist so they agree. It is then
		// stored by enum name under REPEAT_MODE, which the repeat button in onClick reads back to
		// cycle the mode.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.setRepeatMode(repeatMode);
		}

		SharedPreferences prefs = getSharedPreferences("com.stream.alquran.SoundBoardActivity", MODE_PRIVATE);
		
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		// A null or empty toastText, as the options-menu entries pass, changes the mode without
		// any message.
		if (toastText != null && toastText.length() > 0) {
			if (toastText != null && toastText.length() > 0) {
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}

		  		if (toast != null) {
					toast.setText(toastText);
		
					toast.show();
				}
		 	}
		}
	}


	/**
	 * Shows the given text as the track title.
	 */
	void setTrackTitle(String text) {
		// statusText is kept so that onSaveInstanceState can store the title and onCreate can show
		// it again after recreation.
		statusText = text;

		// The view is looked up on first use and then cached; playTrack and onStop clear the cache
		// so the next call finds the view again.
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}


	/**
	 * Returns true if the cached file for the given URI exists.
	 */
	boolean isFileCached(String uri) {
		// Checks the file on disk at the cache service's path for the URI; false while the cache
		// service is not bound or the URI is null or empty.
		return cacheService != null && uri != null && uri.length() > 0
				&& new File(cacheService.getFilePath(uri)).exists();
	}


	/**
	 * Starts playing the given track through the audio service.
	 */
	final void playTrack(int trackIndex) {
		// The same index selects the playlist's current track and the adapter item, so it must be
		// a valid adapter position, and the adapter must already be set.
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		AudioItem item = (AudioItem) getListAdapter().getItem(trackIndex);

		if (item != null && audioService != null) {
			// Hands the service this playlist before the play intent, so TRACK_INDEX refers to the
			// same list.
			audioService.setPlaylist(playlist);
			audioService.refresh();
			audioService.setActive(true);

			Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());

			playIntent.putExtra("com.stream.alquran.extra.TRACK_INDEX", trackIndex);

			// Only a non-negative position stored by the cache service is passed as SEEK_TO; after
			// a rewind it is 0.
			if (cacheService != null) {
				int position = cacheService.getInt(item.getUri());

				if (position >= 0) {
					playIntent.putExtra("com.stream.alquran.extra.SEEK_TO", position);
				}
			}

			startService(playIntent);

			// Forces setTrackTitle to look up the title view again.
			trackTitleView = null;

			// When not yet bound, binds with the same play intent and marks binding in progress,
			// which also stops bindAudioService from starting a second bind.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}


	/**
	 * Hands a newly loaded playlist to the audio service, keeping its current track.
	 */
	void updateServicePlaylist(Playlist newPlaylist) {
		// Replaces the service's playlist with a newly loaded one while keeping the service on the
		// same track, and does nothing while the service or newPlaylist is null.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {

				// When the service already uses the activity's own playlist, no index is remapped;
				// only the repeat mode is copied across.
				if (!servicePlaylist.sameAs(playlist)) {
					// A service holding some other playlist is left untouched.
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}

					int serviceTrackIndex = servicePlaylist.getCurrentIndex();

					// The service's index is trusted only if it still points at the item the
					// service reports as current. Otherwise the item is looked up in the new list,
					// first by equality and then by URI. Example: stale index 3 while the current
					// item equals new entry 5 gives 5, and no match gives -1.
					if (serviceTrackIndex == -1 || !AudioItem.isSame(
							servicePlaylist.getItem(serviceTrackIndex),
							audioService.getCurrentItem())) {
						AudioItem audioItem = audioService.getCurrentItem();

						if (audioItem != null) {
							// Search for the first matching item.
							serviceTrackIndex = newPlaylist.indexOf(audioItem);

							if (serviceTrackIndex == -1) {
								serviceTrackIndex = newPlaylist.indexOfUri(audioItem.getUri());
							}
						} else {
							serviceTrackIndex = -1;
						}
					}

					// An invalid index, -1 included, leaves the new playlist's own current index
					// unchanged.
					if (newPlaylist.isValidIndex(serviceTrackIndex)) {
						newPlaylist.setCurrentIndex(serviceTrackIndex);
					}
				}

				// Copies the service's repeat mode so that replacing the playlist does not reset
				// it.
				newPlaylist.setRepeatMode(audioService.getRepeatMode());
			}

			audioService.setPlaylist(newPlaylist);
			audioService.refresh();
		}
	}


	/**
	 * Returns the display name of a ringtone type.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		String name;

		// Only the three RingtoneManager types have names; any other value throws
		// IllegalArgumentException, so callers must pass one of them.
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
	 * Asks the playlist manager to expand the playlist from the track resources.
	 */
	final void expandPlaylist() {
		// Builds a playlist with manual expansion, the current shuffle mode and repeat off. It is
		// published through the manager's static current-playlist slot before the EXPAND intent
		// starts, and that intent names the four resource arrays and the JSON file and asks for a
		// save after expanding.
		Intent expandIntent = new Intent("com.stream.alquran.Podcast12517.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Podcast12517_PlaylistManager.class);
		Playlist newPlaylist = new PlaylistExpander(this)
				.setName("Podcast12517/podcast_playlist_477679_495624_12517")
				.setExpandMode(ExpandMode.MANUAL).setShuffleMode(getShuffleMode())
				.setRepeatMode(RepeatMode.OFF)
				.setDetailActivity("com.stream.alquran.Podcast12517_Episode").build();

		// If the build fails, a toast is shown and the existing playlist is bound again so that
		// the list still shows it.
		if (newPlaylist != null) {
			Podcast12517_PlaylistManager.setCurrentPlaylist(newPlaylist);

			expandIntent.putExtra("com.stream.alquran.PlaylistManager.extra.FILES_RES_ID",
					R.array.Podcast12517_track_files);
			expandIntent.putExtra("com.stream.alquran.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Podcast12517_track_titles);
			expandIntent.putExtra("com.stream.alquran.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Podcast12517_track_descriptions);
			expandIntent.putExtra("com.stream.alquran.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Podcast12517_track_types);
			expandIntent.putExtra("com.stream.alquran.PlaylistManager.extra.FILENAME",
					"Podcast12517_playlist.json");
			expandIntent.putExtra("com.stream.alquran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

			startService(expandIntent);

			// The spinner stays until hideRefreshProgress runs; onStop calls it.
			showRefreshProgress();
		} else {
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();

			bindListAdapter(getListView());
		}
	}


	/**
	 * Returns the shuffle mode to use.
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
	 * Saves the list position and the player state.
	 */
	private void savePlaybackPosition() {
		// Stores the first visible row and its pixel offset from the list top, the pair that
		// setSelectionFromTop takes in bindListAdapter. Example: row 7 scrolled 12px up is saved
		// as listIndex 7 and listTop -12.
		int firstVisiblePosition = getListView().getFirstVisiblePosition();
		View firstChild = getListView().getChildAt(0);
		// An empty list has no child view, so the offset falls back to 0.
		int top = firstChild == null ? 0 : firstChild.getTop();

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putInt("listIndex", firstVisiblePosition);
				editor.putInt("listTop", top);

				if (playlist != null) {
					// The player state is stored by enum name, together with the playlist's
					// current index (-1 when none is set).
					editor.putString("playerState", playlist.getState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}

				editor.commit();
			}
		}
	}


	/**
	 * Returns true if the audio service is playing from this playlist.
	 */
	final boolean isCurrentPlaylistPlaying() {
		// True whenever the service holds the same playlist, whether that playlist is playing,
		// paused or stopped.
		return audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}


	/**
	 * Builds the intent used to share the current track.
	 */
	private Intent createShareIntent() {
		// Uses the active service first: its now-playing text, unless that is the no_track
		// placeholder, followed by the current item's URI. Otherwise it describes the playlist's
		// current item. If both give nothing, it shares a listening_to line with the action bar
		// title.
		String trackText = "";

		if (this.audioService != null && this.audioService.isActive()) {
			String trackName = this.audioService.getNowPlayingText();

			if (trackName != null && trackName.length() > 0
					&& !trackName.equals(getString(R.string.no_track))) {
				trackText = getString(R.string.listening_to, trackName);
			}

			AudioItem currentItem = this.audioService.getCurrentItem();

			if (currentItem != null) {
				if (trackText.length() > 0) {
					trackText += " ";
				}

				trackText += currentItem.getUri();
			}
		} else if (this.playlist != null
				&& this.playlist.getCurrentIndex() != -1) {
			trackText = describeTrack(playlist.getCurrentItem());
		}

		String shareText = trackText.length() == 0 ? getString(R.string.listening_to,
				ActionBarHelper.getTitle(this, styleIndex)) : trackText;

		Intent shareIntent = new Intent(Intent.ACTION_SEND);

		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

		return shareIntent;
	}


	/**
	 * Shows the progress indicator on the refresh action, or remembers to do so.
	 */
	private void showRefreshProgress() {
		// Before the options menu exists, the request is only remembered, and onCreateOptionsMenu
		// replays it once refreshItem is found.
		if (refreshItem != null) {
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
			startProgressWhenActionReady = false;
		} else {
			startProgressWhenActionReady = true;
		}
	}


	/**
	 * Hides the progress indicator on the refresh action.
	 */
	final void hideRefreshProgress() {
		if (refreshItem != null) {
			refreshItem.setActionView(null);
		}

		// The pending flag is cleared too, so a menu created later does not start the spinner.
		startProgressWhenActionReady = false;
	}


	/**
	 * Asks the playlist manager to save the playlist.
	 */
	final void savePlaylist() {
		// The playlist reaches the manager through its static current-playlist slot rather than
		// the intent; the only extra is the file name.
		Intent saveIntent = new Intent("com.stream.alquran.Podcast12517.PlaylistManager.action.SAVE",
				null, this, Podcast12517_PlaylistManager.class);

		saveIntent.putExtra("com.stream.alquran.PlaylistManager.extra.FILENAME", "Podcast12517_playlist.json");

		Podcast12517_PlaylistManager.setCurrentPlaylist(playlist);

		startService(saveIntent);
	}


	/**
	 * Binds to the audio service unless already bound or binding.
	 */
	final void bindAudioService() {
		// Checks both flags, so repeated onStart calls, or a bind already started by playTrack, do
		// not issue a second bind.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;

			Intent startIntent = new Intent("com.stream.alquran.audio.action.START", null, this,
					AudioService.class);

			// The same PLAYER_TYPE value is sent by the play button in onClick.
			startIntent.putExtra("com.stream.alquran.extra.PLAYER_TYPE", 2);

			bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}


	@Override
	public void onBackPressed() {
		// The hook runs before the default handling, which finishes the activity.
		ActivityHooks.onBackPressed(this);

		super.onBackPressed();
	}
	

	/**
	 * Handles a click operation on one of the player's buttons.  
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();

			// Play resumes from the playlist's current index, or from 0 without a playlist, after
			// handing the service this playlist.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.refresh();

					Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
							audioService.getClass());

					playIntent.putExtra("com.stream.alquran.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.stream.alquran.extra.PLAYER_TYPE", 2);

					startService(playIntent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this,
							audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// Prev and next go to the service only when it holds this playlist. Otherwise they
				// just move the playlist's cursor and redraw the list, with a toast when there is
				// no playlist.
				if (isCurrentPlaylistPlaying()) {
					startService(new Intent(audioService.getPreviousAction(), null, this,
							audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();

					BaseAdapter adapter = (BaseAdapter) getListAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isCurrentPlaylistPlaying()) {
					startService(new Intent(audioService.getNextAction(), null, this,
							audioService.getClass()));
				} else if (playlist != null) {
					playlist.moveToNext(AdvanceMode.MANUAL);

					BaseAdapter adapter = (BaseAdapter) getListAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle_box) {
				if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
					ShuffleMode newMode = ShuffleMode.SHUFFLE;
					getString(R.string.audio_shuffle_is_on);
				} else {
					ShuffleMode newMode = ShuffleMode.SEQUENTIAL;
					getString(R.string.audio_shuffle_is_off);
				}
			} else if (id == R.id.indicator_repeat_box) {
				// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from the value
				// setRepeatMode stored. valueOf throws if the stored name is not a RepeatMode
				// constant.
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

	@Override
	public boolean onContextItemSelected(android.view.MenuItem menuItem) {
		boolean handled;
		// The item id is the list position that onCreateContextMenu stored. An id of -1 goes
		// straight to the superclass.
		int offset = menuItem.getItemId();
		
		if (offset != -1) {
			int index = offset + paginationOffset;
			int group = menuItem.getGroupId();
			
			switch (group) {
			case MENU_GROUP_RINGTONE:
				if (ringtoneEnabled) {
					setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case MENU_GROUP_NOTIFICATION:
				if (notificationEnabled) {
					setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case MENU_GROUP_ALARM:
				if (alarmEnabled) {
					setAsRingtone(index, RingtoneManager.TYPE_ALARM);
				}
				break;
			case MENU_GROUP_SHARE:
				// Shares the chosen row's description rather than the now-playing track that
				// createShareIntent uses; an empty description falls back to the title line.
				if (shareEnabled) {
					Intent shareIntent = null;
					
					if (playlist != null) {
						AudioItem item = playlist.getItem(index);
						
						if (item != null) {
							String trackText = describeTrack(item);
							String shareText = trackText.length() == 0
									? getString(R.string.listening_to,
											ActionBarHelper.getTitle(this, styleIndex))
									: trackText;

							shareIntent = new Intent(Intent.ACTION_SEND);

							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			case MENU_GROUP_TRACK_INFO:
				if (playlist != null) {
					AudioItem item = playlist.getItem(index);
					
					if (item != null) {
						item.getSource().isLiveStream();
						
						// The chosen item is parked in trackInfoItem. Showing the progress dialog
						// makes onPrepareDialog start the load for it.
						trackInfoItem = item;
						showDialog(TRACK_INFO_LOAD_DIALOG);
					}
				}
				break;

			case MENU_GROUP_DOWNLOAD_PLAY:
				if (playlist != null) {
					AudioItem item = playlist.getItem(index);
					
					// Only remote, non-live items are downloaded. Without a bound cache service, a
					// DOWNLOAD intent goes to AudioCacheService with AUTOPLAY true, matching the
					// last argument of the direct call.
					if (item != null && item.isRemote()) {
						SourceType mode = item.getSource();
						
						if (!mode.isLiveStream()) {
							if (cacheService != null) {
								cacheService.download(item.getUri(), false, true);
							} else {
								Intent cacheIntent = new Intent(
										"com.stream.alquran.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(),
										AudioCacheService.class);
								
								cacheIntent.putExtra(
										"com.stream.alquran.extra.FROM_URI", item.getUri());
								cacheIntent.putExtra(
										"com.stream.alquran.extra.AUTOPLAY", true);
	
								startService(cacheIntent);
							}
						}
					}
				}
				break;
			// Same as download-and-play, except that AUTOPLAY and the last download argument are
			// false.
			case MENU_GROUP_DOWNLOAD:
				if (playlist != null) {
					AudioItem item = playlist.getItem(index);
					
					if (item != null && item.isRemote()) {
						SourceType mode = item.getSource();
						
						if (!mode.isLiveStream()) {
							if (cacheService != null) {
								cacheService.download(item.getUri(), false, false);
							} else {
								Intent cacheIntent = new Intent(
										"com.stream.alquran.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(),
										AudioCacheService.class);
								
								cacheIntent.putExtra(
										"com.stream.alquran.extra.FROM_URI", item.getUri());
								cacheIntent.putExtra(
										"com.stream.alquran.extra.AUTOPLAY", false);
	
								startService(cacheIntent);
							}
						}
					}
				}
				break;
			case MENU_GROUP_CANCEL_DOWNLOAD:
				// Cancelling needs the bound cache service; without it the entry does nothing.
				if (playlist != null && cacheService != null) {
					AudioItem item = playlist.getItem(index);
					
					if (item != null) {
						cacheService.cancelDownload(item.getUri());
					}
				}
				break;
			// Stream-once and play both start the track through playTrack, which resumes from a
			// saved position if one exists.
			case MENU_GROUP_STREAM_ONCE:
				playTrack(index);
				break;
			case MENU_GROUP_PLAY:
				playTrack(index);
				break;
			case MENU_GROUP_PAUSE:
				// Pause and stop act only when the service holds this playlist and the chosen row
				// is its current track; the service is refreshed and made active before the
				// intent.
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(index)) {
					audioService.refresh();
					audioService.setActive(true);
					
					Intent pauseIntent = new Intent(
							audioService.getPauseAction(),
							null, this, audioService.getClass());
					
					startService(pauseIntent);
				}
				break;
			case MENU_GROUP_STOP:
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(index)) {
					audioService.refresh();
					audioService.setActive(true);
					
					Intent stopIntent = new Intent(
							audioService.getStopAction(),
							null, this, audioService.getClass());
					
					startService(stopIntent);
				}
				break;
			case MENU_GROUP_REWIND:
				if (audioService != null && playlist != null) {
					// A row playing here is sought back to 0. Whenever the cache service is bound,
					// the stored resume position is also set to 0, so the next playTrack sends
					// SEEK_TO 0.
					boolean playing = playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(index);
					boolean needUpdate = false;
					
					if (playing) {
						audioService.refresh();
						audioService.setActive(true);
						audioService.seekTo(0);

						if (cacheService != null) {
							cacheService.putInt(playlist.getUri(index), 0);
						}
						
						needUpdate = true;
					} else if (cacheService != null) {
						cacheService.putInt(playlist.getUri(index), 0);
						needUpdate = true;
					}

					// The list is redrawn only when something changed.
					if (needUpdate) {
						BaseAdapter adapter = (BaseAdapter) getListAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case MENU_GROUP_DELETE:
				if (playlist != null) {
					AudioItem item = playlist.getItem(index);
					
					if (item != null) {
						// Deletes the cached file directly, or through a DELETE intent when the
						// cache service is not bound.
						if (cacheService != null) {
							cacheService.deleteFile(item.getUri());
						} else {
							Intent deleteIntent = new Intent(
									"com.stream.alquran.AudioCache.action.DELETE",
									null, getApplicationContext(),
									AudioCacheService.class);

							deleteIntent.putExtra("com.stream.alquran.extra.FROM_URI",
									item.getUri());
		
							startService(deleteIntent);
						}
					}
				}
				break;
			// Unknown groups return the superclass result directly, skipping handled = true.
			default:
				return super.onContextItemSelected(menuItem);
			}

			handled = true;
		} else {
			handled = super.onContextItemSelected(menuItem);
		}
		
		return handled;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.audio_list);

		// The theme index is read only while still unset.
		if (styleIndex == -1) {
			styleIndex = ActionBarHelper.getThemeId(this);
		}

		ActionBar actionBar = getSupportActionBar();

		if (actionBar != null) {
			ActionBarHelper.setupActionBar(actionBar, false, labelProvider.shouldUseHomeAsUp(this, "list"));
			ActionBarHelper.applyTheme(this, actionBar, styleIndex);
		}

		ListView listView = getListView();

		// Long presses on rows open the menu built in onCreateContextMenu.
		registerForContextMenu(listView);

		backgroundImage = (ImageView) findViewById(R.id.background_image);
		
		if (backgroundImage != null) {
			ImageLoader.loadImage(backgroundImage, getResources(),
					R.drawable.podcast12517_background_image);
		}
		
		View frostLayout = findViewById(R.id.background_frosting);
		
		if (frostLayout != null) {
			// ARGB colour with alpha 0x7F, roughly half opaque, so the background image shows
			// through the frosting.
			frostLayout.setBackgroundColor(0x7F333333);
		}

		boolean restoringTrackInfo;

		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// Track info counts as being restored when a load was in progress (an item was saved)
			// or the dialog was showing.
			restoringTrackInfo = trackInfoItem != null ? true : showingTrackInfo;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");

			// Shows the saved title at once, without waiting for the audio service.
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}

		playOnLoad = false;

		// While the manager is loading or expanding, this instance waits for its broadcast.
		// Otherwise it decides here where the playlist comes from.
		if (!Podcast12517_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast12517_track_types,
					R.array.Podcast12517_track_files);

			if (playlistExpandable) {
				needAction = true;

				// A saved playlist up to a day old is reused unless track info is being shown.
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				// Non-expandable playlists are built synchronously from the four resource arrays
				// and bound to the list straight away.
				playlist = new PlaylistExpander(this)
						.setName("Podcast12517/podcast_playlist_477679_495624_12517")
						.setTracks(this, R.array.Podcast12517_track_files,
								R.array.Podcast12517_track_titles,
								R.array.Podcast12517_track_descriptions,
								R.array.Podcast12517_track_types)
						.setExpandMode(ExpandMode.MANUAL).setShuffleMode(getShuffleMode())
						.setRepeatMode(RepeatMode.OFF)
						.setDetailActivity("com.stream.alquran.Podcast12517_Episode").build();

				bindListAdapter(listView);
			}
		} else {
			// On a fresh start while the manager is busy, the expandable flag is recomputed; after
			// recreation the values from the bundle stand.
			if (savedInstanceState == null) {
				needAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Podcast12517_track_types, R.array.Podcast12517_track_files);
			}

			// An expansion already in progress keeps the refresh spinner going.
			if (Podcast12517_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}
			
		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		ActivityHooks.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));
			
		ThemeHelper.apply(this);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null) {
			displayRotation = display.getRotation();
		}
	}


	@Override
	public void onCreateContextMenu(ContextMenu menu, View view,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);

		// The header is the track title. The entries depend on whether the item is a remote,
		// non-stream file not yet cached (download branch) or anything else (play-control branch).
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int position = info.position;
		int trackIndex = paginationOffset + position;

		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			AudioItem item = playlist.getItem(trackIndex);

			if (item != null) {
				menu.setHeaderTitle(item.getTitle());
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Without a bound cache service, only share and track info are offered.
			if (cacheService != null) {
				if (item != null && item.isRemote() && !item.isStream()
						&& !cacheService.isLoaded(item.getUri())) {
					if (downloadsEnabled) {
						CacheState status = cacheService.loadItem(item.getUri());

						// Download entries appear only when the item is not queued, downloading,
						// downloaded or playing. Download-and-play is also hidden while it
						// streams.
						if (status != CacheState.QUEUED && status != CacheState.DOWNLOADING
								&& status != CacheState.DOWNLOADED && status != CacheState.PLAYING) {
							if (cacheService.loadItem(item.getUri()) != CacheState.STREAMING) {
								menu.add(MENU_GROUP_DOWNLOAD_PLAY, info.position, 0,
										R.string.audio_context_menu_download_and_play);
							}

							menu.add(MENU_GROUP_DOWNLOAD, info.position, 0,
									R.string.audio_context_menu_download);
						}
					}

					if (cacheService.loadItem(item.getUri()) == CacheState.DOWNLOADING) {
						menu.add(MENU_GROUP_CANCEL_DOWNLOAD, info.position, 0,
								R.string.audio_context_menu_cancel_download);
					}

					// Stream-once is offered unless the item is already streaming, downloading,
					// downloaded or playing.
					CacheState streamStatus = cacheService.loadItem(item.getUri());

					if (streamStatus != CacheState.STREAMING && streamStatus != CacheState.DOWNLOADING
							&& streamStatus != CacheState.DOWNLOADED && streamStatus != CacheState.PLAYING) {
						menu.add(MENU_GROUP_STREAM_ONCE, info.position, 0,
								R.string.audio_context_menu_stream);
					}

					// active means this row is the current track of the service's playlist, and
					// that playlist is this one.
					boolean active = audioService != null
							&& playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(trackIndex);

					if (active && audioService.isPlaying()) {
						menu.add(MENU_GROUP_PAUSE, info.position, 0, R.string.audio_context_menu_pause);
					}

					if (active && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(MENU_GROUP_STOP, info.position, 0, R.string.audio_context_menu_stop);

						// Rewind is offered for the active track once it has moved past 0, or for
						// any other track with a saved position above 0.
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(MENU_GROUP_REWIND, info.position, 0,
									R.string.audio_context_menu_rewind);
						}
					} else if (cacheService.getInt(item.getUri()) > 0) {
						menu.add(MENU_GROUP_REWIND, info.position, 0, R.string.audio_context_menu_rewind);
					}
				} else {
					// The playlist's PlaybackState is used here instead of the service's playing
					// and paused flags.
					boolean active = audioService != null
							&& playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(trackIndex);
					PlaybackState state = playlist.getState();

					// Play is hidden only for the active track while it plays.
					if (!active || state != PlaybackState.Playing) {
						menu.add(MENU_GROUP_PLAY, info.position, 0, R.string.audio_context_menu_play);
					}

					if (active) {
						if (state == PlaybackState.Playing || state == PlaybackState.Preparing) {
							menu.add(MENU_GROUP_PAUSE, info.position, 0,
									R.string.audio_context_menu_pause);
						}

						if (state != PlaybackState.Stopped) {
							menu.add(MENU_GROUP_STOP, info.position, 0, R.string.audio_context_menu_stop);
						}

						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(MENU_GROUP_REWIND, info.position, 0,
									R.string.audio_context_menu_rewind);
						}
					} else if (cacheService.getInt(item.getUri()) > 0) {
						menu.add(MENU_GROUP_REWIND, info.position, 0, R.string.audio_context_menu_rewind);
					}

					// Delete is offered only when the cache holds the file.
					if (item != null && cacheService.isLoaded(item.getUri())) {
						menu.add(MENU_GROUP_DELETE, info.position, 0, R.string.audio_context_menu_delete);
					}
				}
			}

			if (shareEnabled) {
				menu.add(MENU_GROUP_SHARE, info.position, 0, R.string.audio_context_menu_share);
			}
			menu.add(MENU_GROUP_TRACK_INFO, info.position, 0, R.string.audio_context_menu_get_track_info);
		}
	}


	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
		case ABOUT_DIALOG:
			dialog = AboutDialog.createAboutDialog(this);
			break;
		case TRACK_INFO_DIALOG:
			// The view is kept in trackInfoView so that onPrepareDialog can refill it each time
			// the dialog is shown.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

			dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new Podcast12517TrackInfoOkListener(this))
					.setOnCancelListener(new Podcast12517TrackInfoCancelListener(this)).create();
			break;
		case TRACK_INFO_LOAD_DIALOG:
			// Indeterminate progress shown while the task started in onPrepareDialog runs;
			// cancelling it goes to LoadCancelListener.
			ProgressDialog progressDialog = new ProgressDialog(this);

			dialog = progressDialog;

			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new LoadCancelListener(this));
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();

		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		if (shareActionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);

			if (shareItem != null) {
				ShareActionProvider actionProvider = (ShareActionProvider) shareItem.getActionProvider();

				if (actionProvider != null) {
					actionProvider.setShareHistoryFileName("share_history.xml");
					actionProvider.setShareIntent(createShareIntent());
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		ActionBarHelper.addCommonItems(inflater, menu, true);

		// refreshItem is captured here, so a spinner asked for earlier through
		// startProgressWhenActionReady starts now.
		if (needAction) {
			refreshItem = menu.findItem(R.id.refresh);

			if (startProgressWhenActionReady) {
				showRefreshProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}
	
	
	@Override
	protected void onDestroy() {
		ActivityHooks.onDestroy(this);

		super.onDestroy();

		AudioService service = audioService;

		// Cancels a running track-info task and clears the item and service references.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}

		trackInfoItem = null;
		audioService = null;

		// Both drawables are cleared from the background image before the reference is dropped.
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}
	
	
	@Override
	protected void onListItemClick(ListView listView, View listItemView,
			int position, long id) {
		// Opens the episode screen for the row. The playlist goes through the manager's static
		// slot and only the index goes in the intent. CLEAR_TOP clears any activities above an
		// existing episode screen in the task.
		int trackIndex = position + paginationOffset;
		
		if (trackIndex >= 0) {
			Intent episodeIntent = new Intent(this, Podcast12517_Episode.class);

			episodeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			episodeIntent.putExtra("TRACK_INDEX", trackIndex);

			Podcast12517_PlaylistManager.setCurrentPlaylist(playlist);

			ActivityHooks.launch(this, new ActivityStarter(this, episodeIntent));
		}
		
		super.onListItemClick(listView, listItemView, position, id);
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		
		switch (item.getItemId()) {
		
		case R.id.stop:
			if (audioService != null) {
				Intent stopIntent = new Intent(
						audioService.getStopAction(),
						null, this, audioService.getClass());
				
				startService(stopIntent);
			}

			handled = true;
			break;
		
		case R.id.preferences:
			Intent prefsIntent = new Intent(Podcast12517.this, PodcastPreferences.class);

			startActivity(prefsIntent);

			handled = true;
			break;

		// Refresh stores the scroll position before starting expansion, so bindListAdapter can
		// restore it.
		case R.id.refresh:
			savePlaybackPosition();
			expandPlaylist();

			handled = true;
			break;
		
		case R.id.share:
			startActivity(createShareIntent());

			handled = true;
			break;
			
		case R.id.shuffle_mode_on: {
			ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;

			handled = false;
			break;
		}
			
		case R.id.shuffle_mode_off: {
			ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

			handled = false;
			break;
		}
			
		// Repeat entries are handled only when a playlist exists; otherwise they fall through to
		// ActionBarHelper and the superclass.
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);

				handled = true;
				break;
			}

			handled = false;
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);

				handled = true;
				break;
			}

			handled = false;
			break;
			
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);

				handled = true;
				break;
			}

			handled = false;
			break;
			
		// Opens the current track only when the service holds this playlist and an index is set;
		// otherwise a toast says there is none.
		case R.id.goto_current_track:
			if (playlist != null && audioService != null) {
				boolean current = playlist.isSamePlaylist(audioService.getPlaylist());
				int index = playlist.getCurrentIndex();
				
				if (current && index != -1) {
					Intent episodeIntent = new Intent(this, Podcast12517_Episode.class);

					episodeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					episodeIntent.putExtra("TRACK_INDEX", index);

					Podcast12517_PlaylistManager.setCurrentPlaylist(playlist);

					startActivity(episodeIntent);
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			
			handled = true;
			break;

		default:
			handled = false;
			break;
		}
	
		// Unhandled items go to ActionBarHelper first, then to the superclass.
		return handled || ActionBarHelper.handleMenuItem(this, item)
				|| super.onOptionsItemSelected(item);
	}
	
	
	@Override
	protected void onPause() {
		ActivityHooks.onPause(this);
		
		super.onPause();
		
		// Scroll position and player state are written on every pause, so a fresh onCreate and
		// bindListAdapter can restore them.
		savePlaybackPosition();

		changingConfiguration = false;
	}

	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The entry is visible under the same condition that onOptionsItemSelected uses to act on
		// it.
		MenuItem menuItem = menu.findItem(R.id.goto_current_track);
		
		if (menuItem != null) {
			if (playlist != null && audioService != null) {
				boolean showCurrentSong = false;
				boolean current = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				
				if (current && currentIndex != -1) {
					showCurrentSong = true;
				}

				menuItem.setVisible(showCurrentSong);
			} else {
				menuItem.setVisible(false);
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}


	@Override
	protected void onRestart() {
		super.onRestart();
		
		// On return to an expandable playlist, re-runs whatever the manager last recorded:
		// EXPANDED triggers a new expansion, and SAVED a reload accepting a file up to a day old.
		if (playlistExpandable) {
			ActivityHooks.onRestart();

			PlaylistStatus status = Podcast12517_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}


	@Override
	protected void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
		
		// Held until onResume, because the adapter may not be bound yet when the state is
		// restored.
		listViewState = inState.getParcelable("listState");
	}


	@Override
	protected void onResume() {
		super.onResume();
		
		if (listViewState != null) {
			getListView().onRestoreInstanceState(listViewState);
			listViewState = null;
		}
		
		ActivityHooks.onResume(this);
	}

	
	@Override
	public Object onRetainNonConfigurationInstance() {
		// Marks recreation for a configuration change; onPause clears the flag.
		changingConfiguration = true;
		
		return super.onRetainNonConfigurationInstance();
	}

	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// The list state goes into the bundle and is also kept in listViewState.
		listViewState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listViewState);
	
		// The item is saved only while a track-info load or dialog refers to it; onCreate treats
		// its presence as track info in progress.
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		
		// The scroll offset is read only while the dialog is showing; otherwise the last stored
		// value is saved.
		if (showingTrackInfo && trackInfoView != null) {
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
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
		outState.putBoolean("NeedRefreshAction", needAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		switch(id) {
		case TRACK_INFO_DIALOG:
			// Each of the five field groups shows its heading, divider and text when its value is
			// non-empty, and hides all three otherwise. The title is shown in every case, with a
			// placeholder when it is empty.
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView;
			
				textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				
				if (textView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
					} else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}
				
				View label;
				View divider;
				
				label = trackInfoView.findViewById(R.id.artist_heading);
				divider = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (label != null) {
						label.setVisibility(View.VISIBLE);
					}
					
					if (divider != null) {
						divider.setVisibility(View.VISIBLE);
					}
					
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (label != null) {
						label.setVisibility(View.GONE);
					}
					
					if (divider != null) {
						divider.setVisibility(View.GONE);
					}
					
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				
				label = trackInfoView.findViewById(R.id.album_heading);
				divider = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (label != null) {
						label.setVisibility(View.VISIBLE);
					}
					
					if (divider != null) {
						divider.setVisibility(View.VISIBLE);
					}
					
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (label != null) {
						label.setVisibility(View.GONE);
					}
					
					if (divider != null) {
						divider.setVisibility(View.GONE);
					}
					
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				label = trackInfoView.findViewById(R.id.year_heading);
				divider = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (label != null) {
						label.setVisibility(View.VISIBLE);
					}
					
					if (divider != null) {
						divider.setVisibility(View.VISIBLE);
					}
					
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (label != null) {
						label.setVisibility(View.GONE);
					}
					
					if (divider != null) {
						divider.setVisibility(View.GONE);
					}
					
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				
				label = trackInfoView.findViewById(R.id.shoutcast_heading);
				divider = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (label != null) {
						label.setVisibility(View.VISIBLE);
					}
					
					if (divider != null) {
						divider.setVisibility(View.VISIBLE);
					}
					
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (label != null) {
						label.setVisibility(View.GONE);
					}
					
					if (divider != null) {
						divider.setVisibility(View.GONE);
					}
					
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				
				label = trackInfoView.findViewById(R.id.description_heading);
				divider = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (label != null) {
						label.setVisibility(View.VISIBLE);
					}
					
					if (divider != null) {
						divider.setVisibility(View.VISIBLE);
					}
					
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						ScrollView scrollView = (ScrollView)
								trackInfoView.findViewById(R.id.scrollview);
						
						if (scrollView != null) {
							// Posted so the scroll step runs after this method returns and the new
							// description text is in place.
							scrollView.post(new Podcast12517ScrollRunnable(this, scrollView));
						}
					}
				} else {
					if (label != null) {
						label.setVisibility(View.GONE);
					}
					
					if (divider != null) {
						divider.setVisibility(View.GONE);
					}
					
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
			break;
		case TRACK_INFO_LOAD_DIALOG:
			// Showing the load dialog starts the fetch. Live streams use a ProgressTask on the
			// URI, local files a MetadataLoadTask over an asset descriptor, and others a
			// MetadataLoader on the URI, each kept in pendingTask so it can be cancelled.
			AudioItem item = trackInfoItem;
			
			if (item != null) {
				SourceType mode = item.getSource();
			
				if (mode.isLiveStream()) {
					trackInfoItem = item;

					StreamInfoCallback2 callback = new StreamInfoCallback2(this, item);
					ProgressTask streamInfoTask = new ProgressTask(callback);
					
					pendingTask = streamInfoTask;
					
					streamInfoTask.execute(new String[] { item.getUri() });
				} else {
					trackInfoItem = item;

					Podcast12517TrackInfoCallback callback = new Podcast12517TrackInfoCallback(this, item);
					
					if (item.isLocal()) {
						MetadataLoadTask trackInfoTask = new MetadataLoadTask(callback);
						
						pendingTask = trackInfoTask;
						
						try {
							// Open the file through the AssetManager to get its descriptor.

							String fileName = item.getUri();
							// Local files are read from the app assets, under the playlist folder
							// when one is set. Example: folder "audio" and URI "a.mp3" open
							// "audio/a.mp3".
							String folder = playlist != null ? playlist.getFolder() : null;
							String path = folder != null && !"".equals(folder)
									? folder + "/" + fileName : fileName;
							
							trackInfoTask.execute(new AssetFileDescriptor[] {
									getAssets().openFd(path) });
						} catch (IOException e) {
							// The load is abandoned and the state is cleared; the failure message
							// is posted to run after this dialog callback instead of inside it.
							e.printStackTrace();
							pendingTask = null;
							trackInfoItem = null;
							
							if (handler != null) {
								handler.post(new LoadFailureRunnable(this, item));
							}
						}
					} else {
						MetadataLoader trackInfoTask = new MetadataLoader(callback);
						
						pendingTask = trackInfoTask;
						
						trackInfoTask.execute(new String[] { item.getUri() });
					}
				}
			} else {
				// Without an item to load, the no-track message is posted instead.
				if (handler != null) {
					handler.post(new NoTrackRunnable(this));
				}
			}
			break;
		}
	}
	
	
	@Override
	protected void onStart() {
		super.onStart();
		
		ActivityHooks.onStart(this);

		ActionBarHelper.updateActionBar(getSupportActionBar(), styleIndex);

		// The play mode is re-read each time, so preference changes take effect on return.
		playerType = PodcastPreferences.getPlayMode(this);

		bindAudioService();
				
		// cacheServiceBinding blocks a second bind while one is pending.
		if (!cacheServiceBound && !cacheServiceBinding) {
			cacheServiceBinding = true;

			bindService(new Intent("com.stream.alquran.AudioCache.action.START",
 				    null, this, AudioCacheService.class),
 				    cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Each receiver is created and registered only while null. onStop unregisters it and sets
		// it back to null, keeping registrations paired one to one.
		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.stream.alquran.AudioCache.broadcast.DOWNLOADED");

			filter.addAction("com.stream.alquran.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.stream.alquran.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.stream.alquran.AudioCache.broadcast.DELETED");
			filter.addAction("com.stream.alquran.AudioCache.broadcast.LOADED");
			filter.addAction("com.stream.alquran.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.stream.alquran.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			cacheReceiver = new Podcast12517$AudioCacheServiceReceiver(this);
			
			if (cacheReceiver != null) {
				registerReceiver(cacheReceiver, filter);
			}
		}
		
		if (audioServiceReceiver == null) {
			// Audio service events: state, now-playing text, position, track change and error.
			IntentFilter filter = new IntentFilter("com.stream.alquran.broadcast.STATE_CHANGED");

			filter.addAction("com.stream.alquran.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.stream.alquran.broadcast.POSITION_CHANGED");
			filter.addAction("com.stream.alquran.broadcast.TRACK_CHANGED");
			filter.addAction("com.stream.alquran.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioServiceReceiver = new Podcast12517$AudioServiceReceiver(this);
			
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}
		
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.stream.alquran.SetRingtoneService.RINGTONE_SET");

			filter.addAction("com.stream.alquran.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			ringtoneReceiver = new Podcast12517$SetRingtoneReceiver(this);
			
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}
		
		// Playlist manager outcomes: loaded, not loaded, saved, expanded and error.
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.stream.alquran.Podcast12517.PlaylistManager.broadcast.PLAYLIST_LOADED");

			filter.addAction("com.stream.alquran.Podcast12517.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.stream.alquran.Podcast12517.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.stream.alquran.Podcast12517.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.stream.alquran.Podcast12517.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			playlistManagerReceiver = new Podcast12517$PlaylistManagerReceiver(this);
			
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}
	}


	@Override
	protected void onStop() {
		super.onStop();
		
		// Saves the playlist unless the manager is already saving or expanding it.
		if (playlistExpandable && !Podcast12517_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		
		if (cacheLoader != null) {
			cacheLoader.cancel(true);
			cacheLoader = null;
		}
		
		// Unbinds the audio service only if bound, then resets both flags so onStart binds again.
		if (serviceBound) {
			unbindService(serviceConnection);
			
			serviceBound = false;
			serviceBinding = false;
		}

		// Detaches the cache service from the adapter before unbinding it.
		PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();

		if (adapter != null) {
			adapter.setStatusSource((CacheManager) null);
		}

		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);

			cacheServiceBound = false;
			cacheServiceBinding = false;
		}
		
		if (cacheReceiver != null) {
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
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

		// View references are dropped so that they are looked up again after a restart.
		trackTitleView = null;
		seekBar = null;

		hideRefreshProgress();
		
		ActivityHooks.onStop(this);
	}
	
	
	@Override
	protected void onUserLeaveHint() {
		AudioService service = audioService;
	}
}
