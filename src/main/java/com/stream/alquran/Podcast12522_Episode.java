/*
 * Activity that shows one podcast episode from the current playlist and controls its playback and
 * offline caching. onStart loads the playlist, shows the track, binds to the audio service and the
 * audio cache service, and registers three broadcast receivers. onStop saves the cache, unbinds,
 * clears the service fields and unregisters the receivers. User actions from the play button,
 * context menu and options menu send intents to the audio service or call the cache. The receivers
 * push results back through showTrack, setStatus, refreshProgress and updateDownloadMenu, and
 * views are looked up lazily and kept in fields.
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

public class Podcast12522_Episode extends SherlockActivity {
	// Saved settings
	int titleIndex = -1;
	/**
	 * Index of the shown playlist entry, or -1 for none yet. showTrack changes it only when the
	 * playlist has an item at the new index, and it is saved under the key Track in
	 * onSaveInstanceState.
	 */
	int trackIndex = -1;
	/**
	 * Initial play mode. onStart replaces it with the user's preference, and ACTION_ITEM_PLAY
	 * passes it to startPlayback.
	 */
	PlayMode playMode = PlayMode.STREAM;
	
	// The playlist
	Playlist playlist;
	
	// Audio cache UI
	ProgressBar downloadProgress;
	
	// Activity menus
	private MenuItem gotoTrackItem;
	/**
	 * Options menu items captured in onCreateOptionsMenu. They stay null until the menu exists, so
	 * every use checks for null first.
	 */
	private MenuItem downloadItem, cancelDownloadItem, deleteItem;
	
	// Audio cache
	AudioCacheService audioCache;
	boolean cacheReady;
	/**
	 * The *Binding flags are set when bindService is called, so onStart does not bind again while
	 * a connection is pending. onStop clears the *Bound and *Binding flags together with the
	 * service field.
	 */
	private boolean cacheBinding;
	boolean cacheBound;
	
	// The audio service UI
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	
	// Play and pause click listeners
	private EpisodeActionClickListener playClick = new EpisodeActionClickListener(this, (byte) 0);
	/**
	 * updatePlayPauseButtons switches the buttons area between these listeners: playClick while
	 * not playing, pauseClick while playing. onCreate attaches them to the individual buttons.
	 */
	private EpisodePlayClickListener4 pauseClick = new EpisodePlayClickListener4(this, (byte) 0);
	
	// Seekbar
	SeekBar seekBar;
	
	// The Text views that show different info
	TextView currentTimeText;
	private TextView totalTimeText;
	private TextView statusText;
	
	// Background image
	private ImageView backgroundImage;
	
	// Share action provider support
	private boolean shareEnabled = false;
	
	// The downloading support, set to false to disable
	private static boolean downloadEnabled = true;
	
	// The audio service
	AudioService audioService;
	private boolean audioBinding;
	boolean audioBound;
	
	// Handler
	final Handler handler = new Handler();
	
	// Audio service receiving
	private Podcast12522_Episode$AudioServiceReceiver audioReceiver;
	
	// File downloader receiving
	private Podcast12522_Episode$FileDownloaderReceiver fileDownloaderReceiver;
	
	// Audio cache receiving
	private Podcast12522_Episode$AudioCacheServiceReceiver cacheReceiver;
	
	// Context menu item ids
	private final static int ACTION_ITEM_STREAM = 14;
	/**
	 * Ids for context menu items added in onCreateContextMenu and dispatched in
	 * onContextItemSelected; each case there relies on the values being distinct.
	 */
	private final static int ACTION_ITEM_PLAY = 15;
	private final static int ACTION_ITEM_PAUSE = 16;
	private final static int ACTION_ITEM_STOP = 17;
	private final static int ACTION_ITEM_REWIND = 18;
	private final static int ACTION_ITEM_DOWNLOAD_AND_PLAY = 11;
	private final static int ACTION_ITEM_DOWNLOAD = 12;
	private final static int ACTION_ITEM_CANCEL_DOWNLOAD = 13;
	private final static int ACTION_ITEM_DELETE = 19;
	
	// Support for the new home-as-up ActionBar style
	private static HomeAsUpHelper homeAsUpHelper = new HomeAsUpHelper();

	// Get a reference to the seek bar if we don't have it already
	final SeekBar getSeekBar() {
		// Lazy lookup: the first call finds the view and later calls reuse it until onStop clears
		// the field.
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		return seekBar;
	}
	
	/**
	* Returns the cache status of the given URI, or the given status when the cache has none.
	* 
	* @param uri URI to check cache status for.
	* @param status state to return when not found in cache.
	* 
	* @return the cached state, or the second param when the cache state is NONE.
	*/
	final CacheState resolveStatus(String uri, CacheState status) {
		// With the cache reporting DOWNLOADED, the result is DOWNLOADED whatever status is. With
		// NONE, or with no cache bound, status itself is returned.
		CacheState cacheState = CacheState.NONE;
		if (audioCache != null)
			cacheState = audioCache.loadItem(uri);
		if (cacheState == CacheState.NONE)
			cacheState = status;
		return cacheState;
	}
	
	// Show track and episode info; views without text are hidden
	void showTrack(int index) {
		// Nothing changes when the playlist is null or has no item at index; trackIndex is updated
		// only after an item is found.
		if (playlist != null) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				trackIndex = index;
				String name = item.getTitle();
				String description = item.getDescription();
				String pubDate = "";
				String dateString = item.getDate();
				if (dateString != null && dateString.length() > 0) {
					// A date DateParser can read is shown relative to now, with minute resolution
					// and abbreviated wording; an unreadable date is shown as its raw text.
					java.util.Date d = DateParser.parse(dateString);
					java.util.Date currentDate = new java.util.Date();
					if (d != null) {
						long dateMillis = d.getTime();
						CharSequence timespan = DateUtils.getRelativeTimeSpanString(dateMillis, currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
						pubDate = timespan.toString();
					}
					else
						pubDate = item.getDate();
				}
				
				TextView textView = (TextView) findViewById(R.id.title_text);
				if (textView != null) {
					textView.setText(name);
				}
				
				textView = (TextView) findViewById(R.id.track_text);
				if (trackIndex != -1 && playlist != null) {
					// Track numbers are shown 1-based: trackIndex 0 in a playlist of 5 passes 1
					// and 5 to the x_of_y format.
					String trackStr = getString(R.string.x_of_y, (trackIndex + 1), playlist.size());
					if (textView != null) {
						textView.setText(trackStr);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				
				textView = (TextView) findViewById(R.id.date_text);
				if (pubDate != null && pubDate.length() > 0) {
					if (textView != null) {
						textView.setText(pubDate);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				
				textView = (TextView) findViewById(R.id.description_text);
				if (textView != null) {
					// A null description shows the no_description text, so the view never keeps
					// the previous episode's description.
					if (description != null) {
						textView.setText(description);
					} else {
						textView.setText(getString(R.string.no_description));
					}
				}
				
				TextView heading = (TextView) findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				textView = (TextView) findViewById(R.id.artist_text);
				String artistName = ""; 
				// The artist heading, separator line and text are shown together or hidden
				// together, depending on whether artistName has text.
				if (artistName != null && artistName.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(artistName);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				
				String currentUri = item.getUri();
				// The status line first shows the cache state for the new URI; the player-state
				// block below may then replace it.
				updateCacheStatus(currentUri);
				
				// The item duration is in seconds. For example, 95 gives a total time from
				// formatSeconds and a seek bar maximum of 95000 ms. A duration of 0 or less leaves
				// both as they were.
				if (item.getDuration() > 0) {
					setTotalTime(TimeFormatter.formatSeconds(item.getDuration()));
					
					SeekBar sb = getSeekBar();
					if (sb != null) { 
						sb.setMax(item.getDuration() * 1000);
					}
				}
				
				// Show the previous saved position, if it exists
				restoreSeekPosition(currentUri);
				
				// Both menus depend on trackIndex, so they are refreshed after it changes.
				updateGotoItem();
				updateDownloadMenu();
				
				// With a bound service, the buttons and status follow its current state in the
				// same way as the STATE_CHANGED handling in the audio service receiver.
				if (audioService != null) {
					// Update buttons and status from the player state
					updatePlayPauseButtons(audioService.isPlaying());
					PlaybackState state = audioService.getState();
					if (state == PlaybackState.Playing) {
						// Playing
						refreshProgress();
						startBlink();
						CacheState cacheState = resolveStatus(getCurrentUri(), CacheState.PLAYING);
						setStatus(cacheState);
					} else if (state == PlaybackState.Paused) {
						// Paused
						stopBlink();
						setStatus(CacheState.PAUSED);
					} else if (state == PlaybackState.Stopped) {
						// Stopped
						resetSeekBar();
						startBlink();
						CacheState cacheState = resolveStatus(getCurrentUri(), CacheState.STOPPED);
						setStatus(cacheState);
					} else if (state == PlaybackState.Preparing) {
						// Show the buffering message only if it is streaming
						startBlink();
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(trackIndex);
							if (audioItem != null) {
								// A remote item?
								if (audioItem.isRemote()) {
									boolean isLoaded = false;
									if (audioCache != null)
										isLoaded = audioCache.isLoaded(audioItem.getUri());
									// Not already downloaded/cached?
									if (!isLoaded) {
										setStatusMessage(getString(R.string.buffering));
									}
								}
							}
						}
					}
				}
			}
		}
	}
	
	// Start audio service and bind to it
	void startAudioService(Intent intent) {
		// Start service separately
		startService(intent);
		
		// startService runs first, so the service keeps running as a started service beyond this
		// binding. A bind is issued only when not yet bound; when already bound, the seek bar is
		// refreshed right away.
		if (!audioBound) {
			// Bind when service has started
			audioBinding = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			refreshProgress();
		}
	}
	
	// Handle the seek bar updating
	Runnable progressUpdater;
	
	// Handle the status text updating
	private RepeatingTask statusBlinker;
	
	/**
	 * Connection callbacks for the two services, passed to bindService in onStart and
	 * startAudioService and to unbindService in onStop.
	 */
	private ServiceConnection audioConnection = new EpisodeServiceConnection6(this);
	private ServiceConnection cacheConnection = new EpisodeCacheConnection2(this);
	
	public Podcast12522_Episode() {
		
		// The blink task and the seek bar updater are built in the constructor because both take
		// this activity as an argument.
		statusBlinker = new RepeatingTask(new EpisodeBlinkRunnable2(this));
		progressUpdater = new EpisodeProgressRunnable3(this);
	}
	
	private static void addMenuItem(android.view.ContextMenu menu, int id, int title) {
		android.view.MenuItem item = menu.findItem(id);
		// Adds the item only when the menu has no item with that id, so no entry appears twice.
		if (item == null) {
			menu.add(Menu.NONE, id, 0, title);
		}
	}
	
	// Set the download status
	void setStatus(CacheState state) {
		if (statusText == null)
			statusText = (TextView) findViewById(R.id.status_text);
		if (statusText != null) {
			// STOPPED and READY leave the status line empty; every other state shows its own
			// label.
			if (state == CacheState.STOPPED || state == CacheState.READY) {
				statusText.setText("");
			} else {
				String text = state.getLabel(this);
				statusText.setText(text);
			}
		}
	}
	
	// Play podcast with the appropriate service and mode
	void startPlayback(PlayMode playmode) {
		if (playlist != null) {
			// Nothing happens without a playlist or with an invalid trackIndex. Local and asset
			// items play directly. Remote items play from the cache when loaded, stream in STREAM
			// mode, or otherwise start a download with autoplay if canDownload allows. Unavailable
			// items are skipped.
			if (playlist.isValidIndex(trackIndex)) {
				String downloadSrc;
				// The bound service is given this playlist and activated before any PLAY intent,
				// so the track index in the intent refers to this playlist.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.refresh();
					audioService.setActive(true);
				}
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					if (audioItem.isLocal() || audioItem.isAsset()) {
						// Local play
						Intent localPlayIntent = new Intent("com.stream.alquran.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						localPlayIntent.putExtra("com.stream.alquran.extra.TRACK_INDEX", trackIndex);
						localPlayIntent.putExtra("com.stream.alquran.extra.PLAYER_TYPE", 2);
						// The seek bar position is sent as SEEK_TO so playback resumes where the
						// bar shows, and it is stored in the cache as the pending position.
						int lastSeekPos = getSeekPosition();
						localPlayIntent.putExtra("com.stream.alquran.extra.SEEK_TO", lastSeekPos);
						if (audioCache != null) {
							audioCache.putInt(audioItem.getUri(), lastSeekPos);
						}
						setStatus(CacheState.PLAYING);
						startAudioService(localPlayIntent);
					} else if (!audioItem.isUnavailable()) {
						// Streaming playback or download
						downloadSrc = audioItem.getUri();
						if (audioItem.isRemote()) {
							if (audioCache != null) {
								boolean isLoaded = audioCache.isLoaded(downloadSrc);
								if (isLoaded) {
									// Playback from cache as regular file
									Intent localPlayIntent = new Intent("com.stream.alquran.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
									localPlayIntent.putExtra("com.stream.alquran.extra.TRACK_INDEX", trackIndex);
									localPlayIntent.putExtra("com.stream.alquran.extra.PLAYER_TYPE", 2);
									int lastSeekPos = getSeekPosition();
									localPlayIntent.putExtra("com.stream.alquran.extra.SEEK_TO", lastSeekPos);
									// Save the pending position
									audioCache.putInt(downloadSrc, lastSeekPos);
									// Shows STREAMING only when the service is already streaming
									// this same track; otherwise it shows PLAYING.
									if (audioService != null && isCurrentTrack(audioService.getCurrentItem().getUri()) && audioService.isStreaming()) {
										setStatus(CacheState.STREAMING);
									} else {
										setStatus(CacheState.PLAYING);
									}
									startAudioService(localPlayIntent);
								} else {
									if (playmode == PlayMode.STREAM) {
										// Play directly as URI
										Intent remotePlayIntent = new Intent("com.stream.alquran.audio.action.PLAY",
												null,
												getApplicationContext(),
												AudioService.class);
										remotePlayIntent.putExtra("com.stream.alquran.extra.TRACK_INDEX", trackIndex);
										remotePlayIntent.putExtra("com.stream.alquran.extra.PLAYER_TYPE", 2);
										int lastSeekPos = getSeekPosition();
										remotePlayIntent.putExtra("com.stream.alquran.extra.SEEK_TO", lastSeekPos);
										// Set the pending position
										audioCache.putInt(downloadSrc, lastSeekPos);
										
										// The reverse of the cached case: PLAYING only when the
										// service already plays this track from a local file,
										// otherwise STREAMING.
										if (audioService != null && isCurrentTrack(audioService.getCurrentItem().getUri()) && audioService.isPlayingLocalFile()) {
											setStatus(CacheState.PLAYING);
										} else {
											setStatus(CacheState.STREAMING);
										}
										
										startAudioService(remotePlayIntent);
									} else if (canDownload(audioItem.getUri())) {
										// Download to local storage
										downloadSrc = audioItem.getUri();
										// A download needs external storage; the current seek
										// position is stored first as the item's pending position.
										if (downloadSrc != null && downloadSrc.length() > 0) {
											// Check for local storage
											if (StorageChecker.isExternalStorageAvailable()) {
												// Save the pending position
												audioCache.putInt(audioItem.getUri(), getSeekPosition());
												// Can do download
												if (!audioCache.download(downloadSrc, false, true)) {
													// Information Toast
													Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
												}
											} else {
												// Information Toast
												Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
											}
										}
									}
								}
							} else {
								// Information Toast
								Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Exactly one of play or pause is visible. While playing, the pause button shows and taps on
	 * the buttons area go to pauseClick.
	 */
	void updatePlayPauseButtons(boolean playing) {
		// Hook button clicks to play and pause and enable respective context menus
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		
		if (buttonsView != null)
			buttonsView.setOnClickListener(playing ? pauseClick : playClick);
		
		// Toggle play and pause buttons
		if (playButton != null)
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		if (pauseButton != null)
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
	}
	
	private boolean canDownload(String downloadSrc) {
		boolean downloadOK = false;
		if (audioCache != null) {
			CacheState cacheState = audioCache.loadItem(downloadSrc);
			// Refuses a download while one is queued or running, or once the file is downloaded or
			// playing; with no bound cache, the result is also false.
			if (cacheState == CacheState.QUEUED || cacheState == CacheState.DOWNLOADING || cacheState == CacheState.DOWNLOADED || cacheState == CacheState.PLAYING) {
				return false;
			} else {
				downloadOK = true;
			}
		}
		return downloadOK;
	}
	
	// Test if the audio service plays this playlist
	private boolean isPlaylistPlaying() {
		boolean playing = false;
		if (audioService != null) {
			if (playlist != null) {
				// True only when the bound service holds the same playlist as this screen,
				// whatever track it is on.
				playing = playlist.isSamePlaylist(audioService.getPlaylist());
			}
		}
		return playing;
	}
	
	// Test if the current URI is either in QUEUED or DOWNLOADING state
	private boolean isQueuedOrDownloading(String uri) {
		boolean queuedOrDownloading = false;
		if (audioCache != null) {
			CacheState cacheState = audioCache.loadItem(uri);
			if (cacheState == CacheState.QUEUED || cacheState == CacheState.DOWNLOADING)
				queuedOrDownloading = true;
		}
		return queuedOrDownloading;
	}
	
	// Test if the audio service is on the track shown here
	private boolean isPlayingCurrentTrack() {
		boolean ok = false;
		if (audioService != null) {
			if (playlist != null) {
				if (playlist.isSamePlaylist(audioService.getPlaylist())) {
					// Stricter than isPlaylistPlaying: the service's track index must also equal
					// trackIndex. Pause, rewind and the context menu rely on this check.
					if (audioService.getTrackIndex() == trackIndex)
						ok = true;
				}
			}
		}
		return ok;
	}
	
	// Test if the URI is the same as what we see in the main view
	final boolean isCurrentTrack(String uri) {
		boolean same = false;
		// A null or empty URI never matches, even when getCurrentUri itself returns an empty
		// string.
		if (uri != null && uri.length() > 0) {
			String currentUri = getCurrentUri();
			if (uri.equals(currentUri))
				same = true;
		}
		return same;
	}
	
	// Pause playback
	final void pausePlayback() {
		if (audioService != null) {
			if (playlist != null) {
				if (playlist.isSamePlaylist(audioService.getPlaylist())) {
					// The PAUSED state is written to the cache before the PAUSE intent is sent,
					// and only when the service holds this playlist at this track.
					if (audioService.getTrackIndex() == trackIndex) {
						// Mark the item as paused in the cache
						if (audioCache != null) {
							audioCache.setItem(getCurrentUri(), CacheState.PAUSED);
						}
						// Pause request
						Intent audioIntent = new Intent("com.stream.alquran.audio.action.PAUSE",
								null,
								getApplicationContext(),
								AudioService.class);
						startService(audioIntent);
					}
				}
			}
		}
	}
	
	// Set the current status message
	final void setStatusMessage(String message) {
		if (statusText == null)
			statusText = (TextView) findViewById(R.id.status_text);
		if (statusText != null)
			statusText.setText(message);
	}
	
	// Get the seek position even if seek bar does not exist
	private int getSeekPosition() {
		// Returns 0 when the layout has no seek bar, so callers always get a usable start
		// position.
		SeekBar sb = getSeekBar();
		if (sb != null)
			return sb.getProgress();
		else
			return 0;
	}
	
	// Show the cache status of the given URI
	final void updateCacheStatus(String uri) {
		// Does nothing without a bound cache, which leaves the status line unchanged.
		if (audioCache != null) {
			CacheState cacheState = audioCache.loadItem(uri);
			setStatus(cacheState);
		}
	}

	// Return current URI
	final String getCurrentUri() {
		// Returns an empty string when there is no playlist or no item at trackIndex, never null
		// from this path.
		String uri = "";
		if (playlist != null) {
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null)
				uri = audioItem.getUri();
		}
		return uri;
	}
	
	// Restore the seek position from cache as seek bar progress
	final void restoreSeekPosition(String uri) {
		if (audioCache != null) {
			// Get the saved seek position for this episode
			int seekPosition = audioCache.getInt(uri);
			// A saved position of 0 or less resets the seek bar, unless the service holds this track.
			if (seekPosition > 0) {
				SeekBar sb = getSeekBar();
				if (sb != null) {
					sb.setProgress(seekPosition);
					String displayString = TimeFormatter.formatMillis(seekPosition);
					setCurrentTime(displayString);
				}
			} else if (!isPlayingCurrentTrack())
				resetSeekBar();
		}
	}
	
	// Show the go-to-current-track item when another track of this playlist is playing
	final void updateGotoItem() {
		if (gotoTrackItem != null) {
			boolean value = gotoTrackItem.isVisible();
			boolean playing = false;
			// Visible only when the service plays this playlist at another index. For example,
			// trackIndex 2 with a current index of 4 shows the item, while a current index of 2
			// hides it. invalidateOptionsMenu runs only on an actual change.
			if (audioService != null && trackIndex != -1) {
				if (isPlaylistPlaying()) {
					boolean atCurrentTrack = false;
					if (playlist != null && playlist.getCurrentIndex() == trackIndex)
						atCurrentTrack = true;
					if (!atCurrentTrack)
						playing = true;
				}
			}
			
			if (value != playing) {
				gotoTrackItem.setVisible(playing);
				invalidateOptionsMenu();
			}
		}
	}
	
	// Set total time string
	private void setTotalTime(String displayString) {
		if (totalTimeText == null)
			totalTimeText = (TextView) findViewById(R.id.time_total);
		if (totalTimeText != null)
			totalTimeText.setText(displayString);
	}
	
	// Update download menu items
	final void updateDownloadMenu() {
		// Each item's visibility is updated only when it differs, and any change is recorded, so
		// invalidateOptionsMenu is called at most once and only when needed.
		boolean updateMenu = false;
		if (audioCache != null && playlist != null) {
			String currentUri = getCurrentUri();
			boolean remoteSong = false;
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null)
				remoteSong = audioItem.isRemote();
			// If not in cache
			if (remoteSong && !audioCache.isLoaded(currentUri)) {
				if (downloadItem != null) {
					boolean visible = downloadItem.isVisible();
					boolean required = remoteSong && canDownload(currentUri) ? true : false;
					if (visible != required) {
						downloadItem.setVisible(required);
						updateMenu = true;
					}
				}
				if (cancelDownloadItem != null) {
					boolean visible = cancelDownloadItem.isVisible();
					boolean required = remoteSong && (audioCache != null && audioCache.loadItem(currentUri) == CacheState.DOWNLOADING) ? true : false;
					if (visible != required) {
						cancelDownloadItem.setVisible(required);
						updateMenu = true;
					}
				}
				if (deleteItem != null) {
					boolean visible = deleteItem.isVisible();
					boolean required = remoteSong && audioCache.isLoaded(getCurrentUri()) ? true : false;
					if (visible != required) {
						deleteItem.setVisible(required);
						updateMenu = true;
					}
				}
			} else {
				// Local songs never show any option in the overflow menu, songs which are in cache only delete
				if (downloadItem != null) {
					boolean visible = downloadItem.isVisible();
					if (visible) {
						downloadItem.setVisible(false);
						updateMenu = true;
					}
				}
				if (cancelDownloadItem != null) {
					boolean visible = cancelDownloadItem.isVisible();
					if (visible) {
						cancelDownloadItem.setVisible(false);
						updateMenu = true;
					}
				}
				if (deleteItem != null) {
					boolean visible = deleteItem.isVisible();
					// Delete is shown here only for a remote item the cache has loaded; local
					// items hide all three entries.
					boolean required = remoteSong && audioCache.isLoaded(currentUri);
					if (visible != required) {
						deleteItem.setVisible(required);
						updateMenu = true;
					}
				}
			}
		} else {
			// Don't show these items where they are completely impossible to execute, for instance when playlist is empty
			if (downloadItem != null) {
				boolean visible = downloadItem.isVisible();
				if (visible) {
					downloadItem.setVisible(false);
					updateMenu = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean visible = cancelDownloadItem.isVisible();
				if (visible) {
					cancelDownloadItem.setVisible(false);
					updateMenu = true;
				}
			}
			if (deleteItem != null) {
				boolean visible = deleteItem.isVisible();
				if (visible) {
					deleteItem.setVisible(false);
					updateMenu = true;
				}
			}
		}
		if (updateMenu)
			invalidateOptionsMenu();
	}
	
	// Set the current time
	final void setCurrentTime(String displayString) {
		if (currentTimeText == null)
			currentTimeText = (TextView) findViewById(R.id.time_current);
		if (currentTimeText != null)
			currentTimeText.setText(displayString);
	}

	// Reset seek bar and clock to beginning state
	final void resetSeekBar() {
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		// Resets both the bar and the clock text, so they never disagree after a stop.
		setCurrentTime("0:00");
	}
	
	// Update seek bar progress and the play and pause buttons
	final void refreshProgress() {
		// The seek bar is looked up fresh on each call. Without a seek bar or a bound service,
		// nothing happens, including the button update.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			boolean ok = false;
			if (playlist != null) {
				if (playlist.isSamePlaylist(audioService.getPlaylist())) {
					if (audioService.getTrackIndex() == trackIndex)
						ok = true;
				}
			}
			// Live values from the service are used only when it is prepared and on this playlist
			// and track; otherwise the position saved in the cache is shown.
			if (audioService.isPrepared() && ok) {
				seekBar.setMax(audioService.getDuration());
				int iseekPosition = audioService.getPosition();
				if (iseekPosition > 0) {
					seekBar.setProgress(iseekPosition);
					String displayString = TimeFormatter.formatMillis(iseekPosition);
					setCurrentTime(displayString);
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				int maxSeekSize = audioService.getDuration();
				if (maxSeekSize > 0) {
					String totalTimeString = TimeFormatter.formatMillis(maxSeekSize);
					setTotalTime(totalTimeString);
				} else {
					setTotalTime("0:00");
				}
				
				boolean keepSeeking = audioService.isPlaying();
				// While playing, progressUpdater is posted to run one second later. onDestroy
				// removes any pending post.
				if (keepSeeking)
					seekBar.postDelayed(progressUpdater, 1000);
			} else {
				// Display the current saved position if there is one
				AudioItem item = null;
				if (playlist != null) {
					item = playlist.getItem(trackIndex);
				}
				if (audioCache != null && item != null) {
					String currentUri = item.getUri();
					// Get the saved seek position for this episode
					int seekPosition = audioCache.getInt(currentUri);
					if (seekPosition > 0) {
						seekBar.setProgress(seekPosition);
						String displayString = TimeFormatter.formatMillis(seekPosition);
						setCurrentTime(displayString);
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				} else {
					seekBar.setProgress(0);
				}
			}
			// A new seek listener is attached on every refresh, replacing the previous one.
			seekBar.setOnSeekBarChangeListener(new EpisodeSeekListener(this));
			updatePlayPauseButtons(audioService.isPlaying() && ok);
		}
	}
	
	// On pause the current time blinks
	final void stopBlink() {
		// Starts the repeating blink task; this is called when playback is paused.
		if (statusBlinker != null)
			statusBlinker.start();
	}
	
	// Stop the blink and show the current time
	final void startBlink() {
		// Does nothing until currentTimeText has been looked up. It then stops the task and leaves
		// the time visible, even if a blink had hidden it.
		if (statusBlinker != null) {
			// Needs currentTimeText, which setCurrentTime looks up. Until then nothing changes.
			TextView tv = currentTimeText;
			if (tv != null) {
				statusBlinker.stop();
				tv.setVisibility(View.VISIBLE);
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		// Finish
		ActivityHooks.onBackPressed(this);
		// finish runs after the hook, so the activity always closes on back.
		finish();
	}
	
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		// Plays by streaming, whatever the saved play mode is.
		case ACTION_ITEM_STREAM:
			// Start playing immediately on click
			startPlayback(PlayMode.STREAM);
			break;
		case ACTION_ITEM_PLAY:
			// Start playing immediately on click
			startPlayback(playMode);
			break;
		case ACTION_ITEM_PAUSE:
			// Pause if possible
			if (isPlayingCurrentTrack()) {
				pausePlayback();
			}
			break;
		case ACTION_ITEM_STOP:
			// Stop if possible
			if (isPlaylistPlaying()) {
				Intent stopIntent = new Intent("com.stream.alquran.audio.action.STOP",
						null,
						getApplicationContext(),
						AudioService.class);
				startService(stopIntent);
			}
			break;
		case ACTION_ITEM_REWIND:
			// isPlaylistPlaying guarantees a bound service. seekTo(0) and the stored 0 apply to
			// the playlist's current item, and the seek bar is reset only when it shows that same
			// track.
			if (isPlaylistPlaying()) {
				audioService.seekTo(0);
				if (audioCache != null && playlist != null) {
					AudioItem audioItem = playlist.getCurrentItem();
					if (audioItem != null)
						audioCache.putInt(audioItem.getUri(), 0);
				}
				
				SeekBar sb = getSeekBar();
				if (sb != null) {
					// Only reset the seek bar when it shows the playing track
					boolean seekPossible = isPlayingCurrentTrack();
					if (seekPossible) {
						sb.setProgress(0);
						setCurrentTime("0:00");
					}
				}
			}
			break;
		case ACTION_ITEM_DOWNLOAD_AND_PLAY:
			// With the cache bound, it is called directly; otherwise a DOWNLOAD intent with
			// AUTOPLAY true starts the cache service.
			if (audioCache != null) {
				// Start download to cache with autoplay
				audioCache.download(getCurrentUri(), false, true);
			} else {
				Intent downloadIntent = new Intent("com.stream.alquran.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				downloadIntent.putExtra("com.stream.alquran.extra.FROM_URI", getCurrentUri());
				downloadIntent.putExtra("com.stream.alquran.extra.AUTOPLAY", true);
				startService(downloadIntent);
			}
			break;
		case ACTION_ITEM_DOWNLOAD:
			if (audioCache != null) {
				// Start download to cache, no autoplay
				audioCache.download(getCurrentUri(), false, false);
			} else {
				Intent downloadIntent = new Intent("com.stream.alquran.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				downloadIntent.putExtra("com.stream.alquran.extra.FROM_URI", getCurrentUri());
				downloadIntent.putExtra("com.stream.alquran.extra.AUTOPLAY", false);
				startService(downloadIntent);
			}
			break;
		case ACTION_ITEM_CANCEL_DOWNLOAD:
			// Cancel works only through a bound cache; there is no intent fallback here.
			if (audioCache != null) {
				// Cancel download
				audioCache.cancelDownload(getCurrentUri());
			}
			break;
		case ACTION_ITEM_DELETE:
			if (audioCache != null) {
				// Delete file from cache
				audioCache.deleteFile(getCurrentUri());
			} else {
				Intent deleteIntent = new Intent("com.stream.alquran.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				deleteIntent.putExtra("com.stream.alquran.extra.FROM_URI", getCurrentUri());
				startService(deleteIntent);
			}
			break;
		default:
			handled = super.onContextItemSelected(item);
			break;
		}
		return handled;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.podcast_episode_podcast12522);
		// Status text color
		TextView statusText = (TextView) findViewById(R.id.status_text);
		if (statusText != null) {
			String textColor = "#bebebe";
			try {
				// A color string ColorParser rejects leaves the layout's own text color.
				statusText.setTextColor(ColorParser.parseColor(textColor));
			} catch (final IllegalArgumentException illex) {
				/* Fail silently */
			}
		}
		// Hook button clicks to play and pause and enable respective context menus
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClick);
			registerForContextMenu(playButton);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClick);
			registerForContextMenu(pauseButton);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}
		
		// Look up the title index
		if (titleIndex == -1) {
			// The section index is looked up once; later onCreate calls keep the stored value.
			titleIndex = ActionBarHelper.getSectionIndex(this, "com.stream.alquran.Podcast12522");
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
			ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.podcast12522_background_image);
		}
		
		// Frosted glass highlight
		View frosting = findViewById(R.id.background_frosting);
		if (frosting != null) {
			frosting.setBackgroundColor(0x7f333333);
		}
		
		// Restore the track from the saved instance state
		if (savedInstanceState != null) {
			// Restores the track saved in onSaveInstanceState; it is shown here only if a playlist
			// is already set.
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				showTrack(trackIndex);
			}
		}
		
		// Show the track given by the launching intent
		if (playlist != null && trackIndex == -1) {
			Intent newIntent = getIntent();
			if (newIntent != null) {
				int index = newIntent.getIntExtra("TRACK_INDEX", -1);
				// From index
				playlist = Podcast12522_PlaylistManager.getCurrentPlaylist();
				showTrack(index);
			}
		}
		
		ActivityHooks.onCreate(this);
		
		// The volume keys control the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}
	
	@Override
	public void onCreateContextMenu(android.view.ContextMenu menu, View v, android.view.ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Rebuilt from the current state each time it opens. Only the header is set until the
		// cache is bound and a playlist exists.
		if (menu != null) {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
			if (audioCache != null) {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					boolean remoteSong = audioItem != null && audioItem.isRemote();
					// Remote items not yet cached can offer download, cancel, stream, pause and
					// stop. Local or cached items can offer play, pause and stop.
					if (remoteSong && !audioCache.isLoaded(getCurrentUri())) {
						if (downloadEnabled) {
							// Checks if download is active on current URI to prevent duplication
							if (canDownload(getCurrentUri())) {
								addMenuItem(menu, ACTION_ITEM_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
								addMenuItem(menu, ACTION_ITEM_DOWNLOAD, R.string.audio_context_menu_download);
							}
						}
						if (isQueuedOrDownloading(getCurrentUri()))
							addMenuItem(menu, ACTION_ITEM_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
						// Streaming option is offered unless the item is already streaming, downloading, downloaded or playing
						String currentUri = getCurrentUri();
						if (audioCache != null) {
							CacheState cacheState = audioCache.loadItem(currentUri);
							// Streaming is offered only when the cache state is none of STREAMING,
							// DOWNLOADING, DOWNLOADED, PLAYING or PAUSED.
							boolean streamingAvailable = cacheState == CacheState.STREAMING ||
									cacheState == CacheState.DOWNLOADING ||
									cacheState == CacheState.DOWNLOADED ||
									cacheState == CacheState.PLAYING ||
									cacheState == CacheState.PAUSED ? false : true;
							if (streamingAvailable)
								addMenuItem(menu, ACTION_ITEM_STREAM, R.string.audio_context_menu_stream);
						}
						
						if (isPlayingCurrentTrack() && audioService.isPlaying() == true) {
							addMenuItem(menu, ACTION_ITEM_PAUSE, R.string.audio_context_menu_pause);
						}
						if (isPlayingCurrentTrack() && (audioService.isPlaying() == true || audioService.isPaused() == true)) {
							addMenuItem(menu, ACTION_ITEM_STOP, R.string.audio_context_menu_stop);
						}
					} else {
						// Service may be starting and may not be bound, guard against this
						if (audioService != null) {
							// Offer play unless this track is already playing
							if (!isPlayingCurrentTrack() || audioService.isPlaying() == false) {
								addMenuItem(menu, ACTION_ITEM_PLAY, R.string.audio_context_menu_play);
							}
							if (isPlayingCurrentTrack() && audioService.isPlaying() == true) {
								addMenuItem(menu, ACTION_ITEM_PAUSE, R.string.audio_context_menu_pause);
							}
							if (isPlayingCurrentTrack() && (audioService.isPlaying() == true || audioService.isPaused() == true)) {
								addMenuItem(menu, ACTION_ITEM_STOP, R.string.audio_context_menu_stop);
							}
						} else {
							if (!isPlayingCurrentTrack() || audioService.isPlaying() == false) {
								addMenuItem(menu, ACTION_ITEM_PLAY, R.string.audio_context_menu_play);
							}
						}
					}
					
					// Rewind is offered only when the seek bar is past the start.
					if (seekBar != null) {
						int seekPosition = seekBar.getProgress();
						if (seekPosition > 0) {
							addMenuItem(menu, ACTION_ITEM_REWIND, R.string.audio_context_menu_rewind);
						}
					}
					
					// Delete is offered for any item the cache has loaded, whichever branch ran
					// above.
					if (audioCache.isLoaded(getCurrentUri())) {
						addMenuItem(menu, ACTION_ITEM_DELETE, R.string.audio_context_menu_delete);
					}
				}
			}
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 0:
			// Dialog id 0 is the about dialog; other ids go to the superclass.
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
		MenuInflater opt_inflater = getSupportMenuInflater();
		opt_inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		
		// Get some menu items
		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		// These references let updateDownloadMenu and onPrepareOptionsMenu change visibility
		// without searching the menu again.
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		
		// Sharing is disabled by the shareEnabled field; when it is false, the share item is
		// removed below.
		if (shareEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				ShareActionProvider shareProvider = (ShareActionProvider) shareItem.getActionProvider();
				if (shareProvider != null) {
					shareProvider.setShareHistoryFileName("share_history.xml");
					
					String audioAction = "";
					String pageTitle = getTitle().toString();
					
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							String title = audioItem.getTitle();
							String artistName = audioItem.getArtist();
							String albumName = audioItem.getAlbum();
							String pubDate = audioItem.getDate();
							boolean haveArtist = (artistName != null && artistName.length() > 0);
							boolean haveAlbum = (albumName != null && albumName.length() > 0);
							boolean havePubDate = (pubDate != null && pubDate.length() > 0);
							
							// With artist A, album B and a parseable date, the text becomes "Title
							// (A, B, date) uri". With only a date, it becomes "Title (date) uri".
							// With none of the three, it is "Title uri".
							if (haveArtist || haveAlbum || havePubDate) {
								title = title + " (";
								if (haveArtist) {
									title = title + artistName;
									if (haveAlbum) {
										title = title + ", " + albumName;
									}
									if (havePubDate) {
										java.util.Date d = DateParser.parse(pubDate);
										if (d != null) {
											title = title + ", " + DateUtils.formatDateTime(this, d.getTime(),
													DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
										}
									}
								} else if (haveAlbum) {
									title = title + albumName;
									if (havePubDate) {
										java.util.Date d = DateParser.parse(pubDate);
										if (d != null) {
											title = title + ", " + DateUtils.formatDateTime(this, d.getTime(),
													DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
										}
									}
								} else if (havePubDate) {
									java.util.Date d = DateParser.parse(pubDate);
									if (d != null) {
										title = title + DateUtils.formatDateTime(this, d.getTime(),
												DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
								title = title + ")";
							}
							title = title + " ";
							String mainUrl = audioItem.getUri();

							audioAction = title + mainUrl;
						}
					} else {
						audioAction = pageTitle;
					}
					
					Intent shareIntent = new Intent(Intent.ACTION_SEND);
					shareIntent.setType("text/plain");
					shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, audioAction));
					
					shareProvider.setShareIntent(shareIntent);
				}
			}
		} else {
			// Removes the share item so it never appears while sharing is disabled.
			menu.removeItem(R.id.share);
		}
		
		ActionBarHelper.addCommonItems(opt_inflater, menu, true);
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	protected void onDestroy() {
		ActivityHooks.onDestroy(this);
		
		super.onDestroy();
		
		// Stops the blink task and removes any pending seek bar update, so neither runs after the
		// activity is destroyed.
		statusBlinker.stop();
		if (getSeekBar() != null)
			seekBar.removeCallbacks(progressUpdater);
		
		if (backgroundImage != null) {
			// Drops the background image drawables and the view reference when the activity is
			// destroyed.
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		if (intent != null) {
			// setIntent makes later getIntent calls, such as the one in onStart, see this intent.
			// A missing TRACK_INDEX keeps the shown track.
			setIntent(intent);
			
			// Use the current playlist if there is one
			Playlist temporaryPlaylist = Podcast12522_PlaylistManager.getCurrentPlaylist();
			if (temporaryPlaylist != null) {
				playlist = temporaryPlaylist;
			}
			int index = intent.getIntExtra("TRACK_INDEX", -1);
			if (index != -1) {
				// From intent
				showTrack(index);
			}
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		// Stop is sent only when the service holds this playlist, whatever track it is on.
		case R.id.stop:
			if (isPlaylistPlaying()) {
				Intent stopIntent = new Intent("com.stream.alquran.audio.action.STOP",
						null,
						getApplicationContext(),
						AudioService.class);
				startService(stopIntent);
			}
			break;
		case R.id.preferences:
			Intent preferencesIntent = new Intent(this, PodcastPreferences.class);
			startActivity(preferencesIntent);
			break;
		case R.id.download:
			if (audioCache != null) {
				// Start download to cache, no autoplay
				audioCache.download(getCurrentUri(), false, false);
			} else {
				Intent downloadIntent = new Intent("com.stream.alquran.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				downloadIntent.putExtra("com.stream.alquran.extra.FROM_URI", getCurrentUri());
				downloadIntent.putExtra("com.stream.alquran.extra.AUTOPLAY", false);
				startService(downloadIntent);
			}
			break;
		case R.id.cancel_download:
			if (audioCache != null) {
				// Cancel download
				audioCache.cancelDownload(getCurrentUri());
			}
			break;
		case R.id.goto_current_track:
			if (playlist != null) {
				int index = -1;
				// Jumps to the playlist's current entry; -1 means the playlist has none, which is
				// reported with a toast.
				index = playlist.getCurrentIndex();
				if (index != -1) {
					showTrack(index);
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.rewind:
			// Same rewind steps as the context menu item: seekTo(0) on the service, a stored 0 for
			// the current item, and a seek bar reset only on the playing track.
			if (isPlaylistPlaying()) {
				audioService.seekTo(0);
				if (audioCache != null && playlist != null) {
					AudioItem audioItem = playlist.getCurrentItem();
					if (audioItem != null)
						audioCache.putInt(audioItem.getUri(), 0);
				}
				
				SeekBar sb = getSeekBar();
				if (sb != null) {
					// Only reset the seek bar when it shows the playing track
					boolean seekPossible = isPlayingCurrentTrack();
					if (seekPossible) {
						sb.setProgress(0);
						setCurrentTime("0:00");
					}
				}
			}
			break;
		case R.id.delete:
			if (audioCache != null) {
				// Delete file from cache
				audioCache.deleteFile(getCurrentUri());
			} else {
				Intent deleteIntent = new Intent("com.stream.alquran.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				deleteIntent.putExtra("com.stream.alquran.extra.FROM_URI", getCurrentUri());
				startService(deleteIntent);
			}
			break;
		default:
			if (ActionBarHelper.handleMenuItem(this, item)) {
				handled = true;
			} else {
				handled = super.onOptionsItemSelected(item);
			}
			break;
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
		// Prepare the dialog box here
		super.onPrepareDialog(id, dialog);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Goto is visible when the service holds this playlist and its current index is neither
		// trackIndex nor -1.
		if (gotoTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean onCurrentEpisode = playlist.isSamePlaylist(audioService.getPlaylist());
				int index = playlist.getCurrentIndex();
				boolean onCurrentTrack = (index == trackIndex) || (index == -1);
				gotoTrackItem.setVisible(onCurrentEpisode && !onCurrentTrack);
			} else {
				gotoTrackItem.setVisible(false);
			}
		}
		
		// Uses the rules of updateDownloadMenu, except that cancel also shows while the download
		// is QUEUED, and all three items are hidden when downloading is disabled.
		if (downloadEnabled && audioCache != null && playlist != null) {
			String currentUri = getCurrentUri();
			boolean remoteSong = false;
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null)
				remoteSong = audioItem.isRemote();
			// If not in cache
			if (remoteSong && !audioCache.isLoaded(currentUri)) {
				if (downloadItem != null) {
					downloadItem.setVisible(remoteSong && canDownload(currentUri));
				}
				if (cancelDownloadItem != null) {
					cancelDownloadItem.setVisible(remoteSong && isQueuedOrDownloading(currentUri));
				}
				if (deleteItem != null) {
					deleteItem.setVisible(remoteSong && audioCache.isLoaded(getCurrentUri()));
				}
			} else {
				// Local songs never show any option in the overflow menu, songs which are in cache only delete
				if (downloadItem != null)
					downloadItem.setVisible(false);
				if (cancelDownloadItem != null)
					cancelDownloadItem.setVisible(false);
				if (deleteItem != null)
					deleteItem.setVisible(remoteSong && audioCache.isLoaded(currentUri));
			}
		} else {
			// Don't show these items where they are completely impossible to execute, for instance when playlist is empty
			if (downloadItem != null)
				downloadItem.setVisible(false);
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(false);
			if (deleteItem != null)
				deleteItem.setVisible(false);
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Always call the superclass so it can restore the view hierarchy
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
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Always call the superclass so it can save the view hierarchy state
		super.onSaveInstanceState(savedInstanceState);
		
		// The key Track is what onCreate reads back on restore.
		savedInstanceState.putInt("Track", trackIndex);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		ActivityHooks.onStart(this);
		// The playlist is fetched from the manager only when the field is still null, so a
		// playlist set by onNewIntent is kept.
		if (playlist == null) {
			playlist = Podcast12522_PlaylistManager.getCurrentPlaylist();
			playlist = Podcast12522_PlaylistManager.getCurrentPlaylist();
		}
		if (playlist != null) {
			if (trackIndex != -1) {
				showTrack(trackIndex);
			} else {
				Intent newIntent = getIntent();
				if (newIntent != null) {
					int index = newIntent.getIntExtra("TRACK_INDEX", -1);
					if (index != -1) {
						// From index
						showTrack(index);
					}
				}
			}
		}
		
		// The preference is read on every start, so changes made in the preferences screen apply
		// on return.
		playMode = PodcastPreferences.getPlayMode(this);
		
		// Binds only when neither bound nor already binding, so repeated starts before the
		// connection reports do not bind twice.
		if (!audioBound && !audioBinding) {
			audioBinding = true;
			Intent audioIntent = new Intent("com.stream.alquran.audio.action.START",
					null,
					getApplicationContext(),
					AudioService.class);
			audioIntent.putExtra("com.stream.alquran.extra.PLAYER_TYPE", 2);
			bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		
		if (!cacheBound && !cacheBinding) {
			cacheBinding = true;
			Intent cacheIntent = new Intent("com.stream.alquran.AudioCache.action.START",
					null,
					getApplicationContext(),
					AudioCacheService.class);
			bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Receivers are created and registered on each start, because onStop unregisters them and
		// sets the fields back to null.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.stream.alquran.broadcast.STATE_CHANGED");
			filter.addAction("com.stream.alquran.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.stream.alquran.broadcast.POSITION_CHANGED");
			filter.addAction("com.stream.alquran.broadcast.TRACK_CHANGED");
			filter.addAction("com.stream.alquran.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioReceiver = new Podcast12522_Episode$AudioServiceReceiver(this);
			if (audioReceiver != null)
				registerReceiver(audioReceiver, filter);
		}
		
		if (fileDownloaderReceiver == null) {
			// The file-downloader filter also lists DOWNLOADED; the receiver handles PROGRESS,
			// CANCELLED and ERROR.
			IntentFilter filter = new IntentFilter("com.stream.alquran.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.stream.alquran.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.stream.alquran.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.stream.alquran.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			fileDownloaderReceiver = new Podcast12522_Episode$FileDownloaderReceiver(this);
			if (fileDownloaderReceiver != null)
				registerReceiver(fileDownloaderReceiver, filter);
		}
		
		if (cacheReceiver == null) {
			// The cache filter covers every action the cache receiver handles, including LOADED
			// and DOWNLOADING.
			IntentFilter filter = new IntentFilter("com.stream.alquran.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.stream.alquran.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.stream.alquran.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.stream.alquran.AudioCache.broadcast.DELETED");
			filter.addAction("com.stream.alquran.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.stream.alquran.AudioCache.broadcast.ERROR");
			filter.addAction("com.stream.alquran.AudioCache.broadcast.LOADED");
			filter.addAction("com.stream.alquran.AudioCache.broadcast.DOWNLOADING");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			cacheReceiver = new Podcast12522_Episode$AudioCacheServiceReceiver(this);
			if (cacheReceiver != null)
				registerReceiver(cacheReceiver, filter);
		}
		
		// Refresh progress
		refreshProgress();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		if (audioCache != null) {
			// The cache is saved under the same file name that the cache receiver's LOADED check
			// expects.
			audioCache.saveCache("Podcast12522_cache.dat");
		} else {
			Intent saveCacheIntent = new Intent("com.stream.alquran.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
			saveCacheIntent.putExtra("com.stream.alquran.extra.FILENAME", "Podcast12522_cache.dat");
			startService(saveCacheIntent);
		}
		// Unbinding clears both flags and the service field, so the next onStart binds again and
		// no code uses a stale service.
		if (audioBound) {
			unbindService(audioConnection);
			audioBound = false;
			audioBinding = false;
			audioService = null;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBinding = false;
			audioCache = null;
		}
		// Unregistering here pairs with the registration in onStart, and clearing the fields lets
		// the next start register new receivers.
		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (fileDownloaderReceiver != null) {
			unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		if (cacheReceiver != null) {
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		// The cached status and seek bar views are dropped, so the next use repeats findViewById.
		statusText = null;
		seekBar = null;
		ActivityHooks.onStop(this);
	}
}
