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

public class Podcast12529_Episode extends SherlockActivity {

	private static HomeAsUpHelper themeHelper = new HomeAsUpHelper();
	
	int titleId = -1;
	
	private static boolean cacheEnabled = true;
	AudioCacheService audioCache;
	
	boolean playerReady; 

	private MenuItem gotoCurrentItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	
	private boolean shareEnabled = false;
	
	ProgressBar downloadProgress;
	SeekBar seekBar;
	TextView currentTimeText;
	private TextView totalTimeText;
	private TextView statusText;
	
	private ImageView backgroundImage;
	
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	
	// index of the shown track
	int currentTrack = -1;
	
	Playlist playlist;
	
	/**
	 * Gets the seek bar, if populated.
	 * @return The seek bar object, or {@code null} if it has not yet been loaded.
	 */
	final SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		
		return seekBar;
	}
	
	/**
	 * Decides how to resolve a state for a file based on the cache.
	 * @param uri The uri of the file in question.
	 * @param defaultState A value to use as a default, if the cache does not have an effective value.
	 * @return The state, based on the cache's effective value or the default value.
	 */
	final CacheState resolveStatus(String uri, CacheState defaultState) {
		CacheState cacheState = (audioCache != null) ? audioCache.loadItem(uri) : CacheState.NONE;
		return (cacheState == CacheState.NONE) ? defaultState : cacheState;
	}
	
	/**
	 * Activates the specified item in the play list and updates state to reflect the change.
	 * @param trackIndex The index of the item to show in the play list.
	 */
	void showTrack(int trackIndex) {
		// if there is a play list...
		if (playlist != null) {
			// confirm the index is within range
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				// update the current position
				currentTrack = trackIndex;

				// get the title and description for the episode
				String title = item.getTitle();
				String description = item.getDescription();
				
				// get the publish date for the episode
				String date = "";
				if (item.getDate() != null && item.getDate().length() > 0) {
					// initialize
					final long time = DateUtils.MINUTE_IN_MILLIS;
					final int flags = DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH;
					
					// parse the original date
					Date rssDate = DateParser.parse(item.getDate());
					
					// if it could be parsed...
					if (rssDate != null) {
						// show it relative to now
						Date currentDate = new Date();
						date = DateUtils.getRelativeTimeSpanString(rssDate.getTime(), currentDate.getTime(), time, flags).toString();
					} else {
						date = item.getDate();
					}
				}
				
				final TextView titleLabel = (TextView)findViewById(R.id.title_text);
				if (titleLabel != null) {
					titleLabel.setText(title);
				}
				
				final TextView trackText = (TextView)findViewById(R.id.track_text);
				if (currentTrack != -1 && playlist != null) {
					String trackTextValue = getString(R.string.x_of_y, currentTrack + 1, playlist.size());
					if (trackText != null) {
						trackText.setText(trackTextValue);
						trackText.setVisibility(View.VISIBLE);
					}
				} else if (trackText != null) {
					trackText.setVisibility(View.GONE);
				}
				
				final TextView dateText = (TextView)findViewById(R.id.date_text);
				if (date != null && date.length() > 0) {
					if (dateText != null) {
						dateText.setText(date);
						dateText.setVisibility(View.VISIBLE);
					}
				} else if (dateText != null) {
					dateText.setVisibility(View.GONE);
				}
				
				
				final TextView descriptionLabel = (TextView)findViewById(R.id.description_text);
				if (descriptionLabel != null) {
					if (description != null) {
						descriptionLabel.setText(description);
					} else {
						descriptionLabel.setText(getString(R.string.no_description));
					}
				}
				
				final TextView artistLineLabel = (TextView)findViewById(R.id.artist_heading);
				final View artistLineDivider = findViewById(R.id.artist_line);
				final TextView artistTextLabel = (TextView)findViewById(R.id.artist_text);
				final String artistText = "";
				if (artistText.length() > 0) {
					if (artistLineLabel != null) {
						artistLineLabel.setVisibility(View.VISIBLE);
					}
					
					if (artistLineDivider != null) {
						artistLineDivider.setVisibility(View.VISIBLE);
					}
					
					if (artistTextLabel != null) {
						artistTextLabel.setText("");
						artistTextLabel.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistLineLabel != null) {
						artistLineLabel.setVisibility(View.GONE);
					}
					
					if (artistLineDivider != null) {
						artistLineDivider.setVisibility(View.GONE);
					}
					
					if (artistTextLabel != null) {
						artistTextLabel.setVisibility(View.GONE);
					}
				}
				
				updateCacheStatus(item.getUri());


				
				if (item.getDuration() > 0) {
					String formattedDuration = TimeFormatter.formatSeconds(item.getDuration());
					setTotalTime(formattedDuration);
					// update the seekbar duration if it exists
					if (getSeekBar() != null) {
						seekBar.setMax(item.getDuration() * 1000);
					}
				}
				updateProgressFor(item.getUri());
				
				updateGotoTrackItem();
				updateMenuItems();
				
				if (audioService != null) {
					final boolean playing = audioService.isPlaying();
					updatePlayButtons(playing);
					
					final PlaybackState state = audioService.getState();
					
					if (state == PlaybackState.Playing) {
						updateSeekBar();
						
						showLoading();
						
						// set the correct status text
						setStatusText(resolveStatus(getCurrentUri(), CacheState.PLAYING));
					} else if (state == PlaybackState.Paused) {
						hideLoading();
						setStatusText(CacheState.PAUSED);
					} else if (state == PlaybackState.Stopped) {
						resetProgress();
						
						showLoading();
						
						// set the correct status text
						setStatusText(resolveStatus(getCurrentUri(), CacheState.STOPPED));
					} else if (state == PlaybackState.Preparing) {
						showLoading();
						
						// if the item is remote and not cached yet...
						if (playlist != null) {
							AudioItem wanted = playlist.getItem(currentTrack);
							if (wanted != null && wanted.isRemote() && (audioCache == null || !audioCache.isLoaded(wanted.getUri()))) {
								// display a buffering message
								setStatusMessage(getString(R.string.buffering));
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Starts the given service and binds to it.
	 * @param intent The intent used to start the service.
	 */
	void startAndBind(Intent intent) {
		startService(intent);
		if (!serviceBound) {
			serviceBinding = true;
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		} else {
			updateSeekBar();
		}
	}
	
	private static final int MENU_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_DOWNLOAD = 12;
	private static final int MENU_CANCEL_DOWNLOAD = 13;
	private static final int MENU_STREAM = 14;
	private static final int MENU_PLAY = 15;
	private static final int MENU_PAUSE = 16;
	private static final int MENU_STOP = 17;
	private static final int MENU_REWIND = 18;
	private static final int MENU_DELETE = 19;
	private static void addMenuItem(ContextMenu menu, int id, int titleId) {
		if (menu.findItem(id) == null) {
			menu.add(Menu.NONE, id, Menu.NONE, titleId);
		}
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View anchor, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, anchor, menuInfo);
		
		if (menu != null) {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
			
			// initialize
			boolean downloadable = false;
			String uri;
			CacheState state;
			
			// if the cache is populated and there is a play list...
			if (audioCache != null && playlist != null) {
				
				AudioItem wanted = playlist.getItem(currentTrack);
				if (wanted != null && wanted.isRemote() && !audioCache.isLoaded(getCurrentUri())) {

					// if caching is enabled and the file can be cached...
					if (cacheEnabled && isDownloadable(getCurrentUri())) {
						addMenuItem(menu, MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
						addMenuItem(menu, MENU_DOWNLOAD, R.string.audio_context_menu_download);
					}
					
					// if the file is downloading...
					if (isDownloading(getCurrentUri())) {
						addMenuItem(menu, MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
					}
					
					// set the uri of the current item
					uri = getCurrentUri();
					if (audioCache != null) {
						state = audioCache.loadItem(uri);
						if (state != CacheState.STREAMING &&
								state != CacheState.DOWNLOADING &&
								state != CacheState.DOWNLOADED &&
								state != CacheState.PLAYING &&
								state != CacheState.PAUSED) {
							downloadable = true;
						}
					}
					if (downloadable) {
						addMenuItem(menu, MENU_STREAM, R.string.audio_context_menu_stream);
					}
					
					boolean playing = isCurrentPlaying();
					
					if (playing && audioService.isPlaying()) {
						addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
					}
					
					if (playing && (audioService.isPlaying()
							|| audioService.isPaused())) {
						addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
					}
				} else {
					if (audioService != null) {
						if (!isCurrentPlaying() || !audioService.isPlaying()) {
							addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
						}
						
						boolean playing = isCurrentPlaying();
						
						if (playing && audioService.isPlaying()) {
							addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
						}
						
						if (playing && (audioService.isPlaying()
								|| audioService.isPaused())) {
							addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
						}
					} else {
						if (!isCurrentPlaying() || !audioService.isPlaying()) {
							addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
						}
					}
				}
				
				// if the seek bar is present and there is progress to rewind...
				if (seekBar != null && seekBar.getProgress() > 0) {
					addMenuItem(menu, MENU_REWIND, R.string.audio_context_menu_rewind);
				}
				
				// if the current value is cached...
				uri = getCurrentUri();
				if (audioCache.isLoaded(uri)) {
					addMenuItem(menu, MENU_DELETE, R.string.audio_context_menu_delete);
				}
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean handled = true;
		
		switch (item.getItemId()) {
		case MENU_DOWNLOAD_AND_PLAY:
			if (audioCache != null) {
				audioCache.download(getCurrentUri(), false, true);
			} else {
				Intent intent = new Intent("com.stream.alquran.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.stream.alquran.extra.FROM_URI", getCurrentUri());
				intent.putExtra("com.stream.alquran.extra.AUTOPLAY", true);
				startService(intent);
			}
			break;
		case MENU_DOWNLOAD:
			if (audioCache != null) {
				audioCache.download(getCurrentUri(), false, false);
			} else {
				Intent intent = new Intent("com.stream.alquran.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.stream.alquran.extra.FROM_URI", getCurrentUri());
				intent.putExtra("com.stream.alquran.extra.AUTOPLAY", false);
				startService(intent);
			}
			break;
		case MENU_CANCEL_DOWNLOAD:
			if (audioCache != null) {
				audioCache.cancelDownload(getCurrentUri());
			}
			break;
		case MENU_STREAM:
			startPlaying(PlayMode.STREAM);
			break;
		case MENU_PLAY:
			startPlaying(streamMode);
			break;
		case MENU_PAUSE:
			if (isCurrentPlaying())
				pausePlayback();
			break;
		case MENU_STOP:
			if (isCurrentTrackPlaying()) {
				Intent intent = new Intent("com.stream.alquran.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
			break;
			
		case MENU_REWIND:
			if (isCurrentTrackPlaying()) {
				// seek to the corresponding position
				audioService.seekTo(0);
				
				// if the audio cache has been configured...
				if (audioCache != null) {
					// ensure the corresponding value is updated
					if (playlist != null) {
						// get the active audio item
						AudioItem current = playlist.getCurrentItem();
						if (current != null) {
							audioCache.putInt(current.getUri(), 0);
						}
					}
				}
				
				// if there is a seek bar and the active file is current...
				if (getSeekBar() != null && isCurrentPlaying()) {
					// reset the seek bar and time text to the beginning
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			break;
		case MENU_DELETE:
			if (audioCache != null) {
				audioCache.deleteFile(getCurrentUri());
			} else {
				Intent intent = new Intent("com.stream.alquran.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.stream.alquran.extra.FROM_URI", getCurrentUri());
				startService(intent);
			}
			break;
		default:
			handled = super.onContextItemSelected(item);
			break;
		}
		
		return handled;
	}
	
	/**
	 * The play mode from the preferences, used by the play action.
	 */
	PlayMode streamMode = PlayMode.STREAM;
	
	/**
	 * Starts playback of a file based on the given play mode.
	 * @param mode The mode of playback to use for the active file.
	 */
	void startPlaying(PlayMode mode) {
		// if there is a play list and it holds the desired item...
		if (playlist != null && playlist.isValidIndex(currentTrack)) {
			// if the service is available...
			if (audioService != null) {
				// hand the play list to the service
				audioService.setPlaylist(playlist);
				audioService.refresh();
				
				audioService.setActive(true);
			}
			
			AudioItem item = playlist.getItem(currentTrack);
			if (item != null) {
				// if the file is playable without caching...
				if (item.isLocal()
						|| item.isAsset()) {
					// play it directly
					Intent intent = new Intent("com.stream.alquran.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					intent.putExtra("com.stream.alquran.extra.TRACK_INDEX", currentTrack);
					intent.putExtra("com.stream.alquran.extra.PLAYER_TYPE", 2);
					int seekTo = getSeekProgress();
					intent.putExtra("com.stream.alquran.extra.SEEK_TO", seekTo);
					if (audioCache != null) {
						audioCache.putInt(item.getUri(), seekTo);
					}
					
					setStatusText(CacheState.PLAYING);
					
					startAndBind(intent);
				} else if (!item.isStream()
						&& item.isRemote()) {
					
					// if the cache is available...
					if (audioCache != null) {
						// if the file had been cached in the past...
						if (audioCache.isLoaded(item.getUri())) {
							// play it in the background
							Intent intent = new Intent("com.stream.alquran.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							intent.putExtra("com.stream.alquran.extra.TRACK_INDEX", currentTrack);
							intent.putExtra("com.stream.alquran.extra.PLAYER_TYPE", 2);
							int seekTo = getSeekProgress();
							intent.putExtra("com.stream.alquran.extra.SEEK_TO", seekTo);
							audioCache.putInt(item.getUri(), seekTo);
							
							// if the audio service is streaming the file...
							if (audioService != null && isCurrentFile(audioService.getCurrentItem().getUri()) && audioService.isStreaming()) {
								setStatusText(CacheState.STREAMING);
							} else {
								setStatusText(CacheState.PLAYING);
							}
							
							startAndBind(intent);
						} else if (mode == PlayMode.STREAM) {
							// stream it in the background
							Intent intent = new Intent("com.stream.alquran.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							intent.putExtra("com.stream.alquran.extra.TRACK_INDEX", currentTrack);
							intent.putExtra("com.stream.alquran.extra.PLAYER_TYPE", 2);
							int seekTo = getSeekProgress();
							intent.putExtra("com.stream.alquran.extra.SEEK_TO", seekTo);
							audioCache.putInt(item.getUri(), seekTo);
							
							// if the audio service is playing the file locally...
							if (audioService != null && isCurrentFile(audioService.getCurrentItem().getUri()) && audioService.isPlayingLocalFile()) {
								setStatusText(CacheState.PLAYING);
							} else {
								setStatusText(CacheState.STREAMING);
							}
							
							startAndBind(intent);
						} else if (isDownloadable(item.getUri())) {
							// the current value is downloadable
							String uri = item.getUri();
							if (uri != null && uri.length() > 0) {
								// if the external storage area is available...
								if (StorageChecker.isExternalStorageAvailable()) {
									// download the file and play it
									audioCache.putInt(item.getUri(), getSeekProgress());
									if (!audioCache.download(uri, false, true)) {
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
			}
		}
	}

	// play button
	private EpisodeActionClickListener4 playClickListener = new EpisodeActionClickListener4(this);
	
	// pause button
	private EpisodeClickListener3 pauseClickListener = new EpisodeClickListener3(this);
	
	/**
	 * Initializes the layout of each "play" and "pause" buttons.
	 * @param showPauseButton {@code true} if the "pause" button should be shown
	 * or {@code false} if the "play" button should be shown instead.
	 */
	void updatePlayButtons(boolean showPauseButton) {
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		} if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		
		if (buttonsView != null) {
			buttonsView.setOnClickListener(showPauseButton ? pauseClickListener : playClickListener);
		}
		
		if (playButton != null) {
			playButton.setVisibility(showPauseButton ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(showPauseButton ? View.VISIBLE : View.GONE);
		}
	}
	
	private boolean isDownloadable(String uri) {
		boolean downloadable = false;
		if (audioCache != null) {
			CacheState state = audioCache.loadItem(uri);
			if (state != CacheState.QUEUED &&
					state != CacheState.DOWNLOADING &&
					state != CacheState.DOWNLOADED &&
					state != CacheState.PLAYING) {
				downloadable = true;
			}
		}
		return downloadable;
	}
	
	private boolean isCurrentTrackPlaying() {
		boolean playing = false;
		if (audioService != null
				&& playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist())) {
			playing = true;
		}
		return playing;
	}
	
	private boolean isDownloading(String uri) {
		boolean downloading = false;
		if (audioCache != null) {
			CacheState state = audioCache.loadItem(uri);
			if (state == CacheState.QUEUED || state == CacheState.DOWNLOADING) {
				downloading = true;
			}
		}
		return downloading;
	}
	
	private boolean isCurrentPlaying() {
		boolean playing = false;
		if (audioService != null
				&& playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist())
				&& audioService.getTrackIndex() == currentTrack) {
			playing = true;
		}
		return playing;
	}
	
	final boolean isCurrentFile(String uri) {
		return (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) ? true : false;
	}
	
	final void pausePlayback() {
		if (audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist())
				&& audioService.getTrackIndex() == currentTrack) {
			if (audioCache != null) {
				audioCache.setItem(getCurrentUri(), CacheState.PAUSED);
			}
			
			Intent intent = new Intent("com.stream.alquran.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(intent);
		}
	}
	
	/**
	 * Sets the message associated to the status text.
	 * @param message The message to show in the status view.
	 */
	final void setStatusMessage(String message) {
		if (statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}
		
		if (statusText != null) {
			statusText.setText(message);
		}
	}
	
	/**
	 * Sets the text associated to the status text based on the given cache state.
	 * @param state The cache state used to update the status view.
	 */
	void setStatusText(CacheState state) {
		if (statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}
		
		if (statusText != null) {
			if (state == CacheState.STOPPED || state == CacheState.READY) {
				statusText.setText("");
			} else {
				statusText.setText(state.getLabel(this));
			}
		}
	}
	
	/**
	 * Gets the active seek position of the seek bar.
	 * @return The seek position from the seek bar's progress, or {@code 0} if the seek bar is not populated.
	 */
	private int getSeekProgress() {
		return (getSeekBar() != null) ? seekBar.getProgress() : 0;
	}

	/**
	 * Queries the current download status for the given file and updates the UI to include the effective state of the file.
	 * @param uri The file to query.
	 */
	final void updateCacheStatus(String uri) {
		if (audioCache != null) {
			CacheState status = audioCache.loadItem(uri);
			setStatusText(status);
		}
	}

	/**
	 * Gets the string associated to the active URI.
	 * @return The string for the current URI.
	 */
	final String getCurrentUri() {
		AudioItem item = (playlist != null) ? playlist.getItem(currentTrack) : null;
		return item != null ? item.getUri() : "";
	}
	
	/**
	 * Updates progress of the active audio item. With no saved position the progress is reset,
	 * unless the service is on this track.
	 * @param uri The resource path to the active audio item.
	 */
	final void updateProgressFor(String uri) {
		// if an audio cache is available...
		if (audioCache != null) {
			// get the saved seek bar position of the item
			int value = audioCache.getInt(uri);
			if (value > 0 && getSeekBar() != null) {
				// display the corresponding position
				seekBar.setProgress(value);
				setCurrentTime(TimeFormatter.formatMillis(value));
			} else if (value <= 0 && !isCurrentPlaying()) {
				resetProgress();
			}
		}
	}
	
	/**
	 * Shows {@link R.id#goto_current_track} if the currently playing track is different than the active track.
	 */
	final void updateGotoTrackItem() {
		if (gotoCurrentItem != null) {
			boolean oldVisible = gotoCurrentItem.isVisible();
			
			boolean visible = (audioService != null
				&& currentTrack != -1)
					&& isCurrentTrackPlaying()
					&& !(playlist != null && playlist.getCurrentIndex() == currentTrack);
			
			if (oldVisible != visible) {
				gotoCurrentItem.setVisible(visible);
				invalidateOptionsMenu();
			}
		}
	}
	
	/**
	 * Updates the menu items that are available for the current file.
	 */
	final void updateMenuItems() {
		// initialize
		boolean invalidate = false;
		boolean visible;
		
		// if the audio cache is available and there is a play list...
		if (audioCache != null && playlist != null) {
			// get the current file
			String uri = getCurrentUri();
			AudioItem wanted = playlist.getItem(currentTrack);
			
			// set this value once instead of multiple times
			boolean downloadable = wanted != null && wanted.isRemote() && !audioCache.isLoaded(uri);
			
			// if the download menu item is available...
			if (downloadItem != null) {
				boolean oldVisible = downloadItem.isVisible();
				
				visible = (downloadable && isDownloadable(uri)) ? true : false;
				
				if (oldVisible != visible) {
					downloadItem.setVisible(visible);
					invalidate = true;
				}
			}
			
			// if the cancel menu item is available...
			if (cancelDownloadItem != null) {
				boolean oldVisible = cancelDownloadItem.isVisible();
				
				visible = (downloadable && audioCache != null && audioCache.loadItem(uri) == CacheState.DOWNLOADING) ? true : false;
				
				if (oldVisible != visible) {
					cancelDownloadItem.setVisible(visible);
					invalidate = true;
				}
			}
			
			// if the delete menu item is available...
			if (deleteItem != null) {
				boolean oldVisible = deleteItem.isVisible();
				visible = (wanted != null && wanted.isRemote() && audioCache.isLoaded(uri)) ? true : false;
				
				if (oldVisible != visible) {
					deleteItem.setVisible(visible);
					invalidate = true;
				}
			}
		} else {
			// hide download actions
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

		// if an update to the options menu is required...
		if (invalidate) {
			// rebuild the options menu
			invalidateOptionsMenu();
		}
	}
	
	/**
	 * Sets the time label in the seekbar.
	 * @param value The formatted current time.
	 */
	final void setCurrentTime(String value) {
		if (currentTimeText == null) {
			currentTimeText = (TextView)findViewById(R.id.time_current);
		}

		if (currentTimeText != null) {
			currentTimeText.setText(value);
		}
	}

	/**
	 * Resets the seek bar and the current time to the beginning.
	 */
	final void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		
		setCurrentTime("0:00");
	}

	/**
	 * Updates the seek bar to be active when visible in the UI.
	 */
	final void updateSeekBar() {
		// get the seek bar
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		
		// if it is present and the audio service is bound...
		if (seekBar != null && audioService != null) {
			// initialize
			boolean playable = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
								&& audioService.getTrackIndex() == currentTrack;
			
			// if the item is active...
			if (audioService.isPrepared() && playable) {
				// initialize the seek bar
				seekBar.setMax(audioService.getDuration());
				
				// set the current track position, if available
				int currentPosition = audioService.getPosition();
				if (currentPosition > 0) {
					seekBar.setProgress(currentPosition);
					setCurrentTime(TimeFormatter.formatMillis(currentPosition));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				
				// set the time duration
				int duration = audioService.getDuration();
				if (duration > 0) {
					setTotalTime(TimeFormatter.formatMillis(duration));
				} else {
					setTotalTime("0:00");
				}
				
				// if the player is playing...
				if (audioService.isPlaying()) {
					// keep updating the position
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				// get the current audio item, if available.
				AudioItem item = (playlist != null) ? playlist.getItem(currentTrack) : null;
				if (audioCache != null && item != null) {
					// display the saved progress, if available
					int currentPosition = audioCache.getInt(item.getUri());
					if (currentPosition > 0) {
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.formatMillis(currentPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				} else {
					seekBar.setProgress(0);
				}
			}
			
			// assign a handler to the seek bar
			seekBar.setOnSeekBarChangeListener(new EpisodeSeekListener2(this));
			
			// show the appropriate "play" or "pause" button based on the player state
			updatePlayButtons(audioService.isPlaying() && playable);
		}
	}
	
	private ServiceConnection audioConnection = new EpisodeServiceConnection9(this);
	private ServiceConnection cacheConnection = new EpisodeCacheConnection7(this);
	AudioService audioService;
	boolean serviceBound;
	private boolean serviceBinding;
	boolean cacheServiceBound;
	private boolean cacheServiceBinding;

	private RepeatingTask loadingIndicator = new RepeatingTask(new EpisodeBlinkTask5(this));
	
	/**
	 * Starts the blink of the current time TextView, shown while paused.
	 */
	final void hideLoading() {
		if (loadingIndicator != null) {
			loadingIndicator.start();
		}
	}
	
	/**
	 * Stops the blink and leaves the current time TextView shown.
	 */
	final void showLoading() {
		if (loadingIndicator != null && currentTimeText != null) {
			loadingIndicator.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Updates the total display time.
	 * @param totalTime The total time of the active track.
	 */
	private void setTotalTime(String totalTime) {
		if (totalTimeText == null) {
			totalTimeText = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(totalTime);
		}
	}
	
	/** Constant for common MIME type. */
	private static final String TEXT_MIME_TYPE = "text/plain";
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		
		gotoCurrentItem = menu.findItem(R.id.goto_current_track);
		
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		
		if (shareEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				ShareActionProvider shareProvider = (ShareActionProvider)shareItem.getActionProvider();
				if (shareProvider != null) {
					shareProvider.setShareHistoryFileName("share_history.xml");
					
					String shareText = "";
					
					String title = getTitle().toString();
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(currentTrack);
						if (item != null) {
							title = item.getTitle();
							String artist = item.getArtist();
							String album = item.getAlbum();
							String date = item.getDate();
							
							boolean appendArtist = artist != null && artist.length() > 0;
							boolean appendAlbum = album != null && album.length() > 0;
							boolean appendDate = date != null && date.length() > 0;
							
							if (appendArtist || appendAlbum || appendDate)
							{
								title += " (";
								if (appendArtist) {
									title += artist;
									
									if (appendAlbum) {
										title += ", " + album;
									}
									
									if (appendDate) {
										Date parsedDate = DateParser.parse(date);
										if (parsedDate != null) {
											title += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
										}
									}
								} else if (appendAlbum) {
									title += album;
									
									if (appendDate) {
										Date parsedDate = DateParser.parse(date);
										if (parsedDate != null) {
											title += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
										}
									}
								}
								
								if (appendDate) {
									Date parsedDate = DateParser.parse(date);
									if (parsedDate != null) {
										title += DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
								
								title += ")";
							}
							shareText += title + " " + item.getUri();
						}
					} else {
						shareText = title;
					}
				
					
					Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
					shareIntent.setType(TEXT_MIME_TYPE);
					shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
					shareProvider.setShareIntent(shareIntent);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		
		ActionBarHelper.addCommonItems(inflater, menu, true);
		
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.podcast_episode_podcast12529);
		
		// try to set the color
		TextView statusTextLabel = (TextView)findViewById(R.id.status_text);
		if (statusTextLabel != null) {
			try {
				statusTextLabel.setTextColor(ColorParser.parseColor("#bebebe"));
			} catch (IllegalArgumentException e) {}	
		}
		
		// play button
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}
		
		// pause button
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		
		// buttons
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}
		
		if (titleId == -1) {
			titleId = ActionBarHelper.getSectionIndex(this, "com.stream.alquran.Podcast12529");
		}
		
		ActionBar bar = getSupportActionBar();
		if (bar != null) {
			ActionBarHelper.setupActionBar(bar, true, themeHelper.shouldUseHomeAsUp(this, "list"));
			if (titleId >= 0) {
				// set the title
				ActionBarHelper.setTitle(bar, ActionBarHelper.getTitle(this, titleId));
			} else {
				ActionBarHelper.setTitle(bar, getString(R.string.app_name));
			}
		}
		
		// set the background image
		backgroundImage = (ImageView)findViewById(R.id.background_image);
		if (backgroundImage != null) {
			ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.podcast12529_background_image);
		}
		
		View backgroundFrosting = findViewById(R.id.background_frosting);
		if (backgroundFrosting != null) {
			backgroundFrosting.setBackgroundColor(0x7F333333);
		}
		
		// if there is a saved instance...
		if (savedInstanceState != null) {
			currentTrack = savedInstanceState.getInt("Track");
			
			// if there is a play list and a current track is saved...
			if (playlist != null && currentTrack != -1) {
				// activate the saved track
				showTrack(currentTrack);
			}
		}
		
		if (currentTrack == -1 && playlist != null) {
			// get the intent
			Intent intent = getIntent();
			if (intent != null) {
				// get the desired track index
				int value = intent.getIntExtra("TRACK_INDEX", -1);
				
				// get the play list
				playlist = Podcast12529_PlaylistManager.getPlaylist();
				
				showTrack(value);
			}
		}
		
		ActivityHooks.onCreate(this);

		// route the volume keys to the music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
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
	protected void onDestroy() {
		ActivityHooks.onDestroy(this);
		
		super.onDestroy();
		
		loadingIndicator.stop();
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
		// if an intent was provided and has an associated track index...
		if (intent != null) {
			setIntent(intent);
			
			Playlist newPlaylist = Podcast12529_PlaylistManager.getPlaylist();
			
			// if there is a list...
			if (newPlaylist != null) {
				playlist = newPlaylist;
			}
			
			// get the track index
			int value = intent.getIntExtra("TRACK_INDEX", -1);
			if (value != -1) {
				showTrack(value);
			}
		}
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
        case R.id.stop:
        	if (isCurrentTrackPlaying()) {
        		Intent intent = new Intent("com.stream.alquran.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(intent);
        	}
        	return true;
        case R.id.preferences:
	        Intent intent = new Intent(this, PodcastPreferences.class);
	        startActivity(intent);
        	return true;
        case R.id.download:
        	if (audioCache != null) {
    			audioCache.download(getCurrentUri(), false, false);
    		} else {
	    		Intent downloadIntent = new Intent("com.stream.alquran.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
	    		downloadIntent.putExtra("com.stream.alquran.extra.FROM_URI", getCurrentUri());
	    		downloadIntent.putExtra("com.stream.alquran.extra.AUTOPLAY", false);
	    		startService(downloadIntent);
    		}
        	return true;
        case R.id.cancel_download:
        	if (audioCache != null) {
    			audioCache.cancelDownload(getCurrentUri());
    		}
        	return true;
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
        	return true;
        case R.id.rewind:
        	if (isCurrentTrackPlaying()) {
				// seek to the corresponding position
				audioService.seekTo(0);
				
				// if the audio cache has been configured...
				if (audioCache != null) {
					// ensure the corresponding value is updated
					if (playlist != null) {
						// get the active audio item
						AudioItem current = playlist.getCurrentItem();
						if (current != null) {
							audioCache.putInt(current.getUri(), 0);
						}
					}
				}
				
				// if there is a seek bar and the active file is current...
				if (getSeekBar() != null && isCurrentPlaying()) {
					// reset the seek bar and time text to the beginning
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
        	return true;
        case R.id.delete:
        	if (audioCache != null) {
        		audioCache.deleteFile(getCurrentUri());
    		} else {
	    		Intent deleteIntent = new Intent("com.stream.alquran.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
	    		deleteIntent.putExtra("com.stream.alquran.extra.FROM_URI", getCurrentUri());
	    		startService(deleteIntent);
    		}
        	return true;
        default:
        	if (ActionBarHelper.handleMenuItem(this, item)) {
        		return true;
        	}
        	return super.onOptionsItemSelected(item);
        }
    }

    /**
	 * Handles the back pressed option.
	 */
	@Override
	public void onBackPressed() {
		ActivityHooks.onBackPressed(this);
		
        finish();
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
    public boolean onPrepareOptionsMenu (Menu menu) {
    	if (gotoCurrentItem != null) {
    		if (playlist != null && audioService != null) {
    			boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
    			
    			int activeTrack = playlist.getCurrentIndex();
    			
    			boolean visible = (playing && activeTrack != -1) && activeTrack != currentTrack;
    			
    			gotoCurrentItem.setVisible(visible);
    		} else {
    			gotoCurrentItem.setVisible(false);
    		}
    	}
    	
    	if (cacheEnabled && audioCache != null && playlist != null) {
    		String uri = getCurrentUri();
    		AudioItem wanted = playlist.getItem(currentTrack);
    		
    		// set this value once instead of multiple times
			boolean downloadable = wanted != null && wanted.isRemote() && !audioCache.isLoaded(uri);
    		
    		// if the download menu item is available...
			if (downloadItem != null) {
				downloadItem.setVisible(downloadable && isDownloadable(uri));
			}
			
			// if the cancel menu item is available...
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(downloadable && isDownloading(uri));
			}
			
			// if the delete menu item is available...
			if (deleteItem != null) {
				deleteItem.setVisible(wanted != null && wanted.isRemote() && audioCache.isLoaded(uri));
			}
    	} else {
    		// hide download actions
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
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);

		bundle.putInt("Track", currentTrack);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		ActivityHooks.onStart(this);
		
		// if there is not a play list...
		if (playlist == null) {
			playlist = Podcast12529_PlaylistManager.getPlaylist();
			
			// populate the play list
			playlist = Podcast12529_PlaylistManager.getPlaylist();
		}

		// if there is a current play list...
		if (playlist != null) {
			// if a current track was supplied...
			if (currentTrack != -1) {
				// show that track
				showTrack(currentTrack);
			} else {
				// get the intent
				Intent intent = getIntent();
				if (intent != null) {
					// get the desired track index
					int value = intent.getIntExtra("TRACK_INDEX", -1);
					if (value != -1) {
						showTrack(value);
					}
				}
			}
		}
		
		// get the active play mode
		streamMode = PodcastPreferences.getPlayMode(this);
		
		// if the service is not bound...
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			
			Intent intent = new Intent("com.stream.alquran.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.stream.alquran.extra.PLAYER_TYPE", 2);
			
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}

		// if the service is not bound...
		if (!cacheServiceBound && !cacheServiceBinding) {
			cacheServiceBinding = true;
			
			Intent intent = new Intent("com.stream.alquran.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			
			bindService(intent, cacheConnection, BIND_AUTO_CREATE);
		}
		
		// if the audio service broadcast receiver is not created...
		if (audioServiceReceiver == null) {
			// initialize the filter to include the intent actions we can use to provide feedback
			IntentFilter filter = new IntentFilter("com.stream.alquran.broadcast.STATE_CHANGED");
			filter.addAction("com.stream.alquran.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.stream.alquran.broadcast.POSITION_CHANGED");
			filter.addAction("com.stream.alquran.broadcast.TRACK_CHANGED");
			filter.addAction("com.stream.alquran.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			// create and register the receiver
			audioServiceReceiver = new Podcast12529_Episode$AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}
		
		// if the file downloader broadcast receiver is not created...
		if (fileDownloaderReceiver == null) {
			// initialize the filter to include the intent actions we can use to provide feedback
			IntentFilter filter = new IntentFilter("com.stream.alquran.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.stream.alquran.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.stream.alquran.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.stream.alquran.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			// create and register the receiver
			fileDownloaderReceiver = new Podcast12529_Episode$FileDownloaderReceiver(this);
			if (fileDownloaderReceiver != null) {
				registerReceiver(fileDownloaderReceiver, filter);
			}
		}
		
		if (cacheReceiver == null) {
			// initialize the filter to include the intent actions we can use to provide feedback
			IntentFilter filter = new IntentFilter("com.stream.alquran.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.stream.alquran.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.stream.alquran.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.stream.alquran.AudioCache.broadcast.LOADED");
			filter.addAction("com.stream.alquran.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("com.stream.alquran.AudioCache.broadcast.DELETED");
			filter.addAction("com.stream.alquran.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.stream.alquran.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			// create and register the receiver
			cacheReceiver = new Podcast12529_Episode$AudioCacheServiceReceiver(this);
			if (cacheReceiver != null) {
				registerReceiver(cacheReceiver, filter);
			}
		}
		
		updateSeekBar();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		if (audioCache != null) {
			audioCache.saveCache("Podcast12529_cache.dat");
		} else {
			Intent serviceIntent = new Intent("com.stream.alquran.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
			serviceIntent.putExtra("com.stream.alquran.extra.FILENAME", "Podcast12529_cache.dat");
			startService(serviceIntent);
		}
		
		if (serviceBound) {
			unbindService(audioConnection);

			serviceBound = false;
			serviceBinding = false;
			audioService = null;
		}
		
		if (cacheServiceBound) {
			unbindService(cacheConnection);

			cacheServiceBound = false;
			cacheServiceBinding = false;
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
		
		if (cacheReceiver != null) {
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		statusText = null;
		seekBar = null;
		
		ActivityHooks.onStop(this);
	}
	
	// runs delayed UI updates
	final Handler handler = new Handler();

	// periodically updates the seek bar while playing
	Runnable progressUpdater = new EpisodeProgressTask3(this);
	
	private Podcast12529_Episode$AudioServiceReceiver audioServiceReceiver;
	private Podcast12529_Episode$FileDownloaderReceiver fileDownloaderReceiver;
	private Podcast12529_Episode$AudioCacheServiceReceiver cacheReceiver;

}
