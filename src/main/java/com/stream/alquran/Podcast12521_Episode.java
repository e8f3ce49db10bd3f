/*
 * Activity that shows one episode of a playlist and controls its playback and download. onStart
 * takes the playlist from Podcast12521_PlaylistManager, loads the track at trackIndex, binds
 * AudioService and AudioCacheService and registers three broadcast receivers; onStop saves the
 * cache file, unbinds the services and unregisters the receivers. loadTrack fills the views from
 * the track's AudioItem. startPlayback chooses between playing a local file, playing a cached
 * copy, streaming or queuing a download. The receivers read and change the package-visible fields
 * directly: audioService, cacheService, playlist, trackIndex, seekBar and downloadProgress.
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

public class Podcast12521_Episode extends SherlockActivity {
	/**
	 * Shared by every instance; onCreate uses it only to decide whether the action bar shows
	 * home-as-up.
	 */
	private static HomeAsUpHelper actionBarHelper = new HomeAsUpHelper();
	
	/**
	 * The cache receiver posts its delayed status reset on this handler.
	 */
	final Handler handler = new Handler();
	SeekBar seekBar;
	TextView timeCurrentView;
	private TextView timeTotalView;
	private TextView statusView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsLayout;
	/**
	 * -1 means the section index has not been looked up; onCreate resolves it once.
	 */
	int titleId = -1;
	/**
	 * -1 means no track is loaded. loadTrack sets it only when the playlist has an item at the
	 * index, and onSaveInstanceState writes it under "Track".
	 */
	int trackIndex = -1;
	private boolean shareEnabled = false;
	boolean audioBound;
	/**
	 * audioBinding marks a bind request as sent, so onStart does not bind again before the
	 * connection is made. Both flags are cleared in onStop.
	 */
	boolean audioBinding;
	private PlayClickListener2 playClickListener = new PlayClickListener2(this);
	private PauseClickListener2 pauseClickListener = new PauseClickListener2(this);
	AudioService audioService;
	Playlist playlist;
	private ServiceConnection audioConnection = new AudioServiceConnection2(this);
	private Podcast12521_Episode$AudioServiceReceiver audioServiceReceiver;
	/**
	 * Replaced in onStart by the stored preference, and passed to startPlayback by the context
	 * menu's play item.
	 */
	PlayMode playbackMode = PlayMode.STREAM;
	private RepeatingTask bufferingIndicator = new RepeatingTask(new BufferingBlink(this));
	private ImageView backgroundImage;
	ProgressBar downloadProgress;
	AudioCacheService cacheService;
	boolean cacheBound;
	/**
	 * Same pattern as audioBound/audioBinding, for the cache service.
	 */
	boolean cacheBinding;
	private ServiceConnection cacheConnection = new AudioCacheServiceConnection2(this);
	private Podcast12521_Episode$FileDownloaderReceiver fileDownloaderReceiver;
	private Podcast12521_Episode$AudioCacheServiceReceiver cacheReceiver;
	private MenuItem gotoTrackItem;
	private static boolean downloadEnabled = true;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	boolean cacheFlag;
	
	/**
	 * Fills every view from the playlist item at index. It does nothing without a playlist or an
	 * item at that index, and in that case trackIndex keeps its old value. The order matters: the
	 * seek max is set before the saved position is restored, and the cache and play states are
	 * read from the services only when they are bound.
	 */
	private void loadTrack(int index) {
		if (playlist != null) {
			AudioItem item = playlist.getItem(index);
			
			if (item != null) {
				String title;
				String description;
				String date;
				String artist;
				
				this.trackIndex = index;
				title = item.getTitle();
				description = item.getDescription();
				// A date that parses is shown relative to now, to the minute. A date that does not
				// parse is shown as given. No date gives "", which hides the date view below.
				if ((item.getDate() != null) && item.getDate().length() > 0) {
					Date itemDate = DateParser.parse(item.getDate());
					Date now = new Date();
					if (itemDate != null) {
						date = DateUtils.getRelativeTimeSpanString(itemDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					} else {
						date = item.getDate();
					}
				} else {
					date = "";
				}
				{
					TextView view;
					
					view = (TextView)findViewById(R.id.title_text);
					if (view != null) {
						view.setText(title);
					}
				}
				{
					TextView view;
					
					view = (TextView)findViewById(R.id.track_text);
					if ((this.trackIndex != -1) && (playlist != null)) {
						String trackText;
						
						// The index is shown 1-based. For example, trackIndex 0 in a 12-item
						// playlist passes 1 and 12 to x_of_y.
						trackText = getString(R.string.x_of_y, Integer.valueOf(this.trackIndex + 1), Integer.valueOf(playlist.size()));
						if (view != null) {
							view.setText(trackText);
							view.setVisibility(View.VISIBLE);
						}
					} else {
						if (view != null) {
							view.setVisibility(View.GONE);
						}
					}
				}
				{
					TextView view;
					
					view = (TextView)findViewById(R.id.date_text);
					if ((date != null) && (date.length() > 0)) {
						if (view != null) {
							view.setText(date);
							view.setVisibility(View.VISIBLE);
						}
					} else {
						if (view != null) {
							view.setVisibility(View.GONE);
						}
					}
				}
				{
					TextView view;
					
					view = (TextView)findViewById(R.id.description_text);
					if (view != null) {
						if (description != null) {
							view.setText(description);
						} else {
							view.setText(getString(R.string.no_description));
						}
					}
				}
				{
					TextView heading;
					View line;
					TextView artistView;
					
					heading = (TextView)findViewById(R.id.artist_heading);
					line = findViewById(R.id.artist_line);
					artistView = (TextView)findViewById(R.id.artist_text);
					artist = "";
					if (artist.length() > 0) {
						if (heading != null) {
								heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (artistView != null) {
							artistView.setText(artist);
							artistView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
								heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (artistView != null) {
							artistView.setVisibility(View.GONE);
						}
					}
				}
				{
					refreshStatus(item.getUri());
				}
				{
					String uri;
					
					uri = item.getUri();
					// Item durations are in seconds and seek positions are in milliseconds. For
					// example, 90 s gives a max of 90000. A duration of 0 or less leaves the old
					// total and max in place.
					if (item.getDuration() > 0) {
						setTimeTotal(TimeFormatter.formatSeconds(item.getDuration()));
						if (getSeekBar() != null) {
							seekBar.setMax(item.getDuration() * 1000);
						}
					}
					// Runs after the max is set, so a saved millisecond position fits within the
					// bar.
					restoreSavedPosition(uri);
					updateGotoItem();
					updateMenuItems();
				}
				{
					// Same state-to-view mapping as applyPlaybackState, applied when the screen
					// loads instead of on a broadcast.
					if (audioService != null) {
						boolean playing;
						PlaybackState state;
						CacheState cacheState;
						
						playing = audioService.isPlaying();
						updatePlayPauseButtons(playing);
						state = audioService.getState();
						if (state == PlaybackState.Playing) {
							updateSeekProgress();
							hideBuffering();
							cacheState = resolveStatus(getCurrentUri(), CacheState.PLAYING);
							showStatus(cacheState);
						} else if (state == PlaybackState.Paused) {
							// A paused state runs the buffering indicator and labels the status
							// PAUSED.
							showBuffering();
							showStatus(CacheState.PAUSED);
						} else if (state == PlaybackState.Stopped) {
							resetProgress();
							hideBuffering();
							cacheState = resolveStatus(getCurrentUri(), CacheState.STOPPED);
							showStatus(cacheState);
						} else if (state == PlaybackState.Preparing) {
							hideBuffering();
							if (playlist != null) {
								AudioItem audioItem;
								
								audioItem = playlist.getItem(this.trackIndex);
								if ((audioItem != null) && audioItem.isRemote()) {
									// "Buffering" appears only for a remote item with no cached
									// copy; when there is a cached copy, nothing is shown.
									if ((cacheService == null) || ( ! cacheService.isLoaded(audioItem.getUri()))) {
										setStatusText(getString(R.string.buffering));
									}
								}
							}
						}
					}
				}
			}
		}
	}
	
	final SeekBar getSeekBar() {
		// Looked up once and cached. onStop clears it, so the next call finds the view again.
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		return seekBar;
	}
	
	private void showStatus(CacheState state) {
		if (statusView == null) {
			statusView = (TextView)findViewById(R.id.status_text);
		}
		if (statusView != null) {
			// STOPPED and READY are shown as blank text; every other state shows its label.
			if ((state == CacheState.STOPPED) || (state == CacheState.READY)) {
				statusView.setText("");
			} else {
				statusView.setText(state.getLabel(this));
			}
		}
	}
	
	/**
	 * Plays or downloads the track at trackIndex, depending on the item kind, its cache state and
	 * defaultMode. Nothing happens without a playlist or a valid index.
	 */
	private void startPlayback(PlayMode defaultMode) {
		if (playlist != null) {
			if (playlist.isValidIndex(trackIndex)) {
				{
					if (audioService != null) {
						// The playlist is handed to the service before any PLAY intent, so
						// TRACK_INDEX refers to this playlist.
						audioService.setPlaylist(playlist);
						audioService.refresh();
						audioService.setActive(true);
					}
				}
				{
					AudioItem audioItem;
					
					audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						// Local and asset items are played directly, starting from the seek bar's
						// position, which is also stored as the track's saved position.
						if (audioItem.isLocal() || audioItem.isAsset()) {
							{
								Intent intent;
								int lastPosition;
								
								intent = new Intent("com.stream.alquran.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
								intent.putExtra("com.stream.alquran.extra.TRACK_INDEX", trackIndex);
								intent.putExtra("com.stream.alquran.extra.PLAYER_TYPE", 2);
								lastPosition = getSeekPosition();
								intent.putExtra("com.stream.alquran.extra.SEEK_TO", lastPosition);
								if (cacheService != null) {
									cacheService.putInt(audioItem.getUri(), lastPosition);
								}
								showStatus(CacheState.PLAYING);
								startPlaybackService(intent);
							}
						} else if (audioItem.isUnavailable()) {
							// Do nothing
						} else if (audioItem.isRemote()) {
							if (cacheService != null) {
								// A remote item with a cached copy plays through the same PLAY
								// intent. The status reads STREAMING only if the service is
								// already streaming this file.
								if (cacheService.isLoaded(audioItem.getUri())) {
									Intent intent;
									int lastPosition;
									
									intent = new Intent("com.stream.alquran.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
									intent.putExtra("com.stream.alquran.extra.TRACK_INDEX", trackIndex);
									intent.putExtra("com.stream.alquran.extra.PLAYER_TYPE", 2);
									lastPosition = getSeekPosition();
									intent.putExtra("com.stream.alquran.extra.SEEK_TO", lastPosition);
									cacheService.putInt(audioItem.getUri(), lastPosition);
									if ((audioService != null) && isCurrentFile(audioService.getCurrentItem().getUri()) && audioService.isStreaming()) {
										showStatus(CacheState.STREAMING);
									} else {
										showStatus(CacheState.PLAYING);
									}
									startPlaybackService(intent);
								} else {
									// Not cached and in STREAM mode: the item is streamed from the
									// seek position. The status reads PLAYING only if the service
									// is already playing a local file for this track.
									if (defaultMode == PlayMode.STREAM) {
										Intent intent;
										int lastPosition;
										
										intent = new Intent("com.stream.alquran.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
										intent.putExtra("com.stream.alquran.extra.TRACK_INDEX", trackIndex);
										intent.putExtra("com.stream.alquran.extra.PLAYER_TYPE", 2);
										lastPosition = getSeekPosition();
										intent.putExtra("com.stream.alquran.extra.SEEK_TO", lastPosition);
										cacheService.putInt(audioItem.getUri(), lastPosition);
										if ((audioService != null) && isCurrentFile(audioService.getCurrentItem().getUri()) && audioService.isPlayingLocalFile()) {
											showStatus(CacheState.PLAYING);
										} else {
											showStatus(CacheState.STREAMING);
										}
										startPlaybackService(intent);
									} else {
										// In any other mode the track is queued for download,
										// provided canDownload allows it, the URI is non-empty and
										// external storage is available. A third argument of true
										// matches the context menu's download-and-play item.
										if (canDownload(audioItem.getUri())) {
											String uri;
											
											uri = audioItem.getUri();
											if ((uri != null) && (uri.length() > 0)) {
												if (StorageChecker.isExternalStorageAvailable()) {
													cacheService.putInt(audioItem.getUri(), getSeekPosition());
													if ( ! cacheService.download(uri, false, true)) {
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
								// A remote item cannot be played or downloaded here without a
								// bound cache service.
								Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
							}
						}
					}
				}
			}
		}
	}
	
	private int getSeekPosition() {
		// The seek bar's progress in milliseconds, or 0 when the bar is not found.
		return (getSeekBar() != null) ? seekBar.getProgress() : 0;
	}
	
	private void startPlaybackService(Intent intent) {
		// startService keeps the service running past unbinding. A bind is requested only when not
		// yet bound; when already bound, the seek views are refreshed at once.
		startService(intent);
		if ( ! audioBound) {
			audioBinding = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			updateSeekProgress();
		}
	}
	
	private void updatePlayPauseButtons(boolean playing) {
		// Exactly one of the play and pause buttons is visible. A tap on the buttons layout pauses
		// while playing and plays otherwise.
		if (playButton == null) {
			playButton = (ImageButton)this.findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}
		if (buttonsLayout == null) {
			buttonsLayout = this.findViewById(R.id.buttons);
		}
		{
			if (buttonsLayout != null) {
				if (playing) {
					buttonsLayout.setOnClickListener(pauseClickListener);
				} else {
					buttonsLayout.setOnClickListener(playClickListener);
				}
			}
			if (playButton != null) {
				playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
			}
			if (pauseButton != null) {
				pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
			}
		}
	}
	
	/**
	 * False when no cache service is bound. Otherwise true for every state except QUEUED,
	 * DOWNLOADING, DOWNLOADED and PLAYING; for example, NONE, CANCELLED or ERROR allow a new
	 * download.
	 */
	private boolean canDownload(String uri) {
		CacheState state;
		boolean canDownload;
		
		canDownload = false;
		if (cacheService != null) {
			state = cacheService.loadItem(uri);
			if ( 
					( state != CacheState.QUEUED )
					&&
					( state != CacheState.DOWNLOADING )
					&&
					( state != CacheState.DOWNLOADED )
					&&
					( state != CacheState.PLAYING )
				)
			{
				canDownload = true;
			}
		}
		return canDownload;
	}
	
	/**
	 * True when the service holds this playlist, whatever track it is on.
	 */
	private boolean isServicePlayingPlaylist() {
		boolean playing;
		
		playing = false;
		if ((audioService != null) && (playlist != null)) {
			if (playlist.isSamePlaylist(audioService.getPlaylist())) {
				playing = true;
			}
		}
		return playing;
	}
	
	/**
	 * False without a cache service, so the cancel item is not offered then.
	 */
	private boolean isQueuedOrDownloading(String uri) {
		boolean queued;
		
		queued = false;
		if (cacheService != null) {
			CacheState state;
			
			state = cacheService.loadItem(uri);
			if ( (state == CacheState.QUEUED) || (state == CacheState.DOWNLOADING) ) {
				queued = true;
			}
		}
		return queued;
	}
	
	/**
	 * Stricter than isServicePlayingPlaylist: the service must also be on the track this screen
	 * shows.
	 */
	private boolean isPlayingCurrentTrack() {
		boolean playing;
		
		playing = false;
		if ((audioService != null) && (playlist != null)) {
			if (playlist.isSamePlaylist(audioService.getPlaylist())) {
				if (audioService.getTrackIndex() == trackIndex) {
					playing = true;
				}
			}
		}
		return playing;
	}
	
	/**
	 * A null or empty file is never current, even though getCurrentUri returns "" when no track is
	 * loaded.
	 */
	final boolean isCurrentFile(String file) {
		boolean isCurrent;
		
		isCurrent = false;
		if ((file != null) && (file.length() > 0)) {
			if (file.equals(this.getCurrentUri())) {
				isCurrent = true;
			}
		}
		return isCurrent;
	}
	
	final void pausePlayback() {
		// Only a service on this playlist and this track is paused; for any other track the call
		// does nothing.
		boolean pausable = false;
		if (audioService != null) {
			if (playlist != null) {
				if (playlist.isSamePlaylist(audioService.getPlaylist())) {
					if (audioService.getTrackIndex() == trackIndex) {
						pausable = true;
					}
				}
			}
		}
		
		if (pausable) {
			if (cacheService != null) {
				// The PAUSED state is recorded in the cache before the PAUSE intent is sent.
				cacheService.setItem(getCurrentUri(), CacheState.PAUSED);
			}
			startService(new Intent("com.stream.alquran.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
		}
	}
	
	final void setStatusText(String text) {
		if (statusView == null) {
			statusView = (TextView)findViewById(R.id.status_text);
		}
		if (statusView != null) {
			statusView.setText(text);
		}
	}
	
	/**
	 * Uses the cache's state for uri, but falls back to defaultState when the cache is unbound or
	 * holds NONE. For example, NONE with default PLAYING returns PLAYING.
	 */
	final CacheState resolveStatus(String uri, CacheState defaultState) {
		CacheState status;
		
		status = CacheState.NONE;
		if (cacheService != null) {
			status = cacheService.loadItem(uri);
		}
		if (status == CacheState.NONE) {
			status = defaultState;
		}
		return status;
	}
	
	/**
	 * Leaves the status text unchanged when no cache service is bound.
	 */
	final void refreshStatus(String uri) {
		CacheState status;
		
		if (cacheService != null) {
			status = cacheService.loadItem(uri);
			showStatus(status);
		}
	}
	
	/**
	 * Returns "" when there is no playlist or no item at trackIndex; callers compare against it,
	 * so they check for empty input.
	 */
	final String getCurrentUri() {
		String currentUri;
		
		currentUri = "";
		if (playlist != null) {
			AudioItem audioItem;
			
			audioItem = playlist.getItem(trackIndex);
			if (audioItem != null) {
				currentUri = audioItem.getUri();
			}
		}
		return currentUri;
	}
	
	/**
	 * A stored position of 0 or less resets the seek bar, unless the service holds this track.
	 */
	final void restoreSavedPosition(String uri) {
		if (cacheService != null) {
			int position;
			
			position = cacheService.getInt(uri);
			if (position > 0) {
				if (getSeekBar() != null) {
					seekBar.setProgress(position);
					setTimeCurrent(TimeFormatter.formatMillis(position));
				}
			} else if ( ! isPlayingCurrentTrack()) {
				resetProgress();
			}
		}
	}
	
	/**
	 * The "go to current track" item is hidden when there is no service or track, when the service
	 * has another playlist, or when the playlist's current index is already this track. The menu
	 * is rebuilt only when visibility changes.
	 */
	final void updateGotoItem() {
		if (gotoTrackItem != null) {
			boolean oldState;
			boolean newState;
			
			oldState = gotoTrackItem.isVisible();
			newState = true;
			if (
				(audioService == null) ||
				(trackIndex == -1) ||
				(isServicePlayingPlaylist() == false) ||
				((playlist != null) && (playlist.getCurrentIndex() == trackIndex))
			) {
				newState = false;
			}
			if (oldState != newState) {
				gotoTrackItem.setVisible(newState);
				invalidateOptionsMenu();
			}
		}
	}
	
	private void setTimeTotal(String time) {
		if (timeTotalView == null) {
			timeTotalView = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotalView != null) {
			timeTotalView.setText(time);
		}
	}
	
	/**
	 * Recomputes the download, cancel and delete items. The menu is rebuilt only when one of them
	 * changes, because progress broadcasts call this for every chunk. Without a cache service or
	 * playlist, all three items are hidden.
	 */
	final void updateMenuItems() {
		boolean invalidate;
		
		invalidate = false;
		if ((cacheService != null) && (playlist != null)) {
			String uri;
			AudioItem audioItem;
			boolean downloadable;
			
			downloadable = false;
			uri = getCurrentUri();
			audioItem = playlist.getItem(trackIndex);
			// "Downloadable" means a remote item with no cached copy; local items never show the
			// download or cancel items.
			if (
				(audioItem != null) &&
				(audioItem.isRemote()) &&
				( ! cacheService.isLoaded(uri))
			) {
				downloadable = true;
			}
			if (downloadItem != null) {
				boolean oldState;
				boolean newState;
				
				oldState = downloadItem.isVisible();
				newState = false;
				if (downloadable && canDownload(uri)) {
					newState = true;
				}
				if (oldState != newState) {
					invalidate = true;
					downloadItem.setVisible(newState);
				}
			}
			if (cancelDownloadItem != null) {
				boolean oldState;
				boolean newState;
				
				oldState = cancelDownloadItem.isVisible();
				newState = false;
				// Here the cancel item shows only while DOWNLOADING.
				if (downloadable && (cacheService != null) && (cacheService.loadItem(uri) == CacheState.DOWNLOADING)) {
					newState = true;
				}
				if (oldState != newState) {
					invalidate = true;
					cancelDownloadItem.setVisible(newState);
				}
			}
			if (deleteItem != null) {
				boolean oldState;
				boolean newState;
				
				oldState = deleteItem.isVisible();
				newState = false;
				if (cacheService.isLoaded(getCurrentUri())) {
					newState = true;
				}
				if (oldState != newState) {
					invalidate = true;
					deleteItem.setVisible(newState);
				}
			}
		} else {
			if ((downloadItem != null) && (downloadItem.isVisible())) {
				invalidate = true;
				downloadItem.setVisible(false);
			}
			if ((cancelDownloadItem != null) && (cancelDownloadItem.isVisible())) {
				invalidate = true;
				cancelDownloadItem.setVisible(false);
			}
			if ((deleteItem != null) && (deleteItem.isVisible())) {
				invalidate = true;
				deleteItem.setVisible(false);
			}
		}
		if (invalidate) {
			this.invalidateOptionsMenu();
		}
	}
	
	final void setTimeCurrent(String time) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(time);
		}
	}
	
	final void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			// Seek position 0, with the time text reset to match.
			seekBar.setProgress(0);
		}
		setTimeCurrent("0:00");
	}
	
	/**
	 * Looks the seek bar up every time. When the service is prepared and on this track, the bar
	 * follows the service's duration and position. Otherwise it shows the position saved in the
	 * cache. Nothing happens without a seek bar or an audio service.
	 */
	final void updateSeekProgress() {
		boolean isCurrentPlaying;
		
		isCurrentPlaying = false;
		
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if ((seekBar != null) && (audioService != null)) {
			if ((playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()))) {
				if (audioService.getTrackIndex() == trackIndex) {
					isCurrentPlaying = true;
				}
			}
			if ((audioService.isPrepared()) && (isCurrentPlaying)) {
				int position;
				int duration;
				
				seekBar.setMax(audioService.getDuration());
				position = audioService.getPosition();
				if (position > 0) {
					seekBar.setProgress(position);
					setTimeCurrent(TimeFormatter.formatMillis(position));
				} else {
					seekBar.setProgress(0);
					setTimeCurrent("0:00");
				}
				duration = audioService.getDuration();
				if (duration > 0) {
					setTimeTotal(TimeFormatter.formatMillis(duration));
				} else {
					setTimeTotal("0:00");
				}
				if (audioService.isPlaying()) {
					// While playing, positionUpdater is posted again 1000 ms later; onDestroy
					// removes these pending posts.
					seekBar.postDelayed(positionUpdater, 1000);
				}
				
			} else {
				AudioItem item;
				
				item = null;
				
				if (playlist != null) {
					item = playlist.getItem(trackIndex);
				}
				if ((cacheService != null) && (item != null)) {
					int position;
					
					position = cacheService.getInt(item.getUri());
					if (position > 0) {
						seekBar.setProgress(position);
						setTimeCurrent(TimeFormatter.formatMillis(position));
					} else {
						seekBar.setProgress(0);
						setTimeCurrent("0:00");
					}
				} else {
					// Without a cache or an item, only the bar is zeroed; the time text is left as
					// it was.
					seekBar.setProgress(0);
				}
			}
			
			seekBar.setOnSeekBarChangeListener(new SeekBarChangeListener(this));
			// The pause button appears only when the service is playing this very track.
			updatePlayPauseButtons((audioService.isPlaying() && isCurrentPlaying));
		}
	}
	
	Runnable positionUpdater = new PositionUpdater2(this);
	
	final void showBuffering() {
		if (bufferingIndicator != null) {
			bufferingIndicator.start();
		}
	}
	
	final void hideBuffering() {
		// Does nothing until timeCurrentView has been looked up. Afterwards the indicator is
		// stopped and the current time view is made visible.
		if ((bufferingIndicator != null) && (timeCurrentView != null)) {
			bufferingIndicator.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}
	
	// Entry points for the receivers and listeners that live in their own classes.
	static void selectTrack(Podcast12521_Episode episode, int index) {
		episode.loadTrack(index);
	}
	
	static void launchPlayback(Podcast12521_Episode episode, Intent intent) {
		episode.startPlaybackService(intent);
	}
	
	/**
	 * Maps a playback state to the buttons, seek bar, buffering indicator and status text, the
	 * same way loadTrack does for the state it reads when the track loads.
	 */
	static void applyPlaybackState(Podcast12521_Episode episode, PlaybackState state) {
		episode.updatePlayPauseButtons(state == PlaybackState.Playing);
		if (state == PlaybackState.Playing) {
			episode.updateSeekProgress();
			episode.hideBuffering();
			episode.showStatus(episode.resolveStatus(episode.getCurrentUri(), CacheState.PLAYING));
		} else if (state == PlaybackState.Paused) {
			episode.showBuffering();
			episode.showStatus(CacheState.PAUSED);
		} else if (state == PlaybackState.Stopped) {
			episode.resetProgress();
			episode.hideBuffering();
			episode.showStatus(episode.resolveStatus(episode.getCurrentUri(), CacheState.STOPPED));
		} else if (state == PlaybackState.Preparing) {
			episode.hideBuffering();
			if (episode.playlist != null) {
				AudioItem audioItem;
				
				audioItem = episode.playlist.getItem(episode.trackIndex);
				if ((audioItem != null) && audioItem.isRemote()) {
					if ((episode.cacheService == null) || ( ! episode.cacheService.isLoaded(audioItem.getUri()))) {
						episode.setStatusText(episode.getString(R.string.buffering));
					}
				}
			}
		}
	}
	
	static void displayStatus(Podcast12521_Episode episode, CacheState state) {
		episode.showStatus(state);
	}
	
	static void beginPlayback(Podcast12521_Episode episode, PlayMode mode) {
		episode.startPlayback(mode);
	}
	
	static void showPlayButton(Podcast12521_Episode episode) {
		episode.updatePlayPauseButtons(false);
	}
	
	public void onBackPressed() {
		// The hooks run before finish.
		ActivityHooks.onBackPressed(this);
		finish();
	}

	/**
	 * The ids 11 to 19 are those added in onCreateContextMenu. Download (11, 12) and delete (19)
	 * fall back to service intents carrying the URI when no cache service is bound; cancel (13)
	 * does nothing then.
	 */
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
		case 11:
			if (cacheService != null) {
				// The download-and-play item passes true where the plain download item (12) passes
				// false.
				cacheService.download(getCurrentUri(), false, true);
			} else {
				Intent intent;
				
				intent = new Intent("com.stream.alquran.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.stream.alquran.extra.FROM_URI", getCurrentUri());
				intent.putExtra("com.stream.alquran.extra.AUTOPLAY", true);
				startService(intent);
			}
			result = true;
			break;
		case 12:
			if (cacheService != null) {
				cacheService.download(getCurrentUri(), false, false);
			} else {
				Intent intent;
				
				intent = new Intent("com.stream.alquran.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.stream.alquran.extra.FROM_URI", getCurrentUri());
				intent.putExtra("com.stream.alquran.extra.AUTOPLAY", false);
				startService(intent);
			}
			result = true;
			break;
		case 13:
			if (cacheService != null) {
				cacheService.cancelDownload(getCurrentUri());
			}
			result = true;
			break;
		case 14:
			startPlayback(PlayMode.STREAM);
			result = true;
			break;
		case 15:
			startPlayback(playbackMode);
			result = true;
			break;
		case 16:
			if (isPlayingCurrentTrack()) {
				pausePlayback();
			}
			result = true;
			break;
		case 17:
			if (isServicePlayingPlaylist()) {
				startService(new Intent("com.stream.alquran.audio.action.STOP", null, getApplicationContext(), AudioService.class));
			}
			result = true;
			break;
		case 18:
			
			// Rewind seeks the service to 0 and zeroes the saved position of the playlist's
			// current item. The seek bar is reset only when that item is the track shown.
			if (isServicePlayingPlaylist()) {
				audioService.seekTo(0);
				if (cacheService != null) {
					if (playlist != null) {
						AudioItem audioItem;
						
						audioItem = playlist.getCurrentItem();
						if (audioItem != null) {
							cacheService.putInt(audioItem.getUri(), 0);
						}
					}
				}
				if (getSeekBar() != null) {
					if (isPlayingCurrentTrack()) {
						seekBar.setProgress(0);
						setTimeCurrent("0:00");
					}
				}
			}
			
			result = true;
			break;
		case 19:
			if (cacheService != null) {
				cacheService.deleteFile(getCurrentUri());
			} else {
				Intent intent;
				
				intent = new Intent("com.stream.alquran.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.stream.alquran.extra.FROM_URI", getCurrentUri());
				startService(intent);
			}
			result = true;
			break;
		default:
			result = super.onContextItemSelected(item);
		}
		
		return result;
	}
	
	private static void addMenuItem(ContextMenu menu, int menuItem, int stringId) {
		// Skips an id that is already in the menu, so an item is not added twice.
		if (menu.findItem(menuItem) == null) {
			menu.add(Menu.NONE, menuItem, 0, stringId);
		}
	}
	
	public void onCreate(Bundle savedInstanceState) {
		int pixelColor;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.podcast_episode_podcast12521);
		
		{
			TextView view;
			
			view = (TextView)findViewById(R.id.status_text);
			if (view != null) {
				try {
					// If the colour string fails to parse, the IllegalArgumentException is ignored
					// and the default text colour stays.
					pixelColor = ColorParser.parseColor("#bebebe");
					view.setTextColor(pixelColor);
				} catch (IllegalArgumentException iae) {
					// Do nothing.
				}
			}
		}
		if (playButton == null) {
			playButton = (ImageButton)this.findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		if (buttonsLayout == null) {
			buttonsLayout = this.findViewById(R.id.buttons);
		}
		if (buttonsLayout != null) {
			registerForContextMenu(buttonsLayout);
		}
		// The title comes from the section index when one is found (0 or more), and otherwise from
		// the app name.
		if (titleId == -1) {
			titleId = ActionBarHelper.getSectionIndex(this, "com.stream.alquran.Podcast12521");
		}
		{
			ActionBar actionBar;
			
			actionBar = this.getSupportActionBar();
			if (actionBar != null) {
				ActionBarHelper.setupActionBar(actionBar, true, actionBarHelper.shouldUseHomeAsUp(this, "list"));
				if (titleId >= 0) {
					ActionBarHelper.setTitle(actionBar, ActionBarHelper.getTitle(this, titleId));
				} else {
					ActionBarHelper.setTitle(actionBar, getString(R.string.app_name));
				}
			}
		}
		backgroundImage = (ImageView) this.findViewById(R.id.background_image);
		if (backgroundImage != null) {
			ImageLoader.loadImage(backgroundImage, this.getResources(), R.drawable.podcast12521_background_image);
		}
		{
			View view;
			
			view = this.findViewById(R.id.background_frosting);
			if (view != null) {
				view.setBackgroundColor(0x7f333333);
			}
		}
		if (savedInstanceState != null) {
			// The restored index is loaded by onStart once the playlist is fetched.
			this.trackIndex = savedInstanceState.getInt("Track");
			if ((playlist != null) && (trackIndex != -1)) {
				this.loadTrack(trackIndex);
			}
		}
		if (playlist != null ) {
			if (trackIndex == -1) {
				Intent intent;
				
				intent = getIntent();
				if (intent != null) {
					int index;
					
					index = intent.getIntExtra("TRACK_INDEX", -1);
					playlist = Podcast12521_PlaylistManager.getCurrentPlaylist();
					this.loadTrack(index);
				}
			}
		}
		ActivityHooks.onCreate(this);
		// Makes the volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}
	
	/**
	 * The menu is built only when the cache service and the playlist are both present. A remote
	 * item without a cached copy gets download, cancel, stream, pause and stop choices. Any other
	 * item gets play, pause and stop. Rewind and delete are added in both cases.
	 */
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu != null) {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
			if (cacheService != null) {
				if (playlist != null) {
					AudioItem audioItem;
					boolean downloadable;
					
					audioItem = playlist.getItem(trackIndex);
					downloadable = false;
					if (audioItem != null) {
						if (audioItem.isRemote()) {
							if ( ! cacheService.isLoaded(getCurrentUri())) {
								downloadable = true;
							}
						}
					}
					if (downloadable) {
						{
							if (downloadEnabled) {
								if (canDownload(getCurrentUri())) {
									addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
									addMenuItem(menu, 12, R.string.audio_context_menu_download);
								}
							}
							if (isQueuedOrDownloading(getCurrentUri())) {
								addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
							}
						}
						{
							String uri;
							CacheState cacheState;
							boolean allowStream;
							
							uri = getCurrentUri();
							cacheState = null;
							if (cacheService != null) {
								cacheState = cacheService.loadItem(uri);
							}
							allowStream = false;
							if (cacheState != null) {
								// Stream is offered unless the track is already streaming,
								// downloading, downloaded, playing or paused.
								if (
									(cacheState != CacheState.STREAMING) &&
									(cacheState != CacheState.DOWNLOADING) &&
									(cacheState != CacheState.DOWNLOADED) &&
									(cacheState != CacheState.PLAYING) &&
									(cacheState != CacheState.PAUSED)
								) {
									allowStream = true;
								}
							} else {
								allowStream = true;
							}
							if (allowStream) {
								addMenuItem(menu, 14, R.string.audio_context_menu_stream);
							}
							if (isPlayingCurrentTrack()) {
								if (audioService.isPlaying()) {
									addMenuItem(menu, 16, R.string.audio_context_menu_pause);
								}
							}
							if (isPlayingCurrentTrack()) {
								if (audioService.isPlaying() || audioService.isPaused()) {
									addMenuItem(menu, 17, R.string.audio_context_menu_stop);
								}
							}
						}
					} else {
						if (audioService != null) {
							final int AUDIO_CONTEXT_MENU_PAUSE = 16;
							final int AUDIO_CONTEXT_MENU_STOP = 17;
							
							// Play is offered unless the service is playing this very track.
							if ((isPlayingCurrentTrack()) && audioService.isPlaying()) {
							} else {
								addMenuItem(menu, 15, R.string.audio_context_menu_play);
							}
							if ((isPlayingCurrentTrack()) && audioService.isPlaying()) {
								addMenuItem(menu, AUDIO_CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
							}
							if (isPlayingCurrentTrack() && ( audioService.isPlaying() || audioService.isPaused() )) {
									addMenuItem(menu, AUDIO_CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
							}
						} else {
							if ((isPlayingCurrentTrack()) && audioService.isPlaying()) {
							} else {
								addMenuItem(menu, 15, R.string.audio_context_menu_play);
							}
						}
					}
					{
						if (seekBar != null) {
							// Rewind is offered only when the bar is past 0 ms.
							if (seekBar.getProgress() > 0) {
								addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
							}
						}
					}
					{
						if (cacheService.isLoaded(getCurrentUri())) {
							addMenuItem(menu, 19, R.string.audio_context_menu_delete);
						}
					}
				}
			}
		}
	}
	
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		// Dialog id 0 is the about dialog.
		case 0 :
			dialog = AboutDialog.createAboutDialog(this);
			break;
		default: dialog = super.onCreateDialog(id);
		}
		return dialog;
	}
	
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		
		{
			// These items are kept for updateGotoItem, updateMenuItems and onPrepareOptionsMenu,
			// which change their visibility later.
			gotoTrackItem = menu.findItem(R.id.goto_current_track);
			downloadItem = menu.findItem(R.id.download);
			cancelDownloadItem = menu.findItem(R.id.cancel_download);
			deleteItem = menu.findItem(R.id.delete);
		}
		// The share text is "title (artist, album, date) uri", with absent parts left out. For
		// example, artist "A" and album "B" with no date give "T (A, B) " followed by the URI.
		// Without a playlist, the activity title is shared instead.
		if (shareEnabled) {
			MenuItem item;
			
			item = menu.findItem(R.id.share);
			if (item != null) {
				ShareActionProvider shareActionProvider;
				
				shareActionProvider = (ShareActionProvider)item.getActionProvider();
				if (shareActionProvider != null) {
					shareActionProvider.setShareHistoryFileName("share_history.xml");
					{
						String content;
						String activityTitle;
						Intent shareIntent;
						
						content = "";
						activityTitle = getTitle().toString();
						if (playlist != null) {
							AudioItem audioItem;
							
							audioItem = playlist.getItem(trackIndex);
							if (audioItem != null) {
								String title;
								String partStart;
								String partEnd;
								String date;
								
								title = audioItem.getTitle();
								partStart = audioItem.getArtist();
								partEnd = audioItem.getAlbum();
								date = audioItem.getDate();
								
								boolean haveStart = (partStart != null) && (partStart.length() > 0);
								boolean haveEnd = (partEnd != null) && (partEnd.length() > 0);
								boolean haveDate = (date != null) && (date.length() > 0);
								if (haveStart || haveEnd || haveDate) {
									title += " (";
									if (haveStart) {
										title += partStart;
										if (haveEnd) {
											title += ", " + partEnd;
										}
										if (haveDate) {
											Date publishDate;
											
											// The date is added only if it parses, and is
											// formatted as an abbreviated date.
											publishDate = DateParser.parse(date);
											if (publishDate != null) {
												String formattedPublishDate;
												
												formattedPublishDate = DateUtils.formatDateTime(this, publishDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
												title += ", " + formattedPublishDate;
											}
										}
									} else if (haveEnd) {
										title += partEnd;
										if (haveDate) {
											Date publishDate;
											
											publishDate = DateParser.parse(date);
											if (publishDate != null) {
												String formattedPublishDate;
												
												formattedPublishDate = DateUtils.formatDateTime(this, publishDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
												title += ", " + formattedPublishDate;
											}
										}
									} else if (haveDate) {
										Date publishDate;
										
										publishDate = DateParser.parse(date);
										if (publishDate != null) {
											String formattedPublishDate;
											
											formattedPublishDate = DateUtils.formatDateTime(this, publishDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
											title += formattedPublishDate;
										}
									}
									title += ")";
								}
								content = title + " ";
								content += audioItem.getUri();
							}
						} else {
							content = activityTitle;
						}
						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, content));
						shareActionProvider.setShareIntent(shareIntent);
					}
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		ActionBarHelper.addCommonItems(inflater, menu, true);
		
		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Stops the buffering indicator, drops pending position updates and clears the background
	 * image so its drawable is no longer held.
	 */
	protected void onDestroy() {
		ActivityHooks.onDestroy(this);
		super.onDestroy();
		if (bufferingIndicator != null) {
			bufferingIndicator.stop();
		}
		if (getSeekBar() != null) {
			seekBar.removeCallbacks(positionUpdater);
		}
		{
			if (backgroundImage != null) {
				backgroundImage.setImageDrawable(null);
				backgroundImage.setBackgroundDrawable(null);
				backgroundImage = null;
			}
		}
	}
	
	protected void onNewIntent(Intent intent) {
		if (intent != null) {
			int index;
			
			setIntent(intent);
			{
				// The playlist is replaced only when the manager has one; an index of -1 leaves
				// the shown track unchanged.
				Playlist currentPlaylist = Podcast12521_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					playlist = currentPlaylist;
				}
			}
			index = intent.getIntExtra("TRACK_INDEX", -1);
			if (index != -1) {
				this.loadTrack(index);
			}
		}
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		
		// Every listed item counts as handled; the default case returns false only when neither
		// ActionBarHelper nor the superclass handles the item.
		result = true;
		switch (item.getItemId()) {
		
		case R.id.stop:
			if (isServicePlayingPlaylist()) {
				startService(new Intent("com.stream.alquran.audio.action.STOP", null, getApplicationContext(), AudioService.class));
			}
			break;
		case R.id.preferences:
			startActivity(new Intent(this, PodcastPreferences.class));
			break;
		case R.id.download:
			if (cacheService != null) {
				cacheService.download(getCurrentUri(), false, false);
			} else {
				Intent intent;
				
				intent = new Intent("com.stream.alquran.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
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
		case R.id.goto_current_track:
			
			if (playlist != null) {
				int index;
				
				// Jumps to the playlist's current track; -1 means there is none, and a toast says
				// so.
				index = playlist.getCurrentIndex();
				if (index != -1) {
					loadTrack(index);
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			
			break;
		case R.id.rewind:
			
			if (isServicePlayingPlaylist()) {
				audioService.seekTo(0);
				if (cacheService != null) {
					if (playlist != null) {
						AudioItem audioItem;
						
						audioItem = playlist.getCurrentItem();
						if (audioItem != null) {
							cacheService.putInt(audioItem.getUri(), 0);
						}
					}
				}
				if (getSeekBar() != null) {
					if (isPlayingCurrentTrack()) {
						seekBar.setProgress(0);
						setTimeCurrent("0:00");
					}
				}
			}
			break;
		case R.id.delete:
			if (cacheService != null) {
				cacheService.deleteFile(getCurrentUri());
			} else {
				Intent intent;
				
				intent = new Intent("com.stream.alquran.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.stream.alquran.extra.FROM_URI", getCurrentUri());
				startService(intent);
			}
			break;
		default:
			if (ActionBarHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item)) {
			} else {
				result = false;
			}
		}
		return result;
	}
	
	protected void onPause() {
		ActivityHooks.onPause(this);
		super.onPause();
	}
	
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
	}
	
	public boolean onPrepareOptionsMenu(Menu menu) {
		{
			if (gotoTrackItem != null) {
				if ((playlist != null) && (audioService != null)) {
					// The item is visible only when the service holds this playlist, the playlist
					// has a current index, and that index is not the shown track.
					gotoTrackItem.setVisible(playlist.isSamePlaylist(audioService.getPlaylist()) && (playlist.getCurrentIndex() != -1) && (playlist.getCurrentIndex() != trackIndex));
				} else {
					gotoTrackItem.setVisible(false);
				}
			}
			
			// The download items show only when downloads are enabled, a cache service and
			// playlist exist, and the shown item qualifies.
			if (downloadEnabled) {
				if (cacheService != null) {
					if (playlist != null) {
						AudioItem audioItem;
						boolean downloadable;
						
						downloadable = false;
						audioItem = playlist.getItem(trackIndex);
						if (
							(audioItem != null) &&
							(audioItem.isRemote()) &&
							( ! cacheService.isLoaded(getCurrentUri()))
						) {
							downloadable = true;
						}
						if (downloadItem != null) {
							downloadItem.setVisible(downloadable && canDownload(getCurrentUri()));
						}
						if (cancelDownloadItem != null) {
							// Cancel shows for QUEUED as well as DOWNLOADING here.
							cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(getCurrentUri()));
						}
						if (deleteItem != null) {
							deleteItem.setVisible(cacheService.isLoaded(getCurrentUri()));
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
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	protected void onResume() {
		super.onResume();
		ActivityHooks.onResume(this);
	}
	
	public Object onRetainNonConfigurationInstance() {
		return super.onRetainNonConfigurationInstance();
	}
	
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		{
			// onCreate reads this key back, and onStart then reloads the track.
			outState.putInt("Track", this.trackIndex);
		}
	}
	
	/**
	 * The order of steps: fetch the playlist, load the track, read the play mode, bind both
	 * services, register the three receivers, and finally refresh the seek views.
	 */
	protected void onStart() {
		super.onStart();
		{
			Intent intent;
			
			ActivityHooks.onStart(this);
			if (playlist == null) {
				playlist = Podcast12521_PlaylistManager.getCurrentPlaylist();
				playlist = Podcast12521_PlaylistManager.getCurrentPlaylist();
			}
			if (playlist != null) {
				// A track index already set (restored or from earlier) wins over the intent's
				// TRACK_INDEX extra.
				if (trackIndex != -1) {
					loadTrack(trackIndex);
				} else {
					intent = getIntent();
					if (intent != null) {
						int index;
						
						index = intent.getIntExtra("TRACK_INDEX", -1);
						if (index != -1) {
							loadTrack(index);
						}
					}
				}
			}
			playbackMode = PodcastPreferences.getPlayMode(this);
			{
				// The binding flag stops a second bind when onStart runs again before the
				// connection is made.
				if ( ! audioBound) {
					if ( ! audioBinding) {
						audioBinding = true;
						intent = new Intent("com.stream.alquran.audio.action.START", null, getApplicationContext(), AudioService.class);
						intent.putExtra("com.stream.alquran.extra.PLAYER_TYPE", 2);
						bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
					}
				}
			}
			{
				if ( ! cacheBound) {
					if ( ! cacheBinding) {
						cacheBinding = true;
						bindService(new Intent("com.stream.alquran.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
					}
				}
			}
			// Receivers are created only when null; onStop unregisters them and sets them back to
			// null, so each start registers a fresh set.
			if (audioServiceReceiver == null) {
				IntentFilter filter;
				
				filter = new IntentFilter("com.stream.alquran.broadcast.STATE_CHANGED");
				filter.addAction("com.stream.alquran.broadcast.NOW_PLAYING_TEXT_CHANGED");
				filter.addAction("com.stream.alquran.broadcast.POSITION_CHANGED");
				filter.addAction("com.stream.alquran.broadcast.TRACK_CHANGED");
				filter.addAction("com.stream.alquran.broadcast.ERROR");
				filter.addCategory(Intent.CATEGORY_DEFAULT);
				audioServiceReceiver = new Podcast12521_Episode$AudioServiceReceiver(this);
				if (audioServiceReceiver != null) {
					registerReceiver(audioServiceReceiver, filter);
				}
			}
			if (fileDownloaderReceiver == null) {
				IntentFilter filter;
				
				filter = new IntentFilter("com.stream.alquran.FileDownloader.broadcast.DOWNLOADED");
				filter.addAction("com.stream.alquran.FileDownloader.broadcast.PROGRESS");
				filter.addAction("com.stream.alquran.FileDownloader.broadcast.CANCELLED");
				filter.addAction("com.stream.alquran.FileDownloader.broadcast.ERROR");
				filter.addCategory(Intent.CATEGORY_DEFAULT);
				fileDownloaderReceiver = new Podcast12521_Episode$FileDownloaderReceiver(this);
				if (fileDownloaderReceiver != null) {
					registerReceiver(fileDownloaderReceiver, filter);
				}
			}
			if (cacheReceiver == null) {
				IntentFilter filter;
				
				filter = new IntentFilter("com.stream.alquran.AudioCache.broadcast.DOWNLOADED");
				filter.addAction("com.stream.alquran.AudioCache.broadcast.STATUS_CHANGE");
				filter.addAction("com.stream.alquran.AudioCache.broadcast.ALREADY_IN_CACHE");
				filter.addAction("com.stream.alquran.AudioCache.broadcast.DELETED");
				filter.addAction("com.stream.alquran.AudioCache.broadcast.CANCELLED");
				filter.addAction("com.stream.alquran.AudioCache.broadcast.ERROR");
				filter.addAction("com.stream.alquran.AudioCache.broadcast.LOADED");
				filter.addAction("com.stream.alquran.AudioCache.broadcast.DOWNLOADING");
				filter.addCategory(Intent.CATEGORY_DEFAULT);
				cacheReceiver = new Podcast12521_Episode$AudioCacheServiceReceiver(this);
				if (cacheReceiver != null) {
					registerReceiver(cacheReceiver, filter);
				}
			}
			// With audioService still null, this call only looks up the seek bar.
			updateSeekProgress();
		}
	}
	
	protected void onStop() {
		super.onStop();
		if (cacheService != null) {
			// The cache is saved under the same name the cache receiver's LOADED branch matches.
			// Without a bound service, a SAVE_CACHE intent asks the service to do it.
			cacheService.saveCache("Podcast12521_cache.dat");
		} else {
			Intent intent;
			
			intent = new Intent("com.stream.alquran.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
			intent.putExtra("com.stream.alquran.extra.FILENAME", "Podcast12521_cache.dat");
			startService(intent);
		}
		if (audioBound) {
			unbindService(audioConnection);
			audioBound = false;
			audioBinding = false;
			// The service references are nulled so that later calls and late broadcasts see no
			// service.
			audioService = null;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBinding = false;
			cacheService = null;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (fileDownloaderReceiver != null) {
			unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		if (cacheReceiver != null) {
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		// Both views are dropped, so the next use looks them up again.
		statusView = null;
		seekBar = null;
		ActivityHooks.onStop(this);
	}
	
}
