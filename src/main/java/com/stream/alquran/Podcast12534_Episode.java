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

/**
 * This activity displays an individual podcast episode and allows the user to perform several actions on it:
 * 
 * <ul>
 * <li>Play - Start playing the episode via {@link AudioService}. Depending on the configured play mode, the episode will
 * be either streamed or downloaded through {@link AudioCacheService}.</li>
 * <li>Pause - Pause playback.</li>
 * <li>Download - Download the episode to local storage.</li>
 * <li>Cancel download - Cancel the download of the episode.</li>
 * <li>Delete - Delete the episode from local storage.</li>
 * <li>Preferences - Open the Preferences activity.</li>
 * </ul>
 * 
 * The status display will show the current status of the file such as whether the file is being streamed, is part of a
 * current download, or whether the file has been downloaded.
 */
public class Podcast12534_Episode extends SherlockActivity 
{
	
	/**
	 * Not read or written anywhere in the shown code.
	 */
	boolean streamingStarted;
	/**
	 * The Android Handler Object.
	 */
	final Handler handler = new Handler();
	
	/**
	 * The ImageButton to start playback.
	 */
	private ImageButton playButton;
	
	/**
	 * The ImageButton to pause playback.
	 */
	private ImageButton pauseButton;
	
	/**
	 * The current playlist index being played.
	 */

	int trackIndex = -1;

	
	/**
	 * The service which will control playback.
	 */

	AudioService audioService;
	
	/**
	 * The cache service used to manage streaming and downloads.
	 */

	AudioCacheService audioCacheService;
	
	/**
	 * Whether the playback service has been bound to.
	 */

	boolean audioServiceBound;
	
	/**
	 * Whether the playback service bind is in progress.
	 */
	private boolean audioServiceBinding;

	/**
	 * Whether the share menu item is shown.
	 */
	private boolean shareEnabled = false;
	
	/**
	 * The current mode for streaming the file.
	 */
	PlayMode streamMode = PlayMode.STREAM;
	
	/**
	 * The episode's current playlist.
	 */

	Playlist playlist;
	
	/**
	 * The seek bar used to seek within the current episode.
	 */
	SeekBar seekBar;
	
	/**
	 * The current time display.
	 */
	TextView currentTimeText;
	
	/**
	 * The total time display.
	 */
	private TextView totalTimeText;
	
	/**
	 * The status text.
	 */
	private TextView statusText;
	
	/**
	 * The view which holds the Play and Pause buttons.
	 */
	private View buttonsView;
	
	/**
	 * The background image.
	 */
	private ImageView backgroundImage;
	
	/**
	 * The file download progress display.
	 */
	ProgressBar downloadProgress;
	
	/**
	 * The downloader broadcast receiver.
	 */
	private Podcast12534_Episode$FileDownloaderReceiver fileDownloaderReceiver;
	
	/**
	 * The audio cache service broadcast receiver.
	 */
	private Podcast12534_Episode$AudioCacheServiceReceiver audioCacheReceiver;
	
	/**
	 * The playback service broadcast receiver.
	 */
	private Podcast12534_Episode$AudioServiceReceiver audioServiceReceiver;
	
	/**
	 * The resource ID for this activity's title.
	 */
	int titleId = -1;
	
	/**
	 * The options menu item representing 'Goto Current Item'.
	 */
	private MenuItem gotoCurrentItem;
	
	/**
	 * The menu item representing 'Download'.
	 */
	private MenuItem downloadItem;
	
	/**
	 * The menu item representing 'Cancel Download'.
	 */
	private MenuItem cancelDownloadItem;
	
	/**
	 * The menu item representing 'Delete'.
	 */
	private MenuItem deleteItem;

	/**
	 * Whether file download menu items should be displayed.
	 */
	private static boolean downloadEnabled = true;
	
	/**
	 * The Handler used to assist in setting the activity's up-navigation behavior.
	 */
	private static HomeAsUpHelper homeAsUpHelper = new HomeAsUpHelper();
	
	/**
	 * Whether the cache service bind is in progress, and whether it has been bound to.
	 */

	private boolean audioCacheBinding;
	/**
	 * Set by the cache service connection. onStop clears it together with audioCacheBinding.
	 * onStart binds again only when both are false.
	 */
	boolean audioCacheBound;
	
	/**
	 * The OnClickListener class for the Play button.
	 */
	private EpisodeSaveClickListener playClickListener = new EpisodeSaveClickListener(this, (byte)0);
	
	/**
	 * The OnClickListener class for the Pause button.
	 */
	private EpisodePlayClickListener10 pauseClickListener = new EpisodePlayClickListener10(this, (byte)0);
	
	/**
	 * The OnProgressUpdater class for the AudioService timer.
	 */
	Runnable progressUpdater = new EpisodeProgressUpdateRunnable(Podcast12534_Episode.this);
	
	/**
	 * The ServiceConnection class for the AudioService.
	 */
	private ServiceConnection audioServiceConnection = new EpisodeServiceConnection11(Podcast12534_Episode.this);
	
	/**
	 * The ServiceConnection class for the AudioCacheService.
	 */
	private ServiceConnection audioCacheConnection = new EpisodeCacheServiceConnection5(Podcast12534_Episode.this);
	
	
	/**
	 * The Progress Timer.
	 */
	private RepeatingTask progressTimer = new RepeatingTask(new EpisodeVisibilityToggleRunnable(Podcast12534_Episode.this));
	
	/**
	 * Convenience function to find and return the SeekBar if it is currently assigned.
	 * 
	 * @return SeekBar  The SeekBar object.
	 */
	final SeekBar getSeekBar() 
	{
		// onStop nulls seekBar, so the first call after a restart finds the view again.
		if (seekBar == null) 
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		
		return seekBar;
	}
	
	/**
	 * Returns the cache state of the given URI, or defaultState if the cache service is not available or has no state
	 * for it.
	 * 
	 * @param uri           The URI requiring the status check.
	 * @param defaultState  The default state.
	 * @return              The cache state of the URI, or defaultState as described above.
	 */
	final CacheState getCacheStatus(String uri, CacheState defaultState) 
	{
		// NONE covers both cases: no bound cache service, and no state stored for the URI. Either
		// way defaultState is returned. For example, NONE with defaultState PLAYING returns
		// PLAYING.
		CacheState cacheState = CacheState.NONE;
		if (audioCacheService != null) 
		{
			cacheState = audioCacheService.loadItem(uri);
		}
		
		if (cacheState == CacheState.NONE) 
		{
			cacheState = defaultState;
		}
		
		return cacheState;
	}
	
	/**
	 * Load the specified track and display its information in the appropriate views.
	 * 
	 * @param trackIndex  The playlist index of the track to load.
	 */
	private void loadTrack(int trackIndex) 
	{
		// Does nothing when there is no playlist or the index has no item. trackIndex changes only
		// once an item is found.
		if (playlist != null) 
		{
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) 
			{
				this.trackIndex = trackIndex;
				
				String title = item.getTitle();
				String description = item.getDescription();
				String dateString = "";
				// Dates that parse are shown relative to now at minute resolution. Dates that fail
				// to parse are shown as the raw string. A missing or empty date leaves dateString
				// empty, and the date view is hidden.
				if (item.getDate() != null && item.getDate().length() > 0) {
					Date itemDate = DateParser.parse(item.getDate());
					       Date date = new Date();
					       if(itemDate != null) {
					                dateString = DateUtils.getRelativeTimeSpanString(itemDate.getTime(), date.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_RELATIVE).toString();
					       } else dateString = item.getDate();
                }
				
				TextView titleView = (TextView) findViewById(R.id.title_text);
				if (titleView != null) {titleView.setText(title);}
				
				TextView playlistIndexView = (TextView) findViewById(R.id.track_text);
				if (this.trackIndex != -1 && playlist != null) 
				{
					// trackIndex is zero-based but shown one-based. Index 2 in a 10-item playlist
					// passes 3 and 10 to the format string.
					String s = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
					if (playlistIndexView != null) {playlistIndexView.setText(s); playlistIndexView.setVisibility(View.VISIBLE);}
                }
				else {
					if (playlistIndexView != null) playlistIndexView.setVisibility(View.GONE);
				}
				
				TextView dateView = (TextView) findViewById(R.id.date_text);
				if (dateString != null && dateString.length() > 0) 
				{
					if (dateView != null) {dateView.setText(dateString); dateView.setVisibility(View.VISIBLE);}
                }
				else {
					if (dateView != null) dateView.setVisibility(View.GONE);
				}
				
				// Description text.
				TextView descView = (TextView) findViewById(R.id.description_text);
				if (descView != null) {
					if (description != null) descView.setText(description);
                    else descView.setText(getString(R.string.no_description));
				}
				
				// Artist
				TextView artistHeaderView = (TextView) findViewById(R.id.artist_heading);
				View artistLineView = (View) findViewById(R.id.artist_line);
				TextView artistView = (TextView) findViewById(R.id.artist_text);
				String artist = "";
				if (artist.length() > 0) 
				{
					if (artistHeaderView != null) artistHeaderView.setVisibility(View.VISIBLE);
					if (artistLineView != null) artistLineView.setVisibility(View.VISIBLE);
					if (artistView != null) {
						artistView.setText(artist);
						artistView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeaderView != null) artistHeaderView.setVisibility(View.GONE);
					if (artistLineView != null) artistLineView.setVisibility(View.GONE);
					if (artistView != null) artistView.setVisibility(View.GONE);
				}
				
				// Status and cached position come from the cache service. Both are skipped while
				// it is unbound.
				updateStatus(item.getUri());
				
				// Duration.
				if (item.getDuration() > 0) {
					setTotalTimeText(TimeFormatter.formatSeconds(item.getDuration()));
					// Item durations are in seconds, but positions from the service and cache are
					// in milliseconds. 90 s therefore becomes a max of 90000.
					if (getSeekBar() != null) seekBar.setMax(item.getDuration() * 1000);
                }
				
				updateProgressFromCache(item.getUri());
				
				// Menu visibility depends on the new trackIndex, so this runs after it is
				// assigned.
				updateGotoItemVisibility();
				
				updateDownloadMenuItems();
			
				// Same branches as applyPlaybackState. Changes to one should be made to the other,
				// or the display differs between opening a track and receiving a state broadcast.
				if (audioService != null) 
				{
					updatePlayPauseButtons(audioService.isPlaying());
					
					// Synchronize the display with the current state of the playback service.
					PlaybackState playbackState = audioService.getState();
					
					if (playbackState == PlaybackState.Playing) 
					{
						updateSeekBar();
						startProgressTimer();
						showStatus(getCacheStatus(getCurrentUri(), CacheState.PLAYING));
					}
					else if (playbackState == PlaybackState.Paused) 
					{
						stopProgressTimer();
						showStatus(CacheState.PAUSED);
					}
					else if (playbackState == PlaybackState.Stopped) 
					{
						// A stopped track shows position zero.
						resetProgress();
						startProgressTimer();
						showStatus(getCacheStatus(getCurrentUri(), CacheState.STOPPED));
					}		
					else if (playbackState == PlaybackState.Preparing)
					{
						startProgressTimer();
						
						if (playlist != null) 
						{
							AudioItem currentItem = playlist.getItem(this.trackIndex);
							// "Buffering" is shown only for items that will stream, i.e.
							// enclosures not yet in the cache or with no cache service to ask.
							if (currentItem != null && currentItem.isRemote() && (audioCacheService == null || !audioCacheService.isLoaded(currentItem.getUri()))) 
							{
								setStatusText(getString(R.string.buffering));
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * startService runs first, so the service outlives this binding. Binding happens only once.
	 * When already bound, the seek bar is refreshed from the live service instead.
	 */
	private void startAudioService(Intent intent) 
	{
		startService(intent);
		if (!audioServiceBound) 
		{
			// Marks the bind as pending so onStart does not issue a second bindService before the
			// connection reports back.
			audioServiceBinding = true;
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		else {
			updateSeekBar();
		}
	}
	
	/**
	 * Convenience method to handle adding a menu item. If the menu item has not yet been added, adds it to the context
	 * menu parameter using the specified string and ID.
	 * 
	 * @param menu     The context menu to add to.
	 * @param id       The ID to use for the new menu item.
	 * @param stringId The string ID to use for the new menu item.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int stringId) 
	{
		// Skips ids already in the menu, so no item appears twice.
		if (menu.findItem(id) == null) 
		{
			menu.add(0, id, 0, stringId);
		}
	}
	
	/**
	 * Loads the given track into the episode display.
	 * 
	 * @param episode    The episode activity.
	 * @param trackIndex The playlist index of the track to load.
	 */
	static void showTrack(Podcast12534_Episode episode, int trackIndex) 
	{
		episode.loadTrack(trackIndex);
	}
	
	/**
	 * Shows the download progress bar with the given values, hiding it once the progress reaches the maximum.
	 * 
	 * @param episode  The episode activity.
	 * @param progress The current progress.
	 * @param max      The maximum progress.
	 */
	static void setDownloadProgress(Podcast12534_Episode episode, int progress, int max) 
	{
		// Looked up lazily. The view may not have been fetched yet when a download broadcast
		// arrives.
		if (episode.downloadProgress == null) 
		{
			episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
		}
		if (episode.downloadProgress != null) 
		{
			episode.downloadProgress.setMax(max);
			episode.downloadProgress.setProgress(progress);
			// The bar hides once progress reaches max. 100 of 100 hides it, and so does 0 of 0.
			episode.downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
		}
	}
	
	/**
	 * Starts the playback service with the given intent.
	 * 
	 * @param episode The episode activity.
	 * @param intent  The intent to send to the playback service.
	 */
	static void sendToAudioService(Podcast12534_Episode episode, Intent intent) 
	{
		episode.startAudioService(intent);
	}
	
	/**
	 * Updates the display for a new state of the playback service.
	 * 
	 * @param episode The episode activity.
	 * @param state   The new playback state.
	 */
	static void applyPlaybackState(Podcast12534_Episode episode, PlaybackState state) 
	{
		// Keep in step with the state handling in loadTrack.
		episode.updatePlayPauseButtons(state == PlaybackState.Playing);
		if (state == PlaybackState.Playing) 
		{
			episode.updateSeekBar();
			episode.startProgressTimer();
			episode.showStatus(episode.getCacheStatus(episode.getCurrentUri(), CacheState.PLAYING));
		}
		else if (state == PlaybackState.Paused) 
		{
			episode.stopProgressTimer();
			episode.showStatus(CacheState.PAUSED);
		}
		else if (state == PlaybackState.Stopped) 
		{
			episode.resetProgress();
			episode.startProgressTimer();
			episode.showStatus(episode.getCacheStatus(episode.getCurrentUri(), CacheState.STOPPED));
		}
		else if (state == PlaybackState.Preparing) 
		{
			episode.startProgressTimer();
			if (episode.playlist != null) 
			{
				AudioItem item = episode.playlist.getItem(episode.trackIndex);
				if (item != null && item.isRemote() && (episode.audioCacheService == null || !episode.audioCacheService.isLoaded(item.getUri()))) 
				{
					episode.setStatusText(episode.getString(R.string.buffering));
				}
			}
		}
	}
	
	/**
	 * Shows the given cache state in the status display.
	 * 
	 * @param episode The episode activity.
	 * @param status  The CacheState to show.
	 */
	static void displayStatus(Podcast12534_Episode episode, CacheState status) 
	{
		episode.showStatus(status);
	}
	
	/**
	 * Starts playback of the current track using the given mode.
	 * 
	 * @param episode The episode activity.
	 * @param mode    The mode to use for playing the file.
	 */
	static void beginPlayback(Podcast12534_Episode episode, PlayMode mode) 
	{
		episode.startPlayback(mode);
	}
	
	/**
	 * Stores the given state for uri in the cache, together with the playback position if the service reports one.
	 * 
	 * @param episode The episode activity.
	 * @param uri     The URI of the file.
	 * @param state   The state to store.
	 */
	static void saveCacheState(Podcast12534_Episode episode, String uri, CacheState state) 
	{
		// Does nothing without a URI, a bound cache service or a playlist.
		if (uri != null && episode.audioCacheService != null && episode.playlist != null) 
		{
			int position;
			if (episode.audioService != null) 
			{
				position = episode.audioService.getPosition();
			}
			else {
				// -1 means no position is available. Only the state is stored in that case.
				position = -1;
			}
			// With a known position, both position and state are stored together.
			if (position != -1) 
			{
				episode.audioCacheService.putItem(uri, position, state);
			}
			else {
				episode.audioCacheService.setItem(uri, state);
			}
		}
	}
	
	/**
	 * Update the status text with the given cache state. STOPPED and READY are shown as a blank string.
	 * 
	 * @param status  The CacheState to show in the status display.
	 */
	void showStatus(CacheState status) 
	{
		// Try to find the TextView again if we don't have it.
		if (statusText == null) statusText = (TextView) findViewById(R.id.status_text);
		
		if (statusText != null) 
		{
			// If there is a CacheState to display, display it, unless it is STOPPED or READY, in which case
			// set message to blank.
			if (status != CacheState.STOPPED && status != CacheState.READY) 
			{
				statusText.setText(status.getLabel(Podcast12534_Episode.this));
			}
			else {
				statusText.setText("");
			}
		}
	}
	
	/**
	 * Start playback of the file represented by the currently selected index, using the specified streaming mode.
	 * 
	 * @param streamingMode The mode to use for playing the file.
	 */
	void startPlayback(PlayMode streamingMode) 
	{
		// Ignored unless the current index is valid for the playlist.
		if (playlist != null && playlist.isValidIndex(trackIndex)) 
		{
			// Hand the playlist to the playback service.
			if (audioService != null) 
			{
				// The bound service gets the playlist and is reset before the PLAY intent goes
				// out, so the intent's TRACK_INDEX refers to this playlist.
				audioService.setPlaylist(playlist);
				audioService.refresh();
				audioService.setActive(true);
			}
			
			AudioItem currentItem = playlist.getItem(trackIndex);
			if (currentItem != null) 
			{
				// These items are played directly, without going through the cache.
				if (currentItem.isLocal() || currentItem.isAsset()) 
				{
					// Local files and assets bypass the cache download path entirely.
					Intent playIntent = new Intent("com.stream.alquran.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					playIntent.putExtra("com.stream.alquran.extra.TRACK_INDEX", trackIndex);
					// AudioServiceReceiver only applies state broadcasts carrying player type 2,
					// so every request from this screen sends the same value.
					playIntent.putExtra("com.stream.alquran.extra.PLAYER_TYPE", 2);
					int seekPosition = getSeekPosition();
					playIntent.putExtra("com.stream.alquran.extra.SEEK_TO", seekPosition);
					// The seek position is stored so it can be restored by updateProgressFromCache
					// and updateSeekBar later.
					if (audioCacheService != null) audioCacheService.putInt(currentItem.getUri(), seekPosition);
					showStatus(CacheState.PLAYING);
					startAudioService(playIntent);
				}
				else if (!currentItem.isUnavailable() && currentItem.isRemote()) 
				{
					if (audioCacheService != null) 
					{
						// If the file has been downloaded, play it.
						if (audioCacheService.isLoaded(currentItem.getUri())) 
						{
							// Already downloaded, so the cached file is played in every play mode.
							Intent playIntent = new Intent("com.stream.alquran.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							playIntent.putExtra("com.stream.alquran.extra.TRACK_INDEX", trackIndex);
							playIntent.putExtra("com.stream.alquran.extra.PLAYER_TYPE", 2);
							int seekPosition = getSeekPosition();
							playIntent.putExtra("com.stream.alquran.extra.SEEK_TO", seekPosition);
							audioCacheService.putInt(currentItem.getUri(), seekPosition);
							// The service may still be streaming this file from before it finished
							// downloading. The label reflects that.
							if (audioService != null && isCurrentFile(audioService.getCurrentItem().getUri()) && audioService.isStreaming()) 
							{
								showStatus(CacheState.STREAMING);
							}
							else {
								showStatus(CacheState.PLAYING);
							}
							startAudioService(playIntent);
						}
						else if (streamingMode == PlayMode.STREAM) 
						{
							// Streaming mode with no cached copy.
							Intent playIntent = new Intent("com.stream.alquran.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							playIntent.putExtra("com.stream.alquran.extra.TRACK_INDEX", trackIndex);
							playIntent.putExtra("com.stream.alquran.extra.PLAYER_TYPE", 2);
							int seekPosition = getSeekPosition();
							playIntent.putExtra("com.stream.alquran.extra.SEEK_TO", seekPosition);
							audioCacheService.putInt(currentItem.getUri(), seekPosition);
							// The reverse case: if the service is already on the cached copy, show
							// PLAYING.
							if (audioService != null && isCurrentFile(audioService.getCurrentItem().getUri()) && audioService.isPlayingLocalFile()) 
							{
								showStatus(CacheState.PLAYING);
							}
							else {
								showStatus(CacheState.STREAMING);
							}
							startAudioService(playIntent);
						}
						else {
							// Download mode with no cached copy: start a download instead of
							// playing. Nothing happens if the file is already queued, downloading
							// or playing.
							if (isDownloadable(currentItem.getUri())) 
							{
								String currentItemUrl = currentItem.getUri();
								if (currentItemUrl != null && currentItemUrl.length() > 0) 
								{
									if (StorageChecker.isExternalStorageAvailable()) 
									{
										// The seek position is stored before the download starts,
										// so playback after it can begin from there.
										audioCacheService.putInt(currentItem.getUri(), getSeekPosition());
										// Same arguments as the "download and play" context item
										// (id 11).
										if (!audioCacheService.download(currentItemUrl, 
												                        false, 
												                        true)) 
										{
											Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
										}
									}
									else {
										Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
									}
								}
							}
						}
					}
					else Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
				}
			}
		}
	}
	
	/**
	 * Update the visibility of the Play and Pause buttons based on the specified value.
	 * 
	 * @param playing true for the Play button to be hidden, otherwise false for it to be displayed.
	 */
	private void updatePlayPauseButtons(boolean playing) 
	{
		// Views are looked up lazily, since this can run from a broadcast before onCreate has
		// fetched them.
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (buttonsView == null) buttonsView = (View) findViewById(R.id.buttons);
		
		// This allows the whole play/pause image view to be toggled, rather than being limited to
		// the small dimensions of the individual image views.
		if (buttonsView != null) buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
		
		if (playButton != null) playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		if (pauseButton != null) pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Helper method to test whether an item may be downloaded, i.e. it is not already downloaded, queued for download,
	 * downloading or playing.
	 *
	 * @param uri The URI to check.
	 * @return    TRUE if the file may be downloaded, otherwise FALSE.
	 */
	private boolean isDownloadable(String uri) 
	{
		// False while the cache service is unbound. NONE, STREAMING, PAUSED and other states count
		// as downloadable.
		boolean downloadable = false;
		
		if (audioCacheService != null) 
		{
			CacheState status = audioCacheService.loadItem(uri);
			if (status != CacheState.QUEUED && status != CacheState.DOWNLOADING && status != CacheState.DOWNLOADED && status != CacheState.PLAYING) 
			{
				downloadable = true;
			}
		}
		
		return downloadable;
	}
	
	/**
	 * Convenience method which checks playback and is used elsewhere in the code to ensure that an appropriate condition
	 * exists before performing an operation.  Returns TRUE if the AudioService is currently playing the playlist.
	 * 
	 * @return TRUE if the service is currently playing the playlist.
	 */
	private boolean isPlayingPlaylistTrack() 
	{
		// Compares the playlist only, not the track index. It is true while the service plays any
		// track of this playlist.
		return (audioService != null) && (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}
	
	/**
	 * Return true if the specified URI is currently queued for download or is already downloading.
	 * 
	 * @param uri The URI representing the file to check.
	 * @return    true if the specified URI is in queued or downloading status.
	 */
	private boolean isQueuedOrDownloading(String uri) 
	{
		// False while the cache service is unbound.
		boolean queuedOrDownloading = false;
		if (audioCacheService != null) 
		{
			CacheState state = audioCacheService.loadItem(uri);
			queuedOrDownloading = (state == CacheState.QUEUED || state == CacheState.DOWNLOADING);
		}
		
		return queuedOrDownloading;
	}
	
	/**
	 * Hides the download progress bar.
	 * 
	 * @param episode The episode activity.
	 */
	static void hideDownloadProgress(Podcast12534_Episode episode) 
	{
		if (episode.downloadProgress == null) 
		{
			episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
		}
		if (episode.downloadProgress != null) 
		{
			episode.downloadProgress.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Tests whether the audio service is currently playing the same track as this episode.
	 * 
	 * @return true if the playlist and track index on which the service is currently playing are the same as the
	 *         playlist and track index for this activity.
	 */
	private boolean isServiceOnCurrentTrack() 
	{
		// Stricter than isPlayingPlaylistTrack: the service must be on this playlist and on the
		// shown trackIndex.
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.getTrackIndex() == trackIndex);
	}
	
	/**
	 * Return true if uri matches the URI of the current track.
	 * 
	 * @param uri The URI to check.
	 * @return    true if uri matches the URI of the current track.
	 */
	final boolean isCurrentFile(String uri) 
	{
		// Null or empty never matches. The "" that getCurrentUri returns without a playlist
		// therefore never matches a broadcast.
		return uri != null && uri.length() > 0 && uri.equals(getCurrentUri());
	}
	
	/**
	 * Pause playback of the current track if the service is playing it, and store the paused state in the cache.
	 */
	final void pausePlayback() 
	{
		// Only pause playback if the service is currently on the track we want to pause.
		if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.getTrackIndex() == trackIndex) 
		{
			// Save cache state.
			if (audioCacheService != null) 
			{
				// The PAUSED state is stored in the cache before the pause request is sent.
				audioCacheService.setItem(getCurrentUri(), CacheState.PAUSED);
			}
			
			// Pause is requested through an intent to the service, not through a call on the bound
			// object.
			Intent pauseIntent = new Intent("com.stream.alquran.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(pauseIntent);
		}
	}
	
	/**
	 * Convenience method to set the status text.
	 * 
	 * @param text The status text to show.
	 */
	final void setStatusText(String text) 
	{
		// Try to find the TextView again if we don't have it.
		if (statusText == null)
			statusText = (TextView) findViewById(R.id.status_text);
		
		if (statusText != null)
			statusText.setText(text);
	}
	
	/**
	 * Looks up and returns the seek position of the seek bar.
	 * 
	 * @return The seek position of the seek bar.
	 */
	private int getSeekPosition() 
	{
		// 0 when there is no seek bar. Otherwise the value is in milliseconds, the same unit as
		// the service positions.
		return getSeekBar() != null ? seekBar.getProgress() : 0;
	}
	
	/**
	 * Updates the status text with the status associated with uri.
	 * 
	 * @param uri The current episode URI.
	 */
	final void updateStatus(String uri) 
	{
		// Leaves the current status text unchanged while the cache service is unbound.
		if (audioCacheService != null) 
		{
			showStatus(audioCacheService.loadItem(uri));
		}
	}
	
	/**
	 * Return the URI of the current track.
	 * 
	 * @return The URI of the current track.
	 */
	final String getCurrentUri() 
	{
		// "" when there is no playlist or no item at the index. isCurrentFile never matches that value.
		AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
		return item != null ? item.getUri() : "";
	}
	
	/**
	 * If a position for uri has been cached, set the seek position to the value obtained from the cache.
	 * 
	 * @param uri The uri to look up in the cache.
	 */
	final void updateProgressFromCache(String uri) 
	{
		
		// Only positive positions are applied. A stored 0 or no entry resets the seek bar, unless
		// the service is on this track.
		if (audioCacheService != null) 
		{
			int progress = audioCacheService.getInt(uri);
			if (progress > 0) 
			{
				if (getSeekBar() != null) 
				{
					seekBar.setProgress(progress);
					setCurrentTimeText(TimeFormatter.formatMillis(progress));
				}
			}
			else if (!isServiceOnCurrentTrack()) 
			{
				resetProgress();
			}
		}
	}
	
	/**
	 * Hide or show the Go to Current Item menu item based on the current value of trackIndex and the currently
	 * playing item, if any.
	 */
	final void updateGotoItemVisibility() 
	{
		if (gotoCurrentItem != null) 
		{
			// The item shows when the service plays this playlist and the playlist's current index
			// is not the displayed track.
			boolean wasVisible = gotoCurrentItem.isVisible();
			boolean visible = (audioService != null && trackIndex != -1 && isPlayingPlaylistTrack() && !(playlist != null && playlist.getCurrentIndex() == trackIndex));
			// The menu is invalidated only when visibility actually flips, to avoid rebuilding it
			// on every broadcast.
			if (wasVisible != visible) 
			{
				gotoCurrentItem.setVisible(visible);
				
				invalidateOptionsMenu();
			}
		}
	}
	
	/**
	 * Set the text in the total time display.
	 * 
	 * @param totalTime The total time display.
	 */
	private void setTotalTimeText(String totalTime) 
	{
		if (totalTimeText == null)
			totalTimeText = (TextView) findViewById(R.id.time_total);
		if (totalTimeText != null)
			totalTimeText.setText(totalTime);
	}
	
	/**
	 * Update the visibility of the download menu items and refresh the options menu if necessary.
	 */
	final void updateDownloadMenuItems() 
	{
		// Collects changes across all three items so the menu is invalidated at most once.
		boolean changed = false;
		
		if (audioCacheService != null && playlist != null) 
		{
			String uri = getCurrentUri();
			AudioItem item = playlist.getItem(trackIndex);
			// Download actions apply only to enclosures that are not already in the cache.
			boolean canDownload = (item != null && item.isRemote() && !audioCacheService.isLoaded(uri));

			// Display the Download menu item if the file is not already queued, downloading or downloaded.
			if (downloadItem != null) 
			{
				boolean currentlyVisible = downloadItem.isVisible();
				boolean newVisible = (canDownload && isDownloadable(uri));
				if (currentlyVisible != newVisible) 
				{
					downloadItem.setVisible(newVisible);
					changed = true;
				}
			}
			
			// Display the Cancel Download menu item if the cache service is currently downloading the file.
			if (cancelDownloadItem != null) 
			{
				boolean currentlyVisible = cancelDownloadItem.isVisible();
				// Unlike onPrepareOptionsMenu, only DOWNLOADING shows Cancel here, not QUEUED.
				boolean newVisible = (canDownload && (audioCacheService != null && audioCacheService.loadItem(uri) == CacheState.DOWNLOADING));
				if (currentlyVisible != newVisible) 
				{
					cancelDownloadItem.setVisible(newVisible);
					changed = true;
				}
			}
			
			// Display the Delete menu item if the file is in the cache.
			if (deleteItem != null) 
			{
				boolean currentlyVisible = deleteItem.isVisible();
				boolean newVisible = (audioCacheService.isLoaded(getCurrentUri()));
				if (currentlyVisible != newVisible) 
				{
					deleteItem.setVisible(newVisible);
					changed = true;
				}
			}
		}
		else {
			// The menu must be updated.
			if (downloadItem != null) 
			{
				if (downloadItem.isVisible()) 
				{
					downloadItem.setVisible(false);
					changed = true;
				}
			}
			if (cancelDownloadItem != null) 
			{
				if (cancelDownloadItem.isVisible()) 
				{
					cancelDownloadItem.setVisible(false);
					changed = true;
				}
			}
			if (deleteItem != null) 
			{
				if (deleteItem.isVisible()) 
				{
					deleteItem.setVisible(false);
					changed = true;
				}
			}
		}
		
		if (changed) invalidateOptionsMenu();
	}
	
	/**
	 * Convenience method to set the current time text.
	 * 
	 * @param currentTime The current time to display.
	 */
	final void setCurrentTimeText(String currentTime) 
	{
		if (currentTimeText == null)
			currentTimeText = (TextView) findViewById(R.id.time_current);
		if (currentTimeText != null)
			currentTimeText.setText(currentTime);
	}
	
	/**
	 * Resets the progress display.
	 */
	final void resetProgress() 
	{
		// Also looked up directly here. resetProgress can run from a broadcast after onStop has
		// cleared seekBar.
		if (seekBar == null) 
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) 
		{
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}
	
	/**
	 * Updates the seek bar, time displays and Play/Pause buttons from the playback service or the cache.
	 */
	final void updateSeekBar() 
	{
		// Always looked up again, because onStop nulls the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		// If the service is in the middle of playing this episode, load the UI with the running time and seek
		// the progress bar accordingly.
		if (seekBar != null && audioService != null) 
		{
			// Get position from the service and update accordingly.
			boolean playingHere = ((playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) &&
				                   (audioService.getTrackIndex() == trackIndex));
			if (audioService.isPrepared() && playingHere) 
			{
				// The service duration is in milliseconds. It replaces the seconds-based max that
				// loadTrack may have set.
				seekBar.setMax(audioService.getDuration());
				
				int position = audioService.getPosition();
				if (position > 0) 
				{
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.formatMillis(position));
				}
				else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
				int duration = audioService.getDuration();
				if (duration > 0)
				{
					setTotalTimeText(TimeFormatter.formatMillis(duration));
				}
				else {
					setTotalTimeText("0:00");
				}
				
				// Start the progress updates if the service is currently playing this file.
				if (audioService.isPlaying()) 
				{
					// The first progress refresh runs one second later, through the seek bar's own
					// message queue.
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}

			else {
				// Check cache for the last played position.
				AudioItem item = null;
				if (playlist != null) item = playlist.getItem(trackIndex);
				if (audioCacheService != null && item != null) 
				{
					int progress = audioCacheService.getInt(item.getUri());
					if (progress > 0) 
					{
						seekBar.setProgress(progress);
						setCurrentTimeText(TimeFormatter.formatMillis(progress));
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

			// Reattached on every call, because the SeekBar instance may be a new lookup.
			seekBar.setOnSeekBarChangeListener(new SeekBarListener2(this));
			
			// Update the Play/Pause buttons and related information.
			updatePlayPauseButtons(audioService.isPlaying() && playingHere);
		}
	}
	
	/**
	 * Starts the blink of the current time text, shown while paused.
	 */
	final void stopProgressTimer() 
	{
		if (progressTimer != null)
			progressTimer.start();
	}
	
	/**
	 * Stops the blink and leaves the current time text shown.
	 */
	final void startProgressTimer() 
	{
		// Does nothing until currentTimeText has been looked up. Only setCurrentTimeText does that
		// lookup, so on a fresh screen nothing changes.
		if (progressTimer != null && currentTimeText != null) 
		{
			progressTimer.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Shows the Play button and hides the Pause button.
	 * 
	 * @param episode The episode activity.
	 */
	static void showPlayButton(Podcast12534_Episode episode) 
	{
		episode.updatePlayPauseButtons(false);
	}
	
	/**
	 * Called by the system to notify the activity that the back button has been pressed.
	 */
    @Override
    public void onBackPressed() 
    {
        // The hook runs before finish(), while the activity is still alive.
        ActivityHooks.onBackPressed(Podcast12534_Episode.this);
        finish();
    }
    
    /**
     * Called by the system to notify the activity that a context menu item has been selected.
     * 
     * @param item The menu item which has been selected.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) 
    {
    	boolean result;
    	
    	// Ids 11 to 19 must match the ones added in onCreateContextMenu.
    	switch (item.getItemId()) 
    	{
	    	// Download and play. The intent path sends AUTOPLAY true for the same effect.
	    	case 11:
	    	{
	    		// If we have the service, download via the service.  If not, start download via intent.
	    		if (audioCacheService != null) 
	    		{
	            	// With the cache service bound, the download is requested directly. Without
	            	// it, an intent starts the service with the same request.
	            	audioCacheService.download(getCurrentUri(), false, true);
	            }
	            else {
	            	Intent intent = new Intent("com.stream.alquran.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
	        		intent.putExtra("com.stream.alquran.extra.FROM_URI", getCurrentUri());
	        		intent.putExtra("com.stream.alquran.extra.AUTOPLAY", true);
	            	startService(intent);
	            }
	    		
	    		result = true;
	    	}
            break;
            
	    	// Download only, with AUTOPLAY false.
	    	case 12: 
	    	{
	    		// If we have the service, download via the service.  If not, start download via intent.
	    		if (audioCacheService != null) 
	    		{
	            	audioCacheService.download(getCurrentUri(), false, false);
	            }
	            else {
	            	Intent intent = new Intent("com.stream.alquran.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
	        		intent.putExtra("com.stream.alquran.extra.FROM_URI", getCurrentUri());
	        		intent.putExtra("com.stream.alquran.extra.AUTOPLAY", false);
	            	startService(intent);
	            }
	    		
	    		result = true;
	    	}
            break;
            
	    	case 13: 
	    	{
	    		if (audioCacheService != null) 
	    		{
	    			audioCacheService.cancelDownload(getCurrentUri());
	    		}
	    		
	    		result = true;
	    	}
            break;
            
	    	// Streams regardless of the configured play mode.
	    	case 14:
	    	{
				startPlayback(PlayMode.STREAM);
	    		result = true;
	    	}
	        break;
	        
	    	// Plays using the play mode read in onStart.
	    	case 15: 
	    	{
	    		startPlayback(streamMode);
	    		result = true;
	    	}
            break;
            
	    	case 16: 
	    	{
	    		if (isServiceOnCurrentTrack()) 
	    		{
	    			pausePlayback();
	    		}
	    		
	    		result = true;
	    	}
            break;
            
	    	case 17: 
	    	{
	    		if (isPlayingPlaylistTrack()) 
	    		{
	    			Intent stopIntent = new Intent("com.stream.alquran.audio.action.STOP", null, getApplicationContext(), AudioService.class);
	    			startService(stopIntent);
	    		}
	    		
	    		result = true;
	    	}
            break;
         
	    	case 18: 
	    	{
	    		if (isPlayingPlaylistTrack()) 
	    		{
	    			// The seek and the cache reset apply to the playing item,
	    			// playlist.getCurrentItem(). The seek bar is zeroed only if that item is the
	    			// one shown.
	    			audioService.seekTo(0);
	    			
	    			if (audioCacheService != null && playlist != null) 
	    			{
	            		AudioItem currentItem = playlist.getCurrentItem();
	            		if (currentItem != null)
	            			audioCacheService.putInt(currentItem.getUri(), 0);
	            	}
	    			
	    			if (getSeekBar() != null && isServiceOnCurrentTrack()) 
	    			{
	    				seekBar.setProgress(0);
	    				setCurrentTimeText("0:00");
	    			}
	    		}
	    		
	    		result = true;
	    	}
            break;
            
	    	case 19: 
	    	{
	    		if (audioCacheService != null) 
	    		{
	    			audioCacheService.deleteFile(getCurrentUri());
	    		}
				else {
	            	Intent intent = new Intent("com.stream.alquran.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
	        		intent.putExtra("com.stream.alquran.extra.FROM_URI", getCurrentUri());
	            	startService(intent);
	            }
	    		
	    		result = true;
	    	}
            break;
            
	        default: 
	        {
	            result = super.onContextItemSelected(item);
	        }
    	}
        
        return result;
	}
    
    /**
     * Called by the system when the activity is first created.
     * 
     * @param savedInstanceState The Bundle for the activity.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.podcast_episode_podcast12534);

		// Load the custom color.
        TextView text = (TextView) findViewById(R.id.status_text);
        if (text != null) 
        {
			try 
			{
				// If the colour string does not parse, the layout's own text colour stays.
				text.setTextColor(ColorParser.parseColor("#bebebe"));
			}
			catch (IllegalArgumentException e) 
			{
				// do nothing, keep default color which textColor is loaded with
			}
		}
        
        // Set up the playback controls.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) 
        {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) 
        {
        	pauseButton.setOnClickListener(pauseClickListener);
        	registerForContextMenu(pauseButton);
        }
        
    	// Register context menu
        if (buttonsView == null) buttonsView = (View) findViewById(R.id.buttons);
        if (buttonsView != null) 
        {
        	registerForContextMenu(buttonsView);
        }
        
        // -1 means not yet resolved. It is looked up once per instance.
        if (titleId == -1) titleId = ActionBarHelper.getSectionIndex(Podcast12534_Episode.this, "com.stream.alquran.Podcast12534");
        
        ActionBar actionBar = getSupportActionBar();
    	if (actionBar != null) 
    	{
    		// The third argument comes from the helper, keyed by "list".
    		ActionBarHelper.setupActionBar(actionBar, true, homeAsUpHelper.shouldUseHomeAsUp(Podcast12534_Episode.this, "list"));
    		
    		if (titleId >= 0) 
    		{
    			ActionBarHelper.setTitle(actionBar, ActionBarHelper.getTitle(this, titleId));
    		}
    		else {
    			ActionBarHelper.setTitle(actionBar, getString(R.string.app_name));
    		}
    	}
        
    	backgroundImage = (ImageView) findViewById(R.id.background_image);
    	if (backgroundImage != null) 
    	{
    		ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.podcast12534_background_image);
    	}
    	
    	// Apply the opacity to the background image.
    	View backgroundFrosting = findViewById(R.id.background_frosting);
		if (backgroundFrosting != null) 
		{
			// ARGB: alpha 0x7F (127 of 255, about half opacity) over 0x333333, laid on top of the
			// background image.
			backgroundFrosting.setBackgroundColor(0x7F333333);
		}
		
		// Restore the activity state, if available.
		if (savedInstanceState != null) 
		{
			// Restored under the same "Track" key that onSaveInstanceState writes. onStart loads
			// this index once a playlist is available.
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) loadTrack(trackIndex);
		}
		
		if (playlist != null && trackIndex == -1) 
		{
			Intent intent = getIntent();
			// Set up the track and load it.
			if (intent != null) 
			{
				// A missing TRACK_INDEX extra gives -1. loadTrack then finds no item and leaves
				// the display empty.
				int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast12534_PlaylistManager.getCurrentPlaylist();
				loadTrack(trackIndex);
			}
		}
		

		// The hook runs after the views and track are set up.
		ActivityHooks.onCreate(Podcast12534_Episode.this);
		
		// Let the volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }
    
    /**
     * Called by the system when a context menu is requested.
     * 
     * @param menu     The context menu to populate.
     * @param v        The View which triggered the onCreateContextMenu call.
     * @param menuInfo The additional menu info.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
    {
    	super.onCreateContextMenu(menu, v, menuInfo);
    	
    	// Options are added only when the cache service is bound and a playlist exists.
    	if (menu != null) 
    	{
    		menu.setHeaderTitle(R.string.audio_context_menu_title);
    		
			if (audioCacheService != null && playlist != null) 
		    {
				AudioItem item = playlist.getItem(trackIndex);
				// Items which are not in the cache get the download, cancel and stream options.
				if (item != null && item.isRemote() && !audioCacheService.isLoaded(getCurrentUri())) 
				{
        			// Download entries require downloading to be enabled and the file not already
        			// queued, downloading, downloaded or playing.
        			if (downloadEnabled) 
       				{
       					if (isDownloadable(getCurrentUri())) 
       					{
	        				addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
	        				addMenuItem(menu, 12, R.string.audio_context_menu_download);
	        			}
        			}
    				
        			if (isQueuedOrDownloading(getCurrentUri())) addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
    				
        			// Display the Stream option if the episode is not already streaming, downloading, downloaded,
        			// playing or paused.
        			String uri = getCurrentUri();
        			CacheState state;
        			// state is assigned inside the condition. Stream is offered only when the file
        			// is not streaming, downloading, downloaded, playing or paused.
        			boolean downloadable = (audioCacheService != null && (state = audioCacheService.loadItem(uri)) != CacheState.STREAMING && state != CacheState.DOWNLOADING && state != CacheState.DOWNLOADED && state != CacheState.PLAYING && state != CacheState.PAUSED);
        			if (downloadable) addMenuItem(menu, 14, R.string.audio_context_menu_stream);
        			
    				if (isServiceOnCurrentTrack() && audioService.isPlaying()) addMenuItem(menu, 16, R.string.audio_context_menu_pause);
        			
        			if (isServiceOnCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
				else if (audioService != null)
				{
					// No 'Play' item while the service is already playing this track.
        			if (!isServiceOnCurrentTrack() || !audioService.isPlaying()) addMenuItem(menu, 15, R.string.audio_context_menu_play);
        			
    				if (isServiceOnCurrentTrack() && audioService.isPlaying()) addMenuItem(menu, 16, R.string.audio_context_menu_pause);
        			
        			if (isServiceOnCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
				else if (!isServiceOnCurrentTrack() || !audioService.isPlaying()) 
				{
					addMenuItem(menu, 15, R.string.audio_context_menu_play);
				}
				
				// Move the progress bar to the beginning of the file.
				if (seekBar != null && seekBar.getProgress() > 0) addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
				
				// Delete is offered only for files already in the cache.
				if (audioCacheService.isLoaded(getCurrentUri())) addMenuItem(menu, 19, R.string.audio_context_menu_delete);
			}
		}
	}
    
	/**
	 * Creates the managed dialog with the given ID.
	 * 
	 * @param id   The dialog to create.
	 */
    @Override
    protected Dialog onCreateDialog(int id) 
    {
        Dialog dialog;
        switch(id) 
        {
        	// Dialog id 0 is the About dialog. Other ids go to the superclass.
        	case 0: 
        	{
                dialog = AboutDialog.createAboutDialog(this);
                break;
        	}

        	default: 
        	{
                dialog = super.onCreateDialog(id);
        	}
        }
		
		return dialog;
    }
    
	 /**
	  * Called by the system when the options menu is created.  The local option menu is displayed and the main option menu
	  * is added.
	  * 
	  * @param menu The options menu to display.
	  */
	@Override
	 public boolean onCreateOptionsMenu(Menu menu) 
	 {
		MenuInflater inflater = getSupportMenuInflater();
		
		// Add items specific to this screen.
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		
		// Cache menu items.
		gotoCurrentItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		
		if (shareEnabled) 
		{
			// Set up the ShareActionProvider.
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) 
			{
				ShareActionProvider shareProvider = (ShareActionProvider) shareItem.getActionProvider();
	    		if (shareProvider != null) 
	    		{

	    			shareProvider.setShareHistoryFileName("share_history.xml");
	    			String appName = getTitle().toString();
	    			String trackTitle = "";
	    			if (playlist != null) 
	    			{
	    				AudioItem item = playlist.getItem(trackIndex);
	    				if (item != null) 
	    				{
	    					String title = item.getTitle();
	    					String artist = item.getArtist();
	    					String album  = item.getAlbum();
	    					String date   = item.getDate();
	    					boolean hasArtist = (artist != null && artist.length() > 0);
	    					boolean hasAlbum  = (album  != null && album.length() > 0);
	    					boolean hasDate   = (date   != null && date.length() > 0);
	    					// Builds "Title (Artist, Album, Date) URI", dropping missing parts.
	    					// Title "Ep" with only artist "A" gives "Ep (A) " followed by the URI.
	    					if (hasArtist || hasAlbum || hasDate) {
	    						title += " (";
	    						if (hasArtist) {
	    							title += artist;
	    							if (hasAlbum) {
	    								title += ", " + album;
	    							}
	    							if (hasDate) {
	    								Date itemDate = DateParser.parse(date);
	    								if(itemDate != null)
	    									title += ", " + DateUtils.formatDateTime(Podcast12534_Episode.this, itemDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
	    							}
	    						}
	    						else if (hasAlbum) {
	    							title += album;
	    							if (hasDate) {
	    								Date itemDate = DateParser.parse(date);
	    								if(itemDate != null)
	    									title += ", " + DateUtils.formatDateTime(Podcast12534_Episode.this, itemDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
	    							}
	    						}	    						
	    						else if (hasDate) {
	    							Date itemDate = DateParser.parse(date);
	    							if(itemDate != null)
	    								title += DateUtils.formatDateTime(Podcast12534_Episode.this, itemDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
	    						}
	    						title += ")";
	    					}
	    					title += " ";
	    					title += item.getUri();
	    					trackTitle = title;
	    				}
	    			}
	    			else trackTitle = appName;
	    			
	                // Set up the Intent which will be used to share this content.
	            	Intent shareIntent = new Intent(Intent.ACTION_SEND);
	            	shareIntent.setType("text/plain");
	            	String listeningTo = getString(R.string.listening_to, trackTitle);
	            	shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
	            	shareProvider.setShareIntent(shareIntent);
	    		}
			}
    	}
    	else
    		menu.removeItem(R.id.share);
    	
    	ActionBarHelper.addCommonItems(inflater, menu, true);

		return super.onCreateOptionsMenu(menu);
    }
    
	 /**
	  * Called by the system to allow some cleanup before the Activity object is destroyed.  Releases the background
	  * image.
	  */
	@Override
	 protected void onDestroy() 
	 {
		// The hook runs before super.onDestroy().
		ActivityHooks.onDestroy(Podcast12534_Episode.this);
		super.onDestroy();

		progressTimer.stop();
		if (getSeekBar() != null) seekBar.removeCallbacks(progressUpdater);

		if (backgroundImage != null) 
    	{
    		// Drops the drawable references so the background image can be reclaimed after the
    		// activity is gone.
    		backgroundImage.setImageDrawable(null);
    		backgroundImage.setBackgroundDrawable(null);
    		backgroundImage = null;
    	}
	 }
    
	 /**
	  * Executes when the activity receives a new Intent.
	  * 
	  * @param intent The intent to process.
	  */
	@Override
	 protected void onNewIntent(Intent intent) 
	 {
		if (intent != null) 
    	{
    		// setIntent makes a later getIntent() in onStart return the new extras.
    		setIntent(intent);
            Playlist currentPlaylist = Podcast12534_PlaylistManager.getCurrentPlaylist();
            // The playlist is replaced only when the manager has one. Otherwise the existing
            // playlist stays.
            if (currentPlaylist != null) playlist = currentPlaylist;    		

            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			// A missing TRACK_INDEX leaves the shown track unchanged.
			if (trackIndex != -1) 
		    {
				loadTrack(trackIndex);
		    }
    	}
	 }

	/**
	 * Called by the system when an options menu item has been selected.  Takes the requested action.
	 * 
	 * @param item The MenuItem object that was selected.
	 */
	@Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
    	boolean result;
    	
    	switch (item.getItemId()) 
    	{
			case R.id.stop: 
			{
				// Stop is sent only when the service is on this playlist, on any track.
				if (isPlayingPlaylistTrack()) 
				{
					Intent stopIntent = new Intent("com.stream.alquran.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(stopIntent);
				}
				result = true;
				break;
			}
			
			case R.id.preferences: 
			{
				Intent preferencesIntent = new Intent(this, PodcastPreferences.class);
				startActivity(preferencesIntent);
				result = true;
				break;
			}
			
			case R.id.download: 
			{
				// If we have the service, download via the service. If not, start download via intent.
			   	if (audioCacheService != null) 
			   	{
			    	// Download only, with the same arguments as context item 12.
			    	audioCacheService.download(getCurrentUri(), false, false);
			    }
			    else {
			    	Intent intent = new Intent("com.stream.alquran.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
			   		intent.putExtra("com.stream.alquran.extra.FROM_URI", getCurrentUri());
			   		intent.putExtra("com.stream.alquran.extra.AUTOPLAY", false);
			    	startService(intent);
			    }
			   	
				result = true;
				break;
			}
	        
			case R.id.cancel_download: 
			{
				if (audioCacheService != null) 
				{
					audioCacheService.cancelDownload(getCurrentUri());
				}
				
				result = true;
				break;
			}
	        
	        case R.id.goto_current_track: 
	        {
	        	if (playlist != null) 
	        	{
	        		int index = playlist.getCurrentIndex();
	        		// -1 means the playlist has no current track.
	        		if (index != -1) 
	        		{
	        			loadTrack(index);
	        		}
	        		else {
	        			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
	        		}
	        	}
	        	else {
	        		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	        	}
	        	
	        	result = true;
	        	break;
	        }
	        
	        case R.id.rewind: 
	        {
	    		if (isPlayingPlaylistTrack()) 
	    		{
	    			audioService.seekTo(0);
	    			
	    			if (audioCacheService != null && playlist != null) 
	    			{
	            		AudioItem currentItem = playlist.getCurrentItem();
	            		if (currentItem != null)
	            			audioCacheService.putInt(currentItem.getUri(), 0);
	            	}
	    			
	    			if (getSeekBar() != null && isServiceOnCurrentTrack()) 
	    			{
	    				seekBar.setProgress(0);
	    				setCurrentTimeText("0:00");
	    			}
	    		}
	    		
	    		result = true;
	    		break;
	        }
            
	        case R.id.delete: 
	        {
	    		if (audioCacheService != null) 
	    		{
	    			audioCacheService.deleteFile(getCurrentUri());
	    		}
				else {
	            	Intent intent = new Intent("com.stream.alquran.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
	        		intent.putExtra("com.stream.alquran.extra.FROM_URI", getCurrentUri());
	            	startService(intent);
	            }
	    		
	    		result = true;
	    		break;
	        }
            
	        default: 
	        {
	        	// Common items such as the About dialog are handled first. The superclass gets
	        	// anything left.
	        	result = ActionBarHelper.handleMenuItem(this, item) ||
	                     super.onOptionsItemSelected(item);
	    		break;
	        }
	    }

    	return result;
    }

	/**
	 * Executes when the activity pauses.
	 */
	@Override
	protected void onPause() 
	{
		ActivityHooks.onPause(Podcast12534_Episode.this);
		super.onPause();
	}
    
	/**
	 * Prepares a managed dialog before it is shown.
	 * 
	 * @param id     The ID of the dialog.
	 * @param dialog The Dialog object.
	  */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) 
	{
		super.onPrepareDialog(id, dialog);
	}

	/**
	 * Called by the system to prepare an options menu.
	 * 
	 * @param  menu The options menu to prepare.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) 
	{
		if (gotoCurrentItem != null) 
		{
			if (playlist != null && audioService != null) 
			{
				boolean match = (playlist.isSamePlaylist(audioService.getPlaylist()));
				int currentIndex = playlist.getCurrentIndex();
				// Recomputed on every menu preparation. It also requires the playlist to have a
				// current index.
				gotoCurrentItem.setVisible(match && (currentIndex != -1 && currentIndex != trackIndex));
			}
			else {
				gotoCurrentItem.setVisible(false);
			}
		}
		
		// When downloading is disabled, all three download items are hidden regardless of cache
		// state.
		if (downloadEnabled && audioCacheService != null && playlist != null) 
		{
			String uri = getCurrentUri();
			AudioItem item = playlist.getItem(trackIndex);
			boolean canDownload = (item != null && item.isRemote() && !audioCacheService.isLoaded(uri));
			if (downloadItem != null) downloadItem.setVisible(canDownload && isDownloadable(uri));
			if (cancelDownloadItem != null) cancelDownloadItem.setVisible(canDownload && isQueuedOrDownloading(uri));
			if (deleteItem != null) deleteItem.setVisible(audioCacheService.isLoaded(getCurrentUri()));
		}
		else {
			if (downloadItem != null) downloadItem.setVisible(false);
			if (cancelDownloadItem != null) cancelDownloadItem.setVisible(false);
			if (deleteItem != null) deleteItem.setVisible(false);
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Called by the system after onStart upon the activity being restored from a previously saved state.
	 * 
	 * @param savedInstanceState The Bundle for the activity.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) 
	{
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	/**
	 * Called by the system when the activity resumes.
	 */
	@Override
	protected void onResume() 
	{
		super.onResume();
		ActivityHooks.onResume(Podcast12534_Episode.this);
	}
	
	/**
	 * Called by the system to retain arbitrary objects between activity instances.
	 * 
	 * @return An Object to the activity upon recreation.
	 */
	@Override
	public Object onRetainNonConfigurationInstance() 
	{
		return super.onRetainNonConfigurationInstance();
	}
	
	/**
	 * Called by the system to save the state of the activity prior to possible destruction.
	 * 
	 * @param savedInstanceState The Bundle for the activity.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) 
	{
		super.onSaveInstanceState(savedInstanceState);
		// Read back in onCreate under the same key.
		savedInstanceState.putInt("Track", trackIndex);
	}
	
	/**
	 * Called by the system when the activity becomes visible.  Used to bind to the services and receive status
	 * notifications.
	 */
	@Override
	protected void onStart() 
	{
		super.onStart();
		ActivityHooks.onStart(Podcast12534_Episode.this);
		
		// Fetch the current playlist from the playlist manager if we don't have one yet.
		if (playlist == null) 
		{
			playlist = Podcast12534_PlaylistManager.getCurrentPlaylist();
			playlist = Podcast12534_PlaylistManager.getCurrentPlaylist();
		}
		
		// If we have a playlist, update the display with the current track, or with the track from the intent.
		if (playlist != null) 
		{
			// The saved or previously shown index takes priority over the intent's TRACK_INDEX.
			if (trackIndex != -1) 
			{
				loadTrack(trackIndex);
			}
			else {
				Intent intent = getIntent();
				if (intent != null) 
				{
					int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (trackIndex != -1) 
					{
						loadTrack(trackIndex);
					}
				}
			}
		}
		
		// Read on every start, so a change made in Preferences applies when returning here.
		streamMode = PodcastPreferences.getPlayMode(Podcast12534_Episode.this);
		
		// Both flags are checked so a bind still pending from startAudioService is not repeated.
		if (!audioServiceBound && !audioServiceBinding) 
		{
			audioServiceBinding = true;
			Intent startIntent = new Intent("com.stream.alquran.audio.action.START", null, getApplicationContext(), AudioService.class);
			startIntent.putExtra("com.stream.alquran.extra.PLAYER_TYPE", 2);
			bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Bind to the caching service.
		if (!audioCacheBound && !audioCacheBinding) 
		{ 
			audioCacheBinding = true;
			Intent startCacheIntent = new Intent("com.stream.alquran.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			bindService(startCacheIntent, audioCacheConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Each receiver is registered once per start. onStop unregisters it and clears the field,
		// so the next onStart registers it again.
		if (audioServiceReceiver == null) 
		{
			// Receive broadcast notifications from the playback service.
			IntentFilter filter = new IntentFilter("com.stream.alquran.broadcast.STATE_CHANGED");
			filter.addAction("com.stream.alquran.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.stream.alquran.broadcast.POSITION_CHANGED");
			filter.addAction("com.stream.alquran.broadcast.TRACK_CHANGED");
			filter.addAction("com.stream.alquran.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioServiceReceiver = new Podcast12534_Episode$AudioServiceReceiver(this);
			if (audioServiceReceiver != null) registerReceiver(audioServiceReceiver, filter);
		}
		
		if (fileDownloaderReceiver == null) 
		{
			IntentFilter filter = new IntentFilter("com.stream.alquran.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.stream.alquran.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.stream.alquran.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.stream.alquran.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			fileDownloaderReceiver = new Podcast12534_Episode$FileDownloaderReceiver(this);
			if (fileDownloaderReceiver != null) registerReceiver(fileDownloaderReceiver, filter);
		}
		
		if (audioCacheReceiver == null) 
		{
			IntentFilter filter = new IntentFilter("com.stream.alquran.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.stream.alquran.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.stream.alquran.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.stream.alquran.AudioCache.broadcast.DELETED");
			filter.addAction("com.stream.alquran.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.stream.alquran.AudioCache.broadcast.ERROR");
			filter.addAction("com.stream.alquran.AudioCache.broadcast.LOADED");
			filter.addAction("com.stream.alquran.AudioCache.broadcast.DOWNLOADING");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioCacheReceiver = new Podcast12534_Episode$AudioCacheServiceReceiver(this);
			if (audioCacheReceiver != null) registerReceiver(audioCacheReceiver, filter);
		}
		
		// bindService completes later through the connection, so audioService is usually still
		// null here. The seek bar is then only looked up, and filled in once the service is set.
		updateSeekBar();
	}
	
	/**
	 * Called by the system when the activity is no longer visible.  Used to unbind the services and stop receiving
	 * status notifications.
	 */
	@Override
	protected void onStop() 
	{
		super.onStop();
		
		// Save the cache.
		if (audioCacheService != null) 
		{
			// The cache is saved on every stop. Without a bound service, the save is requested by
			// intent under the same file name.
			audioCacheService.saveCache("Podcast12534_cache.dat");
		}
		else {
			Intent intent = new Intent("com.stream.alquran.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
			intent.putExtra("com.stream.alquran.extra.FILENAME", "Podcast12534_cache.dat");
			startService(intent);
		}
		
		// The bound and binding flags and the reference are all cleared, so onStart binds again
		// and no code uses a stale service.
		if (audioServiceBound) 
		{
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceBinding = false;
			audioService = null;
		}
		
		if (audioCacheBound) 
		{
			unbindService(audioCacheConnection);
			audioCacheBound = false;
			audioCacheBinding = false;
			audioCacheService = null;
		}
		
		if (audioServiceReceiver != null) 
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (fileDownloaderReceiver != null) 
		{
			unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		
		if (audioCacheReceiver != null) 
		{
			unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}
		
		// The views are dropped so the next lookups find them fresh after a restart.
		statusText = null;
		
		seekBar = null;
		
		ActivityHooks.onStop(Podcast12534_Episode.this);
	}
    
}
