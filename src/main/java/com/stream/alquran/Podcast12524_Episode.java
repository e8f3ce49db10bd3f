/*
 * Drives the detail screen for one track of the podcast playlist. It shows the track's title,
 * date, description, position and cache state. Play, pause, download, cancel, rewind and delete
 * requests become calls on the bound AudioService and AudioCacheService, or service intents when
 * no cache binding exists. onStart loads the playlist, shows the track from saved state or the
 * TRACK_INDEX extra, binds both services and registers the three receivers; onStop saves the cache
 * and undoes each of those steps. trackIndex picks the track, and getCurrentUri turns it into the
 * URI that every status, menu and broadcast check compares against.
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

public class Podcast12524_Episode extends SherlockActivity {
	/**
	 * Static, so it holds for every instance of the screen; it gates the download entries of both
	 * the context menu and the prepared options menu.
	 */
	private static boolean downloadsEnabled = true;
	
	/**
	 * The four menu fields are set in onCreateOptionsMenu and stay null until the menu exists,
	 * which is why every use checks them first.
	 */
	private MenuItem gotoCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	
	private Podcast12524_Episode$AudioServiceReceiver audioServiceReceiver;
	private Podcast12524_Episode$FileDownloaderReceiver fileDownloaderReceiver;
	private Podcast12524_Episode$AudioCacheServiceReceiver audioCacheReceiver;
	
	private ImageView backgroundImage;
	private TextView statusText;
	private View buttonsView;	
	private TextView totalTimeText;
	
	private static HomeAsUpHelper homeAsUpHelper = new HomeAsUpHelper();
	
	/**
	 * -1 means no section has been resolved yet; onCreate asks ActionBarHelper for it and falls
	 * back to the app name on a negative result.
	 */
	int titleId = -1;
	/**
	 * -1 means no track is shown. onSaveInstanceState stores the index under "Track" and onCreate
	 * restores it.
	 */
	int trackIndex = -1;
	private boolean shareEnabled = false;
	
	Playlist playlist;
	
	/**
	 * Replaced in onStart from PodcastPreferences. For a remote track not in the cache, STREAM
	 * plays over the network and any other mode downloads first.
	 */
	PlayMode playMode = PlayMode.STREAM;
	
	/**
	 * Created together with the activity, so posted tasks run on its thread; it is final and never
	 * null.
	 */
	final Handler handler = new Handler();
	
	private ImageButton playButton;	   
	/**
	 * Attached to the play button and, while paused, to the button area; updatePlayPauseButtons
	 * swaps it with pauseClickListener.
	 */
	private EpisodeClickListener2 playClickListener = new EpisodeClickListener2(this, (byte) 0);
	
	private ImageButton pauseButton;
	private PlayButtonListener2 pauseClickListener = new PlayButtonListener2(this, (byte) 0);	
	
	SeekBar seekBar;
	/**
	 * Passed to bindService in onStart and startPlayerService; the bound and binding flags below
	 * track each connection.
	 */
	private ServiceConnection playerConnection = new EpisodeServiceConnectionAlt(this);
	private ServiceConnection cacheConnection = new EpisodeCacheConnectionAlt(this);
	private RepeatingTask progressTimer = new RepeatingTask(new EpisodeBlinkTaskAlt(this));
	/**
	 * Posted on the seek bar with a one-second delay by updateSeekBar while playing, and removed
	 * in onDestroy.
	 */
	Runnable positionUpdater = new ProgressUpdater(this);
	ProgressBar downloadProgress;
	TextView currentTimeText;	

	/**
	 * Cleared in onStop together with playerBound and playerBinding, so a null here means there is
	 * no usable player binding.
	 */
	AudioService audioService;
	boolean playerBound;
	private boolean playerBinding;
	/**
	 * Cleared in onStop along with the cache flags; most cache actions fall back to a service
	 * intent while it is null.
	 */
	AudioCacheService audioCache;
	boolean cacheBound;
	private boolean cacheBinding;
	boolean cacheFlag;
	
	/**
	 * Finds the seek bar once and keeps it. onStop clears the field, so the first call after a
	 * restart searches the view tree again.
	 */
	final SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		
		return seekBar;
	}
	
	/**
	 * The default is used whenever the cache is missing or reports NONE. For example, a stored
	 * track yields DOWNLOADED, while an uncached one yields the PLAYING passed in.
	 */
	final CacheState getStatusOrDefault(String uri, CacheState defaultStatus) {
		CacheState newStatus = CacheState.NONE;
		
		if (audioCache != null) {
			newStatus = audioCache.loadItem(uri);	
		}
		
		if (newStatus == CacheState.NONE) {
			newStatus = defaultStatus;
		}
		
		return newStatus;		
	}
	
	/**
	 * Acts only when the playlist has an item at the given index. trackIndex is updated first, so
	 * getCurrentUri and the menu helpers called later all work on the new track.
	 */
	void showTrack(int track) {
		if (playlist != null) {
			AudioItem audioItem = playlist.getItem(track);
			
			if (audioItem != null) {
				this.trackIndex = track;
				
				final String title = audioItem.getTitle();
				final String description = audioItem.getDescription();
				String dateString = "";
				
				// A parsable date becomes a relative span with minute resolution and abbreviated
				// units; a date DateParser cannot read is shown as given.
				if (audioItem.getDate() != null && audioItem.getDate().length() > 0) {
					final Date itemDate = DateParser.parse(audioItem.getDate());
					final Date currentDate = new Date();
					
					if (itemDate != null) {
						dateString = DateUtils.getRelativeTimeSpanString(itemDate.getTime(), currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					} else {
						dateString = audioItem.getDate();
					}
				}
				
				final TextView titleView = (TextView) this.findViewById(R.id.title_text);
				
				if (titleView != null) {
					titleView.setText(title);
				}
				
				final TextView trackView = (TextView) this.findViewById(R.id.track_text);
					
				if (this.trackIndex != (-1) && playlist != null) {
					// Shown 1-based: index 0 of a 12-item playlist reads as 1 of 12.
					final String trackText = this.getString(R.string.x_of_y, (this.trackIndex+1), (playlist.size()));
				
					if (trackView != null) {
						trackView.setText(trackText);
						trackView.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackView != null) {
						trackView.setVisibility(View.GONE);
					}
				}
				
				final TextView dateView = (TextView) this.findViewById(R.id.date_text);
				
				// An empty date string hides the date view instead of leaving an empty line.
				if (dateString != null && dateString.length() > 0) {
					if (dateView != null) {
						dateView.setText(dateString);
						dateView.setVisibility(View.VISIBLE);
					}				
				} else {
					if (dateView != null) {
						dateView.setVisibility(View.GONE);
					}
				}
									
				final TextView descriptionView = (TextView) this.findViewById(R.id.description_text);
				
				if (descriptionView != null) {
					if (description != null) {				
						descriptionView.setText(description);
					} else {
						descriptionView.setText(this.getString(R.string.no_description));
					}
				}

				// artist is a constant empty string, so the else branch always runs and hides all
				// three artist views.
				final String artist = "";				
				final TextView artistHeading = (TextView) this.findViewById(R.id.artist_heading);
				final View artistLine = (View) this.findViewById(R.id.artist_line);
				final TextView artistView = (TextView) this.findViewById(R.id.artist_text);
				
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
				
				// The cache state for the new URI is shown first; the playback-state block at the
				// end can override it.
				this.refreshStatus(audioItem.getUri());				
				
				if (audioItem.getDuration() > 0) {
					final String totalTimeText = TimeFormatter.formatSeconds(audioItem.getDuration());
					
					this.setTotalTimeText(totalTimeText);
									
					if (this.getSeekBar() != null) {
						// The item's duration is in seconds while the seek bar counts
						// milliseconds; e.g. 90 s gives a max of 90000.
						seekBar.setMax(audioItem.getDuration() * 1000);
					}
				}	
				// Restores the position saved for this URI, or resets the bar when none is stored
				// and the player is not on this track.
				this.updateProgressFor(audioItem.getUri());	
				
				this.updateOptionsMenu();
				this.updateMenuItems();
										
				// With a bound player the screen copies its current state the same way the
				// STATE_CHANGED branch of AudioServiceReceiver does.
				if (audioService != null) {
					boolean isPlaying = audioService.isPlaying();
					
					this.updatePlayPauseButtons(isPlaying);
					
					PlaybackState playbackState = audioService.getState();
					
					if (playbackState == PlaybackState.Playing) {
						this.updateSeekBar();
						this.startTimer();
						this.showStatus(this.getStatusOrDefault(this.getCurrentUri(), CacheState.PLAYING));
					} else if (playbackState == PlaybackState.Paused) {
						this.stopTimer();
						this.showStatus(CacheState.PAUSED);
					} else if (playbackState == PlaybackState.Stopped) {
						this.resetProgress();
						this.startTimer();
						this.showStatus(this.getStatusOrDefault(this.getCurrentUri(), CacheState.STOPPED));
					} else if (playbackState == PlaybackState.Preparing) {
						this.startTimer();
						
						if (this.playlist != null) {
							AudioItem audioItem2 = this.playlist.getItem(this.trackIndex);

							if (audioItem2 != null) {
								if (audioItem2.isRemote()) {
									if (this.audioCache == null || !this.audioCache.isLoaded(audioItem2.getUri())) {
										this.setStatusText(this.getString(R.string.buffering));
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
	 * startService comes first so the service keeps running after the activity unbinds. A bind is
	 * requested only when none is held; otherwise the seek bar refreshes at once from the bound
	 * service.
	 */
	void startPlayerService(Intent playIntent) {
		this.startService(playIntent);
		
		if (!playerBound) {				
			this.playerBinding = true;
			this.bindService(playIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
		} else {
			this.updateSeekBar();
		}			
	}
	
	/**
	 * Adds the entry only if the menu lacks that id, so repeated calls never duplicate an item.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int nameId) {
		android.view.MenuItem existingItem = menu.findItem(id);
		
	    if (existingItem == null) {
	    	menu.add(0, id, 0, nameId);
	    }
	}
	
	/**
	 * STOPPED and READY clear the text, since they need no label; every other state shows its own
	 * label.
	 */
	void showStatus(CacheState status) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		
		if (statusText != null) {							
			if (status == CacheState.STOPPED || status == CacheState.READY) {
				statusText.setText("");
			} else {				
				statusText.setText(status.getLabel(this));
			}
		}
	}
	
	/**
	 * Needs a playlist and a valid trackIndex. It first hands this playlist to the bound player,
	 * then branches. Local and asset items play at once and unavailable ones are ignored. Remote
	 * items play from the cache when stored, stream in STREAM mode, and otherwise start a download
	 * if canDownload allows it.
	 */
	void startPlayback(PlayMode playMode) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.refresh();
				audioService.setActive(true);
			}
			
			AudioItem audioItem = playlist.getItem(trackIndex);
			
			if (audioItem != null) {
				if (audioItem.isLocal() || audioItem.isAsset()) {
					final Intent playIntent = new Intent("com.stream.alquran.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
					playIntent.putExtra("com.stream.alquran.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("com.stream.alquran.extra.PLAYER_TYPE", 2);
					// Playback starts at the seek bar's current position. The same value is stored
					// for the URI so the cache and the screen agree.
					int startTime = getSeekPosition();
					playIntent.putExtra("com.stream.alquran.extra.SEEK_TO", startTime);
					if (audioCache != null) {
						audioCache.putInt(audioItem.getUri(), startTime);
					}
					this.showStatus(CacheState.PLAYING);
					this.startPlayerService(playIntent);				
					return;
				} 
				
				if (audioItem.isUnavailable()) {
					return;
				} 
				
				if (audioItem.isRemote()) {
					if (audioCache != null) {
						// Stored copy: the play intent is the same as for local items, but the
						// status depends on what the service already does with this file.
						if (audioCache.isLoaded(audioItem.getUri())) {
							Intent playIntent = new Intent("com.stream.alquran.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
							playIntent.putExtra("com.stream.alquran.extra.TRACK_INDEX", trackIndex);
							playIntent.putExtra("com.stream.alquran.extra.PLAYER_TYPE", 2);
							int startPosition = getSeekPosition();
							playIntent.putExtra("com.stream.alquran.extra.SEEK_TO", startPosition);
							audioCache.putInt(audioItem.getUri(), startPosition);
							
							// STREAMING is shown when the service is already streaming this same
							// file, otherwise PLAYING.
							if ((audioService != null) && isCurrentFile(audioService.getCurrentItem().getUri()) && audioService.isStreaming()) {
								this.showStatus(CacheState.STREAMING);
							} else {					
								this.showStatus(CacheState.PLAYING);
							}																				
							
							this.startPlayerService(playIntent);
						} else {
							if (playMode == PlayMode.STREAM) {									
								Intent playIntent = new Intent("com.stream.alquran.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
								playIntent.putExtra("com.stream.alquran.extra.TRACK_INDEX", trackIndex);
								playIntent.putExtra("com.stream.alquran.extra.PLAYER_TYPE", 2);
								int startPosition = getSeekPosition();
								playIntent.putExtra("com.stream.alquran.extra.SEEK_TO", startPosition);
								audioCache.putInt(audioItem.getUri(), startPosition);
								
								// While streaming, PLAYING is shown only if the service already
								// plays a local copy of this file.
								if ((audioService != null) && isCurrentFile(audioService.getCurrentItem().getUri()) && audioService.isPlayingLocalFile()) {
									this.showStatus(CacheState.PLAYING);
								} else {								
									this.showStatus(CacheState.STREAMING);
								}																	
								
								this.startPlayerService(playIntent);				
							} else {
								if (this.canDownload(audioItem.getUri())) {										
									String trackUri = audioItem.getUri();

									if (trackUri != null && trackUri.length() > 0) {			
										if (StorageChecker.isExternalStorageAvailable()) {
											// The position is saved before the download starts, so
											// playback after the download can resume from it.
											audioCache.putInt(audioItem.getUri(), getSeekPosition());
											
											// Uses the same arguments as the download-and-play
											// context entry, which differs from plain download
											// only in the last argument.
											boolean success = audioCache.download(trackUri, false, true);

											if (!success) {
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
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();						
					}
				}								
			}
		}
	}
	
	/**
	 * Playing shows the pause button and routes taps on the button area to pauseClickListener; not
	 * playing does the reverse. Missing views are simply skipped.
	 */
	void updatePlayPauseButtons(boolean playing) {
		if (playButton == null) {
			playButton = (ImageButton) this.findViewById(R.id.play);
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		
		if (buttonsView == null) {
			buttonsView = this.findViewById(R.id.buttons);
		}
		
		if (buttonsView != null) {
			if (playing) {
				buttonsView.setOnClickListener(this.pauseClickListener);
			} else {
				buttonsView.setOnClickListener(this.playClickListener);
			}
		}
		
		if (playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		
		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}	
	
	/**
	 * False without a cache, and false for QUEUED, DOWNLOADING, DOWNLOADED or PLAYING, so no
	 * second download is offered for a track already in progress or stored.
	 */
	private boolean canDownload(String uri) {
		if (audioCache != null) {
			CacheState status = audioCache.loadItem(uri);
			if (status == CacheState.QUEUED || status == CacheState.DOWNLOADING || status == CacheState.DOWNLOADED || status == CacheState.PLAYING) {
				return false;
			}
			return true;
		}
		return false;
	}	
	
	/**
	 * True when the bound service holds this same playlist, whatever track it is on.
	 */
	private boolean isPlaylistActive() {
		if (audioService != null && playlist != null) {
			if (playlist.isSamePlaylist(this.audioService.getPlaylist())) {
				return true;
			}
		}
		
		return false;
	}
	
	private boolean isQueuedOrDownloading(String uri) {
		if (audioCache != null) {
			CacheState status = audioCache.loadItem(uri);
			
			if (status == CacheState.QUEUED || status == CacheState.DOWNLOADING) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Stricter than isPlaylistActive: the service's track index must also equal this screen's.
	 */
	private boolean isPlayingCurrentTrack() {
		if (audioService != null && playlist != null) {
			if (playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.getTrackIndex() == trackIndex) {
				return true;
			}
		}
		
		return false;
	}
	
	final boolean isCurrentFile(String filename) {
		if (filename != null && filename.length() > 0) {
			String myFile = this.getCurrentUri();
			
			if (filename.equals(myFile)) {
				return true;
			}
		}
		
		return false;
	}	
	
	/**
	 * Acts only if the service holds this exact track. The cache is marked PAUSED before the PAUSE
	 * intent is sent to the service.
	 */
	final void pausePlayback() {
		if (audioService != null && playlist != null) {
			if (playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.getTrackIndex() == trackIndex) {
				if (audioCache != null) {
					audioCache.setItem(this.getCurrentUri(), CacheState.PAUSED);
				}
											
				final Intent pauseIntent = new Intent("com.stream.alquran.audio.action.PAUSE", null, this.getApplicationContext(), AudioService.class);
				this.startService(pauseIntent);	
			}
		}	
	}
	
	final void setStatusText(String status) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {									
			statusText.setText(status);
		}		
	}
	
	/**
	 * Returns 0 when the layout has no seek bar, so playback then starts from the beginning.
	 */
	private int getSeekPosition() {
		int seek = 0;
		
		if (this.getSeekBar() != null) {			   
			seek = seekBar.getProgress();	
		}
		
		return seek;
	}
	
	/**
	 * Without a cache the status text is left unchanged.
	 */
	final void refreshStatus(String uri) {
		if (audioCache != null) {
			CacheState newStatus = audioCache.loadItem(uri);
			this.showStatus(newStatus);
		}					
	}	
	
	/**
	 * Returns "" when there is no playlist or the playlist has no item at trackIndex.
	 */
	final String getCurrentUri() {
		if (playlist != null) {
			AudioItem currentItem = playlist.getItem(trackIndex);
			
			if (currentItem != null) {
				return currentItem.getUri();
			}
		}
		
		// An empty string never passes the receivers' non-empty checks, so no broadcast matches
		// while no track is shown.
		return "";
	}
	
	/**
	 * The stored position is in milliseconds. A value of 0 or less resets the seek bar, unless the
	 * service holds this track.
	 */
	final void updateProgressFor(String uri) {
		if (audioCache != null) {
			int progress = audioCache.getInt(uri);
			
			if (progress > 0) {
				if (this.getSeekBar() != null) {
					seekBar.setProgress(progress);
					
					String currentTimeTextTmp = TimeFormatter.formatMillis(progress);
					
					this.setCurrentTimeText(currentTimeTextTmp);							
				}
			} else if (!isPlayingCurrentTrack()) {
				this.resetProgress();
			}
		}
	}
	
	final void updateOptionsMenu() {
		if (gotoCurrentTrackItem != null) {
			boolean visible = gotoCurrentTrackItem.isVisible();
			// Enabled only with a bound player, a shown track, the service on this playlist, and
			// the playlist's current track being another one; the menu is invalidated only when
			// visibility actually changes.
			final boolean enabled = (this.audioService != null && trackIndex != -1 && this.isPlaylistActive() && !(playlist != null && playlist.getCurrentIndex() == trackIndex));
			
			if (visible != enabled) {
				gotoCurrentTrackItem.setVisible(enabled);
				this.invalidateOptionsMenu();
			}
		}
	}
	
	private void setTotalTimeText(String totalTimeString) {
		if (totalTimeText == null) {
			totalTimeText = (TextView) this.findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(totalTimeString);
		}				
	}
	
	/**
	 * Each item is changed only when its visibility differs, and the menu is invalidated once at
	 * the end if anything changed. Without a cache or playlist, all three items are hidden.
	 */
	final void updateMenuItems() {		
		boolean invalidated = false;
		
		if (audioCache != null && playlist != null) { 
			String currentUri = this.getCurrentUri();
			AudioItem audioItem = playlist.getItem(trackIndex);
			// downloadable means remote and not yet stored in the cache; download and cancel both
			// require it.
			boolean downloadable = (audioItem != null && audioItem.isRemote() && !audioCache.isLoaded(currentUri));
							
			if (downloadItem != null) {
				final boolean visible = downloadItem.isVisible();
				final boolean enabled = (downloadable && this.canDownload(currentUri));

				if (visible != enabled) {
					downloadItem.setVisible(enabled);
					invalidated = true;
				}
			}

			if (cancelDownloadItem != null) {
				final boolean visible = cancelDownloadItem.isVisible();
				// Cancel appears only while the cache reports DOWNLOADING; QUEUED does not count
				// in this method.
				final boolean enabled = (downloadable && (audioCache != null && audioCache.loadItem(currentUri) == CacheState.DOWNLOADING));

				if (visible != enabled) {
					cancelDownloadItem.setVisible(enabled);
					invalidated = true;
				}			
			}
			
			if (deleteItem != null) {
				final boolean visible = deleteItem.isVisible();
				// Delete depends only on a stored copy of a remote item, not on downloadable.
				final boolean enabled = (audioItem != null && audioItem.isRemote() && audioCache.isLoaded(this.getCurrentUri()));

				if (visible != enabled) {
					deleteItem.setVisible(enabled);
					invalidated = true;
				}			
			}
		} else {
			if (downloadItem != null) {
				if (downloadItem.isVisible()) {
					downloadItem.setVisible(false);
					invalidated = true;
				}			
			}

			if (cancelDownloadItem != null) {
				if (cancelDownloadItem.isVisible()) {
					cancelDownloadItem.setVisible(false);
					invalidated = true;
				}
			}
			
			if (deleteItem != null) {
				if (deleteItem.isVisible()) {
					deleteItem.setVisible(false);
					invalidated = true;
				}
			}						
		}
		
		if (invalidated) {
			this.invalidateOptionsMenu();
		}		
	}
	
	final void setCurrentTimeText(final String timeText) {
		if (currentTimeText == null) {
			currentTimeText = (TextView) this.findViewById(R.id.time_current);
		}
		
		if (currentTimeText != null) {
			currentTimeText.setText(timeText);
		}
	}

	/**
	 * The time text is reset even when no seek bar exists.
	 */
	final void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		}
		
		if (seekBar != null) {
			seekBar.setProgress(0);
		}	
		
		this.setCurrentTimeText("0:00");			
	}
	
	/**
	 * Does nothing without a bound player. It looks the seek bar up on every call. When the
	 * service is prepared on this playlist and track, it takes max, position and total time from
	 * the service; otherwise it shows the position the cache saved for this track.
	 */
	final void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		
		if (seekBar != null && audioService != null) {
			int progress = 0;			
			boolean sameTrack = false;
			String currentTimeTextTmp = null;
						
			sameTrack = ((playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) &&
					(audioService.getTrackIndex() == trackIndex));			
			
			if (audioService.isPrepared() && sameTrack) {
				
				seekBar.setMax(audioService.getDuration());					

				progress = audioService.getPosition();

				if (progress > 0) {
					seekBar.setProgress(progress);
					currentTimeTextTmp = TimeFormatter.formatMillis(progress);
					this.setCurrentTimeText(currentTimeTextTmp);
				} else {
					seekBar.setProgress(0);
					this.setCurrentTimeText("0:00");	
				}					
				
				// A non-positive duration shows 0:00 as the total time.
				int totalDuration = audioService.getDuration();
				
				if (totalDuration > 0) {
					currentTimeTextTmp = TimeFormatter.formatMillis(totalDuration);
					this.setTotalTimeText(currentTimeTextTmp);
				} else {
					this.setTotalTimeText("0:00");
				}
				
				boolean playing = audioService.isPlaying();

				if (playing) {
					// While playing, positionUpdater is scheduled to run one second later.
					seekBar.postDelayed(positionUpdater, 1000);
				}
			} else {
				AudioItem audioItem = null;
				
				if (playlist != null) {
					audioItem = playlist.getItem(trackIndex);
				}
				
				if (audioCache != null && audioItem != null) {
					progress = audioCache.getInt(audioItem.getUri());

					if (progress > 0) {
						seekBar.setProgress(progress);
						currentTimeTextTmp = TimeFormatter.formatMillis(progress);
						this.setCurrentTimeText(currentTimeTextTmp);
					} else {
						seekBar.setProgress(0);
						this.setCurrentTimeText("0:00");	
					}		
				} else {
					seekBar.setProgress(0);
				}
			}

			// A new listener is attached on every call, replacing the earlier one.
			seekBar.setOnSeekBarChangeListener(new EpisodeSeekBarListener7(this));
			boolean playing = audioService.isPlaying();
		
			// The buttons show playing only when the service plays this exact track; another track
			// playing leaves the play button up.
			playing = (playing && sameTrack);
			this.updatePlayPauseButtons(playing);
		}
	}
	
	final void stopTimer() {
		if (progressTimer != null) {
			progressTimer.start();
		}
	}
		
	final void startTimer() {
		if (progressTimer != null) {
			// Has an effect only once currentTimeText has been looked up; it then also makes the
			// current time visible.
			if (currentTimeText != null) {
				progressTimer.stop();
				currentTimeText.setVisibility(View.VISIBLE);	
			}
		}	
	}


	
	@Override
	public void onBackPressed() {
		// The hook runs before finish closes this screen.
		ActivityHooks.onBackPressed(this);
			
		this.finish();
	}
	
	@Override
	public boolean onContextItemSelected(android.view.MenuItem aItem) {
		boolean handled = true;
		
		// Ids 11 to 19 are the ones onCreateContextMenu adds through addMenuItem.
		switch (aItem.getItemId()) {
			// Download-and-play. Without a cache binding, the same request goes to the cache
			// service as an intent with AUTOPLAY true.
			case 11:
				if (audioCache != null) {
					audioCache.download(this.getCurrentUri(), false, true);
				} else {
	  				final Intent cacheIntent = new Intent("com.stream.alquran.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
	  				cacheIntent.putExtra("com.stream.alquran.extra.FROM_URI", this.getCurrentUri());
	  				cacheIntent.putExtra("com.stream.alquran.extra.AUTOPLAY", true);
	  				this.startService(cacheIntent);							
				}													
				break;
				
			case 12:
				if (audioCache != null) {
					audioCache.download(this.getCurrentUri(), false, false);
				} else {
	  				final Intent cacheIntent = new Intent("com.stream.alquran.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
	  				cacheIntent.putExtra("com.stream.alquran.extra.FROM_URI", this.getCurrentUri());
	  				cacheIntent.putExtra("com.stream.alquran.extra.AUTOPLAY", false);
	  				this.startService(cacheIntent);													
				}	
				break;
				
			// Cancel works only through a bound cache; with none, nothing happens.
			case 13:
				if (audioCache != null) {
					audioCache.cancelDownload(this.getCurrentUri());
				}
				break;				
			
			case 14:
				this.startPlayback(PlayMode.STREAM);					
				break;
				
			// Uses the mode from preferences, whereas id 14 always streams.
			case 15:
				this.startPlayback(playMode);					
				break;				
				
			case 16:
				if (this.isPlayingCurrentTrack()) {
					this.pausePlayback();
				}
				break;	
				
			case 17:
				if (this.isPlaylistActive()) {
					this.startService(new Intent("com.stream.alquran.audio.action.STOP", null, this.getApplicationContext(), AudioService.class));				
				}
				break;	
				
			// Rewinds the service to 0 and clears the stored position of the playlist's current
			// item. The seek bar resets only if that item is this screen's track.
			case 18:
				if (this.isPlaylistActive()) {
					audioService.seekTo(0);
					
					if (audioCache != null && playlist != null) {
						AudioItem currentItem = playlist.getCurrentItem();

						if (currentItem != null) {
							audioCache.putInt(currentItem.getUri(), 0);
						}
					}
					
					if (this.getSeekBar() != null) {
						if (this.isPlayingCurrentTrack()) {							
							seekBar.setProgress(0);		
							this.setCurrentTimeText("0:00");
						}
					}
				}
				break;					
				
			// Delete goes through the bound cache, or as a DELETE intent carrying the current URI.
			case 19:
				if (audioCache != null) {
					audioCache.deleteFile(this.getCurrentUri());
				} else {
	  				final Intent cacheIntent = new Intent("com.stream.alquran.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
	  				cacheIntent.putExtra("com.stream.alquran.extra.FROM_URI", this.getCurrentUri());
	  				this.startService(cacheIntent);						
				}
				break;								
				
			default:
				handled = super.onContextItemSelected(aItem);
		}
		
		return handled;
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        this.setContentView(R.layout.podcast_episode_podcast12524);
         
        final TextView statusTextTmp = (TextView) findViewById(R.id.status_text);        
        
        if (statusTextTmp != null) {
        	try {
        		// If the color cannot be parsed, the layout's own color stays.
        		statusTextTmp.setTextColor(ColorParser.parseColor("#bebebe"));
        	} catch (IllegalArgumentException e) {
        	}
        }        
        
        if (playButton == null) {
        	playButton = (ImageButton) this.findViewById(R.id.play);
        }
        
        if (playButton != null) {       	
        	playButton.setOnClickListener(playClickListener);        	
    		// The play and pause buttons also open the context menu on a long press.
    		this.registerForContextMenu(playButton);
        }
        
        if (pauseButton == null) {
        	pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        
        if (pauseButton != null) {        	
        	pauseButton.setOnClickListener(pauseClickListener);
    		this.registerForContextMenu(pauseButton);
        }
        
        if (buttonsView == null) {
        	buttonsView = this.findViewById(R.id.buttons);
        }
        
        if (buttonsView != null) {
    		this.registerForContextMenu(buttonsView);   
        }         
        
        if (titleId == (-1)) {
        	titleId = ActionBarHelper.getSectionIndex(this, "com.stream.alquran.Podcast12524");
        }
        
        final ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
        	ActionBarHelper.setupActionBar(actionBar, true, homeAsUpHelper.shouldUseHomeAsUp(this, "list"));
        	            	           
            // A negative index means no section title was found, so the app name is used.
            if (titleId >= 0) {
                ActionBarHelper.setTitle(actionBar, ActionBarHelper.getTitle(this, titleId));
            } else {
                ActionBarHelper.setTitle(actionBar, this.getString(R.string.app_name));
            }            
        }                   
		
        this.backgroundImage = (ImageView) this.findViewById(R.id.background_image);
        
        if (this.backgroundImage != null) {        	
           	ImageLoader.loadImage(this.backgroundImage, this.getResources(), R.drawable.podcast12524_background_image);
        }           
        
        View backgroundFrosting = this.findViewById(R.id.background_frosting);
        
        if (backgroundFrosting != null) {
        	backgroundFrosting.setBackgroundColor(2134061875);
        }
		
        // A saved trackIndex is shown here only if a playlist already exists; otherwise onStart
        // shows it after loading the playlist.
        if (savedInstanceState != null) {
        	trackIndex = savedInstanceState.getInt("Track");
        	
        	if (playlist != null && trackIndex != -1) {
				showTrack(trackIndex);        		
        	}        	
        }
        
        if (playlist != null) {
    		if (trackIndex == -1) {
    			Intent passedIntent = this.getIntent();
    	
    			if (passedIntent != null) {
					// The playlist is fetched again before the TRACK_INDEX extra is shown.
					final int passed = passedIntent.getIntExtra("TRACK_INDEX", -1);
					playlist = Podcast12524_PlaylistManager.getCurrentPlaylist();
					showTrack(passed);										
    			}
    		}        	
        }           
		
		ActivityHooks.onCreate(this);		 
        
        // The volume keys then adjust music volume while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);     
    }
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo); 
		
		if (menu != null) {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
			
			// Entries depend on the track. A remote, uncached track offers download, cancel and
			// stream; otherwise play, pause and stop follow the player state. Rewind and delete
			// are considered in both cases.
			if (audioCache != null && playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);
											
				if (audioItem != null && audioItem.isRemote() && !audioCache.isLoaded(this.getCurrentUri())) {
					if (downloadsEnabled) {
						if (this.canDownload(this.getCurrentUri())) {		
				            addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);            
				            addMenuItem(menu, 12, R.string.audio_context_menu_download);	                       

						}
					}
					
					if (this.isQueuedOrDownloading(this.getCurrentUri())) {
						addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
					}
					
					boolean stream = false;
					String uri = this.getCurrentUri();
					CacheState status;
					
					if (audioCache != null) {
						status = audioCache.loadItem(uri);
						// Stream is offered only when the track is in none of these states, e.g.
						// not while it is paused or downloading.
						stream = (status != CacheState.STREAMING && status != CacheState.DOWNLOADING && status != CacheState.DOWNLOADED && status != CacheState.PLAYING && status != CacheState.PAUSED);
					} else {
						stream = false;
					}
					
					if (stream) {
						addMenuItem(menu, 14, R.string.audio_context_menu_stream);
					}
			        
					if (this.isPlayingCurrentTrack() && (this.audioService.isPlaying())) {
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}
			        								
					if (this.isPlayingCurrentTrack() && (this.audioService.isPlaying() || this.audioService.isPaused())) {
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
				} else if (audioService != null) {
					// With a bound player, Play is offered unless this exact track is already
					// playing.
					if (!this.isPlayingCurrentTrack() || !(this.audioService.isPlaying())) {
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
					
					if (this.isPlayingCurrentTrack() && (this.audioService.isPlaying())) {
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}
			        								
					if (this.isPlayingCurrentTrack() && (this.audioService.isPlaying() || this.audioService.isPaused())) {
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}							
				} else {
					if (!(this.isPlayingCurrentTrack() && (this.audioService.isPlaying()))) {
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					} 
				}
				
				// Rewind needs a seek-bar position above 0.
				if (seekBar != null) {
					if (seekBar.getProgress() > 0) {					
						addMenuItem(menu, 18, R.string.audio_context_menu_rewind);					
					}
				}
				
				// Delete appears whenever the cache holds a copy of the current URI.
				if (audioCache.isLoaded(this.getCurrentUri())) {
					addMenuItem(menu, 19, R.string.audio_context_menu_delete);
				}					
			}		
		}			
	}
	
	@Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            // Dialog id 0 is the about dialog; other ids go to the superclass.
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
		  MenuInflater menuInflater = this.getSupportMenuInflater();
		  menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);	

		  // The items are kept so that updateMenuItems and onPrepareOptionsMenu can toggle them
		  // later.
		  gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);

		  downloadItem = menu.findItem(R.id.download);
		  cancelDownloadItem = menu.findItem(R.id.cancel_download);
		  deleteItem = menu.findItem(R.id.delete);
		  
		  // When sharing is off, the share item is removed from the menu.
		  if (this.shareEnabled) {
			 MenuItem shareMenuItem = menu.findItem(R.id.share);

			 if (shareMenuItem != null) {
				ShareActionProvider actionProvider = (ShareActionProvider) shareMenuItem.getActionProvider();

				if (actionProvider != null) {
					actionProvider.setShareHistoryFileName("share_history.xml");

                        		
					String shareText = "";
					String appTitle = this.getTitle().toString();
					AudioItem item;
					String trackTitle;

					if (playlist != null) {
						item = playlist.getItem(this.trackIndex);                      

						if (item != null) {
							trackTitle = item.getTitle();
							boolean hasArtist = false;
							boolean hasReleaseName = false;
							boolean hasDate = false;
							String artistString = item.getArtist();
							String releaseNameString = item.getAlbum();
							String releaseDateString = item.getDate();
							String extraInfo = "";
                                				            				            				                                
							if (artistString != null && artistString.length() > 0) {	   	
								hasArtist = true;
							}            				            				            	
					
							if (releaseNameString != null && releaseNameString.length() > 0) {	    	
								hasReleaseName = true;
							}
					
							if (releaseDateString != null && releaseDateString.length() > 0) {
								hasDate = true;
							}		   

							// Builds "title (artist, album, date)" and leaves out the parts that
							// are absent. For example, title T with only a date D gives "T (D)",
							// and with none of the three just "T". The URI follows after a space.
							if (hasArtist || hasReleaseName || hasDate) {	    
								extraInfo = trackTitle + " (";

								if (hasArtist) { 
									extraInfo += artistString;

									if (hasReleaseName) {	    		
										extraInfo += ", " + releaseNameString;
									}
		   	            
									if (hasDate) {
										Date tmpDate = DateParser.parse(releaseDateString);
										
										if (tmpDate != null) {
											// A date DateParser cannot read is dropped from the
											// text.
											extraInfo += ", " + DateUtils.formatDateTime(this, tmpDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
										}
									}
								} else if (hasReleaseName) {
									extraInfo += releaseNameString;
		        		
									if (hasDate) {
										Date tmpDate = DateParser.parse(releaseDateString);
										
										if (tmpDate != null) {
											extraInfo += ", " + DateUtils.formatDateTime(this, tmpDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
										}
									}						
								} else if (hasDate) {
									Date tmpDate = DateParser.parse(releaseDateString);
									
									if (tmpDate != null) {
										extraInfo += DateUtils.formatDateTime(this, tmpDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
                                 			                                            			                                            			                                            	
								extraInfo += ")";
							} else {
								extraInfo = trackTitle;
							}
                        			                        			                        
							shareText = extraInfo + " ";			                        			                        			                        
							shareText += item.getUri();
						}
					} else {
						// Without a playlist the screen title is shared instead.
						shareText = appTitle;
					}
					
					Intent shareIntent = new Intent(Intent.ACTION_SEND);
					shareIntent.setType("text/plain");
					// The text is wrapped in the listening_to string before it goes into the
					// plain-text send intent.
					shareIntent.putExtra(Intent.EXTRA_TEXT, this.getString(R.string.listening_to, shareText));
					actionProvider.setShareIntent(shareIntent);					                                                   
				}					
			}	  	
		  } else {
			  menu.removeItem(R.id.share);
		  }
		  
		  // The items shared by all screens are added after this screen's own items.
		  ActionBarHelper.addCommonItems(menuInflater, menu, true);
		  
		  return super.onCreateOptionsMenu(menu);
	}

		
	@Override
    protected void onDestroy() {
		ActivityHooks.onDestroy(this);
       
		super.onDestroy();
		
		// The timer is stopped before the views go, so it cannot keep running with the destroyed
		// screen.
		if (progressTimer != null) {
			progressTimer.stop();
		}
		if (this.getSeekBar() != null) {
			// Removes a pending positionUpdater so it cannot run against the destroyed screen.
			seekBar.removeCallbacks(positionUpdater);
		}
		
		if (this.backgroundImage != null) {
			// Dropping both drawables lets the background image go with the activity.
			this.backgroundImage.setImageDrawable(null);
			this.backgroundImage.setBackgroundDrawable(null);			
			this.backgroundImage = null;
		}			
	}
	
	@Override
	protected void onNewIntent(Intent aIntent) {
		// Reuses this activity for a new request. The playlist is replaced only if the manager has
		// one, and the track switches only when TRACK_INDEX is given.
		if (aIntent != null) {
			this.setIntent(aIntent);
			
			Playlist tmpPlaylist = Podcast12524_PlaylistManager.getCurrentPlaylist();
			if (tmpPlaylist != null) {
				this.playlist = tmpPlaylist;
			}
				
			int passed = aIntent.getIntExtra("TRACK_INDEX", -1);	
				
			if (passed != -1) {
				this.showTrack(passed);
			}
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		
		switch (item.getItemId()) {
			case R.id.stop:
				if (this.isPlaylistActive()) {
					this.startService(new Intent("com.stream.alquran.audio.action.STOP", null, this.getApplicationContext(), AudioService.class));				
				}
				handled = true;
				break;
				
			case R.id.preferences:
				this.startActivity(new Intent(this, PodcastPreferences.class));
				handled = true;
				break;				
				
			case R.id.download:
				if (audioCache != null) {
					// Unlike the context menu, this download never starts playback afterwards.
					audioCache.download(this.getCurrentUri(), false, false);
				} else {
	  				final Intent cacheIntent = new Intent("com.stream.alquran.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
	  				cacheIntent.putExtra("com.stream.alquran.extra.FROM_URI", this.getCurrentUri());
	  				cacheIntent.putExtra("com.stream.alquran.extra.AUTOPLAY", false);
	  				this.startService(cacheIntent);						
				}
				handled = true;
				break;
				
			case R.id.cancel_download:
				if (audioCache != null) {
					audioCache.cancelDownload(this.getCurrentUri());
				}
				handled = true;
				break;				
				
			case R.id.goto_current_track:
				if (playlist != null) {
					// Shows the track the playlist reports as current, or a toast when there is
					// none or no playlist at all.
					int currentTrack = playlist.getCurrentIndex();

					if (currentTrack != -1) {
						showTrack(currentTrack);					
					} else {
						Toast current = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
						current.show();
					}
					
				} else {
					Toast noplaylist = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
					noplaylist.show();
				}
				
				handled = true;
				break;
				
			case R.id.rewind:
				if (this.isPlaylistActive()) {
					// Same rewind as context id 18: the service and the stored position go to 0,
					// and the seek bar resets only for this screen's track.
					audioService.seekTo(0);	
					
					if (audioCache != null && playlist != null) {
						AudioItem currentItem = playlist.getCurrentItem();

						if (currentItem != null) {
							audioCache.putInt(currentItem.getUri(), 0);
						}
					}					
					
					if (this.getSeekBar() != null && this.isPlayingCurrentTrack()) {										
						seekBar.setProgress(0);
						this.setCurrentTimeText("0:00");
					}
				}
				handled = true;
				break;	
				
			case R.id.delete:
				if (audioCache != null) {
					audioCache.deleteFile(this.getCurrentUri());
				} else {
	  				final Intent cacheIntent = new Intent("com.stream.alquran.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
	  				cacheIntent.putExtra("com.stream.alquran.extra.FROM_URI", this.getCurrentUri());
	  				this.startService(cacheIntent);						
				}
				handled = true;
				break;					
					
			default:
				// Items ActionBarHelper recognizes are handled there; the rest go to the
				// superclass.
				if (!ActionBarHelper.handleMenuItem(this, item)) {					
					handled = super.onOptionsItemSelected(item); 
				} else {
					handled = true;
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
		super.onPrepareDialog(id, dialog);
	}
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoCurrentTrackItem != null) {        	
        	if (playlist != null && audioService != null) {
        		boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrack = -1;
				currentTrack = playlist.getCurrentIndex();

				// Hidden when the service plays another playlist, no track is current, or the
				// current track is already shown.
				if (!isPlaylistPlaying || currentTrack == -1 || currentTrack == trackIndex) {
					gotoCurrentTrackItem.setVisible(false);
				} else {
					gotoCurrentTrackItem.setVisible(true);
				}					
        	} else {
        		gotoCurrentTrackItem.setVisible(false);
        	}			
		}
		      
        // The download items are recomputed on every prepare, also gated by downloadsEnabled.
        if (downloadsEnabled && audioCache != null && playlist != null) {
			final String currentUri = this.getCurrentUri();
			AudioItem audioItem = playlist.getItem(trackIndex);
			boolean downloadable = (audioItem != null && audioItem.isRemote() && !audioCache.isLoaded(currentUri));
						
			if (downloadItem != null) {				
				final boolean enabled = (downloadable && this.canDownload(currentUri));

				downloadItem.setVisible(enabled);				
			}

			if (cancelDownloadItem != null) {				
				// Here cancel counts QUEUED as well as DOWNLOADING.
				final boolean enabled = (downloadable && this.isQueuedOrDownloading(currentUri));

				cancelDownloadItem.setVisible(enabled);	
			}
			
			if (deleteItem != null) {				
				final boolean enabled = (audioItem != null && audioItem.isRemote() && audioCache.isLoaded(this.getCurrentUri()));

				deleteItem.setVisible(enabled);					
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
		
		// Read back in onCreate under the same "Track" key.
		outState.putInt("Track", this.trackIndex);
	
	}	
	
	@Override
	protected void onStart() {
		super.onStart();		
		
		ActivityHooks.onStart(this);
		
		// The playlist is loaded from Podcast12524_PlaylistManager only when the screen has none
		// yet.
		if (playlist == null) {
			playlist = Podcast12524_PlaylistManager.getCurrentPlaylist();
			playlist = Podcast12524_PlaylistManager.getCurrentPlaylist();
			Playlist tmpPlaylist = playlist;					
		}			
					
		if (playlist != null) {
			// A track already chosen, such as one restored from saved state, wins over the
			// intent's TRACK_INDEX.
			if (trackIndex != - 1) {
				showTrack(trackIndex); 					
			} else {
				Intent intent = this.getIntent();
				if (intent != null) {
					int passed = intent.getIntExtra("TRACK_INDEX", -1);	
					if (passed != -1) {
						this.showTrack(passed);
					}
				}
			}	
		}			
		
		playMode = PodcastPreferences.getPlayMode(this);

		// The bound and binding flags stop a second bind while one is pending or held; onStop
		// resets them after unbinding.
		if (!playerBound && !playerBinding) {
			playerBinding = true;
			
			final Intent playIntent = new Intent("com.stream.alquran.audio.action.START", null, getApplicationContext(), AudioService.class);
			playIntent.putExtra("com.stream.alquran.extra.PLAYER_TYPE", 2);
			this.bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
	
		if (!cacheBound && !cacheBinding) {
			cacheBinding = true;
			
			final Intent cacheIntent = new Intent("com.stream.alquran.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			this.bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
		}		

		// Each receiver is created and registered only if onStop has cleared it, so a repeated
		// start never registers it twice.
		if (audioServiceReceiver == null) {
			IntentFilter audioServiceFilter = new IntentFilter("com.stream.alquran.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction("com.stream.alquran.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("com.stream.alquran.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("com.stream.alquran.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("com.stream.alquran.broadcast.ERROR");			
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT); 

			audioServiceReceiver = new Podcast12524_Episode$AudioServiceReceiver(this);

			if (audioServiceReceiver != null) {
				this.registerReceiver(audioServiceReceiver, audioServiceFilter);
			}
		}
					
		if (fileDownloaderReceiver == null) {
			IntentFilter fileDownloaderFilter = new IntentFilter("com.stream.alquran.FileDownloader.broadcast.DOWNLOADED");
			fileDownloaderFilter.addAction("com.stream.alquran.FileDownloader.broadcast.PROGRESS");
			fileDownloaderFilter.addAction("com.stream.alquran.FileDownloader.broadcast.CANCELLED");
			fileDownloaderFilter.addAction("com.stream.alquran.FileDownloader.broadcast.ERROR");			
			fileDownloaderFilter.addCategory(Intent.CATEGORY_DEFAULT); 
		
			fileDownloaderReceiver = new Podcast12524_Episode$FileDownloaderReceiver(this);

			if (fileDownloaderReceiver != null) {
				this.registerReceiver(fileDownloaderReceiver, fileDownloaderFilter);
			}
		}
					
		if (audioCacheReceiver == null) {
			// These eight actions match the branches AudioCacheServiceReceiver handles.
			IntentFilter filesFilter = new IntentFilter("com.stream.alquran.AudioCache.broadcast.DOWNLOADED");
			filesFilter.addAction("com.stream.alquran.AudioCache.broadcast.STATUS_CHANGE");
			filesFilter.addAction("com.stream.alquran.AudioCache.broadcast.ALREADY_IN_CACHE");
			filesFilter.addAction("com.stream.alquran.AudioCache.broadcast.DELETED");				
			filesFilter.addAction("com.stream.alquran.AudioCache.broadcast.CANCELLED");
			filesFilter.addAction("com.stream.alquran.AudioCache.broadcast.ERROR");			
			filesFilter.addAction("com.stream.alquran.AudioCache.broadcast.LOADED");
			filesFilter.addAction("com.stream.alquran.AudioCache.broadcast.DOWNLOADING");
			filesFilter.addCategory(Intent.CATEGORY_DEFAULT); 

			audioCacheReceiver = new Podcast12524_Episode$AudioCacheServiceReceiver(this);

			if (audioCacheReceiver != null) {
				this.registerReceiver(audioCacheReceiver, filesFilter);
			}
		}	
		
		// Runs last; if no player is bound yet, it changes nothing.
		this.updateSeekBar();	
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		if (audioCache != null) {					
			// The cache is saved under the same file name that the LOADED branch of
			// AudioCacheServiceReceiver matches; without a binding, the save is sent as an intent.
			audioCache.saveCache("Podcast12524_cache.dat");
		} else {
			final Intent cacheIntent = new Intent("com.stream.alquran.AudioCache.action.SAVE_CACHE", null, this.getApplicationContext(), AudioCacheService.class);
			cacheIntent.putExtra("com.stream.alquran.extra.FILENAME", "Podcast12524_cache.dat");
			this.startService(cacheIntent);							
		}		
		
		// Unbinding also clears the flags and the service field, so onStart binds afresh and no
		// code keeps using a service after its binding ends.
		if (playerBound) {
			this.unbindService(playerConnection);
			playerBound = false;
			playerBinding = false;
			audioService = null;
		}
		
		if (cacheBound) {
			this.unbindService(cacheConnection);
			cacheBound = false;
			cacheBinding = false;
			audioCache = null;
		}

		// Unregistering and nulling each receiver lets the next onStart register a fresh one.
		if (audioServiceReceiver != null) {
			this.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (fileDownloaderReceiver != null) {
			this.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		
		if (audioCacheReceiver != null) {
			this.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}
		
		// The cached views are dropped so they are looked up again after a restart.
		statusText = null;
		seekBar = null;
		
		ActivityHooks.onStop(this);		
	}	
}
