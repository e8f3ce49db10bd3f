/*
 * Shows one track of the current podcast playlist and controls its playback and download. onStart
 * picks up the playlist, binds AudioService and AudioCacheService and registers three receivers;
 * onStop saves the cache, unbinds and unregisters them, so the service fields are null while
 * stopped or not yet connected. User actions from the play/pause buttons, context menu and options
 * menu go out as direct service calls or startService intents, and the services answer through
 * broadcasts that the receivers route back into showStatus, updateMenuItems, updateSeekBar and
 * showTrack. currentTrack indexes the displayed item, and getCurrentUri derives the URI every
 * receiver filters on.
 */
package com.stream.alquran;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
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

public class Podcast12532_Episode extends SherlockActivity {
	/**
	 * Shared by all instances; gates the download entries in the context menu and the
	 * download-related items in onPrepareOptionsMenu.
	 */
	private static boolean canDownload = true;
	private static HomeAsUpHelper themeHelper = new HomeAsUpHelper();

	/**
	 * Section index for the action bar title; -1 until looked up in onCreate, and a negative
	 * result makes the title fall back to the app name.
	 */
	int podcastId = -1;
	/**
	 * Index into playlist of the displayed track, -1 when none; saved under "Track" in
	 * onSaveInstanceState and read back in onCreate.
	 */
	int currentTrack = -1;
	private boolean shareEnabled = false;
	Playlist playlist;
	/**
	 * Mode used by the Play context item; replaced from preferences on every onStart.
	 */
	PlayMode playMode = PlayMode.STREAM;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;

	/**
	 * Used by AudioCacheServiceReceiver to post a delayed update after a delete.
	 */
	final Handler handler = new Handler();
	/**
	 * updatePlayButtons swaps the buttons container between these two listeners depending on
	 * whether the track is playing.
	 */
	private EpisodeDownloadClickListener2 playClickListener = new EpisodeDownloadClickListener2(this, (byte) 0);
	private EpisodePlayClickListener9 pauseClickListener = new EpisodePlayClickListener9(this, (byte) 0);
	private ImageView backgroundImage;

	private ServiceConnection audioServiceConnection = new EpisodeAudioConnection(this);

	private ServiceConnection audioCacheConnection = new EpisodeCacheConnection10(this);

	private Podcast12532_Episode$AudioServiceReceiver audioServiceReceiver;
	/**
	 * Posted on the seek bar one second after updateSeekBar while playing; removed in onDestroy.
	 */
	Runnable progressUpdater = new EpisodeProgressUpdater6(this);
	private Podcast12532_Episode$FileDownloaderReceiver fileDownloaderReceiver;
	private Podcast12532_Episode$AudioCacheServiceReceiver audioCacheReceiver;
	private MenuItem gotoCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	SeekBar seekBar;
	/**
	 * Started when playback pauses; stopped when it plays, stops or prepares, and in onDestroy.
	 */
	private RepeatingTask progressTimer = new RepeatingTask(new EpisodeBlinkTask6(this));
	private TextView statusText;

	ProgressBar downloadProgress;
	TextView currentTimeText;
	private TextView totalTimeText;

	/**
	 * onStart binds only when a service's Binding and Bound flags are both false; onStop unbinds
	 * only when the Bound flag is set, then clears both.
	 */
	boolean playerBinding;
	boolean playerBound;
	boolean audioCacheBinding;
	boolean audioCacheBound;
	/** Blink phase of the current time label, flipped by EpisodeBlinkTask6. */
	boolean audioCacheConnected;
	/**
	 * Set by the service connections and cleared in onStop.
	 */
	AudioService audioService;
	AudioCacheService audioCache;

	/**
	 * Lazily finds and keeps the seek bar, returning null when the layout has none; callers then
	 * use the seekBar field directly.
	 */
	final SeekBar getSeekBar() {
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		return seekBar;
	}

	/**
	 * The cache state wins unless the cache is unbound or reports NONE. For example, a URI the
	 * cache marks DOWNLOADED shows DOWNLOADED even with a PLAYING fallback, while an unknown URI
	 * yields PLAYING.
	 */
	final CacheState resolveStatus(String uri, CacheState fallbackState) {
		CacheState status = CacheState.NONE;
		if (audioCache != null)
			status = audioCache.loadItem(uri);
		if (status == CacheState.NONE)
			status = fallbackState;
		return status;
	}

	/**
	 * Switches the screen to the item at index: title, position, date and description, then
	 * status, seek bar and menus, and finally buttons and status aligned with the player. With no
	 * playlist or no item at index nothing changes, currentTrack included.
	 */
	void showTrack(int index) {
		if (playlist == null)
			return;
		AudioItem item = playlist.getItem(index);
		if (item == null)
			return;

		currentTrack = index;
		String mainText = item.getTitle();
		String smallText = item.getDescription();
		String fileDate = "";
		// A parseable date is shown relative to now, at minute resolution with abbreviated units
		// and month; an unparseable one is shown as the raw string.
		if (item.getDate() != null && item.getDate().length() > 0) {
			Date date = DateParser.parse(item.getDate());
			Date todaysDate = new Date();
			if (date != null)
				fileDate = DateUtils.getRelativeTimeSpanString(date.getTime(),
						todaysDate.getTime(), DateUtils.MINUTE_IN_MILLIS,
						DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			else
				fileDate = item.getDate();
		}

		TextView titleText = (TextView) findViewById(R.id.title_text);
		if (titleText != null) {
			titleText.setText(mainText);
		}

		TextView trackText = (TextView) findViewById(R.id.track_text);
		// Shown 1-based: index 0 of a 12-item playlist reads as 1 of 12 through the x_of_y string.
		if (currentTrack != -1 && playlist != null) {
			String trackString = getString(R.string.x_of_y,
					Integer.valueOf(currentTrack + 1),
					Integer.valueOf(playlist.size()));
			if (trackText != null) {
				trackText.setText(trackString);
				trackText.setVisibility(View.VISIBLE);
			}
		} else {
			if (trackText != null)
				trackText.setVisibility(View.GONE);
		}

		TextView dateText = (TextView) findViewById(R.id.date_text);
		if (fileDate == null || fileDate.length() == 0) {
			if (dateText != null)
				dateText.setVisibility(View.GONE);
		} else {
			if (dateText != null) {
				dateText.setText(fileDate);
				dateText.setVisibility(View.VISIBLE);
			}
		}

		TextView descriptionText = (TextView) findViewById(R.id.description_text);
		if (descriptionText != null)
			if (smallText != null)
				descriptionText.setText(smallText);
			else
				descriptionText.setText(getString(R.string.no_description));

		TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
		View artistLine = findViewById(R.id.artist_line);
		TextView artistText = (TextView) findViewById(R.id.artist_text);
		String artist = "";
		if (artist.length() > 0) {
			if (artistHeading != null)
				artistHeading.setVisibility(View.VISIBLE);
			if (artistLine != null)
				artistLine.setVisibility(View.VISIBLE);
			if (artistText != null) {
				artistText.setText(artist);
				artistText.setVisibility(View.VISIBLE);
			}
		} else {
			if (artistHeading != null)
				artistHeading.setVisibility(View.GONE);
			if (artistLine != null)
				artistLine.setVisibility(View.GONE);
			if (artistText != null)
				artistText.setVisibility(View.GONE);
		}

		updateCacheStatus(item.getUri());

		// The item duration is in seconds while the seek bar counts milliseconds, so a 90 s item
		// gives a max of 90000. Items with no duration keep the previous max.
		if (item.getDuration() > 0) {
			setTotalTime(TimeFormatter.formatSeconds(item.getDuration()));
			if (getSeekBar() != null) {
				seekBar.setMax(item.getDuration() * 1000);
			}
		}
		// Runs after the max is set, since setProgress clamps to the current max and an older,
		// smaller max would cut the cached position.
		updateProgressFromCache(item.getUri());

		updateGotoItem();
		updateMenuItems();

		// Same state dispatch as the STATE_CHANGED branch in AudioServiceReceiver, so a freshly
		// shown track reflects the player without waiting for a broadcast.
		if (audioService != null) {
			updatePlayButtons(audioService.isPlaying());
			PlaybackState currentState = audioService.getState();
			if (currentState == PlaybackState.Playing) {
				updateSeekBar();
				stopTimer();
				showStatus(resolveStatus(getCurrentUri(),
						CacheState.PLAYING));
			} else if (currentState == PlaybackState.Paused) {
				startTimer();
				showStatus(CacheState.PAUSED);
			} else if (currentState == PlaybackState.Stopped) {
				resetProgress();
				stopTimer();
				showStatus(resolveStatus(getCurrentUri(),
						CacheState.STOPPED));
			} else if (currentState == PlaybackState.Preparing) {
				stopTimer();
				if (playlist != null) {
					AudioItem currentItem = playlist.getItem(currentTrack);
					if (currentItem != null) {
						if (currentItem.isRemote()
								&& (audioCache == null || !audioCache
										.isLoaded(currentItem.getUri()))) {
							setStatusText(getString(R.string.buffering));
						}
					}
				}
			}
		}
	}

	/**
	 * The intent is both started and bound: when already bound the seek bar is refreshed at once,
	 * otherwise a bind is requested and playerBinding marks it pending.
	 */
	void startPlayerService(Intent intent) {
		startService(intent);
		if (playerBound)
			updateSeekBar();
		else {
			playerBinding = true;
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
	}

	/**
	 * Skips ids already present so an action is never listed twice; the ids are the ones
	 * onContextItemSelected handles.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int stringId) {
		android.view.MenuItem existingItem = menu.findItem(id);
		if (existingItem == null) {
			menu.add(0, id, 0, stringId);
		}
	}

	/**
	 * Playing shows pause and hides play, and the reverse otherwise; the buttons container gets
	 * the matching click listener so a tap on it does the action on display.
	 */
	void updatePlayButtons(boolean isPlaying) {
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null)
			buttonsView.setOnClickListener(isPlaying ? pauseClickListener
					: playClickListener);
		if (playButton != null)
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		if (pauseButton != null)
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
	}

	/**
	 * False without a bound cache; otherwise true for any state other than QUEUED, DOWNLOADING,
	 * DOWNLOADED or PLAYING, for example NONE, CANCELLED or ERROR.
	 */
	private boolean isDownloadable(String uri) {
		boolean isDownloadable = false;
		if (audioCache != null) {
			CacheState status = audioCache.loadItem(uri);
			if (status != CacheState.QUEUED
					&& status != CacheState.DOWNLOADING
					&& status != CacheState.DOWNLOADED
					&& status != CacheState.PLAYING
					)
				isDownloadable = true;
		}
		return isDownloadable;
	}

	/**
	 * True when the player holds this screen's playlist, on whatever track; isCurrentTrackPlaying
	 * also requires the player's track index to equal currentTrack.
	 */
	private boolean isPlayerOnPlaylist() {
		return	audioService != null &&
				playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean isDownloading(String uri) {
		boolean downloading = false;
		if (audioCache != null) {
			CacheState cacheState = audioCache.loadItem(uri);
			if (cacheState == CacheState.QUEUED || cacheState == CacheState.DOWNLOADING)
				downloading = true;
		}
		return downloading;
	}

	private boolean isCurrentTrackPlaying() {
		return	audioService != null &&
				playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist()) &&
				audioService.getTrackIndex() == currentTrack;
	}

	/**
	 * The empty string getCurrentUri returns when nothing is shown never matches.
	 */
	final boolean isCurrentTrack(String uri) {
		return uri != null && uri.length() > 0
				&& uri.equals(getCurrentUri());
	}

	/**
	 * Marks the URI PAUSED in the cache before asking the service to pause, and does nothing
	 * unless the player is on the displayed track of this playlist.
	 */
	final void pausePlayback() {
		boolean isPlayingCurrentPodcast = audioService != null
				&& playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
				&& audioService.getTrackIndex() == currentTrack;
		if (isPlayingCurrentPodcast) {
			if (audioCache != null)
				audioCache.setItem(getCurrentUri(), CacheState.PAUSED);
			Intent pauseIntent = new Intent("com.stream.alquran.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(pauseIntent);
		}
	}

	final void setStatusText(String text) {
		if (statusText == null)
			statusText = (TextView) findViewById(R.id.status_text);
		if (statusText != null)
			statusText.setText(text);
	}

	/**
	 * Get the progress position of the seek bar.
	 * @return the seek bar progress, or 0 without a seek bar
	 */
	private int getSeekProgress() {
		int playPosition = 0;
		if (getSeekBar() != null)
			playPosition = seekBar.getProgress();
		return playPosition;
	}

	/**
	 * Shows the cached state as is; without a bound cache the status text is left unchanged.
	 */
	final void updateCacheStatus(String uri) {
		if (audioCache != null) {
			CacheState cacheStatus = audioCache.loadItem(uri);
			showStatus(cacheStatus);
		}
	}

	/**
	 * Returns an empty string, not null, when there is no playlist or no item at currentTrack, so
	 * callers can compare with equals directly.
	 */
	final String getCurrentUri() {
		String currentUri = "";
		if (playlist != null && playlist.getItem(currentTrack) != null)
			currentUri = playlist.getItem(currentTrack).getUri();
		return currentUri;
	}

	/**
	 * A saved position of 0 or less resets the seek bar and time text, unless the player is on
	 * this track.
	 */
	final void updateProgressFromCache(String uri) {
		if (audioCache != null) {
			int playPosition = audioCache.getInt(uri);
			if (playPosition > 0) {
				if (getSeekBar() != null) {
					seekBar.setProgress(playPosition);
					setCurrentTime(TimeFormatter.formatMillis(playPosition));
				}
			} else if (!isCurrentTrackPlaying()) {
				resetProgress();
			}
		}
	}

	/**
	 * Example: showing track 3 while the player is on this playlist and its current index is 5
	 * makes the item visible; showing track 5 hides it. The menu is invalidated only when
	 * visibility flips.
	 */
	final void updateGotoItem() {
		if (gotoCurrentTrackItem != null) {
			boolean oldVisible = gotoCurrentTrackItem.isVisible();
			boolean newVisible = true;
			if (audioService == null || currentTrack == -1 || !isPlayerOnPlaylist() ||
				(playlist != null && playlist.getCurrentIndex() == currentTrack))
				newVisible = false;
			if (oldVisible != newVisible) {
				gotoCurrentTrackItem.setVisible(newVisible);
				invalidateOptionsMenu();
			}
		}
	}

	private void setTotalTime(String text) {
		if (totalTimeText == null)
			totalTimeText = (TextView) findViewById(R.id.time_total);
		if (totalTimeText != null) 
			totalTimeText.setText(text);
	}

	/**
	 * The download and cancel items apply only to remote items that are not yet fully cached, the
	 * delete item only to cached remote items. Without a cache service or playlist all three are
	 * hidden. The menu is rebuilt only if something changed.
	 */
	final void updateMenuItems() {
		boolean menuChanged = false;
		boolean visible;
		if (audioCache != null && playlist != null) {
			final String uri = getCurrentUri();
			AudioItem item = playlist.getItem(currentTrack);
			// Streamable means remote and not fully in the cache; download and cancel apply only
			// then.
			boolean streamable = (item != null && 
					item.isRemote() && 
					!audioCache.isLoaded(uri));
			if (downloadItem != null) {
				visible = downloadItem.isVisible();
				boolean newVisible = (streamable && isDownloadable(uri));
				if (visible != newVisible) {
					downloadItem.setVisible(newVisible);
					menuChanged = true;
				}
			}
			if (cancelDownloadItem != null) {
				visible = cancelDownloadItem.isVisible();
				// Cancel is offered only for DOWNLOADING here, not for QUEUED.
				boolean newVisible = (streamable && audioCache.loadItem(uri) == CacheState.DOWNLOADING);
				if (visible != newVisible) {
					cancelDownloadItem.setVisible(newVisible);
					menuChanged = true;
				}

			}
			if (deleteItem != null) {
				visible = deleteItem.isVisible();
				boolean newVisible = (item != null && item.isRemote() && audioCache.isLoaded(getCurrentUri()));
				if (visible != newVisible) {
					deleteItem.setVisible(newVisible);
					menuChanged = true;
				}
			}
		} else {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				menuChanged = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				menuChanged = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				menuChanged = true;
			}
		}
		if (menuChanged)
			invalidateOptionsMenu();
	}

	final void setCurrentTime(String text) {
		if (currentTimeText == null) 
			currentTimeText = (TextView) findViewById(R.id.time_current);
		if (currentTimeText != null)
			currentTimeText.setText(text);
	}

	/**
	 * Sets the position to 0 and the label to 0:00 but leaves the max as it is.
	 */
	final void resetProgress() {
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTime("0:00");
	}

	final void updateSeekBar() {
		// Always looks the seek bar up again rather than reusing the field, and returns early
		// while the player is unbound.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null || audioService == null)
			return;

		boolean isCurrentTrackPlaying = false;
		isCurrentTrackPlaying = playlist != null &&
								playlist.isSamePlaylist(audioService.getPlaylist()) &&
								audioService.getTrackIndex() == currentTrack;
		// When the player is prepared and on this track, max, position and total time come from
		// the service in milliseconds; otherwise the position saved in the cache for the item's
		// URI is shown.
		if (audioService.isPrepared() &&
			isCurrentTrackPlaying) {
			// The player is prepared and on the current track.
			seekBar.setMax(audioService.getDuration());
			int playPosition = audioService.getPosition();
			if (playPosition > 0) {
				seekBar.setProgress(playPosition);
				setCurrentTime(TimeFormatter.formatMillis(playPosition));
			} else {
				seekBar.setProgress(0);
				setCurrentTime("0:00");
			}
			int duration = audioService.getDuration();
			if (duration > 0) {
				setTotalTime(TimeFormatter.formatMillis(duration));
			} else {
				setTotalTime("0:00");
			}
			if (audioService.isPlaying()) {
				// The updater is posted only while playing; a paused or stopped player gets a
				// one-off refresh.
				seekBar.postDelayed(progressUpdater, 1000);
			}
		} else {
			// Not initialized
			AudioItem item = null;
			if (playlist != null)
				item = playlist.getItem(currentTrack);
			if (audioCache != null && item != null) {
				// Try to load the position from cache.
				int playPosition = audioCache.getInt(item.getUri());
				if (playPosition > 0) {
					seekBar.setProgress(playPosition);
					setCurrentTime(TimeFormatter.formatMillis(playPosition));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			} else {
				// No cache, just set the SeekBar at 0
				seekBar.setProgress(0);
			}
		}
		// Replaces any earlier listener. While the thumb is dragged the timer stops and the time
		// label hides, its text following the thumb through formatMillis; releasing shows the
		// label and restarts the timer.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar seekBar) {
				if (currentTimeText != null) {
					currentTimeText.setVisibility(View.VISIBLE);
					startTimer();
				}
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
				if (audioService != null) {
					stopTimer();
					if (currentTimeText != null)
						currentTimeText.setVisibility(View.GONE);
				}
			}

			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				if (fromUser) {
					setCurrentTime(TimeFormatter.formatMillis(progress));
				}
			}
		});
		// The play button is shown unless the player is playing this very track.
		updatePlayButtons(audioService.isPlaying() && isCurrentTrackPlaying);
	}

	final void startTimer() {
		if (progressTimer != null) {
			progressTimer.start();
		}
	}

	/**
	 * Acts only once the time label has been found, and always leaves the label visible after
	 * stopping.
	 */
	final void stopTimer() {
		if (progressTimer != null && currentTimeText != null) {
			progressTimer.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onBackPressed() {
		ActivityHooks.onBackPressed(this);
		finish();
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		// Ids 11 to 19 are the context items added by onCreateContextMenu through addMenuItem.
		switch (item.getItemId()) {
		case 14: // Stream
			startPlayback(PlayMode.STREAM);
			return true;
		case 15: // Play
			startPlayback(playMode);
			return true;
		// With the cache unbound, the request goes to AudioCacheService as a DOWNLOAD intent whose
		// AUTOPLAY extra matches the third download argument.
		case 11: // Download then Play
			if (audioCache != null)
				audioCache.download(getCurrentUri(), false, true);
			else {
				Intent downloadIntent = new Intent("com.stream.alquran.AudioCache.action.DOWNLOAD", null, 
						getApplicationContext(), AudioCacheService.class);
				downloadIntent.putExtra("com.stream.alquran.extra.FROM_URI", getCurrentUri());
				downloadIntent.putExtra("com.stream.alquran.extra.AUTOPLAY", true);
				startService(downloadIntent);
			}
			return true;
		case 12: // Download
			if (audioCache != null)
				audioCache.download(getCurrentUri(), false, false);
			else {
				Intent downloadIntent = new Intent("com.stream.alquran.AudioCache.action.DOWNLOAD", null, 
						getApplicationContext(), AudioCacheService.class);
				downloadIntent.putExtra("com.stream.alquran.extra.FROM_URI", getCurrentUri());
				downloadIntent.putExtra("com.stream.alquran.extra.AUTOPLAY", false);
				startService(downloadIntent);
			}
			return true;
		case 13: // Cancel download
			if (audioCache != null) 
				audioCache.cancelDownload(getCurrentUri());
			return true;
		case 16: // Pause
			if (isCurrentTrackPlaying())
				pausePlayback();
			return true;
		case 17: // Stop
			if (isPlayerOnPlaylist()) {
				Intent stopIntent = new Intent("com.stream.alquran.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(stopIntent);
			}
			return true;
		// Seeks the player to 0 and clears the saved position of the playlist's current item,
		// which is the playing one and can differ from the displayed track; the seek bar resets
		// only when the two coincide.
		case 18: // Rewind
			if (isPlayerOnPlaylist()) {
				audioService.seekTo(0);
				if (audioCache != null && playlist != null) {
					AudioItem nextItem = playlist.getCurrentItem();
					if (nextItem != null) 
						audioCache.putInt(nextItem.getUri(), 0);
				}
				if (getSeekBar() != null) {
					if (isCurrentTrackPlaying()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
			}
			return true;
		case 19: // Delete
			if (audioCache != null)
				audioCache.deleteFile(getCurrentUri());
			else {
				Intent deleteIntent = new Intent("com.stream.alquran.AudioCache.action.DELETE", null, 
						getApplicationContext(), AudioCacheService.class);
				deleteIntent.putExtra("com.stream.alquran.extra.FROM_URI", getCurrentUri());
				startService(deleteIntent);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.podcast_episode_podcast12532);

		// An invalid color string only leaves the default color, as the IllegalArgumentException
		// is swallowed.
		TextView statusText = (TextView) findViewById(R.id.status_text);
		if (statusText != null) {
			try {
				statusText.setTextColor(ColorParser.parseColor("#bebebe"));
			} catch (IllegalArgumentException e) {}
		}

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}

		if (podcastId == -1)
			podcastId = ActionBarHelper.getSectionIndex(this, "com.stream.alquran.Podcast12532");

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ActionBarHelper.setupActionBar(actionBar, true, themeHelper.shouldUseHomeAsUp(this, "list"));
			if (podcastId >= 0)
				ActionBarHelper.setTitle(actionBar, ActionBarHelper.getTitle(this, podcastId));
			else
				ActionBarHelper.setTitle(actionBar, getString(R.string.app_name));
		}

		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null)
			ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.podcast12532_background_image);

		View backgroundFrosting = findViewById(R.id.background_frosting);
		if (backgroundFrosting != null)
			backgroundFrosting.setBackgroundColor(0x7F333333);

		// Restores the index written by onSaveInstanceState; the track is shown here only when a
		// playlist is already set, otherwise onStart shows it.
		if (savedInstanceState != null) {
			currentTrack = savedInstanceState.getInt("Track");
			if (playlist != null && currentTrack != -1)
				showTrack(currentTrack);
		}

		if (playlist != null && currentTrack == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast12532_PlaylistManager.getCurrentPlaylist();
				showTrack(trackIndex);
			}
		}

		ActivityHooks.onCreate(this);
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null)
			return;
		// Without a bound cache and a playlist only the header is set.
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		// Uncached remote items get download, cancel, stream, pause and stop choices; other items
		// get play, pause and stop. Rewind and delete are added for both kinds.
		if (audioCache != null && playlist != null) {
			AudioItem item = playlist.getItem(currentTrack);
			boolean streamable = (item != null &&
						item.isRemote() &&
						!audioCache.isLoaded(getCurrentUri()));
			if (streamable) {
				if (canDownload && isDownloadable(getCurrentUri())) {
					addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, 12, R.string.audio_context_menu_download);
				}
				if (isDownloading(getCurrentUri()))
					addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
				// Stream is offered unless the item is already streaming, downloading, downloaded,
				// playing or paused, so NONE or QUEUED still allow it.
				boolean canStream = false;
				String uri = getCurrentUri();
				if (audioCache != null) {
					CacheState status = audioCache.loadItem(uri);
					canStream = status != CacheState.STREAMING &&
							status != CacheState.DOWNLOADING &&
							status != CacheState.DOWNLOADED &&
							status != CacheState.PLAYING &&
							status != CacheState.PAUSED;
				}
				if (canStream)
					addMenuItem(menu, 14, R.string.audio_context_menu_stream);
				if (isCurrentTrackPlaying() && audioService.isPlaying()) {
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}
				if (isCurrentTrackPlaying() &&
					(audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			} else {
				if (audioService != null) {
					if (!isCurrentTrackPlaying() || !audioService.isPlaying())
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					if (isCurrentTrackPlaying() && audioService.isPlaying()) {
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}
					if (isCurrentTrackPlaying() &&
						(audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
				} else {
					if (!isCurrentTrackPlaying() || !audioService.isPlaying())
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
				}
			}
			// Rewind appears once the seek bar shows any progress; delete whenever the current URI
			// is in the cache.
			if (seekBar != null && seekBar.getProgress() > 0)
				addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
			if (audioCache.isLoaded(getCurrentUri()))
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 0: // About
			dialog = AboutDialog.createAboutDialog(this);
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
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		// Share text is the item's title, then a parenthesized list of artist, album and formatted
		// date where present, then the URI, wrapped in listening_to. For example, title Ep and
		// artist A with no album or date gives Ep (A) followed by the URI. Without a playlist the
		// activity title is used.
		if (shareEnabled) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				ShareActionProvider shareActionProvider = (ShareActionProvider) shareMenuItem.getActionProvider();
				if (shareActionProvider != null) {
					shareActionProvider.setShareHistoryFileName("share_history.xml");
					String shareString = "";
					String title = getTitle().toString();
					if (playlist != null) {
						AudioItem item = playlist.getItem(currentTrack);
						if (item != null) {
							String mainText = item.getTitle();
							String city = item.getArtist();
							String country = item.getAlbum();
							String fileDate = item.getDate();
							boolean hasCity = city != null && city.length() > 0;
							boolean hasCountry = country != null && country.length() > 0;
							boolean hasDate = fileDate != null && fileDate.length() > 0;
							if (hasCity || hasCountry || hasDate) {
								mainText += " (";
								if (hasCity) {
									mainText += city;
									if (hasCountry)
										mainText += ", " + country;
									if (hasDate) {
										Date date = DateParser.parse(fileDate);
										if (date != null) 
											mainText += ", " +
													DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								} else if (hasCountry) {
									mainText += country;
									if (hasDate) {
										Date date = DateParser.parse(fileDate);
										if (date != null) 
											mainText += ", " +
													DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								} else if (hasDate) {
									Date date = DateParser.parse(fileDate);
									if (date != null) 
										mainText +=
												DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
								mainText += ")";
							}
							mainText += " ";
							mainText += item.getUri();
							shareString = mainText;
						}
					} else {
						shareString = title;
					}
					Intent shareIntent = new Intent(Intent.ACTION_SEND);
					shareIntent.setType("text/plain");
					shareIntent.putExtra(Intent.EXTRA_TEXT,
							getString(R.string.listening_to, 
									shareString
							)
					);
					shareActionProvider.setShareIntent(shareIntent);
				}
			}
		} else {
			// With sharing off the share item is removed from the menu.
			menu.removeItem(R.id.share);
		}
		ActionBarHelper.addCommonItems(inflater, menu, true);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		ActivityHooks.onDestroy(this);
		super.onDestroy();
		// Stops the timer and removes any pending progressUpdater so neither runs after the
		// activity is gone; the background image then drops its drawables.
		if (progressTimer != null)
			progressTimer.stop();
		if (getSeekBar() != null)
			seekBar.removeCallbacks(progressUpdater);
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		if (intent != null) {
			// setIntent keeps getIntent current for later onStart calls. The playlist is replaced
			// only when the manager has one, and a missing TRACK_INDEX leaves the shown track as
			// it is.
			setIntent(intent);
			Playlist queuePlaylist =  Podcast12532_PlaylistManager.getCurrentPlaylist();
			if (queuePlaylist != null)
				playlist = queuePlaylist;
			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (trackIndex != -1)
				showTrack(trackIndex);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem aItem) {
		switch (aItem.getItemId()) {
		case R.id.preferences:
			Intent settingsActivity = new Intent(this,
					PodcastPreferences.class);
			startActivity(settingsActivity);
			return true;
		// Same download request as the plain Download context item, without autoplay.
		case R.id.download: // Download
			if (audioCache != null)
				audioCache.download(getCurrentUri(), false, false);
			else {
				Intent downloadIntent = new Intent("com.stream.alquran.AudioCache.action.DOWNLOAD", null, 
						getApplicationContext(), AudioCacheService.class);
				downloadIntent.putExtra("com.stream.alquran.extra.FROM_URI", getCurrentUri());
				downloadIntent.putExtra("com.stream.alquran.extra.AUTOPLAY", false);
				startService(downloadIntent);
			}
			return true;
		case R.id.cancel_download: // Cancel
			if (audioCache != null) 
				audioCache.cancelDownload(getCurrentUri());
			return true;
		case R.id.stop: // Stop
			if (isPlayerOnPlaylist()) {
				Intent stopIntent = new Intent("com.stream.alquran.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(stopIntent);
			}
			return true;
		case R.id.rewind: // Rewind
			if (isPlayerOnPlaylist()) {
				audioService.seekTo(0);
				if (audioCache != null && playlist != null) {
					AudioItem nextItem = playlist.getCurrentItem();
					if (nextItem != null) 
						audioCache.putInt(nextItem.getUri(), 0);
				}
				if (getSeekBar() != null) {
					if (isCurrentTrackPlaying()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
			}
			return true;
		case R.id.delete: // Delete file
			if (audioCache != null)
				audioCache.deleteFile(getCurrentUri());
			else {
				Intent deleteIntent = new Intent("com.stream.alquran.AudioCache.action.DELETE", null, 
						getApplicationContext(), AudioCacheService.class);
				deleteIntent.putExtra("com.stream.alquran.extra.FROM_URI", getCurrentUri());
				startService(deleteIntent);
			}
			return true;
		// Shows the playlist's current track, or a toast when its index is -1 or there is no
		// playlist.
		case R.id.goto_current_track: // Go to Current Track
			if (playlist != null) {
				int track = playlist.getCurrentIndex();
				if (track != -1)
					showTrack(track);
				else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			return true;
		default:
			if (ActionBarHelper.handleMenuItem(this, aItem)) {
				return true;
			}
			return super.onOptionsItemSelected(aItem);
		}
	}

	@Override
	protected void onPause() {
		ActivityHooks.onPause(this);
		super.onPause();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Visible only when the player holds this playlist and the playlist's current index is set
		// and differs from the displayed track.
		if (gotoCurrentTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean isTrackOnPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int playingTrack = playlist.getCurrentIndex();
				boolean v = isTrackOnPlaylist && 
						playingTrack != -1 &&
						playingTrack != currentTrack;
				gotoCurrentTrackItem.setVisible(v);
			} else {
				gotoCurrentTrackItem.setVisible(false);
			}
		}
		// Unlike updateMenuItems this also honors canDownload, and cancel covers QUEUED as well as
		// DOWNLOADING through isDownloading.
		if (canDownload && audioCache != null && playlist != null) {
			final String uri = getCurrentUri();
			AudioItem item = playlist.getItem(currentTrack);
			boolean streamable = (item != null && 
					item.isRemote() && 
					!audioCache.isLoaded(uri));
			if (downloadItem != null) {
				downloadItem.setVisible(streamable && isDownloadable(uri));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(streamable && isDownloading(uri));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(item != null && item.isRemote() && audioCache.isLoaded(getCurrentUri()));
			}
		} else {
			if (downloadItem != null) {
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null) {
				deleteItem.setVisible(false);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		ActivityHooks.onResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back in onCreate under the same key.
		outState.putInt("Track", currentTrack);
	}

	@Override
	protected void onStart() {
		super.onStart();
		ActivityHooks.onStart(this);

		// The playlist is fetched from Podcast12532_PlaylistManager only while unset; an already
		// set currentTrack wins over the intent's TRACK_INDEX.
		if (playlist == null) {
			playlist = Podcast12532_PlaylistManager.getCurrentPlaylist();
			playlist = Podcast12532_PlaylistManager.getCurrentPlaylist();
		}
		if (playlist != null) {
			if (currentTrack != -1)
				showTrack(currentTrack);
			else {
				Intent intent = getIntent();
				if (intent != null) {
					int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (trackIndex != -1)
						showTrack(trackIndex);
				}
			}
		}
		playMode = PodcastPreferences.getPlayMode(this);

		// The START intent carries player type 2, like the PLAY intents this activity sends.
		if (!playerBound && !playerBinding) {
			playerBinding = true;
			Intent intent = new Intent("com.stream.alquran.audio.action.START", null, 
					getApplicationContext(), AudioService.class);
			intent.putExtra("com.stream.alquran.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!audioCacheBound && !audioCacheBinding) {
			audioCacheBinding = true;
			Intent intent = new Intent("com.stream.alquran.AudioCache.action.START", null, 
					getApplicationContext(), AudioCacheService.class);
			bindService(intent, audioCacheConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is created and registered only while its field is null, and onStop nulls
		// it after unregistering, so a stop-start cycle registers each receiver once.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.stream.alquran.broadcast.STATE_CHANGED");
			filter.addAction("com.stream.alquran.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.stream.alquran.broadcast.POSITION_CHANGED");
			filter.addAction("com.stream.alquran.broadcast.TRACK_CHANGED");
			filter.addAction("com.stream.alquran.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Podcast12532_Episode$AudioServiceReceiver(this);
			if (audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, filter);
		}
		if (fileDownloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.stream.alquran.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.stream.alquran.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.stream.alquran.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.stream.alquran.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new Podcast12532_Episode$FileDownloaderReceiver(this);
			if (fileDownloaderReceiver != null)
				registerReceiver(fileDownloaderReceiver, filter);
		}
		if (audioCacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.stream.alquran.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.stream.alquran.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.stream.alquran.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.stream.alquran.AudioCache.broadcast.DELETED");
			filter.addAction("com.stream.alquran.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.stream.alquran.AudioCache.broadcast.ERROR");
			filter.addAction("com.stream.alquran.AudioCache.broadcast.LOADED");
			filter.addAction("com.stream.alquran.AudioCache.broadcast.DOWNLOADING");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new Podcast12532_Episode$AudioCacheServiceReceiver(this);
			if (audioCacheReceiver != null)
				registerReceiver(audioCacheReceiver, filter);
		}
		// updateSeekBar returns at once while audioService is still null.
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		// The cache is saved as Podcast12532_cache.dat, the name the LOADED branch of
		// AudioCacheServiceReceiver reacts to; with the cache unbound a SAVE_CACHE intent asks the
		// service to save it.
		super.onStop();

		// Save this current in-memory cache to disk.
		if (audioCache != null)
			audioCache.saveCache("Podcast12532_cache.dat");
		else {
			Intent intent = new Intent("com.stream.alquran.AudioCache.action.SAVE_CACHE", null,
					getApplicationContext(), AudioCacheService.class);
			intent.putExtra("com.stream.alquran.extra.FILENAME", "Podcast12532_cache.dat");
			startService(intent);
		}

		// Unbinding clears both flags and the service field, so the next onStart binds again.
		if (playerBound) {
			unbindService(audioServiceConnection);
			playerBound = false;
			playerBinding = false;
			audioService = null;
		}
		if (audioCacheBound) {
			unbindService(audioCacheConnection);
			audioCacheBound = false;
			audioCacheBinding = false;
			audioCache = null;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (fileDownloaderReceiver != null) {
			unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		if (audioCacheReceiver != null) {
			unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}
		// Cached views are dropped and looked up again on next use.
		statusText = null;
		seekBar = null;
		ActivityHooks.onStop(this);
	}

	/**
	 * Start playing the current track.
	 * @param mode the play mode to use when the track is not cached
	 */
	void startPlayback(PlayMode mode) {
		// Does nothing without a playlist or with an invalid currentTrack. The bound player is
		// handed the playlist first, so the TRACK_INDEX sent afterwards refers to it.
		if (playlist != null && playlist.isValidIndex(currentTrack)) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.refresh();
				audioService.setActive(true);
			}
			AudioItem item = playlist.getItem(currentTrack);
			if (item != null) {
				// Local and stream items play directly. Remote items play from the cache when
				// fully loaded, stream in STREAM mode, and in any other mode are downloaded with
				// autoplay when downloadable and external storage is available.
				if (item.isLocal() || item.isStream()) {
					Intent intent = new Intent("com.stream.alquran.audio.action.PLAY", null,
							getApplicationContext(), AudioService.class);
					intent.putExtra("com.stream.alquran.extra.TRACK_INDEX", currentTrack);
					intent.putExtra("com.stream.alquran.extra.PLAYER_TYPE", 2);
					// The seek bar position in milliseconds is sent as SEEK_TO and also saved in
					// the cache for the URI.
					int seekTo = getSeekProgress();
					intent.putExtra("com.stream.alquran.extra.SEEK_TO", seekTo);
					if (audioCache != null)
						audioCache.putInt(item.getUri(), seekTo);
					showStatus(CacheState.PLAYING);
					startPlayerService(intent);
				} else if (!item.isUnavailable() && item.isRemote()) {
					if (audioCache != null) {
						if (audioCache.isLoaded(item.getUri())) {
							// Play from cache
							Intent intent = new Intent("com.stream.alquran.audio.action.PLAY", null,
									getApplicationContext(), AudioService.class);
							intent.putExtra("com.stream.alquran.extra.TRACK_INDEX", currentTrack);
							intent.putExtra("com.stream.alquran.extra.PLAYER_TYPE", 2);
							int seekTo = getSeekProgress();
							intent.putExtra("com.stream.alquran.extra.SEEK_TO", seekTo);
							audioCache.putInt(item.getUri(), seekTo);
							// STREAMING is shown when the player's current item is this track and
							// it is still streaming; otherwise PLAYING.
							if (audioService != null &&
								isCurrentTrack(audioService.getCurrentItem().getUri()) &&
								audioService.isStreaming()) {
								showStatus(CacheState.STREAMING);
							} else {
								showStatus(CacheState.PLAYING);
							}
							startPlayerService(intent);
						} else {
							// Stream or download
							if (mode == PlayMode.STREAM) {
								Intent intent = new Intent("com.stream.alquran.audio.action.PLAY", null,
										getApplicationContext(), AudioService.class);
								intent.putExtra("com.stream.alquran.extra.TRACK_INDEX", currentTrack);
								intent.putExtra("com.stream.alquran.extra.PLAYER_TYPE", 2);
								int seekTo = getSeekProgress();
								intent.putExtra("com.stream.alquran.extra.SEEK_TO", seekTo);
								audioCache.putInt(item.getUri(), seekTo);
								// PLAYING is shown when the player already plays this track from a
								// local file; otherwise STREAMING.
								if (audioService != null &&
									isCurrentTrack(audioService.getCurrentItem().getUri()) &&
									audioService.isPlayingLocalFile()) {
									showStatus(CacheState.PLAYING);
								} else {
									showStatus(CacheState.STREAMING);
								}
								startPlayerService(intent);
							} else if (isDownloadable(item.getUri())) {
								String uri = item.getUri();
								if (uri != null && uri.length() > 0) {
									if (StorageChecker.isExternalStorageAvailable()) {
										audioCache.putInt(item.getUri(), getSeekProgress());
										// The third argument requests autoplay, as the
										// Download-then-Play item does; a false return is reported
										// by a toast.
										boolean downloadStarted = audioCache.download(uri, false, true);
										if (!downloadStarted)
											Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
									} else {
										// Can't write to external storage.
										Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
									}
								}
							}
						}
					} else {
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	/**
	 * STOPPED and READY clear the text; every other state shows its label.
	 */
	void showStatus(CacheState status) {
		if (statusText == null)
			statusText = (TextView) findViewById(R.id.status_text);
		if (statusText != null) {
			if (status == CacheState.STOPPED || status == CacheState.READY)
				statusText.setText("");
			else
				statusText.setText(status.getLabel(this));
		}
	}
}
