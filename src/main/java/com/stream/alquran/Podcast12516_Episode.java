/*
 * Shows one track of a podcast playlist with its title, position, date, description, duration and
 * elapsed time, and offers play, pause, stop, rewind, stream, download, cancel and delete through
 * context and options menus. onStart loads the last playlist, binds AudioService and
 * AudioCacheService and registers three broadcast receivers; onStop saves the cache file, unbinds
 * and unregisters. audioService and audioCache are null before binding and after onStop, so nearly
 * every method checks them. showTrack is the main refresh path, and the receivers call the
 * package-private methods to keep status, seek bar and menus in step.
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

public class Podcast12516_Episode extends SherlockActivity
{
	/**
	 * Name of the cache data file: onStop saves the cache under it, and the cache receiver
	 * compares it with the filename of a LOADED broadcast.
	 */
	static final String CACHE_FILENAME = "Podcast12516_cache.dat";
	private static HomeAsUpHelper themeHelper = new HomeAsUpHelper();
	private ImageView backgroundImage;
	private Podcast12516_Episode$AudioServiceReceiver audioServiceReceiver;
	private Podcast12516_Episode$FileDownloaderReceiver fileDownloaderReceiver;
	private Podcast12516_Episode$AudioCacheServiceReceiver audioCacheReceiver;
	/**
	 * Connection callbacks passed to bindService in onStart and startPlaybackService, and to
	 * unbindService in onStop.
	 */
	private ServiceConnection serviceConnection = new EpisodeServiceConnection3(this);
	private ServiceConnection cacheServiceConnection = new EpisodeCacheServiceConnection2(this);
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	TextView currentTimeText;
	private TextView totalTimeText;
	SeekBar seekBar;
	private TextView statusText;
	private MenuItem gotoCurrentItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	/**
	 * Download progress bar, looked up lazily by the two download-related receivers and shared
	 * between them.
	 */
	ProgressBar downloadProgress;
	/**
	 * Gates the download entries in both the context menu and onPrepareOptionsMenu.
	 */
	private static boolean downloadEnabled = true;
	private boolean shareEnabled = false;
	/**
	 * Blink task for the elapsed-time text: pauseTimer starts it, while startTimer and onDestroy
	 * stop it.
	 */
	private RepeatingTask progressTimer = new RepeatingTask(new EpisodeBlinkTask(this));
	boolean resumePending;
	/**
	 * -1 until onCreate looks up this section's index for the action bar title.
	 */
	int titleIndex = -1;
	/**
	 * Index of the displayed track in playlist, with -1 meaning none; onSaveInstanceState stores
	 * it under "Track" and onCreate reads it back.
	 */
	int trackIndex = -1;
	/**
	 * serviceBinding is set before bindService so onStart does not request a second binding while
	 * one is pending; onStop clears both flags, but only when the service is bound.
	 */
	private boolean serviceBinding;
	boolean serviceBound;
	private boolean cacheBinding;
	boolean cacheBound;
	AudioService audioService;
	AudioCacheService audioCache;
	Playlist playlist;
	/**
	 * Play mode used by the context menu's Play entry; onStart replaces the default with the
	 * preference value.
	 */
	PlayMode playbackSource = PlayMode.STREAM;
	/**
	 * Runs the delayed state reset that the cache receiver posts after a delete.
	 */
	final Handler handler = new Handler();
	
	//Runnable posted on the seek bar every second while playing
	Runnable progressRunnable = new EpisodeProgressTask(this);
	
	//Play and pause click listeners
	private EpisodeSeekClickListener playClickListener = new EpisodeSeekClickListener(this, (byte) 0);
	private EpisodePlayClickListener2 pauseClickListener = new EpisodePlayClickListener2(this, (byte) 0);
	
	/*
	 * Helper methods to get resource objects 
	 */	
	final SeekBar getSeekBar() {
		// Looks the view up once and caches it; onStop clears the field so the view is found again
		// after a restart.
		if (seekBar == null)
			seekBar = (SeekBar) this.findViewById(R.id.seekbar); 
		
		return seekBar;
	}
	
	/**
	 * Returns the cached state for the URI unless it is NONE or the cache is unbound, in which
	 * case the default is used. For example, cached DOWNLOADED with default PLAYING gives
	 * DOWNLOADED, while cached NONE gives PLAYING.
	 */
	final CacheState resolveStatus(String currentUri, CacheState defStatus) {
		CacheState result = CacheState.NONE;
		
		if (audioCache != null)
			result = audioCache.loadItem(currentUri);
		
		if (result == CacheState.NONE)
			result = defStatus;
		
		return result;
	}
	
	/**
	 * Rebuilds the screen for the track at index: texts, status, duration, saved position, menu
	 * items and, when the service is bound, the play state. An index with no item leaves the
	 * screen and trackIndex unchanged.
	 */
	void showTrack(int index) {
		if (playlist != null) {
			final Playlist data = playlist;
			
			//Validate track index
			AudioItem track = data.getItem(index);
			
			if (track != null) {
				trackIndex = index;
				
				//Get item information
		        String trackTitle = track.getTitle();
		        String trackDescription = track.getDescription();
		        String trackDate = track.getDate();
		        
		        String trackDateFormatted = "";
		        
		        // A date that DateParser can read is shown relative to now, at minute resolution
		        // with abbreviated units; an unreadable one is shown as given, and an empty one
		        // hides the date line.
		        if (trackDate != null && trackDate.length() > 0) {
		            Date parsedDate = DateParser.parse(trackDate);
		            Date currentDate = new Date();
		            
        			if (parsedDate != null)     			
        				trackDateFormatted = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(), currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
        			else
        				trackDateFormatted = trackDate;
        		}
		        
	        	TextView titleText = (TextView) this.findViewById(R.id.title_text);	            		
        		if (titleText != null)
        			titleText.setText(trackTitle);
		        
	            TextView trackText = (TextView) this.findViewById(R.id.track_text);
	            
	            if (trackIndex != -1 && playlist != null) {
		            // The position is shown 1-based: trackIndex 0 in a 12-item playlist passes 1
		            // and 12 to the x_of_y string.
		            String positionText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
		            
	            	if (trackText != null) {
	            		trackText.setText(positionText);
	            		trackText.setVisibility(View.VISIBLE);
	            	}
	            }
	            else {
	            	if (trackText != null)
	            		trackText.setVisibility(View.GONE);
	            }
	            
	            TextView dateText = (TextView) this.findViewById(R.id.date_text);
	        	if (trackDateFormatted != null && trackDateFormatted.length() > 0) {
	        		if (dateText != null) {
	            		dateText.setText(trackDateFormatted);
	            		dateText.setVisibility(View.VISIBLE);
	        		}
	        	}
	        	else {
	        		if (dateText != null)
	        			dateText.setVisibility(View.GONE);
	        	}
        		
	        	TextView descriptionText = (TextView) this.findViewById(R.id.description_text);
	        	if (descriptionText != null) {
		        	// A null description shows the no_description text, so text from a previous
		        	// track never stays on screen.
		        	if (trackDescription != null)
		        		descriptionText.setText(trackDescription);
		        	else
		        		descriptionText.setText(getString(R.string.no_description));
	        	}	
	        	
	        	TextView artistHeading = (TextView) this.findViewById(R.id.artist_heading);
	        	View artistLine = (View) this.findViewById(R.id.artist_line);
	        	TextView artistText = (TextView) this.findViewById(R.id.artist_text);	        	
	        	if ("".length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					
					if (artistText != null) {
						artistText.setText("");
						artistText.setVisibility(View.VISIBLE);
					}
	        	}
	        	else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}

					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
	        	}
	        	
	        	//Set status text
	        	refreshStatus(track.getUri());
	        	
	        	//Set the total time text and seek bar max
	            if (track.getDuration() > 0) {
	        		// Durations are in seconds while the seek bar works in milliseconds, so 90 s
	        		// gives a max of 90000; a duration of 0 or less leaves the total text and the
	        		// max as they were.
	        		setTotalTimeText(TimeFormatter.formatSeconds(track.getDuration()));
	        		if (getSeekBar() != null)
	        			seekBar.setMax(track.getDuration() * 1000);
	            }
	        	
	            //Get previous track's position
	            restoreProgress(track.getUri());        	
	            
	            //Set the menu item text
	            updateGotoMenuItem();
	            updateMenuItems();
		
	            //Display playing / paused / stopped state
	            if (audioService != null) { 
		            // Applies the same per-state handling as the STATE_CHANGED branch of the
		            // service receiver, but reads the state directly from the bound service so a
		            // freshly shown track reflects current playback.
		            final AudioService service = audioService; 
		            
	            	updatePlayPauseButtons(service.isPlaying());
	            	PlaybackState serviceState = service.getState();
	    			
	    			if (serviceState == PlaybackState.Playing) {
	    				syncProgress();
	    				startTimer();
	    				updateStatusText(resolveStatus(getCurrentUri(), CacheState.PLAYING));
	    			}
	    			else if (serviceState == PlaybackState.Paused) {
	    				pauseTimer();
	    				updateStatusText(CacheState.PAUSED);
	    			}
	    			else if (serviceState == PlaybackState.Stopped) {
	    				resetProgress();
	    				startTimer();
	    				updateStatusText(resolveStatus(getCurrentUri(), CacheState.STOPPED));
	    			}
	    			else if (serviceState == PlaybackState.Preparing) {
	    				startTimer();
	    				
	    				//Set status to 'buffering' if the selected item
	    				//hasn't downloaded yet
	    				if (playlist != null) {
	    					AudioItem item = playlist.getItem(trackIndex);
	    					if (item != null) {
	    						if (item.isRemote() == true) {
	    							if (audioCache != null) {
	    								if (!audioCache.isLoaded(item.getUri())) {
	    									setStatusMessage(getString(R.string.buffering));
	    								}
	    							}
	    							else
	    								setStatusMessage(getString(R.string.buffering));
	    						}
	    					}	                						
	    				}
	    			} 
	            }

			}        
		} 
	}  

	
	/*
	 * Common audio service methods 
	 */
	
	void startPlaybackService(Intent intent) {
		//Start the service
    	startService(intent);
    	
    	//Bind to the service to update the UI while playing
    	if (!serviceBound) {
    		// startService keeps the service running apart from any binding; the bind is requested
    		// only while unbound, and when already bound the seek bar is re-synced instead.
    		serviceBinding = true;
    		bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    	}
    	else
    		syncProgress();
	}
	
	/**
	 * Adds the entry only when no item with this ID exists yet, so calling it again for the same
	 * ID does not create a duplicate.
	 */
	private static void addMenuItem(ContextMenu menu, int itemID, int title) {
		if (menu.findItem(itemID) == null)
			menu.add(Menu.NONE, itemID, Menu.NONE, title);
	}
	
	/*
	 * Audio state and status display helper methods
	 */
	
    void updateStatusText(CacheState cacheState) {
    	if (statusText == null)
    		statusText = (TextView) this.findViewById(R.id.status_text);
    	
    	if (statusText != null) {
    		String status;
	    		
    		// STOPPED and READY show an empty status line, and every other state shows its own
    		// label.
    		if (cacheState == CacheState.STOPPED || cacheState == CacheState.READY)
    			status = "";
    		else
    			status = cacheState.getLabel(this);
    		
    		statusText.setText(status);
    	}
    }
    
    /**
     * Starts the shown track, and does nothing unless the playlist holds a valid trackIndex. The
     * bound service gets the playlist first. Local files and assets play directly. Remote
     * non-stream items play from the cache when loaded, stream in STREAM mode, and otherwise start
     * a download that plays when done, if canDownload allows it and external storage is available.
     */
    void startPlayback(PlayMode mode) {
		if (playlist != null) {
			final Playlist data = playlist;

			//Verify track number
			if (data.isValidIndex(trackIndex)) {
				final AudioService service = audioService;
				
				if (service != null) {
					service.setPlaylist(data);
					service.refresh();
					service.setActive(true);
				}
				
				AudioItem audioItem = data.getItem(trackIndex);
				
				if (audioItem != null) {			
					final boolean isLocal = audioItem.isLocal();
					final boolean isAsset = audioItem.isAsset();
					final boolean isStream = audioItem.isStream();
					final boolean downloadable = audioItem.isRemote();
					
					if (isLocal || isAsset) {
						//Links are played directly without downloading
						Intent intent = new Intent("com.stream.alquran.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
						intent.putExtra("com.stream.alquran.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("com.stream.alquran.extra.PLAYER_TYPE", 2);
						// SEEK_TO is the seek bar progress in milliseconds; the same value is
						// saved in the cache as the track's resume position.
						int seekPosition = getSeekPosition();					
						intent.putExtra("com.stream.alquran.extra.SEEK_TO", seekPosition);
						
						if (audioCache != null)
							audioCache.putInt(audioItem.getUri(), seekPosition);
						
						updateStatusText(CacheState.PLAYING);
						
						startPlaybackService(intent);
					}
					else if (!isStream && downloadable) {
						//Playing a file to stream or download/cache
						if (audioCache != null) {
							if (audioCache.isLoaded(audioItem.getUri())) {
								//Play the cached file
								Intent intent = new Intent("com.stream.alquran.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
								intent.putExtra("com.stream.alquran.extra.TRACK_INDEX", trackIndex);
								intent.putExtra("com.stream.alquran.extra.PLAYER_TYPE", 2);
								int seekPosition = getSeekPosition();
								intent.putExtra("com.stream.alquran.extra.SEEK_TO", seekPosition);
								audioCache.putInt(audioItem.getUri(), seekPosition);
								
								// The status says STREAMING when the service is already streaming
								// this same file, and PLAYING otherwise.
								if (this.audioService != null && isCurrentFile(audioService.getCurrentItem().getUri()) && audioService.isStreaming())
									updateStatusText(CacheState.STREAMING);
								else
									updateStatusText(CacheState.PLAYING);
								
								startPlaybackService(intent);
							}
							//Determine whether to stream or download
							else if (mode == PlayMode.STREAM) {
								Intent intent = new Intent("com.stream.alquran.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
								intent.putExtra("com.stream.alquran.extra.TRACK_INDEX", trackIndex);
								intent.putExtra("com.stream.alquran.extra.PLAYER_TYPE", 2);
								int seekPosition = getSeekPosition();
								intent.putExtra("com.stream.alquran.extra.SEEK_TO", seekPosition);
								audioCache.putInt(audioItem.getUri(), seekPosition);
								
								// This is the reverse of the cached case: PLAYING when the service
								// already plays this file from a local copy, STREAMING otherwise.
								if (this.audioService != null && isCurrentFile(audioService.getCurrentItem().getUri()) && audioService.isPlayingLocalFile())
									updateStatusText(CacheState.PLAYING);
								else
									updateStatusText(CacheState.STREAMING);
								
								startPlaybackService(intent);
							}
							else if (canDownload(audioItem.getUri())) {
								String currentUri = audioItem.getUri();
								
								if (currentUri != null && currentUri.length() > 0) {
									if (StorageChecker.isExternalStorageAvailable()) {
										//Save pre-download seek position
										audioCache.putInt(audioItem.getUri(), getSeekPosition());
										//Start downloading to file, auto-play once download completes
										if (!audioCache.download(currentUri, false, true)) {
											Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
										}
									}
									else {
										//Storage media not available
										Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
									}
								}
							}
						}
						else {
							//No cache service available
							Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
						}
					}
				}
			}
		}
	}

	/**
	 * Swaps the play and pause buttons and gives the buttons container the listener that matches
	 * them: the pause button's listener while playing, the play button's otherwise.
	 */
	void updatePlayPauseButtons(boolean playing) {
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		
		if (buttonsView == null) {
			buttonsView = (View) findViewById(R.id.buttons);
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
     * False when the cache is unbound; otherwise true for every state except the four listed, for
     * example NONE, CANCELLED or ERROR.
     */
    private boolean canDownload(String url) {
    	boolean result = false;
    	
    	if (audioCache != null) {
    		CacheState state = audioCache.loadItem(url);
    		
    		if (state != CacheState.QUEUED && state != CacheState.DOWNLOADING && state != CacheState.DOWNLOADED && state != CacheState.PLAYING) {
    			result = true;
    		}
    	}
    	
    	return result;
    }
    
    /*
     * Audio play, pause, and stop
     */
    private boolean isPlaylistPlaying() {
    	// True when the service holds the same playlist as this screen, whatever track it is on.
    	boolean result = false;
    	
    	if (this.audioService != null && playlist != null)
    		result = playlist.isSamePlaylist(audioService.getPlaylist());

    	return result;
    }
    
    private boolean isQueuedOrDownloading(String url) {
    	boolean result = false;
    	
    	if (audioCache != null) {
    		CacheState state = audioCache.loadItem(url);
    		
    		if (state == CacheState.QUEUED || state == CacheState.DOWNLOADING)
    			result = true;
    	}
    	
    	return result;
    }
    
    private boolean isCurrentTrackActive() {
    	// Narrower than isPlaylistPlaying: the service must also be on the shown trackIndex.
    	boolean result = false;
    	AudioService service = audioService;
    	Playlist data = playlist;
    	
    	if (service != null && data != null) {
    		if (data.isSamePlaylist(service.getPlaylist()) && service.getTrackIndex() == trackIndex)
    			result = true;
    	}
    	
    	return result;
    }
    
    final boolean isCurrentFile(String filename) {
    	boolean result = false;
    	
        // getCurrentUri returns "" when no track is shown, so null and empty names are rejected to
        // keep them from matching.
        if (filename != null && filename.length() > 0) {
        	if (filename.equals(getCurrentUri()))
        		result = true;
       }   

        return result;
    }            
    
    final void pausePlayback() {
    	// For the active track, PAUSED is written to the cache before the PAUSE action is sent;
    	// for any other track nothing happens.
    	if (isCurrentTrackActive()) {
	    	//Save file state before being paused
	    	if (audioCache != null)
	    		audioCache.setItem(getCurrentUri(), CacheState.PAUSED);
	    	
	        Intent intent = new Intent("com.stream.alquran.audio.action.PAUSE", null, this.getApplicationContext(), AudioService.class);
	        startService(intent); 
    	}
    }      

    final void setStatusMessage(String text) {
    	if (statusText == null)
    		statusText = (TextView) this.findViewById(R.id.status_text);
    	
    	if (statusText != null)
    		statusText.setText(text);
    }
    
    private int getSeekPosition() {
    	// Seek bar progress in milliseconds, or 0 when the layout has no seek bar.
    	int seekPosition = 0;
    	if (getSeekBar() != null)
    		seekPosition = seekBar.getProgress();
    	
    	return seekPosition;
    }

    final void refreshStatus(String filename) {
		if (audioCache != null) {
			updateStatusText(audioCache.loadItem(filename));
		}
	}
	
    final String getCurrentUri() {
    	// Returns "" when there is no playlist or trackIndex has no item; callers test the length
    	// before matching on it.
    	String result = "";
    	AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
    	if (item != null)
    		result = item.getUri();
    	
    	return result;
    }

    /**
     * Saved positions are in milliseconds. A position of 0 or none resets the seek bar, unless the
     * service holds this track.
     */
    final void restoreProgress(String filename) {
    	if (audioCache != null) {
    		//Attempt to restore status and progress
            int pos = audioCache.getInt(filename);
            // A saved position of 0 or less is treated as no saved position.
            if (pos > 0) {
            	if (getSeekBar() != null) {
            		seekBar.setProgress(pos);
            		setCurrentTimeText(TimeFormatter.formatMillis(pos));
            	}
            }
            else if (!isCurrentTrackActive())
            	resetProgress();
    	}
    } 

    final void updateGotoMenuItem() {
    	if (gotoCurrentItem != null) {
    		boolean currentVisible = gotoCurrentItem.isVisible();
    		// Example: the service playing this playlist at index 3 while the screen shows 5 makes
    		// the item visible; playing index 5, or another playlist, hides it.
    		boolean gotoVisible = audioService != null && trackIndex != -1 && isPlaylistPlaying() && (playlist != null && playlist.getCurrentIndex() != trackIndex);
    		
    		// The menu is rebuilt only when the visibility actually changes.
    		if (currentVisible != gotoVisible) {
    			gotoCurrentItem.setVisible(gotoVisible);
    			
    			//Invalidate actionbar so that actionbar button is refreshed
    			invalidateOptionsMenu();
    		}
    	}
	}
    
    private void setTotalTimeText(String text) {
    	if (totalTimeText == null)
    		totalTimeText = (TextView) this.findViewById(R.id.time_total);
    	
		if (totalTimeText != null)
			totalTimeText.setText(text);
	}
    
    /**
     * Keeps the download, cancel and delete items in step with the cache after broadcasts. It
     * toggles only the items whose visibility changes and invalidates the menu at most once at the
     * end; without a cache or playlist, all three are hidden.
     */
    final void updateMenuItems() {   	
    	//Get the current cache state
    	boolean invalidateNeeded = false;
    	
    	if (audioCache != null && playlist != null) {  
        	String currentUri = getCurrentUri();
        	AudioItem item = playlist.getItem(trackIndex);
        	
        	// Remote items that are not yet in the cache count as downloadable.
        	boolean downloadable = item != null && item.isRemote() && !audioCache.isLoaded(currentUri);
        	
	    	//Show / hide download menu
	    	if (downloadItem != null) {
	    		boolean currentVisible = downloadItem.isVisible();
	    		boolean downloadVisible = downloadable && canDownload(currentUri);
	    		if (currentVisible != downloadVisible) {
	    			downloadItem.setVisible(downloadVisible);
	    			invalidateNeeded = true;
	    		}
	    	}
	    	
	    	//Show / hide cancel download menu
	    	if (cancelDownloadItem != null) {
	    		boolean currentVisible = cancelDownloadItem.isVisible();
	    		// Here the cancel item is shown only in the DOWNLOADING state, while
	    		// onPrepareOptionsMenu also shows it for QUEUED.
	    		boolean downloadVisible = downloadable && audioCache != null && audioCache.loadItem(currentUri) == CacheState.DOWNLOADING;
	    		if (currentVisible != downloadVisible) {
	    			cancelDownloadItem.setVisible(downloadVisible);
	    			invalidateNeeded = true;
	    		}
	    	}
	    	
	    	//Show / hide delete menu
	    	if (deleteItem != null) {
	    		boolean currentVisible = deleteItem.isVisible();
	    		// Delete applies only to remote items whose file is already in the cache.
	    		boolean deleteVisible = item != null && item.isRemote() && audioCache.isLoaded(getCurrentUri());
	    		if (currentVisible != deleteVisible) {
	    			deleteItem.setVisible(deleteVisible);
	    			invalidateNeeded = true;
	    		}
	    	}
    	}
    	else {
    		//Force hide menus if no cache service is available
	    	if (downloadItem != null && downloadItem.isVisible()) {
    			downloadItem.setVisible(false);
    			invalidateNeeded = true;
	    	}
	    	
	    	if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
    			cancelDownloadItem.setVisible(false);
    			invalidateNeeded = true;
	    	}
	    	
	    	if (deleteItem != null && deleteItem.isVisible()) {
    			deleteItem.setVisible(false);
    			invalidateNeeded = true;
	    	}
    	}  	
    	
    	if (invalidateNeeded)
    		invalidateOptionsMenu();    	
    }
    
    final void setCurrentTimeText(String text) {
    	if (currentTimeText == null) {
    		currentTimeText = (TextView) this.findViewById(R.id.time_current);
    	}
    	
		if (currentTimeText != null)
			currentTimeText.setText(text);
	}

	/**
	 * Sets the progress to 0 and the text to 0:00, leaving the seek bar max unchanged.
	 */
	final void resetProgress() {
		if (seekBar == null)
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		
		//Set current time text display to 0:00
		setCurrentTimeText("0:00");
	}

	/**
	 * If the service is prepared on the shown track, max, position and total time come from the
	 * service in milliseconds, and the progress runnable is scheduled one second ahead while it
	 * plays. Otherwise the position saved in the cache is shown, or 0. Every path with a bound
	 * service ends by attaching a seek listener and setting the buttons.
	 */
	final void syncProgress() {
		//Reset the SeekBar to the nowPlaying state and values
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		
		if (seekBar != null && audioService != null) {
			AudioService service = audioService;
			// The same test as isCurrentTrackActive, computed once for both the seek state and the
			// buttons.
			boolean isCurrentTrack = isPlaylistPlaying() && service.getTrackIndex() == trackIndex;
			
			if (service.isPrepared() && isCurrentTrack) {
				seekBar.setMax(service.getDuration());
				int position = service.getPosition();
				if (position > 0) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.formatMillis(position));
				}
				else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
				
				//Set total time text
				int duration = service.getDuration();
				if (duration > 0)
					setTotalTimeText(TimeFormatter.formatMillis(duration));
				else
					setTotalTimeText("0:00");
				
				//Setup the progress runnable if playing
				if (service.isPlaying())
					seekBar.postDelayed(progressRunnable, 1000);				
			}
			else {
				AudioItem track = null;
				if (playlist != null)
					track = playlist.getItem(trackIndex);
				
				if (audioCache != null && track != null) {
					int pos = audioCache.getInt(track.getUri());
					if (pos > 0) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.formatMillis(pos));
					} 
					else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				else {
					seekBar.setProgress(0);            
				}
			}
			
			//Register seek bar listener
			seekBar.setOnSeekBarChangeListener(new EpisodeSeekBarListener4(this));	            

			//Set up menu states for current play / pause / stop state
			boolean playing = audioService != null && audioService.isPlaying() && isCurrentTrack;
			// The pause button shows only while the service is playing this exact track.
			updatePlayPauseButtons(playing);
		}
	}

	/** On pause the elapsed time blinks. */
	final void pauseTimer() {
		if (progressTimer != null)
			progressTimer.start();
	}

	/**
	 * Stops the blink and shows the elapsed time, once currentTimeText has been found, which means
	 * setCurrentTimeText has run at least once.
	 */
	final void startTimer() {
		if (progressTimer != null && currentTimeText != null) {
			progressTimer.stop();
   	
			currentTimeText.setVisibility(View.VISIBLE);	    	
		}
	}
	
	@Override
	public void onBackPressed() {
		// The app-wide hook runs before finish closes the screen.
		ActivityHooks.onBackPressed(this);
		finish();
	}

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean result = true;

        // IDs 11 to 19 are the ones that onCreateContextMenu adds through addMenuItem.
        switch (item.getItemId()) {
		case 15: //Play
	    	startPlayback(playbackSource);
			break;
			
		case 14: //Stream
	    	startPlayback(PlayMode.STREAM);
			break;
			
		case 11: //Download and play
			// With the cache bound, the download is requested directly. Otherwise the same request
			// goes out as a DOWNLOAD intent with FROM_URI and AUTOPLAY extras, and startService
			// starts the cache service if needed.
			if (audioCache != null) {
				audioCache.download(getCurrentUri(), false, true);
			}
			else {
	    		Intent intent = new Intent("com.stream.alquran.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
	    		intent.putExtra("com.stream.alquran.extra.FROM_URI", getCurrentUri());
	    		intent.putExtra("com.stream.alquran.extra.AUTOPLAY", true);
	    		startService(intent);
			}
			break;
			
		case 12: //Download
			if (audioCache != null) {
				audioCache.download(getCurrentUri(), false, false);
			}
			else {
	    		Intent intent = new Intent("com.stream.alquran.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
	    		intent.putExtra("com.stream.alquran.extra.FROM_URI", getCurrentUri());
	    		intent.putExtra("com.stream.alquran.extra.AUTOPLAY", false);
	    		startService(intent);
            }
			break;
			
		case 13: //Cancel download
			if (audioCache != null)
				audioCache.cancelDownload(getCurrentUri());
			break;
			
		case 16: //Pause
			if (isCurrentTrackActive())
				pausePlayback();
			break;
			
        case 17: //Stop
            if (isPlaylistPlaying()) {
                Intent intent = new Intent("com.stream.alquran.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
                startService(intent);                   	
            }
        	break;
        	
		case 18: //Rewind
            if (isPlaylistPlaying()) {
            	// Rewinds the service, then zeroes the saved position of the playlist's current
            	// item, which need not be the shown track; the visible seek bar is reset only when
            	// the shown track is the active one.
            	audioService.seekTo(0);
            	
        		//Reset the saved seek position
				if (audioCache != null && playlist != null) {
					AudioItem audioItem = playlist.getCurrentItem();
					
					if (audioItem != null)
						audioCache.putInt(audioItem.getUri(), 0);
				}
            	
            	if (getSeekBar() != null && isCurrentTrackActive()) {
             		seekBar.setProgress(0);
             		setCurrentTimeText("0:00");
               	}
            }
            
            break;
            
		case 19: //Delete
			if (audioCache != null) {
				audioCache.deleteFile(getCurrentUri());
			}
			else {
	    		Intent intent = new Intent("com.stream.alquran.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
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
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.podcast_episode_podcast12516);

        //Set status text color
    	TextView statusView = (TextView) this.findViewById(R.id.status_text);
    	if (statusView != null) {
    		// A color that fails to parse leaves the default text color.
    		try {
    			statusView.setTextColor(ColorParser.parseColor("#bebebe"));
    		}
    		catch (IllegalArgumentException ignore) { ; }
    	}
    	
    	//Get player button resources
        if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
        }
        
		if (playButton != null) {
			//Register click listener and context menu
			playButton.setOnClickListener(playClickListener);
			// Long presses on both buttons and on their container open the menu built in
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
			buttonsView = (View) findViewById(R.id.buttons);
		}
		
    	if (buttonsView != null)
    		registerForContextMenu(buttonsView);
    	
    	//Set activity title
    	if (titleIndex == -1)
    		titleIndex = ActionBarHelper.getSectionIndex(this, "com.stream.alquran.Podcast12516");
    	
    	//Initialize themed activity's actionbar
    	ActionBar actionBar = this.getSupportActionBar();
    	if (actionBar != null) {
           ActionBarHelper.setupActionBar(actionBar, true, themeHelper.shouldUseHomeAsUp(this, "list"));
            
           // A section index of 0 or more selects the section's title; -1 means no section was
           // found, and the app name is used instead.
           if (titleIndex >= 0)
        	   ActionBarHelper.setTitle(actionBar, ActionBarHelper.getTitle(this, titleIndex));
           else
        	   ActionBarHelper.setTitle(actionBar, getString(R.string.app_name));
    	}
    	
    	//Show background image
    	backgroundImage = (ImageView) this.findViewById(R.id.background_image);
	    if (backgroundImage != null) {
	    	ImageLoader.loadImage(backgroundImage, this.getResources(), R.drawable.podcast12516_background_image);
	    }
	    
	    //Set frosting background
	    View frosting = this.findViewById(R.id.background_frosting);
	    
	    if (frosting != null) {
	    	frosting.setBackgroundColor(2134061875);
	    }
	    
    	if (savedInstanceState != null) {
    		// Bundle.getInt returns 0 when "Track" is absent; onSaveInstanceState always writes
    		// it.
    		trackIndex = savedInstanceState.getInt("Track");
    		   		
    		if (playlist != null && trackIndex != -1)
    			showTrack(trackIndex);
    	}   
    	
		//Display the track passed in the intent if no track has been restored
		if (playlist != null && trackIndex == -1) {
			Intent parentIntent = this.getIntent();
			
			if (parentIntent != null) {
				// A missing TRACK_INDEX gives -1, and showTrack changes nothing for an index
				// without an item.
				int index = parentIntent.getIntExtra("TRACK_INDEX", -1);
				
				//Get the last playlist
				playlist = Podcast12516_PlaylistManager.getLastPlaylist();
				
				//Display the requested track
				showTrack(index);
			}
		}
		
		ActivityHooks.onCreate(this);

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        
        // Apart from the header, entries are only added when both the cache and the playlist are
        // available.
        if (menu != null) {
        	menu.setHeaderTitle(R.string.audio_context_menu_title);
        	
        	if (audioCache != null && playlist != null) {
	        	AudioItem item = playlist.getItem(trackIndex);
	        	
	        	// A remote track that is not yet cached gets download, cancel and stream entries;
	        	// a cached or local track gets Play instead.
	        	if (item != null && item.isRemote() && !audioCache.isLoaded(getCurrentUri())) {
	        		//Add download menus if downloads are enabled and the track can be downloaded
	        		if (downloadEnabled && canDownload(getCurrentUri())) {
		                addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
		                addMenuItem(menu, 12, R.string.audio_context_menu_download);
	                }
	                
	        		if (isQueuedOrDownloading(getCurrentUri())) {
		                addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);	                		
	                }
	                
	                //Determine whether to allow streaming
	                boolean streamable = true;
	            	CacheState state = CacheState.NONE;
	                String filename = getCurrentUri();
	                if (audioCache != null) {
	                	state = audioCache.loadItem(filename);
		                // Streaming is offered only when the cache has no active state for the
		                // file, meaning it is not streaming, downloading, downloaded, playing or
		                // paused.
		                if (state == CacheState.STREAMING || state == CacheState.DOWNLOADING || state == CacheState.DOWNLOADED
		                		|| state == CacheState.PLAYING || state == CacheState.PAUSED) {
			                streamable = false;
		                }
	                }
	                if (streamable) {
	                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
	                }
	                
	                if (isCurrentTrackActive() && audioService.isPlaying())
	                	addMenuItem(menu, 16, R.string.audio_context_menu_pause);
	                
	                // Stop is offered while this track is playing or paused in the service.
	                if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused()))
	                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);	                    
	        	}
	        	else if (audioService != null) {
	                // With the service bound, Play appears unless this very track is already
	                // playing.
	                if (!isCurrentTrackActive() || !audioService.isPlaying()) {
		                addMenuItem(menu, 15, R.string.audio_context_menu_play);
	                }

	                if (isCurrentTrackActive() && audioService.isPlaying())
	                	addMenuItem(menu, 16, R.string.audio_context_menu_pause);
	                
	                if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused()))
	                    addMenuItem(menu, 17, R.string.audio_context_menu_stop); 
	        	}
	        	//Show play option when no audio service is bound
	        	else if (!isCurrentTrackActive() || !audioService.isPlaying()) {
	                addMenuItem(menu, 15, R.string.audio_context_menu_play);            		
	        	}
	    		
	    		// Rewind appears only once the seek bar has moved past 0, and Delete only when the
	    		// file is in the cache.
	    		if (seekBar != null && seekBar.getProgress() > 0)
	                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
	    		
	    		if (audioCache.isLoaded(getCurrentUri()))
	                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
        	}
        }
    }
    
    @Override
    protected Dialog onCreateDialog(int id)
    {
            Dialog dialog;

            switch (id)
            {

            // Dialog id 0 builds the about dialog; any other id goes to the default
            // implementation.
            case 0: //About dialog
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
    	MenuInflater inflater = this.getSupportMenuInflater();
    	inflater.inflate(R.menu.podcast_episode_options_menu, menu);
    	
		// The items are kept so updateMenuItems, updateGotoMenuItem and onPrepareOptionsMenu can
		// toggle them later; findItem returns null for items the menu file lacks, which those
		// methods check.
		gotoCurrentItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		
		//Update the share intent
		if (shareEnabled) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				ShareActionProvider shareActionProvider = (ShareActionProvider) shareMenuItem.getActionProvider();
				if (shareActionProvider != null) {
					shareActionProvider.setShareHistoryFileName("share_history.xml");
					
					//Get the text currently being played
					String currentAudioInfo = "";
					String currentAudioTitle = this.getTitle().toString(); 
					
					if (playlist != null) {
						AudioItem item = playlist.getItem(trackIndex);
						
						if (item != null) {
			            	String title = item.getTitle();
			            	String series = item.getArtist();
			            	String episode = item.getAlbum();
			            	String date = item.getDate();
			            	boolean hasSeries = series != null && series.length() > 0;
			            	boolean hasEpisode = episode != null && episode.length() > 0;
			            	boolean hasDate = date != null && date.length() > 0;

			            	// Builds "Title (Series, Episode, date)" and leaves out missing parts,
			            	// so with only a series and a date it gives "Title (Series, date)"; a
			            	// date that does not parse is dropped.
			            	if (hasSeries || hasEpisode || hasDate) {
			            		title += " (";
			            		if (hasSeries) {
			            			title += series;
			            			if (hasEpisode)
			            				title += ", " + episode;
			            			if (hasDate) {
			                            Date parsedDate = DateParser.parse(date);
			            				if (parsedDate != null)
			            					title += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
			            			}
			            		}
			            		else if (hasEpisode) {
			            			title += episode;
			            			if (hasDate) {
			                            Date parsedDate = DateParser.parse(date);
			            				if (parsedDate != null)
			            					title += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
			            			}
			            		}
			            		else if (hasDate) {
		                            Date parsedDate = DateParser.parse(date);
		            				if (parsedDate != null)
		            					title += DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);			            				
			            		}
			            		title += ")";
			            	}
			            	
							// The track URI follows the title so the shared text points at the
							// audio itself.
							currentAudioInfo = title + " " + item.getUri();
						}
					}
					else {
						currentAudioInfo = currentAudioTitle;
					}

			        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
			        shareIntent.setType("text/plain");
			        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, this.getString(R.string.listening_to, currentAudioInfo));
			        shareActionProvider.setShareIntent(shareIntent);
				}
			}
		}
		else {
			// With sharing off, the share item is removed from the inflated menu.
			menu.removeItem(R.id.share);
		}
    	
        ActionBarHelper.addCommonItems(inflater, menu, true);
    	
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    protected void onDestroy()
    {    
    	ActivityHooks.onDestroy(this);    	
    	
    	super.onDestroy();
    	
    	// The blink timer is stopped and any pending progress runnable is removed, so neither runs
    	// against a destroyed screen.
    	if (progressTimer != null)
    		progressTimer.stop();
    	if (getSeekBar() != null)
    		seekBar.removeCallbacks(progressRunnable);
    	
	    if (backgroundImage != null) {
	    	//Reset the background drawable to free up as much memory as possible
	    	backgroundImage.setImageDrawable(null);
	    	backgroundImage.setBackgroundDrawable(null);
	    	backgroundImage = null;
	    }
    }
	
    @Override
    protected void onNewIntent(Intent intent) {
			if (intent != null) {
					// setIntent makes later getIntent calls, such as the one in onStart, see this
					// new intent.
					this.setIntent(intent);
					
	        //Get the last playlist
					Playlist lastPlaylist = Podcast12516_PlaylistManager.getLastPlaylist();
					// The current playlist is kept when the manager has none to offer.
					if (lastPlaylist != null)
						playlist = lastPlaylist;
					
					// Display the requested newly launched track
					int selectedIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (selectedIndex != -1)
						showTrack(selectedIndex);
			}
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean result;
    	
    	switch (item.getItemId()) {
    	    	case R.id.preferences:
	    			startActivity(new Intent(this, PodcastPreferences.class));
	    			result = true;
	    			break;
	                
	    	    case R.id.stop:
		            if (isPlaylistPlaying()) {
		                Intent intent = new Intent("com.stream.alquran.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
		                startService(intent);                   	
		            }
	    	    	result = true;
	        		break;
	
	        // Jumps to the playlist's current track, or shows a toast when there is none or no
	        // playlist; the item counts as handled either way.
	        case R.id.goto_current_track:
	    		if (playlist != null) {
		        	int currentTrackIndex = playlist.getCurrentIndex();
		        	
		        	if (currentTrackIndex != -1){
						showTrack(currentTrackIndex);
						result = true;
		        	}
		        	else {
		        		Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
		        		result = true;
		        	}
	    		}
	    		else {
	    			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		    		result = true;
	    		}
	    		break;
	    		
			case R.id.download:
				if (audioCache != null) {
					audioCache.download(getCurrentUri(), false, false);
				}
				else {
		    		Intent intent = new Intent("com.stream.alquran.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
		    		intent.putExtra("com.stream.alquran.extra.FROM_URI", getCurrentUri());
		    		intent.putExtra("com.stream.alquran.extra.AUTOPLAY", false);
		    		startService(intent);
                }
				result = true;
				break;
				
			case R.id.cancel_download:
				if (audioCache != null)
					audioCache.cancelDownload(getCurrentUri());
				result = true;
				break;
				
			case R.id.delete:
				if (audioCache != null) {
					audioCache.deleteFile(getCurrentUri());
				}
				else {
		    		Intent intent = new Intent("com.stream.alquran.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
		    		intent.putExtra("com.stream.alquran.extra.FROM_URI", getCurrentUri());
		    		startService(intent);
                }
				result = true;
				break;
				
			case R.id.rewind:
	            if (isPlaylistPlaying()) {
	            	audioService.seekTo(0);
	            	
	            	//Reset the saved seek position
					if (audioCache != null && playlist != null) {
						AudioItem audioItem = playlist.getCurrentItem();
						
						if (audioItem != null)
							audioCache.putInt(audioItem.getUri(), 0);
					}
					
					if (getSeekBar() != null && isCurrentTrackActive()) {
	             		seekBar.setProgress(0);
	             		setCurrentTimeText("0:00");
	               	}
	            }
	            result = true;
	            break;
    		
    		default:
    			// Common action bar items are tried with the helper first, and anything it
    			// declines goes to the default handler.
    			result = ActionBarHelper.handleMenuItem(this, item);
    			if (!result)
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
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	
    	// The go-to item is visible only when the service holds this playlist at a set index that
    	// differs from the shown track.
    	if (gotoCurrentItem != null) {
    		if (playlist != null && audioService != null) {
    			boolean visible = false;
    			
    			visible = playlist.isSamePlaylist(audioService.getPlaylist());
        		int current = playlist.getCurrentIndex();
        		visible = visible && current != -1 && current != trackIndex;
        		
	        	gotoCurrentItem.setVisible(visible);
    		}
    		else
	        	gotoCurrentItem.setVisible(false);
    	}
    	
    	//Show download, cancel and delete items only if downloads are enabled and the cache is available
		if (downloadEnabled && audioCache != null && playlist != null) {
        	String currentUri = getCurrentUri();
			AudioItem item = playlist.getItem(trackIndex);
        	
        	boolean downloadable = item != null && item.isRemote() && !audioCache.isLoaded(currentUri);
        	
			if (downloadItem != null)
				downloadItem.setVisible(downloadable && canDownload(currentUri));
			
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(currentUri));
			
			if (deleteItem != null)
				deleteItem.setVisible(item != null && item.isRemote() && audioCache.isLoaded(getCurrentUri()));
		}
		else { 
			//Always keep download items hidden if download is disabled or if cache isn't available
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
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
            super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
    	super.onResume();
    	ActivityHooks.onResume(this);
    }
    
    @Override
    public Object onRetainNonConfigurationInstance() {
    	return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
            super.onSaveInstanceState(savedInstanceState);
            // Read back in onCreate so a recreated screen shows the same track.
            savedInstanceState.putInt("Track", trackIndex);
    }

    @Override 
    protected void onStart() {
    	super.onStart();
    	
    	ActivityHooks.onStart(this);
    	
		// The playlist is taken from the manager only when none is held yet.
		if (playlist == null) {
			playlist = Podcast12516_PlaylistManager.getLastPlaylist();
			playlist = Podcast12516_PlaylistManager.getLastPlaylist();
		}
    	
		if (playlist != null){
			//Display the requested track if no track was saved
			if (trackIndex != -1) {
				showTrack(trackIndex);
			}
			else {
				Intent parentIntent = this.getIntent();
				
				if (parentIntent != null) {
					int selectedIndex = parentIntent.getIntExtra("TRACK_INDEX", -1);
					
					if (selectedIndex != -1)
						showTrack(selectedIndex);
				}
			}
		}
    	
    	// Read on every start so preference changes apply when returning to the screen.
    	playbackSource = PodcastPreferences.getPlayMode(this);
    	
        // The bind is requested only when neither bound nor pending, since onStart runs again
        // after every stop.
        if (!serviceBound && !serviceBinding){
	    	serviceBinding = true;
	    	
	        Intent intent = new Intent("com.stream.alquran.audio.action.START", null, this.getApplicationContext(), AudioService.class);
        	// PLAYER_TYPE 2 matches the value that the service receiver and the play intents use
        	// for this screen.
        	intent.putExtra("com.stream.alquran.extra.PLAYER_TYPE", 2);
	        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        
        if (!cacheBound && !cacheBinding) {
	    	cacheBinding = true;
	    	
	        Intent intent = new Intent("com.stream.alquran.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
	        bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null; onStop unregisters
        // it and clears the field, so the next onStart registers a fresh one.
        if (audioServiceReceiver == null) {
        	IntentFilter filter = new IntentFilter();
        	
        	filter.addAction("com.stream.alquran.broadcast.STATE_CHANGED");
        	filter.addAction("com.stream.alquran.broadcast.NOW_PLAYING_TEXT_CHANGED");
        	filter.addAction("com.stream.alquran.broadcast.POSITION_CHANGED");
        	filter.addAction("com.stream.alquran.broadcast.TRACK_CHANGED");
        	filter.addAction("com.stream.alquran.broadcast.ERROR");
        	filter.addCategory(Intent.CATEGORY_DEFAULT);
        	audioServiceReceiver = new Podcast12516_Episode$AudioServiceReceiver(this);
        	
        	if (audioServiceReceiver != null)
        		registerReceiver(audioServiceReceiver, filter);
        }

        if (fileDownloaderReceiver == null) {
        	IntentFilter filter = new IntentFilter();
        	
        	filter.addAction("com.stream.alquran.FileDownloader.broadcast.DOWNLOADED");
        	filter.addAction("com.stream.alquran.FileDownloader.broadcast.PROGRESS");
        	filter.addAction("com.stream.alquran.FileDownloader.broadcast.CANCELLED");
        	filter.addAction("com.stream.alquran.FileDownloader.broadcast.ERROR");
        	filter.addCategory(Intent.CATEGORY_DEFAULT);
        	fileDownloaderReceiver = new Podcast12516_Episode$FileDownloaderReceiver(this);
        	
        	if (fileDownloaderReceiver != null)
        		registerReceiver(fileDownloaderReceiver, filter);
        }
        
        if (audioCacheReceiver == null) {
        	IntentFilter filter = new IntentFilter();
        	
        	filter.addAction("com.stream.alquran.AudioCache.broadcast.DOWNLOADED");
        	filter.addAction("com.stream.alquran.AudioCache.broadcast.STATUS_CHANGE");
        	filter.addAction("com.stream.alquran.AudioCache.broadcast.LOADED");
        	filter.addAction("com.stream.alquran.AudioCache.broadcast.DOWNLOADING");
        	filter.addAction("com.stream.alquran.AudioCache.broadcast.ALREADY_IN_CACHE");
        	filter.addAction("com.stream.alquran.AudioCache.broadcast.DELETED");
        	filter.addAction("com.stream.alquran.AudioCache.broadcast.CANCELLED");
        	filter.addAction("com.stream.alquran.AudioCache.broadcast.ERROR");
        	filter.addCategory(Intent.CATEGORY_DEFAULT);
        	audioCacheReceiver = new Podcast12516_Episode$AudioCacheServiceReceiver(this);
        	
        	if (audioCacheReceiver != null)
        		registerReceiver(audioCacheReceiver, filter);
        }
        
        //Reset the SeekBar to the nowPlaying state and values
        syncProgress();
    }
    
    @Override 
    protected void onStop() {
    	super.onStop();
    	
		// The cache is saved on every stop: directly when bound, otherwise through a SAVE_CACHE
		// intent that carries the file name.
		if (audioCache != null) {
			audioCache.saveCache(CACHE_FILENAME);
		}
		else {
    		Intent intent = new Intent("com.stream.alquran.AudioCache.action.SAVE_CACHE", null, this.getApplicationContext(), AudioCacheService.class);
    		intent.putExtra("com.stream.alquran.extra.FILENAME", CACHE_FILENAME);
    		startService(intent);
		}	
		
        // References are dropped after unbinding, so every later call sees the services as
        // unavailable until the next onStart binds again.
        if (serviceBound) {
            unbindService(serviceConnection);
	    	serviceBound = false;
	    	serviceBinding = false;
	    	audioService = null;
        }
        
        if (cacheBound) {
            unbindService(cacheServiceConnection);
	    	cacheBound = false;
	    	cacheBinding = false;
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
    	
    	// Cached views are cleared so the lazy lookups find them again after a restart.
    	statusText = null;
    	
        seekBar = null;
        
		ActivityHooks.onStop(this);
    }
}
