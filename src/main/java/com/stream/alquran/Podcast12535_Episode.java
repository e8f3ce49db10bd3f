/*
 * Activity that shows one podcast episode from the shared playlist, with play and pause controls,
 * a seek bar, a status line and download/cache menus. onStart loads the playlist, shows the track,
 * binds AudioService and AudioCacheService, and registers three broadcast receivers. onStop saves
 * the cache, unbinds, unregisters and drops the service references, so methods here treat
 * audioService and cacheService as possibly null. currentTrack is the index that the receivers,
 * menus and playItem all resolve through getCurrentUri. User actions leave as service intents or
 * direct service calls, and their results come back through the receivers.
 */
package com.stream.alquran;

import android.app.Dialog;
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

public class Podcast12535_Episode extends SherlockActivity {
	private static HomeAsUpHelper homeAsUpHelper = new HomeAsUpHelper();
	/**
	 * Gates the download entries in onCreateContextMenu and onPrepareOptionsMenu; nothing in this
	 * class changes it.
	 */
	private static boolean downloadsEnabled = true;

	/**
	 * -1 until looked up in onCreate; a negative lookup result makes the action bar fall back to
	 * the app name.
	 */
	int titleIndex = -1;
	/**
	 * -1 means no track is shown, and getCurrentUri then returns "". Saved under "Track" in
	 * onSaveInstanceState.
	 */
	int currentTrack = -1;
	Playlist playlist;
	private boolean shareMenuEnabled = false;
	/**
	 * Replaced from preferences on every onStart; it decides between streaming and downloading for
	 * context item 15.
	 */
	PlayMode playMode = PlayMode.STREAM;

	SeekBar seekBar;
	TextView timeCurrentView;
	/** Blink phase of timeCurrentView, flipped by EpisodeIndicatorBlinker3. */
	boolean indicatorVisible;
	private TextView timeTotalView;
	private TextView statusView;
	ProgressBar downloadProgress;
	private ImageView backgroundImage;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;

	/**
	 * Created with the activity and used by the cache receiver to post a delayed status reset.
	 */
	final Handler handler = new Handler();

	/**
	 * updateButtons swaps these two listeners on the buttons container, depending on whether this
	 * track is playing.
	 */
	private EpisodeDownloadClickListener3 downloadClickListener = new EpisodeDownloadClickListener3(this);
	private EpisodePlayClickListener11 playClickListener = new EpisodePlayClickListener11(this);

	boolean audioBound;
	/**
	 * Set before each bindService so that onStart does not bind again while a bind is still
	 * outstanding; onStop clears it together with audioBound.
	 */
	private boolean audioBindPending;
	AudioService audioService;
	private Podcast12535_Episode$AudioServiceReceiver audioReceiver;
	private ServiceConnection audioConnection = new EpisodeServiceConnection12(this);

	boolean cacheBound;
	private boolean cacheBindPending;
	AudioCacheService cacheService;
	private Podcast12535_Episode$AudioCacheServiceReceiver cacheReceiver;
	private ServiceConnection cacheConnection = new EpisodeCacheServiceConnection6(this);

	private Podcast12535_Episode$FileDownloaderReceiver downloadReceiver;

	/**
	 * Blinks the current-time text while paused; started by startIndicator and stopped by
	 * stopIndicator and onDestroy.
	 */
	private RepeatingTask indicatorTask = new RepeatingTask(new EpisodeIndicatorBlinker3(this));
	/**
	 * Posted on the seek bar by syncPlaybackUi one second after playback is seen; onDestroy
	 * removes it.
	 */
	Runnable progressUpdater = new EpisodeProgressUpdater7(this);

	/**
	 * These stay null until onCreateOptionsMenu runs; every visibility update checks them first.
	 */
	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	public Podcast12535_Episode() {
		super();
	}

	/**
	 * Lazy lookup; onStop clears seekBar, so the view is found again after a restart.
	 */
	final SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		return seekBar;
	}

	/**
	 * Prefers what the cache knows about the URI. Example: loadItem gives DOWNLOADED, so
	 * DOWNLOADED is returned; NONE, or no bound cache service, returns fallbackState.
	 */
	final CacheState resolveCacheState(String uri, CacheState fallbackState) {
		final CacheState cacheState = cacheService != null ? cacheService.loadItem(uri) : CacheState.NONE;
		return cacheState == CacheState.NONE ? fallbackState : cacheState;
	}

	/**
	 * An invalid index or a null item returns without changing currentTrack. Otherwise the method
	 * fills the text views, restores the cache state and saved position, updates the menus and, if
	 * a service is bound, mirrors its playback state.
	 */
	final void showTrack(int trackIndex) {
		if (playlist == null || !playlist.isValidIndex(trackIndex)) {
			return;
		}

		final AudioItem item = playlist.getItem(trackIndex);
		if (item == null) {
			return;
		}

		currentTrack = trackIndex;
		final String title = item.getTitle();
		final String description = item.getDescription();
		// artist is fixed empty, so the artist heading, line and text are always hidden below.
		final String artist = "";
		String date = "";
		if (item.getDate() != null) {
			if (item.getDate().length() > 0) {
				final Date parsedDate = DateParser.parse(item.getDate());
				final Date currentDate = new Date();
				if (parsedDate != null) {
					// Relative time with one-minute minimum resolution; a date that DateParser
					// cannot parse is shown as its raw text.
					final CharSequence relative = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(),
							currentDate.getTime(), 60000L,
							DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
					date = relative.toString();
				} else {
					date = item.getDate();
				}
			}
		}

		View view;
		TextView textView = (TextView) findViewById(R.id.title_text);
		if (textView != null) {
			textView.setText(title);
		}

		textView = (TextView) findViewById(R.id.track_text);
		if (currentTrack != -1 && playlist != null) {
			// Shown 1-based: currentTrack 0 in a 12-item playlist passes 1 and 12 to x_of_y.
			final String trackText = getString(R.string.x_of_y, currentTrack + 1, playlist.size());
			if (textView != null) {
				textView.setText(trackText);
				textView.setVisibility(View.VISIBLE);
			}
		} else {
			if (textView != null) {
				textView.setVisibility(View.GONE);
			}
		}

		textView = (TextView) findViewById(R.id.date_text);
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

		textView = (TextView) findViewById(R.id.description_text);
		if (textView != null) {
			if (description != null) {
				textView.setText(description);
			} else {
				textView.setText(getString(R.string.no_description));
			}
		}

		final TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
		view = findViewById(R.id.artist_line);
		textView = (TextView) findViewById(R.id.artist_text);
		if (artist.length() > 0) {
			if (artistHeading != null) {
				artistHeading.setVisibility(View.VISIBLE);
			}
			if (view != null) {
				view.setVisibility(View.VISIBLE);
			}
			if (textView != null) {
				textView.setText(artist);
				textView.setVisibility(View.VISIBLE);
			}
		} else {
			if (artistHeading != null) {
				artistHeading.setVisibility(View.GONE);
			}
			if (view != null) {
				view.setVisibility(View.GONE);
			}
			if (textView != null) {
				textView.setVisibility(View.GONE);
			}
		}

		refreshCacheState(item.getUri());
		if (item.getDuration() > 0) {
			final String durationText = TimeFormatter.formatSeconds(item.getDuration());
			setTotalTime(durationText);
			if (getSeekBar() != null) {
				// Duration is in seconds but positions are in milliseconds: 90 s gives a max of
				// 90000, matching POSITION_CHANGED values and formatMillis.
				seekBar.setMax(item.getDuration() * 1000);
			}
		}
		updateCachedProgress(item.getUri());

		updateGotoMenu();
		refreshMenuItems();

		// Same state mapping as AudioServiceReceiver, so the screen is right right after a track
		// switch without waiting for a broadcast.
		if (audioService != null) {
			updateButtons(audioService.isPlaying());

			final PlaybackState state = audioService.getState();
			if (state == PlaybackState.Playing) {
				syncPlaybackUi();
				stopIndicator();
				final CacheState displayState = resolveCacheState(getCurrentUri(), CacheState.PLAYING);
				showCacheState(displayState);
			} else if (state == PlaybackState.Paused) {
				startIndicator();
				showCacheState(CacheState.PAUSED);
			} else if (state == PlaybackState.Stopped) {
				resetProgress();
				stopIndicator();
				final CacheState displayState = resolveCacheState(getCurrentUri(), CacheState.STOPPED);
				showCacheState(displayState);
			} else if (state == PlaybackState.Preparing) {
                stopIndicator();

				if (playlist != null) {
					final AudioItem playlistItem = playlist.getItem(currentTrack);
					if (playlistItem != null && playlistItem.isRemote() && (cacheService == null ||
							!cacheService.isLoaded(playlistItem.getUri()))) {
						setStatusMessage(getString(R.string.buffering));
					}
				}
			}
		}
	}

	/**
	 * startService comes first so the service keeps running after onStop unbinds. If not yet
	 * bound, it binds (marking the bind pending); if already bound, the UI is synced at once.
	 */
	final void startAudioIntent(Intent intent) {
		startService(intent);
		if (!audioBound) {
			audioBindPending = true;
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		} else {
			syncPlaybackUi();
		}
	}

	/**
	 * Skips ids already present, so rebuilding the menu never duplicates an entry.
	 */
	private static void addMenuItem(ContextMenu menu, int itemId, int captionId) {
		if (menu.findItem(itemId) == null) {
			menu.add(Menu.NONE, itemId, Menu.NONE, captionId);
		}
	}

	/**
	 * STOPPED and READY blank the status line; every other state shows its label.
	 */
	final void showCacheState(CacheState cacheState) {
		if (statusView == null) {
			statusView = (TextView) findViewById(R.id.status_text);
		}

		if (statusView != null) {
			if (cacheState == CacheState.STOPPED || cacheState == CacheState.READY) {
				statusView.setText("");
			} else {
				statusView.setText(cacheState.getLabel(this));
			}
		}
	}

	/**
	 * Local and asset items play directly. Remote non-stream items play when cached, play as a
	 * stream in STREAM mode, or are otherwise downloaded with play-on-completion if canDownload
	 * allows and external storage is available.
	 */
	void playItem(PlayMode mode) {
		if (playlist == null || !playlist.isValidIndex(currentTrack)) {
			return;
		}

		// The service receives this playlist first, because TRACK_INDEX in the play intent refers
		// to it.
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.refresh();
			audioService.setActive(true);
		}

		final AudioItem item = playlist.getItem(currentTrack);
		if (item == null) {
			return;
		}

		if (item.isLocal() || item.isAsset()) {
			final Intent intent = new Intent("com.stream.alquran.audio.action.PLAY", null, getApplicationContext(),
					AudioService.class);
			intent.putExtra("com.stream.alquran.extra.TRACK_INDEX", currentTrack);
			intent.putExtra("com.stream.alquran.extra.PLAYER_TYPE", 2);

			// The seek bar position is both sent as SEEK_TO and stored, so the cache and the
			// player agree on where playback starts.
			final int seekPosition = getSeekPosition();
			intent.putExtra("com.stream.alquran.extra.SEEK_TO", seekPosition);
			if (cacheService != null) {
				cacheService.putInt(item.getUri(), seekPosition);
			}

			showCacheState(CacheState.PLAYING);
			startAudioIntent(intent);
		} else {
			if (!item.isStream() && item.isRemote())
			{
				if (cacheService == null) {
					Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
				} else {
					if (cacheService.isLoaded(item.getUri())) {
						// Item is already in cache
						final Intent intent = new Intent("com.stream.alquran.audio.action.PLAY", null,
								getApplicationContext(), AudioService.class);
						intent.putExtra("com.stream.alquran.extra.TRACK_INDEX", currentTrack);
						intent.putExtra("com.stream.alquran.extra.PLAYER_TYPE", 2);

						final int seekPosition = getSeekPosition();
						intent.putExtra("com.stream.alquran.extra.SEEK_TO", seekPosition);
						cacheService.putInt(item.getUri(), seekPosition);

						// A cached file still shows STREAMING while the service is streaming this
						// same track; otherwise PLAYING.
						if (audioService != null && isCurrentTrack(audioService.getCurrentItem().getUri()) &&
								audioService.isStreaming()) {
							showCacheState(CacheState.STREAMING);
						} else {
							showCacheState(CacheState.PLAYING);
						}
						startAudioIntent(intent);
					} else {
						if (mode == PlayMode.STREAM) // Stream it!
						{
							final Intent intent = new Intent("com.stream.alquran.audio.action.PLAY", null,
									getApplicationContext(), AudioService.class);
							intent.putExtra("com.stream.alquran.extra.TRACK_INDEX", currentTrack);
							intent.putExtra("com.stream.alquran.extra.PLAYER_TYPE", 2);

							final int seekPosition = getSeekPosition();
							intent.putExtra("com.stream.alquran.extra.SEEK_TO", seekPosition);
							cacheService.putInt(item.getUri(), seekPosition);

							// The reverse case: a track the service already plays from a local
							// file keeps the PLAYING label.
							if (audioService != null && isCurrentTrack(audioService.getCurrentItem().getUri()) &&
									audioService.isPlayingLocalFile()) {
								showCacheState(CacheState.PLAYING);
							} else {
								showCacheState(CacheState.STREAMING);
							}
							startAudioIntent(intent);
						} else {
							// canDownload refuses tracks already queued, downloading, downloaded
							// or playing, so repeated taps do not queue the file again.
							if (canDownload(item.getUri())) {
								final String uri = item.getUri();
								if (uri != null && uri.length() > 0) {
									if (StorageChecker.isExternalStorageAvailable()) {
										final int seekTo = getSeekPosition();
										cacheService.putInt(item.getUri(), seekTo);
										if (!cacheService.download(uri, false, true)) {// Play when download is complete
											Toast.makeText(this, R.string.error_unable_to_start_download,
													Toast.LENGTH_LONG).show();
										}
									} else {
										Toast.makeText(this, R.string.error_external_storage_not_available,
												Toast.LENGTH_LONG).show();
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * When playing, the pause button shows and the container's click goes to playClickListener;
	 * otherwise the play button shows and the click goes to downloadClickListener, matching the
	 * onCreate wiring.
	 */
	final void updateButtons(boolean isPlaying) {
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
			buttonsView.setOnClickListener(isPlaying ? playClickListener : downloadClickListener);
		}
		if (playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Returns false without a cache service, which hides the download entries.
	 */
	private boolean canDownload(String uri) {
		if (cacheService != null) {
			final CacheState cacheState = cacheService.loadItem(uri);
			return cacheState != CacheState.QUEUED && cacheState != CacheState.DOWNLOADING &&
					cacheState != CacheState.DOWNLOADED && cacheState != CacheState.PLAYING;
		}
		return false;
	}

	/**
	 * True when the bound service holds this same playlist, whatever its play state; it also
	 * guarantees audioService is non-null for callers.
	 */
	private boolean isPlaylistPlaying() {
		return (audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	private boolean isQueuedOrDownloading(final String uri) {
		if (cacheService != null) {
			final CacheState cacheState = cacheService.loadItem(uri);
			return cacheState == CacheState.QUEUED || cacheState == CacheState.DOWNLOADING;
		}

		return false;
	}

	/**
	 * Like isPlaylistPlaying, but also requires the service's track index to be the shown track.
	 */
	private boolean isCurrentTrackActive() {
		return (audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist()) &&
				audioService.getTrackIndex() == currentTrack);
	}

	final boolean isCurrentTrack(String uri) {
		boolean isSame = false;

		if (uri != null && uri.length() > 0) {
			final String currentUri = getCurrentUri();
			if (uri.equals(currentUri)) {
				isSame = true;
			}
		}

		return isSame;
	}

	/**
	 * Records PAUSED in the cache before sending PAUSE, so later resolveCacheState calls report
	 * PAUSED rather than the fallback.
	 */
	final void pausePlayback() {
		if (audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist()) &&
				audioService.getTrackIndex() == currentTrack) {
			if (cacheService != null) {
				cacheService.setItem(getCurrentUri(), CacheState.PAUSED);
			}

			startService(new Intent("com.stream.alquran.audio.action.PAUSE", null, getApplicationContext(),
					AudioService.class));
		}
	}

	final void setStatusMessage(String message) {
		if (statusView == null) {
			statusView = (TextView) findViewById(R.id.status_text);
		}

		if (statusView != null) {
			statusView.setText(message);
		}
	}

	/**
	 * Returns 0 when the seek bar is absent, so playback then starts from the beginning.
	 */
	private int getSeekPosition() {
		return (getSeekBar() != null ? seekBar.getProgress() : 0);
	}

	/**
	 * Without a cache service this is a no-op and the previous status text stays.
	 */
	final void refreshCacheState(String uri) {
		if (cacheService != null) {
			final CacheState cacheState = cacheService.loadItem(uri);
			showCacheState(cacheState);
		}
	}

	/**
	 * "" is the no-track value; callers compare against it only after rejecting empty URIs.
	 */
	final String getCurrentUri() {
		if (playlist != null && playlist.isValidIndex(currentTrack)) {
			final AudioItem item = playlist.getItem(currentTrack);
			if (item != null) {
				return item.getUri();
			}
		}
		return "";
	}

	/**
	 * Only positive saved positions are applied. A position of 0 or a missing entry resets the
	 * seek bar, unless the service is on this track.
	 */
	final void updateCachedProgress(String uri) {
		// Only positive saved positions are applied. A position of 0 or a missing entry resets the
		// seek bar, unless the service is on this track.
		if (cacheService != null) {
			final int position = cacheService.getInt(uri);
			if (position > 0) {
				if (getSeekBar() != null) {
					seekBar.setProgress(position);
					final String formattedTime = TimeFormatter.formatMillis(position);
					setCurrentTime(formattedTime);
				}
			} else if (!isCurrentTrackActive()) {
				resetProgress();
			}
		}
	}

	/**
	 * Visible when a service is bound, a track is shown, the service holds this playlist and the
	 * playlist's current index is not the shown track. Example: the service plays index 2 while
	 * index 4 is shown, so the entry appears. The menu is invalidated only on a change.
	 */
	final void updateGotoMenu() {
		if (gotoTrackItem != null) {
			final boolean wasVisible = gotoTrackItem.isVisible();
			final boolean visible = (audioService != null && currentTrack != -1 && isPlaylistPlaying() &&
					(playlist == null || playlist.getCurrentIndex() != currentTrack));

			if (wasVisible != visible) {
				gotoTrackItem.setVisible(visible);
				invalidateOptionsMenu();
			}
		}
	}

	private void setTotalTime(String totalTime) {
		if (timeTotalView == null) {
			timeTotalView = (TextView) findViewById(R.id.time_total);
		}

		if (timeTotalView != null) {
			timeTotalView.setText(totalTime);
		}
	}

	/**
	 * Recomputes the visibility of download, cancel and delete, and invalidates the options menu
	 * only if at least one changed. Without a cache service or playlist, all three are hidden.
	 */
	final void refreshMenuItems() {
		boolean changed = false;

		if (cacheService != null && playlist != null) {
			final String uri = getCurrentUri();

			final AudioItem item = playlist.getItem(currentTrack);
			// Download-related entries apply only to remote items not yet in the cache.
			final boolean showDownloadMenu = (item != null && item.isRemote() && !cacheService.isLoaded(uri));
			if (downloadItem != null) {
				final boolean wasVisible = downloadItem.isVisible();
				final boolean visible = (showDownloadMenu && canDownload(uri));
				if (wasVisible != visible) {
					downloadItem.setVisible(visible);
					changed = true;
				}
			}

			if (cancelDownloadItem != null) {
				final boolean wasVisible = cancelDownloadItem.isVisible();
				// In this method the cancel entry shows only while the cache reports DOWNLOADING.
				final boolean visible = (showDownloadMenu && cacheService != null &&
						cacheService.loadItem(uri) == CacheState.DOWNLOADING);
				if (wasVisible != visible) {
					cancelDownloadItem.setVisible(visible);
					changed = true;
				}
			}

			if (deleteItem != null) {
				final boolean wasVisible = deleteItem.isVisible();
				final boolean visible = (item != null && item.isRemote() && cacheService.isLoaded(getCurrentUri()));
				if (wasVisible != visible) {
					deleteItem.setVisible(visible);
					changed = true;
				}
			}
		} else {
			if (downloadItem != null) {
				if (downloadItem.isVisible()) {
					downloadItem.setVisible(false);
					changed = true;
				}
			}

			if (cancelDownloadItem != null) {
				if (cancelDownloadItem.isVisible()) {
					cancelDownloadItem.setVisible(false);
					changed = true;
				}
			}

			if (deleteItem != null) {
				if (deleteItem.isVisible()) {
					deleteItem.setVisible(false);
					changed = true;
				}
			}
		}

		if (changed) {
			invalidateOptionsMenu();
		}
	}

	final void setCurrentTime(String time) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}

		if (timeCurrentView != null) {
			timeCurrentView.setText(time);
		}
	}

	final void resetProgress() {
		if (getSeekBar() != null) {
			seekBar.setProgress(0);
		}

		setCurrentTime("0:00");
	}

	/**
	 * Re-finds the seek bar on every call. If the service is prepared and on this track, duration
	 * and position come from the service, and the updater is scheduled while playing; otherwise
	 * the cached position is used. Does nothing when no audio service is bound.
	 */
	final void syncPlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			final boolean isPlaylistPlaying = (playlist != null &&
					playlist.isSamePlaylist(audioService.getPlaylist()));
			final boolean isThisTrackPlaying = (isPlaylistPlaying && audioService.getTrackIndex() == currentTrack);

			if (audioService.isPrepared() && isThisTrackPlaying) {
				final int duration = audioService.getDuration();
				seekBar.setMax(duration);

				final int position = audioService.getPosition();
				if (position > 0) {
					seekBar.setProgress(position);
					final String formattedTime = TimeFormatter.formatMillis(position);
					setCurrentTime(formattedTime);
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}

				if (duration > 0) {
					final String formattedTime = TimeFormatter.formatMillis(duration);
					setTotalTime(formattedTime);
				} else {
					setTotalTime("0:00");
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				AudioItem item = null;
				if (playlist != null) {
					item = playlist.getItem(currentTrack);
				}

				if (cacheService != null && item != null) {
					final int position = cacheService.getInt(item.getUri());
					if (position > 0) {
						seekBar.setProgress(position);
						final String formattedTime = TimeFormatter.formatMillis(position);
						setCurrentTime(formattedTime);
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				} else {
					seekBar.setProgress(0);
				}
			}

			// A fresh seek listener is attached on each sync, replacing the previous one.
			seekBar.setOnSeekBarChangeListener(new EpisodeSeekBarListener11(this));
			updateButtons(audioService.isPlaying() && isThisTrackPlaying);
		}
	}

	final void startIndicator() {
		if (indicatorTask != null) {
			indicatorTask.start();
		}
	}

	/**
	 * Requires timeCurrentView to be known. It restores visibility because stopping the blink may
	 * leave the text in its hidden phase.
	 */
	final void stopIndicator() {
		if (indicatorTask != null && timeCurrentView != null) {
			indicatorTask.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onBackPressed() {
		// Runs the shared hook and then closes this screen explicitly.
		ActivityHooks.onBackPressed(this);
		finish();
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean result = true;
		// Ids match those added in onCreateContextMenu: 11 download and play, 12 download, 13
		// cancel, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete.
		switch (item.getItemId()) {
			case 14:
				playItem(PlayMode.STREAM);
				break;
			case 15:
				playItem(playMode);
				break;
			case 16:
				if (isCurrentTrackActive()) {
					pausePlayback();
				}
				break;
			case 17:
				if (isPlaylistPlaying()) {
					startService(new Intent("com.stream.alquran.audio.action.STOP", null, getApplicationContext(),
							AudioService.class));
				}
				break;
			case 18:
				if (isPlaylistPlaying()) {
					// audioService is non-null here because isPlaylistPlaying checked it.
					audioService.seekTo(0);
					if (cacheService != null && playlist != null) {
						// The stored position is cleared for the playlist's current item, which
						// may not be the shown track; the seek bar is reset only when the shown
						// track is active.
						final AudioItem firstItem = playlist.getCurrentItem();
						if (firstItem != null) {
							cacheService.putInt(firstItem.getUri(), 0);
						}
					}

					if (getSeekBar() != null && isCurrentTrackActive()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				break;
			case 12:
				// With the cache service bound it is called directly; otherwise the same request
				// goes out as a DOWNLOAD intent that also starts the service.
				if (cacheService != null) {
					cacheService.download(getCurrentUri(), false, false);
				} else {
					final Intent intent = new Intent("com.stream.alquran.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.stream.alquran.extra.FROM_URI", getCurrentUri());
					intent.putExtra("com.stream.alquran.extra.AUTOPLAY", false);
					startService(intent);
				}
				break;
			case 11:
				if (cacheService != null) {
					cacheService.download(getCurrentUri(), false, true);
				} else {
					final Intent intent = new Intent("com.stream.alquran.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.stream.alquran.extra.FROM_URI", getCurrentUri());
					intent.putExtra("com.stream.alquran.extra.AUTOPLAY", true);
					startService(intent);
				}
				break;
			case 13:
				if (cacheService != null) {
					cacheService.cancelDownload(getCurrentUri());
				}
				break;
			case 19:
				if (cacheService != null) {
					cacheService.deleteFile(getCurrentUri());
				} else {
					final Intent intent = new Intent("com.stream.alquran.AudioCache.action.DELETE", null,
							getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.stream.alquran.extra.FROM_URI", getCurrentUri());
					startService(intent);
				}
				break;
			default:
				result = super.onContextItemSelected(item);
				break;
		}

		return result;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.podcast_episode_podcast12535);
		final TextView statusView = (TextView) findViewById(R.id.status_text);
		if (statusView != null) {
			try {
				// A parse failure leaves the layout's own color.
				statusView.setTextColor(ColorParser.parseColor("#bebebe"));
			} catch (IllegalArgumentException e) {
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			// Initial wiring: play goes to the download listener and pause to the play listener;
			// all three views open the context menu on long press.
			playButton.setOnClickListener(downloadClickListener);
			registerForContextMenu(playButton);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(playClickListener);
			registerForContextMenu(pauseButton);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}

		if (titleIndex == -1) {
			titleIndex = ActionBarHelper.getSectionIndex(this, "com.stream.alquran.Podcast12535");
		}

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ActionBarHelper.setupActionBar(actionBar, true, homeAsUpHelper.shouldUseHomeAsUp(this, "list"));

			if (titleIndex >= 0) {
				ActionBarHelper.setTitle(actionBar, ActionBarHelper.getTitle(this, titleIndex));
			} else {
				ActionBarHelper.setTitle(actionBar, getString(R.string.app_name));
			}
		}

		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null) {
			ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.podcast12535_background_image);
		}

		final View frostingView = findViewById(R.id.background_frosting);
		if (frostingView != null) {
			frostingView.setBackgroundColor(0x7f333333);
		}

		// The saved index goes into currentTrack; onStart shows it once the playlist has been
		// loaded.
		if (savedInstanceState != null) {
			currentTrack = savedInstanceState.getInt("Track");
			if (playlist != null && currentTrack != -1) {
				showTrack(currentTrack);
			}
		}

		if (playlist != null && currentTrack == -1) {
			final Intent intent = getIntent();
			if (intent != null) {
				final int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast12535_PlaylistManager.getCurrentPlaylist();
				showTrack(trackIndex);
			}
		}

		ActivityHooks.onCreate(this);
		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null) {
			return;
		}

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		// Nothing is added unless both the cache service and the playlist are present. Remote
		// tracks not yet cached get download, cancel, stream, pause and stop entries; other tracks
		// get play, pause and stop.
		if (cacheService != null && playlist != null) {
			final AudioItem item = playlist.getItem(currentTrack);
			final boolean showDownloadMenu = (item == null || !item.isRemote() || cacheService.isLoaded(getCurrentUri()) ? false : true);

			if (showDownloadMenu) {
				if (downloadsEnabled && canDownload(getCurrentUri())) {
					addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, 12, R.string.audio_context_menu_download);
				}
				if (isQueuedOrDownloading(getCurrentUri())) {
					addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
				}

				final String uri = getCurrentUri();
				boolean showStreamMenu = false;
				if (cacheService != null) {
					final CacheState cacheState = cacheService.loadItem(uri);
					// Streaming is offered only while the track is not already streaming,
					// downloading, downloaded, playing or paused.
					showStreamMenu = (cacheState != CacheState.STREAMING &&
							cacheState != CacheState.DOWNLOADING && cacheState != CacheState.DOWNLOADED &&
							cacheState != CacheState.PLAYING && cacheState != CacheState.PAUSED);
				}
				if (showStreamMenu) {
					addMenuItem(menu, 14, R.string.audio_context_menu_stream);
				}

				if (isCurrentTrackActive() && audioService.isPlaying()) {
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}

				if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			} else if (audioService != null) {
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
				// With no audio service, isCurrentTrackActive is false, so Play is always added
				// and audioService is not dereferenced.
				if (!isCurrentTrackActive() || !audioService.isPlaying()) {
					addMenuItem(menu, 15, R.string.audio_context_menu_play);
				}
			}

			// Rewind is offered only once the seek bar has moved past 0.
			if (seekBar != null && seekBar.getProgress() > 0) {
				addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
			}

			if (cacheService.isLoaded(getCurrentUri())) {
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 0:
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

		// Kept for refreshMenuItems, updateGotoMenu and onPrepareOptionsMenu, which change
		// visibility without inflating again.
		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		// shareMenuEnabled is never set in this class, so the share entry is normally removed. The
		// share text is the title, plus author, source and date in parentheses when present, plus
		// the item URI.
		if (shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				ShareActionProvider actionProvider = (ShareActionProvider) item.getActionProvider();
				if (actionProvider != null) {
					final String shareHistoryFileName = "share_history.xml";
					actionProvider.setShareHistoryFileName(shareHistoryFileName);

					String message = "";
					final String title = getTitle().toString();
					String subject = title;

					if (playlist != null) {
						final AudioItem shareItem = playlist.getItem(currentTrack);
						if (shareItem != null) {
							subject = shareItem.getTitle();

							final String author = shareItem.getArtist();
							final String source = shareItem.getAlbum();
							final String pubDate = shareItem.getDate();
							final boolean hasAuthor = (author != null && author.length() > 0);
							final boolean hasSource = (source != null && source.length() > 0);
							final boolean hasPubDate = (pubDate != null && pubDate.length() > 0);

							if (hasAuthor || hasSource || hasPubDate) {
								subject += " (";
								if (hasAuthor) {
									subject += author;
									if (hasSource) {
										subject += ", " + source;
									}
									if (hasPubDate) {
										final Date date = DateParser.parse(pubDate);
										if (date != null) {
											subject += ", " + DateUtils.formatDateTime(this, date.getTime(),
													DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
										}
									}
								} else if (hasSource) {
									subject += source;
									if (hasPubDate) {
										final Date date = DateParser.parse(pubDate);
										if (date != null) {
											subject += ", " + DateUtils.formatDateTime(this, date.getTime(),
													DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
										}
									}
								}

								if (hasPubDate) {
									final Date date = DateParser.parse(pubDate);
									if (date != null) {
										subject += DateUtils.formatDateTime(this, date.getTime(),
												DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}

								subject += ")";
							}

							message = subject + " ";
							message += shareItem.getUri();
						}
					} else {
						message = title;
					}

					Intent sendIntent = new Intent(Intent.ACTION_SEND);
					sendIntent.setType("text/plain");
					sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, message));
					actionProvider.setShareIntent(sendIntent);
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
		// Stops the blinking and any pending progress update, then releases the background
		// drawable.
		ActivityHooks.onDestroy(this);
		super.onDestroy();

		if (indicatorTask != null) {
			indicatorTask.stop();
		}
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
		if (intent == null) {
			return;
		}

		setIntent(intent);

		// The playlist changes only if the manager has one; the shown track changes only if the
		// intent carries an index.
		final Playlist newPlaylist = Podcast12535_PlaylistManager.getCurrentPlaylist();
		if (newPlaylist != null) {
			playlist = newPlaylist;
		}

		final int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
		if (trackIndex != -1) {
			showTrack(trackIndex);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		switch (item.getItemId()) {
			case R.id.stop:
				if (isPlaylistPlaying()) {
					startService(new Intent("com.stream.alquran.audio.action.STOP", null, getApplicationContext(),
							AudioService.class));
				}
				break;
			case R.id.preferences:
				startActivity(new Intent(this, PodcastPreferences.class));
				break;
			case R.id.download:
				if (cacheService != null) {
					cacheService.download(getCurrentUri(), false, false);
				} else {
					final Intent intent = new Intent("com.stream.alquran.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.stream.alquran.extra.FROM_URI", getCurrentUri());
					intent.putExtra("com.stream.alquran.extra.AUTOPLAY", false);
					startService(intent);
				}
				break;
			case R.id.cancel_download:
				if (cacheService != null) {
					cacheService.cancelDownload(getCurrentUri());
				}
				break;
			case R.id.delete:
				if (cacheService != null) {
					cacheService.deleteFile(getCurrentUri());
				} else {
					final Intent intent = new Intent("com.stream.alquran.AudioCache.action.DELETE", null,
							getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.stream.alquran.extra.FROM_URI", getCurrentUri());
					startService(intent);
				}
				break;
			case R.id.rewind:
				if (isPlaylistPlaying()) {
					audioService.seekTo(0);
					if (cacheService != null && playlist != null) {
						final AudioItem firstItem = playlist.getCurrentItem();
						if (firstItem != null) {
							cacheService.putInt(firstItem.getUri(), 0);
						}
					}

					if (getSeekBar() != null && isCurrentTrackActive()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				break;
			case R.id.goto_current_track:
				if (playlist != null) {
					final int currentIndex = playlist.getCurrentIndex();
					if (currentIndex != -1) {
						showTrack(currentIndex);
					} else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			default:
				// Unknown items go to ActionBarHelper first and then to the superclass; the result
				// is false only if neither handles the item.
				if ((!ActionBarHelper.handleMenuItem(this, item)) && !super.onOptionsItemSelected(item)) {
					result = false;
				}
				break;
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
		// Unlike refreshMenuItems, this sets every visibility unconditionally. The goto entry
		// needs this playlist in the service and a current index that is neither -1 nor the shown
		// track.
		if (gotoTrackItem != null) {
			if (playlist != null && audioService != null) {
				final boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				final int currentIndex = playlist.getCurrentIndex();
				gotoTrackItem.setVisible(isPlaylistPlaying && currentIndex != -1 && currentIndex != currentTrack);
			} else {
				gotoTrackItem.setVisible(false);
			}
		}

		if (downloadsEnabled && cacheService != null && playlist != null) {
			final String uri = getCurrentUri();
			final AudioItem item = playlist.getItem(currentTrack);
			final boolean showDownloadMenu = (item != null && item.isRemote() && !cacheService.isLoaded(uri));
			if (downloadItem != null) {
				downloadItem.setVisible(showDownloadMenu && canDownload(uri));
			}

			if (cancelDownloadItem != null) {
				// Here the cancel entry also shows for QUEUED tracks, using isQueuedOrDownloading.
				cancelDownloadItem.setVisible(showDownloadMenu && isQueuedOrDownloading(uri));
			}

			if (deleteItem != null) {
				deleteItem.setVisible(item != null && item.isRemote() && cacheService.isLoaded(getCurrentUri()));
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
		// Read back in onCreate so the same track is shown after recreation.
		outState.putInt("Track", currentTrack);
	}

	@Override
	protected void onStart() {
		super.onStart();
		ActivityHooks.onStart(this);

		if (playlist == null) {
			playlist = Podcast12535_PlaylistManager.getCurrentPlaylist();
			playlist = Podcast12535_PlaylistManager.getCurrentPlaylist();
		}

		if (playlist != null) {
			// An already selected track wins over the intent's index, so a returning screen keeps
			// its track.
			if (currentTrack != -1) {
				showTrack(currentTrack);
			} else {
				final Intent intent = getIntent();
				if (intent != null) {
					final int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (trackIndex != -1) {
						showTrack(trackIndex);
					}
				}
			}
		}

		playMode = PodcastPreferences.getPlayMode(this);

		// Binds without startService; playback starts the service separately in startAudioIntent.
		if (!audioBound && !audioBindPending) {
			audioBindPending = true;
			final Intent intent = new Intent("com.stream.alquran.audio.action.START", null, getApplicationContext(),
					AudioService.class);
			intent.putExtra("com.stream.alquran.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}

		if (!cacheBound && !cacheBindPending) {
			cacheBindPending = true;
			final Intent intent = new Intent("com.stream.alquran.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
			bindService(intent, cacheConnection, BIND_AUTO_CREATE);
		}

		// Each receiver is registered once per start; onStop unregisters and nulls it, so the next
		// onStart registers it again.
		if (audioReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("com.stream.alquran.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.stream.alquran.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.stream.alquran.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.stream.alquran.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.stream.alquran.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new Podcast12535_Episode$AudioServiceReceiver(this);
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, intentFilter);
			}
		}

		if (downloadReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("com.stream.alquran.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.stream.alquran.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.stream.alquran.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.stream.alquran.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			downloadReceiver = new Podcast12535_Episode$FileDownloaderReceiver(this);
			if (downloadReceiver != null) {
				registerReceiver(downloadReceiver, intentFilter);
			}
		}

		if (cacheReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("com.stream.alquran.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.stream.alquran.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.stream.alquran.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.stream.alquran.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.stream.alquran.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.stream.alquran.AudioCache.broadcast.ERROR");
			intentFilter.addAction("com.stream.alquran.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.stream.alquran.AudioCache.broadcast.DOWNLOADING");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			cacheReceiver = new Podcast12535_Episode$AudioCacheServiceReceiver(this);
			if (cacheReceiver != null) {
				registerReceiver(cacheReceiver, intentFilter);
			}
		}

		// If the audio service is not bound yet this does nothing; showTrack and the receivers
		// update the screen later.
		syncPlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();

		if (cacheService != null) {
			// Saved under the same file name that the cache receiver's LOADED handler watches for.
			cacheService.saveCache("Podcast12535_cache.dat");
		} else {
			final Intent intent = new Intent("com.stream.alquran.AudioCache.action.SAVE_CACHE", null,
					getApplicationContext(), AudioCacheService.class);
			intent.putExtra("com.stream.alquran.extra.FILENAME", "Podcast12535_cache.dat");
			startService(intent);
		}

		// The pending flags are cleared too, so the next onStart binds again.
		if (audioBound) {
			unbindService(audioConnection);
			audioBound = false;
			audioBindPending = false;
			audioService = null;
		}

		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindPending = false;
			cacheService = null;
		}

		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (downloadReceiver != null) {
			unregisterReceiver(downloadReceiver);
			downloadReceiver = null;
		}

		if (cacheReceiver != null) {
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// Dropped view references are looked up again after the next start.
		statusView = null;
		seekBar = null;

		ActivityHooks.onStop(this);
	}
}
