/*
 * Shows a podcast playlist as a list and lets the user play, download, share, rewind or inspect
 * tracks, and set them as ringtone, notification or alarm sounds. The work is sent to services as
 * intents: the playlist manager loads, expands and saves the playlist, the audio cache service
 * downloads and deletes files, and the audio service plays them. Replies come back as broadcasts
 * to the four receiver classes registered in onStart, which write to this activity's
 * package-visible fields and call its methods. onCreate either asks the manager for a stored
 * playlist or builds one from resource arrays. onStart binds the services and registers the
 * receivers, and onStop undoes both and saves the playlist.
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

/**
 * Displays a list of playable audio tracks that can be clicked on.
 * <p/>
 * Track information is normally obtained from static resource data.
 */
public class Podcast12535 extends SherlockListActivity implements View.OnClickListener
{
	/**
	 * The playlist behind the list adapter. The playlist manager receiver replaces it when a load
	 * or expansion finishes, and it is null until a playlist is built or loaded, so most uses
	 * check it first.
	 */
	Playlist playlist;
	/**
	 * The track whose details the track-info dialogs load. The Track info menu item sets it, it is
	 * saved as "GettingTrackInfo", and it is cleared when an asset fails to open or the activity
	 * is destroyed.
	 */
	AudioItem trackInfoItem;
	/**
	 * Track details shown by the result dialog (id 2), kept across recreation under the keys
	 * "TrackInfoTitle", "TrackInfoAlbum" and so on.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	CacheManager playlistListener;
	/**
	 * The bound cache service, or null. It answers download-state and saved-position queries, and
	 * the list adapter gets it as its status source.
	 */
	AudioCacheService audioCacheService;
	/**
	 * The bound player service, or null. Callers check it for null before use, and onDestroy
	 * clears it.
	 */
	AudioService audioService;
	/**
	 * Cached lookup of the status text view. playTrack and onStop reset it to null so that
	 * setStatusText finds the view again.
	 */
	private TextView trackTitleView;
	/**
	 * The audio service receiver moves this bar on position broadcasts; onStop clears it.
	 */
	SeekBar seekBar;
	TextView timeCurrentView;
	/**
	 * True while the track-info result dialog should be shown. It stops the 24-hour playlist
	 * refresh in onCreate and controls whether dialog 2 is filled in.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	/**
	 * Vertical scroll of the track-info description, saved on recreation so the dialog can return
	 * to the same place.
	 */
	int trackInfoScrollY;
	/**
	 * Added to list rows to get playlist indexes, in the context menu and in item clicks.
	 */
	private int playlistOffset;
	/**
	 * The running track-info load task, kept so that onDestroy can cancel it.
	 */
	Loadable pendingTask;
	/**
	 * Holds the theme id from ActionBarHelper, despite its name. The value -1 means it has not
	 * been read yet, so onCreate fetches it once per instance.
	 */
	int ringtoneType = -1;
	/**
	 * When this is set, the next updateListAdapter starts track 0 if the player is stopped or
	 * paused on another playlist, and then clears the flag.
	 */
	boolean needsSync;
	private String statusText;
	private boolean retainingInstance;
	/**
	 * True when the refresh spinner was asked for before the menu item existed;
	 * onCreateOptionsMenu then shows it. It is saved as "StartProgressWhenActionReady".
	 */
	private boolean refreshing;
	/**
	 * Whether the options menu keeps its refresh item. It follows playlistExpandable.
	 */
	private boolean needRefreshAction;
	/**
	 * Whether the track resource arrays describe a playlist the manager can expand. This decides
	 * whether the playlist is loaded, saved and refreshed through the manager.
	 */
	private boolean playlistExpandable;
	/**
	 * The refresh menu item once the options menu is built, or null when that item was removed.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * The cleanup task the cache receiver starts when the cache file finishes loading; onStop
	 * cancels it.
	 */
	CacheCleanupTask refreshTask;
	private PlayMode streamSource = PlayMode.STREAM;

	/**
	 * One toast is reused for repeat-mode feedback, so a new message replaces the old text instead
	 * of queuing another toast.
	 */
	private Toast toast = null;
	/**
	 * audioBound and bindPending together keep to one outstanding bindService call for the player.
	 * onStop clears both after unbinding.
	 */
	boolean audioBound = false;
	private boolean bindPending = false;
 
	/**
	 * Each of these flags gates one action in onContextItemSelected. While a flag is false, its
	 * ringtone, notification or alarm action does nothing.
	 */
	private boolean canSetRingtone = false;
	private boolean canSetNotification = false;
	private boolean canSetAlarm = false;
	/**
	 * Controls whether the context menu offers Share and whether the Share action runs.
	 */
	private boolean showShareItem = true;
	/**
	 * When true, the options menu sets up a ShareActionProvider; when false, the share item is
	 * removed.
	 */
	private boolean shareProviderEnabled = false;

    boolean stateFlag = false;

	private static HomeAsUpHelper homeAsUp = new HomeAsUpHelper();

	/**
	 * Created with the activity, so posted runnables run on its thread. It is used to show
	 * track-info results after a failed or missing load.
	 */
	private final Handler handler = new Handler();

	/**
	 * The display rotation read at the end of onCreate; -1 until then.
	 */
	private int displayRotation = -1;

	/**
	 * Shared by every instance. When false, the context menu leaves out the Download items.
	 */
	static boolean downloadOptionsEnabled = true;

	/**
	 * The connection objects are fields so that the same instance goes to both bindService and
	 * unbindService.
	 */
	private ServiceConnection audioConnection = new PlayerServiceConnection(this);

	private ServiceConnection cacheConnection = new Podcast12535CacheServiceConnection(this);
	/**
	 * List state saved in onSaveInstanceState, read back in onRestoreInstanceState, and applied
	 * once in onResume.
	 */
	private Parcelable savedListState;
	/**
	 * cacheBound and cacheBinding play the same part for the cache service that audioBound and
	 * bindPending play for the player.
	 */
	boolean cacheBound;
	private boolean cacheBinding;
	private ImageView backgroundImage;

	private RepeatingTask repeatingTask = new RepeatingTask(new IndicatorBlinker(this));

	Runnable progressUpdater = new Podcast12535ProgressUpdater(this);

	/**
	 * onStart creates and registers these receivers, and onStop unregisters them and sets them to
	 * null. The null checks in onStart make registration happen once per start.
	 */
	private Podcast12535$AudioCacheServiceReceiver audioCacheReceiver;
	private Podcast12535$AudioServiceReceiver audioServiceReceiver;
	private Podcast12535$SetRingtoneReceiver ringtoneReceiver;
	private Podcast12535$PlaylistManagerReceiver playlistReceiver;

	/**
	 * Describe the audio track to the user.
	 * @param item the audio track
	 */
	private String describeTrack(AudioItem item)
	{
		// Builds "title (album, artist, date) uri" and wraps it in the listening_to string.
		// Example: title "Ep 1", no album, artist "X" and a year give "Ep 1 (X, <date>) <uri>".
		// With no title only the URI is used, and a null item formats an empty string.
		String description = "";

		if (item != null)
		{
			String title = item.getTitle();

			if (title != null && title.length() > 0)
			{
				final String albumTitle = item.getAlbum();
				final String artist = item.getArtist();
				final String year = item.getYear();

				boolean haveAlbumTitle = (albumTitle != null && albumTitle.length() > 0);
				boolean haveArtist = (artist != null && artist.length() > 0);
				boolean haveYear = (year != null && year.length() > 0);

				// Parentheses are added only when at least one of album, artist or year is
				// present, and the first part present gets no leading comma.
				if (haveAlbumTitle || haveArtist || haveYear)
				{
					title += " (";

					if (haveAlbumTitle)
					{
						title += albumTitle;

						if (haveArtist)
						{
							title += ", " + artist;
						}

						if (haveYear)
						{
							// The year string is parsed by DateParser and shown as a date with an
							// abbreviated month, in the device locale.
							title += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
						}
					}
					else if (haveArtist)
					{
						title += artist;

						if (haveYear)
						{
							title += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
						}
					}
					else if (haveYear)
					{
						title += DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
					}

					title += ")";
				}

				if (title.length() > 0)
				{
					description += title + " ";
				}
				description += item.getUri();
			}
			else
			{
				String filename = item.getUri();

				if (filename != null && filename.length() > 0)
				{
					description = item.getUri();
				}
			}
		}

		// listening_to is a format string with one argument. The description can be empty when the
		// item or its URI is missing.
		description = this.getString(R.string.listening_to, description);

		return description;
	}

	/**
	 * Set device ringtones to the selected audio track.
	 * @param type the ringtone type: RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION, TYPE_ALARM, etc.
	 */
	private void setRingtone(int index, int type)
	{
		// The checks run in this order: external storage mounted, playlist present, index valid,
		// item not a live stream, and, for the ringtone type only, telephony hardware present. Any
		// failure shows a toast, and no service is started.
		final String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			if (playlist != null)
			{
				AudioItem item = null;

				if (playlist.isValidIndex(index))
				{
					item = playlist.getItem(index);
				}

				if (item != null)
				{
					if (item.getSource().isLiveStream())
					{
						// getRingtoneTypeName throws for any value other than the three
						// RingtoneManager types.
						String message = this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(type));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					}
					else 
					{
						final TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
						boolean isActive = true;
						if (manager != null)
						{
							// When there is no TelephonyManager, isActive stays true and the
							// ringtone request goes ahead.
							isActive = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE; // Telephony hardware present?
						}
						if (!isActive && type == RingtoneManager.TYPE_RINGTONE)
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else {
							// The service receives the item, the playlist folder and the type. Its
							// reply comes back as a RINGTONE_SET or ERROR broadcast to the
							// ringtone receiver.
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.stream.alquran.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.stream.alquran.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
							intent.putExtra("com.stream.alquran.SetRingtoneService.RINGTONE_TYPE", type);
							this.startService(intent);
						}
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			String message = this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(type));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Load the current playlist from local storage.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		// Asks the playlist manager to read the stored JSON file, giving maxAgeMillis as the
		// allowed age, for example 86,400,000 for 24 hours. The manager answers with
		// PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and on the second the playlist receiver calls
		// expandPlaylist.
		final Intent intent = new Intent("com.stream.alquran.Podcast12535.PlaylistManager.action.LOAD", null, this, Podcast12535_PlaylistManager.class);
		intent.putExtra("com.stream.alquran.PlaylistManager.extra.FILENAME", "Podcast12535_playlist.json");
		intent.putExtra("com.stream.alquran.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		this.startService(intent);
	}

	/**
	 * Update the album list items.
	 */
	void updateListAdapter(ListView list)
	{
		if (list != null)
		{
			// The first call creates the adapter. Later calls keep it and swap in the current
			// playlist, so each load reuses the same adapter.
			if (getListAdapter() == null)
			{
				setListAdapter(new PlaylistAdapter(this, playlist, this.audioCacheService, R.layout.podcast_list_row_podcast12535));
			}
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
				if (adapter != null)
				{
					adapter.setPlaylist(playlist);
					// Skipped while the cache service is not bound, which leaves the adapter's
					// earlier status source in place.
					if (audioCacheService != null)
					{
						adapter.setStatusSource(audioCacheService);
					}
				}
			}
			// Restore the album list position (top index and offset)
			SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
			// The position comes from "listIndex" and "listTop", written by saveListPosition. Both
			// default to 0, the top of the list.
			if (prefs != null)
			{
				int index = prefs.getInt("listIndex", 0);
				int top = prefs.getInt("listTop", 0);
				this.getListView().setSelectionFromTop(index, top);
			}

			// Example: with needsSync set and the service stopped, track 0 starts. With the
			// service paused on this same playlist nothing plays, but the flag is still cleared.
			if (needsSync && playlist != null && audioService != null)
			{
				final boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist))
				{
					this.playTrack(0);
				}
				needsSync = false;
			}
		}
	}

	/**
	 * Adjust the repeat mode.
	 * @param mode the RepeatMode (OFF, ONE_TRACK, All_TRACKS)
	 * @param message the feedback for the user; empty or null if no message need be displayed
	 */
	private void setRepeatMode(RepeatMode mode, String message)
	{
		// The mode goes to the player, the playlist and the shared "REPEAT_MODE" preference, which
		// the repeat button reads to choose the next mode.
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
		{
			playlist.setRepeatMode(mode);
		}

		SharedPreferences prefs = this.getSharedPreferences("com.stream.alquran.SoundBoardActivity",
				Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				// commit writes synchronously, so the next tap on the repeat button reads the new
				// value.
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			if (message != null && message.length() > 0)
			{
				// The toast is created once with empty text; later calls only change its text and
				// show it again.
				if (toast == null)
				{
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null)
				{
					toast.setText(message);
					toast.show();
				}
			}
		}

	}

	void setStatusText(String text)
	{
		// Stored so that onSaveInstanceState can keep it across recreation. The audio service
		// receiver calls this with player error messages.
		statusText = text;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}

	/**
	 * Whether the track with the given URI has been downloaded to the cache.
	 * @param uri the track URI
	 */
	boolean isFileDownloaded(String uri)
	{
		// True only when the cache service is bound, the URI is non-empty and a file exists at the
		// cache path. The short-circuit order means getFilePath is called only when the first
		// checks pass.
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getFilePath(uri)).exists();
	}

	/**
	 * Get the selected audio track and play it.
	 * @param trackNumber the track number
	 */
	final void playTrack(int trackNumber)
	{
		// The list adapter must already be set, because the item is read from it with the same
		// index.
		if (playlist != null)
		{
			playlist.setCurrentIndex(trackNumber);
		}
		AudioItem item = (AudioItem)getListAdapter().getItem(trackNumber);

		if (item != null)
		{
			if (audioService != null)
			{
				// The playlist is handed to the service before the play intent, so TRACK_INDEX
				// refers to this playlist.
				audioService.setPlaylist(playlist);
				audioService.refresh();
				audioService.setActive(true);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.stream.alquran.extra.TRACK_INDEX", trackNumber);

				// Specify a position from which to start, if specified in the cache file
				if (audioCacheService != null)
				{
					// A stored position of 0 or more is sent as SEEK_TO. The rewind action stores
					// 0, which makes the next play start from the beginning.
					int startPosition = audioCacheService.getInt(item.getUri());
					if (startPosition >= 0)
					{
						intent.putExtra("com.stream.alquran.extra.SEEK_TO", startPosition);
					}
				}
				this.startService(intent);
				// Cleared so that the next setStatusText looks the view up again.
				trackTitleView = null;
				// Binds only when not yet bound. bindPending keeps startAudioService from binding
				// a second time while this bind is outstanding.
				if (!audioBound)
				{
					bindPending = true;
					this.bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				}
			}
		}
	}

	/**
	 * Hand a newly loaded playlist to the audio service, keeping its current track selected.
	 * @param newPlaylist the loaded playlist
	 */
	void syncAudioServicePlaylist(Playlist newPlaylist)
	{
		// Nothing happens until the service is bound and a playlist is given.
		if (audioService != null && newPlaylist != null)
		{
			final Playlist audioServicePlaylist = audioService.getPlaylist();
			if (audioServicePlaylist != null)
			{

				// When the service's playlist differs from this activity's playlist, newPlaylist
				// is taken only if it describes the same playlist as the service's. Otherwise the
				// method returns, and the service keeps its playlist without a refresh.
				if (!audioServicePlaylist.sameAs(playlist))
				{
					if (!audioServicePlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}
					// The service's current index is kept only if it still points at the item
					// being played. Example: the service is on index 3, but the playing item is at
					// 5 in newPlaylist; the search by item, then by URI, gives 5.
					int index = audioServicePlaylist.getCurrentIndex();
					if (index == -1
							|| !(AudioItem.isSame(audioServicePlaylist.getItem(index), audioService.getCurrentItem())))
					{
						AudioItem item = audioService.getCurrentItem();
						if (item != null)
						{
							index = newPlaylist.indexOf(item);
							if (index == -1)
							{
								index = newPlaylist.indexOfUri(item.getUri());
							}
						}
						else
						{
							index = -1;
						}
					}
					// An index of -1, or one outside newPlaylist, leaves its current index as it
					// was.
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}

				// The player state is copied so the list rows show the right playback state.
				newPlaylist.setPlayerState(audioService.getState());
			}

			// Also reached when the service has no playlist, in which case newPlaylist is simply
			// installed.
			audioService.setPlaylist(newPlaylist);
			audioService.refresh();
		}
	}

	/**
	 * Get a human-friendly name for the ringtone type.
	 * @param type the ringtone type: RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION, TYPE_ALARM, etc.
	 * @return the name of the type
	 */
	private String getRingtoneTypeName(int type)
	{
		String name;

		// Unknown types throw IllegalArgumentException. The only callers here pass the three
		// RingtoneManager constants.
		switch (type)
		{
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

	/**
	 * Expand the current playlist.
	 */
	final void expandPlaylist()
	{
		final Intent intent = new Intent("com.stream.alquran.Podcast12535.PlaylistManager.action.EXPAND", null,
				this.getApplicationContext(), Podcast12535_PlaylistManager.class);
		// The descriptor carries the name, the expand, shuffle and repeat modes, and the detail
		// activity. The manager fills it from the track resource arrays passed below.
		Playlist specifiedPlaylist = new PlaylistExpander(this)
			.setName("Podcast12535/podcast_playlist_477679_495624_12535")
			.setExpandMode(ExpandMode.MANUAL)
			.setShuffleMode(getShuffleMode())
			.setRepeatMode(RepeatMode.OFF)
			.setDetailActivity("com.stream.alquran.Podcast12535_Episode")
			.build();
		if (specifiedPlaylist != null)
		{
			// The descriptor reaches the manager through its static current playlist, set before
			// the intent is sent.
			Podcast12535_PlaylistManager.setCurrentPlaylist(specifiedPlaylist);
			intent.putExtra("com.stream.alquran.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast12535_track_files);
			intent.putExtra("com.stream.alquran.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast12535_track_titles);
			intent.putExtra("com.stream.alquran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast12535_track_descriptions);
			intent.putExtra("com.stream.alquran.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast12535_track_types);
			intent.putExtra("com.stream.alquran.PlaylistManager.extra.FILENAME", "Podcast12535_playlist.json");
			// The manager saves after expanding, so a later LOAD can find the JSON file. The reply
			// is PLAYLIST_EXPANDED, or an ERROR whose ERROR_EXPANDING status hides the spinner.
			intent.putExtra("com.stream.alquran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			this.startService(intent);
			this.showRefreshing();
		}
		else
		{
			// When nothing could be built, the list is still refreshed with the existing playlist.
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			updateListAdapter(getListView());
		}
	}

	final ShuffleMode getShuffleMode()
	{
		// Used when playlists are built and when the receivers apply modes to a loaded playlist.
		ShuffleMode result = ShuffleMode.SEQUENTIAL;

		if (result == null)
		{
			if (playlist != null)
			{
				result = playlist.getShuffleMode();
			}
			else if (audioService != null)
			{
				result = audioService.getShuffleMode();
			}
			else
			{
				result = ShuffleMode.SEQUENTIAL;
			}
		}

		return result;
	}

	/**
	 * Save the album list position (the top list item and its offset from the top).
	 */
	private void saveListPosition()
	{
		// Example: the first visible row is 7 and is scrolled 20 pixels above the list top, so
		// index 7 and top -20 are stored; setSelectionFromTop(7, -20) later shows the same view.
		int index = this.getListView().getFirstVisiblePosition();
		View view = this.getListView().getChildAt(0);
		// An empty list has no child view, so offset 0 is stored.
		int top = view == null ? 0 : view.getTop();

		SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putInt("listIndex", index);
				editor.putInt("listTop", top);

				// The player state and current track are stored next to the position in the
				// activity's private preferences.
				if (playlist != null)
				{
					editor.putString("playerState", playlist.getState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}

				editor.commit();
			}
		}
	}

	final boolean isCurrentPlaylistPlaying()
	{
		// True when the bound service holds the same playlist, whatever its playback state. The
		// audio service receiver uses this to ignore broadcasts about another playlist, and
		// Prev/Next use it to choose between the service and the local playlist.
		return audioService != null
				&& playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Get an Intent to share the "now playing" message from the current or previous player service.
	 * @return the intent
	 */
	private Intent buildShareIntent()
	{
		// Get the audio item from the audio media player service
		String shareSubject = "";

		// The text comes from the first source available: the active service's now-playing text
		// plus its item's URI, then the playlist's current track through describeTrack, then the
		// action bar title.
		if (audioService != null && audioService.isActive())
		{
			String nowPlaying = audioService.getNowPlayingText();
			// The no_track placeholder is never shared as now-playing text.
			if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track)))
			{
				shareSubject = this.getString(R.string.listening_to, nowPlaying);
			}
			AudioItem item = audioService.getCurrentItem();
			if (item != null)
			{
				if (shareSubject.length() > 0)
				{
					// Example: now-playing "Ep 1" and URI "u" give the listening_to text for "Ep
					// 1", followed by " u".
					shareSubject += " ";
				}
				String uri = item.getUri();
				shareSubject += uri;
			}
		}
		// Otherwise describe the playlist's current track
		else if (playlist != null && playlist.getCurrentIndex() != -1)
		{
			shareSubject = describeTrack(playlist.getCurrentItem());
		}

		if (shareSubject.length() == 0)
		{
			shareSubject =
				this.getString(R.string.listening_to,
						ActionBarHelper.getTitle(this, ringtoneType));
		}

		final Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, shareSubject);

		return intent;
	}

	/**
	 * Start the menu item indeterminate progress indicator.
	 */
	private void showRefreshing()
	{
		// When the menu item exists, the spinner appears now and the pending flag is cleared.
		// Otherwise the flag makes onCreateOptionsMenu show it later.
		if (refreshMenuItem != null)
		{
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			refreshing = false;
		}
		else
		{
			refreshing = true;
		}
	}

	/**
	 * Stop the menu item indeterminate progress indicator.
	 */
	final void hideRefreshing()
	{
		// Clears both the spinner and the pending flag, so a spinner requested before the menu
		// existed is dropped as well.
		if (refreshMenuItem != null)
		{
			refreshMenuItem.setActionView(null);
		}
		refreshing = false;
	}

	/**
	 * Save the current playlist to local storage.
	 */
	final void savePlaylist()
	{
		// The playlist to save reaches the manager through its static current playlist, not
		// through the intent. The manager replies with PLAYLIST_SAVED.
		final Intent intent = new Intent("com.stream.alquran.Podcast12535.PlaylistManager.action.SAVE", null, this, Podcast12535_PlaylistManager.class);
		intent.putExtra("com.stream.alquran.PlaylistManager.extra.FILENAME", "Podcast12535_playlist.json");
		Podcast12535_PlaylistManager.setCurrentPlaylist(playlist);
		this.startService(intent);
	}

	final void startAudioService()
	{
		// BIND_AUTO_CREATE creates the player service if it is not running. bindPending blocks a
		// second bind while this one is outstanding.
		if (!audioBound && !bindPending)
		{
			bindPending = true;
			final Intent intent = new Intent("com.stream.alquran.audio.action.START", null, this, AudioService.class);
			// PLAYER_TYPE 2 is the same value this activity and the cache receiver send with their
			// play requests.
			intent.putExtra("com.stream.alquran.extra.PLAYER_TYPE", 2);
			this.bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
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
		// The hook runs before the default back handling finishes the activity.
		ActivityHooks.onBackPressed(this);
		super.onBackPressed();
	}

	/**
	 * Respond to the player play, pause, stop, next or previous buttons.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();
			if (id == R.id.play)
			{
				// Play restarts the playlist's current track, or index 0 when there is no
				// playlist.
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.refresh();
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackNumber = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.stream.alquran.extra.TRACK_INDEX", trackNumber);
					intent.putExtra("com.stream.alquran.extra.PLAYER_TYPE", 2);
					this.startService(intent);
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					// Pause at the current position
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					this.startService(intent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					// Stop and reset the position to 0
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					this.startService(intent);
				}
			}
			else if (id == R.id.prev)
			{
				// Prev and Next go through the service only when it holds this playlist. Otherwise
				// the playlist's own position moves, and the list redraws to show the new
				// selection.
				if (isCurrentPlaylistPlaying())
				{
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					this.startService(intent);
				}
				else if (playlist != null)
				{
					playlist.previous();
					BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				if (isCurrentPlaylistPlaying())
				{
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					this.startService(intent);
				}
				else if (playlist != null)
				{
					playlist.moveToNext(AdvanceMode.MANUAL);
					BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle_box)
			{
				// Toggle shuffle mode
				ShuffleMode mode = getShuffleMode();
				String message;
				if (mode == ShuffleMode.SEQUENTIAL)
				{
					mode = ShuffleMode.SHUFFLE;
					message = getString(R.string.audio_shuffle_is_on);
				}
				else
				{
					mode = ShuffleMode.SEQUENTIAL;
					message = getString(R.string.audio_shuffle_is_off);
				}
			}
			else if (id == R.id.indicator_repeat_box)
			{
				// Cycle through repeat modes
				RepeatMode mode = RepeatMode.valueOf(getSharedPreferences("com.stream.alquran.SoundBoardActivity",
						Context.MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()));
				// Cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again, starting from the saved
				// preference (OFF if none is saved); setRepeatMode stores the new value for the
				// next tap. A stored name that is not a RepeatMode constant makes valueOf throw.
				switch (mode)
				{
					case OFF:
						mode = RepeatMode.ONE_TRACK;
						setRepeatMode(mode, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						mode = RepeatMode.ALL_TRACKS;
						setRepeatMode(mode, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						mode = RepeatMode.OFF;
						setRepeatMode(mode, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	/**
	 * Respond to a context menu item selection. The menu was created by onCreateContextMenu().
	 */
	@Override
	public boolean onContextItemSelected(final android.view.MenuItem item)
	{
		boolean handled = false;

		// Menu items are added with the list row as their item id, so adding playlistOffset gives
		// the playlist index. The group id selects the action.
		int index = item.getItemId();
		if (index != -1)
		{
			index += playlistOffset;

			switch (item.getGroupId())
			{
				// These group ids match the ones added in onCreateContextMenu.
				case 1: // Set ringtone
					if (canSetRingtone)
					{
						setRingtone(index, RingtoneManager.TYPE_RINGTONE);
					}
					break;

				case 2: // Set notification sound
					if (canSetNotification)
					{
						setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					}
					break;

				case 3: // Set alarm sound
					if (canSetAlarm)
					{
						setRingtone(index, RingtoneManager.TYPE_ALARM);
					}
					break;

				case 4: // Share
					if (showShareItem)
					{
						Intent intent = null;

						if (playlist != null)
						{
							// The shared text comes from describeTrack. A missing item or playlist
							// shows a toast, and no activity is started.
							AudioItem audioItem = playlist.getItem(index);
							if (audioItem != null)
							{
								final String nowPlaying = describeTrack(audioItem);
								String message = nowPlaying;

								if (message.length() == 0)
								{
									message = this.getString(R.string.listening_to, ActionBarHelper.getTitle(this, ringtoneType));
								}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, message);
							}
							else
							{
								Toast.makeText(Podcast12535.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(Podcast12535.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (intent != null)
						{
							startActivity(intent);
						}
					}
					break;

				case 6: // Track info
					if (playlist != null)
					{
						final AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null)
						{
							audioItem.getSource().isLiveStream();
							trackInfoItem = audioItem;
							// Showing dialog 3 triggers onPrepareDialog, which starts the load;
							// the result dialog is shown afterwards.
							this.showDialog(3);
							// Track info is loaded asynchronously in onPrepareDialog()
						}
					}
					break;

				case 11: // Download and play
					if (playlist != null)
					{
						final AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null)
						{
							// Only remote items that are not live streams can be downloaded; any
							// other item is ignored without a message.
							if (audioItem.isRemote())
							{
								if (!audioItem.getSource().isLiveStream())
								{
									if (audioCacheService != null)
									{
										// The third argument matches the AUTOPLAY extra of the
										// fallback intent. With autoplay on, the cache receiver
										// starts playback when DOWNLOADED or ALREADY_IN_CACHE
										// arrives.
										audioCacheService.download(audioItem.getUri(), false, true);
									}
									// Start the service to download the file
									else
									{
										// Without a bound cache service, the request goes as a
										// DOWNLOAD intent, which also starts that service.
										final Intent intent = new Intent("com.stream.alquran.AudioCache.action.DOWNLOAD", null,
												this.getApplicationContext(), AudioCacheService.class);
										intent.putExtra("com.stream.alquran.extra.FROM_URI", audioItem.getUri());
										intent.putExtra("com.stream.alquran.extra.AUTOPLAY", true);
										this.startService(intent);
									}
								}
							}
						}
					}
					break;

				case 12: // Download
					if (playlist != null)
					{
						final AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null)
						{
							if (audioItem.isRemote())
							{
								if (!audioItem.getSource().isLiveStream())
								{
									if (audioCacheService != null)
									{
										audioCacheService.download(audioItem.getUri(), false, false);
									}
									// Start the service to download the file
									else
									{
										final Intent intent = new Intent("com.stream.alquran.AudioCache.action.DOWNLOAD", null,
												this.getApplicationContext(), AudioCacheService.class);
										intent.putExtra("com.stream.alquran.extra.FROM_URI", audioItem.getUri());
										intent.putExtra("com.stream.alquran.extra.AUTOPLAY", false);
										this.startService(intent);
									}
								}
							}
						}
					}
					break;

				case 13: // Cancel download
					if (playlist != null)
					{
						if (audioCacheService != null)
						{
							AudioItem audioItem = playlist.getItem(index);
							if (audioItem != null)
							{
								// Cancelling needs a bound cache service; there is no intent
								// fallback for it.
								audioCacheService.cancelDownload(audioItem.getUri());
							}
						}
					}
					break;

				// playTrack seeks to the cache's stored position for the track whenever that value
				// is 0 or more.
				case 15: // Play
					// Play from the beginning
					playTrack(index);
					break;

				case 14: // Stream
					// Play from the beginning
					playTrack(index);
					break;

				case 16: // Pause
					// Pause and Stop act only when the chosen row is the track the service is
					// playing from this playlist.
					if (this.audioService != null && playlist != null && 
							(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)))
					{
						audioService.refresh();
						audioService.setActive(true);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						this.startService(intent);
					}
					break;

				case 17: // Stop
					if (this.audioService != null && playlist != null && 
							(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)))
					{
						audioService.refresh();
						audioService.setActive(true);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						this.startService(intent);
					}
					break;

				case 18: // Rewind to the start
					if (this.audioService != null && playlist != null)
					{
						boolean modified = false;
						// For the current track, the player seeks to 0 and its stored position
						// becomes 0. For any other track only the stored position is zeroed, so
						// the next play starts at 0. The rows redraw only if something changed.
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
						{
							audioService.refresh();
							audioService.setActive(true);
							audioService.seekTo(0);
							if (audioCacheService != null)
							{
								audioCacheService.putInt(playlist.getUri(index), 0);
							}
							modified = true;
						}
						else if (audioCacheService != null)
						{
							audioCacheService.putInt(playlist.getUri(index), 0);
							modified = true;
						}
						if (modified)
						{
							BaseAdapter adapter = (BaseAdapter)getListAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;

				case 19: // Delete downloaded file
					if (playlist != null)
					{
						// Without a bound cache service a DELETE intent does the same work, and
						// the DELETED broadcast then shows a toast if the file belongs to this
						// playlist.
						final AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.deleteFile(audioItem.getUri());
							}
							else
							{
								// Start the service and delete the file
								final Intent deleteIntent = new Intent("com.stream.alquran.AudioCache.action.DELETE", null,
										this.getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.stream.alquran.extra.FROM_URI", audioItem.getUri());
								this.startService(deleteIntent);
							}
						}
					}
					break;

				default:
					// Unknown groups go straight to the superclass.
					return super.onContextItemSelected(item);
			}
			handled = true;
		}

		// handled is false here only when the item id was -1.
		if (!handled)
		{
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);

		// Reads the theme id for the action bar once per instance.
		if (ringtoneType == -1)
		{
			ringtoneType = ActionBarHelper.getThemeId(this);
		}

		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			ActionBarHelper.setupActionBar(actionBar, false, homeAsUp.shouldUseHomeAsUp(this, "list"));
			ActionBarHelper.applyTheme(this, actionBar, ringtoneType);
		}
		
		final ListView list = getListView();
		this.registerForContextMenu(list);

		backgroundImage = (ImageView)this.findViewById(R.id.background_image);
		if (backgroundImage != null)
		{
			ImageLoader.loadImage(backgroundImage, this.getResources(), R.drawable.podcast12535_background_image);
		}
		View frostView = this.findViewById(R.id.background_frosting);
		if (frostView != null)
		{
			// An ARGB colour with alpha 0x7F, about half transparent, laid over the background
			// image.
			frostView.setBackgroundColor(0x7F333333);
		}

		boolean restoringTrackInfo = false;
		// Restores the fields written by onSaveInstanceState. A saved track-info item or an open
		// result dialog counts as restoring track info.
		if (savedInstanceState != null)
		{
			// Recreate the user-initiated track info lookup, if possible
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			{
				final AudioItem item = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
				trackInfoItem = item;
				restoringTrackInfo = item != null ? true : showingTrackInfo;
			}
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
				this.setStatusText(statusText);
			}
			refreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		// Reset on every create, so a new instance does not start playback through
		// updateListAdapter.
		needsSync = false;

        // If the manager is already loading or expanding, no new request is made; its broadcast
        // will deliver the playlist, and only the refresh state is restored here.
        final boolean busy = Podcast12535_PlaylistManager.isLoadingOrExpanding(this);
        if (!busy)
		{
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast12535_track_types, R.array.Podcast12535_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
                // Update unless showing or restoring track info
                final boolean updatePlaylist = (!showingTrackInfo) && (!restoringTrackInfo);
				// 24 hours is 1000 × 60 × 60 × 24 = 86,400,000 ms. While track info is showing or
				// being restored, 0 is passed.
				final long cacheAgeMilliseconds = updatePlaylist ? (1000L * 60L * 60L * 24L) : 0;
                loadPlaylist(cacheAgeMilliseconds);
			}
			else
			{
				// A playlist that cannot be expanded is built here from the resource arrays and
				// shown without the manager.
				playlist = new PlaylistExpander(this)
					.setName("Podcast12535/podcast_playlist_477679_495624_12535")
					.setTracks(this, R.array.Podcast12535_track_files,
							R.array.Podcast12535_track_titles,
							R.array.Podcast12535_track_descriptions,
							R.array.Podcast12535_track_types)
							.setExpandMode(ExpandMode.MANUAL)
							.setShuffleMode(getShuffleMode())
							.setRepeatMode(RepeatMode.OFF)
							.setDetailActivity("com.stream.alquran.Podcast12535_Episode")
							.build();

				updateListAdapter(list);
			}
		}
        else
		{
            // On a fresh start the refresh flags are computed here; on recreation they came from
            // the saved state.
            if (savedInstanceState == null)
			{
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast12535_track_types, R.array.Podcast12535_track_files);
				needRefreshAction = playlistExpandable;
			}
			// Update the ActionBar refresh button state if the service is expanding the playlist
			if (Podcast12535_PlaylistManager.isExpanding(this))
			{
				showRefreshing();
			}
		}
		// Set volume rocker to change the music stream volume rather than ringtone volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

		ActivityHooks.onCreate(this, 
				(LinearLayout)findViewById(R.id.contentLayout));
		ThemeHelper.apply(this);

		// The rotation is read once, after the layout and theme are set up.
		final WindowManager windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
		final Display display = windowManager.getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}
	}

	/**
	 * The user clicked and held on a list item.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, view, menuInfo);

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// info.position is the list row, and adding playlistOffset gives the playlist index. Menu
		// items store the raw row, which onContextItemSelected converts again.
		int selectedIndex = info.position + playlistOffset;

		if (playlist != null)
		{
			if (playlist.isValidIndex(selectedIndex))
			{
				final AudioItem item = playlist.getItem(selectedIndex);
				if (item != null)
				{
					menu.setHeaderTitle(item.getTitle());
				}
				else
				{
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				// Without a bound cache service, only Share and Track info are offered.
				if (audioCacheService != null)
				{
					// This branch covers items that play without a download: not remote, local, or
					// already cached. A null item also falls into this branch.
					if (item == null
							|| !item.isRemote()
							|| item.isLocal()
							|| audioCacheService.isLoaded(item.getUri()))
					{
						boolean isCurrentPlaylist = false;
						if (this.audioService != null && playlist != null)
						{
							isCurrentPlaylist = playlist.isSamePlaylist(this.audioService.getPlaylist())
									&& playlist.isCurrentIndex(selectedIndex);
						}

						PlaybackState playState = playlist.getState();

						// Play appears unless this track is current and playing; Pause for playing
						// or preparing; Stop unless stopped; Rewind when the player is past
						// position 0.
						if (!isCurrentPlaylist || playState != PlaybackState.Playing)
						{
							menu.add(15, info.position, 0, R.string.audio_context_menu_play);
						}
						if (isCurrentPlaylist)
						{
							if (playState == PlaybackState.Playing
									|| playState == PlaybackState.Preparing)
							{
								menu.add(16, info.position, 0, R.string.audio_context_menu_pause);
							}
							if (playState != PlaybackState.Stopped)
							{
								menu.add(17, info.position, 0, R.string.audio_context_menu_stop);
							}
							if (this.audioService != null && this.audioService.getPosition() > 0)
							{
								menu.add(18, info.position, 0, R.string.audio_context_menu_rewind);
							}
						}
						else
						{
							// For a track that is not current, Rewind appears when the cache holds
							// a saved position above 0.
							if (audioCacheService.getInt(item.getUri()) > 0)
							{
								menu.add(18, info.position, 0, R.string.audio_context_menu_rewind);
							}
						}
						if (item != null && audioCacheService.isLoaded(item.getUri()))
						{
							menu.add(19, info.position, 0, R.string.audio_context_menu_delete);
						}
					}
					else
					{
						// Show download options if preferences do not prohibit them, and if the file 
						// is not currently downloading, downloaded, playing or queued
						if (downloadOptionsEnabled)
						{
							// item is non-null in this branch, because a null item takes the first
							// branch.
							final String cacheKey = item.getUri();
							// The download items appear only when the cache state is none of
							// QUEUED, DOWNLOADING, DOWNLOADED or PLAYING. Download and Play is
							// also left out while STREAMING.
							boolean showDownloadOptions = (audioCacheService != null
									&& audioCacheService.loadItem(cacheKey) != CacheState.QUEUED
									&& audioCacheService.loadItem(cacheKey) != CacheState.DOWNLOADING
									&& audioCacheService.loadItem(cacheKey) != CacheState.DOWNLOADED
									&& audioCacheService.loadItem(cacheKey) != CacheState.PLAYING);

							if (showDownloadOptions)
							{
								// Only show Download and Play if not already streaming; otherwise just Download.
								if (audioCacheService.loadItem(item.getUri()) != CacheState.STREAMING)
								{
									menu.add(11, info.position, 0, R.string.audio_context_menu_download_and_play);
								}
								menu.add(12, info.position, 0, R.string.audio_context_menu_download);
							}
						}

						// Cancel download is offered only while the state is DOWNLOADING.
						boolean isDownloading = (audioCacheService != null
								&& audioCacheService.loadItem(item.getUri()) == CacheState.DOWNLOADING);

						if (isDownloading)
						{
							menu.add(13, info.position, 0, R.string.audio_context_menu_cancel_download);
						}

						// Stream is offered when the state is none of STREAMING, DOWNLOADING,
						// DOWNLOADED or PLAYING.
						boolean canStart = (audioCacheService != null
								&& audioCacheService.loadItem(item.getUri()) != CacheState.STREAMING
								&& audioCacheService.loadItem(item.getUri()) != CacheState.DOWNLOADING
								&& audioCacheService.loadItem(item.getUri()) != CacheState.DOWNLOADED
								&& audioCacheService.loadItem(item.getUri()) != CacheState.PLAYING);

						if (canStart)
						{
							menu.add(14, info.position, 0, R.string.audio_context_menu_stream);
						}
						boolean isCurrentPlaylist = false;
						if (this.audioService != null && playlist != null)
						{
							isCurrentPlaylist = playlist.isSamePlaylist(this.audioService.getPlaylist())
									&& playlist.isCurrentIndex(selectedIndex);
						}
						// A true isCurrentPlaylist means audioService was non-null when it was
						// computed.
						if (isCurrentPlaylist && this.audioService.isPlaying())
						{
							menu.add(16, info.position, 0, R.string.audio_context_menu_pause);
						}
						if (isCurrentPlaylist && (this.audioService.isPlaying() || this.audioService.isPaused()))
						{
							menu.add(17, info.position, 0, R.string.audio_context_menu_stop);
							if (this.audioService != null && this.audioService.getPosition() > 0)
							{
								menu.add(18, info.position, 0, R.string.audio_context_menu_rewind);
							}
						}
						else
						{
							if (audioCacheService.getInt(item.getUri()) > 0)
							{
								menu.add(18, info.position, 0, R.string.audio_context_menu_rewind);
							}
						}
					}
				}

				if (showShareItem)
				{
					menu.add(4, info.position, 0, R.string.audio_context_menu_share);
				}
				// Track info is offered for every valid index, whether or not the cache service is
				// bound.
				menu.add(6, info.position, 0, R.string.audio_context_menu_get_track_info);
			}
		}
	}

	/**
	 * Display a modal dialog.
	 * @param id the dialog ID
	 * @return the Dialog instance
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		// Dialog 3 shows progress while the details load, and dialog 2 shows the result. Both are
		// filled in by onPrepareDialog.
		switch (id)
		{
			case 0: // About
				dialog = AboutDialog.createAboutDialog(this);
				break;
			case 2: // Track info result
				// The inflated view is kept so that onPrepareDialog and onSaveInstanceState can
				// reach its fields.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new OkListener(this))
				.setOnCancelListener(new ResetLoadingOnCancel(this))
				.create();
				break;
			case 3: // Getting track info
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(this.getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new CancelLoadingOnCancel(this));
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Initialize and display the ActionBar menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		if (shareProviderEnabled)
		{
			// Add an app menu item for sharing
			final MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				final ShareActionProvider provider = (ShareActionProvider)item.getActionProvider();
				if (provider != null)
				{
					provider.setShareHistoryFileName("share_history.xml");
					// The share intent is built when the menu is created, so it reflects the state
					// at that moment.
					final Intent intent = buildShareIntent();
					provider.setShareIntent(intent);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// Add menu items to select ringtones and set ringtone, notification, alarm  
		ActionBarHelper.addCommonItems(inflater, menu, true);

		// Add a menu item to expand the playlist
		if (needRefreshAction)
		{
			// Keeping the item lets showRefreshing and hideRefreshing swap its action view. A
			// refresh requested earlier is shown now.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshing)
			{
				showRefreshing();
			}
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

		// Cancels the load so its callback does not act on a destroyed activity; the background
		// drawables are then released.
		if (pendingTask != null)
		{
			pendingTask.cancel(true);
			pendingTask = null;
		}

		trackInfoItem = null;
		audioService = null;

		if (backgroundImage != null)
		{
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	/**
	 * Open the episode screen for the selected track.
	 */
	@Override
	protected void onListItemClick(ListView list, View view, int position, long id)
	{
		int index = position + playlistOffset;
		
		if (index >= 0)
		{
			final Intent intent = new Intent(this, Podcast12535_Episode.class);
			
			// Set flags to pop the stack back to the main activity
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("TRACK_INDEX", index);
			// The episode screen reads the playlist from the manager's static current playlist and
			// the index from TRACK_INDEX.
			Podcast12535_PlaylistManager.setCurrentPlaylist(playlist);
			ActivityHooks.launch(this, new ActivityStarter(this, intent));
		}
		
		super.onListItemClick(list, view, position, id);
	}

	/**
	 * Respond to the user selecting an ActionBar menu item.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		// Items left unhandled here go to ActionBarHelper, then to the superclass.
		switch (item.getItemId())
		{
			case R.id.stop:
				handled = true;

				if (audioService != null)
				{
					// Stop and reset the position to 0
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					this.startService(intent);
				}
				break;

			case R.id.preferences:
				startActivity(new Intent(this, PodcastPreferences.class));
				handled = true;
				break;

			case R.id.refresh:
				handled = true;
				// The position is saved before expanding, so updateListAdapter can restore it when
				// the new playlist arrives.
				saveListPosition();
				expandPlaylist();
				break;

			case R.id.share:
				startActivity(buildShareIntent());
				handled = true;
				break;

			case R.id.shuffle_mode_on:
				// The shuffle items are left for ActionBarHelper to handle.
				handled = false;
				break;

			case R.id.shuffle_mode_off:
				handled = false;
				break;

			case R.id.repeat_mode_off:
				// The repeat items need a playlist; without one they fall through to the helper.
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.goto_current_track:
				handled = true;
				if (playlist != null && audioService != null)
				{
					boolean isCurrentPlaylist = playlist.isSamePlaylist(this.audioService.getPlaylist());
					int currentIndex = playlist.getCurrentIndex();
					// The same test onPrepareOptionsMenu uses to show this item.
					if (isCurrentPlaylist && currentIndex != -1)
					{
						Intent intent = new Intent(this, Podcast12535_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", currentIndex);
						Podcast12535_PlaylistManager.setCurrentPlaylist(playlist);
						this.startActivity(intent);
					}
					else
					{
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				break;
		}

		if (!handled)
		{
			handled = ActionBarHelper.handleMenuItem(this, item);
		}

		if (!handled)
		{
			handled = super.onOptionsItemSelected(item) ? true : handled;
		}

		return handled;
	}

	@Override
	protected void onPause()
	{
		ActivityHooks.onPause(this);
		super.onPause();
        // Saves the list position and player state each time the activity leaves the foreground.
        saveListPosition();
		retainingInstance = false;
	}

	/**
	 * Handle modal dialog preparation before display.
	 * @param id the dialog ID
	 * @param dialog the dialog object
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		
		switch (id)
		{
			case 2: // Track info result
				// For each field, the heading, divider and text are shown only when the value is
				// non-empty. Otherwise all three are set to GONE, which also frees their space.
				if (showingTrackInfo && trackInfoView != null)
				{
					// Display the track title
					TextView trackTitleView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (trackTitleView != null)
					{
						if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						{
							trackTitleView.setText(trackInfoTitle);
						}
						else
						{
							trackTitleView.setText(getString(R.string.track_has_no_title));
						}
					}
					// Display the artist
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (artistHeading != null)
						{
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null)
						{
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistView != null)
						{
							artistView.setText(trackInfoArtist);
							artistView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistHeading != null)
						{
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null)
						{
							artistLine.setVisibility(View.GONE);
						}
						if (artistView != null)
						{
							artistView.setVisibility(View.GONE);
						}
					}
					// Display the album 
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (albumHeading != null)
						{
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null)
						{
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumView != null)
						{
							albumView.setText(trackInfoAlbum);
							albumView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumHeading != null)
						{
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null)
						{
							albumLine.setVisibility(View.GONE);
						}
						if (albumView != null)
						{
							albumView.setVisibility(View.GONE);
						}
					}
					// Display the year released
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (yearHeading != null)
						{
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null)
						{
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearView != null)
						{
							yearView.setText(trackInfoYear);
							yearView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearHeading != null)
						{
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null)
						{
							yearLine.setVisibility(View.GONE);
						}
						if (yearView != null)
						{
							yearView.setVisibility(View.GONE);
						}
					}
					// Display the shoutcast description
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (shoutcastHeading != null)
						{
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null)
						{
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastView != null)
						{
							shoutcastView.setText(trackInfoShoutcast);
							shoutcastView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastHeading != null)
						{
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null)
						{
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastView != null)
						{
							shoutcastView.setVisibility(View.GONE);
						}
					}
					// Display the description
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (descriptionHeading != null)
						{
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null)
						{
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionView != null)
						{
							descriptionView.setText(trackInfoDescription);
							descriptionView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// Posted so that it runs after the dialog lays out the new text,
								// when there is content to scroll.
								scrollView.post(new ScrollToScrollPositionRunnable(this, scrollView));
							}
						}
					}
					else
					{
						if (descriptionHeading != null)
						{
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null)
						{
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionView != null)
						{
							descriptionView.setVisibility(View.GONE);
						}
					}
				}
				break;

			case 3: // Getting track info
				// The loader depends on the source: live streams use ProgressTask, assets use
				// MetadataLoadTask with an asset descriptor, and other items use MetadataLoader
				// with the URI. Each one becomes pendingTask.
				if (trackInfoItem != null)
				{
					final AudioItem item = trackInfoItem;
					if (item.getSource().isLiveStream())
					{
						trackInfoItem = item;
						InfoCallback listenerPlaylist = new InfoCallback(this, item);
						ProgressTask task = new ProgressTask(listenerPlaylist);
						pendingTask = task;
						task.execute(item.getUri());
					}
					else
					{
						trackInfoItem = item;
						TrackInfoLoadedCallback listener = new TrackInfoLoadedCallback(this, item);
						if (item.isAsset())
						{
							MetadataLoadTask task = new MetadataLoadTask(listener);
							pendingTask = task;
							try
							{
								String assetFilename = item.getUri();
								// Assets sit under the playlist folder when one is set. For
								// example, folder "f" and URI "a.mp3" open "f/a.mp3". With no
								// playlist loaded the URI is used as it is.
								String folderName = playlist != null ? playlist.getFolder() : null;
								if (folderName != null && !"".equals(folderName))
								{
									assetFilename = folderName + "/" + assetFilename;
								}
								AssetFileDescriptor fd = getAssets().openFd(assetFilename);
								task.execute(fd);
							}
							catch (IOException e)
							{
								// When the asset cannot be opened, the task and item are cleared,
								// and the item's details are shown through the handler.
								e.printStackTrace();
								pendingTask = null;
								trackInfoItem = null;
								if (handler != null)
								{
									handler.post(new Podcast12535ShowTrackInfoTask(this, item));
								}
							}
						}
						else
						{
							MetadataLoader task = new MetadataLoader(listener);
							pendingTask = task;
							task.execute(item.getUri());
						}
					}
				}
				// Should not occur
				else
				{
					if (handler != null)
					{
						// Posted through the handler, so the error appears after this dialog
						// preparation returns.
						handler.post(new ShowTrackInfoErrorRunnable(this));
					}
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Disable menu item actions that cannot be done.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
        boolean handled = false;

		// Go to current track is visible only when the service holds this playlist and the
		// playlist has a current index.
		final MenuItem currentTrackItem = menu.findItem(R.id.goto_current_track);
		if (currentTrackItem != null)
		{
			if (playlist != null && audioService != null)
			{
				boolean isCurrentPlaylist = playlist.isSamePlaylist(this.audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				currentTrackItem.setVisible(isCurrentPlaylist && currentIndex != -1);
			}
			else
			{
				currentTrackItem.setVisible(false);
			}
		}

		handled = super.onPrepareOptionsMenu(menu);
		return handled;
	}

	/**
	 * Called after onStop() when the current activity is being redisplayed to the user.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists refresh. An EXPANDED status expands again, a SAVED one reloads
		// if older than 24 hours, and other statuses do nothing.
		if (playlistExpandable)
		{
			ActivityHooks.onRestart();
			PlaylistStatus status = Podcast12535_PlaylistManager.getStoredStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				// Refresh if the stored copy was created more than 24 hours ago
				final long cacheAgeMilliseconds = (1000L * 60L * 60L * 24L);
				loadPlaylist(cacheAgeMilliseconds);
			}
		}
	}

	/**
	 * Restore instance state information specific to an activity.
	 * @param savedInstanceState the stored state
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);

		// Kept until onResume applies it to the list.
		savedListState = savedInstanceState.getParcelable("listState");
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Applied once and then cleared, so a later resume does not reset the scroll position.
		if (savedListState != null) {
			getListView().onRestoreInstanceState(savedListState);
			savedListState = null;
		}

		ActivityHooks.onResume(this);
	}

	/**
	 * Called when an instance of an Activity is destroyed due to a configuration change.
	 * @return Any Object to be retained from the destroyed Activity instance.
	 * @see android.app.Activity#onRetainNonConfigurationInstance
	 */
	@Override
	public Object onRetainNonConfigurationInstance()
	{
		// Set here and cleared again in onPause.
		retainingInstance = true;

		return super.onRetainNonConfigurationInstance();
	}

	/**
	 * Store instance state information specific to an activity.
	 * @param savedInstanceState the state to store
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		// Save the list position
		savedListState = 
				getListView().onSaveInstanceState();
		// These keys match the ones read in onCreate and onRestoreInstanceState.
		savedInstanceState.putParcelable("listState", savedListState);

		if (trackInfoItem != null)
		{
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// Save the track info dialog scroll position
		if (showingTrackInfo && trackInfoView != null)
		{
			// The scroll position is captured only while the result dialog is showing.
			View descriptionView = trackInfoView.findViewById(R.id.scrollview);
			if (descriptionView != null)
			{
				trackInfoScrollY = descriptionView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		// refreshing is saved so that a spinner requested before the menu existed survives
		// recreation.
		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshing);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Bind to the services and register the broadcast receivers.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		ActivityHooks.onStart(this);
		ActionBarHelper.updateActionBar(getSupportActionBar(), ringtoneType);

		// The play mode preference is read again on every start.
		streamSource = PodcastPreferences.getPlayMode(this);

		// Start and bind to the cache and player service
		startAudioService();
		// Binds the cache service once; cacheBinding blocks repeat binds until onStop clears it.
		if (!cacheBound && !cacheBinding)
		{
			cacheBinding = true;
			final Intent intent = new Intent("com.stream.alquran.AudioCache.action.START", null, this,
					AudioCacheService.class);
			this.bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioCacheReceiver == null)
		{
			// Each receiver is registered with CATEGORY_DEFAULT and exactly the actions its
			// onReceive handles.
			IntentFilter filter = new IntentFilter("com.stream.alquran.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.stream.alquran.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.stream.alquran.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.stream.alquran.AudioCache.broadcast.DELETED");
			filter.addAction("com.stream.alquran.AudioCache.broadcast.LOADED");
			filter.addAction("com.stream.alquran.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.stream.alquran.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new Podcast12535$AudioCacheServiceReceiver(this);
			if (audioCacheReceiver != null)
			{
				registerReceiver(audioCacheReceiver, filter);
			}
		}

		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.stream.alquran.broadcast.STATE_CHANGED");
			filter.addAction("com.stream.alquran.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.stream.alquran.broadcast.POSITION_CHANGED");
			filter.addAction("com.stream.alquran.broadcast.TRACK_CHANGED");
			filter.addAction("com.stream.alquran.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Podcast12535$AudioServiceReceiver(this);
			if (audioServiceReceiver != null)
			{
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.stream.alquran.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.stream.alquran.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new Podcast12535$SetRingtoneReceiver(this);
			if (ringtoneReceiver != null)
			{
				registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.stream.alquran.Podcast12535.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.stream.alquran.Podcast12535.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.stream.alquran.Podcast12535.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.stream.alquran.Podcast12535.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.stream.alquran.Podcast12535.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new Podcast12535$PlaylistManagerReceiver(this);
			if (playlistReceiver != null)
			{
				registerReceiver(playlistReceiver, filter);
			}
		}								
	}

	/**
	 * Release resources for garbage collection.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// Saves an expandable playlist unless the manager is already saving or expanding.
		if (playlistExpandable && !Podcast12535_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}
		// Stops the cache cleanup task started by the cache receiver.
		if (refreshTask != null)
		{
			refreshTask.cancel(true);
			refreshTask = null;
		}
		if (audioBound)
		{
			this.unbindService(audioConnection);
			audioBound = false;
			bindPending = false;
		}
		// The adapter drops its status source here, and the cache service is unbound just after.
		PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
		if (adapter != null)
		{
			adapter.setStatusSource(null);
		}
		if (cacheBound)
		{
			this.unbindService(cacheConnection);
			cacheBound = false;
			cacheBinding = false;
		}
		// Unregistering and nulling each receiver lets onStart register new ones next time. While
		// the activity is stopped, no broadcasts reach it.
		if (audioCacheReceiver != null)
		{
			this.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}
		if (audioServiceReceiver != null)
		{
			this.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			this.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			this.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// setStatusText looks trackTitleView up again the next time it is needed.
		trackTitleView = null;
		seekBar = null;
		// Also clears any spinner that is still waiting for the menu.
		this.hideRefreshing();

		ActivityHooks.onStop(this);
	}

	/**
	 * Called when the user leaves this activity's window.
	 */
	@Override
	protected void onUserLeaveHint()
	{
	}
}
