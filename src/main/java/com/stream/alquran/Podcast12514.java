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

/**
 * List screen for this podcast's playlist. Between onStart and onStop it binds to AudioService and
 * AudioCacheService and registers four broadcast receivers. onStop undoes each of these, so the
 * two methods must stay paired.
 */
public class Podcast12514 extends SherlockListActivity implements View.OnClickListener
	{
	/** Whether setting a track as the ringtone is enabled. */
	private boolean ringtoneEnabled = false;
	
	/** Whether setting a track as the notification sound is enabled. */
	private boolean notificationSoundEnabled = false;
	
	/** Whether setting a track as the alarm sound is enabled. */
	private boolean alarmSoundEnabled = false;
	
	/** Whether sharing a track from the context menu is enabled. */
	private boolean shareEnabled = true;
	
	/** Indicates that the standard menu option for sharing should be enabled. */
	private boolean shareMenuEnabled = false;
	
	/** If true, the caching of audio items is enabled. */
	static boolean downloadEnabled = true;
	
	/** The theme the app should use. */
	int themeId = -1;
	
	/** Starting track info title. */
	String trackInfoTitle;
	/** Starting track info album. */
	String trackInfoAlbum;
	/** Starting track info artist. */
	String trackInfoArtist;
	/** Starting track info year. */
	String trackInfoYear;
	/** Starting track shoutcast info. */
	String trackInfoShoutcast;
	/** Starting track info description. */
	String trackInfoDescription;
	
	/**
	 * Whether to display an indeterminate progress indicator in the title area.
	 */
	private boolean refreshProgressPending;
	/**
	 * Whether the action provider which normally provides the indeterminate
	 * progress status is available in the options menu.
	 */
	private boolean needRefreshAction;
	/**
	 * Whether the playlist can be expanded, as opposed to being entirely
	 * defined in resources.
	 */
	private boolean playlistExpandable;
	
	/**
	 * Shared helper used to set up the action bar.
	 */
	private static HomeAsUpHelper trackingHelper = new HomeAsUpHelper();
	
	/** The playback mode from the preferences. */
	private PlayMode playbackMode = PlayMode.STREAM;
	
	/** The background image. */
	private ImageView backgroundImage;
	
	/** A toast for displaying messages. */
	private Toast toast = null;
	
	/** Whether the service is bound to this activity. */
	boolean serviceBound = false;
	/** Whether calling bindService is pending completion. */
	private boolean serviceBindRequested = false;
	/** The service that handles audio playback. */
	AudioService audioService;
	
	/** A task for retrieving metadata from a track. */
	Loadable trackInfoTask;
	/** Whether to sync playback with the list once it's loaded. */
	boolean listSyncPending;
	
	/** The item whose track info is being fetched. */
	AudioItem trackInfoItem;
	
	/** The playlist to display and play. */
	Playlist playlist;
	/** A listener for changes to the playlist. */
	CacheManager playlistListener;
	/** Whether to retain internal settings on configuration change. */
	private boolean retainingConfig;
	/** Stored list state for restore after configuration change. */
	private Parcelable listState;
	/** The refresh menu item. */
	private MenuItem refreshMenuItem;
	
	/** Receives playlist manager broadcasts. */
	private Podcast12514$PlaylistManagerReceiver playlistReceiver;
	
	/** Whether the last StateChanged AudioService event indicated buffering. */
	boolean buffering = false;
	
	private String statusText;
	
	/** A progress bar showing playback progress. */
	SeekBar progressBar;
	/** A text view showing the current playback position. */
	TextView currentTimeView;
	
	private Podcast12514$AudioServiceReceiver audioServiceReceiver;
	/** Whether the audio cache service is bound to this activity. */
	boolean audioCacheBound;
	/** Whether calling bindService is pending completion. */
	private boolean audioCacheBinding;
	
	private Podcast12514$AudioCacheServiceReceiver audioCacheReceiver;
	/** The audio cache service that provides file downloads. */
	AudioCacheService audioCacheService;
	
	private Podcast12514$SetRingtoneReceiver ringtoneReceiver;
	
	/** A task for loading the audio cache on a background thread. */
	CacheRefreshTask cacheLoadTask;
	
	/** The scroll position of the track info view. */
	int trackInfoScrollY;
	
	/** The view which displays audio track info. */
	private View trackInfoView;
	
	/**
	 * Whether the track info dialog is visible.
	 */
	boolean showingTrackInfo;
	
	/** The track title view. */
	private TextView trackTitleView;
	
	/** Saves the list position and playback state. */
	private void savePlaybackState()
		{
		int curIndex = getListView().getFirstVisiblePosition();
		View item = getListView().getChildAt(0);
		// Top offset of the first visible row in pixels. It can be negative when that row is
		// partly scrolled off, and it is 0 when the list has no rows. updateListAdapter restores
		// both values with setSelectionFromTop.
		int y = (item == null) ? 0 : item.getTop();
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings != null)
			{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
				{
				editor.putInt("listIndex", curIndex);
				editor.putInt("listTop", y);
				
				// Store the playback state and current track
				if (playlist != null)
					{
					// Stored as the enum constant's name.
					editor.putString("playerState", playlist.getState().name());
					int track = playlist.getCurrentIndex();
					editor.putInt("currentTrack", track);
					}
				
				// commit() writes synchronously, so the values are on disk before onPause returns.
				editor.commit();
				}
			}
		}
	
	/** Returns whether this playlist is the one the audio service plays. */
	final boolean isPlayingPlaylist()
		{
		// True only when the service exists and isSamePlaylist reports both playlists as the same
		// one.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
		}
	
	/** Builds the "listening to" text for an item. */
	private String describeTrack(AudioItem item)
		{
		// Example: title "T", album "A", artist "B" and no year give "T (A, B) uri". A blank title
		// gives the URI alone, and a null item gives an empty string. The result is then wrapped
		// in R.string.listening_to.
		String shareText = "";
		
		if (item != null)
			{
			String trackTitle = item.getTitle();
			if (trackTitle != null && trackTitle.length() > 0)
				{
				String album = item.getAlbum();
				String artist = item.getArtist();
				String year = item.getYear();
	
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				
				if (hasAlbum || hasArtist || hasYear)
					{
					// The parentheses appear only when at least one of album, artist or year is
					// present. Parts are joined with ", " in the order album, artist, year.
					trackTitle += " (";
					if (hasAlbum)
						{
						trackTitle += album;
						if (hasArtist)
							trackTitle += ", " + artist;
						if (hasYear)
							trackTitle += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(),
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						
						}
					else if (hasArtist)
						{
						trackTitle += artist;
						if (hasYear)
							trackTitle += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(),
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					else if (hasYear)
						{
						trackTitle += DateUtils.formatDateTime(this, DateParser.parse(year).getTime(),
								DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
	
						}
	
					trackTitle += ")";
					}
				
				// trackTitle is non-empty here because of the check above, so a space always
				// separates it from the URI.
				if (trackTitle.length() > 0)
					trackTitle += " ";
				shareText = trackTitle + item.getUri();
				}
			else
				{
				
				String fromUri = item.getUri();
				if (fromUri == null || fromUri.length() <= 0)
					shareText = "";
				else
					shareText = item.getUri();
				}
			}
		// Else there's no item
		else
			{
			shareText = "";
			}
		
		shareText = getString(R.string.listening_to, shareText);
		return shareText;
		
		}
	
	/**
	 * Sets the selected track as the ringtone, the notification sound or the
	 * alarm sound.
	 * @param position The position of the item in the playlist.
	 * @param type The type of tone, one of the RingtoneManager.TYPE_...
	 *            constants.
	 */
	private void setAsRingtone(int position, int type)
		{
		// Verify that external storage is mounted
		String state = Environment.getExternalStorageState();
	
		// Same value as Environment.MEDIA_MOUNTED. The check applies to all three tone types.
		if ("mounted".equals(state))
			{
			// If a playlist is defined
			if (playlist != null)
				{
				AudioItem item = null;
				// Get the selected track's data
				if (playlist.isValidIndex(position))
					{
					item = playlist.getItem(position);
					}
				
				if (item != null)
					{
					// If the item is a live stream
					if (item.getSource().isLiveStream())
						{
						// Warn the user that they can't set it
						Toast.makeText(Podcast12514.this, getString(R.string.unable_to_set_live_stream,
								ringtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
						}
					// Else it's a regular track
					else
						{
						// Check whether the device has telephony
						TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
						// True unless a telephony manager exists and reports PHONE_TYPE_NONE, so
						// only a device known to lack a phone is refused. Notification and alarm
						// tones are still allowed on such a device.
						boolean hasTelephony = !(telephony != null && telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);
						// If it can't make calls and a ringtone was requested
						if (!hasTelephony && type == RingtoneManager.TYPE_RINGTONE)
							Toast.makeText(Podcast12514.this, R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						else
							{
							// Launch a setter service to copy the track and
							// modify the settings
							Intent intent = new Intent(this, SetRingtoneService.class);
							// The service receives the item itself, the playlist's audio folder
							// (which may be null) and the tone type.
							intent.putExtra("com.stream.alquran.SetRingtoneService.AUDIO_ITEM", item);
							String audioFolder = playlist.getFolder();
							intent.putExtra("com.stream.alquran.SetRingtoneService.AUDIO_FOLDER", audioFolder);
							intent.putExtra("com.stream.alquran.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
							}
						}
					}
				else
					{
					// Display an error
					Toast.makeText(Podcast12514.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}
			else
				{
				Toast.makeText(Podcast12514.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		else
			{
			// Otherwise, the external storage isn't mounted - print an error
			// message to the user
			Toast
					.makeText(
							Podcast12514.this,
							getString(R.string.unable_to_set_no_external_storage, ringtoneTypeLabel(type)),
							Toast.LENGTH_LONG).show();
			}
		
		}
	
	/** Loads the saved playlist, if it isn't older than the given age. */
	private void loadPlaylist(long maxAgeMillis)
		{
		Intent intent = new Intent("com.stream.alquran.Podcast12514.PlaylistManager.action.LOAD", null, Podcast12514.this, Podcast12514_PlaylistManager.class);
		intent.putExtra("com.stream.alquran.PlaylistManager.extra.FILENAME", "Podcast12514_playlist.json");
		// onCreate passes 0 here instead of a day when it restores a track info dialog.
		intent.putExtra("com.stream.alquran.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
		
		}
	
	/**
	 * Loads the current playlist into the track list and restores the list
	 * position.
	 */
	void updateListAdapter(ListView listView)
		{
		if (listView != null)
			{
			// The adapter is created once. Later calls swap the playlist in place and set the
			// cache service only when it is bound, so an earlier non-null one is not cleared.
			if (getListAdapter() == null)
				{
				// Display the track picker
				setListAdapter(new PlaylistAdapter(Podcast12514.this,
						playlist, audioCacheService, R.layout.podcast_list_row_podcast12514));
				}
			else
				{
				PlaylistAdapter playlistAdapter = (PlaylistAdapter) getListAdapter();
				if (playlistAdapter != null)
					{
					playlistAdapter.setPlaylist(playlist);
					if (audioCacheService != null)
						playlistAdapter.setStatusSource(audioCacheService);
					}
				}
	
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null)
				{
				// Written by savePlaybackState. The defaults 0 and 0 show the top of the list.
				int curIndex = settings.getInt("listIndex", 0);
				int y = settings.getInt("listTop", 0);
				getListView().setSelectionFromTop(curIndex, y);
				}
			
			// The pending sync is cleared only once both the playlist and the service exist. Until
			// then it stays set for a later call.
			if (listSyncPending && playlist != null && audioService != null)
				{
				boolean sameQueue = playlist.isSamePlaylist(audioService.getPlaylist());
	
				// If playback is stopped, or paused on another playlist
				if (audioService.isStopped() || (audioService.isPaused() && !sameQueue))
					{
					// Start playing the first item
					playTrack(0);
					}
				listSyncPending = false;
				}
			}
		}
	
	/**
	 * Plays the track at the given position.
	 */
	final void playTrack(int position)
		{
		// The current index is set before the service receives the playlist, so the service starts
		// at the chosen track.
		if (playlist != null)
			{
			// Select the item in the playlist
			playlist.setCurrentIndex(position);
			}
		AudioItem item = (AudioItem) getListAdapter().getItem(position);
		if (item != null && audioService != null)
			{
			// Tell the service to start playing the item
			audioService.setPlaylist(playlist);
			audioService.refresh();
			audioService.setActive(true);
	
			// The action string and class come from the service itself rather than from constants
			// here.
			Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
					Podcast12514.this, audioService.getClass());
			serviceIntent.putExtra("com.stream.alquran.extra.TRACK_INDEX", position);
			if (audioCacheService != null)
				{
				// Get the last playback position
				String fromURI = item.getUri();
				// A negative value means no saved position. Zero or more is sent as a seek, so the
				// track resumes where it was left.
				int lastPosition = audioCacheService.getInt(fromURI);
				if (lastPosition >= 0)
					serviceIntent.putExtra("com.stream.alquran.extra.SEEK_TO", lastPosition);
				}
			
			startService(serviceIntent);
	
			// Reset the track title view
			trackTitleView = null;
	
			// startService keeps playback running, and the bind gives this activity a reference to
			// the service. The flag stops bindAudioService from binding a second time while this
			// bind is pending.
			if (!serviceBound)
				{
				serviceBindRequested = true;
				bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				}
			}
		}
	
	/**
	 * Hands a newly loaded playlist to the audio service, keeping the current
	 * track when the service plays the same tracks.
	 */
	void syncServicePlaylist(Playlist newPlaylist)
		{
		// Does nothing if either the service or the new playlist is null.
		if (audioService != null && newPlaylist != null)
			{
			Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null)
				{
				// The track is carried over only when the service plays a different playlist
				// object that holds the same tracks as the new one. A service playing unrelated
				// tracks keeps its own playlist.
				if (!oldPlaylist.sameAs(playlist))
					{
					// Leave the service alone if it plays other tracks
					if (!oldPlaylist.isSamePlaylist(newPlaylist))
						return;
					int index = oldPlaylist.getCurrentIndex();
					// The old index is trusted only if it points at the item the service actually
					// plays. Otherwise the item is looked up in the new playlist by identity, then
					// by URI, and -1 means not found.
					if (index == -1 || !AudioItem.isSame(oldPlaylist.getItem(index), audioService.getCurrentItem()))
						{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
							{
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
								index = newPlaylist.indexOfUri(currentItem.getUri());
							}
						else
							index = -1;
						}
					// An index of -1 or out of range leaves the new playlist's current index as it
					// was.
					if (newPlaylist.isValidIndex(index))
						{
						// Set the new current item
						newPlaylist.setCurrentIndex(index);
						}
					}
				// History is copied whenever the service had a playlist, including the matching
				// case.
				newPlaylist.setPlayerState(audioService.getState());
				}
			audioService.setPlaylist(newPlaylist);
			audioService.refresh();
			}
		}
	
	/** Returns a human-readable label for the ringtone type. */
	private String ringtoneTypeLabel(int type)
		{
		// Any value other than the three RingtoneManager constants throws
		// IllegalArgumentException.
		String typeLabel;
		switch (type)
			{
			case RingtoneManager.TYPE_RINGTONE:
				typeLabel = getString(R.string.ringtone);
				break;
	
			case RingtoneManager.TYPE_NOTIFICATION:
				typeLabel = getString(R.string.notification_sound);
				break;
	
			case RingtoneManager.TYPE_ALARM:
				typeLabel = getString(R.string.alarm_sound);
				break;
	
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		return typeLabel;
		}
	
	/**
	 * Expands the standard playlist via the playlist manager.
	 */
	final void expandPlaylist()
		{
		// Ask the playlist manager to expand the playlist
		Intent intent = new Intent("com.stream.alquran.Podcast12514.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Podcast12514_PlaylistManager.class);
		// This playlist has a name and settings but no tracks. The tracks come from the resource
		// arrays sent as extras, and the playlist itself is handed over through the static setter.
		Playlist defaultPlaylist = new PlaylistExpander(this)
				.setName("Podcast12514/podcast_playlist_477679_495624_12514")
				.setExpandMode(ExpandMode.MANUAL)
				.setShuffleMode(getShuffleMode())
				.setRepeatMode(RepeatMode.OFF)
				.setDetailActivity("com.stream.alquran.Podcast12514_Episode")
				.build();
		if (defaultPlaylist != null)
			{
			Podcast12514_PlaylistManager.setCurrentPlaylist(defaultPlaylist);
			intent.putExtra("com.stream.alquran.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast12514_track_files);
			intent.putExtra("com.stream.alquran.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast12514_track_titles);
			intent.putExtra("com.stream.alquran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast12514_track_descriptions);
			intent.putExtra("com.stream.alquran.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast12514_track_types);
			intent.putExtra("com.stream.alquran.PlaylistManager.extra.FILENAME", "Podcast12514_playlist.json");
			// Saving after expansion lets onCreate and onRestart load the file later instead of
			// expanding again.
			intent.putExtra("com.stream.alquran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			
			// PlaylistManagerReceiver hides the indicator on PLAYLIST_EXPANDED or an
			// ERROR_EXPANDING status.
			showRefreshIndicator();
			}
		else
			// The playlist couldn't be created - update the adapter with the
			// original
			{
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			updateListAdapter(getListView());
			}
		}
	
	/**
	 * Gets the shuffle mode.
	 */
	final ShuffleMode getShuffleMode()
		{
		ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	
		if (shuffleMode == null)
			{
			// If a playlist is defined, get its shuffle mode
			if (playlist != null)
				shuffleMode = playlist.getShuffleMode();
			// Else a playlist isn't defined in the activity
			else
				// If the audio service exists, use it to get the
				// shuffle mode
				if (audioService != null)
					shuffleMode = audioService.getShuffleMode();
					else shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		
		return shuffleMode;
		}
	
	/**
	 * Saves the playlist via the PlaylistManager.
	 */
	final void savePlaylist()
		{
		Intent intent = new Intent("com.stream.alquran.Podcast12514.PlaylistManager.action.SAVE", null,
				Podcast12514.this, Podcast12514_PlaylistManager.class);
		intent.putExtra("com.stream.alquran.PlaylistManager.extra.FILENAME", "Podcast12514_playlist.json");
		// The playlist travels through the static setter, and the intent carries only the file
		// name.
		Podcast12514_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
		}
	
	/**
	 * Show an indeterminate progress indicator in the action area.
	 */
	private void showRefreshIndicator()
		{
		// When the options menu doesn't exist yet, the request is recorded and onCreateOptionsMenu
		// replays it once the refresh item is found.
		if (refreshMenuItem != null)
			{
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			refreshProgressPending = false;
			}
		else
			refreshProgressPending = true;
		}
	
	/**
	 * Hides the indeterminate progress indicator in the action area.
	 */
	final void hideRefreshIndicator()
		{
		if (refreshMenuItem != null)
			refreshMenuItem.setActionView(null);
		refreshProgressPending = false;
		}
	
	/**
	 * Sets the player state info text.
	 */
	void setTrackTitle(String title)
		{
		// statusText is kept even when no view is found, so onSaveInstanceState can restore it.
		statusText = title;
		// The view is looked up lazily and cached. playTrack and onStop clear the cache so it is
		// looked up again.
		if (trackTitleView == null)
			{
			trackTitleView = (TextView) findViewById(R.id.track_title);
			}
		if (trackTitleView != null)
			{
			trackTitleView.setText(title);
			}
		}
	
	/** Returns whether the file for the given URI exists in the audio cache. */
	boolean isInCache(String uri)
		{
		// False for a null or empty URI or an unbound cache. Otherwise it checks the file system
		// directly.
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getFilePath(uri)).exists();
		}

	/** Binds to the audio service if it's not already bound. */
	final void bindAudioService()
		{
		// Both flags must be false, so a bind that is still pending is not repeated. onStop resets
		// the pair only when the service was bound.
		if (!serviceBound && !serviceBindRequested)
			{
			serviceBindRequested = true;
			Intent bindIntent = new Intent("com.stream.alquran.audio.action.START", null, Podcast12514.this,
					AudioService.class);
			// Same player type value as the play button and the cache receiver's autoplay intent.
			bindIntent.putExtra("com.stream.alquran.extra.PLAYER_TYPE", 2);
			bindService(bindIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}
	
	/**
	 * Defines callbacks for service binding, passed to bindService()
	 */
	private ServiceConnection audioServiceConnection = new PodcastPlaylistConnection(this);
	
	/**
	 * Defines callbacks for audio cache service binding, passed to
	 * bindService()
	 */
	private ServiceConnection audioCacheConnection = new PodcastCacheConnection(this);
	

	/** Called when the sub-activity's task completes (like a return value). */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
		{
		super.onActivityResult(requestCode, resultCode, data);
		}
	
	/** Handles the backward press. */
	@Override
	public void onBackPressed()
		{
		ActivityHooks.onBackPressed(this);
		super.onBackPressed();
		}
	
	/**
	 * Handles clicks on the playback controls.
	 */
	@Override
	public void onClick(View view)
		{
		// If the view is valid
		if (view != null)
			{
			// Get the selected view's ID and handle the click
			int id = view.getId();
			if (id == R.id.play)
				{
				if (audioService != null)
					{
	
					audioService.setPlaylist(playlist);
					audioService.refresh();
	
					Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
							Podcast12514.this, audioService.getClass());
					serviceIntent.putExtra("com.stream.alquran.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					serviceIntent.putExtra("com.stream.alquran.extra.PLAYER_TYPE", 2);
					startService(serviceIntent);
					}
	
				}
			else if (id == R.id.pause)
				{
				if (audioService != null)
					{
					Intent serviceIntent = new Intent(audioService.getPauseAction(), null,
							Podcast12514.this, audioService.getClass());
					startService(serviceIntent);
					}
				}
			else if (id == R.id.stop)
				{
				if (audioService != null)
					{
					Intent serviceIntent = new Intent(audioService.getStopAction(), null,
							Podcast12514.this, audioService.getClass());
					startService(serviceIntent);
					}
				}
			else if (id == R.id.prev)
				{
				if (isPlayingPlaylist())
					{
					Intent serviceIntent = new Intent(audioService.getPreviousAction(), null,
							Podcast12514.this, audioService.getClass());
					startService(serviceIntent);
					}
				else if (playlist != null)
					{
					playlist.previous();
					final BaseAdapter trackAdapter = (BaseAdapter) getListAdapter();
					if (trackAdapter != null)
						{
						trackAdapter.notifyDataSetChanged();
						}
					}
				else
					{
					Toast.makeText(Podcast12514.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			else if (id == R.id.next)
				{
				if (isPlayingPlaylist())
					{
					Intent serviceIntent = new Intent(audioService.getNextAction(), null,
							Podcast12514.this, audioService.getClass());
					startService(serviceIntent);
					}
				else if (playlist != null)
					{
					playlist.moveToNext(AdvanceMode.MANUAL);
					final BaseAdapter trackAdapter = (BaseAdapter) getListAdapter();
					if (trackAdapter != null)
						{
						trackAdapter.notifyDataSetChanged();
						}
					}
				else
					{
					Toast.makeText(Podcast12514.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			else if (id == R.id.indicator_shuffle_box)
				{
				ShuffleMode shuffleMode = getShuffleMode();
				String message = "";
				if (shuffleMode == ShuffleMode.SEQUENTIAL)
					{
					shuffleMode = ShuffleMode.SHUFFLE;
					message = getString(R.string.audio_shuffle_is_on);
					}
				else
					{
					shuffleMode = ShuffleMode.SEQUENTIAL;
					message = getString(R.string.audio_shuffle_is_off);
					}
				}
			else if (id == R.id.indicator_repeat_box)
				{
				RepeatMode repeatMode = RepeatMode.valueOf(getSharedPreferences("com.stream.alquran.SoundBoardActivity", MODE_PRIVATE)
						.getString("REPEAT_MODE", RepeatMode.OFF.name()));
	
				// Get the next repeat mode
				switch (repeatMode)
					{
					case OFF:
						// Repeat the current track
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
	
					case ONE_TRACK:
						// Repeat all tracks
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
	
					case ALL_TRACKS:
						// Don't repeat anything
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					}
				}
			}
		}
	
	/**
	 * Handles selections on the audio list context menu.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item)
		{
		// Groups that are handled return true even when their action was skipped, for example
		// sharing while disabled. Unknown groups and id -1 go to the superclass.
		boolean success = false;
	
		// Get the ID and position of the selected item
		int id = item.getItemId();
		if (id != -1)
			{
			// Converts the list position stored as the menu item id back into a playlist index, as
			// onCreateContextMenu does. The group ids below must match the groups added there.
			id += listOffset;
			// Get the selected menu item group
			int menuGroup = item.getGroupId();
			switch (menuGroup)
				{
				// Stream
				case 14:
					playTrack(id);
					break;
	
				// Play
				case 15:
					playTrack(id);
					break;
	
				// Pause
				case 16:
					if (audioService != null && playlist != null)
						{
						if (isPlayingPlaylist() && playlist.isCurrentIndex(id))
							{
							audioService.refresh();
							audioService.setActive(true);
							Intent serviceIntent = new Intent(audioService.getPauseAction(), null,
									Podcast12514.this, audioService.getClass());
							startService(serviceIntent);
							}
						}
					break;
	
				// Stop
				case 17:
					if (audioService != null && playlist != null)
						{
						if (isPlayingPlaylist() && playlist.isCurrentIndex(id))
							{
							audioService.refresh();
							audioService.setActive(true);
							Intent serviceIntent = new Intent(audioService.getStopAction(), null,
									Podcast12514.this, audioService.getClass());
							startService(serviceIntent);
							}
						}
					break;
	
				// Rewind
				case 18:
					if (audioService != null && playlist != null)
						{
						// For the track that is playing, this seeks the service to 0 and clears
						// the saved position. For any other track it only clears the saved
						// position, which needs the cache service. The list is refreshed so the
						// saved-position display updates.
						boolean isStreaming = isPlayingPlaylist() && playlist.isCurrentIndex(id);
						boolean playlistChanged = false;
						if (isStreaming)
							{
							audioService.refresh();
							audioService.setActive(true);
							audioService.seekTo(0);
							if (audioCacheService != null)
								{
								audioCacheService.putInt(playlist.getUri(id), 0);
								}
							playlistChanged = true;
							}
						else if (audioCacheService != null)
							{
							audioCacheService.putInt(playlist.getUri(id), 0);
							playlistChanged = true;
							}
						if (playlistChanged)
							{
							final BaseAdapter trackAdapter = (BaseAdapter) getListAdapter();
							if (trackAdapter != null)
								trackAdapter.notifyDataSetChanged();
							}
						}
					break;
	
				// Track info
				case 6:
					if (playlist != null)
						{
						AudioItem selectedItem = playlist.getItem(id);
						if (selectedItem != null)
							{
							selectedItem.getSource().isLiveStream();
							// Show a progress indicator when fetching audio
							// metadata
							trackInfoItem = selectedItem;
							// Dialog 3's onPrepareDialog starts the fetch for trackInfoItem, so
							// the field must be set before this call.
							showDialog(3);
							}
						}
					break;
	
				// Share
				case 4:
					if (shareEnabled)
						{
						Intent sendIntent = null;
						if (playlist != null)
							{
							AudioItem selectedItem = playlist.getItem(id);
							if (selectedItem != null)
								{
								String shareText = describeTrack(selectedItem);
								// Falls back to the app name when the description comes out empty.
								if (shareText.length() == 0)
									shareText = getString(R.string.listening_to, ActionBarHelper.getTitle(this, themeId));
	
								sendIntent = new Intent(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
								}
							else
								{
								Toast.makeText(Podcast12514.this, R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
								}
							}
						else
							{
							Toast.makeText(Podcast12514.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							}
	
						if (sendIntent != null)
							startActivity(sendIntent);
						}
					break;
	
				// Download and play
				case 11:
					if (playlist != null)
						{
						AudioItem selectedItem = playlist.getItem(id);
						if (selectedItem != null && selectedItem.isRemote() &&
								!selectedItem.getSource().isLiveStream())
							{
							// The third argument is the autoplay flag, true here and false for the
							// plain download. Without a bound cache service, the request goes out
							// as a DOWNLOAD intent with the same flag. Autoplay is carried out in
							// AudioCacheServiceReceiver.
							if (audioCacheService != null)
								{
								// Download the selected audio track
								audioCacheService.download(selectedItem.getUri(), false, true);
								}
							// Else the cache service isn't bound
							else
								{
								Intent cacheIntent = new Intent("com.stream.alquran.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
										AudioCacheService.class);
								cacheIntent.putExtra("com.stream.alquran.extra.FROM_URI", selectedItem.getUri());
								cacheIntent.putExtra("com.stream.alquran.extra.AUTOPLAY", true);
								startService(cacheIntent);
								}
							}
						}
					break;
	
				// Download
				case 12:
					if (playlist != null)
						{
						AudioItem selectedItem = playlist.getItem(id);
						if (selectedItem != null && selectedItem.isRemote() &&
								!selectedItem.getSource().isLiveStream())
							{
							if (audioCacheService != null)
								{
								// Download the selected audio track
								audioCacheService.download(selectedItem.getUri(), false, false);
								}
							// Else the cache service isn't bound
							else
								{
								Intent cacheIntent = new Intent("com.stream.alquran.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
										AudioCacheService.class);
								cacheIntent.putExtra("com.stream.alquran.extra.FROM_URI", selectedItem.getUri());
								cacheIntent.putExtra("com.stream.alquran.extra.AUTOPLAY", false);
								startService(cacheIntent);
								}
							}
						}
					break;
	
				// Cancel download
				case 13:
					// Cancelling needs the bound cache service. Unlike download and delete, there
					// is no intent fallback.
					if (playlist != null &&
							audioCacheService != null)
						{
						AudioItem selectedItem = playlist.getItem(id);
						if (selectedItem != null)
							{
							audioCacheService.cancelDownload(selectedItem.getUri());
							}
						}
					break;
	
				// Delete
				case 19:
					if (playlist != null)
						{
						AudioItem selectedItem = playlist.getItem(id);
						if (selectedItem != null)
							{
							if (audioCacheService != null)
								{
								// Delete the selected item
								audioCacheService.deleteFile(selectedItem.getUri());
								}
							// Else the cache service isn't bound
							else
								{
								Intent cacheIntent = new Intent("com.stream.alquran.AudioCache.action.DELETE", null, getApplicationContext(),
										AudioCacheService.class);
								cacheIntent.putExtra("com.stream.alquran.extra.FROM_URI", selectedItem.getUri());
								startService(cacheIntent);
								}
							}
						}
					break;
	
				case 1:
					// Groups 1 to 3 act only when their flag is set, and all three flags default
					// to false.
					if (ringtoneEnabled)
						setAsRingtone(id, RingtoneManager.TYPE_RINGTONE);
					break;
	
				case 2:
					if (notificationSoundEnabled)
						setAsRingtone(id, RingtoneManager.TYPE_NOTIFICATION);
					break;
	
				case 3:
					if (alarmSoundEnabled)
						setAsRingtone(id, RingtoneManager.TYPE_ALARM);
					break;
				default:
					success = super.onContextItemSelected(item);
					return success;
				}
	
			success = true;
			}
		else
			success = super.onContextItemSelected(item);
		return success;
		}
	
	/**
	 * Called when an activity is created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
		{
		// Call the superclass's onCreate() method
		super.onCreate(savedInstanceState);
	
		// Set the content view
		setContentView(R.layout.audio_list);
	
		// -1 means the theme has not been resolved yet.
		if (themeId == -1)
			themeId = ActionBarHelper.getThemeId(this);

	
		ActionBar actionBar = getSupportActionBar();	
		if (actionBar != null)
			{
				ActionBarHelper.setupActionBar(actionBar, false, trackingHelper.shouldUseHomeAsUp(this, "list"));
				ActionBarHelper.applyTheme(this, actionBar, themeId);
			}
		
		// Get the list view
		ListView listView = getListView();
		registerForContextMenu(listView);
		
		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null)
			ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.podcast12514_background_image);

		
		View frosting = findViewById(R.id.background_frosting);
		if (frosting != null)
			{
			// ARGB color: alpha 0x7F, about half opacity, over dark gray 0x333333.
			frosting.setBackgroundColor(0x7F333333);
			}
		
		// Look for saved state data
		boolean restoredInstanceState = false;
		if (savedInstanceState != null)
			{
			// See onSaveInstanceState(Bundle) for everything that's saved
			// here.
			// Restore some dialog state
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// True when a track info dialog was showing or being fetched. It makes the playlist
			// load below use a max age of 0.
			restoredInstanceState = trackInfoItem != null || showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);

			refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
			}
		
		

		// Initially, sync the list later
		listSyncPending = false;

		// If the playlist manager is loading or expanding
		if (Podcast12514_PlaylistManager.isLoadingOrExpanding(this))
			{
			// The expandability flags are computed only on first creation. A recreated activity
			// keeps the values saved in the bundle.
			if (savedInstanceState == null)
				{
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Podcast12514_track_types, R.array.Podcast12514_track_files);
				needRefreshAction = playlistExpandable;
				}
			
			// If the playlist is being expanded, show the progress indicator
			if (Podcast12514_PlaylistManager.isExpanding(this))
				{
				showRefreshIndicator();
				}
			}
		// Else the playlist manager is idle
		else
			{
			// Check whether the playlist is expandable
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Podcast12514_track_types, R.array.Podcast12514_track_files);
			// If it's expandable
			if (playlistExpandable)
				{
				// Load it (up to one day old)
				needRefreshAction = true;
				// 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
				long maxAge = !showingTrackInfo && !restoredInstanceState ? 24 * 60
						* 60 *
						1000 : 0;
				loadPlaylist(maxAge);
				}
			// Else it's not expandable
			else
				{
				// Build it here from the resources
				playlist = new PlaylistExpander(this)
						.setName("Podcast12514/podcast_playlist_477679_495624_12514")
						.setTracks(this, R.array.Podcast12514_track_files,
								R.array.Podcast12514_track_titles, R.array.Podcast12514_track_descriptions,
								R.array.Podcast12514_track_types)
						.setExpandMode(ExpandMode.MANUAL)
						.setShuffleMode(getShuffleMode())
						.setRepeatMode(RepeatMode.OFF)
						.setDetailActivity("com.stream.alquran.Podcast12514_Episode")
						.build();
				// A playlist that cannot be expanded is built synchronously from resources, so the
				// adapter can be set immediately.
				updateListAdapter(listView);
				}
			}
		
		// Set the volume control behavior
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// Set up the content layout
		ActivityHooks.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));
		ThemeHelper.apply(this);
		
		// Get the display rotation
		Display display = ((
				WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			{
			// Stays -1 when no default display is returned.
			displayRotation = display.getRotation();
			}
		}
	
	/** The display rotation when the activity was created. */
	private int displayRotation = -1;
	
	/** Offset of the list positions into the playlist. */
	private int listOffset;
	
	/** Creates the context menu. */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
		{
		super.onCreateContextMenu(menu, v, menuInfo);
	
		// Get the position of the selected item
		AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// Menu item ids carry the list position, not this playlist index. onContextItemSelected
		// adds listOffset again, so both places must use the same offset. An invalid index adds no
		// items at all, not even Share.
		int id = listOffset + adapterMenuInfo.position;
		if (playlist != null && playlist.isValidIndex(id))
			{
			AudioItem item = playlist.getItem(id);
			// Set the header title
			if (item != null)
				menu.setHeaderTitle(item.getTitle());
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);
	
			AudioCacheService cacheService = audioCacheService;
			if (cacheService != null)
				{
				// Remote, downloadable, uncached items get download, stream and cancel options.
				// Local, non-downloadable or cached items get play controls and Delete.
				if (item != null && item.isRemote() &&
						!item.isStream() &&
						!cacheService.isLoaded(item.getUri()))
					{
					if (downloadEnabled)
						{
						boolean canForceCache = false;
						if (cacheService != null)
							{
							String fromURI = item.getUri();
							CacheState status = cacheService.loadItem(fromURI);
							// Download is offered only when the item is not queued, downloading,
							// downloaded or playing. Download-and-play is also hidden while the
							// item is streaming.
							canForceCache = status != CacheState.QUEUED && status
									!= CacheState.DOWNLOADING
									&&
									status != CacheState.DOWNLOADED && status
									!= CacheState.PLAYING;
							}
						if (canForceCache)
							{
							if (cacheService.loadItem(item.getUri()) != CacheState.STREAMING)
								menu.add(11, adapterMenuInfo.position, Menu.NONE,
										R.string.audio_context_menu_download_and_play);
							menu.add(12, adapterMenuInfo.position, Menu.NONE,
									R.string.audio_context_menu_download);
							}
						}
					
					String fromURI = item.getUri();
					boolean canCancelDownload = cacheService != null &&
							(cacheService.loadItem(fromURI) == CacheState.DOWNLOADING);
					if (canCancelDownload)
						menu.add(13, adapterMenuInfo.position, Menu.NONE,
								R.string.audio_context_menu_cancel_download);
					fromURI = item.getUri();
					boolean canForceStream = false;
					if (cacheService != null)
						{
						CacheState streamStatus = cacheService.loadItem(fromURI);
						// Stream is hidden while the item is streaming, downloading, downloaded or
						// playing.
						canForceStream = streamStatus != CacheState.STREAMING &&
								streamStatus != CacheState.DOWNLOADING &&
								streamStatus != CacheState.DOWNLOADED &&
								streamStatus != CacheState.PLAYING;
						}
					if (canForceStream)
						menu.add(14, adapterMenuInfo.position, Menu.NONE, R.string.audio_context_menu_stream);
					
					boolean canControl = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(id));
					if (canControl)
						{
						if (audioService.isPlaying())
							menu.add(16, adapterMenuInfo.position, Menu.NONE,
									R.string.audio_context_menu_pause);
						}
					// Stop appears when the service is playing or paused. Rewind appears when the
					// service position is past 0, or else when a saved position is past 0.
					if (canControl && (audioService.isPlaying() || audioService.isPaused()))
						{
						menu.add(17, adapterMenuInfo.position, Menu.NONE, R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getPosition() > 0)
							menu.add(18, adapterMenuInfo.position, Menu.NONE,
									R.string.audio_context_menu_rewind);
						}
					else
						if (cacheService.getInt(item.getUri()) > 0)
							menu.add(18, adapterMenuInfo.position, Menu.NONE,
									R.string.audio_context_menu_rewind);
					}
				else
					{
					boolean canControl = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(id));
					PlaybackState state = playlist.getState();
					// Play is offered unless this item is the current one and its state is
					// Playing.
					if (!canControl || state != PlaybackState.Playing)
						{
						menu.add(15, adapterMenuInfo.position, Menu.NONE,
								R.string.audio_context_menu_play);
						}
					
					if (canControl)
						{
						if (state == PlaybackState.Playing ||
								state == PlaybackState.Preparing)
							menu.add(16, adapterMenuInfo.position, Menu.NONE,
									R.string.audio_context_menu_pause);
						if (state != PlaybackState.Stopped)
							menu.add(17, adapterMenuInfo.position, Menu.NONE, R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getPosition() > 0)
							menu.add(18, adapterMenuInfo.position, Menu.NONE,
									R.string.audio_context_menu_rewind);
						}
					else
						if (cacheService.getInt(item.getUri()) > 0)
							menu.add(18, adapterMenuInfo.position, Menu.NONE,
									R.string.audio_context_menu_rewind);
					if (item != null && cacheService.isLoaded(item.getUri()))
						{
						menu.add(19, adapterMenuInfo.position, Menu.NONE, R.string.audio_context_menu_delete);
						}
					}
				}
			if (shareEnabled)
				menu.add(4, adapterMenuInfo.position, Menu.NONE, R.string.audio_context_menu_share);
			menu.add(6, adapterMenuInfo.position, Menu.NONE, R.string.audio_context_menu_get_track_info);
			}
		}
	
	/**
	 * Returns a new dialog box with the specified ID, or the super-class's
	 * dialog if the requested dialog was not found.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
		{
		Dialog dialog;
		switch (id)
			{
			// About dialog
			case 0:
				dialog = AboutDialog.createAboutDialog(this);
				break;
	
			// Progress dialog while fetching track info
			case 3:
				final ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DownloadCancelListener(this));
				break;
	
			// Track info dialog
			case 2:
				LayoutInflater inflater = LayoutInflater.from(this);
				// Kept in a field so onPrepareDialog and onSaveInstanceState can reach the
				// dialog's views.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder trackInfoBuilder = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogDismissListener(this))
						.setOnCancelListener(new DialogCancelListener(this));
				dialog = trackInfoBuilder.create();
				break;
	
			default:
				dialog = super.onCreateDialog(id);
				break;
			}
		
		return dialog;
		}
	
	/**
	 * Called to create the options menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
		{
		// Inflate the menu from an XML resource
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
	
		// shareMenuEnabled defaults to false, so the share item is normally removed.
		if (shareMenuEnabled)
			{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
				{
				ShareActionProvider shareActionProvider = (ShareActionProvider)
						shareItem.getActionProvider();
				if (shareActionProvider != null)
					{
					shareActionProvider.setShareHistoryFileName("share_history.xml");
					Intent shareIntent = createShareIntent();
					shareActionProvider.setShareIntent(shareIntent);
					}
				}
			}
		else
			menu.removeItem(R.id.share);
	
		ActionBarHelper.addCommonItems(inflater, menu, true);
	
		// The refresh item is kept only for playlists that can be expanded. A pending indicator
		// request is replayed now that the item exists.
		if (needRefreshAction)
			{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshProgressPending)
				showRefreshIndicator();
			}
		else
			{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
			}
		
		return super.onCreateOptionsMenu(menu);
		}
	
	/**
	 * Creates an intent for the share menu item.
	 */
	private Intent createShareIntent()
		{
		String shareText = "";
		// Prefers what the service is playing. Now-playing text is skipped when it is empty or
		// equals R.string.no_track, and the stream URI is appended after a space.
		if (audioService != null && audioService.isActive())
			{
			String trackName = audioService.getNowPlayingText();
			if (trackName != null && trackName.length() > 0 &&
					!trackName.equals(getString(R.string.no_track)))
				shareText = getString(R.string.listening_to, trackName);
	
			AudioItem streamItem = audioService.getCurrentItem();
			if (streamItem != null)
				{
				if (shareText.length() > 0)
					shareText += " ";
				shareText += streamItem.getUri();
				}
			}
		else if (playlist != null && playlist.getCurrentIndex() != -1)
			{
			AudioItem currentItem = playlist.getCurrentItem();
			shareText = describeTrack(currentItem);
			}
		
		// Falls back to the app name so the shared text is never empty.
		if (shareText.length() == 0)
			shareText = getString(R.string.listening_to, ActionBarHelper.getTitle(this, themeId));
		
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
		return sendIntent;
		}
	
	/**
	 * Cancels the track info task and releases the service and background image.
	 */
	@Override
	protected void onDestroy()
		{
		ActivityHooks.onDestroy(this);
		super.onDestroy();
		AudioService service = audioService;
		if (trackInfoTask != null)
			{
			// Passing true interrupts the running task.
			trackInfoTask.cancel(true);
			trackInfoTask = null;
			}
		trackInfoItem = null;
		audioService = null;
		if (backgroundImage != null)
			{
			// Drops both drawables so the image is released along with the activity.
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
			}
		}
	
	/**
	 * Opens the episode screen for the clicked track.
	 */
	@Override
	protected void onListItemClick(ListView listView, View view, int position, long id)
		{
		// The playlist is handed to the episode screen through the static setter.
		// FLAG_ACTIVITY_CLEAR_TOP reuses an existing episode screen.
		int index = listOffset + position;
		if (index >= 0)
			{
			Intent intent = new Intent(this, Podcast12514_Episode.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("TRACK_INDEX", index);
			Podcast12514_PlaylistManager.setCurrentPlaylist(playlist);
			ActivityHooks.launch(this, new ActivityStarter(this, intent));
			}
		super.onListItemClick(listView, view, position, id);
		}

	/**
	 * Called when an action bar item is selected.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
		{
		boolean success = false;
		switch (item.getItemId())
			{
			case R.id.stop:
				if (audioService != null)
					{
					Intent serviceIntent = new Intent(audioService.getStopAction(), null,
							Podcast12514.this, audioService.getClass());
					startService(serviceIntent);
					}
				success = true;
				break;
	
			case R.id.preferences:
				// Initiate the PodcastPreferences activity
				Intent i = new Intent(this, PodcastPreferences.class);
				startActivity(i);
				success = true;
				break;
	
			case R.id.refresh:
				// Save the playback state so the user experience is seamless
				savePlaybackState();
				// Expand the playlist again
				expandPlaylist();
				success = true;
				break;
	
			case R.id.share:
				Intent sendIntent = createShareIntent();
				startActivity(sendIntent);
				success = true;
				break;
	
			case R.id.shuffle_mode_on:
				{
				ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
				break;
				}
	
			case R.id.shuffle_mode_off:
				{
				ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
				break;
				}
	
			case R.id.repeat_mode_off:
				if (playlist != null)
					{
					setRepeatMode(RepeatMode.OFF, null);
					success = true;
					}
				break;
	
			case R.id.repeat_mode_single:
				if (playlist != null)
					{
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					success = true;
					}
				break;
	
			case R.id.repeat_mode_all:
				if (playlist != null)
					{
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					success = true;
					}
				break;
			
			case R.id.goto_current_track:
				// If this playlist is playing and has a current track
				if (playlist != null && audioService != null)
					{
					boolean sameQueue = playlist.isSamePlaylist(audioService.getPlaylist());
					int curIndex = playlist.getCurrentIndex();
					if (sameQueue && curIndex != -1)
						{
						// Launch the activity
						Intent intent = new Intent(this, Podcast12514_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", curIndex);
						// Hand over the playlist
						Podcast12514_PlaylistManager.setCurrentPlaylist(playlist);
						startActivity(intent);
						
						}
					else
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				else
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				
				// Indicate that the selection was handled
				success = true;
				break;
			}
	
		// The shuffle items leave success false, so they fall through to ActionBarHelper and then to
		// the superclass.
		success = success || ActionBarHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
		return success;
		}
	
	/**
	 * Stores the list scroll position and playback state.
	 */
	@Override
	protected void onPause()
		{
		ActivityHooks.onPause(this);
		
		// Let the super-class handle any complicated stuff
		super.onPause();
		
		// Save the list position and playback state
		savePlaybackState();
	
		// Set to true again by onRetainNonConfigurationInstance during a configuration change.
		retainingConfig = false;
		}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
		{
		super.onPrepareDialog(id, dialog);
	
		// Track info dialog
		if (id == 2)
			{
			// Each field is shown together with its heading and divider line only when it is
			// non-empty, and all three are hidden otherwise. The title falls back to
			// R.string.track_has_no_title.
			if (showingTrackInfo && trackInfoView != null)
				{
				TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null)
					{
					String title = trackInfoTitle;
					if (title != null && title.length() > 0)
						titleView.setText(trackInfoTitle);
					else
						titleView.setText(getString(R.string.track_has_no_title));
					}
	
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistView = (
						TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistView != null)
						{
						artistView.setText(trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
						}
					}
				else
					{
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistView != null)
						artistView.setVisibility(View.GONE);
					}
	
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumView = (
						TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (albumView != null)
						{
						albumView.setText(trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
						}
					}
				else
					{
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (albumView != null)
						albumView.setVisibility(View.GONE);
					}
				
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearView = (
						TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (yearView != null)
						{
						yearView.setText(trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
						}
					}
				else
					{
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (yearView != null)
						yearView.setVisibility(View.GONE);
					}
				
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastView != null)
						{
						shoutcastView.setText(trackInfoShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
						}
					}
				else
					{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (shoutcastView != null)
						shoutcastView.setVisibility(View.GONE);
					}
				
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionView != null)
						{
						descriptionView.setText(trackInfoDescription);
						descriptionView.setVisibility(View.VISIBLE);
	
						// Scroll the text to its original position
						ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
							{
							// Posted rather than run now, because the scroll view is not laid out
							// yet while the dialog is being prepared.
							Runnable runnable = new ScrollToPositionRunnable2(this, scrollView);
							scrollView.post(runnable);
	
							}
						}
					}
				else
					{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (descriptionView != null)
						descriptionView.setVisibility(View.GONE);
					}
				}
			}
		// Progress dialog while fetching track info
		else if (id == 3)
			{
			AudioItem item = trackInfoItem;
			if (item != null)
				{
				// Live items are fetched by URI, assets are read through a file descriptor, and
				// all other items are downloaded.
				if (item.getSource().isLiveStream())
					{
					trackInfoItem = item;
					MetadataLoadCallback loadCallback = new MetadataLoadCallback(this, item);
					ProgressTask fetchTask = new ProgressTask(loadCallback);
					trackInfoTask = fetchTask;
					fetchTask
							.execute(item.getUri());
					}
				else
					{
					trackInfoItem = item;
					TrackInfoLoadCallback loadCallback = new TrackInfoLoadCallback(this, item);
					if (item.isAsset())
						{
						MetadataLoadTask metadataTask = new MetadataLoadTask(loadCallback);
						trackInfoTask = metadataTask;
						AssetFileDescriptor afd2 = null;
						try
							{
							String fileName = item.getUri();
							String audioFolder = playlist != null ? playlist.getFolder() : null;
							String fullFileName;
							// Example: folder "audio" and URI "a.mp3" give "audio/a.mp3". A null
							// or empty folder uses the URI alone.
							if (audioFolder != null && !"".equals(audioFolder))
								fullFileName = audioFolder + "/" + fileName;
							else
								fullFileName = fileName;
							afd2 = getAssets().openFd(fullFileName);
							metadataTask.execute(afd2);
							}
						catch (IOException e)
							{
							e.printStackTrace();
	
							// Clears the pending fetch and reports through the handler, so the
							// result is handled after onPrepareDialog returns.
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null)
								handler.post(new TrackInfoReadyRunnable(this, item));
							
							}
						}
					else
						{
						MetadataLoader downloadTask = new MetadataLoader(loadCallback);
						trackInfoTask = downloadTask;
						downloadTask.execute(item.getUri());
						}
					}
				}
			else
				{
				// With no item to fetch, an error runnable is posted instead.
				if (handler != null)
					handler.post(new TrackInfoErrorRunnable2(this));
				}
			}
		}
	
	/**
	 * Prepares the specified menu for display.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
		{
		// Show the go-to-current-track item only when this playlist has a
		// current track
		MenuItem gotoNowPlayingItem = menu.findItem(R.id.goto_current_track);
		if (gotoNowPlayingItem != null)
			{
			if (playlist != null && audioService != null)
				{
				boolean sameQueue = playlist.isSamePlaylist(audioService.getPlaylist());
				int curIndex = playlist.getCurrentIndex();
				// Same condition as the goto_current_track handler in onOptionsItemSelected.
				if (sameQueue && curIndex != -1)
					gotoNowPlayingItem.setVisible(true);
				else
					gotoNowPlayingItem.setVisible(false);
				}
			else
				gotoNowPlayingItem.setVisible(false);
			}
		
		return super.onPrepareOptionsMenu(menu);
		}
	
	/**
	 * Re-expands or reloads an expandable playlist when returning to the
	 * activity.
	 */
	@Override
	protected void onRestart()
		{
		super.onRestart();
		if (playlistExpandable)
			{
			ActivityHooks.onRestart();
			PlaylistStatus playlistStatus = Podcast12514_PlaylistManager.readStatus(this);
			// EXPANDED expands again. SAVED reloads the file if it is at most one day old. Any
			// other status does nothing.
			if (playlistStatus == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (playlistStatus == PlaylistStatus.SAVED)
				loadPlaylist(24 * 60 * 60 * 1000);
			}
		}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
		{
		super.onRestoreInstanceState(savedInstanceState);
	
		// Keep the list state until onResume
		listState = savedInstanceState.getParcelable("listState");
		}
	
	/**
	 * Restores the list state.
	 */
	@Override
	protected void onResume()
		{
		super.onResume();
	
		// Restore the list state
		if (listState != null)
			{
			getListView().onRestoreInstanceState(listState);
			listState = null;
			}
		
		ActivityHooks.onResume(this);
		}
	
	/**
	 * Retain configuration data.
	 */
	@Override
	public Object onRetainNonConfigurationInstance()
		{
		retainingConfig = true;
		return super.onRetainNonConfigurationInstance();
		}
	
	/**
	 * Saves the list, track info and playlist state.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
		{
		super.onSaveInstanceState(outState);
	
		// Save the list state
		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);
	
		// Written only while info is being fetched or shown. onCreate treats a non-null value as a
		// dialog to restore.
		if (trackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// Save the track info view scroll position if it currently exists
		if (showingTrackInfo && trackInfoView != null)
			{
			View verticalScrollView = trackInfoView.findViewById(R.id.scrollview);
			if (verticalScrollView != null)
				{
				// Saved only while the dialog is showing. Otherwise onCreate reads the default of
				// 0.
				trackInfoScrollY = verticalScrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		
		// Save the track info values (cached currently displayed dialog info)
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		
		outState.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
		}
	
	/** Binds to the services and starts listening for their broadcasts. */
	@Override
	protected void onStart()
		{
		super.onStart();
		
		ActivityHooks.onStart(this);
		
		ActionBar actionBar = getSupportActionBar();
		ActionBarHelper.updateActionBar(actionBar, themeId);
		
		playbackMode = PodcastPreferences.getPlayMode(this);
		
		// Bind to the audio service and cache service
		bindAudioService();
		
		// Same two-flag guard as bindAudioService. onStop clears both flags after unbinding.
		if (!audioCacheBound && !audioCacheBinding)
			{
			audioCacheBinding = true;
			bindService(new Intent("com.stream.alquran.AudioCache.action.START", null, Podcast12514.this,
					AudioCacheService.class), audioCacheConnection, Context.BIND_AUTO_CREATE);
			}
		
		// Listen for audio service cache updates
		if (audioCacheReceiver == null)
			{
			// Each receiver is registered only while its field is null. onStop unregisters it and
			// nulls the field so the next onStart registers it again.
			IntentFilter audioCacheFilter = new IntentFilter("com.stream.alquran.AudioCache.broadcast.DOWNLOADED");
			audioCacheFilter.addAction("com.stream.alquran.AudioCache.broadcast.STATUS_CHANGE");
			audioCacheFilter.addAction("com.stream.alquran.AudioCache.broadcast.ALREADY_IN_CACHE");
			audioCacheFilter.addAction("com.stream.alquran.AudioCache.broadcast.DELETED");
			audioCacheFilter.addAction("com.stream.alquran.AudioCache.broadcast.LOADED");
			audioCacheFilter.addAction("com.stream.alquran.AudioCache.broadcast.CANCELLED");
			audioCacheFilter.addAction("com.stream.alquran.AudioCache.broadcast.ERROR");
			audioCacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new Podcast12514$AudioCacheServiceReceiver(this);
			if (audioCacheReceiver != null)
				{
				registerReceiver(audioCacheReceiver, audioCacheFilter);
				}
			}
		
		// Listen for broadcasts from the audio service
		if (audioServiceReceiver == null)
			{
			IntentFilter audioServiceFilter = new IntentFilter("com.stream.alquran.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction("com.stream.alquran.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("com.stream.alquran.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("com.stream.alquran.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("com.stream.alquran.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Podcast12514$AudioServiceReceiver(this);
			if (audioServiceReceiver != null)
				{
				registerReceiver(audioServiceReceiver, audioServiceFilter);
				}
			}
		
		// Listen for set ringtone notifications
		if (ringtoneReceiver == null)
			{
			IntentFilter ringtoneFilter = new IntentFilter("com.stream.alquran.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.stream.alquran.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new Podcast12514$SetRingtoneReceiver(this);
			if (ringtoneReceiver != null)
				registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		
		// Listen for playlist manager notifications
		if (playlistReceiver == null)
			{
			IntentFilter playlistFilter = new IntentFilter("com.stream.alquran.Podcast12514.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.stream.alquran.Podcast12514.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.stream.alquran.Podcast12514.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.stream.alquran.Podcast12514.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.stream.alquran.Podcast12514.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new Podcast12514$PlaylistManagerReceiver(this);
			if (playlistReceiver != null)
				registerReceiver(playlistReceiver, playlistFilter);
			}
		}
	
	/** Unbinds from the services and stops listening for their broadcasts. */
	@Override
	protected void onStop()
		{
		super.onStop();
	
		// If the playlist is expandable and hasn't been saved
		if (
				playlistExpandable &&
						!Podcast12514_PlaylistManager.isSavingOrExpanding(this))
			{
			// Save the current playlist to a file so it loads when the app opens again
			savePlaylist();
			}
		
		if (cacheLoadTask != null)
			{
			// A load still running after onStop is cancelled.
			cacheLoadTask.cancel(true);
			cacheLoadTask = null;
			}
		
		// Release references to the service
		if (serviceBound)
			{
			// unbindService runs only when the bind completed.
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
			}
		
		PlaylistAdapter trackAdapter = (PlaylistAdapter) getListAdapter();
		if (trackAdapter != null)
			{
			// Clear the adapter's playlist listener
			trackAdapter.setStatusSource(null);
			}
		
		if (audioCacheBound)
			{
			unbindService(audioCacheConnection);
			audioCacheBound = false;
			audioCacheBinding = false;
			}
		
		// Stop listening for audio service cache updates
		if (audioCacheReceiver != null)
			{
			unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
			}
		
		// Stop listening for audio service notifications
		if (audioServiceReceiver != null)
			{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
			}
		
		// Stop listening for set ringtone notifications
		if (ringtoneReceiver != null)
			{
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
			}
		
		// Stop listening for playlist manager notifications
		if (playlistReceiver != null)
			{
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
			}
		
		// Null out some views
		trackTitleView = null;
		progressBar = null;
	
		// Make sure the indicator isn't displayed
		hideRefreshIndicator();
		
		ActivityHooks.onStop(this);
		}
	
	@Override
	protected void onUserLeaveHint()
		{
		AudioService service = audioService;
		}

	/**
	 * Created when the activity is constructed, so posted runnables run on that looper's thread.
	 */
	private final Handler handler = new Handler();
	
	private RepeatingTask playlistLoader = new RepeatingTask(new PodcastVisibilityBlinker(this));
	/** Blink phase of currentTimeView, flipped by PodcastVisibilityBlinker. */
	boolean refreshOnResume;
	
	Runnable refreshRunnable = new PodcastProgressUpdater(this);
	
	/** Sets the repeat mode, saves it and shows the status message, if any. */
	private void setRepeatMode(RepeatMode repeatMode, String status)
		{
		// Update the service and playlist
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.setRepeatMode(repeatMode);
		
		// Save the repeat mode
		SharedPreferences settings = getSharedPreferences("com.stream.alquran.SoundBoardActivity", MODE_PRIVATE);
		if (settings != null)
			{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
				{
				// Stored as the enum constant's name, for example ALL_TRACKS.
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
				}
			}
		if (status != null)
			{
			if (status.length() > 0)
				{
				// Show the status message
				if (status != null)
					{
					if (status.length() > 0)
						{
						// One toast is reused, so quick changes replace the message instead of
						// queuing it. A null or empty status shows nothing.
						if (toast == null)
							{
							toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
							}
						if (toast != null)
							{
							toast.setText(status);
							toast.show();
							}
						}
					}
				
				}
			}
		}

	}
