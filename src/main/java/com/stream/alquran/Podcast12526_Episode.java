/*
 * Shows one playlist episode, lets the user play, pause, stream, download or delete it, and keeps
 * the display in step with the playback and cache services. onStart loads the playlist, binds both
 * services and registers three broadcast receivers that call back into the package-private methods
 * here (setStatus, updateMenuItems, updateSeekBar, playTrack). onStop saves the cache, unbinds,
 * unregisters and clears audioService and audioCache, so every use of those fields is guarded by a
 * null check. playTrack fills the views for trackIndex; startPlayback chooses between local play,
 * cached play, streaming and downloading; both menus are built from the cache state.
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

public class Podcast12526_Episode extends SherlockActivity
{
	/**
	 * Shared playlist from Podcast12526_PlaylistManager; null until onStart or onNewIntent loads
	 * it, and most methods return early or hide items while it is null.
	 */
	Playlist playlist;
	/**
	 * Action bar section index; -1 until onCreate looks it up, and a negative result falls back to
	 * the app name as title.
	 */
	int iconIndex = -1;
	/**
	 * Index of the shown track in playlist; -1 means none, in which case getCurrentUri returns "".
	 */
	int trackIndex = -1;
	private boolean shareEnabled = false;
	/**
	 * Mode used by the context menu's "Play" entry; reread from preferences in every onStart.
	 */
	PlayMode playerMode = PlayMode.STREAM;
	private ImageView backgroundImage;
	private View buttonsView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	TextView currentTimeText;
	private TextView totalTimeText;
	SeekBar seekBar;
	/**
	 * Package-private so the broadcast receivers can look the bar up and cache it here.
	 */
	ProgressBar downloadProgress;
	/**
	 * Bound flags are set to false in onStop; the Binding flags mark a bind request in flight, and
	 * onStart checks both so it does not bind twice.
	 */
	boolean serviceBound;
	boolean cacheServiceBound;
	boolean serviceConnected;
	private boolean serviceBinding;
	private boolean cacheServiceBinding;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private MenuItem gotoTrackItem;
	private Podcast12526_Episode$AudioServiceReceiver audioServiceReceiver;
	private Podcast12526_Episode$AudioCacheServiceReceiver audioCacheReceiver;
	private Podcast12526_Episode$FileDownloaderReceiver fileDownloaderReceiver;
	/**
	 * Gates the download entries in the context menu and in onPrepareOptionsMenu.
	 */
	private static boolean showDownloadOptions = true; 
	/**
	 * Created during construction, so it posts to the thread that built the activity; the cache
	 * receiver uses it for the delayed status reset.
	 */
	final Handler handler = new Handler();
	private static HomeAsUpHelper themeHelper = new HomeAsUpHelper();
	
	/**
	 * Looks the bar up on first use; onStop clears the field, so the next call after a restart
	 * looks it up again.
	 */
	final SeekBar getSeekBar()
	{
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		
		return seekBar;
	}
	
	/**
	 * Asks the cache for the URI's stored state and falls back when there is none. For example, a
	 * cache reporting DOWNLOADED returns DOWNLOADED; a cache reporting NONE, or no bound cache,
	 * returns stateIfNone.
	 */
	final CacheState resolveStatus(String uri, CacheState stateIfNone)
	{
		CacheState usableStatus = (audioCache != null) ? audioCache.loadItem(uri) : CacheState.NONE;
		
		if (usableStatus == CacheState.NONE)
			usableStatus = stateIfNone;
		
		return usableStatus;
	}
	
	/**
	 * Fills the screen for the track at the given index, then syncs the status, seek bar, menus
	 * and buttons with the cache and playback services. Returns early without changing trackIndex
	 * when there is no playlist or no item at that index.
	 */
	final void playTrack(int trackIndex)
	{
		if (playlist == null)
			return;
		
		AudioItem track = playlist.getItem(trackIndex);
		
		if (track == null)
			return;
		
		this.trackIndex = trackIndex;
		String audioTitle = track.getTitle();
		String audioDesc = track.getDescription();
		String audioPubDate = "";

		// A parseable date becomes a relative span from now with minute resolution and abbreviated
		// words; an unparseable one is shown as the raw string, and an empty one hides the date
		// view.
		if ((track.getDate() != null) && (track.getDate().length() > 0))
		{
			Date releaseDate = DateParser.parse(track.getDate());
			Date today = new Date();
			
			if (releaseDate != null)
				audioPubDate = DateUtils.getRelativeTimeSpanString(releaseDate.getTime(),
						today.getTime(),
						DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			else
				audioPubDate = track.getDate();
		}

		TextView textView;
		textView = (TextView)findViewById(R.id.title_text);
		if (textView != null)
			textView.setText(audioTitle);

		textView = (TextView)findViewById(R.id.track_text);		
		String trackText;
		if ((this.trackIndex != -1) && (playlist != null))
		{
			// The label is 1-based: index 0 in a 12-item playlist shows 1 and 12.
			trackText = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
			if (textView != null)
			{
				textView.setText(trackText);
				textView.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (textView != null)
				textView.setVisibility(View.GONE);
		}
		
		textView = (TextView)findViewById(R.id.date_text);
		
		if ((audioPubDate != null) && (audioPubDate.length() > 0))
		{
			if (textView != null)
			{
				textView.setText(audioPubDate);
				textView.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (textView != null)
				textView.setVisibility(View.GONE);
		}

		textView = (TextView)findViewById(R.id.description_text);
		if (textView != null)
		{
			if (audioDesc != null)
				textView.setText(audioDesc);
			else
				textView.setText(getString(R.string.no_description));
		}
		
		String artist = "";
		TextView artistHeadingTextView = (TextView)findViewById(R.id.artist_heading);
		View artistLineView = findViewById(R.id.artist_line);
		TextView artistTextView = (TextView)findViewById(R.id.artist_text);
		
		if (artist.length() > 0)
		{
			if (artistHeadingTextView != null)
				artistHeadingTextView.setVisibility(View.VISIBLE);
			
			if (artistLineView != null)
				artistLineView.setVisibility(View.VISIBLE);
			
			if (artistTextView != null)
			{
				artistTextView.setText(artist);
				artistTextView.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (artistHeadingTextView != null)
				artistHeadingTextView.setVisibility(View.GONE);
			
			if (artistLineView != null)
				artistLineView.setVisibility(View.GONE);
			
			if (artistTextView != null)
				artistTextView.setVisibility(View.GONE);
		}
		
		// Show the current cache status of this URI.
		updateStatusFor(track.getUri());
		
		// If possible, show the total time.
		if (track.getDuration() > 0)
		{
			// Durations here are in seconds, while the seek bar and saved positions use
			// milliseconds; a 300 s track gives a max of 300000.
			setTotalTimeText(TimeFormatter.formatSeconds(track.getDuration()));

			// While we're at it, set the max value of the seek bar.
			if (getSeekBar() != null)
				seekBar.setMax(track.getDuration() * 1000); // secs -> msecs
		}
		
		// See if we have the playback position for this URI.
		updateProgressFor(track.getUri());
		
		// The go-to-track item depends on trackIndex, which just changed.
		updateMenuVisibility();
		
		// Update the download/cancel download/delete menu items accordingly.
		updateMenuItems();

		// Mirrors the state branches of the playback receiver, so the screen is right on showing a
		// track even without a fresh STATE_CHANGED broadcast.
		if (audioService != null)
		{
			// Show the play or the pause button depending on the service's state.
			updatePlaybackButtons(audioService.isPlaying());
			
			PlaybackState playbackState = audioService.getState();
			
			if (playbackState == PlaybackState.Playing)
			{
				updateSeekBar();
				startProgressTimer();
				
				// A cache state other than NONE wins over PLAYING.
				setStatus(resolveStatus(getCurrentUri(), CacheState.PLAYING));
			}
			else if (playbackState == PlaybackState.Paused)
			{
				stopProgressTimer();
				setStatus(CacheState.PAUSED);
			}
			else if (playbackState == PlaybackState.Stopped)
			{
				resetProgress();
				startProgressTimer();
				
				setStatus(resolveStatus(getCurrentUri(), CacheState.STOPPED));
			}
			else if (playbackState == PlaybackState.Preparing)
			{
				startProgressTimer();
				
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(this.trackIndex);
					
					if ((audioItem != null) && (audioItem.isRemote()) &&
							((audioCache == null) || !audioCache.isLoaded(audioItem.getUri())))
					{
						setStatusText(getString(R.string.buffering));
					}
				}
			}
		}
	}

	/** Handles clicks to the playback buttons. */
	private EpisodeActionClickListener2 playClickListener = new EpisodeActionClickListener2(this, (byte) 0);
	/**
	 * updatePlaybackButtons swaps these two onto the buttons container: play while stopped or
	 * paused, pause while playing.
	 */
	private EpisodePlayClickListener6 pauseClickListener = new EpisodePlayClickListener6(this, (byte) 0);
	
	/**
	 * Bound service instances; null before the connections report in and again after onStop, so
	 * every use checks for null first.
	 */
	AudioService audioService;
	AudioCacheService audioCache;
	
	/** Handles client connection to the playback and cache services. */
	private ServiceConnection audioConnection = new EpisodePlaybackConnection2(this);
	/**
	 * Both connections are bound in onStart and unbound in onStop.
	 */
	private ServiceConnection cacheConnection = new EpisodeCacheConnection5(this);
	
	/**
	 * Always starts the service so the command is delivered and the service keeps running after
	 * unbinding, then binds only if not yet bound; when already bound it refreshes the seek bar
	 * directly because no new connection callback will come.
	 */
	void startAndBind(Intent intent)
	{
		startService(intent);
		
		if (!serviceBound)
		{
			serviceBinding = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		else
			updateSeekBar();
	}
	
	/**
	 * Skips ids already present, so repeated calls for one menu never add duplicate entries.
	 */
	private static void addMenuItem(ContextMenu contextMenu, int id, int stringId)
	{
		android.view.MenuItem menuItem = contextMenu.findItem(id);
		if (menuItem == null)
			contextMenu.add(Menu.NONE, id, Menu.NONE, stringId);
	}

	private TextView statusTextView;
	
	/**
	 * STOPPED and READY show an empty status; every other state shows its label. The text view is
	 * looked up once and cleared in onStop.
	 */
	final void setStatus(CacheState status)
	{
		if (statusTextView == null)
			statusTextView = (TextView)findViewById(R.id.status_text);
		
		if (statusTextView != null)
		{
			// If we have state, show it. Otherwise don't show anything.
			if ((status != CacheState.STOPPED) && (status != CacheState.READY))
				statusTextView.setText(status.getLabel(this));
			else
				statusTextView.setText("");
		}
	}

	/**
	 * Needs a playlist and a valid trackIndex; the playback service, when bound, is handed the
	 * playlist before anything else so the PLAY intents' track index refers to it.
	 */
	final void startPlayback(PlayMode playMode)
	{
		// If there's nothing to play or we couldn't get a track identifier, there's
		// nothing to do.
		if ((playlist == null) || (!playlist.isValidIndex(trackIndex)))
			return;
		
		// If we have an audio service, hand it the playlist.
		if (audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.refresh();
			audioService.setActive(true);
		}
		
		AudioItem audioItem = playlist.getItem(this.trackIndex);
		
		if (audioItem == null)
			return;
		
		// Local files and assets go straight to the player (final else). Remote items that are
		// available choose cached play, streaming or downloading; unavailable items do nothing.
		if (!audioItem.isLocal() && !audioItem.isAsset())
		{
			if (!audioItem.isUnavailable() && audioItem.isRemote())
			{
				// If there's a cached file to play, we'll play it.
				// Otherwise if we're in streaming mode, we'll stream it.
				if (audioCache != null)
				{
					// If it's in the cache, play the cached file.
					if (audioCache.isLoaded(audioItem.getUri()))
					{
						// Play cached file
						Intent fullLocalPlayIntent = new Intent("com.stream.alquran.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						fullLocalPlayIntent.putExtra("com.stream.alquran.extra.TRACK_INDEX", trackIndex);
						fullLocalPlayIntent.putExtra("com.stream.alquran.extra.PLAYER_TYPE", 2);
						// The seek bar's position becomes both the SEEK_TO extra and the cache's
						// saved position, so playback resumes where the bar shows.
						int seekPosition = getSeekPosition();
						fullLocalPlayIntent.putExtra("com.stream.alquran.extra.SEEK_TO", seekPosition);
						audioCache.putInt(audioItem.getUri(), seekPosition);
						
						// If this file is the one the service is streaming, show STREAMING.
						if ((audioService != null) && isCurrentFile((audioService.getCurrentItem()).getUri()) && audioService.isStreaming())
							setStatus(CacheState.STREAMING);
						else // Otherwise, set the status to PLAYING.
							setStatus(CacheState.PLAYING);
						startAndBind(fullLocalPlayIntent);
					}
					// Not in cache. Stream/download based on preference.
					else if (playMode == PlayMode.STREAM)
					{
						// Stream episode
						Intent streamIntent = new Intent("com.stream.alquran.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						streamIntent.putExtra("com.stream.alquran.extra.TRACK_INDEX", trackIndex);
						streamIntent.putExtra("com.stream.alquran.extra.PLAYER_TYPE", 2);
						int seekPosition = getSeekPosition();
						streamIntent.putExtra("com.stream.alquran.extra.SEEK_TO", seekPosition);
						audioCache.putInt(audioItem.getUri(), seekPosition);

						// If this file is the one the service is playing locally, show PLAYING.
						if ((audioService != null) && isCurrentFile((audioService.getCurrentItem()).getUri()) && audioService.isPlayingLocalFile())
							setStatus(CacheState.PLAYING);
						else // Otherwise, set the status to STREAMING.
							setStatus(CacheState.STREAMING);
						startAndBind(streamIntent);
					}
					else if (isDownloadable(audioItem.getUri()))
					{
						String episodeFilename = audioItem.getUri();
						if ((episodeFilename != null) && (episodeFilename.length() > 0))
						{
							if (StorageChecker.isExternalStorageAvailable())
							{
								// Download and cache the episode
								int seekPosition = getSeekPosition();
								audioCache.putInt(audioItem.getUri(), seekPosition);
								
								// Same download arguments as the context menu's "Download & Play"
								// entry; a false result means the download could not be started.
								if (!audioCache.download(episodeFilename, false, true))
									Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
							}
							else
								// If there's no storage to download to, notify the user of the error.
								Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
						}
					}
				}
				else
					Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			// Play the local file directly.
			Intent localPlayIntent = new Intent("com.stream.alquran.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			localPlayIntent.putExtra("com.stream.alquran.extra.TRACK_INDEX", trackIndex);
			localPlayIntent.putExtra("com.stream.alquran.extra.PLAYER_TYPE", 2);
			int seekPosition = getSeekPosition();
			localPlayIntent.putExtra("com.stream.alquran.extra.SEEK_TO", seekPosition);
			if (audioCache != null)
				audioCache.putInt(audioItem.getUri(), seekPosition);
			setStatus(CacheState.PLAYING);
			startAndBind(localPlayIntent);
		}
	}
	
	/**
	 * Looks the three views up on first use; the click listener on the container follows the play
	 * state so a tap toggles it.
	 */
	void updatePlaybackButtons(boolean playing)
	{
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);

		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		
		if (buttonsView != null)
			buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);

		if (playButton != null)
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		
		if (pauseButton != null)
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * False without a bound cache; otherwise true for any state except QUEUED, DOWNLOADING,
	 * DOWNLOADED and PLAYING, for example NONE or ERROR.
	 */
	private boolean isDownloadable(String uri)
	{
		if (audioCache != null)
		{
			CacheState fileState = audioCache.loadItem(uri);
			return (fileState != CacheState.QUEUED) && (fileState != CacheState.DOWNLOADING) &&
				(fileState != CacheState.DOWNLOADED) && (fileState != CacheState.PLAYING);
		}

		return false;
	}

	/**
	 * True when the service holds the same playlist as this screen; neither the track index nor
	 * the play state is checked.
	 */
	private boolean isCurrentTrackPlaying()
	{
		return (audioService != null) && (playlist != null) &&
			playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	/**
	 * A URI counts as queued while it is waiting or actively downloading; without a cache it never
	 * does.
	 */
	private boolean isQueued(String uri)
	{
		if (audioCache != null)
		{
			CacheState fileState = audioCache.loadItem(uri);
			return ((fileState == CacheState.QUEUED) || (fileState == CacheState.DOWNLOADING)) ;
		}
		
		return false;
	}
	
	/**
	 * Like isCurrentTrackPlaying, but also requires the service to be on the shown track index.
	 */
	private boolean isCurrentTrackActive()
	{
		return (audioService != null) && (playlist != null) &&
			playlist.isSamePlaylist(audioService.getPlaylist()) &&
			(audioService.getTrackIndex() == trackIndex);
	}
	

	final boolean isCurrentFile(String audioFilename) {
		return (audioFilename != null) && (audioFilename.length() > 0) &&
				(audioFilename.equals(getCurrentUri()));
	}
	
	/**
	 * Acts only when the service is on the shown track; the cache is marked PAUSED before the
	 * PAUSE command is sent.
	 */
	final void pausePlayback()
	{
		if ((audioService != null) && (playlist != null) &&
				(playlist.isSamePlaylist(audioService.getPlaylist()) &&
				(audioService.getTrackIndex() == trackIndex)))
		{
			// Tell the cache service (if available) to set the status to "paused".
			if (audioCache != null)
				audioCache.setItem(getCurrentUri(), CacheState.PAUSED);
			
			startService(new Intent("com.stream.alquran.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));					
		}
	}

	final void setStatusText(String newStatus)
	{
		if (statusTextView == null)
			statusTextView = (TextView)findViewById(R.id.status_text);
		
		if (statusTextView != null)
			statusTextView.setText(newStatus);
	}

	/**
	 * Current seek bar position in milliseconds, or 0 when the layout has no seek bar.
	 */
	private int getSeekPosition()
	{
		return getSeekBar() != null ? seekBar.getProgress() : 0;
	}

	/**
	 * Without a bound cache the status text is left as it was.
	 */
	final void updateStatusFor(String uri) {
		if (audioCache != null)
			setStatus(audioCache.loadItem(uri));
	}

	/**
	 * "" stands for "no current track" and is what the URI checks throughout compare against.
	 */
	final String getCurrentUri() {
		AudioItem item = (playlist != null) ? playlist.getItem(trackIndex) : null;
		return (item != null) ? item.getUri() : "";
	}

	/**
	 * Only a positive saved position is applied. A saved 0 resets the seek bar, unless the service
	 * is on the shown track.
	 */
	final void updateProgressFor(String uri) {
		int savedPosition;
		// The assignment inside the condition runs only with a bound cache. A saved 0 with the
		// service on another track resets the bar; a saved 0 with the service on this track leaves
		// the bar to the service's own updates.
		if ((audioCache != null) && ((savedPosition = audioCache.getInt(uri)) > 0) && 
				(getSeekBar() != null))
		{
			seekBar.setProgress(savedPosition);
			setCurrentTimeText(TimeFormatter.formatMillis(savedPosition));
		}
		else if ((audioCache != null) && (audioCache.getInt(uri) <= 0) && !isCurrentTrackActive())
			resetProgress();
	}

	/** Shows or hides the "go to current track" option. */
	final void updateMenuVisibility()
	{
		if (gotoTrackItem == null)
			return;
		
		// Get the currently visible state so we only update it when it changes.
		boolean oldVisible = gotoTrackItem.isVisible();
		
		// Visible when the service shares this playlist and the playlist's current index differs
		// from the shown one; for example, playing track 3 while viewing track 5 shows it.
		boolean visible = (audioService != null) && (trackIndex != -1) &&
				isCurrentTrackPlaying() && ((playlist == null) || (playlist.getCurrentIndex() != trackIndex));
		
		// Invalidating only on a change keeps every state broadcast from rebuilding the menu.
		if (oldVisible != visible)
		{
			gotoTrackItem.setVisible(visible);

			// Force a redraw of the options menu.
			invalidateOptionsMenu();
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeText == null)
			totalTimeText = (TextView)findViewById(R.id.time_total);
		
		if (totalTimeText != null)
			totalTimeText.setText(text);
	}
	
	/**
	 * Download and cancel are only considered for a remote item that is not cached, delete only
	 * for a cached remote item. The options menu is invalidated once, and only if some item's
	 * visibility changed.
	 */
	final void updateMenuItems()
	{
		boolean invalidate = false;
		
		if ((audioCache != null) && (playlist != null))
		{
			// Show or hide the Download, Cancel Download, and Delete options as appropriate.
			String episodeUri = getCurrentUri();
			
			AudioItem audioItem = playlist.getItem(trackIndex);
			
			// Remote items not yet in the cache are the only ones offered download or cancel.
			boolean episodeAvailable = ((audioItem != null) && (audioItem.isRemote()) && !audioCache.isLoaded(episodeUri));

			if (downloadItem != null)
			{
				boolean foundVisible = downloadItem.isVisible();
				boolean visible = episodeAvailable && isDownloadable(episodeUri);

				// Update the "visible" state only if it has changed.
				if (foundVisible != visible)
				{
					downloadItem.setVisible(visible);
					invalidate = true;
				}
			}

			if (cancelDownloadItem != null)
			{
				boolean foundVisible = cancelDownloadItem.isVisible();
				// Here cancel is shown only in the DOWNLOADING state, while onPrepareOptionsMenu
				// also accepts QUEUED through isQueued.
				boolean visible = episodeAvailable && (audioCache != null) && 
						(audioCache.loadItem(episodeUri) == CacheState.DOWNLOADING);
				
				if (foundVisible != visible)
				{
					cancelDownloadItem.setVisible(visible);
					invalidate = true;
				}
			}
			
			if (deleteItem != null)
			{
				boolean oldVisible = deleteItem.isVisible();
				boolean visible = (audioItem != null) && (audioItem.isRemote()) && audioCache.isLoaded(getCurrentUri());
				
				if (oldVisible != visible)
				{
					deleteItem.setVisible(visible);
					invalidate = true;
				}
			}
		}
		else
		{
			// Without a cache service or playlist, hide the cache-related items.

			if ((downloadItem != null) && downloadItem.isVisible())
			{
				downloadItem.setVisible(false);
				invalidate = true;
			}
			
			if ((cancelDownloadItem != null) && cancelDownloadItem.isVisible())
			{
				cancelDownloadItem.setVisible(false);
				invalidate = true;
			}
			
			if ((deleteItem != null) && deleteItem.isVisible())
			{
				deleteItem.setVisible(false);
				invalidate = true;
			}
		}
		
		// One invalidation covers any number of changed items.
		if (invalidate)
			invalidateOptionsMenu();
	}

	/** Sets the current time.
	 * @param currentTime The formatted time to display.
	 */
	final void setCurrentTimeText(String currentTime) {
		if (currentTimeText == null)
			currentTimeText = (TextView)findViewById(R.id.time_current);
		
		if (currentTimeText != null)
			currentTimeText.setText(currentTime);
	}

	/** Resets the progress UI. */
	final void resetProgress() {
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		
		if (seekBar != null)
			seekBar.setProgress(0);
		
		// "0:00" is the zero format used throughout this screen.
		setCurrentTimeText("0:00");
	}

	/**
	 * Always looks the bar up again, then returns early until the playback service is bound, so
	 * before connection the bar keeps whatever playTrack or updateProgressFor set.
	 */
	final void updateSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		
		if ((seekBar == null) || (audioService == null))
			return;
		
		int playlistPosition;
		boolean isSameTrack = ((playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()))) &&
				(audioService.getTrackIndex() == trackIndex);
		
		// If the service has this track, take length and position from it.
		if (audioService.isPrepared() && isSameTrack)
		{
			// The service's duration is already in milliseconds and replaces the estimate
			// playTrack derived from the item's seconds.
			seekBar.setMax(audioService.getDuration());

			playlistPosition = audioService.getPosition();
			
			if (playlistPosition > 0)
			{
				seekBar.setProgress(playlistPosition);
				setCurrentTimeText(TimeFormatter.formatMillis(playlistPosition));
			}
			else
			{
				seekBar.setProgress(0);
				setCurrentTimeText("0:00");
			}
			
			int duration = audioService.getDuration();
			
			if (duration > 0)
				setTotalTimeText(TimeFormatter.formatMillis(duration));
			else
				setTotalTimeText("0:00");
			
			// Update the progress again in a second while playing.
			if (audioService.isPlaying())
				seekBar.postDelayed(seekUpdater, 1000);
		}
		else
		{
			AudioItem trackItem = (playlist != null) ? playlist.getItem(trackIndex) :
				null;
			
			// Without the service on this track, the saved position from the cache is shown, or
			// zero when none is saved.
			if ((audioCache != null) && (trackItem != null))
			{			
				// See if we have the playback position for this URI.
				int savedPosition = audioCache.getInt(trackItem.getUri());
				if (savedPosition > 0)
				{
					seekBar.setProgress(savedPosition);
					setCurrentTimeText(TimeFormatter.formatMillis(savedPosition));
				}
				else
				{
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			}
			else
				seekBar.setProgress(0);
		}
		
		// Listen for seek bar changes. 
		seekBar.setOnSeekBarChangeListener(new EpisodeSeekBarListener8(this));
		
		// Now, if the service is playing this track, show the pause button instead of
		// the play button.
		updatePlaybackButtons((!audioService.isPlaying() || !isSameTrack) ? false : true);
	}

	/**
	 * Runs EpisodeBlinkTask3 repeatedly while started; started on pause and stopped by the other
	 * playback states.
	 */
	private RepeatingTask progressTimer = new RepeatingTask(new EpisodeBlinkTask3(this));

	/** On pause the elapsed time blinks. */
	final void stopProgressTimer() {
		// Starting the repeating task begins the blink; startProgressTimer stops it again.
		if (progressTimer != null)
			progressTimer.start();
	}

	/**
	 * Stops the blink and shows the elapsed time. Does nothing until currentTimeText has been
	 * found; only setCurrentTimeText looks that view up.
	 */
	final void startProgressTimer() {
		if ((progressTimer != null) && (currentTimeText != null))
		{
			progressTimer.stop();
			
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onBackPressed()
	{
		// Lifecycle hooks run before finishing so they see the activity still alive.
		ActivityHooks.onBackPressed(this);
		
		finish();
	}
	
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item)
	{
		// Ids 11 to 19 are the entries onCreateContextMenu adds; anything else goes to the
		// superclass.
		switch (item.getItemId())
		{
			case 11: // "Download & Play"
				// Without a bound cache service the same request goes out as a DOWNLOAD intent
				// with AUTOPLAY true, which the cache receiver's autoplay branch then acts on.
				if (audioCache != null)
					audioCache.download(getCurrentUri(), false, true);
				else
				{
					Intent startDownloadIntent = new Intent("com.stream.alquran.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					startDownloadIntent.putExtra("com.stream.alquran.extra.FROM_URI", getCurrentUri());
					startDownloadIntent.putExtra("com.stream.alquran.extra.AUTOPLAY", true);
					startService(startDownloadIntent);
				}
				break;

			case 12: // "Download"
				if (audioCache != null)
					audioCache.download(getCurrentUri(), false, false);
				else
				{
					Intent startDownloadIntent = new Intent("com.stream.alquran.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					startDownloadIntent.putExtra("com.stream.alquran.extra.FROM_URI", getCurrentUri());
					startDownloadIntent.putExtra("com.stream.alquran.extra.AUTOPLAY", false);
					startService(startDownloadIntent);
				}
				break;

			case 13: // "Cancel Download"
				if (audioCache != null)
					audioCache.cancelDownload(getCurrentUri());
				break;
		
			case 14: // "Stream"
				startPlayback(PlayMode.STREAM);
				break;
				
			case 15: // "Play"
				startPlayback(playerMode);
				break;
				
			case 16: // "Pause"
				// Pause is sent only when the service is on this track.
				if (isCurrentTrackActive())
					pausePlayback();
				break;

			case 17: // "Stop"
				if (isCurrentTrackPlaying())
					startService(new Intent("com.stream.alquran.audio.action.STOP", null, getApplicationContext(), AudioService.class));					
				break;

			case 18: // "Rewind"
				if (isCurrentTrackPlaying())
				{					
					// Rewinding resets the service to 0 and clears the saved position of the
					// playlist's current item, which may differ from the shown track; the bar is
					// reset only when the shown track is the active one.
					audioService.seekTo(0);
					
					if ((audioCache != null) && (playlist != null))
					{
						// See if there's a current item.
						AudioItem currentItem = playlist.getCurrentItem();
						
						if (currentItem != null)
							audioCache.putInt(currentItem.getUri(), 0);
					}
					
					// Seek to the very beginning - zero position
					if (getSeekBar() != null)
						if (isCurrentTrackActive())
						{
							seekBar.setProgress(0);
							setCurrentTimeText("0:00");
						}
				}
				break;
				
			case 19: // "Delete"
				if (audioCache != null)
					audioCache.deleteFile(getCurrentUri());
				else
				{
					Intent deleteFromCacheIntent = new Intent("com.stream.alquran.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);
					deleteFromCacheIntent.putExtra("com.stream.alquran.extra.FROM_URI", getCurrentUri());
					startService(deleteFromCacheIntent);
				}
				break;
				
			default:
				return super.onContextItemSelected(item);
		}
		
		return true;
	}

	// Just to wrap some UI updates.
	Runnable seekUpdater = new EpisodeProgressUpdater4(this);

	/** Sets up the views, the action bar and the initial track. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set the content view to the main activity view.
		setContentView(R.layout.podcast_episode_podcast12526);

		TextView statusView = (TextView)findViewById(R.id.status_text);
		
		if (statusView != null)
		{
			try
			{
				statusView.setTextColor(ColorParser.parseColor("#bebebe"));
			}
			catch (IllegalArgumentException ex)
			{
				// Keep the default color if the color string can't be parsed.
			}
		}
		
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		
		if (playButton != null)
		{	
			playButton.setOnClickListener(playClickListener);
			// A long press on either button opens the context menu built in onCreateContextMenu.
			registerForContextMenu(playButton);
		}
		
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		
		if (buttonsView != null)
			registerForContextMenu(buttonsView);
        
		// Resolved only on first create; the index picks the action bar title.
		if (this.iconIndex == -1)
			iconIndex = ActionBarHelper.getSectionIndex(this,
					"com.stream.alquran.Podcast12526");
	
		// Fill in the ActionBar if we have one.
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			ActionBarHelper.setupActionBar(actionBar, true,
				themeHelper.shouldUseHomeAsUp(this, "list"));
			
			if (iconIndex >= 0)
				ActionBarHelper.setTitle(actionBar,
						ActionBarHelper.getTitle(this, iconIndex));
			else
				ActionBarHelper.setTitle(actionBar,
						getString(R.string.app_name));
		}

		backgroundImage = (ImageView)findViewById(R.id.background_image);
		if (backgroundImage != null)
			ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.podcast12526_background_image);
		
		View frostingView = findViewById(R.id.background_frosting);
		if (frostingView != null)
			frostingView.setBackgroundColor(0x7f333333);

		// Restore the track if we were recreated.
		if (savedInstanceState != null)
		{
			// The saved "Track" key is written by onSaveInstanceState; when the playlist is still
			// null here, onStart loads it and shows this index.
			this.trackIndex = savedInstanceState.getInt("Track");
			
			if ((playlist != null) && (trackIndex != -1))
				playTrack(trackIndex);
		}
		
		if ((playlist != null) && (trackIndex == -1))
		{		
			Intent intent = getIntent();
			if (intent != null)
			{
				// The launching intent uses the plain "TRACK_INDEX" key, not the service's
				// namespaced extra.
				int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				
				playlist = Podcast12526_PlaylistManager.getCurrentPlaylist();
				playTrack(newTrackIndex);
			}
		}
		
		ActivityHooks.onCreate(this);

		// Ensure the volume up/down hardware volume controls affect the media player.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	/** Show the context menu when the buttons are long-pressed. */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view,
			ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, view, menuInfo);
		
		if (menu != null)
		{

			// Add play/pause etc. menu items.
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		
			// The menu entries are built only with a bound cache and a playlist; otherwise only
			// the header title is set.
			if ((audioCache != null) && (playlist != null))
			{
				// Remote episode that isn't cached yet: offer download-related options.
				AudioItem audioItem = playlist.getItem(trackIndex);
				if ((audioItem != null) && (audioItem.isRemote()) && !audioCache.isLoaded(getCurrentUri()))
				{
					// Download entries need the global option on and a cache state other than
					// queued, downloading, downloaded or playing.
					if (showDownloadOptions && isDownloadable(getCurrentUri()))
					{
						int[] items = {11, 12};
						int[] messages = {R.string.audio_context_menu_download_and_play, R.string.audio_context_menu_download};
						
						for (int i = 0; i < items.length; i++)
						{
							addMenuItem(menu, items[i], messages[i]);
						}
					}
					
					if (isQueued(getCurrentUri()))
						addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);

					String episodeUri = getCurrentUri();
					CacheState streamState;
					// The assignment inside the condition runs only with a cache; streaming is
					// offered unless the URI is already streaming, downloading, downloaded,
					// playing or paused.
					boolean streamable = (audioCache != null) &&
							((streamState = audioCache.loadItem(episodeUri)) != CacheState.STREAMING) &&
							(streamState != CacheState.DOWNLOADING) && (streamState != CacheState.DOWNLOADED) &&
							(streamState != CacheState.PLAYING) && (streamState != CacheState.PAUSED);
					
					if (streamable)
						addMenuItem(menu, 14, R.string.audio_context_menu_stream);
					
					// Pause/stop if this is the current track and the player is active.
					if (isCurrentTrackActive() && audioService.isPlaying())
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					
					if ((isCurrentTrackActive()) && (audioService.isPlaying() || audioService.isPaused()))
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
				else // Local or cached - show play/pause/stop options.
				{
					if (audioService != null)
					{
						// Cached or local items offer Play unless the service is already playing
						// this track.
						if ((!isCurrentTrackActive() || !audioService.isPlaying()))
							addMenuItem(menu, 15, R.string.audio_context_menu_play);
						
						// Pause if this is the current track and the player is playing.
						if (isCurrentTrackActive() && (audioService.isPlaying()))
							addMenuItem(menu, 16, R.string.audio_context_menu_pause);
						
						if ((isCurrentTrackActive()) && (audioService.isPlaying() || audioService.isPaused()))
							addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
					else if (!isCurrentTrackActive() || !audioService.isPlaying())
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
				}

				// Rewind if the track isn't already at the beginning.
				if ((seekBar != null) && (seekBar.getProgress() > 0))
				{
					addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
				}

				// Delete is offered whenever the cache holds the URI, whatever branch ran above.
				if (audioCache.isLoaded(getCurrentUri()))
					addMenuItem(menu, 19, R.string.audio_context_menu_delete);
			}
		}
	}

	/** Creates the "About" dialog for id 0. */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		
		switch (id)
		{
			case 0: // "About"
				dialog = AboutDialog.createAboutDialog(this);
				break;
			default:
				dialog = super.onCreateDialog(id);
		}
		
		return dialog;
	}

	/** Create the options menu from the menu resource. */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getSupportMenuInflater();
		menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);
		
		// Remember these menu items.
		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		
		if (shareEnabled)
		{
			// Set up share menu item.
			MenuItem shareMenuItem = menu.findItem(R.id.share);
	
			if (shareMenuItem != null)
			{
				// The share text is fixed at menu creation; it is built from the track shown at
				// that moment.
				ShareActionProvider shareActionProvider = 
					(ShareActionProvider)shareMenuItem.getActionProvider();
				
				if (shareActionProvider != null)
				{	
					shareActionProvider.setShareHistoryFileName("share_history.xml");
					
					// Build the share text.
					String dialogTitle = "";
					String episodeTitle = getTitle().toString();
					
					// If there's a current playlist, use the title of the episode,
					// the artist, the album and the date of release (if available).
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(trackIndex);
						
						if (audioItem != null)
						{
							String episodeTrackTitle = audioItem.getTitle();
							String artist = audioItem.getArtist();
							String album = audioItem.getAlbum();
							String datePublished = audioItem.getDate();

							boolean hasArtist = ((artist != null) && (artist.length() > 0));
							boolean hasAlbum = ((album != null) && (album.length() > 0));
							boolean hasDatePublished = ((datePublished != null) && (datePublished.length() > 0));
							
							// Builds "title (artist, album, date) uri" from the non-empty parts.
							// For example, title "Ep 1", artist "A", no album and a parseable date
							// give "Ep 1 (A, <formatted date>) <uri>".
							if (hasArtist || hasAlbum || hasDatePublished)
							{
								episodeTrackTitle += " (";

								if (hasArtist)
								{
									episodeTrackTitle += artist;
									
									if (hasAlbum)
										episodeTrackTitle += ", " + album;

									if (hasDatePublished)
									{
										Date releaseDate = DateParser.parse(datePublished);
										
										if (releaseDate != null)
											episodeTrackTitle += ", " + DateUtils.formatDateTime(this,
													releaseDate.getTime(), 
													DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
								else if (hasAlbum)
								{
									episodeTrackTitle += album;

									if (hasDatePublished)
									{
										Date releaseDate = DateParser.parse(datePublished);
										
										if (releaseDate != null)
											episodeTrackTitle += ", " + DateUtils.formatDateTime(this,
													releaseDate.getTime(), 
													DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
								// The preceding branches handle the date if there's an artist or album,
								// so this handles an episode with only a date.
								else if (hasDatePublished)
								{
									Date releaseDate = DateParser.parse(datePublished);
									
									if (releaseDate != null)
										episodeTrackTitle += DateUtils.formatDateTime(this,
												releaseDate.getTime(), 
												DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
								
								// And end the format.
								episodeTrackTitle += ")";
							}
							
							// And include the file URL that's being played.
							episodeTrackTitle += " ";
							episodeTrackTitle += audioItem.getUri();
							
							dialogTitle = episodeTrackTitle;
						}
					}
					else
						dialogTitle = episodeTitle;
					
					
					// Set up a new share intent for the provider.
					Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
					shareIntent.setType("text/plain");
					shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, dialogTitle));
					
					shareActionProvider.setShareIntent(shareIntent);
				}
			}
		}
		else
			menu.removeItem(R.id.share);
		
		// Common items are added after the episode items.
		ActionBarHelper.addCommonItems(menuInflater, menu, true);

		return super.onCreateOptionsMenu(menu);
	}

	/** Called when the activity is about to be destroyed. */
	@Override
	protected void onDestroy() {
		ActivityHooks.onDestroy(this);
		
		super.onDestroy();
		
		// Stops the blink and drops any pending seekUpdater so neither runs after destruction.
		progressTimer.stop();
		if (getSeekBar() != null)
			seekBar.removeCallbacks(seekUpdater);
		
		if (backgroundImage != null)
		{
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		if (intent != null)
		{
			// Do this so we can call getIntent() and get the current intent.
			setIntent(intent);
			
			// A new intent switches playlists only when the manager has one; a missing index keeps
			// the current track shown.
			Playlist newPlaylist = Podcast12526_PlaylistManager.getCurrentPlaylist();
			
			if (newPlaylist != null)
				playlist = newPlaylist;
			
			int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			
			if (newTrackIndex != -1)
				playTrack(newTrackIndex);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId())
		{
			case R.id.download:
				if (audioCache != null)
					audioCache.download(getCurrentUri(), false, false);
				else
				{
					Intent startDownloadIntent = new Intent("com.stream.alquran.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					startDownloadIntent.putExtra("com.stream.alquran.extra.FROM_URI", getCurrentUri());
					startDownloadIntent.putExtra("com.stream.alquran.extra.AUTOPLAY", false);
					startService(startDownloadIntent);
				}
				break;
				
			case R.id.preferences:
				startActivity(new Intent(this, PodcastPreferences.class));
				break;
		
			case R.id.cancel_download:
				if (audioCache != null)
					audioCache.cancelDownload(getCurrentUri());
				break;
			
			case R.id.goto_current_track:
				if (playlist != null)
				{
					// -1 means the playlist has no current track, which is reported instead of
					// loading one.
					int currentTrackIndex = playlist.getCurrentIndex();
					
					if (currentTrackIndex != -1)
						playTrack(currentTrackIndex);
					else
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				break;
				
			case R.id.stop:
				if (isCurrentTrackPlaying())
					startService(new Intent("com.stream.alquran.audio.action.STOP", null, getApplicationContext(), AudioService.class));					
				break;
				
			case R.id.rewind:
				if (isCurrentTrackPlaying())
				{
					audioService.seekTo(0);
					
					if ((audioCache != null) && (playlist != null))
					{
						// See if there's a current item.
						AudioItem currentItem = playlist.getCurrentItem();
						
						if (currentItem != null)
							audioCache.putInt(currentItem.getUri(), 0);
					}
					
					// Seek back to the very beginning - zero position
					if (getSeekBar() != null)
						if (isCurrentTrackActive())
						{
							seekBar.setProgress(0);
							setCurrentTimeText("0:00");
						}
				}
				break;
				
			case R.id.delete:
				if (audioCache != null)
					audioCache.deleteFile(getCurrentUri());
				else
				{
					Intent deleteFromCacheIntent = new Intent("com.stream.alquran.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);
					deleteFromCacheIntent.putExtra("com.stream.alquran.extra.FROM_URI", getCurrentUri());
					startService(deleteFromCacheIntent);
				}
				break;
	
			default:
				// ActionBarHelper gets the item first, then the superclass; false only when
				// neither handles it.
				if (!ActionBarHelper.handleMenuItem(this, item) && !super.onOptionsItemSelected(item))
					return false;
		}
		
		return true;
	}

	/** Called before backgrounding the activity. */
	@Override
	protected void onPause() {
		ActivityHooks.onPause(this);
		
		super.onPause();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
	}
	
	/** Shows the go-to-track, download, cancel download and delete items as the
	 *  current state allows.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoTrackItem != null)
		{
			if ((playlist != null) && (audioService != null))
			{
				boolean currentTrackIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				int viewerCurrentTrackIndex = playlist.getCurrentIndex();
				// Visible when the service shares this playlist and its current index is set and
				// differs from the shown one; for example, current 3 while viewing 5 shows it.
				gotoTrackItem.setVisible(currentTrackIsPlaying && 
						(viewerCurrentTrackIndex != -1) && (viewerCurrentTrackIndex != trackIndex));
			}
			else
				gotoTrackItem.setVisible(false);
		}
		
		// Unlike updateMenuItems, this also honours showDownloadOptions.
		if (showDownloadOptions && (audioCache != null) && (playlist != null))
		{
			// Show or hide the Download, Cancel Download, and Delete options as appropriate.
			String episodeUri = getCurrentUri();

			AudioItem audioItem = playlist.getItem(trackIndex);
			boolean episodeAvailable = ((audioItem != null) && (audioItem.isRemote()) && !audioCache.isLoaded(episodeUri));
					
			if (downloadItem != null)
			{
				boolean visible = episodeAvailable && isDownloadable(episodeUri);
				downloadItem.setVisible(visible);
			}
	
			if (cancelDownloadItem != null)
			{
				boolean visible = episodeAvailable && isQueued(episodeUri);
				cancelDownloadItem.setVisible(visible);
			}

			if (deleteItem != null)
			{
				boolean visible = (audioItem != null) && (audioItem.isRemote()) && audioCache.isLoaded(getCurrentUri());
				deleteItem.setVisible(visible);
			}
		}
		else
		{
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
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		ActivityHooks.onResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		Object nonConfigInstance = super.onRetainNonConfigurationInstance();
		
		return nonConfigInstance;
	}

	/** Saves the track index so it can be restored when the activity is recreated. */ 
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		// Read back under the "Track" key in onCreate.
		outState.putInt("Track", this.trackIndex);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		ActivityHooks.onStart(this);
		
		if (playlist == null)
		{
			playlist = Podcast12526_PlaylistManager.getCurrentPlaylist();
			
			playlist = Podcast12526_PlaylistManager.getCurrentPlaylist();
		}
		
		if (playlist != null)
		{
			if (trackIndex != -1)
				playTrack(trackIndex);
			else
			{
				Intent intent = getIntent();
				if (intent != null)
				{
					int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					
					if (newTrackIndex != -1)
						playTrack(newTrackIndex);
				}
			}
		}
		
		// The play mode is reread on every start so preference changes take effect on return.
		playerMode = PodcastPreferences.getPlayMode(this);

		// Binding with START and player type 2; the Binding flag blocks a second request until the
		// connection reports in or onStop resets it.
		if (!serviceBound && !serviceBinding)
		{
			// Bind to AudioService so we can send playback commands directly.
			serviceBinding = true;
			Intent audioServiceIntent = new Intent("com.stream.alquran.audio.action.START", null, getApplicationContext(), AudioService.class);
			audioServiceIntent.putExtra("com.stream.alquran.extra.PLAYER_TYPE", 2);
			bindService(audioServiceIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		
		if (!cacheServiceBound && !cacheServiceBinding)
		{
			// Bind to AudioCacheService so we can send cache commands directly.
			cacheServiceBinding = true;
			Intent audioCacheServiceIntent = new Intent("com.stream.alquran.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
			bindService(audioCacheServiceIntent, cacheConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Register service broadcast receivers.
		if (audioServiceReceiver == null)
		{
			IntentFilter audioIntentFilter = new IntentFilter("com.stream.alquran.broadcast.STATE_CHANGED");
			audioIntentFilter.addAction("com.stream.alquran.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioIntentFilter.addAction("com.stream.alquran.broadcast.POSITION_CHANGED");
			audioIntentFilter.addAction("com.stream.alquran.broadcast.TRACK_CHANGED");
			audioIntentFilter.addAction("com.stream.alquran.broadcast.ERROR");
			audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Podcast12526_Episode$AudioServiceReceiver(this);
			if (audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, audioIntentFilter);
		}
		
		if (fileDownloaderReceiver == null)
		{
			IntentFilter downloadIntentFilter = new IntentFilter("com.stream.alquran.FileDownloader.broadcast.DOWNLOADED");
			downloadIntentFilter.addAction("com.stream.alquran.FileDownloader.broadcast.PROGRESS");
			downloadIntentFilter.addAction("com.stream.alquran.FileDownloader.broadcast.CANCELLED");
			downloadIntentFilter.addAction("com.stream.alquran.FileDownloader.broadcast.ERROR");
			downloadIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new Podcast12526_Episode$FileDownloaderReceiver(this);
			if (fileDownloaderReceiver != null)
				registerReceiver(fileDownloaderReceiver, downloadIntentFilter);
		}
		
		if (audioCacheReceiver == null)
		{
			IntentFilter audioCacheFilter = new IntentFilter("com.stream.alquran.AudioCache.broadcast.DOWNLOADED");
			audioCacheFilter.addAction("com.stream.alquran.AudioCache.broadcast.STATUS_CHANGE");
			audioCacheFilter.addAction("com.stream.alquran.AudioCache.broadcast.ALREADY_IN_CACHE");
			audioCacheFilter.addAction("com.stream.alquran.AudioCache.broadcast.LOADED");
			audioCacheFilter.addAction("com.stream.alquran.AudioCache.broadcast.DOWNLOADING");
			audioCacheFilter.addAction("com.stream.alquran.AudioCache.broadcast.DELETED");
			audioCacheFilter.addAction("com.stream.alquran.AudioCache.broadcast.CANCELLED");
			audioCacheFilter.addAction("com.stream.alquran.AudioCache.broadcast.ERROR");
			audioCacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new Podcast12526_Episode$AudioCacheServiceReceiver(this);
			if (audioCacheReceiver != null)
				registerReceiver(audioCacheReceiver, audioCacheFilter);
		}
		
		// Returns early until the playback service connects; the connection then has to refresh
		// the bar.
		updateSeekBar();
	}

	/**
	 * Saves the cache, unbinds from the services and unregisters the receivers.
	 */
	@Override
	protected void onStop()
	{
		// The file name matches the one the cache receiver's LOADED branch checks for.
		super.onStop();
		
		// Save the cache state.
		if (audioCache != null)
			audioCache.saveCache("Podcast12526_cache.dat");
		else
		{
			Intent saveCacheIntent = new Intent("com.stream.alquran.AudioCache.action.SAVE_CACHE", null,
					getApplicationContext(), AudioCacheService.class);
			saveCacheIntent.putExtra("com.stream.alquran.extra.FILENAME", "Podcast12526_cache.dat");
			startService(saveCacheIntent);
		}

		// Clearing the references makes every later use hit the null checks until the services are
		// bound again.
		if (serviceBound)
		{
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
			audioService = null;
		}
		
		if (cacheServiceBound)
		{
			unbindService(cacheConnection);
			cacheServiceBound = false;
			cacheServiceBinding = false;
			audioCache = null;
		}
		
		// Unregister service broadcast receivers.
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
		
		// Clearing the cached views forces fresh lookups after a restart.
		statusTextView = null;
		seekBar = null;
		
		ActivityHooks.onStop(this);
	}
}
