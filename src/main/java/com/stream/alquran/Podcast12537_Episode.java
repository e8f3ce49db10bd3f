/*
 * Shows one episode of a playlist and lets the user play, pause, stream, download, cancel or
 * delete it. onStart loads the playlist, shows the track, binds the audio and cache services and
 * registers three receivers; these call back into package-private methods such as
 * updateStatusText, updateMenuItems and syncProgress. onStop saves the cache file, unbinds the
 * services, unregisters the receivers and drops cached views. trackIndex selects the item that
 * everything works on, and getCurrentUri maps it to the uri that receivers and the cache use as
 * their key. Playback requests go to AudioService as intents through startService, while download
 * and delete use the bound AudioCacheService and fall back to service intents when it is absent.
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

public class Podcast12537_Episode extends SherlockActivity {

	/**
	 * updatePlayButtons swaps these handlers on the buttons area: play while stopped and pause
	 * while playing.
	 */
	private ActionClickListener playClickListener = new ActionClickListener();
	private EpisodeClickListener pauseClickListener = new EpisodeClickListener();
	
	/**
	 * Section index for the action bar title, looked up in onCreate while it is still -1; a
	 * negative result falls back to the app name.
	 */
	int titleId = -1;

	/**
	 * Index of the shown item in playlist; it is -1 until showTrack accepts one, and is saved
	 * under "Track" when the activity is recreated.
	 */
	int trackIndex = -1;
	
	private boolean shareEnabled = false;
	
	Playlist playlist;
	/**
	 * Reread from preferences on each onStart; in playTrack only PlayMode.STREAM streams an
	 * uncached remote item, and any other mode downloads it first.
	 */
	PlayMode playMode = PlayMode.STREAM;

	final Handler handler = new Handler();
	boolean audioServiceBound;
	private ServiceConnection audioServiceConnection = new AudioServiceConnection(this);

	AudioService audioService;
	boolean audioCacheBound;
	private ServiceConnection audioCacheConnection = new CacheServiceConnection(this);
	AudioCacheService audioCache;
	boolean playlistReady;
	/**
	 * These flags are set when bindService is called and cleared in onStop once bound, so onStart
	 * does not bind again while a connection is pending.
	 */
	private boolean audioServiceBinding;
	private boolean audioCacheBinding;
	
	private Podcast12537_Episode$AudioServiceReceiver audioServiceReceiver;
	private Podcast12537_Episode$FileDownloaderReceiver fileDownloaderReceiver;
	private Podcast12537_Episode$AudioCacheServiceReceiver audioCacheReceiver;

	/**
	 * Blinks the current time while paused; pauseProgressAnimation starts it, and
	 * startProgressAnimation and onDestroy stop it.
	 */
	private RepeatingTask blinker = new RepeatingTask(new BlinkRunnable(this));

	/**
	 * syncProgress posts this to the seek bar one second ahead while the service plays, and
	 * onDestroy removes it.
	 */
	Runnable progressUpdater = new ProgressUpdateRunnable(this);

	/**
	 * When false, the context menu leaves out the two download entries and onPrepareOptionsMenu
	 * hides download, cancel and delete.
	 */
	private static boolean downloadEnabled = true;

	private static HomeAsUpHelper homeAsUpHelper = new HomeAsUpHelper();	
	
	private ImageView backgroundImage;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;

	/**
	 * The activity and both receivers find the download bar on first use and share it through this
	 * field.
	 */
	ProgressBar downloadProgress;
	private TextView statusText;
	SeekBar seekBar;
	TextView currentTimeText;
	private TextView totalTimeText;
	
	/**
	 * Options menu entries captured in onCreateOptionsMenu; they stay null until the menu exists,
	 * so every update method checks them first.
	 */
	private MenuItem gotoCurrentItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	
	/**
	 * Finds the seek bar once and keeps it; onStop clears the field, so the next call looks it up
	 * again.
	 */
	final SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		
		return seekBar;
	}

	/**
	 * Returns the cache's stored state for uri, or defaultState when the state is NONE or no cache
	 * is bound; e.g. a file stored as DOWNLOADED keeps showing DOWNLOADED while it plays, and one
	 * without an entry shows PLAYING.
	 */
	final CacheState statusOrDefault(String uri, CacheState defaultState) {
		CacheState state = CacheState.NONE;
		
		if (audioCache != null) {
			state = audioCache.loadItem(uri);
		}
		 
		if (state == CacheState.NONE) {
			state = defaultState;
		}
		
		return state;
	}

	/**
	 * Does nothing without a playlist or an item at the index. Otherwise it makes the index
	 * current, fills title, counter, date, description and status, sizes the seek bar and restores
	 * the position. With a bound audio service, it then applies the service's playback state the
	 * way the audio receiver does.
	 */
	void showTrack(int trackIndex) {
		AudioItem item;

		if (playlist == null) {
			return;
		}
		
		item = playlist.getItem(trackIndex);
		
		if (item == null) {
			return;
		}
		
		this.trackIndex = trackIndex;
		
		{
			String title = item.getTitle();
			String description = item.getDescription();
			String date = "";
			
			if (item.getDate() != null && item.getDate().length() > 0) {
				// A date that parses is shown relative to now at minute resolution, e.g. an
				// abbreviated "2 hours ago"; one that does not parse is shown as its raw text.
				final Date itemDate = DateParser.parse(item.getDate());
				final Date today = new Date();

				if (itemDate != null) {
					date = (DateUtils.getRelativeTimeSpanString(
							itemDate.getTime(), today.getTime(),
							DateUtils.MINUTE_IN_MILLIS,
							DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_RELATIVE)).toString();
				} else {
					date = item.getDate();
				}
			}
			
			{
				TextView textView = (TextView) findViewById(R.id.title_text);
				if (textView != null) {
					textView.setText(title);
				}
			}

			{
				TextView textView = (TextView) findViewById(R.id.track_text);
				if (this.trackIndex != -1 && playlist != null) {
					// The counter is 1-based, e.g. index 0 in a 12-item playlist reads as 1 of 12.
					final String displayTrackText = getString(R.string.x_of_y, Integer.valueOf(this.trackIndex + 1), Integer.valueOf(playlist.size()));
					if (textView != null) {
						textView.setText(displayTrackText);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}

			{
				TextView textView = (TextView) findViewById(R.id.date_text);
				if (date != null && date.length() > 0) {
					if (textView != null) {
						textView.setText(date);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}

			{
				TextView textView = (TextView) findViewById(R.id.description_text);
				if (textView != null) {
					if (description != null) {
						textView.setText(description);
					} else {
						textView.setText(getString(R.string.no_description));
					}
				}
			}

			{
				// The artist section stays hidden while the artist is empty

				TextView artistHeadingText = (TextView) findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				TextView artistText = (TextView) findViewById(R.id.artist_text);

				String artist = "";
				
				if (artist.length() > 0) {
					if (artistHeadingText != null) {
						artistHeadingText.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText("");
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeadingText != null) {
						artistHeadingText.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
			}

			updateStatusFor(item.getUri());

			// The duration is in seconds, and the seek bar counts it times 1000, e.g. 90 seconds
			// gives a max of 90000; a zero duration leaves the previous max and total time in
			// place.
			if (item.getDuration() > 0) {
				setTotalTime(TimeFormatter.formatSeconds(item.getDuration()));

				if (getSeekBar() != null) {
					seekBar.setMax(item.getDuration() * 1000);
				}
			}
			// restoreProgress moves the seek bar to a cached position above 0, and otherwise
			// resets it unless the service is on this track.
			restoreProgress(item.getUri());
			
			updateMenuVisibility();
			updateMenuItems();

			// Without a bound audio service the play buttons keep their current state until a
			// broadcast or syncProgress changes them.
			if (audioService != null) {
				updatePlayButtons(audioService.isPlaying());

				final PlaybackState state = audioService.getState();
				
				if (state == PlaybackState.Playing) {
					syncProgress();
					startProgressAnimation();
					updateStatusText(statusOrDefault(getCurrentUri(), CacheState.PLAYING));
				} else if (state == PlaybackState.Paused) {
					pauseProgressAnimation();
					updateStatusText(CacheState.PAUSED);
				} else if (state == PlaybackState.Stopped) {
					resetProgress();
					startProgressAnimation();
					updateStatusText(statusOrDefault(getCurrentUri(), CacheState.STOPPED));
				} else if (state == PlaybackState.Preparing) {
					startProgressAnimation();
					if (playlist != null) {
						final AudioItem currentItem = playlist.getItem(this.trackIndex);
						final boolean downloadable = currentItem != null && currentItem.isRemote();
						
						if (downloadable
								&& (audioCache == null
								|| !audioCache.isLoaded(currentItem.getUri()))) {
							// Buffering replaces the status only for a remote item that the cache
							// has not loaded yet.
							setStatusMessage(getString(R.string.buffering));
						}
					}
				}
			}
		}
	}
	
	/**
	 * startService keeps the service running apart from the binding, and bindService runs only
	 * while unbound; once bound, only the seek bar is resynced.
	 */
	void startAudioService(Intent intent) {
		startService(intent);
		
		if (!audioServiceBound) {
			audioServiceBinding = true;
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		} else {
			syncProgress();
		}
	}
	
	/**
	 * Adds the entry only when its id is not present yet, so a menu that is built again holds no
	 * duplicates.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int resourceId) {
		if (menu.findItem(id) == null) {
			menu.add(0, id, 0, resourceId);
		}
	}
	
	/**
	 * Picks how to play the shown item. Local and asset items go straight to the audio service.
	 * Remote items the cache holds, or any remote item in STREAM mode, are sent to the service as
	 * well. Other remote items are queued for download, with the third download argument true, as
	 * in the context menu's download-and-play entry. Each play path first saves the seek position
	 * in the cache and sends it as SEEK_TO, so playback starts where the seek bar stands.
	 */
	private void playTrack(PlayMode playMode) {
		Intent intent;
		
		if (playlist == null || !playlist.isValidIndex(trackIndex)) {
			return;
		}
		
		// The service gets this screen's playlist before the play intent, so TRACK_INDEX indexes
		// the same list.
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.refresh();
			audioService.setActive(true);
		}

		final AudioItem currentItem = playlist.getItem(trackIndex);
		final boolean downloadable = currentItem != null && currentItem.isRemote();
		
		if (currentItem == null) {
			return;
		}

		if (currentItem.isLocal() || currentItem.isAsset()) {
			// Played directly, without going through the download cache
			
			intent = new Intent("com.stream.alquran.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.stream.alquran.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.stream.alquran.extra.PLAYER_TYPE", 2);
			int position = getSeekPosition();
			intent.putExtra("com.stream.alquran.extra.SEEK_TO", position);

			if (audioCache != null) {
				audioCache.putInt(currentItem.getUri(), position);
			}
			
			updateStatusText(CacheState.PLAYING);
			
			startAudioService(intent);
		} else if (currentItem.isUnavailable()) {
			// Items of this kind are not played from here
		} else if (downloadable) {
			if (audioCache != null) {
				if (audioCache.isLoaded(currentItem.getUri())) {
					intent = new Intent("com.stream.alquran.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					intent.putExtra("com.stream.alquran.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.stream.alquran.extra.PLAYER_TYPE", 2);
					final int position = getSeekPosition();
					intent.putExtra("com.stream.alquran.extra.SEEK_TO", position);

					audioCache.putInt(currentItem.getUri(), position);
					
					// When the service is already on this file, the status follows it: STREAMING
					// while it still streams, otherwise PLAYING.
					if (audioService != null
							&& isCurrentFile(audioService.getCurrentItem().getUri())
							&& audioService.isStreaming()) {
						updateStatusText(CacheState.STREAMING);
					} else {
						updateStatusText(CacheState.PLAYING);
					}

					startAudioService(intent);
				} else {
					if (playMode == PlayMode.STREAM) {
						intent = new Intent("com.stream.alquran.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						intent.putExtra("com.stream.alquran.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("com.stream.alquran.extra.PLAYER_TYPE", 2);
						final int position = getSeekPosition();
						intent.putExtra("com.stream.alquran.extra.SEEK_TO", position);

						audioCache.putInt(currentItem.getUri(), position);

						// When the service already plays this file from a local copy the status is
						// PLAYING; otherwise this request streams and shows STREAMING.
						if (audioService != null
								&& isCurrentFile(audioService.getCurrentItem().getUri())
								&& audioService.isPlayingLocalFile()) {
							updateStatusText(CacheState.PLAYING);
						} else {
							updateStatusText(CacheState.STREAMING);
						}
						
						startAudioService(intent);
					} else {
						// Download first, then play
						if (isDownloadable(currentItem.getUri())) {
							final String uri = currentItem.getUri();
							if (uri != null && uri.length() > 0) {
								if (StorageChecker.isExternalStorageAvailable()) {
									audioCache.putInt(currentItem.getUri(), getSeekPosition());
									// The position is stored before the download starts, so it is
									// kept for later playback; a false return means the download
									// did not start.
									if (!audioCache.download(uri, false, true)) {
										Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
									}
								} else {
									Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
								}
							}
						}
					}
				}
			} else {
				// With no cache bound, a remote item can be neither checked nor played, so only
				// the toast appears.
				Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * Shows exactly one of play and pause and points taps on the buttons area at the matching
	 * listener; e.g. playing=true shows pause, and a tap then pauses.
	 */
	void updatePlayButtons(boolean playing) {
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}

		if (buttonsView != null) {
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
	 * False without a cache or while the uri is QUEUED, DOWNLOADING, DOWNLOADED or PLAYING; any
	 * other state, NONE included, allows a download.
	 */
	private boolean isDownloadable(String uri) {
		boolean downloadable = false;

		if (audioCache != null) {
			final CacheState trackState = audioCache.loadItem(uri);
			
			if (trackState == CacheState.QUEUED
					|| trackState == CacheState.DOWNLOADING
					|| trackState == CacheState.DOWNLOADED
					|| trackState == CacheState.PLAYING) {
				downloadable = false;
			} else {
				downloadable = true;
			}
		}
		
		return downloadable;
	}
	
	/**
	 * True when the service's playlist is this screen's playlist, whatever track it is on;
	 * isCurrentTrackActive also requires the track index to match.
	 */
	private boolean isPlaybackActive() {
		return audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylistId());
	}

	/**
	 * True only while the cache reports the uri as QUEUED or DOWNLOADING; false without a cache.
	 */
	private boolean isQueuedOrDownloading(String uri) {
		boolean result = false;
		
		if (audioCache != null) {
			final CacheState trackState = audioCache.loadItem(uri);
			result = trackState == CacheState.QUEUED
					|| trackState == CacheState.DOWNLOADING;
		}
		
		return result;
	}
	
	private boolean isCurrentTrackActive() {
		return audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylistId())
				&& audioService.getTrackIndex() == trackIndex;
	}
	
	/**
	 * Null and empty uris never count as current, even though getCurrentUri returns "" when there
	 * is no item.
	 */
	final boolean isCurrentFile(String uri) {
		return uri != null && uri.length() > 0 && uri.equals(getCurrentUri());
	}
	
	/**
	 * Acts only when the service is on this exact track: it marks the uri PAUSED in the cache and
	 * sends a PAUSE intent, and the state broadcast that follows updates the buttons.
	 */
	final void pausePlayback() {
		if (audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylistId())
				&& audioService.getTrackIndex() == trackIndex) {
			if (audioCache != null) {
				audioCache.setItem(getCurrentUri(), CacheState.PAUSED);
			}
			
			Intent intent = new Intent("com.stream.alquran.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			
			startService(intent);
		}
	}

	final void setStatusMessage(String message) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		
		if (statusText != null) {
			statusText.setText(message);
		}
	}
	
	/**
	 * Returns the seek bar's progress, or 0 before the layout has a seek bar.
	 */
	private int getSeekPosition() {
		if (getSeekBar() != null) {
			return seekBar.getProgress();
		}
		
		return 0;
	}

	/**
	 * Without a cache the status text is left as it was.
	 */
	final void updateStatusFor(String uri) {
		if (audioCache != null) {
			CacheState trackState = audioCache.loadItem(uri);
			
			updateStatusText(trackState);
		}
	}
	
	/**
	 * Returns "" without a playlist or without an item at trackIndex. Otherwise it returns the uri
	 * of the item at trackIndex.
	 */
	final String getCurrentUri() {
		final AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
		return item != null
				? item.getUri() : "";
	}

	final void restoreProgress(String uri) {
		// Just check the cache
		
		if (audioCache != null) {
			final int position = audioCache.getInt(uri);
			if (position > 0 && getSeekBar() != null) {
				seekBar.setProgress(position);
				setCurrentTime(TimeFormatter.formatMillis(position));
			} else if (position <= 0 && !isCurrentTrackActive()) {
				resetProgress();
			}
		}
	}
	
	/**
	 * Shows the go-to-current entry only while the service plays this playlist on an index other
	 * than the shown one; the menu is invalidated only when visibility changes.
	 */
	final void updateMenuVisibility() {
		if (gotoCurrentItem != null) {
			boolean visible = gotoCurrentItem.isVisible();
			boolean enabled = audioService != null && trackIndex != -1 && isPlaybackActive()
					&& (playlist == null || playlist.getCurrentIndex() != trackIndex);
			
			if (visible != enabled) {
				gotoCurrentItem.setVisible(enabled);
				invalidateOptionsMenu();
			}
		}
	}
	
	private void setTotalTime(String msg) {
		if (totalTimeText == null) {
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeText != null) {
			totalTimeText.setText(msg);
		}
	}
	
	/**
	 * Download and cancel apply only to remote items that are not cached, delete only to cached
	 * remote items. Without a cache
	 * or a playlist, all three are hidden. Changes are collected and the menu is invalidated once
	 * at the end.
	 */
	final void updateMenuItems() {
		boolean invalidate = false;
		
		if (audioCache != null && playlist != null) {
			String uri = getCurrentUri();
			final AudioItem currentItem = playlist.getItem(trackIndex);
			boolean downloadable = currentItem != null && currentItem.isRemote() && !audioCache.isLoaded(uri);
			
			if (downloadItem != null) {
				boolean visible = downloadItem.isVisible();
				// Download also needs isDownloadable, which hides it while the uri is queued or
				// downloading.
				boolean enabled = downloadable && isDownloadable(uri);
				
				if (visible != enabled) {
					downloadItem.setVisible(enabled);
					invalidate = true;
				}
			}

			if (cancelDownloadItem != null) {
				boolean visible = cancelDownloadItem.isVisible();
				// Cancel is offered only while the cache reports the uri as DOWNLOADING.
				boolean enabled = downloadable
						&& audioCache != null
						&& audioCache.loadItem(uri) == CacheState.DOWNLOADING;
				
				if (visible != enabled) {
					cancelDownloadItem.setVisible(enabled);
					invalidate = true;
				}
			}
			
			if (deleteItem != null) {
				boolean visible = deleteItem.isVisible();
				boolean enabled = currentItem != null && currentItem.isRemote()
						&& (audioCache.isLoaded(getCurrentUri()));
				
				if (visible != enabled) {
					deleteItem.setVisible(enabled);
					invalidate = true;
				}
			}
		} else {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				invalidate = true;
			}

			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				invalidate = true;
			}
			
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				invalidate = true;
			}
		}
		
		if (invalidate) {
			invalidateOptionsMenu();
		}
	}

	final void setCurrentTime(String msg) {
		if (currentTimeText == null) {
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}
		
		if (currentTimeText != null) {
			currentTimeText.setText(msg);
		}
	}
	
	/**
	 * Looks the bar up directly, because onStop clears the field, then sets progress to 0 and the
	 * time to 0:00.
	 */
	final void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Always finds the seek bar again. With a bound service, it copies the live max, position and
	 * duration when the service is prepared on this track, and otherwise shows the position cached
	 * for the shown item. It then installs a fresh seek listener and sets the buttons. Without a
	 * bound service or seek bar, nothing changes.
	 */
	final void syncProgress() {
		int position = -1;
		int duration = -1;
		boolean active = false;
		
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			active = playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylistId())
					&& audioService.getTrackIndex() == trackIndex;

			if (audioService.isPrepared() && active) {
				seekBar.setMax(audioService.getDuration());

				position = audioService.getPosition();
				if (position > 0) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.formatMillis(position));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				
				duration = audioService.getDuration();
				if (duration > 0) {
					setTotalTime(TimeFormatter.formatMillis(duration));
				} else {
					setTotalTime("0:00");
				}

				// Only a playing service schedules the one-second refresh, so a paused bar stays
				// where it is.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				// Not the track being played: show the position saved in the cache
				AudioItem currentItem = null;
				if (playlist != null) {
					currentItem = playlist.getItem(trackIndex);
				}
				
				if (audioCache != null && currentItem != null) {
					final int cachedPosition = audioCache.getInt(currentItem.getUri());
					if (cachedPosition > 0) {
						seekBar.setProgress(cachedPosition);
						setCurrentTime(TimeFormatter.formatMillis(cachedPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				} else {
					// Without a cache or an item, the bar goes to 0 but the time text keeps its
					// last value.
					seekBar.setProgress(0);
				}
			}
			
			// A new listener replaces the previous one on each call.
			seekBar.setOnSeekBarChangeListener(new EpisodeSeekBarListener(this));

			// The pause button shows only when the service is playing this screen's track, not
			// just any track.
			updatePlayButtons(audioService.isPlaying() && active);
		}
	}

	/** On pause the current time blinks. */
	final void pauseProgressAnimation() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * Stops the blink and shows the current time; does nothing until currentTimeText has been
	 * found by setCurrentTime.
	 */
	final void startProgressAnimation() {
		if (blinker != null && currentTimeText != null) {
			blinker.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void onBackPressed() {
		// The shared hook runs before the screen finishes.
		ActivityHooks.onBackPressed(this);
		
		finish();
	}
	
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		// The ids are the ones onCreateContextMenu adds: 11 download and play, 12 download, 13
		// cancel, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind and 19 delete.
		boolean result = true;
		
		switch (item.getItemId()) {
			case 11:
				if (audioCache != null) {
					// With the bound cache, the third argument is true, matching AUTOPLAY true in
					// the fallback intent below.
					audioCache.download(getCurrentUri(), false, true);
				} else {
					Intent intent = new Intent("com.stream.alquran.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.stream.alquran.extra.FROM_URI", getCurrentUri());
					intent.putExtra("com.stream.alquran.extra.AUTOPLAY", true);
					
					startService(intent);
				}
				break;

			case 12:
				if (audioCache != null) {
					audioCache.download(getCurrentUri(), false, false);
				} else {
					Intent intent = new Intent("com.stream.alquran.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.stream.alquran.extra.FROM_URI", getCurrentUri());
					intent.putExtra("com.stream.alquran.extra.AUTOPLAY", false);
					
					startService(intent);
				}
				break;

			case 13:
				// Cancel has no fallback intent, so it does nothing while the cache is unbound.
				if (audioCache != null) {
					audioCache.cancelDownload(getCurrentUri());
				}
				break;

			case 19:
				if (audioCache != null) {
					audioCache.deleteFile(getCurrentUri());
				} else {
					Intent intent = new Intent("com.stream.alquran.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.stream.alquran.extra.FROM_URI", getCurrentUri());
					
					startService(intent);
				}
				break;

			case 14:
				playTrack(PlayMode.STREAM);
				break;
				
			case 15:
				// Play uses the preferred mode, while 14 always streams.
				playTrack(playMode);
				break;
				
			case 17:
				if (isPlaybackActive()) {
					Intent intent = new Intent("com.stream.alquran.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
					startService(intent);
				}
				break;

			case 18:
				if (isPlaybackActive()) {
					// Seeks to 0 and stores 0 for the playlist's current item, which can differ
					// from the shown track; the seek bar is reset only when the shown track is the
					// active one.
					audioService.seekTo(0);
					
					if (audioCache != null && playlist != null) {
						AudioItem currentItem = playlist.getCurrentItem();
						
						if (currentItem != null) {
							audioCache.putInt(currentItem.getUri(), 0);
						}
					}
					
					if (getSeekBar() != null) {
						if (isCurrentTrackActive()) {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
				}
				break;
				
			case 16:
				if (isCurrentTrackActive()) {
					pausePlayback();
				}
				break;
			
			default:
				result = super.onContextItemSelected(item);
		}
		
		return result;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Inflates the layout, makes the play button, pause button and buttons area both click and
		// long-press targets, sets up the action bar, and restores the index saved under "Track".
		super.onCreate(savedInstanceState);

		setContentView(R.layout.podcast_episode_podcast12537);

		{
			TextView statusText = (TextView) findViewById(R.id.status_text);
			if (statusText != null) {
				// If the colour parser throws IllegalArgumentException, the layout's own colour
				// stays.
				try {
					statusText.setTextColor(ColorParser.parseColor("#bebebe"));
				} catch (IllegalArgumentException e) {
				}
			}
		}
		
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			// Registering for the context menu makes a long press open the options built in
			// onCreateContextMenu.
			registerForContextMenu(playButton);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}

		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}

		if (titleId == -1) {
			titleId = ActionBarHelper.getSectionIndex(this, "com.stream.alquran.Podcast12537");
		}

		ActionBar actionBar;

		actionBar = getSupportActionBar();
		if (actionBar != null) {
			ActionBarHelper.setupActionBar(actionBar, true, homeAsUpHelper.shouldUseHomeAsUp(this, "list"));

			if (titleId >= 0) {
				ActionBarHelper.setTitle(actionBar, ActionBarHelper.getTitle(this, titleId));
			} else {
				ActionBarHelper.setTitle(actionBar, getString(R.string.app_name));
			}
		}

		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null) {			
			ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.podcast12537_background_image);
		}

		View backgroundFrosting = findViewById(R.id.background_frosting);
		if (backgroundFrosting != null) {
			backgroundFrosting.setBackgroundColor(0x7F333333);
		}
		
		if (savedInstanceState != null) {
			// The index is kept even without a playlist; onStart shows it once it has fetched one.
			trackIndex = savedInstanceState.getInt("Track");
			
			if (playlist != null && trackIndex != -1) {
				showTrack(trackIndex);
			}
		}
		
		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
				
			if (intent != null) {
				int target = intent.getIntExtra("TRACK_INDEX", -1);
				
				playlist = Podcast12537_PlaylistManager.getCurrentPlaylist();
				
				showTrack(target);
			}
		}
		
		ActivityHooks.onCreate(this);
		
		// While this screen is in front, the volume keys change the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);

		if (menu != null) {
			menu.setHeaderTitle(R.string.audio_context_menu_title);

			if (audioCache != null && playlist != null) {
				final AudioItem currentItem = playlist.getItem(trackIndex);
				final boolean downloadable = currentItem != null && currentItem.isRemote();
				
				if (downloadable && !audioCache.isLoaded(getCurrentUri())) {
					if (downloadEnabled && isDownloadable(getCurrentUri())) {
						addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
						addMenuItem(menu, 12, R.string.audio_context_menu_download);
					}

					if (isQueuedOrDownloading(getCurrentUri())) {
						addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
					}

					final String uri = getCurrentUri();
					boolean streamable = false;

					if (audioCache != null) {
						final CacheState trackState = audioCache.loadItem(uri);
						streamable = trackState != CacheState.STREAMING
								&& trackState != CacheState.DOWNLOADING
								&& trackState != CacheState.DOWNLOADED
								&& trackState != CacheState.PLAYING
								&& trackState != CacheState.PAUSED;
					}

					if (streamable) {
						addMenuItem(menu, 14, R.string.audio_context_menu_stream);
					}
					
					if (isCurrentTrackActive() && audioService.isPlaying()) {
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}
					
					if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
				} else {
					if (audioService != null) {
						if (!isCurrentTrackActive() || !audioService.isPlaying()) {
							addMenuItem(menu, 15, R.string.audio_context_menu_play);
						}
						
						if (isCurrentTrackActive() && audioService.isPlaying()) {
							addMenuItem(menu, 16, R.string.audio_context_menu_pause);
						}
						
						if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
							addMenuItem(menu, 17, R.string.audio_context_menu_stop);
						}
					} else {
						// With no audio service, isCurrentTrackActive is false, so play is always
						// offered.
						if (!isCurrentTrackActive() || !audioService.isPlaying()) {
							addMenuItem(menu, 15, R.string.audio_context_menu_play);
						}
					}
				}
				
				if (seekBar != null && seekBar.getProgress() > 0) {
					addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
				}

				if (audioCache.isLoaded(getCurrentUri())) {
					addMenuItem(menu, 19, R.string.audio_context_menu_delete);
				}
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog id 0 is the about dialog; every other id goes to the superclass.
		Dialog dialog = null;
		
		switch (id) {
			case 0:
				dialog = AboutDialog.createAboutDialog(this);
				break;
		
			default:
				dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Keeps the goto, download, cancel and delete items for the update methods. With sharing
		// on, it prepares a plain-text share intent; otherwise it removes the share item.
		MenuInflater inflater;
		
		inflater = getSupportMenuInflater();

		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		gotoCurrentItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		
		if (shareEnabled) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			
			if (shareMenuItem != null) {
				ShareActionProvider shareActionProvider;
				String activityTitle;
				String shareText = "";
				
				shareActionProvider = (ShareActionProvider) shareMenuItem.getActionProvider();

				if (shareActionProvider != null) {
					shareActionProvider.setShareHistoryFileName("share_history.xml");
					
					activityTitle = getTitle().toString();
					
					if (playlist != null) {
						AudioItem currentItem = playlist.getItem(trackIndex);
						
						if (currentItem != null) {
							String title = currentItem.getTitle();
							String artist = currentItem.getArtist();
							String album = currentItem.getAlbum();
							String date = currentItem.getDate();
							boolean hasArtist = artist != null && artist.length() > 0;
							boolean hasAlbum = album != null && album.length() > 0;
							boolean hasDate = date != null && date.length() > 0;
							
							// The share text is the title, then whichever of artist, album and
							// parsed date exist in parentheses, then the uri; e.g. title T with
							// album A and no artist or date gives "T (A) uri".
							if (hasArtist || hasAlbum || hasDate) {
								title = title + " (";
								
								if (hasArtist) {
									title = title + artist;
									if (hasAlbum) {
										title = title + ", " + album;
									}

									if (hasDate) {
										Date formattedDate = DateParser.parse(date);
										if (formattedDate != null) {
											title = title + ", " + DateUtils.formatDateTime(this, formattedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
										}
									}
								} else if (hasAlbum) {
									title = title + album;
									if (hasDate) {
										final Date formattedDate = DateParser.parse(date);
										if (formattedDate != null) {
											title = title + ", " + DateUtils.formatDateTime(this, formattedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
										}
									}
								} else if (hasDate) {
									Date formattedDate = DateParser.parse(date);
									if (formattedDate != null) {
										title = title + DateUtils.formatDateTime(this, formattedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
									}
								}

								title = title + ")";
							}

							title = title + " ";
							title = title + currentItem.getUri();
							
							shareText = title;
						}
						
					} else {
						shareText = activityTitle;
					}

					Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
					shareIntent.setType("text/plain");
					shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));

					shareActionProvider.setShareIntent(shareIntent);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		ActionBarHelper.addCommonItems(inflater, menu, true);

		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	protected void onDestroy() {
		// Stops the blink, removes a pending progress update and releases the background image
		// drawables.
		ActivityHooks.onDestroy(this);
		
		super.onDestroy();
		
		blinker.stop();
		if (getSeekBar() != null) {
			seekBar.removeCallbacks(progressUpdater);
		}
		
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		// Takes the manager's current playlist when it has one, and shows TRACK_INDEX when the
		// intent carries it; -1 keeps the shown track.
		if (intent != null) {
			setIntent(intent);
			
			Playlist newPlaylist = Podcast12537_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null) {
				playlist = newPlaylist;
			}
			
			int target = intent.getIntExtra("TRACK_INDEX", -1);
			if (target != -1) {
				showTrack(target);
			}
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		
		switch (item.getItemId()) {
			case R.id.download:
				if (audioCache != null) {
					// Download from the options menu never autoplays: the bound cache gets false,
					// and the fallback intent sends AUTOPLAY false.
					audioCache.download(getCurrentUri(), false, false);
				} else {
					Intent intent = new Intent("com.stream.alquran.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.stream.alquran.extra.FROM_URI", getCurrentUri());
					intent.putExtra("com.stream.alquran.extra.AUTOPLAY", false);
					
					startService(intent);
				}
				break;

			case R.id.cancel_download:
				if (audioCache != null) {
					audioCache.cancelDownload(getCurrentUri());
				}
				break;

			case R.id.delete:
				if (audioCache != null) {
					audioCache.deleteFile(getCurrentUri());
				} else {
					Intent intent = new Intent("com.stream.alquran.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.stream.alquran.extra.FROM_URI", getCurrentUri());
					
					startService(intent);
				}
				break;

			case R.id.rewind:
				if (isPlaybackActive()) {
					audioService.seekTo(0);
					
					if (audioCache != null && playlist != null) {
						AudioItem currentItem = playlist.getCurrentItem();
						
						if (currentItem != null) {
							audioCache.putInt(currentItem.getUri(), 0);
						}
					}
					
					if (getSeekBar() != null) {
						if (isCurrentTrackActive()) {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
				}
				break;
				
			case R.id.stop:
				if (isPlaybackActive()) {
					Intent intent = new Intent("com.stream.alquran.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
					startService(intent);
				}
				break;
				
			case R.id.goto_current_track:
				if (playlist != null) {
					int currentTrack = playlist.getCurrentIndex();
					
					// -1 means the playlist has no current track, and a toast reports it.
					if (currentTrack != -1) {
						showTrack(currentTrack);
					} else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
					
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
				
			case R.id.preferences:
				Intent prefsActivity = new Intent(this, PodcastPreferences.class);
				startActivity(prefsActivity);
				break;
				
			default:
				// Items not handled here go first to the shared action bar handler, then to the
				// superclass.
				if (!ActionBarHelper.handleMenuItem(this, item)) {
					result = super.onOptionsItemSelected(item);
				}
		}

		return result;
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
		if (gotoCurrentItem != null) {
			if (playlist != null && audioService != null) {
				boolean started = playlist.isSamePlaylist(audioService.getPlaylistId());
				int currentTrackIndex = playlist.getCurrentIndex();
				
				gotoCurrentItem.setVisible(started && currentTrackIndex != -1 && currentTrackIndex != trackIndex);
			} else {
				gotoCurrentItem.setVisible(false);
			}
		}
		
		if (Podcast12537_Episode.downloadEnabled && audioCache != null && playlist != null) {
			String uri = getCurrentUri();
			final AudioItem currentItem = playlist.getItem(trackIndex);
			boolean downloadable = currentItem != null && currentItem.isRemote() && !audioCache.isLoaded(uri);
			
			if (downloadItem != null) {
				downloadItem.setVisible(downloadable && isDownloadable(uri));
			}

			if (cancelDownloadItem != null) {
				// Here cancel shows while the uri is queued as well as while it is downloading.
				cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(uri));
			}
			
			if (deleteItem != null) {
				deleteItem.setVisible(currentItem != null && currentItem.isRemote() && (audioCache.isLoaded(getCurrentUri())));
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
		// onCreate reads this back and shows it once a playlist is available.
		outState.putInt("Track", trackIndex);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		ActivityHooks.onStart(this);
		
		if (playlist == null) {
			playlist = Podcast12537_PlaylistManager.getCurrentPlaylist();
			playlist = Podcast12537_PlaylistManager.getCurrentPlaylist();
		}
		
		if (playlist != null) {
			if (trackIndex != -1) {
				showTrack(trackIndex);
			} else {
				Intent intent = getIntent();
				
				if (intent != null) {
					int target = intent.getIntExtra("TRACK_INDEX", -1);
					if (target != -1) {
						showTrack(target);
					}
				}
			}
		}
		
		// The play mode is reread, so a change made in preferences applies on return.
		playMode = PodcastPreferences.getPlayMode(this);

		if (!audioServiceBound && !audioServiceBinding) {
			final Intent intent = new Intent("com.stream.alquran.audio.action.START", null, this.getApplicationContext(), AudioService.class);
			// Player type 2 is the same type the audio receiver filters on.
			intent.putExtra("com.stream.alquran.extra.PLAYER_TYPE", 2);
			audioServiceBinding = true;
			
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (!audioCacheBound && !audioCacheBinding) {
			final Intent intent = new Intent("com.stream.alquran.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
			audioCacheBinding = true;
			
			bindService(intent, audioCacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.stream.alquran.broadcast.STATE_CHANGED");
			filter.addAction("com.stream.alquran.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.stream.alquran.broadcast.POSITION_CHANGED");
			filter.addAction("com.stream.alquran.broadcast.TRACK_CHANGED");
			filter.addAction("com.stream.alquran.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
	
			audioServiceReceiver = new Podcast12537_Episode$AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (fileDownloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.stream.alquran.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.stream.alquran.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.stream.alquran.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.stream.alquran.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
	
			fileDownloaderReceiver = new Podcast12537_Episode$FileDownloaderReceiver(this);
			
			if (fileDownloaderReceiver != null) {
				registerReceiver(fileDownloaderReceiver, filter);
			}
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
	
			audioCacheReceiver = new Podcast12537_Episode$AudioCacheServiceReceiver(this);
			
			if (audioCacheReceiver != null) {
				registerReceiver(audioCacheReceiver, filter);
			}
		}

		// syncProgress does nothing here until the audio service has been bound.
		syncProgress();
	}

	@Override
	protected void onStop() {
		super.onStop();
		
		if (audioCache != null) {
			// This filename is the one the cache receiver checks for in LOADED broadcasts.
			audioCache.saveCache("Podcast12537_cache.dat");
		} else {
			Intent intent = new Intent("com.stream.alquran.AudioCache.action.SAVE_CACHE", null, this.getApplicationContext(), AudioCacheService.class);
			intent.putExtra("com.stream.alquran.extra.FILENAME", "Podcast12537_cache.dat");

			startService(intent);
		}
		
		if (audioServiceBound) {
			unbindService(audioServiceConnection);

			audioServiceBound = false;
			audioServiceBinding = false;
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

		statusText = null;
		seekBar = null;

		ActivityHooks.onStop(this);
	}

	/**
	 * STOPPED and READY clear the status text; any other state shows its label.
	 */
	void updateStatusText(CacheState trackState) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		
		if (statusText != null) {
			if (trackState == CacheState.STOPPED || trackState == CacheState.READY) {
				statusText.setText("");
			} else {
				statusText.setText(trackState.getLabel(this));
			}
		}
	}

	/**
	 * A tap on play runs playTrack with the mode read from preferences.
	 */
	private class ActionClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			playTrack(playMode);
		}
	}

	/**
	 * A tap on pause runs pausePlayback, which acts only when the service is on this track.
	 */
	private class EpisodeClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			pausePlayback();
		}
	}
}
