/*
 * Shows one episode of the current playlist and lets the user play, pause, stop, rewind, stream,
 * download, cancel or delete its audio. onStart fetches the playlist, loads the track given by
 * trackIndex or the TRACK_INDEX intent extra, binds AudioService and AudioCacheService, and
 * registers three broadcast receivers. onStop saves the cache, unbinds the services and
 * unregisters the receivers, so the service fields are null outside the started period and every
 * use checks for null. Playback commands go to AudioService as PLAY, PAUSE or STOP intents.
 * Download commands go to the bound cache, or as intents to AudioCacheService when it is unbound.
 * The receivers keep only events whose uri matches the shown track, then refresh the status text,
 * seek bar, buttons and menu items, and the cache keeps the last seek position for each uri.
 */
package com.stream.alquran;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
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
 * The activity is the single owner of the shown track's UI state, and its nested receivers reach
 * back into its package-private fields and methods directly.
 */
public class Podcast12525_Episode extends SherlockActivity {
	/**
	 * Looked up lazily by setCurrentTimeText, and stopProgressTimer only acts once this has been
	 * found.
	 */
	TextView currentTimeText;
	/**
	 * Cleared in onStop together with audioService, and startPlaybackService reads it to decide
	 * between binding and only refreshing the seek bar.
	 */
	boolean audioBound;
	/**
	 * Set before each bindService call so that onStart does not bind a second time while a
	 * connection is still pending, and cleared again in onStop.
	 */
	private boolean audioBindPending;
	/**
	 * Plays the same role as audioBindPending, but for the cache service binding.
	 */
	private boolean cacheBindPending;
	/**
	 * -1 means not looked up yet. onCreate fills it from ActionBarHelper.getSectionIndex, and a
	 * negative result makes the action bar show the app name instead.
	 */
	int titleResId = -1;
	/**
	 * -1 means no track is loaded. Only loadTrack changes it, and only when the playlist has an
	 * item at the new index. onSaveInstanceState stores it under "Track".
	 */
	int trackIndex = -1;
	Playlist playlist;
	/**
	 * While false, onCreateOptionsMenu removes the share item instead of building a share intent.
	 */
	private boolean shareEnabled = false;
	boolean cacheBound;
	SeekBar seekBar;
	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	ProgressBar downloadProgress;
	private TextView statusText;
	/**
	 * Refreshed from PodcastPreferences on every onStart, and passed to startPlayback by the plain
	 * play entry of the context menu.
	 */
	PlayMode playerMode = PlayMode.STREAM;
	/**
	 * Created with the activity, so posted runnables run on the UI thread. The receiver for the
	 * DELETED cache broadcast uses it to restore the status after a delay.
	 */
	final Handler handler = new Handler();
	AudioService audioService;
	private Podcast12525_Episode.AudioServiceReceiver audioReceiver;
	private Podcast12525_Episode.FileDownloaderReceiver downloadReceiver;
	private Podcast12525_Episode.AudioCacheServiceReceiver audioCacheReceiver;

	/**
	 * Non-null only while the cache service is bound. It holds each uri's CacheState and saved
	 * seek position, which putInt and getInt read and write in milliseconds.
	 */
	AudioCacheService audioCache;
	private View buttonsView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView totalTimeText;
	/**
	 * Turns the download entries of both the context menu and the options menu on or off.
	 */
	private static boolean offlineEnabled = true;
	boolean cacheInitialized;
	/**
	 * updatePlayPauseButtons switches the click handler of the buttons container between this
	 * listener and the pause listener, depending on whether playback is running.
	 */
	private EpisodeTrackClickListener playClickListener = new EpisodeTrackClickListener(this, (byte) 0);
	private EpisodeControlListener pauseClickListener = new EpisodeControlListener(this, (byte) 0);
	/**
	 * The same connection instances have to be passed to unbindService in onStop, so these two are
	 * created once per activity and reused for every bind.
	 */
	private ServiceConnection audioConnection = new EpisodeServiceConnection8(this);
	private ServiceConnection cacheConnection = new EpisodeCacheConnection4(this);
	private ImageView backgroundImage;
	private static HomeAsUpHelper themeHelper = new HomeAsUpHelper();
	/**
	 * Started while playback is paused and stopped in every other playback state and in onDestroy.
	 * Stopping it also makes currentTimeText visible again.
	 */
	private RepeatingTask progressTimer = new RepeatingTask(new EpisodeVisibilityToggle(this));
	/**
	 * Posted on the seek bar one second after syncSeekBar while the service is playing this track,
	 * and removed in onDestroy.
	 */
	Runnable progressUpdater = new EpisodeProgressUpdater3(this);

	/**
	 * Caches the view lookup. onStop clears the field, so the next call finds the view again.
	 * Callers check the return value and then use the seekBar field directly.
	 */
	final SeekBar getSeekBar() {
		if (this.seekBar == null) {
			this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		}

		return this.seekBar;
	}

	/**
	 * Asks the cache for the uri's state and falls back to the given state when the cache is
	 * unbound or reports NONE. For example, a cached DOWNLOADED state wins over a PLAYING
	 * fallback, while NONE becomes PLAYING.
	 */
	final CacheState resolveCacheState(String uri, CacheState fallback) {
		CacheState state;
		if (this.audioCache != null) {
			state = this.audioCache.loadItem(uri);
		} else {
			state = CacheState.NONE;
		}

		if (state == CacheState.NONE) {
			state = fallback;
		}

		return state;
	}

	/**
	 * Fills every detail view for the playlist item at index, then brings the status, seek bar,
	 * buttons and menu items up to date. An index with no item leaves all of it, trackIndex
	 * included, unchanged. The cache status is set first, and the playback-state block at the end
	 * can then replace it with the live service state.
	 */
	void loadTrack(int index) {
		if (this.playlist != null) {
			AudioItem item = this.playlist.getItem(index);
			if (item != null) {
				this.trackIndex = index;
				String title = item.getTitle();
				String description = item.getDescription();
				String dateText;
				// A non-empty date string is parsed into relative text such as "5 min. ago". A
				// string that cannot be parsed is shown as it is, and an empty or missing date
				// hides the date view.
				if (item.getDate() != null && item.getDate().length() > 0) {
					Date published = DateParser.parse(item.getDate());
					Date now = new Date();
					if (published != null) {
						// Formats the date as time relative to now, with minute resolution. A date
						// that does not parse is shown as the raw text.
						dateText = DateUtils.getRelativeTimeSpanString(published.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					} else {
						dateText = item.getDate();
					}
				} else {
					dateText = "";
				}
				TextView titleView = (TextView) this.findViewById(R.id.title_text);
				if (titleView != null) {
					titleView.setText(title);
				}

				TextView trackView = (TextView) this.findViewById(R.id.track_text);
				if (this.trackIndex != -1 && this.playlist != null) {
					// trackIndex counts from zero but is shown from one, so index 2 in a playlist
					// of 10 formats x_of_y with 3 and 10.
					String trackText = this.getString(R.string.x_of_y, Integer.valueOf(this.trackIndex + 1), Integer.valueOf(this.playlist.size()));
					if (trackView != null) {
						trackView.setText(trackText);
						trackView.setVisibility(View.VISIBLE);
					}
				} else if (trackView != null) {
					trackView.setVisibility(View.GONE);
				}

				TextView dateView = (TextView) this.findViewById(R.id.date_text);
				if (dateText != null && dateText.length() > 0) {
					if (dateView != null) {
						dateView.setText(dateText);
						dateView.setVisibility(View.VISIBLE);
					}
				} else if (dateView != null) {
					dateView.setVisibility(View.GONE);
				}

				TextView descriptionView = (TextView) this.findViewById(R.id.description_text);
				if (descriptionView != null) {
					if (description != null) {
						descriptionView.setText(description);
					} else {
						descriptionView.setText(this.getString(R.string.no_description));
					}
				}

				// The three artist views are shown or hidden together, driven by the local artist
				// string.
				TextView artistHeading = (TextView) this.findViewById(R.id.artist_heading);
				View artistLine = this.findViewById(R.id.artist_line);
				TextView artistView = (TextView) this.findViewById(R.id.artist_text);
				String artist = "";
				if (artist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}

					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}

					if (artistView != null) {
						artistView.setText(artist);
						artistView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}

					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}

					if (artistView != null) {
						artistView.setVisibility(View.GONE);
					}
				}

				// Shows the cached state for this uri. The playback branch below can replace it
				// once the service is bound.
				this.updateCacheStatus(item.getUri());
				// Durations are in seconds, while the seek bar works in milliseconds, so 90
				// seconds gives a max of 90000. A duration of zero or less leaves the old total
				// and max in place.
				if (item.getDuration() > 0) {
					this.setTotalTimeText(TimeFormatter.formatSeconds(item.getDuration()));
					if (this.getSeekBar() != null) {
						this.seekBar.setMax(item.getDuration() * 1000);
					}
				}
				// Restores the saved position for this uri, or clears it when none is saved and
				// the service is not playing this track.
				this.updateProgressFor(item.getUri());

				this.updateGotoItem();
				this.updateDownloadItems();
				// Uses the same state handling as the STATE_CHANGED branch of
				// AudioServiceReceiver, applied to whatever state the bound service currently
				// reports.
				if (this.audioService != null) {
					this.updatePlayPauseButtons(this.audioService.isPlaying());
					PlaybackState state = this.audioService.getState();
					if (state == PlaybackState.Playing) {
						this.syncSeekBar();
						this.stopProgressTimer();
						this.showCacheStatus(this.resolveCacheState(this.getCurrentFileUri(), CacheState.PLAYING));
					} else if (state == PlaybackState.Paused) {
						this.startProgressTimer();
						this.showCacheStatus(CacheState.PAUSED);
					} else if (state == PlaybackState.Stopped) {
						this.resetPlaybackPosition();
						this.stopProgressTimer();
						this.showCacheStatus(this.resolveCacheState(this.getCurrentFileUri(), CacheState.STOPPED));
					} else if (state == PlaybackState.Preparing) {
						this.stopProgressTimer();
						if (this.playlist != null) {
							AudioItem current = this.playlist.getItem(this.trackIndex);
							// The buffering text appears only for remote items that the cache does
							// not hold, because cached or local files play without buffering.
							if (current != null && current.isRemote() && (this.audioCache == null || !this.audioCache.isLoaded(current.getUri()))) {
								this.setStatusText(this.getString(R.string.buffering));
							}
						}
					}
				}

			}
		}
	}

	/**
	 * startService keeps the service alive independently of this activity's binding. The bind
	 * happens only when not already bound. Once bound, the seek bar is synced at once, because no
	 * new connection callback will follow.
	 */
	private void startPlaybackService(Intent intent) {
		this.startService(intent);
		if (!this.audioBound) {
			this.audioBindPending = true;
			this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			this.syncSeekBar();
		}
	}

	/**
	 * Skips an id that is already in the menu, so each id appears at most once. All items go into
	 * group 0 with order 0.
	 */
	private static void addMenuItem(ContextMenu menu, int itemId, int titleRes) {
		if (menu.findItem(itemId) == null) {
			menu.add(0, itemId, 0, titleRes);
		}
	}

	/**
	 * STOPPED and READY clear the status line. Every other state shows its own label.
	 */
	void showCacheStatus(CacheState state) {
		if (this.statusText == null) {
			this.statusText = (TextView) this.findViewById(R.id.status_text);
		}

		if (this.statusText != null) {
			if (state != CacheState.STOPPED && state != CacheState.READY) {
				this.statusText.setText(state.getLabel(this));
			} else {
				this.statusText.setText("");
			}
		}
	}

	/**
	 * While playing, the play button is hidden (8 is View.GONE) and the pause button is shown (0
	 * is View.VISIBLE); when not playing it is the other way round. A tap on the buttons container
	 * follows the same switch: it pauses while playing and plays otherwise.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}

		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}

		if (this.buttonsView == null) {
			this.buttonsView = this.findViewById(R.id.buttons);
		}

		if (this.buttonsView != null) {
			this.buttonsView.setOnClickListener(playing ? this.pauseClickListener : this.playClickListener);
		}

		byte shown = 0;
		if (this.playButton != null) {
			this.playButton.setVisibility(playing ? 8 : 0);
		}

		if (this.pauseButton != null) {
			byte visibility = shown;
			if (!playing) {
				visibility = 8;
			}

			this.pauseButton.setVisibility(visibility);
		}

	}

	/**
	 * False whenever the cache is unbound. Otherwise the item can be downloaded unless it is
	 * already queued, downloading, downloaded or playing, so NONE, PAUSED, ERROR and other states
	 * allow it.
	 */
	private boolean isDownloadable(String uri) {
		boolean downloadable = false;
		if (this.audioCache != null) {
			CacheState state = this.audioCache.loadItem(uri);
			if (state != CacheState.QUEUED && state != CacheState.DOWNLOADING && state != CacheState.DOWNLOADED && state != CacheState.PLAYING) {
				downloadable = true;
			}
		}

		return downloadable;
	}

	/**
	 * Does nothing unless trackIndex is valid in the playlist. A bound service first receives the
	 * playlist and is refreshed and activated, so the PLAY intent's track index refers to that
	 * playlist. Local and asset items play at once. Remote items play from the cache when loaded,
	 * stream when mode is STREAM, and otherwise start a download. The other item kinds match none
	 * of these branches.
	 */
	void startPlayback(PlayMode mode) {
		if (this.playlist != null && this.playlist.isValidIndex(this.trackIndex)) {
			if (this.audioService != null) {
				this.audioService.setPlaylist(this.playlist);
				this.audioService.refresh();
				this.audioService.setActive(true);
			}

			AudioItem item = this.playlist.getItem(this.trackIndex);
			if (item != null) {
				int seekTo;
				Intent intent;
				// The else branch below handles local and asset items. This branch handles the
				// rest, but acts only on remote items that are not streams.
				if (!item.isLocal() && !item.isAsset()) {
					if (!item.isStream() && item.isRemote()) {
						if (this.audioCache != null) {
							// A fully cached file plays through the same PLAY intent. The status
							// line reads STREAMING only if the service is already streaming this
							// same file.
							if (this.audioCache.isLoaded(item.getUri())) {
								intent = new Intent("com.stream.alquran.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
								intent.putExtra("com.stream.alquran.extra.TRACK_INDEX", this.trackIndex);
								intent.putExtra("com.stream.alquran.extra.PLAYER_TYPE", 2);
								// The seek bar's progress in milliseconds becomes the start
								// position and is also saved in the cache, so a later visit
								// resumes from the same point.
								seekTo = this.getSeekPosition();
								intent.putExtra("com.stream.alquran.extra.SEEK_TO", seekTo);
								this.audioCache.putInt(item.getUri(), seekTo);
								if (this.audioService != null && this.isCurrentFile(this.audioService.getCurrentItem().getUri()) && this.audioService.isStreaming()) {
									this.showCacheStatus(CacheState.STREAMING);
								} else {
									this.showCacheStatus(CacheState.PLAYING);
								}

								this.startPlaybackService(intent);
							} else if (mode == PlayMode.STREAM) {
								intent = new Intent("com.stream.alquran.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
								intent.putExtra("com.stream.alquran.extra.TRACK_INDEX", this.trackIndex);
								intent.putExtra("com.stream.alquran.extra.PLAYER_TYPE", 2);
								seekTo = this.getSeekPosition();
								intent.putExtra("com.stream.alquran.extra.SEEK_TO", seekTo);
								this.audioCache.putInt(item.getUri(), seekTo);
								// While streaming, the status line shows PLAYING only when the
								// service is already playing this file from a local copy.
								if (this.audioService != null && this.isCurrentFile(this.audioService.getCurrentItem().getUri()) && this.audioService.isPlayingLocalFile()) {
									this.showCacheStatus(CacheState.PLAYING);
								} else {
									this.showCacheStatus(CacheState.STREAMING);
								}

								this.startPlaybackService(intent);
							} else if (this.isDownloadable(item.getUri())) {
								String uri = item.getUri();
								// An empty uri is ignored without a message. If external storage
								// is missing, or the cache refuses the download, a toast says so.
								if (uri != null && uri.length() > 0) {
									if (StorageChecker.isExternalStorageAvailable()) {
										this.audioCache.putInt(item.getUri(), this.getSeekPosition());
										if (!this.audioCache.download(uri, false, true)) {
											Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
										}
									} else {
										Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
									}
								}
							}
						} else {
							Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
						}
					}
				} else {
					intent = new Intent("com.stream.alquran.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
					intent.putExtra("com.stream.alquran.extra.TRACK_INDEX", this.trackIndex);
					intent.putExtra("com.stream.alquran.extra.PLAYER_TYPE", 2);
					int position = this.getSeekPosition();
					intent.putExtra("com.stream.alquran.extra.SEEK_TO", position);
					if (this.audioCache != null) {
						this.audioCache.putInt(item.getUri(), position);
					}
					this.showCacheStatus(CacheState.PLAYING);
					this.startPlaybackService(intent);
				}

			}
		}
	}

	/**
	 * Also false while the cache is unbound, so no cancel entry is offered then.
	 */
	private boolean isQueuedOrDownloading(String uri) {
		boolean queued = false;
		if (this.audioCache != null) {
			CacheState state = this.audioCache.loadItem(uri);
			if (state == CacheState.QUEUED || state == CacheState.DOWNLOADING) {
				queued = true;
			}
		}

		return queued;
	}

	/**
	 * True when the bound service is working on the same playlist as this screen, whatever track
	 * it is on.
	 */
	private boolean isPlayingPlaylist() {
		return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylistId());
	}

	/**
	 * Narrower than isPlayingPlaylist: the service's track index must also equal trackIndex. It is
	 * false whenever the service is unbound.
	 */
	private boolean isPlayingCurrentTrack() {
		return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylistId()) && this.audioService.getTrackIndex() == this.trackIndex;
	}

	/**
	 * An empty or null uri never counts as a match, so the empty fallback from getCurrentFileUri
	 * cannot match an empty broadcast extra.
	 */
	final boolean isCurrentFile(String uri) {
		return uri != null && uri.length() > 0 && uri.equals(this.getCurrentFileUri());
	}

	/**
	 * Acts only when the service is on this playlist and track. The cache is marked PAUSED before
	 * the PAUSE intent is sent, so the cache already holds the new state when later status checks
	 * read it.
	 */
	final void pausePlayback() {
		if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylistId()) && this.audioService.getTrackIndex() == this.trackIndex) {
			if (this.audioCache != null) {
				this.audioCache.setItem(this.getCurrentFileUri(), CacheState.PAUSED);
			}

			this.startService(new Intent("com.stream.alquran.audio.action.PAUSE", null, this.getApplicationContext(), AudioService.class));
		}

	}

	final void setStatusText(String text) {
		if (this.statusText == null) {
			this.statusText = (TextView) this.findViewById(R.id.status_text);
		}

		if (this.statusText != null) {
			this.statusText.setText(text);
		}

	}

	/**
	 * Falls back to 0, which means the start of the track, when the seek bar view cannot be found.
	 */
	private int getSeekPosition() {
		int position = 0;
		SeekBar bar = this.getSeekBar();
		if (bar != null) {
			position = this.seekBar.getProgress();
		}

		return position;
	}

	/**
	 * Leaves the status text as it is while the cache is unbound.
	 */
	final void updateCacheStatus(String uri) {
		if (this.audioCache != null) {
			this.showCacheStatus(this.audioCache.loadItem(uri));
		}

	}

	/**
	 * Empty when there is no playlist or no item at trackIndex. Otherwise this is the uri of the
	 * item at trackIndex.
	 */
	final String getCurrentFileUri() {
		if (this.playlist == null) {
			return "";
		}

		AudioItem item = this.playlist.getItem(this.trackIndex);
		return item != null ? item.getUri() : "";
	}

	/**
	 * A saved position above zero is put on the seek bar and the time label. With no saved
	 * position, the display is reset to 0:00, unless the service is playing this track, so the
	 * live position is not overwritten.
	 */
	final void updateProgressFor(String uri) {
		if (this.audioCache != null) {
			int position = this.audioCache.getInt(uri);
			if (position > 0 && this.getSeekBar() != null) {
				this.seekBar.setProgress(position);
				this.setCurrentTimeText(TimeFormatter.formatMillis(position));
			} else if (position <= 0 && !this.isPlayingCurrentTrack()) {
				this.resetPlaybackPosition();
			}
		}

	}

	/**
	 * The item is shown only when the service is bound, a track is loaded, the service is on this
	 * playlist, and the playlist's current index is not the shown track. For example, it is shown
	 * when the current index is 4 and track 2 is shown. The menu is invalidated only when the
	 * visibility actually changes.
	 */
	final void updateGotoItem() {
		if (this.gotoTrackItem != null) {
			boolean visible = this.gotoTrackItem.isVisible();
			boolean show;
			if (this.audioService == null || this.trackIndex == -1 || !this.isPlayingPlaylist() || this.playlist != null && this.playlist.getCurrentIndex() == this.trackIndex) {
				show = false;
			} else {
				show = true;
			}

			Playlist currentPlaylist = this.playlist;
			AudioService service = this.audioService;
			if (visible != show) {
				this.gotoTrackItem.setVisible(show);
				this.invalidateOptionsMenu();
			}
		}

	}

	private void setTotalTimeText(String text) {
		if (this.totalTimeText == null) {
			this.totalTimeText = (TextView) this.findViewById(R.id.time_total);
		}

		if (this.totalTimeText != null) {
			this.totalTimeText.setText(text);
		}

	}

	/**
	 * Uses the same visibility rules as onPrepareOptionsMenu, but keeps track of whether any item
	 * changed and invalidates the menu only then. Here cancel is shown only for DOWNLOADING, while
	 * onPrepareOptionsMenu also shows it for QUEUED. Without a cache or playlist, every download
	 * item is hidden.
	 */
	final void updateDownloadItems() {
		boolean showDelete = false;
		boolean changed;
		if (this.audioCache != null && this.playlist != null) {
			String uri = this.getCurrentFileUri();
			AudioItem item = this.playlist.getItem(this.trackIndex);
			boolean notCached;
			// notCached is true only for a remote item whose file the cache does not hold.
			// Download and cancel both depend on it.
			if (item != null && item.isRemote() && !this.audioCache.isLoaded(uri)) {
				notCached = true;
			} else {
				notCached = false;
			}

			if (this.downloadItem != null) {
				boolean visible = this.downloadItem.isVisible();
				boolean show = notCached && this.isDownloadable(uri);
				if (visible != show) {
					this.downloadItem.setVisible(show);
					changed = true;
				} else {
					changed = false;
				}
			} else {
				changed = false;
			}

			if (this.cancelDownloadItem != null) {
				boolean visible = this.cancelDownloadItem.isVisible();
				boolean show = notCached && this.audioCache != null && this.audioCache.loadItem(uri) == CacheState.DOWNLOADING;
				if (visible != show) {
					this.cancelDownloadItem.setVisible(show);
					changed = true;
				}
			}

			if (this.deleteItem != null) {
				boolean visible = this.deleteItem.isVisible();
				// Delete is offered whenever the cache holds the file, whether or not the item is
				// remote.
				if (this.audioCache.isLoaded(this.getCurrentFileUri())) {
					showDelete = true;
				}

				if (visible != showDelete) {
					this.deleteItem.setVisible(showDelete);
					changed = true;
				}
			}
		} else {
			if (this.downloadItem != null && this.downloadItem.isVisible()) {
				this.downloadItem.setVisible(false);
				changed = true;
			} else {
				changed = false;
			}

			if (this.cancelDownloadItem != null && this.cancelDownloadItem.isVisible()) {
				this.cancelDownloadItem.setVisible(false);
				changed = true;
			}

			if (this.deleteItem != null && this.deleteItem.isVisible()) {
				this.deleteItem.setVisible(false);
				changed = true;
			}
		}

		if (changed) {
			this.invalidateOptionsMenu();
		}

	}

	final void setCurrentTimeText(String text) {
		if (this.currentTimeText == null) {
			this.currentTimeText = (TextView) this.findViewById(R.id.time_current);
		}

		if (this.currentTimeText != null) {
			this.currentTimeText.setText(text);
		}

	}

	/**
	 * Looks the seek bar up again if the field was cleared, then shows position zero as 0:00.
	 */
	final void resetPlaybackPosition() {
		if (this.seekBar == null) {
			this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		}

		if (this.seekBar != null) {
			this.seekBar.setProgress(0);
		}

		this.setCurrentTimeText("0:00");
	}

	/**
	 * Always looks the seek bar up again, because the field may point at a view from before
	 * onStop. When the prepared service is on this track, the live duration and position are used.
	 * Otherwise the position saved in the cache is shown. Does nothing while the service is
	 * unbound.
	 */
	final void syncSeekBar() {
		this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		if (this.seekBar != null && this.audioService != null) {
			boolean isCurrent;
			if (this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylistId()) && this.audioService.getTrackIndex() == this.trackIndex) {
				isCurrent = true;
			} else {
				isCurrent = false;
			}

			// Duration and position come from the service in milliseconds, so a position of 65000
			// shows as the time for 65 seconds. Zero or less shows 0:00.
			if (this.audioService.isPrepared() && isCurrent) {
				this.seekBar.setMax(this.audioService.getDuration());
				int position = this.audioService.getPosition();
				if (position > 0) {
					this.seekBar.setProgress(position);
					this.setCurrentTimeText(TimeFormatter.formatMillis(position));
				} else {
					this.seekBar.setProgress(0);
					this.setCurrentTimeText("0:00");
				}

				int duration = this.audioService.getDuration();
				if (duration > 0) {
					this.setTotalTimeText(TimeFormatter.formatMillis(duration));
				} else {
					this.setTotalTimeText("0:00");
				}

				// Starts the updater chain one second later, and only while audio is playing.
				if (this.audioService.isPlaying()) {
					this.seekBar.postDelayed(this.progressUpdater, 1000L);
				}
			} else {
				AudioItem item = null;
				if (this.playlist != null) {
					item = this.playlist.getItem(this.trackIndex);
				}

				// Without a cache or an item, only the progress is cleared and the time label
				// keeps its old text.
				if (this.audioCache == null || item == null) {
					this.seekBar.setProgress(0);
				} else {
					int saved = this.audioCache.getInt(item.getUri());
					if (saved > 0) {
						this.seekBar.setProgress(saved);
						this.setCurrentTimeText(TimeFormatter.formatMillis(saved));
					} else {
						this.seekBar.setProgress(0);
						this.setCurrentTimeText("0:00");
					}
				}
			}

			// The listener is attached again on every sync, so the bar found by this lookup always
			// has one.
			this.seekBar.setOnSeekBarChangeListener(new SeekBarListener(this));
			boolean playing;
			// The buttons show the playing state only when the service is playing this very track,
			// not another track of the playlist.
			if (this.audioService.isPlaying() && isCurrent) {
				playing = true;
			} else {
				playing = false;
			}

			this.updatePlayPauseButtons(playing);
		}

	}

	final void startProgressTimer() {
		if (this.progressTimer != null) {
			this.progressTimer.start();
		}

	}

	/**
	 * Does nothing until setCurrentTimeText has looked up currentTimeText, so a timer started
	 * before then keeps running.
	 */
	final void stopProgressTimer() {
		if (this.progressTimer != null && this.currentTimeText != null) {
			this.progressTimer.stop();
			this.currentTimeText.setVisibility(View.VISIBLE);
		}

	}

	@Override
	public void onBackPressed() {
		ActivityHooks.onBackPressed(this);
		this.finish();
	}

	/**
	 * The ids match those added in onCreateContextMenu: 11 download and play, 12 download, 13
	 * cancel, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete. When the cache is
	 * unbound, download and delete go to AudioCacheService as intents that carry the uri and the
	 * autoplay flag.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem menuItem) {
		boolean handled = true;
		switch (menuItem.getItemId()) {
			case 11 : {
				if (this.audioCache != null) {
					this.audioCache.download(this.getCurrentFileUri(), false, true);
				} else {
					Intent intent = new Intent("com.stream.alquran.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.stream.alquran.extra.FROM_URI", this.getCurrentFileUri());
					intent.putExtra("com.stream.alquran.extra.AUTOPLAY", true);
					this.startService(intent);
				}
				break;
			}
			case 12 : {
				if (this.audioCache != null) {
					this.audioCache.download(this.getCurrentFileUri(), false, false);
				} else {
					Intent intent = new Intent("com.stream.alquran.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.stream.alquran.extra.FROM_URI", this.getCurrentFileUri());
					intent.putExtra("com.stream.alquran.extra.AUTOPLAY", false);
					this.startService(intent);
				}
				break;
			}
			case 13 : {
				if (this.audioCache != null) {
					this.audioCache.cancelDownload(this.getCurrentFileUri());
				}
				break;
			}
			case 14 : {
				this.startPlayback(PlayMode.STREAM);
				break;
			}
			case 15 : {
				// Plain play follows the preferred mode, so a remote uncached item may be
				// downloaded instead of streamed.
				this.startPlayback(this.playerMode);
				break;
			}
			case 16 : {
				if (this.isPlayingCurrentTrack()) {
					this.pausePlayback();
				}
				break;
			}
			case 17 : {
				if (this.isPlayingPlaylist()) {
					this.startService(new Intent("com.stream.alquran.audio.action.STOP", null, this.getApplicationContext(), AudioService.class));
				}
				break;
			}
			// Rewinds the service and clears the saved position of the playlist's current item.
			// The seek bar is cleared only if the shown track is that item.
			case 18 : {
				if (this.isPlayingPlaylist()) {
					this.audioService.seekTo(0);
					if (this.audioCache != null && this.playlist != null) {
						AudioItem current = this.playlist.getCurrentItem();
						if (current != null) {
							this.audioCache.putInt(current.getUri(), 0);
						}
					}

					if (this.getSeekBar() != null && this.isPlayingCurrentTrack()) {
						this.seekBar.setProgress(0);
						this.setCurrentTimeText("0:00");
					}
				}
				break;
			}
			case 19 : {
				if (this.audioCache != null) {
					this.audioCache.deleteFile(this.getCurrentFileUri());
				} else {
					Intent intent = new Intent("com.stream.alquran.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.stream.alquran.extra.FROM_URI", this.getCurrentFileUri());
					this.startService(intent);
				}
				break;
			}
			default : {
				handled = super.onContextItemSelected(menuItem);
			}
		}

		return handled;
	}

	/**
	 * Sets up the layout, the button listeners, the context menu and the action bar. The playlist
	 * is not fetched here. The saved track index is kept so that onStart can load it.
	 */
	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);
		this.setContentView(R.layout.podcast_episode_podcast12525);
		TextView statusView = (TextView) this.findViewById(R.id.status_text);
		if (statusView != null) {
			// A colour that fails to parse is ignored, and the view keeps its default text colour.
			try {
				statusView.setTextColor(ColorParser.parseColor("#bebebe"));
			} catch (IllegalArgumentException e) {
			}
		}

		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}

		if (this.playButton != null) {
			this.playButton.setOnClickListener(this.playClickListener);
			// Long-pressing the play button, the pause button or the buttons container opens the
			// context menu built in onCreateContextMenu.
			this.registerForContextMenu(this.playButton);
		}

		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}

		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this.pauseClickListener);
			this.registerForContextMenu(this.pauseButton);
		}

		if (this.buttonsView == null) {
			this.buttonsView = this.findViewById(R.id.buttons);
		}

		if (this.buttonsView != null) {
			this.registerForContextMenu(this.buttonsView);
		}

		if (this.titleResId == -1) {
			this.titleResId = ActionBarHelper.getSectionIndex(this, "com.stream.alquran.Podcast12525");
		}

		ActionBar actionBar = this.getSupportActionBar();
		if (actionBar != null) {
			// The home-as-up flag is decided by themeHelper with the "list" key.
			ActionBarHelper.setupActionBar(actionBar, true, themeHelper.shouldUseHomeAsUp(this, "list"));
			if (this.titleResId >= 0) {
				ActionBarHelper.setTitle(actionBar, ActionBarHelper.getTitle(this, this.titleResId));
			} else {
				ActionBarHelper.setTitle(actionBar, this.getString(R.string.app_name));
			}
		}

		this.backgroundImage = (ImageView) this.findViewById(R.id.background_image);
		if (this.backgroundImage != null) {
			ImageLoader.loadImage(this.backgroundImage, this.getResources(), R.drawable.podcast12525_background_image);
		}

		View frosting = this.findViewById(R.id.background_frosting);
		if (frosting != null) {
			frosting.setBackgroundColor(2134061875);
		}

		if (savedState != null) {
			// Restores the track index saved in onSaveInstanceState. A missing key gives 0.
			this.trackIndex = savedState.getInt("Track");
			if (this.playlist != null && this.trackIndex != -1) {
				this.loadTrack(this.trackIndex);
			}
		}

		if (this.playlist != null && this.trackIndex == -1) {
			Intent intent = this.getIntent();
			if (intent != null) {
				int index = intent.getIntExtra("TRACK_INDEX", -1);
				this.playlist = Podcast12525_PlaylistManager.getCurrentPlaylist();
				this.loadTrack(index);
			}
		}

		ActivityHooks.onCreate(this);
		// Makes the hardware volume keys control the given audio stream while this screen is in
		// front.
		this.setVolumeControlStream(3);
	}

	/**
	 * Builds entries only while both the cache and a playlist are present. A remote uncached item
	 * gets download, cancel and stream entries depending on its cache state. Cached or local items
	 * get play. Pause and stop appear only while the service is on this track, and rewind and
	 * delete depend on the seek position and the cache.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		if (menu != null) {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
			if (this.audioCache != null && this.playlist != null) {
				AudioItem item = this.playlist.getItem(this.trackIndex);
				if (item != null && item.isRemote() && !this.audioCache.isLoaded(this.getCurrentFileUri())) {
					if (offlineEnabled && this.isDownloadable(this.getCurrentFileUri())) {
						addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
						addMenuItem(menu, 12, R.string.audio_context_menu_download);
					}

					if (this.isQueuedOrDownloading(this.getCurrentFileUri())) {
						addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
					}

					String uri = this.getCurrentFileUri();
					boolean canStream;
					if (this.audioCache != null) {
						CacheState state = this.audioCache.loadItem(uri);
						// Streaming is offered unless the item is already streaming, downloading,
						// downloaded, playing or paused.
						if (state != CacheState.STREAMING && state != CacheState.DOWNLOADING && state != CacheState.DOWNLOADED && state != CacheState.PLAYING && state != CacheState.PAUSED) {
							canStream = true;
						} else {
							canStream = false;
						}
					} else {
						canStream = false;
					}

					if (canStream) {
						addMenuItem(menu, 14, R.string.audio_context_menu_stream);
					}

					if (this.isPlayingCurrentTrack() && this.audioService.isPlaying()) {
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}

					if (this.isPlayingCurrentTrack() && (this.audioService.isPlaying() || this.audioService.isPaused())) {
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
				} else if (this.audioService != null) {
					if (!this.isPlayingCurrentTrack() || !this.audioService.isPlaying()) {
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}

					if (this.isPlayingCurrentTrack() && this.audioService.isPlaying()) {
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}

					if (this.isPlayingCurrentTrack() && (this.audioService.isPlaying() || this.audioService.isPaused())) {
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
				} else if (!this.isPlayingCurrentTrack() || !this.audioService.isPlaying()) {
					addMenuItem(menu, 15, R.string.audio_context_menu_play);
				}

				// Rewind needs a non-zero seek position. A seek bar that has not been looked up
				// yet hides it.
				if (this.seekBar != null && this.seekBar.getProgress() > 0) {
					addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
				}

				if (this.audioCache.isLoaded(this.getCurrentFileUri())) {
					addMenuItem(menu, 19, R.string.audio_context_menu_delete);
				}
			}
		}

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			// Dialog id 0 is the about dialog. Every other id goes to the superclass.
			case 0 :
				dialog = AboutDialog.createAboutDialog(this);
				break;
			default :
				dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	/**
	 * Keeps references to the download, cancel, delete and go-to items so that updateDownloadItems
	 * and updateGotoItem can change them later. With sharing enabled, the share provider gets a
	 * plain-text intent built from the shown item.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getSupportMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		this.gotoTrackItem = menu.findItem(R.id.goto_current_track);
		this.downloadItem = menu.findItem(R.id.download);
		this.cancelDownloadItem = menu.findItem(R.id.cancel_download);
		this.deleteItem = menu.findItem(R.id.delete);
		if (this.shareEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				ShareActionProvider provider = (ShareActionProvider) shareItem.getActionProvider();
				if (provider != null) {
					provider.setShareHistoryFileName("share_history.xml");
					String shareText = "";
					String activityTitle = this.getTitle().toString();
					if (this.playlist != null) {
						AudioItem item = this.playlist.getItem(this.trackIndex);
						if (item != null) {
							String itemTitle = item.getTitle();
							String author = item.getArtist();
							String album = item.getAlbum();
							String pubDate = item.getDate();
							boolean hasAuthor;
							if (author != null && author.length() > 0) {
								hasAuthor = true;
							} else {
								hasAuthor = false;
							}

							boolean hasAlbum;
							if (album != null && album.length() > 0) {
								hasAlbum = true;
							} else {
								hasAlbum = false;
							}

							boolean hasDate;
							if (pubDate != null && pubDate.length() > 0) {
								hasDate = true;
							} else {
								hasDate = false;
							}

							// Only the fields that are present go inside the parentheses. For
							// title "T" with author "A", album "B" and no date, the text is "T (A,
							// B)". With only album "B" it is "T (B)". Then a space and the item's
							// uri are appended.
							if (hasAuthor || hasAlbum || hasDate) {
								String details = itemTitle + " (";
								if (hasAuthor) {
									details += author;
									if (hasAlbum) {
										details = details + ", " + album;
									}

									if (hasDate) {
										Date date = DateParser.parse(pubDate);
										if (date != null) {
											details = details + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
										}
									}
								} else if (hasAlbum) {
									details = details + album;
									if (hasDate) {
										Date date = DateParser.parse(pubDate);
										if (date != null) {
											details = details + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
										}
									}
								}

								if (hasDate) {
									Date date = DateParser.parse(pubDate);
									if (date != null) {
										details = details + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}

								itemTitle = details + ")";
							}

							shareText = itemTitle + " " + item.getUri();
						}
					} else {
						// With no playlist, the activity title is shared instead of an item.
						shareText = activityTitle;
					}

					Intent shareIntent = new Intent("android.intent.action.SEND");
					shareIntent.setType("text/plain");
					shareIntent.putExtra("android.intent.extra.TEXT", this.getString(R.string.listening_to, shareText));
					provider.setShareIntent(shareIntent);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		ActionBarHelper.addCommonItems(inflater, menu, true);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Stops the timer and removes a pending progress update so nothing runs after the activity is
	 * destroyed. The background image's drawables are dropped so the bitmap can be released.
	 */
	@Override
	protected void onDestroy() {
		ActivityHooks.onDestroy(this);
		super.onDestroy();
		if (this.progressTimer != null) {
			this.progressTimer.stop();
		}
		if (this.getSeekBar() != null) {
			this.seekBar.removeCallbacks(this.progressUpdater);
		}
		if (this.backgroundImage != null) {
			this.backgroundImage.setImageDrawable(null);
			this.backgroundImage.setBackgroundDrawable(null);
			this.backgroundImage = null;
		}

	}

	/**
	 * Replaces the playlist only when the manager has one. An intent without TRACK_INDEX keeps the
	 * current track.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		if (intent != null) {
			this.setIntent(intent);
			Playlist current = Podcast12525_PlaylistManager.getCurrentPlaylist();
			if (current != null) {
				this.playlist = current;
			}

			int index = intent.getIntExtra("TRACK_INDEX", -1);
			if (index != -1) {
				this.loadTrack(index);
			}
		}

	}

	/**
	 * Handles the fixed option ids and passes anything else to ActionBarHelper first, then to the
	 * superclass. It returns false only if both decline.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean handled = true;
		switch (menuItem.getItemId()) {
			case R.id.stop :
				if (this.isPlayingPlaylist()) {
					this.startService(new Intent("com.stream.alquran.audio.action.STOP", null, this.getApplicationContext(), AudioService.class));
				}
				break;
			case R.id.preferences :
				this.startActivity(new Intent(this, PodcastPreferences.class));
				break;
			case R.id.download :
				if (this.audioCache != null) {
					this.audioCache.download(this.getCurrentFileUri(), false, false);
				} else {
					Intent intent = new Intent("com.stream.alquran.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.stream.alquran.extra.FROM_URI", this.getCurrentFileUri());
					intent.putExtra("com.stream.alquran.extra.AUTOPLAY", false);
					this.startService(intent);
				}
				break;
			case R.id.cancel_download :
				if (this.audioCache != null) {
					this.audioCache.cancelDownload(this.getCurrentFileUri());
				}
				break;
			// Jumps to the playlist's current index. -1, meaning nothing current, gives a toast
			// instead.
			case R.id.goto_current_track :
				if (this.playlist != null) {
					int current = this.playlist.getCurrentIndex();
					if (current != -1) {
						this.loadTrack(current);
					} else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.rewind :
				if (this.isPlayingPlaylist()) {
					this.audioService.seekTo(0);
					if (this.audioCache != null && this.playlist != null) {
						AudioItem currentItem = this.playlist.getCurrentItem();
						if (currentItem != null) {
							this.audioCache.putInt(currentItem.getUri(), 0);
						}
					}

					if (this.getSeekBar() != null && this.isPlayingCurrentTrack()) {
						this.seekBar.setProgress(0);
						this.setCurrentTimeText("0:00");
					}
				}
				break;
			case R.id.delete :
				if (this.audioCache != null) {
					this.audioCache.deleteFile(this.getCurrentFileUri());
				} else {
					Intent intent = new Intent("com.stream.alquran.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.stream.alquran.extra.FROM_URI", this.getCurrentFileUri());
					this.startService(intent);
				}
				break;
			default :
				if (!ActionBarHelper.handleMenuItem(this, menuItem) && !super.onOptionsItemSelected(menuItem)) {
					handled = false;
				}
		}

		return handled;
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
	 * Recomputes the go-to and download item visibility every time the menu is prepared. Here
	 * cancel is shown for both QUEUED and DOWNLOADING.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (this.gotoTrackItem != null) {
			if (this.playlist != null && this.audioService != null) {
				boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylistId());
				int current = this.playlist.getCurrentIndex();
				// Shown only when the service is on this playlist and its current track exists and
				// is not the one shown.
				this.gotoTrackItem.setVisible(samePlaylist && current != -1 && current != this.trackIndex);
			} else {
				this.gotoTrackItem.setVisible(false);
			}
		}

		if (offlineEnabled && this.audioCache != null && this.playlist != null) {
			String uri = this.getCurrentFileUri();
			AudioItem item = this.playlist.getItem(this.trackIndex);
			boolean notCached;
			if (item != null && item.isRemote() && !this.audioCache.isLoaded(uri)) {
				notCached = true;
			} else {
				notCached = false;
			}

			if (this.downloadItem != null) {
				this.downloadItem.setVisible(notCached && this.isDownloadable(uri));
			}

			if (this.cancelDownloadItem != null) {
				this.cancelDownloadItem.setVisible(notCached && this.isQueuedOrDownloading(uri));
			}

			if (this.deleteItem != null) {
				this.deleteItem.setVisible(this.audioCache.isLoaded(this.getCurrentFileUri()));
			}
		} else {
			if (this.downloadItem != null) {
				this.downloadItem.setVisible(false);
			}

			if (this.cancelDownloadItem != null) {
				this.cancelDownloadItem.setVisible(false);
			}

			if (this.deleteItem != null) {
				this.deleteItem.setVisible(false);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedState) {
		super.onRestoreInstanceState(savedState);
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
	 * The index stored under "Track" is read back by onCreate.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("Track", this.trackIndex);
	}

	/**
	 * The order matters. The playlist is fetched and the track loaded first, so that the receivers
	 * and syncSeekBar have a trackIndex to compare with. Each bind and each receiver registration
	 * is guarded, so repeated starts without a stop do not duplicate them.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		ActivityHooks.onStart(this);
		if (this.playlist == null) {
			this.playlist = Podcast12525_PlaylistManager.getCurrentPlaylist();
			this.playlist = Podcast12525_PlaylistManager.getCurrentPlaylist();
			Playlist loaded = this.playlist;
		}

		if (this.playlist != null) {
			if (this.trackIndex != -1) {
				this.loadTrack(this.trackIndex);
			} else {
				Intent intent = this.getIntent();
				if (intent != null) {
					int index = intent.getIntExtra("TRACK_INDEX", -1);
					if (index != -1) {
						this.loadTrack(index);
					}
				}
			}
		}

		this.playerMode = PodcastPreferences.getPlayMode(this);
		// bindService returns before the connection is made, so audioService can still be null
		// when syncSeekBar runs at the end of this method.
		if (!this.audioBound && !this.audioBindPending) {
			this.audioBindPending = true;
			Intent startIntent = new Intent("com.stream.alquran.audio.action.START", null, this.getApplicationContext(), AudioService.class);
			startIntent.putExtra("com.stream.alquran.extra.PLAYER_TYPE", 2);
			this.bindService(startIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (!this.cacheBound && !this.cacheBindPending) {
			this.cacheBindPending = true;
			this.bindService(new Intent("com.stream.alquran.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// The receiver fields are nulled in onStop, so each start period registers every receiver
		// exactly once.
		if (this.audioReceiver == null) {
			IntentFilter audioFilter = new IntentFilter("com.stream.alquran.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.stream.alquran.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.stream.alquran.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.stream.alquran.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.stream.alquran.broadcast.ERROR");
			audioFilter.addCategory("android.intent.category.DEFAULT");
			this.audioReceiver = new Podcast12525_Episode.AudioServiceReceiver(this);
			if (this.audioReceiver != null) {
				this.registerReceiver(this.audioReceiver, audioFilter);
			}
		}

		if (this.downloadReceiver == null) {
			IntentFilter downloadFilter = new IntentFilter("com.stream.alquran.FileDownloader.broadcast.DOWNLOADED");
			downloadFilter.addAction("com.stream.alquran.FileDownloader.broadcast.PROGRESS");
			downloadFilter.addAction("com.stream.alquran.FileDownloader.broadcast.CANCELLED");
			downloadFilter.addAction("com.stream.alquran.FileDownloader.broadcast.ERROR");
			downloadFilter.addCategory("android.intent.category.DEFAULT");
			this.downloadReceiver = new Podcast12525_Episode.FileDownloaderReceiver(this);
			if (this.downloadReceiver != null) {
				this.registerReceiver(this.downloadReceiver, downloadFilter);
			}
		}

		if (this.audioCacheReceiver == null) {
			IntentFilter cacheFilter = new IntentFilter("com.stream.alquran.AudioCache.broadcast.DOWNLOADED");
			cacheFilter.addAction("com.stream.alquran.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter.addAction("com.stream.alquran.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheFilter.addAction("com.stream.alquran.AudioCache.broadcast.DELETED");
			cacheFilter.addAction("com.stream.alquran.AudioCache.broadcast.CANCELLED");
			cacheFilter.addAction("com.stream.alquran.AudioCache.broadcast.ERROR");
			cacheFilter.addAction("com.stream.alquran.AudioCache.broadcast.LOADED");
			cacheFilter.addAction("com.stream.alquran.AudioCache.broadcast.DOWNLOADING");
			cacheFilter.addCategory("android.intent.category.DEFAULT");
			this.audioCacheReceiver = new Podcast12525_Episode.AudioCacheServiceReceiver(this);
			if (this.audioCacheReceiver != null) {
				this.registerReceiver(this.audioCacheReceiver, cacheFilter);
			}
		}

		this.syncSeekBar();
	}

	/**
	 * Persists the cache to the file name that the LOADED branch of AudioCacheServiceReceiver
	 * checks for. Then it unbinds the services, unregisters the receivers and drops the status and
	 * seek bar view references, so they are looked up again after the next start.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (this.audioCache != null) {
			this.audioCache.saveCache("Podcast12525_cache.dat");
		} else {
			Intent saveIntent = new Intent("com.stream.alquran.AudioCache.action.SAVE_CACHE", null, this.getApplicationContext(), AudioCacheService.class);
			saveIntent.putExtra("com.stream.alquran.extra.FILENAME", "Podcast12525_cache.dat");
			this.startService(saveIntent);
		}

		if (this.audioBound) {
			this.unbindService(this.audioConnection);
			this.audioBound = false;
			this.audioBindPending = false;
			this.audioService = null;
		}

		if (this.cacheBound) {
			this.unbindService(this.cacheConnection);
			this.cacheBound = false;
			this.cacheBindPending = false;
			this.audioCache = null;
		}

		if (this.audioReceiver != null) {
			this.unregisterReceiver(this.audioReceiver);
			this.audioReceiver = null;
		}

		if (this.downloadReceiver != null) {
			this.unregisterReceiver(this.downloadReceiver);
			this.downloadReceiver = null;
		}

		if (this.audioCacheReceiver != null) {
			this.unregisterReceiver(this.audioCacheReceiver);
			this.audioCacheReceiver = null;
		}

		this.statusText = null;
		this.seekBar = null;
		ActivityHooks.onStop(this);
	}

	/**
	 * Reacts to cache broadcasts. LOADED for this screen's cache file and DOWNLOADING for the
	 * shown uri refresh the menu items. DELETED, CANCELLED, ERROR and STATUS_CHANGE update the
	 * status line. DOWNLOADED and ALREADY_IN_CACHE hide the progress bar and then either start
	 * playback or mark the item downloaded.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		final Podcast12525_Episode episode;

		public AudioCacheServiceReceiver(Podcast12525_Episode episode) {
			this.episode = episode;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.stream.alquran.AudioCache.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.stream.alquran.extra.FILENAME");
				if (fileName != null && fileName.equals("Podcast12525_cache.dat")) {
					this.episode.updateDownloadItems();
				}
			} else if ("com.stream.alquran.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String uri = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");
				// Like every uri branch here, this ignores events for files other than the shown
				// track.
				if (uri != null && uri.length() > 0 && uri.equals(this.episode.getCurrentFileUri())) {
					this.episode.updateDownloadItems();
				}
			} else if (!"com.stream.alquran.AudioCache.broadcast.DOWNLOADED".equals(action) && !"com.stream.alquran.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				if ("com.stream.alquran.AudioCache.broadcast.DELETED".equals(action)) {
					String uri = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");
					if (uri != null && uri.length() > 0 && uri.equals(this.episode.getCurrentFileUri())) {
						this.episode.setStatusText(context.getString(R.string.status_deleted));
						if (this.episode.handler != null) {
							// The status shows "deleted" for 4.5 seconds before
							// EpisodeStateUpdater2 runs.
							this.episode.handler.postDelayed(new EpisodeStateUpdater2(this), 4500L);
						}

						Toast.makeText(this.episode, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
					}
				} else if ("com.stream.alquran.AudioCache.broadcast.CANCELLED".equals(action)) {
					String uri = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");
					if (uri != null && uri.length() > 0 && uri.equals(this.episode.getCurrentFileUri())) {
						this.episode.showCacheStatus(CacheState.CANCELLED);
						this.episode.updateDownloadItems();
					}
				} else if ("com.stream.alquran.AudioCache.broadcast.ERROR".equals(action)) {
					String uri = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");
					if (uri != null && uri.length() > 0 && uri.equals(this.episode.getCurrentFileUri())) {
						String message = intent.getStringExtra("com.stream.alquran.extra.ERROR_MESSAGE");
						if (message != null && message.length() > 0) {
							this.episode.setStatusText(context.getString(R.string.error_message, message));
						} else {
							this.episode.showCacheStatus(CacheState.ERROR);
						}

						this.episode.updateDownloadItems();
					}
				} else if ("com.stream.alquran.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
					String file = intent.getStringExtra("com.stream.alquran.extra.FILE");
					if (file != null && file.length() > 0 && file.equals(this.episode.getCurrentFileUri())) {
						String status = intent.getStringExtra("com.stream.alquran.extra.STATUS");
						if (status != null) {
							// The status extra must be the exact name of a CacheState constant,
							// otherwise valueOf throws IllegalArgumentException.
							CacheState state = CacheState.valueOf(status);
							this.episode.showCacheStatus(state);
							this.episode.updateDownloadItems();
						}
					}
				}
			} else {
				String uri = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(this.episode.getCurrentFileUri())) {
					if (this.episode.downloadProgress == null) {
						this.episode.downloadProgress = (ProgressBar) this.episode.findViewById(R.id.download_progress);
					}

					if (this.episode.downloadProgress != null) {
						this.episode.downloadProgress.setVisibility(View.GONE);
					}

					this.episode.updateDownloadItems();
					// With autoplay, the track plays at once and the cache records PLAYING.
					// Otherwise the cache records DOWNLOADED. Either way the service's current
					// position is saved with the state when the service is bound, and only the
					// state is saved when it is not.
					boolean autoplay = intent.getBooleanExtra("com.stream.alquran.extra.AUTOPLAY", false);
					if (autoplay) {
						Intent playIntent = new Intent("com.stream.alquran.audio.action.PLAY", null, this.episode.getApplicationContext(), AudioService.class);
						this.episode.showCacheStatus(CacheState.PLAYING);
						if (uri != null && this.episode.audioCache != null && this.episode.playlist != null) {
							int position;
							if (this.episode.audioService != null) {
								position = this.episode.audioService.getPosition();
							} else {
								position = -1;
							}

							if (position != -1) {
								this.episode.audioCache.putItem(uri, position, CacheState.PLAYING);
							} else {
								this.episode.audioCache.setItem(uri, CacheState.PLAYING);
							}
						}

						playIntent.putExtra("com.stream.alquran.extra.TRACK_INDEX", this.episode.trackIndex);
						playIntent.putExtra("com.stream.alquran.extra.PLAYER_TYPE", 2);
						this.episode.startPlaybackService(playIntent);
					} else {
						this.episode.showCacheStatus(CacheState.DOWNLOADED);
						if (uri != null && this.episode.audioCache != null && this.episode.playlist != null) {
							int position;
							if (this.episode.audioService != null) {
								position = this.episode.audioService.getPosition();
							} else {
								position = -1;
							}

							if (position != -1) {
								this.episode.audioCache.putItem(uri, position, CacheState.DOWNLOADED);
							} else {
								this.episode.audioCache.setItem(uri, CacheState.DOWNLOADED);
							}
						}
					}
				}
			}

		}
	}

	/**
	 * Mirrors the playback service's broadcasts on screen. A state change counts only for player
	 * type 2, when the playlist's current index is the shown track and the broadcast item is that
	 * same item. Any other state change resets the seek bar and buttons to stopped. Position
	 * updates for the shown file move the seek bar and are saved in the cache.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		final Podcast12525_Episode episode;

		public AudioServiceReceiver(Podcast12525_Episode episode) {
			this.episode = episode;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.stream.alquran.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.stream.alquran.extra.STATE");
				int playerType = intent.getIntExtra("com.stream.alquran.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = (AudioItem) intent.getParcelableExtra("com.stream.alquran.extra.CURRENT_ITEM");
				if (playerType == 2 && this.episode.playlist != null && currentItem != null && this.episode.playlist.getCurrentIndex() == this.episode.trackIndex && currentItem.isSameAs(this.episode.playlist.getCurrentItem())) {
					// stateName must be the exact name of a PlaybackState constant, otherwise
					// valueOf throws.
					PlaybackState state = PlaybackState.valueOf(stateName);
					boolean playing = true;
					if (state != PlaybackState.Playing) {
						playing = false;
					}

					this.episode.updatePlayPauseButtons(playing);
					if (state == PlaybackState.Playing) {
						this.episode.syncSeekBar();
						this.episode.stopProgressTimer();
						this.episode.showCacheStatus(this.episode.resolveCacheState(this.episode.getCurrentFileUri(), CacheState.PLAYING));
					} else if (state == PlaybackState.Paused) {
						this.episode.startProgressTimer();
						this.episode.showCacheStatus(CacheState.PAUSED);
					} else if (state == PlaybackState.Stopped) {
						this.episode.resetPlaybackPosition();
						this.episode.stopProgressTimer();
						this.episode.showCacheStatus(this.episode.resolveCacheState(this.episode.getCurrentFileUri(), CacheState.STOPPED));
					} else if (state == PlaybackState.Preparing) {
						this.episode.stopProgressTimer();
						if (this.episode.playlist != null) {
							AudioItem item = this.episode.playlist.getItem(this.episode.trackIndex);
							if (item != null && item.isRemote() && (this.episode.audioCache == null || !this.episode.audioCache.isLoaded(item.getUri()))) {
								this.episode.setStatusText(this.episode.getString(R.string.buffering));
							}
						}
					}

					// The go-to item is refreshed only when playback starts, because that is when
					// the service's current track can change.
					PlaybackState newState = PlaybackState.valueOf(stateName);
					if (newState == PlaybackState.Playing) {
						this.episode.updateGotoItem();
					}
				} else {
					this.episode.resetPlaybackPosition();
					this.episode.updatePlayPauseButtons(false);
					this.episode.stopProgressTimer();
				}
			} else if ("com.stream.alquran.broadcast.POSITION_CHANGED".equals(action)) {
				String file = intent.getStringExtra("com.stream.alquran.extra.FILE");
				if (this.episode.isCurrentFile(file)) {
					int position = intent.getIntExtra("com.stream.alquran.extra.SEEK_POSITION", 0);
					if (this.episode.getSeekBar() != null) {
						this.episode.seekBar.setProgress(position);
						this.episode.setCurrentTimeText(TimeFormatter.formatMillis(position));
					}

					if (this.episode.audioCache != null) {
						this.episode.audioCache.putInt(file, position);
					}
				}
			} else if (!"com.stream.alquran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				if ("com.stream.alquran.broadcast.TRACK_CHANGED".equals(action)) {
					int index = intent.getIntExtra("com.stream.alquran.extra.TRACK_INDEX", -1);
					// A track change that differs from the shown track loads the new one, so this
					// screen follows the service through the playlist.
					if (index != this.episode.trackIndex) {
						this.episode.loadTrack(index);
					}
				} else if ("com.stream.alquran.broadcast.ERROR".equals(action) && this.episode.audioService != null) {
					this.episode.showCacheStatus(CacheState.ERROR);
				}
			}

		}
	}

	/**
	 * Shows the progress of the shown file's download. Cancelled and failed downloads hide the
	 * progress bar, and every handled event refreshes the menu items.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		final Podcast12525_Episode episode;

		public FileDownloaderReceiver(Podcast12525_Episode episode) {
			this.episode = episode;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.stream.alquran.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String uri = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(this.episode.getCurrentFileUri())) {
					long progressBytes = intent.getLongExtra("com.stream.alquran.extra.PROGRESS_BYTES", 0L);
					long totalBytes = intent.getLongExtra("com.stream.alquran.extra.TOTAL_BYTES", 0L);
					// A total of zero or less means the size is unknown, so only the bytes
					// received so far are shown and the progress bar is left as it is.
					if (totalBytes > 0L) {
						this.episode.setStatusText(TimeFormatter.formatByteProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
						int progress = TimeFormatter.toProgressUnits(progressBytes);
						int max = TimeFormatter.toProgressUnits(totalBytes);
						if (this.episode.downloadProgress == null) {
							this.episode.downloadProgress = (ProgressBar) this.episode.findViewById(R.id.download_progress);
						}

						if (this.episode.downloadProgress != null) {
							this.episode.downloadProgress.setMax(max);
							this.episode.downloadProgress.setProgress(progress);
							// The bar stays visible while progress is below max and is hidden once
							// they are equal.
							this.episode.downloadProgress.setVisibility(progress < max ? 0 : 8);
						}
					} else {
						this.episode.setStatusText(TimeFormatter.formatBytes(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
					}

					this.episode.updateDownloadItems();
				}
			} else if ("com.stream.alquran.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String uri = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(this.episode.getCurrentFileUri())) {
					this.episode.showCacheStatus(CacheState.CANCELLED);
					if (this.episode.downloadProgress == null) {
						this.episode.downloadProgress = (ProgressBar) this.episode.findViewById(R.id.download_progress);
					}

					if (this.episode.downloadProgress != null) {
						this.episode.downloadProgress.setVisibility(View.GONE);
					}

					this.episode.updateDownloadItems();
				}
			} else if ("com.stream.alquran.FileDownloader.broadcast.ERROR".equals(action)) {
				String uri = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(this.episode.getCurrentFileUri())) {
					String message = intent.getStringExtra("com.stream.alquran.extra.ERROR_MESSAGE");
					if (message != null && message.length() > 0) {
						this.episode.setStatusText(context.getString(R.string.error_message, message));
					} else {
						this.episode.showCacheStatus(CacheState.ERROR);
					}

					if (this.episode.downloadProgress == null) {
						this.episode.downloadProgress = (ProgressBar) this.episode.findViewById(R.id.download_progress);
					}

					if (this.episode.downloadProgress != null) {
						this.episode.downloadProgress.setVisibility(View.GONE);
					}

					this.episode.updateDownloadItems();
				}
			}

		}
	}
}
