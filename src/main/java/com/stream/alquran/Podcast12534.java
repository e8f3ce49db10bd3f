/*
 * Shows the podcast's episode list and lets the user play, download, share or inspect each track.
 * onStart binds AudioService and AudioCacheService and registers four broadcast receivers, and
 * onStop releases them; the receivers write back into fields such as playlist, audioService and
 * seekBar. The playlist comes straight from bundled resource arrays or, when expandable, from
 * Podcast12534_PlaylistManager through load and expand requests answered by broadcasts.
 * Context-menu entries carry an action in their group id and the adapter position in their item
 * id. Scroll position and track-info dialog state survive restarts through preferences and the
 * instance bundle.
 */
package com.stream.alquran;

import android.app.Activity;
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

public class Podcast12534 extends 
	SherlockListActivity implements View.OnClickListener {
	
	/**
	 * Null whenever the audio service is not available and cleared in onDestroy; the receivers and
	 * menu code read it directly, so uses check it first or go through isCurrentPlaylistPlaying.
	 */
	AudioService audioService;
	/**
	 * Null while unbound; the download and delete actions then fall back to sending intents to
	 * AudioCacheService.
	 */
	AudioCacheService audioCacheService;
	
	/**
	 * Each receiver is null while unregistered: onStart creates and registers only the null ones,
	 * and onStop unregisters and nulls them, so no receiver is registered twice.
	 */
	private Podcast12534$AudioCacheServiceReceiver audioCacheReceiver;
	private Podcast12534$AudioServiceReceiver audioServiceReceiver;
	private Podcast12534$SetRingtoneReceiver setRingtoneReceiver;
	private Podcast12534$PlaylistManagerReceiver playlistManagerReceiver;
	
	/**
	 * Item whose metadata dialog 3 is loading; it is kept across recreation in the bundle so
	 * onPrepareDialog can restart the load.
	 */
	AudioItem gettingTrackInfo;
	/**
	 * Started by the cache receiver when the cache file loads, and cancelled in onStop.
	 */
	CacheSyncTask4 cacheLoadTask;
	/**
	 * Current metadata loader for dialog 3; cancelled in onDestroy.
	 */
	Loadable trackInfoTask;

	private View trackInfoView;
	private final Handler handler = new Handler();
	/**
	 * Playlist shown in the list; the playlist manager receiver replaces it when a load or expand
	 * is reported.
	 */
	Playlist playlist; 
	private PlayMode playerType = PlayMode.STREAM;
    private RepeatingTask callbackHolder = new RepeatingTask(new RepeatingTaskCallback(this));

	/**
	 * Holds the value from ActionBarHelper.getThemeId, set in onCreate and passed to the
	 * action-bar helpers and ActionBarHelper.getTitle; playTrack's parameter of the same name
	 * shadows it.
	 */
	int trackIndex = -1;
	/**
	 * Added to every adapter position to get a playlist index; it is private and never assigned
	 * here, so it stays 0 and positions equal indexes.
	 */
	private int listOffset;
	Runnable scrollRunnable = new ListScrollRunnable(this); 
	/**
	 * Mirrors the title text so onSaveInstanceState can restore it.
	 */
	private String statusText;
	/**
	 * setRepeatMode reuses one toast, so quick repeated taps replace the message instead of
	 * queuing several.
	 */
	private Toast toast = null;
	/**
	 * Carries the list view's saved state from onRestoreInstanceState to onResume, where it is
	 * applied once and then cleared.
	 */
	private Parcelable listState;
    int trackInfoScrollY;
	TextView timeCurrentView;
	String trackInfoArtist;
	String trackInfoAlbum;
    String trackInfoTitle;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
	SeekBar seekBar;
	/**
	 * serviceBound and serviceBinding together keep bindAudioService and playTrack from binding
	 * twice; onStop clears both after unbinding.
	 */
	boolean serviceBound = false;
	private boolean serviceBinding = false;
	boolean cacheServiceBound;
	boolean showingTrackInfo;
	/**
	 * True when the track resources describe a playlist that must be loaded or expanded through
	 * the playlist manager instead of built directly.
	 */
	private boolean playlistExpandable;
	private boolean retainingConfig;
	/**
	 * needRefreshAction keeps the refresh item in the options menu; refreshing records a spinner
	 * request made before the menu existed.
	 */
	private boolean needRefreshAction;
	private boolean refreshing;
	private MenuItem refreshMenuItem;
	CacheManager pendingPlayback;
	private boolean cacheServiceBinding;
	
	/**
	 * These flags are private and not reassigned in this class, so context-menu groups 1 to 3 are
	 * consumed without action and the share item is removed from the options menu, while sharing
	 * from the context menu stays on.
	 */
	private boolean canSetRingtone = false;
	private boolean canSetNotification = false;
	private boolean canSetAlarm = false;
	private boolean canShare = true;
	private boolean shareActionEnabled = false;
	/**
	 * When true, the next updateListAdapter call may start track 0; onCreate clears it.
	 */
	boolean pendingListSync;

	boolean downloadsEnabled = false;
	private ImageView backgroundImage; 
	
	/**
	 * Shared by every instance; gates the download entries of the context menu.
	 */
	static boolean showDownloadOptions = true;
	private TextView trackTitleView;
	/**
	 * Recorded in onCreate; -1 until then.
	 */
	private int displayRotation = -1;
	
	private ServiceConnection audioServiceConnection = new PodcastAudioServiceConnection(this);
	private ServiceConnection audioCacheConnection = new PodcastAudioCacheConnection(this);
	
	/**
	 * Static, so all instances share one helper for the home-as-up decision.
	 */
	private static HomeAsUpHelper displayHelper = new HomeAsUpHelper();

	/**
	 * Builds the share text for one item. A non-empty title gives title (album, artist, date)
	 * followed by the URI, leaving out missing parts; with no title only the URI is used. For
	 * example, title T, album A, artist B and no year give T (A, B), a space and the URI, all
	 * wrapped in R.string.listening_to. A null item yields the template applied to an empty
	 * string.
	 */
	private String describeTrack(AudioItem item) {
		String text = "";
		if (item != null) {

			String title = item.getTitle();
			if (title != null && title.length() > 0) {
				String album = item.getAlbum();
				String artist = item.getArtist();
				String year = item.getYear();
				boolean hasAlbum = 
						album != null && album.length() > 0;
				boolean hasArtist = 
						artist != null && artist.length() > 0;
				boolean hasYear = 
						year != null && year.length() > 0;

				text = title;
				if (hasAlbum || hasArtist || hasYear) {
					text = title + " (";
					if (hasAlbum) {
						text += album;
						if (hasArtist) {
							text += ", " + artist;
						}
						// The year string is parsed by DateParser and shown as an abbreviated date
						// through DateUtils.
						if (hasYear) {
							text += ", " + DateUtils.formatDateTime(this, 
									DateParser.parse(year).getTime(), 
									DateUtils.FORMAT_SHOW_DATE | 
									DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (hasArtist) {
						text += artist;
						if (hasYear) {
							text += ", " + DateUtils.formatDateTime(this, 
									DateParser.parse(year).getTime(), 
									DateUtils.FORMAT_SHOW_DATE | 
									DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (hasYear) {
						text += DateUtils.formatDateTime(this, 
								DateParser.parse(year).getTime(), 
								DateUtils.FORMAT_SHOW_DATE | 
								DateUtils.FORMAT_ABBREV_ALL);
					}
					text += ")";
				} 
				if (text.length() > 0) {
					text += " ";
				}
				text += item.getUri();
			} else {
				String uri = item.getUri();
				if (uri != null && uri.length() > 0) {				
					text = item.getUri();
				}
			}
		}
		return getString(R.string.listening_to, text);
	}
	
	/**
	 * Checks one playlist item and hands it to SetRingtoneService, whose outcome is broadcast back
	 * to SetRingtoneReceiver. Each failed check shows its own toast: external storage not mounted,
	 * no playlist, an index out of range, or a live stream, which is refused.
	 */
	private void setAsRingtone(int listIndex, int toneType) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			Playlist playlist = null;
			if (this.playlist != null) {
				playlist = this.playlist;
			}
			AudioItem item = null;
			if (playlist != null) {
				if (playlist.isValidIndex(listIndex)) {
					item = playlist.getItem(listIndex);
				}
				if (item != null) {
					if (item.getSource().isLiveStream()) {
						Toast.makeText(this, getString(
								R.string.unable_to_set_live_stream, 
								getRingtoneTypeName(toneType)), 
								Toast.LENGTH_LONG).show();
					} else {
						TelephonyManager tm = 
								(TelephonyManager) getSystemService(
										Context.TELEPHONY_SERVICE);
						// A missing TelephonyManager counts as a phone. On a device reporting
						// PHONE_TYPE_NONE only the ringtone type is refused, and notification and
						// alarm tones still go through.
						boolean isPhone = tm == null ||
				        tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
						if (isPhone || toneType != RingtoneManager.TYPE_RINGTONE) {
							Intent intent = new Intent(Podcast12534.this, 
									SetRingtoneService.class);
							intent.putExtra("com.stream.alquran.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.stream.alquran.SetRingtoneService.AUDIO_FOLDER",
									playlist.getFolder());
							intent.putExtra("com.stream.alquran.SetRingtoneService.RINGTONE_TYPE", toneType);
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
			Toast.makeText(this, 
					getString(R.string.unable_to_set_no_external_storage, 
							getRingtoneTypeName(toneType)), 
							Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Asks the playlist manager to read the saved JSON playlist, passing maxAge as
	 * MAX_AGE_MILLISECS. onCreate passes 0 while a track-info request is pending and one day
	 * otherwise, and onRestart passes one day. The answer returns as PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED to PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent(
    			"com.stream.alquran.Podcast12534.PlaylistManager.action.LOAD", null, Podcast12534.this, 
				Podcast12534_PlaylistManager.class);
    	intent.putExtra("com.stream.alquran.PlaylistManager.extra.FILENAME", 
    			"Podcast12534_playlist.json");
    	intent.putExtra("com.stream.alquran.PlaylistManager.extra.MAX_AGE_MILLISECS", 
    			maxAge);
		startService(intent);
	}

	/**
	 * Creates the PlaylistAdapter on first use and afterwards only retargets it, so the same
	 * adapter survives playlist reloads. The scroll position written by saveListState is then
	 * reapplied; with no saved values both keys default to 0, the top of the list.
	 */
	void updateListAdapter(ListView listView) {
		if (listView != null) {
			if (getListAdapter() == null) {
				PlaylistAdapter pla = new PlaylistAdapter(this, playlist, 
						audioCacheService, R.layout.podcast_list_row_podcast12534);
				setListAdapter(pla);
            } else {
				PlaylistAdapter pla = (PlaylistAdapter) getListAdapter();
				if (pla != null) {
					pla.setPlaylist(playlist);
					// A null cache service is not passed on; onStop is where the adapter's status
					// source is cleared.
					if (audioCacheService != null) {
						pla.setStatusSource(audioCacheService);
					}
				}
			}
			SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
			if (prefs != null) {
				int listPos = prefs.getInt("listIndex", 0);
				int listTop = prefs.getInt("listTop", 0);
				getListView().setSelectionFromTop(listPos, listTop);
			}
			// A pending sync starts track 0 when the service is still preparing, or is paused on a
			// different playlist. The flag is then cleared, so this happens at most once per
			// request.
			if (pendingListSync
					&& playlist != null
					&& audioService != null) {
				Playlist aPlaylist = audioService.getPlaylist();				
				boolean isPlaying = playlist.isSamePlaylist(aPlaylist);				
				if (audioService.isPreparing() || 
						(audioService != null && audioService.isPaused() &&
						!isPlaying)) {
					playTrack(0);
				}
				pendingListSync = false;
			}
		}
	}	

	// Whether the cached file for the given uri exists on disk.
	boolean isCachedFileAvailable(String uri) {
		// The null and length checks come first, so getFilePath is never asked for a null or empty
		// URI.
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getFilePath(uri)).exists();
	}

	// Hands the new playlist to the audio service, keeping the current track if the old playlist is compatible.
	void syncServicePlaylist(Playlist newPlaylist) {
		// Does nothing while the service is unbound. If the service holds a playlist other than
		// the activity's current one, it is replaced only when isSamePlaylist matches it to
		// newPlaylist. The current position is then carried over, falling back to finding the
		// service's current item in newPlaylist by object and then by URI.
		if (audioService != null && newPlaylist != null) {
			Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null) {
				if (!oldPlaylist.sameAs(playlist)) {
					if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// If the old cursor is -1 or no longer points at the item the service is
					// playing, the index is recomputed from that item; for example, an item at old
					// index 3 that now sits at 5 makes 5 current.
					int index = oldPlaylist.getCurrentIndex();
					if (index == -1 ||
							!AudioItem.isSame(oldPlaylist.getItem(index),
									audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = newPlaylist.indexOf(current);
							if (index == -1) {
								index = newPlaylist.indexOfUri(current.getUri());
							}
						} else {
							index = -1;
						}
					}
					// An index of -1 or out of range leaves newPlaylist's own current index
					// untouched.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.indexOfUri(audioService.getPlayingUri());
			}
			// The service receives newPlaylist unless the early return above was taken.
			audioService.setPlaylist(newPlaylist);
			audioService.refresh();
		}
	}
	
	/**
	 * Applies a repeat mode to the service and the playlist, where present, and stores its name
	 * under REPEAT_MODE, the key onClick reads to cycle modes. A null or empty message shows no
	 * toast; otherwise the shared toast is reused.
	 */
	private void setRepeatMode(RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		} 
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}
		SharedPreferences prefs = getSharedPreferences(
				"com.stream.alquran.SoundBoardActivity", Activity.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				// commit writes synchronously, so the next tap on the repeat box reads the new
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
	 * Stores the text for the bundle and shows it in the track_title view, which is looked up
	 * lazily; playTrack and onStop drop the cached view so the next call finds it again.
	 */
	void setStatusText(String status) {
		statusText = status;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(status);
		}
	}
	
	/**
	 * Starts playback of one playlist index through the bound service, and sends nothing while
	 * audioService is null. The item comes from the list adapter, so an adapter must already be
	 * set. The service gets the playlist before the PLAY intent, so TRACK_INDEX refers to it. The
	 * resume position stored in the cache service goes along as SEEK_TO: a stored 90000 is sent as
	 * is, and a negative value means no extra.
	 */
	final void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		AudioItem item = (AudioItem) getListAdapter().getItem(trackIndex);
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.refresh();
				audioService.setActive(true);			
				Intent intent = new Intent(audioService.getPlayAction(), null, this, 
						audioService.getClass());
				intent.putExtra("com.stream.alquran.extra.TRACK_INDEX", trackIndex);
				if (audioCacheService != null) {
					String audioUri = item.getUri();
					int seekTo = audioCacheService.getInt(audioUri);
					if (seekTo >= 0) {
						intent.putExtra("com.stream.alquran.extra.SEEK_TO", seekTo);
					}
				} 
				startService(intent);
				// Dropping the cached title view makes setStatusText look it up again.
				trackTitleView = null;
				// Binds only when not already bound; serviceBinding marks the request as in
				// flight.
				if (!serviceBound) {
					serviceBinding = true;
					bindService(intent, audioServiceConnection, 
							Context.BIND_AUTO_CREATE);
				}
			}
		}
	}
	
	/**
	 * Maps a RingtoneManager type to its display name; any other type throws
	 * IllegalArgumentException, so callers may pass only the three tone types.
	 */
	private String getRingtoneTypeName(int toneType) {
		String name = "";
		switch (toneType) {
		case RingtoneManager.TYPE_RINGTONE: {
			name = getString(R.string.ringtone);
			break;
		}
		case RingtoneManager.TYPE_NOTIFICATION: {
			name = getString(R.string.notification_sound);
			break;
		}
		case RingtoneManager.TYPE_ALARM: {
			name = getString(R.string.alarm_sound);
			break;
		}
		default: {
			throw new IllegalArgumentException("Invalid type: " + toneType);
		}
		}
		return name;
	}
	
	/**
	 * Requests a rebuild of the playlist from the bundled resource arrays. A skeleton playlist
	 * from PlaylistExpander is published as the manager's current playlist, and the EXPAND intent
	 * carries the four resource array ids plus the file to save to afterwards. The refresh spinner
	 * then starts, and PlaylistManagerReceiver stops it on PLAYLIST_EXPANDED or ERROR_EXPANDING.
	 * If no skeleton could be built, a toast appears and the list is redrawn from the existing
	 * playlist.
	 */
	final void expandPlaylist() { 
		Intent intent = 
				new Intent("com.stream.alquran.Podcast12534.PlaylistManager.action.EXPAND", null, 
						getApplicationContext(), Podcast12534_PlaylistManager.class);
		
    	Playlist playlist = 
    			new PlaylistExpander(this)
    			.setName("Podcast12534/podcast_playlist_477679_495624_12534")
    			.setExpandMode(ExpandMode.MANUAL)
    			.setShuffleMode(getShuffleMode())
    			.setRepeatMode(RepeatMode.OFF)
    			.setDetailActivity("com.stream.alquran.Podcast12534_Episode")
    			.build();
    	if (playlist != null) {
			Podcast12534_PlaylistManager.setCurrentPlaylist(playlist);
		
    		intent.putExtra("com.stream.alquran.PlaylistManager.extra.FILES_RES_ID", 
					R.array.Podcast12534_track_files);
		    intent.putExtra("com.stream.alquran.PlaylistManager.extra.TITLES_RES_ID", 
					R.array.Podcast12534_track_titles);
			intent.putExtra("com.stream.alquran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
					R.array.Podcast12534_track_descriptions);
			intent.putExtra("com.stream.alquran.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
					R.array.Podcast12534_track_types);
		
	    	intent.putExtra("com.stream.alquran.PlaylistManager.extra.FILENAME", 
	    			"Podcast12534_playlist.json");
	    	intent.putExtra("com.stream.alquran.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
					true);
			startService(intent);
			showRefreshing();
    	} else {
    		Toast.makeText(Podcast12534.this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
    		updateListAdapter(getListView());
    	}
	}
	
	/**
	 * Returns SEQUENTIAL on every call as written, because the local starts non-null; callers feed
	 * this value into new playlists and into the receivers.
	 */
	final ShuffleMode getShuffleMode() {
		ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.getShuffleMode();
			} else {
				if (audioService != null) {
					shuffleMode = audioService.getShuffleMode();
				} else {
					shuffleMode = ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return shuffleMode;
	}
	
	/**
	 * Stores the first visible row and its pixel offset, which updateListAdapter reads back, plus
	 * the playback state name and the current index. A row scrolled 40 pixels off the top saves
	 * listTop as -40, so restoring lands on the same scroll.
	 */
	private void saveListState() {
		int index = getListView().getFirstVisiblePosition();
		View v = getListView().getChildAt(0);
		int y = (v == null) ? 0 : v.getTop();
		SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", index);
				editor.putInt("listTop", y);
				if (playlist != null) {
					editor.putString("playerState", playlist.getState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}
	
	/**
	 * True when the service is bound and holds a playlist that isSamePlaylist matches to this one,
	 * whether or not audio is actually playing; the audio receiver and the prev and next buttons
	 * rely on it.
	 */
	final boolean isCurrentPlaylistPlaying() {
		boolean isPlaying = audioService != null 
				&& playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
		return isPlaying;
	}
	
	/**
	 * Builds a plain-text share. With an active service it uses the now-playing text, skipped when
	 * it equals the no_track placeholder, plus the current item's URI; otherwise it describes the
	 * playlist's current item. If neither gives any text, the action-bar title is used.
	 */
	private Intent buildShareIntent() {
		String text = "";
		if (audioService != null && audioService.isActive()) {
			String nowPlaying = audioService.getNowPlayingText();
			if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
				text = getString(R.string.listening_to, nowPlaying);
			}
			AudioItem item = audioService.getCurrentItem();
			if (item != null) {
				if (text.length() > 0) {
					text += " ";
				}
				text += item.getUri();
			}
		} else {
			if (playlist != null && playlist.getCurrentIndex() != -1) {
				text = describeTrack(playlist.getCurrentItem());
			}
		}
		if (text.length() == 0) {
			text = getString(R.string.listening_to, ActionBarHelper.getTitle(this, trackIndex));
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, text);
		return intent;
	}
	
	/**
	 * Shows the spinner in the refresh item when the menu exists. Otherwise it sets refreshing, so
	 * onCreateOptionsMenu starts the spinner once the item is created; the flag is also saved in
	 * the bundle across recreation.
	 */
	private void showRefreshing() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			refreshing = false;
		} else {
			refreshing = true;
		}
	}
	
	/**
	 * Clears both the visible spinner and any deferred request.
	 */
	final void hideRefreshing() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		refreshing = false;
	}

	/**
	 * The intent names only the file, so the playlist to write is published through
	 * setCurrentPlaylist before the service starts.
	 */
	final void savePlaylist() {
		Intent intent = 
				new Intent("com.stream.alquran.Podcast12534.PlaylistManager.action.SAVE", null, 
						this, Podcast12534_PlaylistManager.class);
    	intent.putExtra("com.stream.alquran.PlaylistManager.extra.FILENAME", 
    			"Podcast12534_playlist.json");
    	Podcast12534_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Binds without starting the service; the guard stops a second bind while one is bound or
	 * pending.
	 */
	final void bindAudioService() {
    	if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent toBind = new Intent(
					"com.stream.alquran.audio.action.START", null, 
					Podcast12534.this, AudioService.class);
			toBind.putExtra("com.stream.alquran.extra.PLAYER_TYPE", 2);
			bindService(toBind, audioServiceConnection, Context.BIND_AUTO_CREATE);
    	}
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    }
    
	@Override
	public void onBackPressed() {
		// The hooks run before super, while the activity is still in front.
		ActivityHooks.onBackPressed(this);
		super.onBackPressed();
	}

	@Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // Play hands the playlist to the service and sends its current index, or 0 when
                // there is no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.refresh();
                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                                                      audioService.getClass());
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.stream.alquran.extra.TRACK_INDEX", index);
                    intent.putExtra("com.stream.alquran.extra.PLAYER_TYPE", 2);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service is playing this playlist, prev and next go to the service;
                // otherwise only the playlist cursor moves and the rows are redrawn, so nothing
                // starts playing.
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService
                            .getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        BaseAdapter adapter = (BaseAdapter) getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService
                            .getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.moveToNext(AdvanceMode.MANUAL);
                        BaseAdapter adapter = (BaseAdapter) getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle_box) {
                ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    shuffleMode = ShuffleMode.SHUFFLE;
                    String message = getString(R.string.audio_shuffle_is_on);
                } else {
                    shuffleMode = ShuffleMode.SEQUENTIAL;
                    String message = getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat_box) {
                SharedPreferences prefs = getSharedPreferences(
                        "com.stream.alquran.SoundBoardActivity", Activity.MODE_PRIVATE);
                // The current mode is read back from the preference setRepeatMode writes, so taps
                // cycle OFF, ONE_TRACK, ALL_TRACKS and back to OFF; valueOf throws if the stored
                // string is not a RepeatMode name.
                RepeatMode repeatMode = RepeatMode.valueOf(
                        prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
                switch (repeatMode) {
                case OFF: {
                    repeatMode = RepeatMode.ONE_TRACK;
                    String message = getString(R.string.repeating_current_song);
                    setRepeatMode(repeatMode, message);
                    break;
                }
                case ONE_TRACK: {
                    repeatMode = RepeatMode.ALL_TRACKS;
                    String message = getString(R.string.repeating_all_songs);
                    setRepeatMode(repeatMode, message);
                    break;
                }
                case ALL_TRACKS: {
                    repeatMode = RepeatMode.OFF;
                    String message = getString(R.string.repeat_is_off);
                    setRepeatMode(repeatMode, message);
                    break;
                }
                default: {
                    break;
                }
                }
            }
        }
    }

    /**
     * Dispatches a context-menu choice: the group id picks the action and the item id holds the
     * adapter position, which becomes a playlist index by adding listOffset. Items with id -1 and
     * unknown groups go to super, and every known group reports the item as handled even when it
     * did nothing.
     */
    @Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean itemHandled = false;
		int base = item.getItemId();
		if (base != -1) {
			boolean hasPlaylist = playlist != null;
			switch (item.getGroupId()) {
			case 1: {
				if (canSetRingtone) {
					setAsRingtone(base + listOffset, 
							RingtoneManager.TYPE_RINGTONE);
				}
				itemHandled = true;
				break;
			} case 2: {
				if (canSetNotification) {
					setAsRingtone(base + listOffset, 
							RingtoneManager.TYPE_NOTIFICATION);
				}
				itemHandled = true;
				break;
			} case 3: {
				if (canSetAlarm) {
					setAsRingtone(base + listOffset, 
							RingtoneManager.TYPE_ALARM);
				}
				itemHandled = true;
				break;
			} case 4: {
				if (canShare) {
					Intent intent = null;
					if (hasPlaylist) {
						int index = base + listOffset;
						Playlist playlist = this.playlist;
						AudioItem audioItem = null;
						if (playlist != null) {
							audioItem = playlist.getItem(index);
						}
						if (audioItem != null) {
							String text = describeTrack(audioItem);
							if (text.length() == 0) {
								text = getString(R.string.listening_to, ActionBarHelper.getTitle(this, trackIndex));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, 
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, 
								Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				itemHandled = true;
				break;
			} case 6: {
				if (hasPlaylist) {
					int pos = base + listOffset;
					AudioItem audioItem = null;
					Playlist playlist = this.playlist;
					if (playlist != null) {
						audioItem = playlist.getItem(pos);
					}
					if (audioItem != null) {
						audioItem.getSource().isLiveStream();
						gettingTrackInfo = audioItem;
						showDialog(3);
					}
				}
				itemHandled = true;
				break;
			} case 11: {
				if (hasPlaylist) {
					Playlist playlist = this.playlist;
					AudioItem audioItem = null;
					if (playlist != null) {
						audioItem = playlist.getItem(base + listOffset);
					}
					// Downloads apply only to remote, non-live items. A bound cache service is
					// called directly; otherwise the DOWNLOAD intent starts it with AUTOPLAY true,
					// so the cache receiver starts playback once the download finishes.
					if (audioItem != null && audioItem.isRemote() && !audioItem.getSource().isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.getUri(), false, true);
						} else {
							Intent download = new Intent("com.stream.alquran.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							download.putExtra("com.stream.alquran.extra.FROM_URI", audioItem.getUri());
							download.putExtra("com.stream.alquran.extra.AUTOPLAY", true);
							startService(download);
						}
					}
				}
				itemHandled = true;
				break;
			} case 12: {
				if (hasPlaylist) {
					Playlist playlist = this.playlist;
					AudioItem audioItem = null;
					if (playlist != null) {
						audioItem = playlist.getItem(base + listOffset);
					}
					if (audioItem != null && audioItem.isRemote() && !audioItem.getSource().isLiveStream()) {
						if (audioCacheService != null) {
							// Same as the group above, but without autoplay.
							audioCacheService.download(audioItem.getUri(), false, false);
						} else {
							Intent download = new Intent("com.stream.alquran.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							download.putExtra("com.stream.alquran.extra.FROM_URI", audioItem.getUri());
							download.putExtra("com.stream.alquran.extra.AUTOPLAY", false);
							startService(download);
						}
					}
				}
				itemHandled = true;
				break;
			} case 13: {
				if (hasPlaylist) {
					if (audioCacheService != null) {
						Playlist playlist = this.playlist;
						AudioItem audioItem = null;
						if (playlist != null) {
							audioItem = playlist.getItem(base + listOffset);
						}
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.getUri());
						}
					}
				}
				itemHandled = true;
				break;
			} case 14: {
				// Groups 14 and 15 both play the chosen index; the menu uses 15 for cached or
				// local items and 14 for streaming.
				int index = base + listOffset;
				playTrack(index);
				itemHandled = true;
				break;
			} case 15: {
				int index = base + listOffset;
				playTrack(index);
				itemHandled = true;
				break;
			} case 16: {
				if (audioService != null) {
					int pos = base + listOffset;
					Playlist aPlaylist = audioService.getPlaylist();
					boolean status = false;
					// Pause applies only when the service holds this playlist and the chosen row
					// is its current index; stop below uses the same test.
					if (playlist != null && playlist.isSamePlaylist(aPlaylist)) {
						status = playlist.isCurrentIndex(pos);
					}					
					if (status) {
						audioService.refresh();
						audioService.setActive(true);
						Intent srv = new Intent(audioService.getPauseAction(), null, Podcast12534.this, 
								audioService.getClass());
						startService(srv);
					}						
				}
				itemHandled = true;
				break;
			} case 17: {
				if (audioService != null) {
					int pos = base + listOffset;
					Playlist aPlaylist = audioService.getPlaylist();
					boolean status = false;
					if (playlist != null && playlist.isSamePlaylist(aPlaylist)) {
						status = playlist.isCurrentIndex(pos);
					}					
					if (status) {
						audioService.refresh();
						audioService.setActive(true);
						Intent srv = new Intent(audioService.getStopAction(), null, Podcast12534.this, 
								audioService.getClass());
						startService(srv);
					}						
				}
				itemHandled = true;
				break;
			} case 18: {
				if (audioService != null && playlist != null) {
					int pos = base + listOffset;
					boolean pending = false;
					Playlist playlist = this.playlist;
					Playlist aPlaylist = audioService.getPlaylist();
					// Rewind seeks the service to 0 only for the current track. When the cache
					// service is bound, it also resets the stored resume position to 0, so a later
					// playTrack sends SEEK_TO 0.
					boolean status = playlist.isSamePlaylist(aPlaylist) && playlist.isCurrentIndex(pos);
					if (status) {
						audioService.refresh();
						audioService.setActive(true);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							String uri = playlist.getUri(pos);
							audioCacheService.putInt(uri, 0);
						}
						pending = true;
					} else {
	    				if (audioCacheService != null) {
	    					String uri = playlist.getUri(pos);
	    			    	audioCacheService.putInt(uri, 0);
	    			    	pending = true;
	    				}
	    			}
	    			if (pending) {
	    				BaseAdapter adapter = (BaseAdapter) getListAdapter();
	    				if (adapter != null) {
	    					adapter.notifyDataSetChanged();
	    				}
	    			}
	    		}
	    		itemHandled = true;
				break;
				
			} case 19: {
				if (hasPlaylist) {
					Playlist playlist = this.playlist;
					AudioItem audioItem = null;
					if (playlist != null) {
						audioItem = playlist.getItem(base + listOffset);
					}
					if (audioItem != null) {
						// Deletion goes through the bound cache service, or through a DELETE
						// intent when unbound; the DELETED broadcast then shows a toast for items
						// in this playlist.
						if (audioCacheService != null) {
							audioCacheService.deleteFile(audioItem.getUri());
						} else {
							Intent delete = new Intent("com.stream.alquran.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
							delete.putExtra("com.stream.alquran.extra.FROM_URI", audioItem.getUri());
							startService(delete);
						}
					}
				}
				itemHandled = true;
				break;
			} default: {
				return super.onContextItemSelected(item);
			}
			}
		} else {
			itemHandled = super.onContextItemSelected(item);
		}
		return itemHandled;
	}

    /**
     * Sets up the layout, action bar, context menu and background, restores dialog and refresh
     * state from the bundle, then decides where the playlist comes from.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);
    	if (trackIndex == -1) {
    		trackIndex = ActionBarHelper.getThemeId(this);
    	}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ActionBarHelper.setupActionBar(actionBar, false, displayHelper
					.shouldUseHomeAsUp(this, "list"));
			ActionBarHelper.applyTheme(this, actionBar, trackIndex);
		}
		ListView listView = getListView();
		registerForContextMenu(listView);
		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null) {
			ImageLoader.loadImage(backgroundImage, getResources(), 
					R.drawable.podcast12534_background_image);
		}
		View backgroundFrosting = findViewById(R.id.background_frosting);
		if (backgroundFrosting != null) {
			backgroundFrosting.setBackgroundColor(0x7F333333);
		}
		// Restores the track-info dialog fields, the status text and the refresh flags saved by
		// onSaveInstanceState.
		if (savedInstanceState != null) {
			showingTrackInfo = 
					savedInstanceState.getBoolean("ShowingTrackInfo");
			gettingTrackInfo = 
					savedInstanceState.getParcelable("GettingTrackInfo");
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
			
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setStatusText(statusText);
			}
			refreshing = 
					savedInstanceState.
					getBoolean("StartProgressWhenActionReady");
			needRefreshAction = 
					savedInstanceState.
					getBoolean("NeedRefreshAction");
			playlistExpandable = 
					savedInstanceState.
					getBoolean("PlaylistIsExpandable");
		}
		pendingListSync = false;
		// When the manager is idle, an expandable playlist is requested from the saved file and
		// the refresh item is enabled; otherwise the playlist is built synchronously from the four
		// resource arrays and shown at once.
		if (!Podcast12534_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = 
					Playlist.isExpandable(this, R.array.Podcast12534_track_types, 
							R.array.Podcast12534_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				//Load playlist
				loadPlaylist(showingTrackInfo || 
						gettingTrackInfo != null ? 0 :
						DateUtils.DAY_IN_MILLIS);
			} else {
				// Build the playlist from the bundled resource arrays
				Playlist playlist = new PlaylistExpander(this)
					.setName("Podcast12534/podcast_playlist_477679_495624_12534")
					.setTracks(this, R.array.Podcast12534_track_files, 
					R.array.Podcast12534_track_titles, 
					R.array.Podcast12534_track_descriptions, 
					R.array.Podcast12534_track_types)
					.setExpandMode(ExpandMode.MANUAL)
					.setShuffleMode(getShuffleMode())
					.setRepeatMode(RepeatMode.OFF)
					.setDetailActivity("com.stream.alquran.Podcast12534_Episode")
					.build();
				this.playlist = playlist;
				updateListAdapter(listView);
			}
		} else {
			// A load or expand already in progress is not restarted, and its broadcast will reach
			// the receiver registered in onStart. Expandability is recomputed only on a fresh
			// start, since recreation restored it from the bundle, and the spinner shows if the
			// manager is expanding.
			if (savedInstanceState == null) {
			playlistExpandable = 
					Playlist.isExpandable(this, R.array.Podcast12534_track_types, 
						R.array.Podcast12534_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Podcast12534_PlaylistManager.isExpanding(this)) {
				showRefreshing();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		ActivityHooks.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));
		ThemeHelper.apply(this);
		WindowManager wm = 
				(WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}

    /**
     * Builds the per-row menu. Each entry's group id names the action handled in
     * onContextItemSelected, and its item id is the adapter position. A position outside the
     * playlist gets no entries at all, and while the cache service is unbound only share and track
     * info appear.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view,
    		ContextMenu.ContextMenuInfo menuInfo) {
    	super.onCreateContextMenu(menu, view, menuInfo);
    	AdapterView.AdapterContextMenuInfo adapterInfo =
                (AdapterView.AdapterContextMenuInfo) menuInfo;
    	boolean hasPlaylist = playlist != null;
    	int index = adapterInfo.position + listOffset;
    	if (hasPlaylist) {
    		if (!playlist.isValidIndex(index)) {
    			hasPlaylist = false;
    		}
    	} 
    	if (hasPlaylist) {
	    	AudioItem item = null;
	    	Playlist p = playlist;
	    	if (p != null) {
	    		item = p.getItem(index);
	    	}
	    	if (item != null) {
	    		menu.setHeaderTitle(item.getTitle());
	    	} else {
	    		menu.setHeaderTitle(R.string.audio_context_menu_title);
	    	}
	    	if (audioCacheService != null) {
	    		// This branch serves local items, non-remote items and remote items already in the
	    		// cache; the else branch covers remote items not yet cached.
	    		if (item == null || !item.isRemote() || item.isLocal() ||
	    				audioCacheService.isLoaded(item.getUri())) {
			    	// pending ends up true when this row is the service's current track in this
			    	// playlist.
			    	boolean pending = false;
		    		if (audioService != null) {
		    			Playlist aPlaylist = audioService.getPlaylist();
						pending = playlist.isSamePlaylist(aPlaylist);
		    		}
					if (pending) {
						pending = playlist.isCurrentIndex(index);
					}					
					PlaybackState playbackState = playlist.getState();			    	
			    	// Play is offered unless this row is the current track and is already playing.
			    	if (!pending || playbackState != PlaybackState.Playing) {
			    		menu.add(15, adapterInfo.position, 0,
			    				R.string.audio_context_menu_play);
			    	}
					if (pending) {
				    	if (playbackState == PlaybackState.Playing || playbackState == PlaybackState.Preparing) {
							menu.add(16, adapterInfo.position, 0,
									R.string.audio_context_menu_pause);
				    	}
				    	if (playbackState != PlaybackState.Stopped) {
							menu.add(17, adapterInfo.position, 0,
									R.string.audio_context_menu_stop);
				    	}
						// Rewind for the current track depends on the service position; for other
						// rows it depends on the resume position stored in the cache service.
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(18, adapterInfo.position, 0,
									R.string.audio_context_menu_rewind);
						}
					} else {
						int seekTo = audioCacheService.getInt(item.getUri());
		    			if (seekTo > 0) {
							menu.add(18, adapterInfo.position, 0,
									R.string.audio_context_menu_rewind);
		    			}
		    		}
				    if (item != null) {
					    	if (audioCacheService.isLoaded(item.getUri())) {
					    	menu.add(19, adapterInfo.position, 0,
			    			R.string.audio_context_menu_delete);
					    }
				    }
	    		} else {
			    	if (showDownloadOptions) {
				    	boolean available = false;
				    	String uri = item.getUri();
				    	if (audioCacheService != null) {
				    		CacheState state = audioCacheService.loadItem(uri);
				    		// Download entries appear only when the item is not queued,
				    		// downloading, downloaded or playing; download-and-play is also hidden
				    		// while the item streams.
				    		available = state != CacheState.QUEUED && 
				    				state != CacheState.DOWNLOADING &&
				    				state != CacheState.DOWNLOADED &&
				    				state != CacheState.PLAYING;
				    	}
				    	if (available) {
			    			if (audioCacheService.loadItem(item.getUri()) != 
			    					CacheState.STREAMING) {
								menu.add(11, adapterInfo.position, 0,
										R.string.audio_context_menu_download_and_play);
			    			}
							menu.add(12, adapterInfo.position, 0,
									R.string.audio_context_menu_download);
				    	}
			    	}
		    		String uri = item.getUri();
		    		boolean pending = false;
		    		if (audioCacheService != null) {
		    			CacheState state = audioCacheService.loadItem(uri);
		    			pending = state == CacheState.DOWNLOADING;
		    		}
		    		if (pending) {
		    			menu.add(13, adapterInfo.position, 0,
		    					R.string.audio_context_menu_cancel_download);
		    		}
		    		uri = item.getUri();
		    		boolean available = false;
			    	if (audioCacheService != null) {
				    	CacheState state = audioCacheService.loadItem(uri);
				    	// Streaming is offered when the item is not already streaming,
				    	// downloading, downloaded or playing.
				    	available = state != CacheState.STREAMING &&
				    			state != CacheState.DOWNLOADING &&
				    			state != CacheState.DOWNLOADED &&
				    			state != CacheState.PLAYING;
			    	}
			    	if (available) {
						menu.add(14, adapterInfo.position, 0,
								R.string.audio_context_menu_stream);
			    	}
			    	// The same current-track test as pending, recomputed for this branch; pause
			    	// needs the service to be playing, while stop and rewind also accept paused.
			    	boolean isCurrentTrack = this.audioService != null &&
					playlist.isSamePlaylist(this.audioService.getPlaylist());
					if (isCurrentTrack) {
						isCurrentTrack = playlist.isCurrentIndex(index);
					}
					if (isCurrentTrack && this.audioService.isPlaying()) {
						menu.add(16, adapterInfo.position, 0,
								R.string.audio_context_menu_pause);
					}
					if (isCurrentTrack && (this.audioService.isPlaying() || 
							this.audioService.isPaused())) {
						menu.add(17, adapterInfo.position, 0,
								R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(18, adapterInfo.position, 0,
									R.string.audio_context_menu_rewind);
						}
					} else {
		    			if (audioCacheService.getInt(item.getUri()) > 0) {
							menu.add(18, adapterInfo.position, 0,
									R.string.audio_context_menu_rewind);
		    			}
		    		}
	    		}
	    	}
	    	if (canShare) {
	    		menu.add(4, adapterInfo.position, 0,
	    				R.string.audio_context_menu_share);
	    	}
	    	menu.add(6, adapterInfo.position, 0, R.string.audio_context_menu_get_track_info);
    	}
    }

    /**
     * Dialog 0 is the about box, 2 the track-info view and 3 the progress shown while metadata
     * loads; onPrepareDialog fills 2 and starts the load for 3.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;        
        switch (id) {
        case 0: {
        	dialog = AboutDialog.createAboutDialog(this);
        	break;
        }        
        case 2: {
        	LayoutInflater factory = LayoutInflater.from(this);
        	// trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach its
        	// children.
        	trackInfoView = factory.inflate(R.layout.audio_track_info, null);
        	dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, 
                		new NegativeClickListener(this))
                .setOnCancelListener(new DismissListener(this))
                .create();
        	break;
        }        
        case 3: {
        	ProgressDialog pd = new ProgressDialog(this);
        	dialog = pd;
        	pd.setMessage(getString(R.string.getting_track_info));
        	pd.setIndeterminate(true);
        	pd.setOnCancelListener(new CancelTaskListener3(this));
        	break;
        }
        default: {
        	dialog = super.onCreateDialog(id);
        	break;
        }
        }
        return dialog;
    }
    
    /**
     * With shareActionEnabled false the share item is removed. The refresh item exists only when
     * needRefreshAction is set, and a spinner requested before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater inflater = getSupportMenuInflater();
    	inflater.inflate(R.menu.podcast_list_options_menu, menu);
		if (shareActionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				ShareActionProvider sap = (ShareActionProvider) shareItem.getActionProvider();
				if (sap != null) {
					sap.setShareHistoryFileName("share_history.xml");
					Intent intent = buildShareIntent();
					sap.setShareIntent(intent);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		ActionBarHelper.addCommonItems(inflater, menu, true);			
		if (needRefreshAction) {
			refreshMenuItem = 
					menu.findItem(R.id.refresh);
			// showRefreshing now finds the item, shows the spinner and clears the deferred flag.
			if (refreshing) {
				showRefreshing();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
        return super.onCreateOptionsMenu(menu);
    }
    
    /**
     * Cancels a running metadata load and drops references, including the background image's
     * drawables, so the destroyed activity's views can be freed.
     */
    @Override
    protected void onDestroy() {
    	ActivityHooks.onDestroy(this);
    	super.onDestroy();
    	if (trackInfoTask != null) {
    		trackInfoTask.cancel(true);
    		trackInfoTask = null;
    	}
        gettingTrackInfo = null;
        audioService = null;
        if (backgroundImage != null) {
        	backgroundImage.setImageDrawable(null);
        	backgroundImage.setBackgroundDrawable(null);
        	backgroundImage = null;
        }
    }

	/**
	 * Opens the episode screen for the tapped row. The playlist is published through
	 * setCurrentPlaylist because the intent carries only the index, and CLEAR_TOP clears any
	 * activities above an existing episode screen.
	 */
	@Override
	protected void onListItemClick(ListView L, View v, int position, long id) {
		int listIndex = position + listOffset;
		if (listIndex >= 0) {
			Intent intent = new Intent(this, Podcast12534_Episode.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("TRACK_INDEX", listIndex);
			Podcast12534_PlaylistManager.setCurrentPlaylist(playlist);
			ActivityHooks.launch(this, new ActivityStarter(this, intent));
		}
		super.onListItemClick(L, v, position, id);
	}

	/**
	 * Items not handled here fall through to ActionBarHelper and then to super. Refresh saves the
	 * scroll position first, so it can be restored when the expanded list arrives.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.preferences: {
			Intent intent;
			intent = new Intent(this, PodcastPreferences.class);
			startActivity(intent);
			handled = true;
			break;
		} case R.id.refresh: {
			saveListState();
			expandPlaylist();
			handled = true;
			break;
		} case R.id.stop: {
			if (audioService != null) {
				Intent i = 
						new Intent(audioService.getStopAction(), null, Podcast12534.this, 
								audioService.getClass());
				startService(i);
			}					
			handled = true;
			break;
		} case R.id.share: {
			Intent intent = buildShareIntent();
			startActivity(intent);
			handled = true;
			break;
		} case R.id.shuffle_mode_on: {
			ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
			break;
		} case R.id.shuffle_mode_off: {
			ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
			break;
		} case R.id.repeat_mode_off: {
			if (playlist != null) {
				RepeatMode repeatMode = RepeatMode.OFF;
				setRepeatMode(repeatMode, null);
				handled = true;
			}
			break;
		} case R.id.repeat_mode_single: {
			if (playlist != null) {
				RepeatMode repeatMode = RepeatMode.ONE_TRACK;
				setRepeatMode(repeatMode, null);
				handled = true;
			}
			break;
		} case R.id.repeat_mode_all: {
			if (playlist != null) {
				RepeatMode repeatMode = RepeatMode.ALL_TRACKS;
				setRepeatMode(repeatMode, null);
				handled = true;
			}
			break;
		} case R.id.goto_current_track: {
			// Go to current track works only when the service holds this playlist and it has a
			// current index; otherwise a toast appears.
			int index = -1;
			if (playlist != null && audioService != null) {
				boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				index = playlist.getCurrentIndex();
				if (isPlaying && index != -1) {
					Intent intent = new Intent(this, Podcast12534_Episode.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("TRACK_INDEX", index);
					Podcast12534_PlaylistManager.setCurrentPlaylist(playlist);
					startActivity(intent);
				} else {
					Toast.makeText(this, R.string.no_current_track, 
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.no_current_track, 
						Toast.LENGTH_LONG).show();
			}
			handled = true;
			break;
		}
		default: {
			break;
		}
		}
		return handled || 
				ActionBarHelper.handleMenuItem(this, item) ||
				super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the scroll position and playback cursor every time the activity leaves the foreground.
	 */
	@Override
	protected void onPause() {
		ActivityHooks.onPause(this);
		super.onPause();
		saveListState();
    	retainingConfig = false;
	}

    /**
     * Dialog 2 shows the fetched metadata: artist, album, year, shoutcast and description each
     * have a heading, a divider line and a text, all hidden when the value is empty. Dialog 3
     * starts the loader that fetches that metadata for gettingTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
    	super.onPrepareDialog(id, dialog);
    	if (id == 2) {
    		// Filled only while showingTrackInfo is set and onCreateDialog has inflated the view.
    		if (showingTrackInfo && trackInfoView != null) {
    			TextView tv = (TextView) trackInfoView.findViewById(R.id.
    					title_text);
    			if (tv != null) {
    				if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
    					tv.setText(trackInfoTitle);
    				} else {
    					tv.setText(getString(R.string.track_has_no_title));
    				}
    			}
    			View vh = trackInfoView.findViewById(R.id.artist_heading);
    			View vv = trackInfoView.findViewById(R.id.artist_line);
    			tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
   				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
	    			if (vh != null) {
	    				vh.setVisibility(View.VISIBLE);
	    			}
	    			if (vv != null) {
	    				vv.setVisibility(View.VISIBLE);
	    			}
    				if (tv != null) {
    					tv.setText(trackInfoArtist);
	    				tv.setVisibility(View.VISIBLE);
    				}
    			} else {
	    			if (vh != null) {
	    				vh.setVisibility(View.GONE);
	    			}
	    			if (vv != null) {
	    				vv.setVisibility(View.GONE);
	    			}
    				if (tv != null) {
	    				tv.setVisibility(View.GONE);
    				}
    			}
    			vh = trackInfoView.findViewById(R.id.album_heading);
    			vv = trackInfoView.findViewById(R.id.album_line);
    			tv = (TextView) trackInfoView.findViewById(R.id.album_text);
   				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
    				if (vh != null) {
    					vh.setVisibility(View.VISIBLE);
    				}
    				if (vv != null) {
    					vv.setVisibility(View.VISIBLE);
    				}
    				if (tv != null) {
    					tv.setText(trackInfoAlbum);
	    				tv.setVisibility(View.VISIBLE);
    				}
    			} else {
    				if (vh != null) {
	    				vh.setVisibility(View.GONE);
	    			}
	    			if (vv != null) {
	    				vv.setVisibility(View.GONE);
	    			}
    				if (tv != null) {
	    				tv.setVisibility(View.GONE);
    				}
    			}
    			vh = trackInfoView.findViewById(R.id.year_heading);
    			vv = trackInfoView.findViewById(R.id.year_line);
    			tv = (TextView) trackInfoView.findViewById(R.id.year_text);
   				if (trackInfoYear != null && trackInfoYear.length() > 0) {
    				if (vh != null) {
    					vh.setVisibility(View.VISIBLE);
    				}
    				if (vv != null) {
    					vv.setVisibility(View.VISIBLE);
    				}
    				if (tv != null) {
    					tv.setText(trackInfoYear);
	    				tv.setVisibility(View.VISIBLE);
    				}
    			} else {
    				if (vh != null) {
	    				vh.setVisibility(View.GONE);
	    			}
	    			if (vv != null) {
	    				vv.setVisibility(View.GONE);
	    			}
    				if (tv != null) {
	    				tv.setVisibility(View.GONE);
    				}
    			}
    			vh = trackInfoView.findViewById(R.id.shoutcast_heading);
    			vv = trackInfoView.findViewById(R.id.shoutcast_line);
    			tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
   				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
    				if (vh != null) {
    					vh.setVisibility(View.VISIBLE);
    				}
    				if (vv != null) {
    					vv.setVisibility(View.VISIBLE);
    				}
    				if (tv != null) {
    					tv.setText(trackInfoShoutcast);
	    				tv.setVisibility(View.VISIBLE);
    				}
    			} else {
    				if (vh != null) {
	    				vh.setVisibility(View.GONE);
	    			}
	    			if (vv != null) {
	    				vv.setVisibility(View.GONE);
	    			}
    				if (tv != null) {
	    				tv.setVisibility(View.GONE);
    				}
    			}
    			vh = trackInfoView.findViewById(R.id.description_heading);
    			vv = trackInfoView.findViewById(R.id.description_line);
    			tv = (TextView) trackInfoView.findViewById(R.id.description_text);
   				if (trackInfoDescription != null && 
   						trackInfoDescription.length() > 0) {
    				if (vh != null) {
    					vh.setVisibility(View.VISIBLE);
    				}
    				if (vv != null) {
    					vv.setVisibility(View.VISIBLE);
    				}
    				if (tv != null) {
    					tv.setText(trackInfoDescription);
	    				tv.setVisibility(View.VISIBLE);
	    				final ScrollView sv = (ScrollView)
	    						trackInfoView.findViewById(R.id.scrollview);
	    				if (sv != null) {
	    					// Scrolling is posted so it runs after the new text is laid out.
	    					sv.post(new ScrollToBottomRunnable3(this,
										sv));
	    				}
    				}
    			} else {
    				if (vh != null) {
	    				vh.setVisibility(View.GONE);
	    			}
	    			if (vv != null) {
	    				vv.setVisibility(View.GONE);
	    			}
    				if (tv != null) {
	    				tv.setVisibility(View.GONE);
    				}
    			}
    		}
    	} else if (id == 3) {
    		if (gettingTrackInfo != null) {
    			// Live streams use ProgressTask with a stream-metadata callback on the URI, assets
    			// are read through an asset file descriptor, and other items go to MetadataLoader
    			// with the URI. The chosen task is stored in trackInfoTask so onDestroy can cancel
    			// it.
    			if (gettingTrackInfo.getSource().isLiveStream()) {
        			StreamMetadataCallback2 callback = 					
        					new StreamMetadataCallback2(this, 
    							gettingTrackInfo);
        			ProgressTask task = new ProgressTask(callback);
        			trackInfoTask = task;
					task.execute(gettingTrackInfo.getUri());
    			} else {
        			AudioItem item = gettingTrackInfo;
		           	TrackInfoCallback8 callback = 
		           			new TrackInfoCallback8(this, item);           			
        			if (item.isAsset()) {
						MetadataLoadTask task = 
								new MetadataLoadTask(callback);
						this.trackInfoTask = task;
						try {
							String uri = item.getUri();
							// Asset paths are relative to the playlist folder: folder audio and
							// URI a.mp3 open audio/a.mp3, while a null or empty folder leaves the
							// URI as it is.
							String folder = playlist != null ? playlist.getFolder() : null;
							if (folder != null && !"".equals(folder)) {
								uri = folder + "/" + uri;
							}
							AssetFileDescriptor afd = getAssets().openFd(uri);
		        			task.execute(afd);
						} catch (IOException e) {
							e.printStackTrace();
							this.trackInfoTask = null;
							gettingTrackInfo = null;
							if (handler != null) {
								handler.post(new MetadataResetRunnable(this, item));
							}
						}
        			} else {
    	           		MetadataLoader task = 
    	           				new MetadataLoader(callback);
    					this.trackInfoTask = task;
						task.execute(gettingTrackInfo.getUri());
        			}
    			}
    		} else {
				// With no item to inspect, TrackInfoErrorRunnable5 is posted to run after this
				// call returns.
				if (handler != null) {
					handler.post(new TrackInfoErrorRunnable5(this));
				}
    		}	
    	}    	
    }

	/**
	 * Go to current track is visible only when the service holds this playlist and it has a
	 * current index, the same test onOptionsItemSelected applies.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
    	MenuItem menuItem = menu.findItem(R.id.goto_current_track);
    	if (menuItem != null) {
    		int index = -1;
    		if (playlist != null && audioService != null) {
    			boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
    			index = playlist.getCurrentIndex();
    			menuItem.setVisible(isCurrentPlaylist && index != -1);
    		} else {
    			menuItem.setVisible(false);
    		}
    	}
		return super.onPrepareOptionsMenu(menu);
    }

	/**
	 * Only expandable playlists are refreshed on return: a stored status of EXPANDED triggers a
	 * new expand, and SAVED triggers a load from file with a one-day max age; other statuses do
	 * nothing.
	 */
	@Override
    protected void onRestart() {
    	super.onRestart();
    	if (playlistExpandable) {
	    	ActivityHooks.onRestart();
	    	PlaylistStatus status = 
	    			Podcast12534_PlaylistManager
	    			.getStoredStatus(Podcast12534.this);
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
    	// The list state is only held here and is applied in onResume.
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
    	retainingConfig = true;
		return super.onRetainNonConfigurationInstance();
    }

    /**
     * Saves the list state, the track-info dialog fields and the refresh flags that onCreate reads
     * back. The dialog's scroll offset is written only while the dialog shows.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    	listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);
		if (gettingTrackInfo != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
		}
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", 
						trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", 
				trackInfoTitle);
		outState.putString("TrackInfoAlbum", 
				trackInfoAlbum);
		outState.putString("TrackInfoArtist", 
				trackInfoArtist);
		outState.putString("TrackInfoYear", 
				trackInfoYear);
		outState.putString("TrackInfoShoutcast", 
				trackInfoShoutcast);
		outState.putString("TrackInfoDescription", 
				trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", 
				refreshing);
		outState.putBoolean("NeedRefreshAction", 
				needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", 
				playlistExpandable);
		outState.putString("StatusText", 
				statusText);
    }
    
    /**
     * Binds both services and registers the four receivers, mirroring onStop. The play mode is
     * reread from preferences on each start, and each receiver is created only if onStop left it
     * null, so a second start without a stop does not register twice.
     */
    @Override
	protected void onStart() {
		super.onStart();
		ActivityHooks.onStart(this);
        ActionBarHelper.updateActionBar(getSupportActionBar(), trackIndex);
		playerType = PodcastPreferences.getPlayMode(this);
		bindAudioService();
		// BIND_AUTO_CREATE makes the bind create the cache service when it is not already running.
		if (!cacheServiceBound && !cacheServiceBinding) {
			cacheServiceBinding = true;
			bindService(new Intent("com.stream.alquran.AudioCache.action.START", 
					null, this, AudioCacheService.class), 
					audioCacheConnection, Context.BIND_AUTO_CREATE);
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
			audioCacheReceiver = new Podcast12534$AudioCacheServiceReceiver(this);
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
			audioServiceReceiver = new Podcast12534$AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {	
				registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.stream.alquran.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.stream.alquran.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new Podcast12534$SetRingtoneReceiver(this);
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.stream.alquran.Podcast12534.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.stream.alquran.Podcast12534.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.stream.alquran.Podcast12534.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.stream.alquran.Podcast12534.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.stream.alquran.Podcast12534.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Podcast12534$PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}
    }
    
	/**
	 * Releases everything onStart acquired. An expandable playlist is saved unless the manager is
	 * already saving or expanding, and the cache sync task is cancelled. Both services are unbound
	 * with their flags reset, and the adapter stops reading status from the cache service. Finally
	 * the receivers are unregistered, cached views are dropped and the spinner is hidden.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && 
				!Podcast12534_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
    	if (cacheLoadTask != null) {
    		cacheLoadTask.cancel(true);
    		cacheLoadTask = null;
    	}
    	if (serviceBound) {
    		unbindService(audioServiceConnection);
    		serviceBound = false;
    		serviceBinding = false;
    	}
    	// The adapter would otherwise keep the cache service that is about to be unbound.
    	PlaylistAdapter pla = (PlaylistAdapter) getListAdapter();
    	if (pla != null) {
    		pla.setStatusSource(null);
    	}
    	if (cacheServiceBound) {
    		unbindService(audioCacheConnection);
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
		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
    	trackTitleView = null;
    	seekBar = null;
    	hideRefreshing();
		ActivityHooks.onStop(this);
	}
    
	@Override
	protected void onUserLeaveHint() {
	}
		
}
