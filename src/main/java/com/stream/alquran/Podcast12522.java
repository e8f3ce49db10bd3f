/*
 * A list screen for one podcast playlist. It shows the tracks, controls playback through a bound
 * audio service, and manages downloads through a bound cache service. onCreate either asks the
 * playlist manager service to load an expandable playlist, which arrives later through a receiver,
 * or builds a fixed one from resource arrays and binds it at once. onStart binds both services and
 * registers four receivers; onStop saves, cancels the info task, unbinds and unregisters, so those
 * fields are only live between the two calls. The receivers call back into bindListAdapter,
 * syncServicePlaylist and the other package-private methods. Context menu entries use group ids as
 * actions, with the row position as item id.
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

public class Podcast12522 extends SherlockListActivity implements View.OnClickListener {
	/**
	 * Shared by every instance; gates the download entries of the context menu.
	 */
	static boolean showDownloadOptions = true;
	private static HomeAsUpHelper helper = new HomeAsUpHelper();

	/**
	 * -1 means not yet resolved; onCreate fills it once from ActionBarHelper.
	 */
	int themeId = -1;

	private ImageView backgroundImage;
	
	TextView currentTimeView;
	SeekBar progressBar;
	
	/**
	 * Last status text shown, kept so it can be saved in the instance bundle and shown again after
	 * recreation.
	 */
	private String statusText;
	private TextView titleView;
	private View trackInfoView;
	
	/**
	 * Null until the service connects and again after onDestroy, so callers check it before use.
	 */
	AudioService audioService;
	AudioCacheService cacheService;
	
	private Podcast12522$AudioServiceReceiver audioServiceReceiver; 
	private Podcast12522$AudioCacheServiceReceiver cacheReceiver;
	private Podcast12522$SetRingtoneReceiver ringtoneReceiver;
	private Podcast12522$PlaylistManagerReceiver playlistReceiver;
	
	/**
	 * Playlist shown in the list; the playlist receiver replaces it wholesale after a load or an
	 * expansion.
	 */
	Playlist playlist;
	
	private PlayMode streamMode = PlayMode.STREAM;

	/**
	 * Reused for repeat-mode messages, so quick repeated taps replace the text instead of stacking
	 * toasts.
	 */
	private Toast toast = null;

	/**
	 * serviceBound marks a live connection, and bindRequested stops a second bindService while one
	 * is pending; onStop resets both together. cacheServiceBound and cacheServiceBinding pair the
	 * same way for the cache service.
	 */
	boolean serviceBound = false;
	private boolean bindRequested = false;
	boolean cacheServiceBound;
	private boolean cacheServiceBinding;

	private boolean canSetRingtone = false;
	private boolean canSetNotification = false;
	private boolean canSetAlarm = false;
	private boolean canShare = true;
	private boolean hasShareAction = false;	

	boolean playlistChanged = false;
	
	/**
	 * Created with the activity and used to post track-info error messages back to the UI thread.
	 */
	private final Handler handler = new Handler();
	
	private int displayRotation = -1;

	private ServiceConnection audioConnection = new Podcast12522AudioConnection(this);
	private ServiceConnection cacheConnection = new Podcast12522CacheConnection(this);


	/**
	 * Set when a spinner was requested before the refresh menu item existed, so
	 * onCreateOptionsMenu can apply it later; saved as StartProgressWhenActionReady.
	 */
	private boolean refreshing;
	/**
	 * Keeps the refresh menu item. It is true only for expandable playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * True when the playlist comes through the manager service instead of being built directly
	 * from the resource arrays.
	 */
	private boolean playlistExpandable;
	
	private MenuItem refreshItem;
	
	private boolean configurationChanging;
	
	/**
	 * Started by the cache receiver after this screen's cache file loads; cancelled and cleared in
	 * onStop.
	 */
	CacheRefreshTask5 infoTask;
	
	/**
	 * Track info dialog contents, saved to and restored from the instance bundle so the dialog
	 * survives recreation.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * Item whose info is being fetched. The Get track info entry sets it before showing dialog 3,
	 * and it is saved across recreation.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Running info loader; onDestroy cancels it.
	 */
	Loadable pendingTask;
	CacheManager playlistListener;
	/**
	 * List state handed from onRestoreInstanceState to onResume, which applies it once.
	 */
	private Parcelable listState;
	boolean pendingPlaybackCheck;
	/**
	 * Added to each row position to get a playlist index; private and never assigned, so it stays
	 * 0 and positions equal indexes.
	 */
	private int listOffset;
	

	/**
	 * Builds share text for one item: the title, an optional bracketed list of album, artist and a
	 * year formatted as an abbreviated date, then a space and the URI, all wrapped in
	 * listening_to. For example, title "Ep 1", artist "Ann", empty album and year gives "Ep 1
	 * (Ann) " followed by the URI. Without a title only the URI is used, and a null item yields
	 * listening_to with an empty name.
	 */
	private String buildTrackTitle(AudioItem item) {
		String name = "";
		if (item != null) {
			String title = item.getTitle();
			if (title != null && title.length() > 0) {
				String album = item.getAlbum();
				String artist = item.getArtist();
				String year = item.getYear();
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				name = title;
				if (hasAlbum || hasArtist || hasYear) {
					name = title + " (";
					if (hasAlbum) { 
						name += album;
						if (hasArtist) { 
							name += ", " + artist;
						}
						if (hasYear) {
							String timeString = DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), (DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));  
							name += ", " + timeString;
						}
					}
					else if (hasArtist) { 
						name += artist;
						if (hasYear) {
							String timeString = DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), (DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));  
							name += ", " + timeString;
						}
					}
					else if (hasYear) { 
						String timeString = DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), (DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));  
						name += timeString;
					}
					name += ")";
				}
				if (name.length() > 0) {
					name += " ";
				}
				name += item.getUri();
			}
			else {
				String uri = item.getUri();
				if (uri != null && uri.length() > 0) {
					name = item.getUri();
				}
			}
		}
		return getString(R.string.listening_to, name);
	}

	/**
	 * Sends a playlist item to SetRingtoneService as a ringtone, notification or alarm sound. It
	 * checks that external storage is mounted, the index is valid and the item is not a live
	 * stream, and reports each failure with a long toast.
	 */
	private void setAsSound(int index, int ringtoneType) {
		String state = Environment.getExternalStorageState();
		boolean hasExternalStorage = Environment.MEDIA_MOUNTED.equals(state);
		if (hasExternalStorage) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				if (item != null) {
					boolean isStream = item.getSource().isLiveStream();
					if (isStream) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}	
					else {
						boolean hasPhone = true;
						TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
						// A missing telephony service counts as having a phone; only an explicit
						// PHONE_TYPE_NONE blocks setting a ringtone, while notification and alarm
						// sounds still go through.
						if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
							hasPhone = false;
						}
						if (hasPhone == false && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.stream.alquran.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.stream.alquran.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
							intent.putExtra("com.stream.alquran.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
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
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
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
	 * Maps a RingtoneManager type to its display string; any other value throws
	 * IllegalArgumentException, and onContextItemSelected only passes the three handled types.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
    	String type;

		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE :
				type = getString(R.string.ringtone);
				break;
				
			case RingtoneManager.TYPE_NOTIFICATION :
				type = getString(R.string.notification_sound);
				break;

			case RingtoneManager.TYPE_ALARM :
				type = getString(R.string.alarm_sound);
				break;
				
			default :
	    		throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		
		return type;
	}

	/**
	 * Creates the playlist adapter on the first call. Later calls only swap in the current
	 * playlist and cache service, so it can run after every load or expansion. It then restores
	 * the scroll position saved by savePlaybackState and runs the deferred playback check once.
	 */
	final void bindListAdapter(ListView listView) {
		if (listView != null) {
			if (getListAdapter() == null) {
				PlaylistAdapter adapter = new PlaylistAdapter(this, playlist, cacheService, R.layout.podcast_list_row_podcast12522);
				setListAdapter(adapter);
			}
			else {
				PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
					if (cacheService != null) {
		        		// A null cache service is not passed on, so the adapter keeps the status
		        		// source it already had.
		        		adapter.setStatusSource(cacheService);
					}
				}
			}
			
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				// With nothing saved, index 0 and offset 0 scroll to the top.
				int index = preferences.getInt("listIndex", 0);
				int top = preferences.getInt("listTop", 0);
				this.getListView().setSelectionFromTop(index, top);
			}
			
	    	if (pendingPlaybackCheck && playlist != null && audioService != null) {
	    		boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
	    		// Starts the first track when the service is still preparing, or when it is paused
	    		// on a different playlist; the flag is cleared either way.
	    		if (audioService.isPreparing() || (audioService.isPaused() && !playingPlaylist)) {
	    			playTrack(0);
	    		}
	    		pendingPlaybackCheck = false;
	    	}
		}
	}

	/**
	 * Hands a new playlist to the audio service while keeping the current track. The receivers
	 * have already stored the new list in playlist, so the check below compares the service's list
	 * with it. When they differ and the service's list is not the same playlist as the new one
	 * either, the method returns without changes.
	 */
	void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null) {
				if (oldPlaylist.sameAs(playlist) == false) {
					if (oldPlaylist.isSamePlaylist(newPlaylist) == false) {
						return;
					}
					// Example: the old index 3 points at item X but the service plays Y, so Y is
					// looked up in the new list by item and then by URI; if both searches give -1,
					// the new list's index is left as it was.
					int trackIndex = oldPlaylist.getCurrentIndex();
					if (trackIndex == -1 || AudioItem.isSame(oldPlaylist.getItem(trackIndex), audioService.getCurrentItem()) == false) {
						AudioItem oldAudioItem = audioService.getCurrentItem();
						if (oldAudioItem != null) {
							trackIndex = newPlaylist.indexOf(oldAudioItem);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(oldAudioItem.getUri());
							}
						}
						else {
							trackIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// The player state is copied whenever the service had a list; with no old list,
				// the new one is handed over without index or state.
				newPlaylist.setPlayerState(audioService.getState());
			}
			audioService.setPlaylist(newPlaylist);
			audioService.refresh();
		}
	}

	/**
	 * True only when the cache service is bound, the URI is not empty and a file exists at the
	 * cache path the service gives for it.
	 */
	boolean isDownloaded(String uri) {
		return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getFilePath(uri)).exists();
	}

	/**
	 * Applies the repeat mode to the service and the playlist and stores it under REPEAT_MODE,
	 * where the repeat button reads it back to choose the next mode. A null or empty message
	 * applies the mode silently, as the options menu does.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message) {
		if (audioService != null) {
      		audioService.setRepeatMode(repeatMode);
		}
    	if (playlist != null) {
    		playlist.setRepeatMode(repeatMode);
    	}        			
		SharedPreferences preferences = getSharedPreferences("com.stream.alquran.SoundBoardActivity", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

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
	
	void setStatusText(String text) {
		statusText = text;
		// The view is looked up lazily, because playTrack and onStop clear titleView so it is
		// fetched again.
		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Marks the index as current. Then, if the service is connected, points it at this playlist
	 * and sends its play action with the index, and binds if not yet bound. With no service, only
	 * the index changes.
	 */
	final void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		// The item comes from the list adapter, so this relies on bindListAdapter having run; a
		// null adapter throws here.
		AudioItem item = (AudioItem)this.getListAdapter().getItem(index);
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.refresh();
				audioService.setActive(true);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.stream.alquran.extra.TRACK_INDEX", index);
				if (cacheService != null) {
					int position = cacheService.getInt(item.getUri());
					// Only a stored value of 0 or more is sent as the SEEK_TO position.
					if (position >= 0) {
						intent.putExtra("com.stream.alquran.extra.SEEK_TO", position);
					}
				}
				startService(intent);
				titleView = null;
				if (serviceBound == false) {
					bindRequested = true;
					// Binds with the same play intent; bindRequested keeps bindAudioService from
					// binding again.
					bindService(intent, audioConnection, BIND_AUTO_CREATE);
				}
			}
		}
	}

	/**
	 * Builds a playlist with this podcast's name and modes but no tracks, and stores it as the
	 * manager's current playlist. It then asks the manager service to fill it from the resource
	 * arrays and save it to the JSON file; the PLAYLIST_EXPANDED broadcast installs the result. If
	 * the builder returns null, a toast is shown and the list is rebound to the existing playlist.
	 */
	final void expandPlaylist() {
		Intent intent = new Intent("com.stream.alquran.Podcast12522.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast12522_PlaylistManager.class);
		PlaylistExpander expander = new PlaylistExpander(this);
		Playlist updated = expander .setName("Podcast12522/podcast_playlist_477679_495624_12522")
									.setExpandMode(ExpandMode.MANUAL)
									.setShuffleMode(getShuffleMode())
									.setRepeatMode(RepeatMode.OFF)
		 							.setDetailActivity("com.stream.alquran.Podcast12522_Episode")
		 							.build();
		if (updated != null) {
			Podcast12522_PlaylistManager.setCurrentPlaylist(updated);
			intent.putExtra("com.stream.alquran.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast12522_track_files);
			intent.putExtra("com.stream.alquran.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast12522_track_titles);
			intent.putExtra("com.stream.alquran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast12522_track_descriptions);
			intent.putExtra("com.stream.alquran.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast12522_track_types);
			intent.putExtra("com.stream.alquran.PlaylistManager.extra.FILENAME", "Podcast12522_playlist.json");
			intent.putExtra("com.stream.alquran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			showRefreshProgress();
		}
		else {
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			bindListAdapter(this.getListView());
		}
	}

	/**
	 * Returns SEQUENTIAL: the local starts non-null, so the fallback branch is not entered.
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
	 * Asks the manager to load the saved JSON playlist, passing maxAge in milliseconds; its answer
	 * comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. Callers pass one day, 1 × 24 ×
	 * 3,600,000 = 86,400,000 ms, or 0.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.stream.alquran.Podcast12522.PlaylistManager.action.LOAD", null, this, Podcast12522_PlaylistManager.class);
		intent.putExtra("com.stream.alquran.PlaylistManager.extra.FILENAME", "Podcast12522_playlist.json");
		intent.putExtra("com.stream.alquran.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}
	
	/**
	 * Stores the first visible row and its pixel offset for bindListAdapter to restore, plus the
	 * player state name and the current index. The offset is 0 when the list has no child views.
	 */
	private void savePlaybackState() {
		int index = getListView().getFirstVisiblePosition();
		View topView = getListView().getChildAt(0);
		int top = topView == null ? 0 : topView.getTop();
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putInt("listIndex", index);
				editor.putInt("listTop", top);
				if (playlist != null) {
					String stateName = playlist.getState().name();
					editor.putString("playerState", stateName);
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}		
	}

	/**
	 * False whenever the service is unbound or there is no playlist.
	 */
	final boolean isPlayingThisPlaylist() {
		boolean playing = false;
		if (audioService != null && playlist != null) {
			playing = playlist.isSamePlaylist(audioService.getPlaylist());
		}
		return playing;
	}

	/**
	 * Builds a plain-text send intent. While the service is active, the text is the now-playing
	 * text, unless it is empty or equals no_track, followed by the current item's URI. Otherwise
	 * the playlist's current item goes through buildTrackTitle. If the text is still empty,
	 * listening_to with the action bar title is used.
	 */
	private Intent createShareIntent() {
		String title = "";
    	if (audioService != null && audioService.isActive()) {
    		title = audioService.getNowPlayingText();
			if (title != null && title.length() > 0 && title.equals(getString(R.string.no_track)) == false) {
    			title = getString(R.string.listening_to, title);
    		}
			else {
				title = "";
			}
			AudioItem item = audioService.getCurrentItem();
			if (item != null) {
				if (title.length() > 0) {
					title += " ";
				}
				title += item.getUri();
			}
    	}
    	else if (playlist != null && playlist.getCurrentIndex() != -1) {
    		title = buildTrackTitle(playlist.getCurrentItem());
    	}

    	if (title.length() == 0) {
			title = getString(R.string.listening_to, ActionBarHelper.getTitle(this, themeId));
		}

    	Intent intent = new Intent(Intent.ACTION_SEND);	
		intent.setType("text/plain");
    	intent.putExtra(Intent.EXTRA_TEXT, title);

    	return intent;
	}

	/**
	 * With the refresh item present, the progress view replaces its icon. Otherwise refreshing is
	 * set so onCreateOptionsMenu shows it once the item exists.
	 */
	private void showRefreshProgress() {
		if (refreshItem != null) {
		    refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
		    refreshing = false;
		}
		else {
			refreshing = true;
		}
	}

	final void hideRefreshProgress() {
		if (refreshItem != null) {
			refreshItem.setActionView(null);
		}
		refreshing = false;
	}
	
	/**
	 * The manager takes the playlist from its static current slot, so it is stored there before
	 * the service starts.
	 */
	final void savePlaylist() {
		Intent intent = new Intent("com.stream.alquran.Podcast12522.PlaylistManager.action.SAVE", null, this, Podcast12522_PlaylistManager.class);
		intent.putExtra("com.stream.alquran.PlaylistManager.extra.FILENAME", "Podcast12522_playlist.json");
		Podcast12522_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Both flags are checked, so calls from onStart and the cache receiver bind at most once until
	 * onStop resets them.
	 */
	final void bindAudioService() {
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.stream.alquran.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.stream.alquran.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}
	}
	
	/**
	 * Transport buttons send the service's action intents. Prev and next go to the service only
	 * while it plays this playlist; otherwise they just move this playlist's cursor and redraw the
	 * rows.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.refresh();
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Playback resumes at the playlist's current index, or at 0 without a
					// playlist.
					intent.putExtra("com.stream.alquran.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
					intent.putExtra("com.stream.alquran.extra.PLAYER_TYPE", 2);
					startService(intent);
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop) { 
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev) { 
				if (isPlayingThisPlaylist()) {
					Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
				else if (playlist != null) {
					playlist.previous();
					BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next) { 
				if (isPlayingThisPlaylist()) {
					Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
				else if (playlist != null) {
					playlist.moveToNext(AdvanceMode.MANUAL);
					BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle_box) { 
				ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == ShuffleMode.SEQUENTIAL) {
					shuffleMode = ShuffleMode.SHUFFLE;
					String message = getString(R.string.audio_shuffle_is_on);
				}
				else {
					shuffleMode = ShuffleMode.SEQUENTIAL;
					String message = getString(R.string.audio_shuffle_is_off);
				}
			}
			else if (id == R.id.indicator_repeat_box) { 
				// The mode is read back from what setRepeatMode stored, defaulting to OFF, and
				// cycles OFF, ONE_TRACK, ALL_TRACKS, OFF. A stored name that is not a constant
				// makes valueOf throw.
				RepeatMode repeatMode = RepeatMode.valueOf(getSharedPreferences("com.stream.alquran.SoundBoardActivity", MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()));
				switch (repeatMode) {
				
					case OFF :
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
						
					case ONE_TRACK :
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
						
					case ALL_TRACKS :
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	/**
	 * The item id is the row position set by onCreateContextMenu, and the group id picks the
	 * action. Every group listed here marks the item handled even when its guard skips the action,
	 * so only unknown groups or an id of -1 reach super. For example, row 2 in group 12 downloads
	 * playlist item 2 without autoplay.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean handled = false;
		int id = item.getItemId(); 
		if (id != -1) {
			int adjustedIndex = id + listOffset;
			int groupId = item.getGroupId();
			switch (groupId) {
			
				case 1 : // ringtone
					if (canSetRingtone) {
						int type = RingtoneManager.TYPE_RINGTONE;
						setAsSound(adjustedIndex, type);
					}
					handled = true;
					break;
					
				case 2 : // notification
					if (canSetNotification) {
						int type = RingtoneManager.TYPE_NOTIFICATION;
						setAsSound(adjustedIndex, type);
					}
					handled = true;
					break;
					
				case 3 : // alarm
					if (canSetAlarm) {
						int type = RingtoneManager.TYPE_ALARM;
						setAsSound(adjustedIndex, type);
					}
					handled = true;
					break;
					
				case 4 :
					if (canShare) {
						Intent intent = null;
						if (playlist != null) {
							AudioItem audio = playlist.getItem(adjustedIndex);
							if (audio != null) {
								String title = buildTrackTitle(audio);
								if (title.length() == 0) {
									title = getString(R.string.listening_to, ActionBarHelper.getTitle(this, themeId));
								}
								intent = new Intent(Intent.ACTION_SEND);	
								intent.setType("text/plain");
						    	intent.putExtra(Intent.EXTRA_TEXT, title);
							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					handled = true;
					break;
					
				case 6 :
					if (playlist != null) {
						AudioItem audio = playlist.getItem(adjustedIndex);
						if (audio != null) {
							pendingTrackItem = audio;
							showDialog(3);
						}
					}
					handled = true;
					break;
					
				case 11 : // "Download and play" selected
					if (playlist != null) {
						AudioItem audio = playlist.getItem(adjustedIndex);
						if (audio != null && audio.isRemote() && audio.getSource().isLiveStream() == false) {
							// With the cache service bound the call goes direct. Otherwise a
							// DOWNLOAD intent starts the service, and the cache receiver plays the
							// track on DOWNLOADED when AUTOPLAY was true.
							if (cacheService != null) {
								cacheService.download(audio.getUri(), false, true);
							}
							else {
								Intent intent = new Intent("com.stream.alquran.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.stream.alquran.extra.FROM_URI", audio.getUri());
								intent.putExtra("com.stream.alquran.extra.AUTOPLAY", true);
								startService(intent);
							}
						}
					}
					handled = true;
					break;
					
				case 12 : // "Download" selected
					if (playlist != null) {
						AudioItem audio = playlist.getItem(adjustedIndex);
						if (audio != null && audio.isRemote() && audio.getSource().isLiveStream() == false) {
							if (cacheService != null) {
								cacheService.download(audio.getUri(), false, false);
							}
							else {
								Intent intent = new Intent("com.stream.alquran.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.stream.alquran.extra.FROM_URI", audio.getUri());
								intent.putExtra("com.stream.alquran.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					handled = true;
					break;
					
				case 13 : // "Cancel download" selected
					if (playlist != null && cacheService != null) {
						AudioItem audio = playlist.getItem(adjustedIndex);
						if (audio != null) {
							cacheService.cancelDownload(audio.getUri());
						}
					}
					handled = true;
					break;
					
				case 14 : // "Stream" selected
					playTrack(adjustedIndex);
					handled = true;
					break;
					
				case 15 : // "Play" selected
					playTrack(adjustedIndex);
					handled = true;
					break;
					
				case 16 : // "Pause" selected
					if (audioService != null && playlist != null) {
						boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
						boolean matchesIndex = playlist.isCurrentIndex(adjustedIndex);
						// Pause and stop act only when the service plays this playlist and this
						// row is its current track.
						if (playingPlaylist && matchesIndex) {
							audioService.refresh();
							audioService.setActive(true);
	        	    		Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
	        	    		startService(intent);
						}
					}
					handled = true;
					break;
					
				case 17 : // "Stop" selected
					if (audioService != null && playlist != null) {
						boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
						boolean matchesIndex = playlist.isCurrentIndex(adjustedIndex);
						if (playingPlaylist && matchesIndex) {
							audioService.refresh();
							audioService.setActive(true);
	        	    		Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
	        	    		startService(intent);
						}
					}
					handled = true;
					break;
					
				case 18 : // "Rewind" selected
					if (audioService != null && playlist != null) {
						boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
						boolean matchesIndex = playlist.isCurrentIndex(adjustedIndex);
						boolean needsUpdate = false;
						// When this row is playing, the player also seeks to 0. In both cases the
						// stored resume position, which playTrack sends as SEEK_TO, is reset to 0,
						// but without a cache service a row that is not playing is left untouched.
						if (playingPlaylist && matchesIndex) {
							audioService.refresh();
							audioService.setActive(true);
							audioService.seekTo(0);
			        		if (cacheService != null) {
			        			cacheService.putInt(playlist.getUri(adjustedIndex), 0);
			        		}
			        		needsUpdate = true;
						}
						else {
			        		if (cacheService != null) {
			        			cacheService.putInt(playlist.getUri(adjustedIndex), 0);
			        			needsUpdate = true;
			        		}
						}
						if (needsUpdate) {
							BaseAdapter adapter = (BaseAdapter)getListAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					handled = true;
					break;
					
				case 19 : // "Delete" selected
					if (playlist != null) {
						AudioItem audio = playlist.getItem(adjustedIndex);
						if (audio != null) {
							if (cacheService != null) {
								cacheService.deleteFile(audio.getUri());
							}
							else {
								Intent intent = new Intent("com.stream.alquran.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.stream.alquran.extra.FROM_URI", audio.getUri());
								startService(intent);
							}
						}
					}
					handled = true;
					break;
			}
		}
		
		if (!handled) {
			handled = super.onContextItemSelected(item);
		}
		
		return handled;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);

		// Resolved once; a later onCreate on the same instance keeps the value.
		if (themeId == -1) {
			this.themeId = ActionBarHelper.getThemeId(this);
		}
		
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ActionBarHelper.setupActionBar(actionBar, false, helper.shouldUseHomeAsUp(this, "list"));
			ActionBarHelper.applyTheme(this, actionBar, themeId);
		}

		ListView listview = this.getListView();
		registerForContextMenu(listview);

		backgroundImage = (ImageView)findViewById(R.id.background_image);
		if (backgroundImage != null) {
			ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.podcast12522_background_image);
		}
		
		View frosting = findViewById(R.id.background_frosting);
		if (frosting != null) {
			frosting.setBackgroundColor(0x7F333333);
		}
		
		boolean needsRefresh = false; 
		// A pending info item forces the playlist to reload with a max age of 0 below.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				needsRefresh = true;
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
			refreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		pendingPlaybackCheck = false;
		// When the manager is not already busy, an expandable playlist is requested (max age one
		// day, or 0 when track info is showing or pending) and arrives through the playlist
		// receiver. A fixed playlist is built now from the resource arrays and bound at once.
		if (Podcast12522_PlaylistManager.isLoadingOrExpanding(this) == false) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast12522_track_types, R.array.Podcast12522_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				long maxAge = 1 * 24 * (60 * 60 * 1000);
				if (showingTrackInfo || needsRefresh) {
					maxAge = 0;
				}
				loadPlaylist(maxAge);
			}
			else {
				PlaylistExpander expander = new PlaylistExpander(this);
				playlist = expander .setName("Podcast12522/podcast_playlist_477679_495624_12522")
									.setTracks(this, R.array.Podcast12522_track_files, R.array.Podcast12522_track_titles, R.array.Podcast12522_track_descriptions, R.array.Podcast12522_track_types)
									.setExpandMode(ExpandMode.MANUAL)
									.setShuffleMode(getShuffleMode())
									.setRepeatMode(RepeatMode.OFF)
		 							.setDetailActivity("com.stream.alquran.Podcast12522_Episode")
		 							.build();
				bindListAdapter(listview);
			}
		}
		else {
			// A load or expansion started earlier is still running and its broadcast will deliver
			// the playlist, so only the flags and spinner are set here. The flags are recomputed
			// only on a fresh start, because a restored bundle already set them.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast12522_track_types, R.array.Podcast12522_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Podcast12522_PlaylistManager.isExpanding(this)) {
	        	showRefreshProgress();
        	}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout headingLayout = (LinearLayout)findViewById(R.id.contentLayout);
		ActivityHooks.onCreate(this, headingLayout);
		
		ThemeHelper.apply(this);
		
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) { 
			displayRotation = display.getRotation();
		}
	}

	/**
	 * Builds the row menu from the item's cache and playback state. Remote items not yet loaded in
	 * the cache get download, cancel, stream, pause, stop and rewind entries; other items get
	 * play, pause, stop, rewind and delete. Without a cache service only share and track info
	 * appear. Each entry's group id matches a case in onContextItemSelected, and its item id is
	 * the raw row position.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		int adjustedIndex = info.position + listOffset;
		if (playlist != null && playlist.isValidIndex(adjustedIndex)) {
			AudioItem item = playlist.getItem(adjustedIndex);
			if (item != null) {
				String title = item.getTitle();
				menu.setHeaderTitle(title);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
        	if (cacheService != null) {
        		if (item != null && item.isRemote() && !item.isLocal() && !cacheService.isLoaded(item.getUri())) { 
    				if (showDownloadOptions) {
	        			boolean canDownload = false;
	        			CacheState state = cacheService.loadItem(item.getUri());
	        			// Download entries are hidden while the item is queued, downloading,
	        			// downloaded or playing; download-and-play is also hidden while it is
	        			// streaming.
	        			if (state == CacheState.QUEUED || state == CacheState.DOWNLOADING || state == CacheState.DOWNLOADED || state == CacheState.PLAYING) {
	        				canDownload = false;
	        			}
	        			else {
	        				canDownload = true;
	        			}
	        			if (canDownload) {
		        			if (cacheService.loadItem(item.getUri()) != CacheState.STREAMING) {
		        				menu.add(11, info.position, 0, R.string.audio_context_menu_download_and_play);
		        			}
		        			menu.add(12, info.position, 0, R.string.audio_context_menu_download);
	        			}
    				}
        			String uri = item.getUri();
        			boolean canCancelDownload = false;
        			if (cacheService != null && cacheService.loadItem(uri) == CacheState.DOWNLOADING) {
        				canCancelDownload = true;
        			}
        			if (canCancelDownload) {
        				menu.add(13, info.position, 0, R.string.audio_context_menu_cancel_download);
        			}

        			String streamUri = item.getUri();
        			boolean canStream = false;
        			if (cacheService != null) {
	        			CacheState state = cacheService.loadItem(streamUri);
	        			// Stream is hidden while the item is streaming, downloading, downloaded or
	        			// playing.
	        			if (state == CacheState.STREAMING || state == CacheState.DOWNLOADING || state == CacheState.DOWNLOADED || state == CacheState.PLAYING) {
	        				canStream = false;
	        			}
	        			else {
	        				canStream = true;
	        			}
        			}
        			if (canStream) {
        				menu.add(14, info.position, 0, R.string.audio_context_menu_stream);
        			}
					boolean playingItem = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(adjustedIndex);
					if (playingItem && audioService.isPlaying()) {
						menu.add(16, info.position, 0, R.string.audio_context_menu_pause);
					}
					if (playingItem && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(17, info.position, 0, R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(18, info.position, 0, R.string.audio_context_menu_rewind);
						}
					}
					else if (cacheService.getInt(item.getUri()) > 0) {
						menu.add(18, info.position, 0, R.string.audio_context_menu_rewind);
					}
        		}
        		else { 
					boolean playingItem = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(adjustedIndex);
		        	PlaybackState playbackState = playlist.getState();
					// Play is offered unless this very row is the one playing.
					if (!playingItem || playbackState != PlaybackState.Playing) {
						menu.add(15, info.position, 0, R.string.audio_context_menu_play);
					}
					if (playingItem) {
						if (playbackState == PlaybackState.Playing || playbackState == PlaybackState.Preparing) {
							menu.add(16, info.position, 0, R.string.audio_context_menu_pause);
						}
						if (playbackState != PlaybackState.Stopped) {
							menu.add(17, info.position, 0, R.string.audio_context_menu_stop);
						}
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(18, info.position, 0, R.string.audio_context_menu_rewind);
						}
					}
					else if (cacheService.getInt(item.getUri()) > 0) {
						menu.add(18, info.position, 0, R.string.audio_context_menu_rewind);
					}
					if (item != null && cacheService.isLoaded(item.getUri())) {
						menu.add(19, info.position, 0, R.string.audio_context_menu_delete);
					}
        		}
        	}

    		if (canShare) {
	    		menu.add(4, info.position, 0, R.string.audio_context_menu_share);
    		}
    		menu.add(6, info.position, 0, R.string.audio_context_menu_get_track_info);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		
		// Id 0 is the about dialog. Id 2 is the track info view, built once here and filled in
		// onPrepareDialog. Id 3 is the indeterminate progress dialog shown while info loads.
		switch (id) {
			case 0:
				dialog = AboutDialog.createAboutDialog(this);
		        break;

			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new TrackInfoOkListener2(this))
					.setOnCancelListener(new TrackInfoCancelListener2(this))
					.create();
				break;
				
			case 3:
				{
				   ProgressDialog progressDialog = new ProgressDialog(this);
				   progressDialog.setMessage(getString(R.string.getting_track_info));
				   progressDialog.setIndeterminate(true);
				   progressDialog.setOnCancelListener(new ProgressCancelListener2(this));
					dialog = progressDialog;
				   
					break;
				}
		
			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		// The share item is kept only when hasShareAction is set; otherwise it is removed.
		if (hasShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				ShareActionProvider shareActionProvider = (ShareActionProvider)shareItem.getActionProvider();
				if (shareActionProvider != null) {
			        shareActionProvider.setShareHistoryFileName("share_history.xml");
					Intent intent = createShareIntent();
					shareActionProvider.setShareIntent(intent);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		ActionBarHelper.addCommonItems(inflater, menu, true);
		// The refresh item exists only for expandable playlists, and a spinner requested before
		// the item existed is applied now.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshing) {
				showRefreshProgress();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Cancels any info loader and drops references; unbinding and unregistering happen in onStop.
	 */
	@Override
	protected void onDestroy() {
		ActivityHooks.onDestroy(this);
		
		super.onDestroy();
		
		AudioService audioService = this.audioService;
		if (pendingTask != null) {
    		pendingTask.cancel(true);
    		pendingTask = null;
		}
		pendingTrackItem = null;

		this.audioService = null;

		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The playlist reaches the episode screen through the manager's static slot, not the
		// intent, so it is stored there before launch.
		int adjustedIndex = position + listOffset;
		if (adjustedIndex >= 0) {
			Intent intent = new Intent(this, Podcast12522_Episode.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("TRACK_INDEX", adjustedIndex);
			Podcast12522_PlaylistManager.setCurrentPlaylist(playlist);
			ActivityHooks.launch(this, new ActivityStarter(this, intent));
		}
		super.onListItemClick(l, v, position, id);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	  	boolean handled = false;
		switch (item.getItemId()) {
			
			case R.id.stop:
				if (audioService != null) {
					if (audioService != null) {
	    	    		Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
	    	    		startService(intent);
	    			}
				}
				handled = true;
				break;
				
			case R.id.refresh:
				// Scroll state is saved first, so bindListAdapter can restore it once the expanded
				// list is bound.
				savePlaybackState();
				expandPlaylist();
				handled = true;
				break;
				
			case R.id.preferences:
				startActivity(new Intent(this, PodcastPreferences.class));
				handled = true;
				break;
				
			case R.id.share:
				Intent intent = createShareIntent();
				startActivity(intent);
				handled = true;
				break;
				
			case R.id.shuffle_mode_on:
				{
					ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
				}
				break;
				
			case R.id.shuffle_mode_off:
				{
					ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
				}
			    break;

			case R.id.repeat_mode_off:
				// Repeat entries count as handled only with a playlist loaded; otherwise they fall
				// through to ActionBarHelper and super.
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
				break;
				
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
				
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
				
			case R.id.goto_current_track:
				if (playlist != null && audioService != null) {
		    		boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
		    		int currentIndex = playlist.getCurrentIndex();
					// Opens the episode screen only when the service plays this playlist and it
					// has a current index; otherwise a toast is shown.
					if (playingPlaylist && currentIndex != -1) {
						Intent gotoIntent = new Intent(this, Podcast12522_Episode.class);
						gotoIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						gotoIntent.putExtra("TRACK_INDEX", currentIndex);
						Podcast12522_PlaylistManager.setCurrentPlaylist(playlist);
						startActivity(gotoIntent);
					}
					else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				handled = true;
				break;
			}

		// Items not handled above go to ActionBarHelper first, then to super.
		if (!handled) {
			handled = ActionBarHelper.handleMenuItem(this, item);
		}
		
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		
		return handled;
	}
	
	@Override
	protected void onPause() {
		ActivityHooks.onPause(this);
		
		super.onPause();

		// Saves scroll and player state each time the screen leaves the foreground.
		savePlaybackState();
		
		configurationChanging = false;
	}

	/**
	 * For dialog 2, each info field's heading, divider and text are shown when the field is
	 * non-empty and hidden otherwise, and a missing title gets a placeholder. For dialog 3 it
	 * starts the loader that fits the item: stream info for live streams, metadata from a packaged
	 * asset, or metadata from the URI. The task is kept in pendingTask so onDestroy can cancel it.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (title != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						title.setText(trackInfoTitle);
					}
					else {
						title.setText(this.getString(R.string.track_has_no_title));
					}
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artist = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artist != null) {
						artist.setText(trackInfoArtist);
						artist.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artist != null) {
						artist.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView album = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (album != null) {
						album.setText(trackInfoAlbum);
						album.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (album != null) {
						album.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView year = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (year != null) {
						year.setText(trackInfoYear);
						year.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (year != null) {
						year.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcast = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcast != null) {
						shoutcast.setText(trackInfoShoutcast);
						shoutcast.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcast != null) {
						shoutcast.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView description = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (description != null) {
						description.setText(trackInfoDescription);
						description.setVisibility(View.VISIBLE);
						ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new ScrollToTopRunnable2(this, scrollView));
						}
					}
				}
				else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (description != null) {
						description.setVisibility(View.GONE);
					}
				}
			}			
		}
		else if (id == 3) {
			final AudioItem item = pendingTrackItem;
			if (item != null) {
				if (item.getSource().isLiveStream()) {
					pendingTrackItem = item;
					Podcast12522StreamInfoCallback callback = new Podcast12522StreamInfoCallback(this, item);
					ProgressTask task = new ProgressTask(callback);
					pendingTask = task;
					String url = item.getUri();
					task.execute(new String[]{url});
				}
				else {
					pendingTrackItem = item;
					TrackInfoLoadCallback2 callback = new TrackInfoLoadCallback2(this, item);
					if (item.isAsset()) {
						MetadataLoadTask task = new MetadataLoadTask(callback);
						pendingTask = task;
						try {
							String uri = item.getUri();
					    	String folderName = playlist != null ? playlist.getFolder() : null;
							// A folder "audio" and URI "a.mp3" give "audio/a.mp3"; a null or empty
							// folder leaves "a.mp3".
							String path = (folderName != null && "".equals(folderName) == false) ? folderName + "/" + uri : uri;
							AssetFileDescriptor assetFileDescriptor = getAssets().openFd(path);
							task.execute(new AssetFileDescriptor[]{assetFileDescriptor});
						}
						catch (IOException e) {
							// A failed asset open clears the pending state and posts the error to
							// the UI handler instead of starting a task.
							e.printStackTrace();
							pendingTask = null;
							pendingTrackItem = null;

							Handler uiHandler = this.handler;
							if (uiHandler != null) {
								uiHandler.post(new TrackInfoLoadErrorPoster2(this, item));
							}
						}
					}
					else {
						MetadataLoader task = new MetadataLoader(callback);
						pendingTask = task;
						String uri = item.getUri();
						task.execute(new String[]{uri});
					}
				}
			}
			else {
				// With no pending item, a no-current-track message is posted instead.
				Handler uiHandler = this.handler;
				if (uiHandler != null) {
					uiHandler.post(new TrackInfoNoCurrentTrackPoster2(this));
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean hasCurrentTrack = false;
		MenuItem gotoCurrent = menu.findItem(R.id.goto_current_track);
		if (gotoCurrent != null) {
			if (playlist != null && audioService != null) {
        		// The go-to-current item is visible only when the service plays this playlist and
        		// it has a current index.
        		boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()); 
        		int currentTrack = playlist.getCurrentIndex();
				if (playingPlaylist && currentTrack != -1) {
					hasCurrentTrack = true;
				}
			}
			gotoCurrent.setVisible(hasCurrentTrack);
		}
		
		return super.onPrepareOptionsMenu(menu);
		
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		
		// For expandable playlists, re-syncs with the manager's last status: EXPANDED starts
		// another expansion, SAVED a load with a one-day max age, and other statuses do nothing.
		if (playlistExpandable) {
			ActivityHooks.onRestart();
			
			PlaylistStatus status = Podcast12522_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				long maxAge = 1 * 24 * (60 * 60 * 1000);
				loadPlaylist(maxAge);
			}
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		this.listState = savedInstanceState.getParcelable("listState"); 
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		if (this.listState != null) {
			this.getListView().onRestoreInstanceState(listState);
			this.listState = null;
		}

		ActivityHooks.onResume(this);
	}
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		// Marks a configuration change in progress; onPause clears the flag.
		configurationChanging = true;
		return super.onRetainNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		
		this.listState = getListView().onSaveInstanceState();
		savedInstanceState.putParcelable("listState", listState);
		
		if (pendingTrackItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The info dialog's scroll offset is saved only while the dialog is showing; the info
		// strings are saved regardless, even when null.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshing);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		ActivityHooks.onStart(this);
		
		ActionBar actionBar = getSupportActionBar();
		ActionBarHelper.updateActionBar(actionBar, themeId);

		streamMode = PodcastPreferences.getPlayMode(this);
			
		// Each receiver is registered only when its field is null, so a repeated onStart does not
		// register twice; onStop nulls the fields so the next start registers again.
		bindAudioService();
		if (!cacheServiceBound && !cacheServiceBinding) {
			cacheServiceBinding = true;
			Intent intent = new Intent("com.stream.alquran.AudioCache.action.START", null, this, AudioCacheService.class);
			bindService(intent, cacheConnection, BIND_AUTO_CREATE);
		}

		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.stream.alquran.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.stream.alquran.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.stream.alquran.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.stream.alquran.AudioCache.broadcast.DELETED");
			filter.addAction("com.stream.alquran.AudioCache.broadcast.LOADED");
			filter.addAction("com.stream.alquran.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.stream.alquran.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new Podcast12522$AudioCacheServiceReceiver(this);
			if (cacheReceiver != null) {
				registerReceiver(cacheReceiver, filter); 
			}
		}

		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.stream.alquran.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.stream.alquran.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.stream.alquran.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.stream.alquran.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.stream.alquran.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Podcast12522$AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, intentFilter); 
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.stream.alquran.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.stream.alquran.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new Podcast12522$SetRingtoneReceiver(this);
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, intentFilter); 
			}
		}

		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.stream.alquran.Podcast12522.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.stream.alquran.Podcast12522.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.stream.alquran.Podcast12522.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.stream.alquran.Podcast12522.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.stream.alquran.Podcast12522.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new Podcast12522$PlaylistManagerReceiver(this);
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, intentFilter); 
			}
		}

	}

	@Override
	protected void onStop() {
		super.onStop();

		// Expandable playlists are saved on stop unless the manager is already saving or
		// expanding.
		if (playlistExpandable) {
			if (!Podcast12522_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		
		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}
		// The adapter's reference to the cache service is dropped before that service is unbound.
		PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
		if (adapter != null) {
			adapter.setStatusSource((CacheManager)null);
		}
		if (cacheServiceBound) {
			unbindService(cacheConnection);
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
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		titleView = null;

		progressBar = null;
		
		hideRefreshProgress();

		ActivityHooks.onStop(this);
	}
	
	@Override
	protected void onUserLeaveHint() {
		AudioService audioService = this.audioService;
	}
}
