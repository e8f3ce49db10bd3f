/*
 * Shows one track of the shared Podcast12527 playlist and lets the user play, pause, stream,
 * download, rewind, stop or delete it. onStart fetches the playlist from
 * Podcast12527_PlaylistManager and picks the track from saved state or the TRACK_INDEX extra. It
 * then binds AudioService and AudioCacheService and registers three broadcast receivers; onStop
 * saves the cache file, unbinds and unregisters them. showTrack fills the views for currentTrack,
 * and helpers such as updateSeekBar, updateMenuItems and setStatus refresh the screen from the
 * bound services, which stay null until their connections deliver them. Commands go to the
 * services as direct calls on the bound object or, while it is unbound, as startService intents
 * carrying action strings.
 */
package com.stream.alquran;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.util.Date;

/**
 * Activity that displays an episode.
 */
public class Podcast12527_Episode extends SherlockActivity
{
	/** Current playlist */
	Playlist playlist;
	
	/**
	 * Static, so one value is shared by every instance; when false, onPrepareOptionsMenu hides the
	 * download, cancel and delete items and onCreateContextMenu leaves out both download commands.
	 */
	private static boolean downloadEnabled = true;
	
	/**
	 * Shared across instances; onCreate asks it, with the key "list", whether the action bar home
	 * button should act as up navigation.
	 */
	private static HomeAsUpHelper actionBarHelper = new HomeAsUpHelper();
	
	/**
	 * -1 means the section index has not been looked up yet; onCreate resolves it once, and any
	 * negative result makes the action bar show the app name instead.
	 */
	int titleId = -1;
	
	/**
	 * Both service references are null until the matching connection delivers a binding and again
	 * after onStop clears them, so code here checks them before calling into the services.
	 */
	AudioService audioService;
	AudioCacheService audioCache;
	
	/**
	 * Views are looked up on first use and cached; onStop clears statusText and seekBar so the
	 * next lookup finds them again.
	 */
	TextView timeCurrent;
	private TextView timeTotal;
	private TextView statusText;
	SeekBar seekBar;
	ProgressBar downloadProgress;
	private ImageView backgroundImage;
	
	/**
	 * "bound" means a connection is live and "binding" means bindService was called but may not
	 * have completed; onStart binds only when both are false, which stops a second bind while one
	 * is pending.
	 */
	boolean audioBound;
	boolean cacheBound;
	
	private boolean audioBinding;
	private boolean cacheBinding;
	
	// Menu items
	private MenuItem gotoCurrentItem;
	/**
	 * These references are filled in onCreateOptionsMenu and stay null until the options menu
	 * exists, which is why each updater checks them before changing visibility.
	 */
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
		
	/** Index of current track */
	int currentTrack = -1;
	
	/**
	 * While false, onCreateOptionsMenu removes the share item and never builds a share intent.
	 */
	private boolean showShareAction = false;
	
	/**
	 * Each receiver is non-null only while registered, from onStart until onStop; the null check
	 * in onStart keeps a receiver from being registered twice.
	 */
	private Podcast12527_Episode$AudioServiceReceiver audioServiceReceiver;
	private Podcast12527_Episode$FileDownloaderReceiver fileDownloaderReceiver;
	private Podcast12527_Episode$AudioCacheServiceReceiver cacheServiceReceiver;
	
	/**
	 * Defaults to streaming until onStart reads the preference; context command 15 plays with this
	 * mode, while command 14 forces streaming.
	 */
	PlayMode playMode = PlayMode.STREAM;
	
	boolean mediaPlaying;
	
	/**
	 * Created on the thread that constructs the activity, so it posts to that thread's looper.
	 */
	final Handler handler = new Handler();
	
	/**
	 * updatePlayPauseButtons swaps which of these two listeners the whole buttons area uses, so a
	 * tap on the area pauses while playing and plays otherwise.
	 */
	private PlayClickListener3 playClickListener = new PlayClickListener3(this, (byte) 0);
	private PauseClickListener3 pauseClickListener = new PauseClickListener3(this, (byte) 0);
	
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	
	/**
	 * The same connection instances must be passed to unbindService in onStop that were passed to
	 * bindService in onStart and startAudioService.
	 */
	private ServiceConnection audioConnection = new AudioServiceConnection3(this);
	private ServiceConnection cacheConnection = new CacheServiceConnection8(this);
	
	/**
	 * hideLoading starts this repeating task and showLoading and onDestroy stop it; the Javadoc on
	 * those methods describes it as the blink of the elapsed time while paused.
	 */
	private RepeatingTask loadingIndicator = new RepeatingTask(new LoadingIndicatorListener(this));
	
	/**
	 * Posted on the seek bar with a one-second delay by updateSeekBar while audio plays, and
	 * removed in onDestroy.
	 */
	Runnable seekUpdater = new SeekBarUpdater(this);
	
	/**
	 * Looks the seek bar up only when the cached field is null; callers test the result and then
	 * use the field directly.
	 */
	final SeekBar getSeekBar()
	{
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		
		return seekBar;
	}
	
	/**
	 * Retrieves the cache status of an item, or returns the default value 
	 * @param uri Item URI
	 * @param defaultValue Value used when the item has no cache state
	 * @return The cache state of the item
	 */
	final CacheState getCacheStatusOr(String uri, CacheState defaultValue)
	{
		// NONE is treated as "no information", so a missing cache and a NONE result both yield
		// defaultValue. Example: default PLAYING with the cache reporting NONE gives PLAYING,
		// while a cache reporting DOWNLOADING gives DOWNLOADING.
		CacheState state = CacheState.NONE;
		
		if (audioCache != null)
			state = audioCache.loadItem(uri);
		
		return state == CacheState.NONE ? defaultValue : state;
	}
	
	/**
	 * Fills every episode view for one playlist index and then syncs status, progress, menus and
	 * buttons with the services; an unknown index or missing playlist returns before currentTrack
	 * or any view changes.
	 */
	void showTrack(int trackId)
	{
		if (playlist == null)
			return;
		
		AudioItem item = playlist.getItem(trackId);
		
		if (item == null)
			return;
		
		// currentTrack is -1 when no track is shown and is assigned only after the playlist
		// confirms the index has an item.
		this.currentTrack = trackId;
		
		final String uri = item.getUri();
		final String title = item.getTitle();
		final String description = item.getDescription();
		final String dateText;
		
		// A parsed date is shown relative to now at minute resolution with abbreviated months; an
		// unparseable date is shown as the raw string; a missing or empty date leaves dateText
		// empty, which hides the date row below.
		if (item.getDate() != null && item.getDate().length() > 0) {
			
			Date date = DateParser.parse(item.getDate());
			
			dateText = date != null ?
					DateUtils.getRelativeTimeSpanString(
							date.getTime(), 
							new Date().getTime(), DateUtils.MINUTE_IN_MILLIS, 
							DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_RELATIVE).toString() : 
								item.getDate();
		} else {
			
			dateText = "";
		}
		
		// Update data
		TextView text = (TextView) findViewById(R.id.title_text);

		if (text != null)
			text.setText(title);

		text = (TextView) findViewById(R.id.track_text);

		// The label is one-based: currentTrack 0 in a 5-item playlist formats x_of_y with 1 and 5.
		if (currentTrack != -1 && playlist != null) {
			
			String xofy = getString(R.string.x_of_y, currentTrack + 1, playlist.size());
			
			if (text != null) {

				text.setText(xofy);
				text.setVisibility(View.VISIBLE);
			}
		} else {
			
			if (text != null)
				text.setVisibility(View.GONE);
		}

		text = (TextView) findViewById(R.id.date_text);

		if (dateText != null && dateText.length() > 0) {

			if (text != null) {

				text.setText(dateText);
				text.setVisibility(View.VISIBLE);
			}
		} else {
			if (text != null)
				text.setVisibility(View.GONE);
		}

		text = (TextView) findViewById(R.id.description_text);

		if (text != null) {
			
			// A null description is replaced by the no_description string rather than leaving the
			// previous track's text.
			if (description != null) {
				
				text.setText(description);
				
			} else {
				
				text.setText(getString(R.string.no_description));
				
			}
		}
		
		// artist starts empty and is not reassigned in this method, so the else branch below runs
		// and hides the artist heading, divider line and text.
		String artist = "";
		
		final TextView heading = (TextView) findViewById(R.id.artist_heading);
		
		final View v = findViewById(R.id.artist_line);

		text = (TextView) findViewById(R.id.artist_text);

		if (artist.length() > 0) {

			if (heading != null)
				heading.setVisibility(View.VISIBLE);
			
			if (v != null)
				v.setVisibility(View.VISIBLE);
			
			if (text != null) {
				
				text.setText(artist);

				text.setVisibility(View.VISIBLE);
			}
		} else {

			if (heading != null)
				heading.setVisibility(View.GONE);
			
			if (v != null)
				v.setVisibility(View.GONE);
			
			if (text != null)
				text.setVisibility(View.GONE);
		}

		// Resume
		refreshCacheStatus(uri);
		
		// The item duration is in seconds while the seek bar works in milliseconds: 90 seconds
		// gives a total label from formatSeconds(90) and a maximum of 90000. A duration of zero or
		// less leaves the previous total and maximum in place.
		int duration = item.getDuration();
		
		if (duration > 0) {

			setTotalTime(TimeFormatter.formatSeconds(duration));

			if (getSeekBar() != null) {
				seekBar.setMax(duration * 1000);
			}
		}
		
		// Restores the stored seek position for this uri, or resets progress when there is none
		// and this track is not the one the service plays.
		updateCachedProgress(uri);
		
		updateGotoItem();
		updateMenuItems();
		
		// Same state handling as updatePlaybackState, except the buttons follow isPlaying() rather
		// than the state value.
		if (audioService != null) {
			
			updatePlayPauseButtons(audioService.isPlaying());

			PlaybackState state = audioService.getState();

			if (state == PlaybackState.Playing) {

				updateSeekBar();

				showLoading();

				CacheState cacheState = getCacheStatusOr(
						getCurrentUri(), CacheState.PLAYING);

				setStatus(cacheState);

			} else if (state == PlaybackState.Paused) {
				
				hideLoading();
				
				setStatus(CacheState.PAUSED);
				
			} else if (state == PlaybackState.Stopped) {

				resetProgress();
				
				showLoading();

				CacheState cacheState = getCacheStatusOr(
						getCurrentUri(), CacheState.STOPPED);
				
				setStatus(cacheState);

			} else if (state == PlaybackState.Preparing) {

				showLoading();

				if (playlist != null) {

					item = playlist.getItem(currentTrack);

					// The buffering text is shown only for remote items the cache has not fully
					// loaded, because a cached file starts without buffering.
					if (item != null && item.isRemote() && 
							(audioCache == null || !audioCache.isLoaded(item.getUri()))) {

						setStatusText(getString(R.string.buffering));
					}
				}
			}   
		}
	}
	
	/**
	 * startService comes before bindService so the service keeps running after the activity
	 * unbinds in onStop. When a binding already exists, only the seek bar is refreshed; otherwise
	 * binding starts and audioBinding is set so onStart does not bind again.
	 */
	void startAudioService(Intent newIntent)
	{
		startService(newIntent);
		
		if (!audioBound) {
		
			audioBinding = true;
			
			bindService(newIntent, audioConnection, Context.BIND_AUTO_CREATE);
			
		} else {
			
			updateSeekBar();
		}
	}
	
	/**
	 * Adds a menu item to the context menu if the item is not 
	 * already present in the menu.  This makes sure any dynamically-added menu 
	 * items only appear once.
	 * @param menu Menu to add item
	 * @param id Menu item ID
	 * @param resId String resource
	 */
	private static void addMenuItem(ContextMenu menu, int id, int resId) {
		
		// Context menus are rebuilt on each long press and several branches can add the same id,
		// so the lookup keeps each command to one entry.
		if (menu.findItem(id) == null) {
		
			menu.add(Menu.NONE, id, Menu.NONE, resId);
		}
	}
	
	void setStatus(CacheState cacheState) {
		
		if (statusText == null)
			statusText = (TextView) findViewById(R.id.status_text);
		
		if (statusText != null) {
			
			// STOPPED and READY clear the status line; every other state shows the label the state
			// supplies for this context.
			if (cacheState == CacheState.STOPPED ||
					cacheState == CacheState.READY) {
				
				statusText.setText("");
				
			} else {
				
				statusText.setText(cacheState.getLabel(this));
			}
		}
	}

	/**
	 * Starts playback of the current track.
	 * PlayMode can be stream or download.
	 * @param playMode 
	 */
	void startPlayback(PlayMode playMode) {
		
		// Needs a playlist and a valid currentTrack; otherwise nothing is sent to either service.
		if (playlist == null || !playlist.isValidIndex(currentTrack))
			return;
		
		// When the audio service is bound, it receives this playlist and is stopped and activated
		// before any PLAY intent, so TRACK_INDEX refers to the same list.
		if (audioService != null) {
			
			audioService.setPlaylist(playlist);
			
			// Stop playback before starting a new item
			audioService.refresh();
			
			audioService.setActive(true);
		}
		
		AudioItem item = playlist.getItem(currentTrack);
		
		if (item == null) {
			
			return;
		}
		
		// Dispatch order: local or asset items play at once; other items must be remote and
		// available; cached remote items play from the cache; uncached ones stream in STREAM mode
		// or are downloaded otherwise.
		boolean isAudio = item.isLocal();
		boolean isVideo = item.isAsset();
		boolean isStream = item.isRemote();
		
		Intent play = null;
		
		if (isAudio || isVideo) {
		
			play = new Intent("com.stream.alquran.audio.action.PLAY", null,
					this.getApplicationContext(), AudioService.class);
			play.putExtra("com.stream.alquran.extra.TRACK_INDEX", currentTrack);
			play.putExtra("com.stream.alquran.extra.PLAYER_TYPE", 2);
		
			// The seek bar progress, in milliseconds, is both the start position sent to the
			// service and the position stored in the cache under the item uri, where
			// updateCachedProgress and updateSeekBar read it back.
			int seekTo = getSeekPosition();
			
			play.putExtra("com.stream.alquran.extra.SEEK_TO", seekTo);
			
			if (audioCache != null) {
				
				audioCache.putInt(item.getUri(), seekTo);
			}
			
			setStatus(CacheState.PLAYING);
						
			startAudioService(play);
			
			return;
		}
		
		if (item.isUnavailable() || !isStream)
			return;
		
		// Every remaining path reads or writes the cache, so without a bound cache the user sees a
		// toast and playback does not start.
		if (audioCache == null) {
			
			Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
			
			return;
		}
		
		if (audioCache.isLoaded(item.getUri())) {
			
			play = new Intent("com.stream.alquran.audio.action.PLAY", null,
					this.getApplicationContext(), AudioService.class);
			play.putExtra("com.stream.alquran.extra.TRACK_INDEX", currentTrack);
			play.putExtra("com.stream.alquran.extra.PLAYER_TYPE", 2);
			
			int seekTo = getSeekPosition();
			
			play.putExtra("com.stream.alquran.extra.SEEK_TO", seekTo);
			
			audioCache.putInt(item.getUri(), seekTo);
			
			// The status shows STREAMING only when the service is already streaming this same uri;
			// otherwise the cached file is reported as PLAYING.
			if (audioService != null && 
					isCurrentUri(audioService.getCurrentItem().getUri()) && 
					audioService.isStreaming()) {
				
				setStatus(CacheState.STREAMING);
				
			} else {
				
				setStatus(CacheState.PLAYING);
			}
			
			startAudioService(play);
			
			return;
		}
		
		// In stream mode the service plays straight from the uri; the status shows PLAYING instead
		// only if the service already plays this uri from a local file.
		if (playMode == PlayMode.STREAM) {

			play = new Intent("com.stream.alquran.audio.action.PLAY", null,
					this.getApplicationContext(), AudioService.class);
			play.putExtra("com.stream.alquran.extra.TRACK_INDEX", currentTrack);
			play.putExtra("com.stream.alquran.extra.PLAYER_TYPE", 2);
		
			int seekTo = getSeekPosition();
			
			play.putExtra("com.stream.alquran.extra.SEEK_TO", seekTo);
			
			audioCache.putInt(item.getUri(), seekTo);
			
			// Update status
			if (audioService != null && 
					isCurrentUri(audioService.getCurrentItem().getUri()) && 
					audioService.isPlayingLocalFile()) {
				
				setStatus(CacheState.PLAYING);
				
			} else {
				
				setStatus(CacheState.STREAMING);
			}
			
			startAudioService(play);							
			
			return;
		}
		
		// Download mode: nothing happens when the item is already queued, downloading, downloaded
		// or playing, or when its uri is null or empty.
		if (!isDownloadable(item.getUri()))
			return;
		
		String uri = item.getUri();
		
		if (uri == null || uri.length() <= 0)
			return;
		
		// The current position is saved before the download starts so playback can resume from it.
		// The last argument true matches the AUTOPLAY extra used by the "download and play"
		// command; a false return means the download did not start and is reported by toast.
		if (StorageChecker.isExternalStorageAvailable()) {

			// Save seek position
			audioCache.putInt(item.getUri(), getSeekPosition());
			
			// Attempt to start download
			boolean result = audioCache.download(uri, false, true);

			if (!result)
				Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();

		} else {

			Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
		}	
	}
	
	/**
	 * Updates the state of the play and pause buttons
	 */
	void updatePlayPauseButtons(boolean playing) {
		
		// Views are looked up only while their fields are null, so this works before or after
		// onCreate has cached them.
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);		

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);

		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		
		if (buttonsView != null) {
			
			// Touching anywhere in the buttons area performs the opposite of the current state:
			// pause while playing, play otherwise.
			buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
		}
		
		if (playButton != null) {
			
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		
		if (pauseButton != null) {
			
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}
	
	/**
	 * Returns false when no cache is bound, so download options stay hidden until the cache
	 * service connects.
	 */
	private boolean isDownloadable(String uri) {
		
		boolean result = false;
		
		if (audioCache != null) {
			
			CacheState state = audioCache.loadItem(uri);
			
			// Items that are queued, downloading, downloaded or playing cannot be downloaded again
			if (state != CacheState.QUEUED && 
					state != CacheState.DOWNLOADING &&
					state != CacheState.DOWNLOADED &&
					state != CacheState.PLAYING) {
				
				result = true;
			}
		}
		
		return result;
	}
	
	/**
	 * True when the service's playing uri belongs to this playlist at all, even if it is a
	 * different track from the one displayed.
	 */
	private boolean isPlaylistActive() {
		
		return audioService != null && playlist != null && 
			playlist.containsUri(audioService.getPlayingUri());
	}
	
	/**
	 * True only for QUEUED or DOWNLOADING; false when no cache is bound.
	 */
	private boolean isQueuedOrDownloading(String uri) {
		
		boolean result = false;
		
		if (audioCache != null) {
			
			CacheState cacheState = audioCache.loadItem(uri);
			
			result = cacheState == CacheState.QUEUED || 
				cacheState == CacheState.DOWNLOADING;
		}
		
		return result;
	}
	
	/**
	 * Checks only that the service's track is this displayed track, not whether it is playing or
	 * paused; callers combine it with isPlaying or isPaused.
	 */
	private boolean isCurrentTrackPlaying() {
		
		boolean result = false;
		
		if (audioService != null && playlist != null) {
			
			result = playlist.containsUri(audioService.getPlayingUri()) && 
				audioService.getTrackIndex() == currentTrack;
		}
		
		return result;
	}
	
	/**
	 * A null or empty uri never matches, so "" from getCurrentUri with no track shown cannot
	 * compare as current.
	 */
	final boolean isCurrentUri(String uri) {
		
		return (uri != null && uri.length() > 0) &&
			uri.equals(getCurrentUri());
	}
	
	/**
	 * Pauses only when the service is on this displayed track; the cache entry is marked PAUSED
	 * before the PAUSE intent so a status refresh shows the paused state.
	 */
	final void pausePlayback() {
		
		boolean isCurrentTrack = audioService != null && playlist != null &&
			playlist.containsUri(audioService.getPlayingUri()) && 
			audioService.getTrackIndex() == currentTrack;
		
		if (!isCurrentTrack)
			return;
		
		if (audioCache != null) {
			
			audioCache.setItem(getCurrentUri(), CacheState.PAUSED);
			
		}

		Intent stop = new Intent("com.stream.alquran.audio.action.PAUSE", null,
				this.getApplicationContext(), AudioService.class);

		startService(stop);
	}
	
	/**
	 * Sets free text on the status line, such as the buffering message, outside the CacheState
	 * labels.
	 */
	final void setStatusText(String text) {

		if (statusText == null)
			statusText = (TextView) findViewById(R.id.status_text);

		if (statusText != null)
			statusText.setText(text);
	}
	
	/**
	 * Progress in milliseconds, or 0 when the seek bar cannot be found.
	 */
	private int getSeekPosition() {
		
		int result = 0;
		
		if (getSeekBar() != null) {
			
			result = seekBar.getProgress();
		}
		
		return result;
	}
	
	/**
	 * Does nothing without a cache; otherwise the status line shows whatever state the cache holds
	 * for the uri.
	 */
	final void refreshCacheStatus(String uri) {
		
		if (audioCache != null)
			setStatus(audioCache.loadItem(uri));
	}
	
	/**
	 * Returns "" rather than null when there is no playlist or no item at currentTrack.
	 */
	final String getCurrentUri() {
		
		String result = "";
		
		AudioItem item = playlist != null ? playlist.getItem(currentTrack) : null;
		
		if (item != null) {
			
			result = item.getUri();
		}
		
		return result;
	}
	
	/**
	 * A stored position above zero moves the seek bar and time label to it: 65000 is shown as
	 * formatMillis(65000). At zero or below, progress is reset only if this is not the track the
	 * service plays, which leaves live progress for that track alone.
	 */
	final void updateCachedProgress(String uri) {
		
		if (audioCache != null) {
			
			int position = audioCache.getInt(uri);
			
			if (position > 0 && getSeekBar() != null) {
				
				seekBar.setProgress(position);
				
				setCurrentTime(TimeFormatter.formatMillis(position));
			} else if (position <= 0 && !isCurrentTrackPlaying()) {
				
				resetProgress();
			}
		}
	}
	
	/**
	 * Shows "go to current track" when the service plays an item from this playlist whose current
	 * index differs from the displayed track; the menu is invalidated only when the visibility
	 * really changes.
	 */
	final void updateGotoItem() {
				
		if (gotoCurrentItem == null)
			return;
		
		boolean isVisible = gotoCurrentItem.isVisible();
		
		boolean gotoItem = audioService != null && currentTrack != -1 &&
			isPlaylistActive() && (playlist == null || 
		    playlist.getCurrentIndex() != currentTrack);
		
		Playlist playlist = this.playlist;
		
		AudioService service = audioService;
		
		if (isVisible != gotoItem) {
		
			gotoCurrentItem.setVisible(gotoItem);
			
			invalidateOptionsMenu();
		}				
	}

	/**
	 * Total-time label setter, lazily finding the view like the other label helpers.
	 */
	private void setTotalTime(String formatDuration)
	{
		if (timeTotal == null)
			timeTotal = (TextView)findViewById(R.id.time_total);
		
		if (timeTotal != null)
			timeTotal.setText(formatDuration);
	}
	
	/**
	 * Updates the state of the menu items based on the state of the underlying
	 * service and cache.  The menu is redrawn if needed. 
	 */
	final void updateMenuItems() {

		// Computes the download, cancel and delete visibility, changes only the items whose
		// visibility differs, and redraws the menu at most once at the end.
		boolean needsInvalidation;
		
		boolean cacheAvailable = audioCache != null && playlist != null;
	
		if (cacheAvailable) {
			
			String currentUri = getCurrentUri();

			AudioItem track = playlist.getItem(currentTrack);

			needsInvalidation = false;

			// Download and cancel only apply to a remote track the cache has not fully loaded.
			boolean isStreamNotCached = track != null && track.isRemote() && 
				!audioCache.isLoaded(currentUri);

			final boolean changed = true;
						
			// Download item
			if (downloadItem != null) {

				boolean currentState = downloadItem.isVisible();

				boolean newState = isStreamNotCached && isDownloadable(currentUri);

				if (currentState != newState) {

					downloadItem.setVisible(newState);
					needsInvalidation = changed;
				}
			}

			// Cancel download
			if (cancelDownloadItem != null) {

				final boolean currentState = cancelDownloadItem.isVisible();
								
				// Cancel is offered here only while the cache reports DOWNLOADING for the current
				// uri.
				boolean newState = isStreamNotCached && (audioCache != null && 
					audioCache.loadItem(currentUri) == CacheState.DOWNLOADING);
				
				if (currentState != newState) {

					cancelDownloadItem.setVisible(newState);
					needsInvalidation = changed;
				}
			}

			// Delete item
			if (deleteItem != null) {

				boolean isVisible = deleteItem.isVisible();

				// Delete applies to remote tracks whose file the cache has loaded.
				boolean isDeleteable = track != null && track.isRemote() && audioCache.isLoaded(getCurrentUri());

				if (isVisible != isDeleteable) {

					deleteItem.setVisible(isDeleteable);

					needsInvalidation = changed;
				}
			}
			
		} else {
			
			// Without a cache or playlist none of the three actions can work, so any visible item
			// is hidden.
			needsInvalidation = false;

	        if (downloadItem != null && downloadItem.isVisible()) {

	            downloadItem.setVisible(false);
	            
	            needsInvalidation = true;
	        }

	        if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
	        	
	           cancelDownloadItem.setVisible(false);
	           
	           needsInvalidation = true;
	        }

	        if (deleteItem != null && deleteItem.isVisible()) {

	           deleteItem.setVisible(false);
	           
	           needsInvalidation = true;
	        }			
		}
		
		if (needsInvalidation) {

			invalidateOptionsMenu();
		}
	}
	
	/**
	 * Elapsed-time label setter, also used by the seek bar updater and listener through this
	 * method.
	 */
	final void setCurrentTime(String formatTime)
	{
		if (timeCurrent == null)
			timeCurrent = (TextView)findViewById(R.id.time_current);
		
		if (timeCurrent != null)
			timeCurrent.setText(formatTime);
	}
	
	/**
	 * Moves the seek bar to 0 and shows "0:00"; duration and maximum are left unchanged.
	 */
	final void resetProgress() {
		
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		
		if (seekBar != null)
			seekBar.setProgress(0);
		
		setCurrentTime("0:00");		
	}

	/**
	 * Looks up the seek bar again on every call. When the service is not prepared or plays another
	 * track, the stored cache position is shown; otherwise the live position and duration come
	 * from the service. The listener and play/pause buttons are then refreshed; with no audio
	 * service bound it returns at once.
	 */
	final void updateSeekBar() {
		
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		
		if (seekBar == null || audioService == null)
			return;
		
		boolean isCurrentTrack = playlist != null && 
			playlist.containsUri(audioService.getPlayingUri()) && 
			audioService.getTrackIndex() == currentTrack;
		
		if (!audioService.isPrepared() || !isCurrentTrack) {
			
			int seekTo = 0;

			AudioItem track = playlist != null ? playlist.getItem(currentTrack)
					: null;

			if (audioCache != null && track != null) {
				
				seekTo = audioCache.getInt(track.getUri());
				
				// Example: a stored position of 65000 milliseconds sets progress 65000 and the
				// time label to formatMillis(65000); a stored 0 shows 0:00.
				if (seekTo > 0) {
					
					seekBar.setProgress(seekTo);
					
					String timeStr = TimeFormatter.formatMillis(seekTo);
					
					setCurrentTime(timeStr);
					
				} else {
					
					seekBar.setProgress(0);
					
					setCurrentTime("0:00");					
				}
				
			} else {

				seekBar.setProgress(0);
			}
			
			
		} else {
		
			// Here the maximum comes from the service in milliseconds, replacing the value
			// showTrack derived from the item's duration in seconds.
			seekBar.setMax(audioService.getDuration());

			int seekTo = audioService.getPosition();

			if (seekTo > 0) {

				seekBar.setProgress(seekTo);

				String timeStr = TimeFormatter.formatMillis(seekTo);

				setCurrentTime(timeStr);		
				
			} else {

				seekBar.setProgress(0);

				setCurrentTime("0:00");
			}
			
			int duration = audioService.getDuration();
			
			if (duration > 0) {
			
				String durationStr = TimeFormatter.formatMillis(duration);
				
				setTotalTime(durationStr);
				
			} else {
				
				setTotalTime("0:00");
			}						
			
			if (audioService.isPlaying()) {
				
				final long updateIntervalMS = 1000;
				
				// seekUpdater runs once after one second on the UI thread; it is removed from the
				// seek bar in onDestroy.
				seekBar.postDelayed(seekUpdater, updateIntervalMS);
						
			} // end if isPlaying
		}
		
		// A fresh listener is attached on each call, replacing the previous one.
		seekBar.setOnSeekBarChangeListener(new SeekBarChangeListener2(this));
		
		// The pause button is shown only when the service is playing and the track it plays is the
		// one displayed here.
		boolean isPlaying = audioService.isPlaying() && isCurrentTrack;
		
		updatePlayPauseButtons(isPlaying);
		
	} // end function updateSeekBar
	
	/**
	 * Starts the blink of the elapsed time, shown while paused
	 */
	final void hideLoading() {

		// Starts the blink that marks paused playback; see the Javadoc above.
		if (loadingIndicator != null) {

			loadingIndicator.start();
		}
	}
	
	/**
	 * Stops the blink and shows the elapsed time
	 */
	final void showLoading() {
		
		// Nothing happens until timeCurrent has been looked up; after stopping the blink the label
		// is left visible.
		if (loadingIndicator != null && timeCurrent != null) {
			
			loadingIndicator.stop();

			timeCurrent.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Updates the buttons, progress and status for a new playback state
	 */
	final void updatePlaybackState(PlaybackState state) {
		
		// Called with each new playback state; the status text falls back to PLAYING or STOPPED
		// only when the cache has no state of its own for the uri.
		updatePlayPauseButtons(state == PlaybackState.Playing);
		
		if (state == PlaybackState.Playing) {

			updateSeekBar();

			showLoading();

			setStatus(getCacheStatusOr(getCurrentUri(), CacheState.PLAYING));

		} else if (state == PlaybackState.Paused) {
			
			hideLoading();
			
			setStatus(CacheState.PAUSED);
			
		} else if (state == PlaybackState.Stopped) {

			resetProgress();
			
			showLoading();

			setStatus(getCacheStatusOr(getCurrentUri(), CacheState.STOPPED));

		} else if (state == PlaybackState.Preparing) {

			showLoading();

			if (playlist != null) {

				AudioItem item = playlist.getItem(currentTrack);

				if (item != null && item.isRemote() && 
						(audioCache == null || !audioCache.isLoaded(item.getUri()))) {

					setStatusText(getString(R.string.buffering));
				}
			}
		}
	}
	
	/**
	 * Runs the shared hook first, then finishes this activity.
	 */
	@Override
	public void onBackPressed()
	{
		ActivityHooks.onBackPressed(this);
		finish();
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item)
	{
		boolean result;
		
		// These ids are the ones onCreateContextMenu adds. 12 downloads without autoplay, through
		// the bound cache or, when it is unbound, through a DOWNLOAD intent to the cache service.
		switch (item.getItemId()) {
		
		case 12:
			
			if (audioCache != null) {
				audioCache.download(getCurrentUri(), false, false);
				
			} else {

				Intent download = new Intent("com.stream.alquran.AudioCache.action.DOWNLOAD",
						null, this.getApplicationContext(), AudioCacheService.class);

				download.putExtra("com.stream.alquran.extra.FROM_URI", getCurrentUri());
				download.putExtra("com.stream.alquran.extra.AUTOPLAY", false);

				this.startService(download);	
			}			
			
			break;
			
		// 13 cancels a download; there is no fallback intent, so nothing happens while the cache
		// is unbound.
		case 13:
			
			if (audioCache != null)
				audioCache.cancelDownload(getCurrentUri());
			
			break;
			
		// 19 deletes the cached file, through a DELETE intent when the cache is not bound.
		case 19:
			
			if (audioCache != null) {
				audioCache.deleteFile(getCurrentUri());
				
			} else {
			
				Intent delete = new Intent("com.stream.alquran.AudioCache.action.DELETE",
						null, this.getApplicationContext(), AudioCacheService.class);

				delete.putExtra("com.stream.alquran.extra.FROM_URI", getCurrentUri());

				this.startService(delete);
			}			
			
			break;
			
		// 11 is download and play: the same paths as 12 but with autoplay set.
		case 11:
			
			if (audioCache != null) {
				
				audioCache.download(getCurrentUri(), false, true);
				
			} else {
			
				Intent start = new Intent("com.stream.alquran.AudioCache.action.DOWNLOAD",
						null, this.getApplicationContext(), AudioCacheService.class);

				start.putExtra("com.stream.alquran.extra.FROM_URI", getCurrentUri());
				start.putExtra("com.stream.alquran.extra.AUTOPLAY", true);

				this.startService(start);	
			}
			
			break;
			
		// 14 streams regardless of the play mode preference.
		case 14:
			
			startPlayback(PlayMode.STREAM);
			
			break;
			
		case 16:
			
			if (isCurrentTrackPlaying())
				pausePlayback();
			
			break;
			
		// 15 plays using the mode read from preferences in onStart.
		case 15:
			
			startPlayback(playMode);
			
			break;
			
		// 18 rewinds the service to 0 and clears the stored position of the playlist's current
		// item, which may differ from the displayed track; the seek bar changes only when the
		// displayed track is the one playing.
		case 18:
			
			if (isPlaylistActive()) {
				
				audioService.seekTo(0);
				
				if (audioCache != null && playlist != null) {
					
					AudioItem activeItem = playlist.getCurrentItem();
					
					if (activeItem != null) {
						
						audioCache.putInt(activeItem.getUri(), 0);
					}
				}
				
				if (this.getSeekBar() != null && isCurrentTrackPlaying()) {
					
					seekBar.setProgress(0);
					
					setCurrentTime("0:00");
				}
			}
			
			break;
			
		// 17 stops through a STOP intent, and only when the service plays something from this
		// playlist.
		case 17:
			
			if (isPlaylistActive()) {
				
				Intent stop = new Intent(
						"com.stream.alquran.audio.action.STOP", null,
						this.getApplicationContext(), AudioService.class);
				
				startService(stop);
			}
			
			break;

		// Unknown ids go to the superclass; every handled id returns true.
		default:
			
			result = super.onContextItemSelected(item);
			
			return result;
		}
		
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
				
		setContentView(R.layout.podcast_episode_podcast12527);
		
		TextView text = (TextView) findViewById(R.id.status_text);

		if (text != null) {
			
			// Set status text color to light gray 
			try {
				
				// The parse failure is ignored, leaving the layout's own text color.
				text.setTextColor(ColorParser.parseColor("#bebebe"));
				
			} catch (IllegalArgumentException e) {}
		}
		

		// Set up buttons
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);

		if (playButton != null) {
			
			playButton.setOnClickListener(playClickListener);	
			
			// Play, pause and the buttons area all open the context menu built in
			// onCreateContextMenu on a long press.
			registerForContextMenu(playButton);
		}
		
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		
		if (pauseButton != null) {
			
			pauseButton.setOnClickListener(pauseClickListener);
			
			registerForContextMenu(pauseButton);
		}
		
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		
		// Register the button area for the context menu
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}
				
		if (titleId == -1)
			titleId = ActionBarHelper.getSectionIndex(this, "com.stream.alquran.Podcast12527");
		
		final ActionBar ab = getSupportActionBar();
		
		if (ab != null) {
			
			ActionBarHelper.setupActionBar(ab, true, 
				actionBarHelper.shouldUseHomeAsUp(this, "list"));
			
			if (titleId >= 0) {
				
				ActionBarHelper.setTitle(ab, 
					ActionBarHelper.getTitle(this, titleId));
				
			} else {
				
				ActionBarHelper.setTitle(ab, getString(R.string.app_name));
			}
		}
		
		// Loaded here and released in onDestroy.
		backgroundImage = (ImageView)findViewById(R.id.background_image);
				
		if (backgroundImage != null) {

			ImageLoader.loadImage(backgroundImage, getResources(),
					R.drawable.podcast12527_background_image);
		} 
		
		final View backgroundFrosting = findViewById(R.id.background_frosting);
		
		if (backgroundFrosting != null) {
			
			backgroundFrosting.setBackgroundColor(2134061875); 
		}
				
		// Restore everything
		if (savedInstanceState != null) {

			// Restores the index saved under "Track" by onSaveInstanceState; showTrack runs only
			// when a playlist is already present, otherwise onStart shows the track.
			currentTrack = savedInstanceState.getInt("Track");
			
			if (playlist != null && currentTrack != -1)				
				showTrack(currentTrack);
		}
		
		if (playlist != null && currentTrack == -1) {

			final Intent intent = getIntent();
			
			if (intent != null) {

				// -1 is the default for a missing extra; showTrack returns without changes for an
				// index the playlist does not contain.
				final int trackId = intent.getIntExtra("TRACK_INDEX", -1);

				playlist = Podcast12527_PlaylistManager.getCurrentPlaylist();

				showTrack(trackId);
			}
		}
		
		ActivityHooks.onCreate(this);
		
		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	/**
	 * Builds the command list from the state of the displayed track; nothing beyond the header is
	 * added while the cache or the playlist is missing.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		
		if (menu == null)
			return;
		
		// Update title
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		
		// The selection of commands shown depends on the current state of the audio item
		boolean audioNotAvailable = audioCache == null || playlist == null;
		
		if (audioNotAvailable)
			return;
		
		AudioItem item = playlist.getItem(currentTrack);
		
		// Remote tracks not yet in the cache get download, cancel, stream, pause and stop
		// commands; local or cached tracks get play, pause and stop.
		boolean streamNotCached = item != null && item.isRemote() && 
			!audioCache.isLoaded(getCurrentUri());
		
		if (streamNotCached) {
			
			// Content is a stream, not an item on the local device
			
			// Allow download if download is enabled and item is downloadable
			if (downloadEnabled && isDownloadable(getCurrentUri())) {

				// Show download and auto-play and download only options
				addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
				addMenuItem(menu, 12, R.string.audio_context_menu_download);
			}

			// Show option to cancel download if download is in progress
			if (isQueuedOrDownloading(getCurrentUri()))

				addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
					
			// Show stream option if content is not already streaming or cached
			String  uri = getCurrentUri();
			
			final boolean streamable;
			
			if (audioCache != null) {
			
				CacheState cacheState = audioCache.loadItem(uri);

				// Streaming is not offered while the cache already reports the uri streaming,
				// downloading, downloaded, playing or paused.
				if (cacheState == CacheState.STREAMING ||
				cacheState == CacheState.DOWNLOADING ||
				cacheState == CacheState.DOWNLOADED ||
				cacheState == CacheState.PLAYING ||
				cacheState == CacheState.PAUSED)
					
					streamable = false;

				else
					streamable = true;
				
			} else {

				streamable = false;					
			}
			
			if (streamable) {
				
				addMenuItem(menu, 14, R.string.audio_context_menu_stream); 
			}
			
			// Show pause if playing
			if (isCurrentTrackPlaying() && audioService.isPlaying())
				addMenuItem(menu, 16, R.string.audio_context_menu_pause);
			
			// Show stop if playing or paused
			if (isCurrentTrackPlaying() && (audioService.isPlaying() || 
				audioService.isPaused())) {
				
				addMenuItem(menu, 17, R.string.audio_context_menu_stop);
			}
			
		} else if (audioService != null) {
			
			// Show play option if not playing
			if (!isCurrentTrackPlaying() || !audioService.isPlaying())
				addMenuItem(menu, 15, R.string.audio_context_menu_play);
			
			// Show pause if playing
			if (isCurrentTrackPlaying() && audioService.isPlaying())
				addMenuItem(menu, 16, R.string.audio_context_menu_pause);
			
			// Show stop if playing or paused
			if (isCurrentTrackPlaying() && (audioService.isPlaying() || 
				audioService.isPaused())) {
				
				addMenuItem(menu, 17, R.string.audio_context_menu_stop);
			}
				
		} else {
			
			// With no audio service bound isCurrentTrackPlaying returns false, so the condition
			// holds and only play is offered.
			if (!isCurrentTrackPlaying() || !audioService.isPlaying())
				
				addMenuItem(menu, 15, R.string.audio_context_menu_play);					
		}

		// Show rewind if music can be rewound
		if (seekBar != null && seekBar.getProgress() > 0)
			
			addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
		
		// Show delete option if item can be deleted
		if (audioCache.isLoaded(getCurrentUri()))
		
			addMenuItem(menu, 19, R.string.audio_context_menu_delete);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog result = null;
		
	    // Dialog id 0 is the About dialog; any other id goes to the superclass.
	    switch (id) {
	    
		case 0:
			
	        result = AboutDialog.createAboutDialog(this);
	        
	        break;
	        
	    default:
	    	
	    	result = super.onCreateDialog(id); 
	    }
	    
	    return result;
	}	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	
		// Load menu from XML
		MenuInflater inflater = getSupportMenuInflater();
		// References to the goto, download, cancel and delete items are kept so the update methods
		// can change their visibility later.
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		
		// Keep reference to menu items to enable and disable them
		gotoCurrentItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		
		if (showShareAction) {
			// Get the provider to set the share intent.
			MenuItem shareItem = menu.findItem(R.id.share);
			
			if (shareItem != null) {
				
				// When the share provider exists, the share text is the track title with speaker,
				// event and date appended, followed by the track uri.
				ShareActionProvider shareProvider = 
					(ShareActionProvider)shareItem.getActionProvider();
				
				if (shareProvider != null) {

					shareProvider.setShareHistoryFileName("share_history.xml");

					// Set share text
					String textToShare = "";

					// The activity title becomes the share text only when there is no playlist.
					String titleText = this.getTitle().toString();
					
					if (playlist != null) {

						AudioItem track = playlist.getItem(currentTrack);

						if (track != null) {

							String title = track.getTitle();

							String speaker = track.getArtist();

							String event = track.getAlbum();

							String date = track.getDate();

							boolean addSpeaker = speaker != null && speaker.length() > 0;

							boolean addEvent = event != null && event.length() > 0;

							boolean addDate = date != null && date.length() > 0;

							// Example: title T, speaker S, no event and a parseable date give "T
							// (S, <date>)"; only a parseable date gives "T (<date>)"; only an
							// unparseable date gives "T ()".
							if (addSpeaker || addEvent || addDate) {

								title += " (";

								if (addSpeaker) {

									title += speaker;

									if (addEvent) {

										title += ", ";

										title += event;
									}

									if (addDate) {

										Date eventTime = DateParser.parse(date);

										if (eventTime != null) {

											title += ", ";
											
											title += DateUtils.formatDateTime(this, eventTime.getTime(),
													DateUtils.FORMAT_SHOW_DATE |
													DateUtils.FORMAT_ABBREV_ALL);
										}																							
									}

								} else {

									if (addEvent) {

										title += event;

										if (addDate) {

											Date eventTime = DateParser.parse(date);

											if (eventTime != null) {

												title += ", ";

												title += DateUtils.formatDateTime(this, eventTime.getTime(),
														DateUtils.FORMAT_SHOW_DATE |
														DateUtils.FORMAT_ABBREV_ALL);
											}
										}
									}
								}

								if (addDate && !addSpeaker && !addEvent) {

									Date eventTime = DateParser.parse(date);

									if (eventTime != null) {

										title += DateUtils.formatDateTime(this, eventTime.getTime(),
												DateUtils.FORMAT_SHOW_DATE |
												DateUtils.FORMAT_ABBREV_ALL);
									}
								}

								title += ")";
							}

							// A space and the track uri are appended; if the playlist has no item
							// at currentTrack the share text stays empty.
							textToShare = title;
							
							textToShare += " ";
							
							textToShare += track.getUri();
						}
						
					} else {
						
						textToShare = titleText;
					}

					Intent shareIntent = new Intent(Intent.ACTION_SEND);
					shareIntent.setType("text/plain");
					// The text is wrapped in the listening_to format string and shared as plain
					// text.
					shareIntent.putExtra(Intent.EXTRA_TEXT, 
							this.getString(R.string.listening_to, textToShare));
					
					shareProvider.setShareIntent(shareIntent);
				}
			}	
			
		} else {
			
			menu.removeItem(R.id.share);			
		}
		
		// Common items are added after this menu's own items.
		ActionBarHelper.addCommonItems(inflater, menu, true);
		
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Stops the blink and removes any pending seekUpdater so neither runs after destruction, then
	 * drops the background drawables.
	 */
	@Override
	protected void onDestroy()
	{
		ActivityHooks.onDestroy(this);
		
		super.onDestroy();	
		
		loadingIndicator.stop();
		
		// getSeekBar looks the view up again, because onStop has already cleared the field.
		if (getSeekBar() != null) {
			
			seekBar.removeCallbacks(seekUpdater);
		}
		
		// Release the background image
		if (backgroundImage != null) {
		
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			
			backgroundImage = null;
		}	
	}
	
	/**
	 * setIntent makes getIntent return this newest intent in onStart. The playlist is replaced
	 * only when the manager returns one, and the track is shown only for a TRACK_INDEX other than
	 * -1.
	 */
	@Override
	protected void onNewIntent(Intent intent)
	{
		if (intent != null) {
			
			setIntent(intent);
			
			// Refresh the playlist
			Playlist local = Podcast12527_PlaylistManager.getCurrentPlaylist();

			if (local != null) {

				playlist = local;
			}

			final int trackId = intent.getIntExtra(
					"TRACK_INDEX", -1);

			if (trackId != -1) {

				showTrack(trackId);
			}						
		}			
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = true;
		
		switch (item.getItemId()) {
		
		// Options menu ids come from the XML menu; every branch but default returns true.
		case R.id.preferences:
			
			startActivity(new Intent(this, PodcastPreferences.class));
			
			break;
					
		// Shows the playlist's current track, with a toast when it has none (-1) or when there is
		// no playlist.
		case R.id.goto_current_track:
			
			if (playlist != null) {
			
				int trackIndex = playlist.getCurrentIndex();
				
				if (trackIndex != -1) {

					showTrack(trackIndex);

				} else {

					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
			} else {

				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
						
			break;
			
		// Downloads without autoplay, through an intent when the cache is unbound.
		case R.id.download:
		
			if (audioCache != null) {
				// Download the current track
				audioCache.download(getCurrentUri(), false, false);

			} else {

				Intent download = new Intent("com.stream.alquran.AudioCache.action.DOWNLOAD",
						null, this.getApplicationContext(), AudioCacheService.class);

				download.putExtra("com.stream.alquran.extra.FROM_URI", getCurrentUri());
				download.putExtra("com.stream.alquran.extra.AUTOPLAY", false);

				this.startService(download);
			}
			
			break;
			
		// Same rewind steps as context command 18.
		case R.id.rewind:
			
			if (isPlaylistActive()) {
				
				audioService.seekTo(0);
				
				if (audioCache != null && playlist != null) {
					
					AudioItem activeItem = playlist.getCurrentItem();
					
					if (activeItem != null) {
						
						audioCache.putInt(activeItem.getUri(), 0);
					}
				}
				
				if (this.getSeekBar() != null && isCurrentTrackPlaying()) {
					
					seekBar.setProgress(0);
					
					setCurrentTime("0:00");
				}
			}
			
			break;
			
		case R.id.delete:
			
			if (audioCache != null) {
				audioCache.deleteFile(getCurrentUri());
			} else {

				Intent delete = new Intent("com.stream.alquran.AudioCache.action.DELETE",
						null, this.getApplicationContext(), AudioCacheService.class);

				delete.putExtra("com.stream.alquran.extra.FROM_URI", getCurrentUri());

				this.startService(delete);
			}			
			
			break;
			
		// Stop sends a STOP intent only when the service plays something from this playlist.
		case R.id.stop:
			
			if (isPlaylistActive()) {
				
				Intent stop = new Intent(
						"com.stream.alquran.audio.action.STOP", null,
						this.getApplicationContext(), AudioService.class);
				
				startService(stop);
			}
			
			break;
			
		case R.id.cancel_download:
		
			if (audioCache != null)
				audioCache.cancelDownload(getCurrentUri());
			
			break;

		// The shared helper handles the common items; anything it does not handle goes to the
		// superclass.
		default:
			
			if (!ActionBarHelper.handleMenuItem(this, item))
				
				result = super.onOptionsItemSelected(item);
			
			break;
		}
		
		return result;
	}

	@Override
	protected void onPause()
	{
		ActivityHooks.onPause(this);
		
		super.onPause();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
	}

	/**
	 * Runs each time the menu is about to show and sets visibility directly rather than comparing
	 * with the old state as updateMenuItems does.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		boolean result = true;
		
		// Enable or disable the goto current track option
		if (gotoCurrentItem != null) {
		
			if (playlist != null && this.audioService != null) {

				boolean containsUri = playlist.containsUri(audioService.getPlayingUri());

				int trackId = playlist.getCurrentIndex();

				// Visible when the service plays a uri from this playlist and the playlist's
				// current index is set and differs from the displayed track.
				gotoCurrentItem.setVisible(containsUri && trackId != -1 && trackId != currentTrack);

			} else {

				gotoCurrentItem.setVisible(false);
			}
		}
		
		// With downloads disabled, or no cache or playlist, all three cache actions are hidden and
		// the superclass result is returned early.
		if (!downloadEnabled || audioCache == null || playlist == null) {
			
			// Download is disabled or unavailable
			if (downloadItem != null)
				downloadItem.setVisible(false);
			
			if (cancelDownloadItem != null)			
				cancelDownloadItem.setVisible(false);
			
			if (deleteItem != null)			
				deleteItem.setVisible(false);
				
			return result = super.onPrepareOptionsMenu(menu);	
		}
		
		String uri = getCurrentUri();
		
		AudioItem track = playlist.getItem(currentTrack);
		
		boolean isStreamNotCached = track != null && track.isRemote() && 
			!audioCache.isLoaded(uri);
		
		if (downloadItem != null) {
		
			boolean isDownloadable = isStreamNotCached && isDownloadable(uri);
			
			downloadItem.setVisible(isDownloadable);			
		}
		
		if (cancelDownloadItem != null) {
		
			// Unlike updateMenuItems, cancel is offered here for QUEUED as well as DOWNLOADING.
			boolean isCancelable = isStreamNotCached && isQueuedOrDownloading(uri);
			
			cancelDownloadItem.setVisible(isCancelable);			
		}
			
		if (deleteItem != null) {
			
			boolean isDeleteable = track != null && track.isRemote() && audioCache.isLoaded(getCurrentUri());
			
			deleteItem.setVisible(isDeleteable);			
		}
			
		result = super.onPrepareOptionsMenu(menu);	

		return result;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onResume() {
		
		super.onResume();
        
		ActivityHooks.onResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance()
	{
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		// onCreate reads this "Track" key back to restore the displayed track.
		outState.putInt("Track", currentTrack);
	}

	/**
	 * Loads the playlist, shows the track, reads the play mode, starts both bindings, registers
	 * the receivers, then refreshes the seek bar.
	 */
	@Override
	protected void onStart() {
				
		super.onStart();
		
		ActivityHooks.onStart(this);
		
		if (playlist == null) {
			
			// The playlist field is fetched only while it is null.
			playlist = Podcast12527_PlaylistManager.getCurrentPlaylist();
			
			// Attempt to recover
			playlist = Podcast12527_PlaylistManager.getCurrentPlaylist();
		}
		
		if (playlist != null) {
						
			// A track index already set takes priority over the intent's TRACK_INDEX.
			if (currentTrack != -1) {

				showTrack(currentTrack);
				
			} else {

				Intent intent = getIntent();
				
				if (intent != null) {
					
					int trackId = intent.getIntExtra("TRACK_INDEX", -1);
					
					if (trackId != -1)
						showTrack(trackId);
				}
			}			
		}
		
		// Get current play mode
		playMode = PodcastPreferences.getPlayMode(this);
		
		// Bind to audio service
		if (!audioBound && !audioBinding) {
			
			audioBinding = true;
			
			Intent intent = new Intent("com.stream.alquran.audio.action.START", null,
					this.getApplicationContext(), AudioService.class);
			
			// Player type 2 is the same value every PLAY intent here sends.
			intent.putExtra("com.stream.alquran.extra.PLAYER_TYPE", 2);
			
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Bind to cache service
		if (!cacheBound && !cacheBinding) {
			
			cacheBinding = true;
			
			Intent intent = new Intent("com.stream.alquran.AudioCache.action.START",
					null, this.getApplicationContext(), AudioCacheService.class);
			
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Service broadcasts for state, now-playing text, position, track change and errors go to
		// this receiver while the activity is started.
		if (audioServiceReceiver == null) {
			
			IntentFilter local = 
					new IntentFilter("com.stream.alquran.broadcast.STATE_CHANGED");
			
			local.addAction("com.stream.alquran.broadcast.NOW_PLAYING_TEXT_CHANGED");
			local.addAction("com.stream.alquran.broadcast.POSITION_CHANGED");
			local.addAction("com.stream.alquran.broadcast.TRACK_CHANGED");
			local.addAction("com.stream.alquran.broadcast.ERROR");
			local.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioServiceReceiver = new Podcast12527_Episode$AudioServiceReceiver(this);
			
			if (audioServiceReceiver != null)
				this.registerReceiver(audioServiceReceiver, local);			
		}
		
		if (fileDownloaderReceiver == null) {
			
			// Download progress, completion, cancellation and error broadcasts.
			IntentFilter local = new IntentFilter("com.stream.alquran.FileDownloader.broadcast.DOWNLOADED");
			
			local.addAction("com.stream.alquran.FileDownloader.broadcast.PROGRESS");
			local.addAction("com.stream.alquran.FileDownloader.broadcast.CANCELLED");
			local.addAction("com.stream.alquran.FileDownloader.broadcast.ERROR");
			local.addCategory(Intent.CATEGORY_DEFAULT);
			
			fileDownloaderReceiver = new Podcast12527_Episode$FileDownloaderReceiver(this);
			
			if (fileDownloaderReceiver != null)
				this.registerReceiver(fileDownloaderReceiver, local);			
		}
		
		if (cacheServiceReceiver == null) {
			
			// Cache status broadcasts, covering downloaded, loaded, deleted, cancelled and error
			// events among others.
			IntentFilter local = new IntentFilter("com.stream.alquran.AudioCache.broadcast.DOWNLOADED");
			
			local.addAction("com.stream.alquran.AudioCache.broadcast.STATUS_CHANGE");
			local.addAction("com.stream.alquran.AudioCache.broadcast.ALREADY_IN_CACHE");
			local.addAction("com.stream.alquran.AudioCache.broadcast.LOADED");
			local.addAction("com.stream.alquran.AudioCache.broadcast.DOWNLOADING");
			local.addAction("com.stream.alquran.AudioCache.broadcast.DELETED");
			local.addAction("com.stream.alquran.AudioCache.broadcast.CANCELLED");
			local.addAction("com.stream.alquran.AudioCache.broadcast.ERROR");
			local.addCategory(Intent.CATEGORY_DEFAULT);
			
			cacheServiceReceiver = new Podcast12527_Episode$AudioCacheServiceReceiver(this);
			
			if (cacheServiceReceiver != null)
				this.registerReceiver(cacheServiceReceiver, local);			
		}
		
		// If the audio service is not bound yet this returns at once; once connected, the seek bar
		// can be refreshed again.
		updateSeekBar();
	}

	/**
	 * Saves the cache to "Podcast12527_cache.dat", directly or through a SAVE_CACHE intent, then
	 * releases bindings and receivers acquired in onStart.
	 */
	@Override
	protected void onStop() {
		
		super.onStop();
		
		if (audioCache != null) {

			audioCache.saveCache("Podcast12527_cache.dat");

		} else {

			Intent saveIntent = new Intent("com.stream.alquran.AudioCache.action.SAVE_CACHE", null,
					this.getApplicationContext(), AudioCacheService.class);

			saveIntent.putExtra("com.stream.alquran.extra.FILENAME", "Podcast12527_cache.dat");

			startService(saveIntent);
		}
		
		// Both flags are reset so the next onStart binds again, and the service reference is
		// cleared so no code calls an unbound service.
		if (audioBound) {
			
			unbindService(audioConnection);
			
			audioBound = false;
			audioBinding = false;
			
			audioService = null;
		}
		
		// The cache reference is cleared with its binding, so cache-dependent commands fall back
		// to intents or do nothing until the next bind.
		if (cacheBound) {
			
			unbindService(cacheConnection);
			
			cacheBound = false;
			cacheBinding = false;
			
			audioCache = null;
		}
		
		if (audioServiceReceiver != null) {
			
			this.unregisterReceiver(audioServiceReceiver);
			
			audioServiceReceiver = null;
		}
		
		if (fileDownloaderReceiver != null) {
			
			this.unregisterReceiver(fileDownloaderReceiver);
			
			fileDownloaderReceiver = null;
		}
		
		if (cacheServiceReceiver != null) {
			
			this.unregisterReceiver(cacheServiceReceiver);
			
			cacheServiceReceiver = null;
		}
		
		// Cleared so the next lookup finds fresh views, for example after the layout is recreated.
		statusText = null;
		seekBar = null;
		
		ActivityHooks.onStop(this);
	}
 	
}
