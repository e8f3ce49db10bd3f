/*
 * Runs the podcast's episode list screen. It builds or loads the playlist, shows it through a
 * PlaylistAdapter, and drives playback, downloads, ringtones, sharing and track-info dialogs from
 * list taps, context menus and options menus. Work goes out as intents and bindings to
 * AudioService, AudioCacheService, SetRingtoneService and the playlist manager service, and
 * results return as broadcasts to four receivers that live between onStart and onStop. Those
 * receivers and several callback classes write this activity's package-private fields directly, so
 * all of them share that state. Scroll position and playback state persist in the activity's
 * private preferences.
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

public class Podcast12524 extends SherlockListActivity implements View.OnClickListener
{
	int themeId = -1; // Set in onCreate

	/**
	 * Added to list row positions to turn them into playlist indexes, both when the context menu
	 * is built and when a row is tapped.
	 */
	private int listOffset;

	/**
	 * Static, so the value is shared by every instance. It gates the download and
	 * download-and-play context menu items.
	 */
	static boolean showDownloadActions = true;
	/**
	 * Re-read from PodcastPreferences on each onStart.
	 */
	private PlayMode playbackSource = PlayMode.STREAM;

	/**
	 * The list on screen. It may be null until the playlist manager's LOADED or EXPANDED broadcast
	 * arrives or onCreate builds it from resources, and the receivers replace it in place.
	 */
	Playlist playlist;
	
	/**
	 * Set by the service connection once bound, and cleared in onDestroy, so callers check it for
	 * null first.
	 */
	AudioService audioService;
	private Podcast12524$AudioServiceReceiver audioServiceReceiver;
	boolean audioServiceBound = false;
	/**
	 * Set while a bindService call is outstanding so startAudioService does not bind twice. onStop
	 * clears it together with audioServiceBound.
	 */
	private boolean audioServiceBinding = false;
	
	private ImageView backgroundImage;
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	/**
	 * Gates the Share item in the row context menu and its handler.
	 */
	private boolean shareEnabled = true;
	/**
	 * Gates the action-bar share provider. When false, the share item is removed from the options
	 * menu.
	 */
	private boolean shareMenuEnabled = false;
	/**
	 * True when the track resources can be expanded by the playlist manager. It decides the load
	 * path in onCreate, the status check in onRestart and the save in onStop, and it is kept
	 * across recreation.
	 */
	private boolean playlistExpandable;

	/**
	 * When set, the next populateList call may restart playback from track 0 and then clears it.
	 * onCreate starts it as false.
	 */
	boolean needsPlaylistSync;

	private static HomeAsUpHelper actionBarHelper = new HomeAsUpHelper();
	/**
	 * Scroll state carried from onRestoreInstanceState or onSaveInstanceState to onResume, where
	 * it is applied once and cleared.
	 */
	private Parcelable savedListState;

	/**
	 * Whether the options menu keeps the refresh item. It is set only for expandable playlists.
	 */
	private boolean needRefreshAction;
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a spinner request made before the options menu existed. onCreateOptionsMenu
	 * replays it, and it is saved across recreation.
	 */
	private boolean refreshProgressPending;

	// Track info dialog data
	AudioItem trackInfoItem;
	/**
	 * Read by onPrepareDialog: dialog 2 is filled only while this is true.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The metadata loader started for dialog 3. onDestroy cancels it.
	 */
	Loadable trackInfoTask;
	/**
	 * Saved scroll offset of the info dialog's scroll view, stored in the bundle and restored in
	 * onCreate.
	 */
	int trackInfoScrollY;

	/**
	 * Reused so that repeated repeat-mode taps replace the visible text instead of stacking new
	 * toasts.
	 */
	private Toast toast = null;
	boolean cacheServiceBound;
	private boolean cacheServiceBinding;
	/**
	 * Created when this podcast's cache file finishes loading, and cancelled and cleared in
	 * onStop.
	 */
	PodcastCacheRefreshTask cacheLoadTask;
	AudioCacheService audioCacheService;
	private Podcast12524$AudioCacheServiceReceiver audioCacheReceiver;
	private Podcast12524$SetRingtoneReceiver setRingtoneReceiver;
	private Podcast12524$PlaylistManagerReceiver playlistManagerReceiver;
	private boolean retainingInstance;
	boolean reloadPending = false;
	/**
	 * Used to post follow-up work from onPrepareDialog so that it runs after the dialog has been
	 * prepared.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;

	private TextView trackTitleView;
	private String statusText;
	SeekBar seekBar;
	TextView currentTimeView;

	/**
	 * Wraps a PodcastBlinkTask for repeated runs.
	 */
	private RepeatingTask progressHelper = new RepeatingTask(new PodcastBlinkTask(this));
	Runnable progressUpdater = new PodcastProgressTask(this);
	CacheManager playbackListener;

	/**
	 * Callback objects passed to bindService and unbindService. The same instances must be used
	 * for both calls, so they are created once per activity.
	 */
	private ServiceConnection audioServiceConnection = new PodcastServiceConnection3(this);

	private ServiceConnection audioCacheConnection = new PodcastCacheConnection2(this);

	/**
	 * Builds share text for a track. With a title, the text is the title, then whichever of album,
	 * artist and release date exist inside parentheses, separated by commas and in that order,
	 * then a space and the URI; for example, title T and artist A with no album or date give "T
	 * (A) uri". With no title it is just the URI, or empty if that is missing. The result is
	 * always wrapped in the listening_to string resource.
	 */
	private String describeTrack(AudioItem track)
	{
		// Create a description of the track including its title, album, artist,
		// and release date
		String description = "";
		if (track != null)
		{
			String title = track.getTitle();
			if (title != null && title.length() > 0)
			{
				String album = track.getAlbum();
				String artist = track.getArtist();
				String release = track.getDate();
				boolean haveAlbum = (album != null && album.length() > 0);
				boolean haveArtist = (artist != null && artist.length() > 0);
				boolean haveRelease = (release != null && release.length() > 0);

				if (haveAlbum || haveArtist || haveRelease)
				{
					description = title + " (";
					if (haveAlbum)
					{
						description += album;
						if (haveArtist)
							description += ", " + artist;
						// Release text goes through DateParser into milliseconds, then DateUtils
						// formats it as an abbreviated date for the current locale.
						if (haveRelease)
							description += ", "
									+ DateUtils
											.formatDateTime(
													this,
													DateParser.parse(release).getTime(),
													DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_ABBREV_ALL);
					}
					else if (haveArtist)
					{
						description += artist;
						if (haveRelease)
							description += ", "
									+ DateUtils
											.formatDateTime(
													this,
													DateParser.parse(release).getTime(),
													DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_ABBREV_ALL);
					}
					else if (haveRelease)
					{
						description += DateUtils
								.formatDateTime(
										this,
										DateParser.parse(release).getTime(),
										DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_ABBREV_ALL);
					}
					description += ")";
				}
				else
					description = title;
				if (description.length() > 0)
					description += " ";
				description += track.getUri();
			}
			else
			{
				String fileName = track.getUri();
				if (fileName != null && fileName.length() > 0)
					description = track.getUri();
			}
		}
		return getString(R.string.listening_to, description);
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
	 * track is not a live stream, and the device can take the requested type. A toast reports the
	 * first check that fails. Otherwise the item, the playlist folder and the type go to
	 * SetRingtoneService, whose outcome arrives as a broadcast.
	 */
	private void setAsRingtone(int position, int ringtoneType)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem track = null;
				if (playlist.isValidIndex(position))
					track = playlist.getItem(position);
				if (track != null)
				{
					if (track.getSource().isLiveStream())
						Toast.makeText(
								this,
								getString(
										R.string.unable_to_set_live_stream,
										ringtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
					else
					{
						TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
						// Only a device that reports PHONE_TYPE_NONE is refused, and only for the
						// ringtone type; notification and alarm sounds still go through. A null
						// TelephonyManager counts as having telephony.
						boolean noTelephony = telephony != null
								&& telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE;
						if (!noTelephony || ringtoneType != RingtoneManager.TYPE_RINGTONE)
						{
							Intent intent = new Intent(this,
									SetRingtoneService.class);
							intent.putExtra("com.stream.alquran.SetRingtoneService.AUDIO_ITEM", track);
							intent.putExtra(
									"com.stream.alquran.SetRingtoneService.AUDIO_FOLDER",
									playlist.getFolder());
							intent.putExtra("com.stream.alquran.SetRingtoneService.RINGTONE_TYPE",
									ringtoneType);
							startService(intent);
						}
						else
							Toast.makeText(this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
					}
				}
				else
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
		}
		else
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG)
					.show();
	}

	/**
	 * Asks the playlist manager to load the saved JSON playlist, passing maxAgeMillis as its age
	 * limit. onCreate and onRestart pass 86400000 ms, which is 24 hours, and onCreate passes 0
	 * while track info is shown or being fetched. The result returns as a PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent intent = new Intent("com.stream.alquran.Podcast12524.PlaylistManager.action.LOAD", null, this,
				Podcast12524_PlaylistManager.class);
		intent.putExtra("com.stream.alquran.PlaylistManager.extra.FILENAME", "Podcast12524_playlist.json");
		intent.putExtra("com.stream.alquran.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Creates the adapter on the first call and later swaps in the current playlist and cache
	 * service. It then restores the saved scroll position. Because onStop detaches the cache
	 * service from the adapter, a later call here with a bound cache service reattaches it.
	 */
	void populateList(ListView listView)
	{
		if (listView != null)
		{
			// Set list adapter for populating the list
			if (getListAdapter() == null)
				setListAdapter(new PlaylistAdapter(this, playlist,
						audioCacheService,
						R.layout.podcast_list_row_podcast12524));
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null)
				{
					adapter.setPlaylist(playlist);
					if (audioCacheService != null)
						adapter.setStatusSource(audioCacheService);
				}
			}

			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null)
			{
				// Reads what savePlaybackState wrote: the first visible row and that row's pixel
				// top. The defaults 0 and 0 put the list at the top.
				int listIndex = preferences.getInt("listIndex", 0);
				int listTop = preferences.getInt("listTop", 0);
				getListView().setSelectionFromTop(listIndex, listTop);
			}

			// One-shot sync. Playback restarts from track 0 if the service is stopped, or if it is
			// paused on a different playlist; a pause on this same playlist is left alone. The
			// flag is cleared in every case.
			if (needsPlaylistSync && playlist != null && audioService != null)
			{
				boolean playlistIsCurrent = playlist
						.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playlistIsCurrent))
					playTrack(0);
				needsPlaylistSync = false;
			}
		}
	}

	/**
	 * Applies the mode to the service and to the shown playlist, then stores its name under
	 * REPEAT_MODE in the shared SoundBoardActivity preferences. The repeat button in onClick reads
	 * the current mode from there. A null or empty message skips the toast, which is how the
	 * options menu calls it.
	 */
	private void setRepeatMode(RepeatMode mode, String toastMessage)
	{
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.setRepeatMode(mode);
		SharedPreferences preferences = getSharedPreferences(
				"com.stream.alquran.SoundBoardActivity", MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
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
	 * Keeps the text in statusText so that onSaveInstanceState can restore it, then shows it if
	 * the title view can be found. The cached view lookup is dropped by playTrack and onStop.
	 */
	void showTrackTitle(String description)
	{
		statusText = description;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(description);
	}

	/**
	 * Marks the track as current, hands the playlist to the bound service, and sends its play
	 * action with the index. When the cache service holds a non-negative position for the URI,
	 * that position goes along as SEEK_TO so playback resumes there. getListAdapter() is
	 * dereferenced without a check, so the adapter must exist before this is called, and list rows
	 * must match playlist indexes.
	 */
	final void playTrack(int trackIndex)
	{
		if (playlist != null)
			playlist.setCurrentIndex(trackIndex);
		AudioItem currentTrack = (AudioItem) getListAdapter().getItem(trackIndex);
		if (currentTrack != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.refresh();
			audioService.setActive(true);

			Intent intent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
			intent.putExtra("com.stream.alquran.extra.TRACK_INDEX", trackIndex);
			if (audioCacheService != null)
			{
				int startPosition = audioCacheService.getInt(currentTrack.getUri());
				if (startPosition >= 0)
					intent.putExtra("com.stream.alquran.extra.SEEK_TO", startPosition);
			}
			startService(intent);
			// Cleared so that showTrackTitle looks the title view up again.
			trackTitleView = null;
			if (!audioServiceBound)
			{
				audioServiceBinding = true;
				bindService(intent, audioServiceConnection,
						Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Maps the three RingtoneManager types to localized names for messages. Any other value throws
	 * IllegalArgumentException, so callers pass only ringtone, notification or alarm.
	 */
	private String ringtoneTypeName(int ringtoneType)
	{
		String ringtoneTypeName;
		switch (ringtoneType)
		{
		case RingtoneManager.TYPE_RINGTONE:
			ringtoneTypeName = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			ringtoneTypeName = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			ringtoneTypeName = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return ringtoneTypeName;
	}

	/**
	 * Builds a fresh playlist shell with this podcast's fixed name, manual expand mode, the
	 * activity's shuffle mode, repeat off and the episode detail screen, and publishes it as the
	 * manager's current playlist. It then asks the manager service to fill the shell from the four
	 * track resource arrays and save it to the JSON file. The spinner stays up until a
	 * PLAYLIST_EXPANDED broadcast, or an ERROR broadcast with ERROR_EXPANDING, hides it. If the
	 * builder returns null, the existing list is shown as it is.
	 */
	final void expandPlaylist()
	{
		Intent intent = new Intent("com.stream.alquran.Podcast12524.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Podcast12524_PlaylistManager.class);

		PlaylistExpander expander = new PlaylistExpander(this);
		Playlist p = expander.setName("Podcast12524/podcast_playlist_477679_495624_12524").setExpandMode(
				ExpandMode.MANUAL).setShuffleMode(
				getShuffleMode()).setRepeatMode(RepeatMode.OFF).setDetailActivity("com.stream.alquran.Podcast12524_Episode").build();
		if (p != null)
		{
			Podcast12524_PlaylistManager.setCurrentPlaylist(p);
			intent.putExtra("com.stream.alquran.PlaylistManager.extra.FILES_RES_ID",
					R.array.Podcast12524_track_files);
			intent.putExtra("com.stream.alquran.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Podcast12524_track_titles);
			intent.putExtra("com.stream.alquran.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Podcast12524_track_descriptions);
			intent.putExtra("com.stream.alquran.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Podcast12524_track_types);
			intent.putExtra("com.stream.alquran.PlaylistManager.extra.FILENAME", "Podcast12524_playlist.json");
			intent.putExtra("com.stream.alquran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			showRefreshProgress();
		}
		else
		{
			Toast.makeText(this, R.string.unable_to_expand_playlist,
					Toast.LENGTH_LONG).show();
			populateList(getListView());
		}
	}

	/**
	 * Supplies the shuffle mode applied to built, loaded and expanded playlists and read by the
	 * shuffle button.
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

	/**
	 * Records the first visible row and its pixel top, plus the playlist's state name and current
	 * index, in the activity-private preferences that populateList reads. It runs on every onPause
	 * and before a refresh, so the scroll position survives the list being rebuilt.
	 */
	private void savePlaybackState()
	{
		int listIndex = getListView().getFirstVisiblePosition();
		View v = getListView().getChildAt(0);
		// A first row partly scrolled off has a negative top; for example, -40 means 40 px are
		// hidden, and setSelectionFromTop later reproduces that. An empty list stores 0.
		int listTop = (v == null) ? 0 : v.getTop();
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putInt("listIndex", listIndex);
				editor.putInt("listTop", listTop);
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
	 * True when the service is bound and, by isSamePlaylist, holds the list shown. This is decided
	 * whether or not audio is actually playing.
	 */
	final boolean isCurrentPlaylistPlaying()
	{
		boolean audioServiceIsPlayingPlaylist = false;
		if (audioService != null && playlist != null)
			audioServiceIsPlayingPlaylist = playlist
					.isSamePlaylist(audioService.getPlaylist());
		return audioServiceIsPlayingPlaylist;
	}

	/**
	 * Picks share text in three steps. With an active service it uses the now-playing text, unless
	 * that equals the no_track string, followed by the service's current item URI. Otherwise, with
	 * a selected track in the shown playlist, it uses describeTrack. If the text is still empty,
	 * it uses listening_to with the action bar title.
	 */
	private Intent buildShareIntent()
	{
		// Create brief share message indicating the track currently being
		// listened to
		String description = "";
		if (audioService != null && audioService.isActive())
		{
			String nowPlaying = audioService.getNowPlayingText();
			if (nowPlaying != null && nowPlaying.length() > 0
					&& !nowPlaying.equals(getString(R.string.no_track)))
			{
				// Use the now playing text if available
				description = getString(R.string.listening_to, nowPlaying);
			}
			AudioItem currentAudio = audioService.getCurrentItem();
			if (currentAudio != null)
			{
				// Append file name
				if (description.length() > 0)
					description += " ";
				description += currentAudio.getUri();
			}
		}
		else if (playlist != null)
		{
			int trackIndex = playlist.getCurrentIndex();
			if (trackIndex != -1)
			{
				// If nothing is currently playing, but a track is selected, use
				// share text appropriate to that track
				AudioItem selectedTrack = playlist.getCurrentItem();
				description = describeTrack(selectedTrack);
			}
		}
		if (description.length() == 0)
			description = getString(R.string.listening_to,
					ActionBarHelper.getTitle(this, themeId));
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, description);
		return intent;
	}

	/**
	 * If the options menu is not built yet, the request is parked in refreshProgressPending until
	 * onCreateOptionsMenu runs.
	 */
	private void showRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			refreshProgressPending = false;
		}
		else
			refreshProgressPending = true;
	}

	/**
	 * Also clears the pending flag, so a spinner requested before the menu existed does not appear
	 * later.
	 */
	final void hideRefreshProgress()
	{
		if (refreshMenuItem != null)
			refreshMenuItem.setActionView(null);
		refreshProgressPending = false;
	}

	/**
	 * Publishes playlist through the manager's static current-playlist slot and sends SAVE for the
	 * JSON file.
	 */
	final void savePlaylist()
	{
		Intent intent = new Intent("com.stream.alquran.Podcast12524.PlaylistManager.action.SAVE",
				null, this, Podcast12524_PlaylistManager.class);
		intent.putExtra("com.stream.alquran.PlaylistManager.extra.FILENAME", "Podcast12524_playlist.json");
		Podcast12524_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	/**
	 * Binds with the START action and player type 2. The bound and binding flags turn repeat calls
	 * from onStart and the cache receiver into no-ops while a bind is pending or held.
	 * audioService itself is assigned later by the connection callback.
	 */
	final void startAudioService()
	{
		// Bind to AudioService, creating it if not already started
		if (!audioServiceBound && !audioServiceBinding)
		{
			audioServiceBinding = true;
			Intent serviceIntent = new Intent("com.stream.alquran.audio.action.START", null,
					this, AudioService.class);
			serviceIntent.putExtra("com.stream.alquran.extra.PLAYER_TYPE", 2); 
			bindService(serviceIntent, audioServiceConnection,
					Context.BIND_AUTO_CREATE);
		}
	}

	/**
	 * If the service holds a playlist that isSamePlaylist matches to newPlaylist, but that
	 * playlist is not the activity's current one, the current track is carried over. The service
	 * playlist's index is kept if its item still matches the service's current item; otherwise
	 * that item is searched for in newPlaylist, first by identity and then by URI. For example, if
	 * index 3 no longer points at the playing item and that item sits at index 5 of newPlaylist,
	 * index 5 becomes current.
	 */
	void syncServicePlaylist(Playlist newPlaylist)
	{
		// If the audio service is playing the same playlist, carry its current
		// track and repeat mode over to the new playlist and hand it to the
		// service
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				// The receivers assign podcast.playlist = newPlaylist before calling, so on those
				// paths this compares the service's playlist with newPlaylist itself.
				if (!servicePlaylist.sameAs(playlist))
				{
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
						return;
					int trackIndex = servicePlaylist.getCurrentIndex();
					if (trackIndex == -1
							|| !AudioItem.isSame(
									servicePlaylist.getItem(trackIndex),
									audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							trackIndex = newPlaylist.indexOf(currentItem);
							if (trackIndex == -1)
								trackIndex = newPlaylist.indexOfUri(currentItem.getUri());
						}
						else
							trackIndex = -1;
					}
					// An index of -1 or one outside the list leaves newPlaylist's current index
					// unchanged.
					if (newPlaylist.isValidIndex(trackIndex))
						newPlaylist.setCurrentIndex(trackIndex);
				}
				// Repeat mode follows the service whenever the service has a playlist.
				newPlaylist.setRepeatMode(audioService.getRepeatMode());
			}
			audioService.setPlaylist(newPlaylist);
			audioService.refresh();
		}
	}

	/**
	 * True only when the cache service is bound, the URI is non-empty, and the file at the cache's
	 * path for it exists on disk.
	 */
	boolean isDownloaded(String uri)
	{
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getFilePath(uri)).exists();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		ActivityHooks.onBackPressed(this);
		super.onBackPressed();
	}

	/**
	 * Play, pause and stop go to the bound service as intents built with its own action names.
	 * Prev and next go to the service only while it holds this playlist; otherwise they just move
	 * the playlist's current index and redraw the highlight. The repeat box cycles OFF, ONE_TRACK,
	 * ALL_TRACKS and back to OFF, starting from the value stored in preferences.
	 */
	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			int id = v.getId();
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					// The playlist is handed over first so that TRACK_INDEX refers to the list on
					// screen. With no playlist, index 0 is sent.
					audioService.setPlaylist(playlist);
					audioService.refresh();
					Intent intent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					intent.putExtra("com.stream.alquran.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent
							.putExtra(
									"com.stream.alquran.extra.PLAYER_TYPE",
									2);
					startService(intent);
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev)
			{
				if (isCurrentPlaylistPlaying())
				{
					Intent intent = new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.previous();
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
			}
			else if (id == R.id.next)
			{
				if (isCurrentPlaylistPlaying())
				{
					Intent intent = new Intent(audioService.getNextAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					// Advance to next track within the current playlist
					playlist.moveToNext(AdvanceMode.MANUAL);

					// Update the list so that whatever is the current track in
					// the playist is highlighted
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
			}
			else if (id == R.id.indicator_shuffle_box)
			{
				String toastMessage = null;
				ShuffleMode shuffleMode = getShuffleMode();
				ShuffleMode newShuffleMode = null;
				if (shuffleMode == ShuffleMode.SEQUENTIAL)
				{
					newShuffleMode = ShuffleMode.SHUFFLE;
					toastMessage = getString(R.string.audio_shuffle_is_on);
				}
				else
				{
					newShuffleMode = ShuffleMode.SEQUENTIAL;
					toastMessage = getString(R.string.audio_shuffle_is_off);
				}
			}
			else if (id == R.id.indicator_repeat_box)
			{
				// A missing preference reads as OFF. A stored name that is not a RepeatMode
				// constant makes valueOf throw.
				RepeatMode repeatMode = RepeatMode.valueOf(getSharedPreferences(
						"com.stream.alquran.SoundBoardActivity", MODE_PRIVATE).getString(
						"REPEAT_MODE", RepeatMode.OFF.name()));
				switch (repeatMode)
				{
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Each item's id carries the list row position, and its group id carries the action, matching
	 * the numbers used in onCreateContextMenu. listOffset turns the row into a playlist index.
	 * Unknown groups, and an item id of -1, fall through to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item)
	{
		boolean handled = false;
		int position = item.getItemId();
		if (position != -1)
		{
			handled = true;
			position += listOffset;
			switch (item.getGroupId())
			{
			case 1: // Set as ringtone
				if (ringtoneEnabled)
					setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2: // Set as notification sound
				if (notificationSoundEnabled)
					setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3: // Set as alarm sound
				if (alarmSoundEnabled)
					setAsRingtone(position, RingtoneManager.TYPE_ALARM);
				break;
			case 4: // Share
				if (shareEnabled)
				{
					Intent shareIntent = null;
					if (playlist != null)
					{
						AudioItem track = playlist.getItem(position);
						if (track != null)
						{
							// Create brief share message indicating the
							// selected track
							String description = describeTrack(track);
							if (description.length() == 0)
								description = getString(R.string.listening_to,
										ActionBarHelper.getTitle(this,
												themeId));
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, description);
						}
						else
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					if (shareIntent != null)
						startActivity(shareIntent);
				}
				break;
			// Stores the item and shows dialog 3. Its onPrepareDialog starts the metadata load for
			// trackInfoItem.
			case 6: // Get info
				if (playlist != null)
				{
					AudioItem track = playlist.getItem(position);
					if (track != null)
					{
						track.getSource().isLiveStream();
						trackInfoItem = track;
						showDialog(3);
					}
				}
				break;
			// Only remote items that are not live streams are downloaded. The third argument to
			// download is true here and false in case 12, matching the AUTOPLAY extra of the
			// intent used when the cache service is not bound.
			case 11: // Download and stream
				if (playlist != null)
				{
					AudioItem track = playlist.getItem(position);
					if (track != null && track.isRemote()
							&& !track.getSource().isLiveStream())
					{
						if (audioCacheService != null)
							audioCacheService.download(track.getUri(), false, true);
						else
						{
							// When the cache service is unbound it is started with a DOWNLOAD
							// intent. Its later DOWNLOADED broadcast drives autoplay in the cache
							// receiver.
							Intent intent = new Intent(
									"com.stream.alquran.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.stream.alquran.extra.FROM_URI",
									track.getUri());
							intent.putExtra(
									"com.stream.alquran.extra.AUTOPLAY", true);
							startService(intent);
						}
					}
				}
				break;
			case 12: // Download
				if (playlist != null)
				{
					AudioItem track = playlist.getItem(position);
					if (track != null && track.isRemote()
							&& !track.getSource().isLiveStream())
					{
						if (audioCacheService != null)
							audioCacheService.download(track.getUri(), false, false);
						else
						{
							Intent intent = new Intent(
									"com.stream.alquran.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.stream.alquran.extra.FROM_URI",
									track.getUri());
							intent.putExtra(
									"com.stream.alquran.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			case 13: // Cancel download
				if (playlist != null && audioCacheService != null)
				{
					AudioItem track = playlist.getItem(position);
					if (track != null)
						audioCacheService.cancelDownload(track.getUri());
				}
				break;
			case 14: // Stream
				playTrack(position);
				break;
			case 15: // Play
				playTrack(position);
				break;
			case 16: // Pause
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position))
				{
					audioService.refresh();
					audioService.setActive(true);
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case 17: // Stop
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position))
				{
					audioService.refresh();
					audioService.setActive(true);
					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				break;
			// For the track that is playing, the service seeks to 0. In every case with a bound
			// cache, the remembered position is set to 0, so the next playTrack sends SEEK_TO 0.
			// The list is redrawn only if something was changed.
			case 18: // Rewind or Restart
			{
				boolean handled2 = false;
				if (audioService != null && playlist != null)
				{
					if (playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position))
					{
						audioService.refresh();
						audioService.setActive(true);
						audioService.seekTo(0);
						if (audioCacheService != null)
							audioCacheService.putInt(playlist.getUri(position), 0);
						handled2 = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.putInt(playlist.getUri(position), 0);
						handled2 = true;
					}
					if (handled2)
					{
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			}
			// The cache service's DELETED broadcast then shows a toast through the cache receiver,
			// if the track is in the shown playlist.
			case 19: // Delete download
				if (playlist != null)
				{
					AudioItem track = playlist.getItem(position);
					if (track != null)
					{
						if (audioCacheService != null)
							audioCacheService.deleteFile(track.getUri());
						else
						{
							Intent intent = new Intent(
									"com.stream.alquran.AudioCache.action.DELETE", null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.stream.alquran.extra.FROM_URI",
									track.getUri());
							startService(intent);
						}
					}
				}
				break;
			default:
				handled = super.onContextItemSelected(item);
			}
		}
		else
			handled = super.onContextItemSelected(item);
		return handled;
	}

	/**
	 * Sets up the layout, theme, action bar and context menu, and restores track-info and refresh
	 * state from the bundle. It then picks how the playlist arrives. If the manager is already
	 * loading, only the refresh flags and spinner are set and the result comes by broadcast. If
	 * the track resources are expandable, a background load is requested. Otherwise the playlist
	 * is built synchronously from the resources and shown at once.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.audio_list);

		if (themeId == -1)
			themeId = ActionBarHelper.getThemeId(this);

		// Set up action bar
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			ActionBarHelper.setupActionBar(actionBar, false,
					actionBarHelper.shouldUseHomeAsUp(this, "list"));
			ActionBarHelper.applyTheme(this, actionBar, themeId);
		}

		// Register context menu
		ListView listView = getListView();
		// Long-pressing a row now calls onCreateContextMenu.
		registerForContextMenu(listView);

		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null)
			ImageLoader.loadImage(backgroundImage,
					getResources(), R.drawable.podcast12524_background_image);

		View frosting = findViewById(R.id.background_frosting);
		if (frosting != null)
			frosting.setBackgroundColor(0x7f333333);

		boolean gettingTrackInfo;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState
					.getBoolean("ShowingTrackInfo");
			trackInfoItem = savedInstanceState
					.getParcelable("GettingTrackInfo");
			// Either a pending info fetch or an open info dialog counts as getting info. In that
			// case the saved playlist is loaded with a max age of 0 instead of one day.
			gettingTrackInfo = trackInfoItem != null ? true : showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState
					.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				showTrackTitle(statusText);
			refreshProgressPending = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}
		else
			gettingTrackInfo = false;
		// Set to false here, so this start never forces playback from populateList.
		needsPlaylistSync = false;

		// Load the existing playlist, then expand the list of tracks
		if (!Podcast12524_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Podcast12524_track_types,
					R.array.Podcast12524_track_files);
			if (playlistExpandable)
			{
				// Playlist can be refreshed from the menu
				needRefreshAction = true;

				// Load playlist in background
				loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L
						: 0L);
			}
			else
			{
				// Playlist is not expandable, so build it from the bundled
				// resources
				PlaylistExpander expander = new PlaylistExpander(this);
				playlist = expander.setName("Podcast12524/podcast_playlist_477679_495624_12524")
						.setTracks(this, R.array.Podcast12524_track_files,
								R.array.Podcast12524_track_titles,
								R.array.Podcast12524_track_descriptions,
								R.array.Podcast12524_track_types).setExpandMode(
								ExpandMode.MANUAL).setShuffleMode(getShuffleMode()).setRepeatMode(
								RepeatMode.OFF).setDetailActivity("com.stream.alquran.Podcast12524_Episode").build();

				populateList(listView);
			}
		}
		else
		{
			// With a saved bundle, the refresh flags were already restored above, so only a fresh
			// start computes them.
			if (savedInstanceState == null)
			{
				needRefreshAction = Playlist.isExpandable(this,
						R.array.Podcast12524_track_types,
						R.array.Podcast12524_track_files);
				playlistExpandable = needRefreshAction;
			}
			if (Podcast12524_PlaylistManager.isExpanding(this))
				showRefreshProgress();
		}
		
		// The hardware volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		ActivityHooks.onCreate(this,
				(LinearLayout) findViewById(R.id.contentLayout));
		ThemeHelper.apply(this);
		
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay(); 
		if (display != null)
			displayRotation = display.getRotation();
	}

	/**
	 * Builds the long-press menu for a row. Group ids name the action (4 share, 6 info, 11 to 19
	 * download and playback), and each item id is the raw row position, which
	 * onContextItemSelected offsets. Cache-dependent items appear only while the cache service is
	 * bound. Remote tracks that are not cached get download, cancel, stream and transport items by
	 * cache state. Other tracks get play, pause and stop by playback state, plus delete when the
	 * track is cached.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// The offset is applied only for this lookup. Items still store info.position, so the
		// offset is applied once more, in onContextItemSelected.
		int index = info.position + listOffset;
		AudioItem track;

		if (playlist != null && playlist.isValidIndex(index))
		{
			track = playlist.getItem(index);
			if (track != null)
				menu.setHeaderTitle(track.getTitle());
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			if (audioCacheService != null)
			{
				// Offer download and streaming options for remote files that
				// are not cached
				if (track != null && track.isRemote()
						&& !track.isLocal()
						&& !audioCacheService.isLoaded(track.getUri()))
				{
					if (showDownloadActions)
					{
						String uri = track.getUri();
						boolean canDownload = false;
						if (audioCacheService != null)
						{
							// Download is offered unless the item is queued, downloading,
							// downloaded or playing. Download-and-play is also hidden while the
							// item is streaming.
							CacheState status = audioCacheService.loadItem(uri);
							if (status == CacheState.QUEUED
									|| status == CacheState.DOWNLOADING
									|| status == CacheState.DOWNLOADED
									|| status == CacheState.PLAYING)
								canDownload = false;
							else
								canDownload = true;
						}
						if (canDownload)
						{
							if (audioCacheService
									.loadItem(track.getUri()) != CacheState.STREAMING)
								menu
										.add(
												11,
												info.position,
												0,
												R.string.audio_context_menu_download_and_play);
							menu.add(12, info.position, 0,
									R.string.audio_context_menu_download);
						}
					}

					// Add cancel download option if file is currently being
					// downloaded
					String uri = track.getUri();
					boolean isDownloading = audioCacheService != null
							&& audioCacheService
									.loadItem(uri) == CacheState.DOWNLOADING;
					if (isDownloading)
					{
						menu.add(13, info.position, 0,
								R.string.audio_context_menu_cancel_download);
					}

					uri = track.getUri();
					boolean canStream = false;
					if (audioCacheService != null)
					{
						CacheState status = audioCacheService.loadItem(uri);
						// Stream is offered unless the item is already streaming, downloading,
						// downloaded or playing.
						if (status == CacheState.STREAMING
								|| status == CacheState.DOWNLOADING
								|| status == CacheState.DOWNLOADED
								|| status == CacheState.PLAYING)
							canStream = false;
						else
							canStream = true;
					}
					if (canStream)
						menu.add(14, info.position, 0,
								R.string.audio_context_menu_stream);

					// Whether this item is the current track in the current
					// playlist
					boolean isCurrentTrack = audioService != null
							&& playlist.isSamePlaylist(audioService
									.getPlaylist()) && playlist.isCurrentIndex(index);
					if (isCurrentTrack && audioService.isPlaying())
					{
						// Add option to pause audio playback
						menu.add(16, info.position, 0,
								R.string.audio_context_menu_pause);
					}
					// For the current track, rewind depends on the live service position. For any
					// other track it depends on the position the cache remembers, so 0 means there
					// is nothing to rewind.
					if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused()))
					{
						// Add option to stop audio playback
						menu.add(17, info.position, 0,
								R.string.audio_context_menu_stop);
						
						// Add option to rewind audio playback to beginning of track
						if (audioService != null && audioService.getPosition() > 0)
							menu.add(18, info.position, 0,
									R.string.audio_context_menu_rewind);
					}
					else if (audioCacheService.getInt(track
							.getUri()) > 0)
					{
						// Add option to rewind audio playback to last known nonzero position
						menu.add(18, info.position, 0,
								R.string.audio_context_menu_rewind);
					}
				}
				else
				{
					// Whether this item is the current track in the current
					// playlist
					boolean isCurrentTrack = audioService != null
							&& playlist.isSamePlaylist(audioService
									.getPlaylist()) && playlist.isCurrentIndex(index);
					PlaybackState playbackState = playlist
							.getState();
					// Play is offered for other tracks, and for this one unless the playlist state
					// is Playing.
					if (!isCurrentTrack || playbackState != PlaybackState.Playing)
					{
						// Add option to play the item
						menu.add(15, info.position, 0,
								R.string.audio_context_menu_play);
					}
					if (isCurrentTrack)
					{
						if (playbackState == PlaybackState.Playing
								|| playbackState == PlaybackState.Preparing)
						{
							// Add option to pause audio playback
							menu.add(16, info.position, 0,
									R.string.audio_context_menu_pause);
						}
						// Stop is offered for every state except Stopped, including Paused and
						// Preparing.
						if (playbackState != PlaybackState.Stopped)
						{
							// Add option to stop audio playback
							menu.add(17, info.position, 0,
									R.string.audio_context_menu_stop);
						}
						if (audioService != null && audioService.getPosition() > 0)
						{
							// Add option to rewind audio playback to beginning
							// of track
							menu.add(18, info.position, 0,
									R.string.audio_context_menu_rewind);
						}
					}
					else if (audioCacheService.getInt(track.getUri()) > 0)
					{
						// Add option to rewind audio playback to last known nonzero position
						menu.add(18, info.position, 0,
								R.string.audio_context_menu_rewind);
					}
					
					// Add delete option if item is downloaded
					if (track != null
							&& audioCacheService.isLoaded(track.getUri()))
					{
						menu.add(19, info.position, 0,
								R.string.audio_context_menu_delete);
					}
				}

			}
			// Share and Get info are added for any valid row, whether or not the cache service is
			// bound.
			if (shareEnabled)
				menu.add(4, info.position, 0,
						R.string.audio_context_menu_share);
			menu.add(6, info.position, 0, R.string.audio_context_menu_get_track_info);
		}
	}

	/**
	 * Dialog ids are 0 for about, 2 for the track info view and 3 for an indeterminate progress
	 * dialog while metadata loads. The inflated info view is kept in trackInfoView so that
	 * onPrepareDialog can fill it and onSaveInstanceState can read its scroll offset.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		AlertDialog.Builder builder;
		switch (id)
		{
		case 0: // About
			dialog = AboutDialog.createAboutDialog(this);
			break;
		case 2: // Track info
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.track_info_dialog_title);
			builder.setView(trackInfoView);
			builder.setPositiveButton(android.R.string.ok,
					new PodcastDialogClickListener2(this));
			builder.setOnCancelListener(new PodcastCancelListener2(this));
			dialog = builder.create();
			break;
		case 3: // Getting track info
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog
					.setOnCancelListener(new PodcastTaskCancelListener(this));
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * The share item is removed unless shareMenuEnabled is set, and its provider gets a share
	 * intent built at menu creation. The refresh item is kept only for expandable playlists; its
	 * MenuItem is cached so refresh progress can swap in a progress action view, and a spinner
	 * requested earlier is shown now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		if (shareMenuEnabled)
		{
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null)
			{
				ShareActionProvider shareActionProvider = (ShareActionProvider) shareMenuItem
						.getActionProvider();
				if (shareActionProvider != null)
				{
					shareActionProvider
							.setShareHistoryFileName("share_history.xml");
					shareActionProvider
							.setShareIntent(buildShareIntent());
				}
			}
		}
		else
			menu.removeItem(R.id.share);
		ActionBarHelper.addCommonItems(inflater, menu, true);
		if (needRefreshAction)
		{
			// Determine menu item that refreshes playlist
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshProgressPending)
				showRefreshProgress();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Cancels any running metadata load and drops the references to the service, the pending info
	 * item and the background drawables. Unbinding and receiver removal happen earlier, in onStop.
	 */
	@Override
	protected void onDestroy()
	{
		ActivityHooks.onDestroy(this);
		super.onDestroy();
		AudioService audioService = this.audioService;
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		this.audioService = null;
		if (backgroundImage != null)
		{
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	/**
	 * Opens the episode screen at the tapped playlist index and passes the playlist through the
	 * manager's static slot. FLAG_ACTIVITY_CLEAR_TOP closes any activities above an episode screen
	 * already in the task and delivers the intent to it.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		// Open the episode screen for the selected track
		int trackIndex = position + listOffset;
		if (trackIndex >= 0)
		{
			Intent intent = new Intent(this, Podcast12524_Episode.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("TRACK_INDEX", trackIndex);
			Podcast12524_PlaylistManager.setCurrentPlaylist(playlist);
			ActivityHooks.launch(this,
					new ActivityStarter(this, intent));
		}
		super.onListItemClick(l, v, position, id);
	}

	/**
	 * Refresh saves the scroll position first, because expansion repopulates the list. Go to
	 * current track opens the episode screen only when the service holds this playlist and an
	 * index is selected; otherwise a toast is shown. Items left unhandled go to ActionBarHelper,
	 * then to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch (item.getItemId())
		{
		case R.id.stop:
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		case R.id.preferences:
			startActivity(new Intent(this, PodcastPreferences.class));
			handled = true;
			break;
		case R.id.refresh:
			// Expand playlist in background
			savePlaybackState();
			expandPlaylist();
			handled = true;
			break;
		case R.id.share:
			startActivity(buildShareIntent());
			handled = true;
			break;
		case R.id.shuffle_mode_on:
			ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
			break;
		case R.id.shuffle_mode_off:
			shuffleMode = ShuffleMode.SEQUENTIAL;
			break;
		case R.id.repeat_mode_off:
			if (playlist != null)
			{
				// Disable repeat mode
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				// Enable single track repeat mode
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null)
			{
				// Enable all tracks repeat mode
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.goto_current_track:
			int trackIndex;
			boolean isCurrentPlaylist;
			if (playlist != null && audioService != null)
			{
				isCurrentPlaylist = playlist
						.isSamePlaylist(audioService.getPlaylist());
				trackIndex = playlist.getCurrentIndex();
			}
			else
			{
				isCurrentPlaylist = false;
				trackIndex = -1;
			}
			if (isCurrentPlaylist && trackIndex != -1)
			{
				Intent intent = new Intent(this, Podcast12524_Episode.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("TRACK_INDEX", trackIndex);
				Podcast12524_PlaylistManager.setCurrentPlaylist(playlist);
				startActivity(intent);
			}
			else
				Toast.makeText(this, R.string.no_current_track,
						Toast.LENGTH_LONG).show();
			handled = true;
			break;
		default:
			break;
		}
		handled = handled || ActionBarHelper.handleMenuItem(this, item)
				|| super.onOptionsItemSelected(item);
		return handled;
	}

	@Override
	protected void onPause()
	{
		ActivityHooks.onPause(this);
		super.onPause();
		// Scroll and playback state are saved on every pause, so populateList can restore them
		// later.
		savePlaybackState();
		retainingInstance = false;
	}

	/**
	 * For dialog 2, each metadata field shows or hides its heading, divider line and value
	 * together: a null or empty value hides all three, and any other value fills the text and
	 * shows them. A missing title shows a placeholder instead. For dialog 3, the loader for
	 * trackInfoItem starts: a live stream runs ProgressTask on its URI, an asset opens its file
	 * descriptor under the playlist folder, and any other file runs MetadataLoader on its URI.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == 2)
		{
			if (showingTrackInfo)
			{
				if (trackInfoView != null)
				{
					TextView titleTextView = (TextView) trackInfoView
							.findViewById(R.id.title_text);
					if (titleTextView != null)
					{
						if (trackInfoTitle == null || trackInfoTitle.length() == 0)
							titleTextView.setText(getString(R.string.track_has_no_title));
						else
							titleTextView.setText(trackInfoTitle);
					}
					
					View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
					View artistLineView = trackInfoView.findViewById(R.id.artist_line);
					TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist == null || trackInfoArtist.length() == 0)
					{
						if (artistHeadingView != null)
							artistHeadingView.setVisibility(View.GONE);
						if (artistLineView != null)
							artistLineView.setVisibility(View.GONE);
						if (artistTextView != null)
							artistTextView.setVisibility(View.GONE);
					}
					else
					{
						if (artistHeadingView != null)
							artistHeadingView.setVisibility(View.VISIBLE);
						if (artistLineView != null)
							artistLineView.setVisibility(View.VISIBLE);
						if (artistTextView != null)
						{
							artistTextView.setText(trackInfoArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					}
					
					View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
					View albumLineView = trackInfoView.findViewById(R.id.album_line);
					TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);					
					if (trackInfoAlbum == null || trackInfoAlbum.length() == 0)
					{
						if (albumHeadingView != null)
							albumHeadingView.setVisibility(View.GONE);
						if (albumLineView != null)
							albumLineView.setVisibility(View.GONE);
						if (albumTextView != null)
							albumTextView.setVisibility(View.GONE);
					}
					else
					{
						if (albumHeadingView != null)
							albumHeadingView.setVisibility(View.VISIBLE);
						if (albumLineView != null)
							albumLineView.setVisibility(View.VISIBLE);
						if (albumTextView != null)
						{
							albumTextView.setText(trackInfoAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					}
					
					View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
					View yearLineView = trackInfoView.findViewById(R.id.year_line);
					TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);					
					if (trackInfoYear == null || trackInfoYear.length() == 0)
					{
						if (yearHeadingView != null)
							yearHeadingView.setVisibility(View.GONE);
						if (yearLineView != null)
							yearLineView.setVisibility(View.GONE);
						if (yearTextView != null)
							yearTextView.setVisibility(View.GONE);
					}
					else
					{
						if (yearHeadingView != null)
							yearHeadingView.setVisibility(View.VISIBLE);
						if (yearLineView != null)
							yearLineView.setVisibility(View.VISIBLE);
						if (yearTextView != null)
						{
							yearTextView.setText(trackInfoYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					}
					
					View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);					
					if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0)
					{
						if (shoutcastHeadingView != null)
							shoutcastHeadingView.setVisibility(View.GONE);
						if (shoutcastLineView != null)
							shoutcastLineView.setVisibility(View.GONE);
						if (shoutcastTextView != null)
							shoutcastTextView.setVisibility(View.GONE);
					}
					else
					{
						if (shoutcastHeadingView != null)
							shoutcastHeadingView.setVisibility(View.VISIBLE);
						if (shoutcastLineView != null)
							shoutcastLineView.setVisibility(View.VISIBLE);
						if (shoutcastTextView != null)
						{
							shoutcastTextView.setText(trackInfoShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					}
					
					View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);					
					if (trackInfoDescription == null || trackInfoDescription.length() == 0)
					{
						if (descriptionHeadingView != null)
							descriptionHeadingView.setVisibility(View.GONE);
						if (descriptionLineView != null)
							descriptionLineView.setVisibility(View.GONE);
						if (descriptionTextView != null)
							descriptionTextView.setVisibility(View.GONE);
					}
					else
					{
						if (descriptionHeadingView != null)
							descriptionHeadingView.setVisibility(View.VISIBLE);
						if (descriptionLineView != null)
							descriptionLineView.setVisibility(View.VISIBLE);
						if (descriptionTextView != null)
						{
							descriptionTextView.setText(trackInfoDescription);
							descriptionTextView.setVisibility(View.VISIBLE);
							ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
								scrollView.post(new PodcastScrollTask(this, scrollView));
						}
					}
				}
			}
		}
		else if (id == 3)
		{
			final AudioItem track = trackInfoItem;
			if (track != null)
			{
				if (track.getSource().isLiveStream())
				{
					// Item is a stream, not a file
					trackInfoItem = track;
					PodcastMetadataCallback callback = new PodcastMetadataCallback(this, track);
					ProgressTask streamTask = new ProgressTask(callback);
					trackInfoTask = streamTask;
					streamTask.execute(track.getUri());
				}
				else
				{
					// Item is a file, not a stream
					trackInfoItem = track;
					PodcastTrackInfoCallback callback = new PodcastTrackInfoCallback(this, track);
					if (track.isAsset())
					{
						MetadataLoadTask assetTask = new MetadataLoadTask(
								callback);
						trackInfoTask = assetTask;
						AssetFileDescriptor afd;
						String url;
						try
						{																	
							url = track.getUri();
			    			String audioFolder = playlist != null ? playlist.getFolder() : null;
			    			// The asset path is folder/name when the playlist has a folder; for
			    			// example, folder "audio" and name "a.mp3" give "audio/a.mp3".
			    			if (audioFolder != null && !"".equals(audioFolder))
			                	url = audioFolder + "/" + url;
							afd = getAssets().openFd(url);
							assetTask.execute(afd);
						}
						catch (IOException e)
						{
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null)
								handler.post(new PodcastLoadFailedTask(this, track));
						}
					}
					else
					{
						MetadataLoader fileTask = new MetadataLoader(
								callback);
						trackInfoTask = fileTask;
						fileTask.execute(track.getUri());
					}
				}
			}
			else
			{
				// With no item to describe, an error task is posted.
				if (handler != null)
					handler.post(new PodcastTrackErrorTask(this));
			}
		}
	}

	/**
	 * Go to current track is visible only when the service holds this playlist and it has a
	 * current index. The playlist receiver calls invalidateOptionsMenu after each load so this
	 * check runs again.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		boolean currentPlaylist;
		MenuItem gotoCurrentTrackMenuItem = menu.findItem(R.id.goto_current_track);
		if (gotoCurrentTrackMenuItem != null)
		{
			if (playlist != null && audioService != null)
			{
				currentPlaylist = playlist
						.isSamePlaylist(audioService.getPlaylist());
				int currentTrackIndex = playlist.getCurrentIndex();
				gotoCurrentTrackMenuItem.setVisible(currentPlaylist && currentTrackIndex != -1);
			}
			else
				gotoCurrentTrackMenuItem.setVisible(false);
		}
		
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * For expandable playlists, rereads the manager's stored status. EXPANDED reruns the
	 * expansion, SAVED reloads the file with the one-day limit, and any other status leaves the
	 * list as it is.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			ActivityHooks.onRestart();
			PlaylistStatus status = Podcast12524_PlaylistManager
					.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				// Load list from internal storage
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		// Applied in onResume rather than here.
		savedListState = savedInstanceState.getParcelable("listState");
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		if (savedListState != null)
		{
			getListView().onRestoreInstanceState(savedListState);
			savedListState = null;
		}
		ActivityHooks.onResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Also kept in the field, so the next onResume reapplies it even when the activity is not
		// recreated.
		savedListState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", savedListState);
		if (trackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The dialog scroll offset is written only while the info dialog is showing and its view
		// exists.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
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
		outState.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Each start binds the audio and cache services unless they are bound or binding, and
	 * registers any of the four receivers that is not registered. onStop undoes each of these, so
	 * the receivers run only between onStart and onStop.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		ActivityHooks.onStart(this);

		ActionBarHelper.updateActionBar(getSupportActionBar(), themeId);

		playbackSource = PodcastPreferences
				.getPlayMode(this);
		startAudioService();

		// Start AudioCacheService if not already started, and bind to it
		if (!cacheServiceBound && !cacheServiceBinding)
		{
			cacheServiceBinding = true;
			Intent intent = new Intent(
					"com.stream.alquran.AudioCache.action.START", null,
					this, AudioCacheService.class);
			bindService(intent, audioCacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Set up listeners so that the services can notify activity when
		// state changes
		if (audioCacheReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
					"com.stream.alquran.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.stream.alquran.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.stream.alquran.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.stream.alquran.AudioCache.broadcast.DELETED");
			filter.addAction("com.stream.alquran.AudioCache.broadcast.LOADED");
			filter.addAction("com.stream.alquran.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.stream.alquran.AudioCache.broadcast.ERROR");
			// Adding CATEGORY_DEFAULT lets broadcasts that carry that category still match.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new Podcast12524$AudioCacheServiceReceiver(this);
			if (audioCacheReceiver != null)
				registerReceiver(audioCacheReceiver, filter);
		}

		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
					"com.stream.alquran.broadcast.STATE_CHANGED");
			filter.addAction("com.stream.alquran.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.stream.alquran.broadcast.POSITION_CHANGED");
			filter.addAction("com.stream.alquran.broadcast.TRACK_CHANGED");
			filter.addAction("com.stream.alquran.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Podcast12524$AudioServiceReceiver(this);
			if (audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, filter);
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
					"com.stream.alquran.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.stream.alquran.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new Podcast12524$SetRingtoneReceiver(this);
			if (setRingtoneReceiver != null)
				registerReceiver(setRingtoneReceiver, filter);
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.stream.alquran.Podcast12524.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.stream.alquran.Podcast12524.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.stream.alquran.Podcast12524.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.stream.alquran.Podcast12524.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.stream.alquran.Podcast12524.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Podcast12524$PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null)
				registerReceiver(playlistManagerReceiver, filter);
		}
	}

	/**
	 * Saves an expandable playlist unless a save is already running, cancels the cache refresh
	 * task, and unbinds both services. It also detaches the cache from the adapter and unregisters
	 * all four receivers, resetting every flag and field so the next onStart rebinds and
	 * re-registers. Cached views are dropped and the spinner is hidden.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if (playlistExpandable && !Podcast12524_PlaylistManager.isSaving(this))
		{
			// Playlist can be expanded remotely, so save it
			savePlaylist();
		}

		if (cacheLoadTask != null)
		{
			cacheLoadTask.cancel(true);
			cacheLoadTask = null;
		}

		if (audioServiceBound)
		{
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceBinding = false;
		}

		PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
		// The adapter stops querying the cache service before that service is unbound just below.
		if (adapter != null)
			adapter.setStatusSource(null);

		if (cacheServiceBound)
		{
			unbindService(audioCacheConnection);
			cacheServiceBound = false;
			cacheServiceBinding = false;
		}

		if (audioCacheReceiver != null)
		{
			unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}

		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;

		hideRefreshProgress();

		ActivityHooks.onStop(this);
	}

	@Override
	protected void onUserLeaveHint()
	{
		AudioService audioService = this.audioService;
	}
}
