/*
 * An activity for one podcast episode that shows a playlist track's details, play and pause
 * buttons, seek bar and download state. It also drives play, pause, stop, rewind, download, cancel
 * and delete. onStart takes the playlist from Podcast12530_PlaylistManager, shows the track, binds
 * AudioService and AudioCacheService, and registers three broadcast receivers that call back into
 * its package-private methods. onStop saves the cache to Podcast12530_cache.dat, unbinds both
 * services, nulls their fields and unregisters the receivers. The service fields are therefore
 * null whenever unbound, and most methods check them and fall back to start intents or hidden menu
 * items. The URI of playlist item currentTrack, given by getCurrentFile, is the key for every
 * cache lookup and every broadcast match.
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

public class Podcast12530_Episode extends SherlockActivity {
	/**
	 * This is looked up lazily and shared with the two download-related receivers, which show and
	 * hide it.
	 */
	ProgressBar downloadProgress;
	/**
	 * Static and true here, it gates the download items in the context menu and in
	 * onPrepareOptionsMenu.
	 */
	private static boolean downloadEnabled = true;
	private static HomeAsUpHelper actionBarHelper = new HomeAsUpHelper();
	Playlist playlist;
	/**
	 * The value -1 means not yet resolved. onCreate fills it from ActionBarHelper, and a negative
	 * result falls back to the app name as title.
	 */
	int podcastIndex = -1;
	/**
	 * The value -1 means no track is shown. It changes only in loadTrack for an index that has an
	 * item, or when restored from the saved "Track" key.
	 */
	int currentTrack = -1;
	private boolean shareEnabled = false;
	/**
	 * audioBound and audioBinding are both cleared in onStop. audioBinding is set before
	 * bindService, so a repeated onStart or startAndBind during the bind does not bind again.
	 */
	boolean audioBound;
	private boolean audioBinding;
	AudioService audioService;
	TextView currentTimeText;
	private TextView totalTimeText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	private TextView statusText;
	private MenuItem gotoCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private ImageView backgroundImage;
	private Podcast12530_Episode$AudioServiceReceiver audioServiceReceiver;
	private EpisodeClickListener4 pauseClickListener;
	private EpisodeActionClickListener5 playClickListener;
	/**
	 * These flags play the same role for the cache service connection as audioBinding and
	 * audioBound do for the player.
	 */
	private boolean cacheBinding;
	boolean cacheBound;
	private Podcast12530_Episode$AudioCacheServiceReceiver audioCacheReceiver;
	SeekBar seekBar;
	private ServiceConnection audioConnection;
	private ServiceConnection cacheConnection;
	AudioCacheService audioCacheService;
	boolean cacheReady;
	private Podcast12530_Episode$FileDownloaderReceiver fileDownloaderReceiver;
	/**
	 * The constructor sets STREAM, and onStart then replaces it with the preference value. Context
	 * item 15 plays with this mode.
	 */
	PlayMode playMode;
	/**
	 * Created when the activity is constructed. The cache receiver posts its delayed
	 * CacheStateUpdater here.
	 */
	final Handler handler;
	private RepeatingTask progressTimer;
	/**
	 * updateSeekBar posts this on the seek bar one second ahead while playing, and onDestroy
	 * removes any pending post.
	 */
	Runnable progressRunnable;

	/**
	 * The listeners, both service connections and the timer all receive this activity, so they can
	 * call back into it.
	 */
	public Podcast12530_Episode() {
		playMode = PlayMode.STREAM;
		handler = new Handler();
		playClickListener = new EpisodeActionClickListener5(this, (byte)0);
		pauseClickListener = new EpisodeClickListener4(this, (byte)0);
		audioConnection = new EpisodePlayerConnection(this);
		cacheConnection = new EpisodeCacheConnection8(this);
		progressTimer = new RepeatingTask(new CursorBlinkRunnable(this));
		progressRunnable = new ProgressUpdateRunnable2(this);
	}

	/**
	 * The view is looked up once and cached. onStop clears the cache, so the next call after a
	 * restart finds the view again.
	 */
	final SeekBar getSeekBar() {
		if(seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		return seekBar;
	}

	/**
	 * The cache's state wins unless it is NONE, and without a cache the given state is used. For
	 * example, a cache state of DOWNLOADED with PLAYING passed in returns DOWNLOADED, while NONE
	 * returns PLAYING.
	 */
	final CacheState resolveStatus(String filename, CacheState state) {
		CacheState cached;
		if(audioCacheService != null)
			cached = audioCacheService.loadItem(filename);
		else
			cached = CacheState.NONE;
		return cached == CacheState.NONE ? state : cached;
	}

	/**
	 * Does nothing when there is no playlist or the index has no item, so currentTrack stays
	 * unchanged. Otherwise it fills the text views, the status, the duration and the menu items
	 * for that item, then overlays the live player state.
	 */
	void loadTrack(int track) {
		String title;
		String desc;
		String date;
		if(playlist != null) {
			AudioItem item = playlist.getItem(track);
			if(item != null) {
				currentTrack = track;
				title = item.getTitle();
				desc = item.getDescription();
				date = "";
				if(item.getDate() != null && item.getDate().length() > 0) {
					// A parsed date is shown relative to now in abbreviated form, while an
					// unparsable date is shown as the raw string.
					Date d = DateParser.parse(item.getDate());
					Date now = new Date();
					if(d != null)
						date = DateUtils.getRelativeTimeSpanString(d.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					else
						date = item.getDate();
				}
				TextView descView = (TextView)findViewById(R.id.title_text);
				if(descView != null)
					descView.setText(title);
				descView = (TextView)findViewById(R.id.track_text);
				if(currentTrack != -1 && playlist != null) {
					// The position is shown 1-based. Track 0 of a 12-item playlist passes 1 and 12
					// to x_of_y.
					String trackTitle = getString(R.string.x_of_y, new Object[] {
						Integer.valueOf(currentTrack + 1), Integer.valueOf(playlist.size())
					});
					if(descView != null) {
						descView.setText(trackTitle);
						descView.setVisibility(View.VISIBLE);
					}
				} else
				if(descView != null)
					descView.setVisibility(View.GONE);
				descView = (TextView)findViewById(R.id.date_text);
				if(date != null && date.length() > 0) {
					if(descView != null) {
						descView.setText(date);
						descView.setVisibility(View.VISIBLE);
					}
				} else
				if(descView != null)
					descView.setVisibility(View.GONE);
				descView = (TextView)findViewById(R.id.description_text);
				if(descView != null)
					if(desc != null)
						descView.setText(desc);
					else
						descView.setText(getString(R.string.no_description));
				descView = (TextView)findViewById(R.id.artist_heading);
				View rule = findViewById(R.id.artist_line);
				TextView labelView = (TextView)findViewById(R.id.artist_text);
				String artist = "";
				if(artist.length() > 0) {
					if(descView != null)
						descView.setVisibility(View.VISIBLE);
					if(rule != null)
						rule.setVisibility(View.VISIBLE);
					if(labelView != null) {
						labelView.setText(artist);
						labelView.setVisibility(View.VISIBLE);
					}
				} else {
					if(descView != null)
						descView.setVisibility(View.GONE);
					if(rule != null)
						rule.setVisibility(View.GONE);
					if(labelView != null)
						labelView.setVisibility(View.GONE);
				}
				// The cache state and the saved position (after the max) go first. The live player
				// state below then overrides them when the service is bound.
				updateStatusFor(item.getUri());
				// The duration is in seconds, but the seek bar works in milliseconds, so 90 s
				// gives a max of 90000. A duration of 0 or less leaves the old max in place.
				int duration = item.getDuration();
				if(duration > 0) {
					setTotalTime(TimeFormatter.formatSeconds(duration));
					if(getSeekBar() != null)
						seekBar.setMax(duration * 1000);
				}
				updateProgress(item.getUri());
				updateGotoMenu();
				updateMenuItems();
				// Without a bound service the cache-based status and position set above remain.
				if(audioService != null) {
					updatePlayPauseButtons(audioService.isPlaying());
					PlaybackState state = audioService.getState();
					if(state == PlaybackState.Playing) {
						updateSeekBar();
						stopProgressUpdates();
						CacheState status = resolveStatus(getCurrentFile(), CacheState.PLAYING);
						setStatus(status);
					} else
					if(state == PlaybackState.Paused) {
						startProgressUpdates();
						setStatus(CacheState.PAUSED);
					} else
					if(state == PlaybackState.Stopped) {
						resetProgress();
						stopProgressUpdates();
						CacheState status = resolveStatus(getCurrentFile(), CacheState.STOPPED);
						setStatus(status);
					} else
					if(state == PlaybackState.Preparing) {
						stopProgressUpdates();
						if(playlist != null) {
							AudioItem currentItem = playlist.getItem(currentTrack);
							if(currentItem != null && currentItem.isRemote() && (audioCacheService == null || !audioCacheService.isLoaded(currentItem.getUri())))
								setStatusText(getString(R.string.buffering));
						}
					}
				}
			}
		}
	}

	/**
	 * startService runs on every call, so the play action always reaches the service. It binds
	 * only when not bound; otherwise it refreshes the seek bar straight from the bound service.
	 */
	void startAndBind(Intent intent) {
		startService(intent);
		if(!audioBound) {
			audioBinding = true;
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		} else {
			updateSeekBar();
		}
	}

	/**
	 * Items whose id is already in the menu are skipped, so no option appears twice.
	 */
	private static void addMenuItem(ContextMenu menu, int item, int text) {
		if(menu.findItem(item) == null)
			menu.add(0, item, 0, text);
	}

	/**
	 * STOPPED and READY clear the status line, while every other state shows its label.
	 */
	void setStatus(CacheState state) {
		if(statusText == null)
			statusText = (TextView)findViewById(R.id.status_text);
		if(statusText != null) {
			if(state == CacheState.STOPPED || state == CacheState.READY)
				statusText.setText("");
			else
				statusText.setText(state.getLabel(this));
		}
	}

	/**
	 * Plays the shown track through AudioService, picking the route by item type and cache state.
	 * An invalid index or missing item does nothing.
	 */
	void startPlayback(PlayMode mode) {
		if(playlist != null && playlist.isValidIndex(currentTrack)) {
			// A bound service first gets this playlist and is activated, so that the track index
			// in the PLAY intent refers to this playlist.
			if(audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.refresh();
				audioService.setActive(true);
			}
			AudioItem item = playlist.getItem(currentTrack);
			if(item == null)
				return;
			// Local and asset items skip the cache and go to the else branch at the end.
			if(!item.isLocal() && !item.isAsset()) {
				// The else below pairs with the cache check. A stream item, or one that is not
				// remote, gets no action in this branch.
				if(!item.isStream() && item.isRemote())
					if(audioCacheService != null) {
						// A file the cache has already loaded plays at once in any mode.
						if(audioCacheService.isLoaded(item.getUri())) {
							Intent intent = new Intent("com.stream.alquran.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							intent.putExtra("com.stream.alquran.extra.TRACK_INDEX", currentTrack);
							intent.putExtra("com.stream.alquran.extra.PLAYER_TYPE", 2);
							// The seek bar progress, in ms, is sent as SEEK_TO and also stored in
							// the cache, so that the same point is restored later.
							int seek = getSeekPosition();
							intent.putExtra("com.stream.alquran.extra.SEEK_TO", seek);
							audioCacheService.putInt(item.getUri(), seek);
							// If the service is already on this file and streaming, the label
							// stays STREAMING instead of PLAYING.
							if(audioService != null && isCurrentFile(audioService.getCurrentItem().getUri()) && audioService.isStreaming())
								setStatus(CacheState.STREAMING);
							else
								setStatus(CacheState.PLAYING);
							startAndBind(intent);
						} else
						if(mode == PlayMode.STREAM) {
							// In STREAM mode an unloaded file is played while remote. The label is
							// PLAYING only if the service already plays this file from a local
							// copy.
							Intent intent = new Intent("com.stream.alquran.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							intent.putExtra("com.stream.alquran.extra.TRACK_INDEX", currentTrack);
							intent.putExtra("com.stream.alquran.extra.PLAYER_TYPE", 2);
							int seek = getSeekPosition();
							intent.putExtra("com.stream.alquran.extra.SEEK_TO", seek);
							audioCacheService.putInt(item.getUri(), seek);
							if(audioService != null && isCurrentFile(audioService.getCurrentItem().getUri()) && audioService.isPlayingLocalFile())
								setStatus(CacheState.PLAYING);
							else
								setStatus(CacheState.STREAMING);
							startAndBind(intent);
						} else
						if(isDownloadable(item.getUri())) {
							// In other modes an unloaded file is downloaded with the same call as
							// the download-and-play menu item, but only when isDownloadable allows
							// it and external storage is available. Each failure shows a toast.
							String from = item.getUri();
							if(from != null && from.length() > 0)
								if(StorageChecker.isExternalStorageAvailable()) {
									audioCacheService.putInt(item.getUri(), getSeekPosition());
									if(!audioCacheService.download(from, false, true))
										Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
								} else {
									Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
								}
						}
					} else {
						// A remote non-stream item without a bound cache cannot be routed, so only
						// a toast is shown.
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					}
			} else {
				// Local items are played directly without going through the cache
				Intent intent = new Intent("com.stream.alquran.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
				intent.putExtra("com.stream.alquran.extra.TRACK_INDEX", currentTrack);
				intent.putExtra("com.stream.alquran.extra.PLAYER_TYPE", 2);
				int seek = getSeekPosition();
				intent.putExtra("com.stream.alquran.extra.SEEK_TO", seek);
				if(audioCacheService != null)
					audioCacheService.putInt(item.getUri(), seek);
				setStatus(CacheState.PLAYING);
				startAndBind(intent);
			}
		}
	}

	/**
	 * Only one of play or pause is visible. A tap on the button row does the
	 * opposite of the current state.
	 */
	void updatePlayPauseButtons(boolean isPlaying) {
		if(playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if(pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if(buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		if(buttonsView != null)
			if(isPlaying)
				buttonsView.setOnClickListener(pauseClickListener);
			else
				buttonsView.setOnClickListener(playClickListener);
		if(playButton != null)
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		if(pauseButton != null)
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
	}

	private boolean isDownloadable(String filename) {
		if(audioCacheService != null) {
			CacheState status = audioCacheService.loadItem(filename);
			return status != CacheState.QUEUED && status != CacheState.DOWNLOADING && status != CacheState.DOWNLOADED && status != CacheState.PLAYING;
		} else {
			return false;
		}
	}

	/**
	 * This checks only that the service holds this playlist, not which track it is on.
	 * isCurrentTrackActive adds the track check.
	 */
	private boolean isCurrentPlaying() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylistId());
	}

	/**
	 * Without a bound cache this returns false, which hides the cancel options.
	 */
	private boolean isQueuedOrDownloading(String filename) {
		if(audioCacheService != null) {
			CacheState status = audioCacheService.loadItem(filename);
			return status == CacheState.QUEUED || status == CacheState.DOWNLOADING;
		} else {
			return false;
		}
	}

	private boolean isCurrentTrackActive() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylistId()) && audioService.getTrackIndex() == currentTrack;
	}

	/**
	 * Empty names never match, because getCurrentFile returns an empty string when no track is
	 * shown.
	 */
	final boolean isCurrentFile(String file) {
		return file != null && file.length() > 0 && file.equals(getCurrentFile());
	}

	/**
	 * Acts only when the service is on this playlist and track. The cache is marked PAUSED before
	 * the PAUSE intent goes out.
	 */
	final void pausePlayback() {
		boolean isCurrent = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylistId()) && audioService.getTrackIndex() == currentTrack;
		if(isCurrent) {
			if(audioCacheService != null)
				audioCacheService.setItem(getCurrentFile(), CacheState.PAUSED);
			startService(new Intent("com.stream.alquran.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
		}
	}

	final void setStatusText(String message) {
		if(statusText == null)
			statusText = (TextView)findViewById(R.id.status_text);
		if(statusText != null)
			statusText.setText(message);
	}

	/**
	 * Returns the seek bar progress in milliseconds, or 0 when the layout has no seek bar.
	 */
	private int getSeekPosition() {
		if(getSeekBar() != null)
			return seekBar.getProgress();
		else
			return 0;
	}

	/**
	 * Without a bound cache the status line is left unchanged.
	 */
	final void updateStatusFor(String file) {
		if(audioCacheService != null) {
			CacheState status = audioCacheService.loadItem(file);
			setStatus(status);
		}
	}

	/**
	 * Returns an empty string when there is no playlist or no item at currentTrack.
	 */
	final String getCurrentFile() {
		String filename = "";
		if(playlist != null) {
			AudioItem item = playlist.getItem(currentTrack);
			if(item != null)
				filename = item.getUri();
		}
		return filename;
	}

	/**
	 * Only positive saved positions are applied. 0 or a missing entry resets the seek bar, unless
	 * the service is on this track.
	 */
	final void updateProgress(String filename) {
		int savedPosition = -1;
		if(audioCacheService != null) {
			savedPosition = audioCacheService.getInt(filename);
			// A positive saved position with no seek bar view changes nothing, because the reset
			// branch needs a position of 0 or less.
			if(savedPosition > 0 && getSeekBar() != null) {
				seekBar.setProgress(savedPosition);
				setCurrentTime(TimeFormatter.formatMillis(savedPosition));
			} else
			if(savedPosition <= 0 && !isCurrentTrackActive())
				resetProgress();
		}
	}

	/**
	 * Does nothing until onCreateOptionsMenu has stored the item. The menu is rebuilt only when
	 * visibility actually changes.
	 */
	final void updateGotoMenu() {
		if(gotoCurrentTrackItem == null) {
			return;
		} else {
			boolean oldVisible = gotoCurrentTrackItem.isVisible();
			boolean visible = audioService != null && currentTrack != -1 && isCurrentPlaying() && (playlist == null || playlist.getCurrentIndex() != currentTrack);
			if(oldVisible != visible) {
				gotoCurrentTrackItem.setVisible(visible);
				invalidateOptionsMenu();
			}
		}
	}

	private void setTotalTime(String timeText) {
		if(totalTimeText == null)
			totalTimeText = (TextView)findViewById(R.id.time_total);
		if(totalTimeText != null)
			totalTimeText.setText(timeText);
	}

	/**
	 * Brings the download, cancel and delete items in line with the cache state of the shown file.
	 * Without a cache or playlist all three are hidden.
	 */
	final void updateMenuItems() {
		boolean updateRequired = false;
		if(audioCacheService != null && playlist != null) {
			String filename = getCurrentFile();
			AudioItem item = playlist.getItem(currentTrack);
			// Downloadable here means a remote item the cache has not loaded yet.
			boolean downloadable = item != null && item.isRemote() && !audioCacheService.isLoaded(filename);
			if(downloadItem != null) {
				boolean visible = downloadItem.isVisible();
				boolean makeVisible = downloadable && isDownloadable(filename);
				if(visible != makeVisible) {
					downloadItem.setVisible(makeVisible);
					updateRequired = true;
				}
			}
			if(cancelDownloadItem != null) {
				boolean visible = cancelDownloadItem.isVisible();
				// Cancel shows only in the DOWNLOADING state here, while onPrepareOptionsMenu also
				// shows it for QUEUED.
				boolean makeVisible = downloadable && audioCacheService != null && audioCacheService.loadItem(filename) == CacheState.DOWNLOADING;
				if(visible != makeVisible) {
					cancelDownloadItem.setVisible(makeVisible);
					updateRequired = true;
				}
			}
			if(deleteItem != null) {
				boolean visible = deleteItem.isVisible();
				boolean makeVisible = item != null && item.isRemote() && audioCacheService.isLoaded(getCurrentFile());
				if(visible != makeVisible) {
					deleteItem.setVisible(makeVisible);
					updateRequired = true;
				}
			}
		} else {
			if(downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				updateRequired = true;
			}
			if(cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				updateRequired = true;
			}
			if(deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				updateRequired = true;
			}
		}
		// invalidateOptionsMenu makes the menu run onPrepareOptionsMenu again, so it is called
		// only when a visibility changed.
		if(updateRequired)
			invalidateOptionsMenu();
	}

	final void setCurrentTime(String timeText) {
		if(currentTimeText == null)
			currentTimeText = (TextView)findViewById(R.id.time_current);
		if(currentTimeText != null)
			currentTimeText.setText(timeText);
	}

	/**
	 * The view is looked up if needed. If the layout has no seek bar, only the time text is reset.
	 */
	final void resetProgress() {
		if(seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		if(seekBar != null)
			seekBar.setProgress(0);
		setCurrentTime("0:00");
	}

	/**
	 * The view is always looked up again rather than taken from the cache. Nothing happens until a
	 * player service is bound.
	 */
	final void updateSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if(seekBar != null && audioService != null) {
			boolean isCurrent = playlist != null && playlist.isSamePlaylist(audioService.getPlaylistId()) && audioService.getTrackIndex() == currentTrack;
			int position;
			// The live position and duration are used only when the service is prepared and on
			// this exact track. Otherwise the position saved in the cache is shown.
			if(audioService.isPrepared() && isCurrent) {
				seekBar.setMax(audioService.getDuration());
				position = audioService.getPosition();
				if(position > 0) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.formatMillis(position));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				int total = audioService.getDuration();
				if(total > 0)
					setTotalTime(TimeFormatter.formatMillis(total));
				else
					setTotalTime("0:00");
				// While playing, one progressRunnable update is queued one second ahead.
				if(audioService.isPlaying())
					seekBar.postDelayed(progressRunnable, 1000L);
			} else {
				AudioItem item = playlist == null ? null : playlist.getItem(currentTrack);
				if(audioCacheService != null && item != null) {
					position = audioCacheService.getInt(item.getUri());
					if(position > 0) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatMillis(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				} else {
					// Without a cache or item the bar returns to 0, but the time text keeps its
					// old value.
					seekBar.setProgress(0);
				}
			}
			// A fresh seek listener is set on every refresh, replacing the one from the previous
			// call.
			seekBar.setOnSeekBarChangeListener(new EpisodeSeekListener3(this));
			updatePlayPauseButtons(audioService.isPlaying() && isCurrent);
		}
	}

	/**
	 * Starts the repeating progress task, which runs while playback is paused.
	 */
	final void startProgressUpdates() {
		if(progressTimer != null)
			progressTimer.start();
	}

	/**
	 * Does nothing until currentTimeText has been looked up. That view is made visible whenever
	 * the timer stops.
	 */
	final void stopProgressUpdates() {
		if(progressTimer != null && currentTimeText != null) {
			progressTimer.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onBackPressed() {
		ActivityHooks.onBackPressed(this);
		finish();
	}

	/**
	 * The ids match those added in onCreateContextMenu: 11 download and play, 12 download, 13
	 * cancel, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind and 19 delete.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem menuItem) {
		boolean result = true;
		switch(menuItem.getItemId()) {
			case 14: // '\016'
				startPlayback(PlayMode.STREAM);
				break;

			case 15: // '\017'
				// Play uses the play mode from the preferences, whereas 14 always streams.
				startPlayback(playMode);
				break;

			case 17: // '\021'
				if(isCurrentPlaying())
					startService(new Intent("com.stream.alquran.audio.action.STOP", null, getApplicationContext(), AudioService.class));
				break;

			case 16: // '\020'
				if(isCurrentTrackActive())
					pausePlayback();
				break;

			// Without a bound cache, the DOWNLOAD intent carries AUTOPLAY true. That extra,
			// arriving in a DOWNLOADED broadcast, is what makes AudioCacheServiceReceiver start
			// playback.
			case 11: // '\013'
				if(audioCacheService != null) {
					audioCacheService.download(getCurrentFile(), false, true);
				} else {
					Intent intent = new Intent("com.stream.alquran.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.stream.alquran.extra.FROM_URI", getCurrentFile());
					intent.putExtra("com.stream.alquran.extra.AUTOPLAY", true);
					startService(intent);
				}
				break;

			case 12: // '\f'
				if(audioCacheService != null) {
					audioCacheService.download(getCurrentFile(), false, false);
				} else {
					Intent intent = new Intent("com.stream.alquran.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.stream.alquran.extra.FROM_URI", getCurrentFile());
					intent.putExtra("com.stream.alquran.extra.AUTOPLAY", false);
					startService(intent);
				}
				break;

			case 13: // '\r'
				if(audioCacheService != null)
					audioCacheService.cancelDownload(getCurrentFile());
				break;

			case 19: // '\023'
				if(audioCacheService != null) {
					audioCacheService.deleteFile(getCurrentFile());
				} else {
					Intent intent = new Intent("com.stream.alquran.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.stream.alquran.extra.FROM_URI", getCurrentFile());
					startService(intent);
				}
				break;

			// Rewind applies only when the service holds this playlist.
			case 18: // '\022'
				if(isCurrentPlaying()) {
					audioService.seekTo(0);
					// The stored 0 goes to the playlist's current item, which can differ from the
					// shown track. The seek bar resets only when the shown track is the active
					// one.
					if(audioCacheService != null && playlist != null) {
						AudioItem currentItem = playlist.getCurrentItem();
						if(currentItem != null)
							audioCacheService.putInt(currentItem.getUri(), 0);
					}
					if(getSeekBar() != null && isCurrentTrackActive()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				break;

			default:
				result = super.onContextItemSelected(menuItem);
				break;
		}
		return result;
	}

	/**
	 * Sets up the layout, click targets, context menus, title and background. It shows a track
	 * from the saved state or the intent when a playlist is already set.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.podcast_episode_podcast12530);
		TextView statusText = (TextView)findViewById(R.id.status_text);
		if(statusText != null)
			try {
				// An unparsable color throws IllegalArgumentException, which is ignored so the
				// text keeps its default color.
				statusText.setTextColor(ColorParser.parseColor("#bebebe"));
			}
			catch(IllegalArgumentException _ex) {
			}
		if(playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if(playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}
		if(pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if(pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		if(buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		if(buttonsView != null)
			registerForContextMenu(buttonsView);
		// The index is resolved only while it is still -1.
		if(podcastIndex == -1)
			podcastIndex = ActionBarHelper.getSectionIndex(this, "com.stream.alquran.Podcast12530");
		ActionBar actionBar = getSupportActionBar();
		if(actionBar != null) {
			ActionBarHelper.setupActionBar(actionBar, true, actionBarHelper.shouldUseHomeAsUp(this, "list"));
			if(podcastIndex >= 0)
				ActionBarHelper.setTitle(actionBar, ActionBarHelper.getTitle(this, podcastIndex));
			else
				ActionBarHelper.setTitle(actionBar, getString(R.string.app_name));
		}
		backgroundImage = (ImageView)findViewById(R.id.background_image);
		if(backgroundImage != null)
			ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.podcast12530_background_image);
		View frostView = findViewById(R.id.background_frosting);
		if(frostView != null)
			frostView.setBackgroundColor(0x7f333333);
		// The "Track" value is written by onSaveInstanceState. It is shown here only if the
		// playlist is already set, otherwise onStart loads it.
		if(savedInstanceState != null) {
			currentTrack = savedInstanceState.getInt("Track");
			if(playlist != null && currentTrack != -1)
				loadTrack(currentTrack);
		}
		if(playlist != null && currentTrack == -1) {
			Intent intent = getIntent();
			if(intent != null) {
				int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast12530_PlaylistManager.getCurrentPlaylist();
				loadTrack(trackIndex);
			}
		}
		ActivityHooks.onCreate(this);
		// Volume keys on this screen adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	/**
	 * The options depend on cache state. A remote unloaded file gets the download, cancel and
	 * stream options, while other files get play, pause and stop. Rewind and delete are added last
	 * in both cases.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, android.view.ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		if(menu == null) {
			return;
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
			if(audioCacheService == null || playlist == null)
				return;
			AudioItem item = playlist.getItem(currentTrack);
			// Without a cache or playlist, the menu keeps only its header.
			boolean downloadable = item != null && item.isRemote() && !audioCacheService.isLoaded(getCurrentFile());
			if(downloadable) {
				if(downloadEnabled && isDownloadable(getCurrentFile())) {
					addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, 12, R.string.audio_context_menu_download);
				}
				if(isQueuedOrDownloading(getCurrentFile()))
					addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
				if(audioCacheService != null) {
					String from = getCurrentFile();
					CacheState status = audioCacheService.loadItem(from);
					// Streaming is offered only when the file is not already streaming,
					// downloading, downloaded, playing or paused.
					boolean canStream = status != CacheState.STREAMING && status != CacheState.DOWNLOADING && status != CacheState.DOWNLOADED && status != CacheState.PLAYING && status != CacheState.PAUSED;
					if(canStream)
						addMenuItem(menu, 14, R.string.audio_context_menu_stream);
				}
				if(isCurrentTrackActive() && audioService.isPlaying())
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				if(isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused()))
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
			} else
			if(audioService != null) {
				if(!isCurrentTrackActive() || !audioService.isPlaying())
					addMenuItem(menu, 15, R.string.audio_context_menu_play);
				if(isCurrentTrackActive() && audioService.isPlaying())
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				if(isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused()))
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
			} else
			if(!isCurrentTrackActive() || !audioService.isPlaying())
				addMenuItem(menu, 15, R.string.audio_context_menu_play);
			// Rewind appears only when the seek bar has moved past 0.
			if(seekBar != null && seekBar.getProgress() > 0)
				addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
			if(audioCacheService.isLoaded(getCurrentFile()))
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);
			return;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch(id) {
			case 0: // '\0'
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
		// These references let updateMenuItems and onPrepareOptionsMenu toggle the items later.
		gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		if(shareEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if(shareItem != null) {
				ShareActionProvider provider = (ShareActionProvider)shareItem.getActionProvider();
				if(provider != null) {
					provider.setShareHistoryFileName("share_history.xml");
					String subject = "";
					String podcastTitle = getTitle().toString();
					if(playlist != null) {
						AudioItem item = playlist.getItem(currentTrack);
						if(item != null) {
							String title = item.getTitle();
							String album = item.getAlbum();
							String artist = item.getArtist();
							String date = item.getDate();
							boolean hasAlbum = album != null && album.length() > 0;
							boolean hasArtist = artist != null && artist.length() > 0;
							boolean hasDate = date != null && date.length() > 0;
							// The share text appends the album, artist and date in brackets. For
							// example, title T with album A and artist R gives "T (A, R) "
							// followed by the URI. A date alone that fails to parse leaves "T ()".
							if(hasAlbum || hasArtist || hasDate) {
								title += " (";
								if(hasAlbum) {
									title += album;
									if(hasArtist)
										title += ", " + artist;
									if(hasDate) {
										Date d = DateParser.parse(date);
										if(d != null)
											title += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
									}
								} else
								if(hasArtist) {
									title += artist;
									if(hasDate) {
										Date d = DateParser.parse(date);
										if(d != null)
											title += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
									}
								} else
								if(hasDate) {
									Date d = DateParser.parse(date);
									if(d != null)
										title += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
								title += ")";
							}
							// The subject ends with the episode URI, separated from the title by
							// one space. With no item the subject stays empty, and with no
							// playlist the podcast title is used.
							subject = (title += " ") + item.getUri();
						}
					} else {
						subject = podcastTitle;
					}
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, new Object[] {
						subject
					}));
					provider.setShareIntent(intent);
				}
			}
		} else {
			// With sharing off, the share item is removed from the inflated menu.
			menu.removeItem(R.id.share);
		}
		ActionBarHelper.addCommonItems(inflater, menu, true);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Stops the timer, drops any pending seek-bar update and detaches the background image's
	 * drawables.
	 */
	@Override
	protected void onDestroy() {
		ActivityHooks.onDestroy(this);
		super.onDestroy();
		if(progressTimer != null)
			progressTimer.stop();
		// getSeekBar runs here because onStop has already cleared the seekBar field.
		if(getSeekBar() != null)
			seekBar.removeCallbacks(progressRunnable);
		if(backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	/**
	 * Reacts to an intent delivered to the running activity, for example to switch the shown
	 * track.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		if(intent != null) {
			setIntent(intent);
			Playlist newlist = Podcast12530_PlaylistManager.getCurrentPlaylist();
			// The playlist is replaced only when the manager has one, and a track is shown only
			// when TRACK_INDEX is present.
			if(newlist != null)
				playlist = newlist;
			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if(trackIndex != -1)
				loadTrack(trackIndex);
		}
	}

	/**
	 * Handles the action-bar items. Download, cancel, delete, rewind and stop mirror the
	 * context-menu ids, and anything unhandled goes to ActionBarHelper first.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean result = true;
		switch(menuItem.getItemId()) {
			case R.id.preferences:
				startActivity(new Intent(this, PodcastPreferences.class));
				break;

			// Unlike context item 11, this download never autoplays.
			case R.id.download:
				if(audioCacheService != null) {
					audioCacheService.download(getCurrentFile(), false, false);
				} else {
					Intent intent = new Intent("com.stream.alquran.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.stream.alquran.extra.FROM_URI", getCurrentFile());
					intent.putExtra("com.stream.alquran.extra.AUTOPLAY", false);
					startService(intent);
				}
				break;

			case R.id.cancel_download:
				if(audioCacheService != null)
					audioCacheService.cancelDownload(getCurrentFile());
				break;

			case R.id.delete:
				if(audioCacheService != null) {
					audioCacheService.deleteFile(getCurrentFile());
				} else {
					Intent intent = new Intent("com.stream.alquran.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.stream.alquran.extra.FROM_URI", getCurrentFile());
					startService(intent);
				}
				break;

			case R.id.rewind:
				if(isCurrentPlaying()) {
					audioService.seekTo(0);
					if(audioCacheService != null && playlist != null) {
						AudioItem currentItem = playlist.getCurrentItem();
						if(currentItem != null)
							audioCacheService.putInt(currentItem.getUri(), 0);
					}
					if(getSeekBar() != null && isCurrentTrackActive()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				break;

			case R.id.stop:
				if(isCurrentPlaying())
					startService(new Intent("com.stream.alquran.audio.action.STOP", null, getApplicationContext(), AudioService.class));
				break;

			// Jumps to the playlist's current index. If there is none, or no playlist, a toast
			// explains why.
			case R.id.goto_current_track:
				if(playlist != null) {
					int currentTrackPosition = playlist.getCurrentIndex();
					if(currentTrackPosition != -1)
						loadTrack(currentTrackPosition);
					else
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;

			default:
				result = ActionBarHelper.handleMenuItem(this, menuItem) || super.onOptionsItemSelected(menuItem);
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

	/**
	 * Recomputes every visibility on each preparation, rather than only on changes as
	 * updateMenuItems does.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if(gotoCurrentTrackItem != null)
			if(playlist != null && audioService != null) {
				boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylistId());
				int nowPlaying = playlist.getCurrentIndex();
				boolean visible = isCurrent && nowPlaying != -1 && nowPlaying != currentTrack;
				gotoCurrentTrackItem.setVisible(visible);
			} else {
				gotoCurrentTrackItem.setVisible(false);
			}
		if(downloadEnabled && audioCacheService != null && playlist != null) {
			String filename = getCurrentFile();
			AudioItem item = playlist.getItem(currentTrack);
			boolean downloadable = item != null && item.isRemote() && !audioCacheService.isLoaded(filename);
			if(downloadItem != null) {
				boolean visible = downloadable && isDownloadable(filename);
				downloadItem.setVisible(visible);
			}
			if(cancelDownloadItem != null) {
				// Here cancel also shows for QUEUED files, so a queued download can be dropped
				// from the action bar.
				boolean visible = downloadable && isQueuedOrDownloading(filename);
				cancelDownloadItem.setVisible(visible);
			}
			if(deleteItem != null) {
				boolean visible = item != null && item.isRemote() && audioCacheService.isLoaded(getCurrentFile());
				deleteItem.setVisible(visible);
			}
		} else {
			if(downloadItem != null)
				downloadItem.setVisible(false);
			if(cancelDownloadItem != null)
				cancelDownloadItem.setVisible(false);
			if(deleteItem != null)
				deleteItem.setVisible(false);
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

	/**
	 * Only the track index is saved, under the key "Track" that onCreate reads back.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("Track", currentTrack);
	}

	/**
	 * Restores the playlist and shown track, binds both services once and registers the three
	 * receivers. onStop undoes each of these steps.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		ActivityHooks.onStart(this);
		if(playlist == null) {
			playlist = Podcast12530_PlaylistManager.getCurrentPlaylist();
			playlist = Podcast12530_PlaylistManager.getCurrentPlaylist();
		}
		// A track already shown wins over the intent's TRACK_INDEX, so coming back keeps the
		// current track.
		if(playlist != null)
			if(currentTrack != -1) {
				loadTrack(currentTrack);
			} else {
				Intent intent = getIntent();
				if(intent != null) {
					int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if(trackIndex != -1)
						loadTrack(trackIndex);
				}
			}
		// The preference is reread on each start, so a change made in PodcastPreferences applies
		// on return.
		playMode = PodcastPreferences.getPlayMode(this);
		// BIND_AUTO_CREATE creates the service if needed. The flag is set first so a second
		// onStart before the connection does not bind again.
		if(!audioBound && !audioBinding) {
			audioBinding = true;
			Intent intent = new Intent("com.stream.alquran.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.stream.alquran.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}
		// The cache uses the same guard as the player binding above it.
		if(!cacheBound && !cacheBinding) {
			cacheBinding = true;
			Intent intent = new Intent("com.stream.alquran.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			bindService(intent, cacheConnection, BIND_AUTO_CREATE);
		}
		// Each receiver is created and registered only while its field is null, so a start never
		// registers one twice. onStop sets the fields back to null.
		if(audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.stream.alquran.broadcast.STATE_CHANGED");
			filter.addAction("com.stream.alquran.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.stream.alquran.broadcast.POSITION_CHANGED");
			filter.addAction("com.stream.alquran.broadcast.TRACK_CHANGED");
			filter.addAction("com.stream.alquran.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			audioServiceReceiver = new Podcast12530_Episode$AudioServiceReceiver(this);
			if(audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, filter);
		}
		if(fileDownloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.stream.alquran.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.stream.alquran.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.stream.alquran.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.stream.alquran.FileDownloader.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			fileDownloaderReceiver = new Podcast12530_Episode$FileDownloaderReceiver(this);
			if(fileDownloaderReceiver != null)
				registerReceiver(fileDownloaderReceiver, filter);
		}
		if(audioCacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.stream.alquran.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.stream.alquran.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.stream.alquran.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.stream.alquran.AudioCache.broadcast.LOADED");
			filter.addAction("com.stream.alquran.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("com.stream.alquran.AudioCache.broadcast.DELETED");
			filter.addAction("com.stream.alquran.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.stream.alquran.AudioCache.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			audioCacheReceiver = new Podcast12530_Episode$AudioCacheServiceReceiver(this);
			if(audioCacheReceiver != null)
				registerReceiver(audioCacheReceiver, filter);
		}
		// This refreshes nothing until the player service is bound.
		updateSeekBar();
	}

	/**
	 * Saves the cache, unbinds both services, unregisters every receiver and drops cached views,
	 * so that nothing updates the screen while it is stopped.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if(audioCacheService != null) {
			// When unbound, the save is requested through a SAVE_CACHE intent with the same file
			// name.
			audioCacheService.saveCache("Podcast12530_cache.dat");
		} else {
			Intent intent = new Intent("com.stream.alquran.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
			intent.putExtra("com.stream.alquran.extra.FILENAME", "Podcast12530_cache.dat");
			startService(intent);
		}
		// The service field is nulled together with the flags, so onStart binds again and the
		// methods treat the service as absent.
		if(audioBound) {
			unbindService(audioConnection);
			audioBound = false;
			audioBinding = false;
			audioService = null;
		}
		if(cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBinding = false;
			audioCacheService = null;
		}
		if(audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if(fileDownloaderReceiver != null) {
			unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		if(audioCacheReceiver != null) {
			unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}
		// The cached views are dropped, so setStatus and getSeekBar look them up again after the
		// next start.
		statusText = null;
		seekBar = null;
		ActivityHooks.onStop(this);
	}
}
