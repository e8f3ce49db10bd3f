/*
 * Screen for one episode of the podcast playlist, with play and pause buttons, a seek bar, status
 * text, and download, cancel and delete actions. onStart fetches the shared playlist, shows the
 * current track, binds the playback and cache services and registers three receivers; onStop saves
 * the cache file, unbinds the services and unregisters the receivers. The receivers and the
 * service-connection objects call the package-level methods and fields here, so currentTrack,
 * playlist, audioService and audioCacheService are the shared state behind every screen update.
 * View helpers look up their views lazily and check for null, because onStop clears some cached
 * views and the menu items stay null until onCreateOptionsMenu runs.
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

public class Podcast12533_Episode extends SherlockActivity
{
	/**
	 * Only read in this class; when false, the download entries are left out of both the context
	 * menu and the options menu.
	 */
	private static boolean downloadEnabled = true;
	private static HomeAsUpHelper helper = new HomeAsUpHelper();

	/**
	 * Bound cache service, or null while unbound; onStop clears it, and the callers here check it
	 * before use or fall back to intents.
	 */
	AudioCacheService audioCacheService;
	private Podcast12533_Episode$AudioCacheServiceReceiver audioCacheReceiver;
	private MenuItem cancelDownloadItem;
	/**
	 * Playlist index of the track on screen, or -1 before a track is loaded; saved as "Track" in
	 * onSaveInstanceState and read back in onCreate.
	 */
	int currentTrack = -1;
	TextView currentTimeText;
	private MenuItem deleteItem;
	private MenuItem downloadItem;
	ProgressBar downloadProgress;
	private Podcast12533_Episode$FileDownloaderReceiver fileDownloaderReceiver;
	private MenuItem gotoCurrentTrackItem;
	private ImageView backgroundImage;
	private View buttonsView;
	private ImageButton pauseButton;
	/**
	 * Section index used to choose the action bar title; a negative value falls back to the app
	 * name.
	 */
	int podcastId = -1;
	Playlist playlist;
	private ImageButton playButton;
	
	/**
	 * Reloaded from preferences on each onStart and passed to startPlayback by the Play context
	 * item.
	 */
	PlayMode playerMode = PlayMode.STREAM;
	AudioService audioService;
	boolean pendingFlag;
	private Podcast12533_Episode$AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set when a bind request is issued and cleared in onStop, so onStart does not bind a second
	 * time while a connection is pending.
	 */
	private boolean serviceBinding;
	/**
	 * Checked before binding and cleared in onStop together with audioService.
	 */
	boolean serviceBound;
	private boolean cacheBinding;
	boolean cacheBound;
	/**
	 * Only read; while false, onCreateOptionsMenu removes the share item.
	 */
	private boolean shareEnabled = false;
	SeekBar seekBar;
	
	private TextView statusText;
	private TextView totalTimeText;

	// Timer that blinks the current time text while playback is paused.
	private RepeatingTask progressTimer = new RepeatingTask(new EpisodeIndicatorBlinker2(this));
	
	/**
	 * Constructed with the activity, so it posts to the thread that created it; the cache receiver
	 * uses it for the delayed status reset.
	 */
	final Handler handler = new Handler();

	// Updates the playback progress while playing.
	Runnable progressUpdater = new ProgressUpdateRunnable3(this);
	
	/**
	 * updatePlayPauseButtons swaps this listener with pauseClickListener on the buttons container,
	 * according to whether the shown track is playing.
	 */
	private SaveClickListener playClickListener = new SaveClickListener(this, (byte) 0);
	
	/**
	 * The view is cached in seekBar; onStop sets that field to null, so the next call looks the
	 * view up again.
	 */
	final SeekBar getSeekBar()
	{
		if (this.seekBar == null)
		{
			this.seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		
		return seekBar;
	}
	
	/**
	 * Prefers the state the cache service has recorded; newState is used only when the service is
	 * unbound or reports NONE. Example: a downloaded file asked for PLAYING returns DOWNLOADED.
	 */
	final CacheState resolveState(String path, CacheState newState)
	{
		CacheState cachedState = CacheState.NONE;
		
		if (audioCacheService != null)
		{
			cachedState =  audioCacheService.loadItem(path);
		}
		
		return (cachedState == CacheState.NONE) ? newState : cachedState; 
	}
	
	private PlayClickListener4 pauseClickListener = new PlayClickListener4(this, (byte) 0);

	/**
	 * False while the cache is unbound, and for files that are queued, downloading, downloaded or
	 * playing; any other recorded state allows a new download.
	 */
	private boolean canDownload(String currentUri)
	{
		boolean canDownload = false;

		if (audioCacheService != null)
		{
			CacheState cachedState = audioCacheService.loadItem(currentUri);

			if (cachedState != CacheState.QUEUED && cachedState != CacheState.DOWNLOADING
					&& cachedState != CacheState.DOWNLOADED && cachedState != CacheState.PLAYING)
			{
				canDownload = true;
			}
		}

		return canDownload;
	}

	/**
	 * True when the bound service holds this activity's playlist, whichever track it is on.
	 */
	private boolean isPlaylistActive()
	{
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Connection object for the playback service; the same instance is used for binding and for
	 * unbindService in onStop.
	 */
	private ServiceConnection audioServiceConnection = new EpisodeAudioConnectionReplica(this);
	
	/**
	 * Used to decide whether a cancel entry is offered; false while the cache service is unbound.
	 */
	private boolean isQueuedOrDownloading(String currentUri)
	{
		boolean queuedOrDownloading = false;

		if (audioCacheService != null)
		{
			CacheState cachedState = audioCacheService.loadItem(currentUri);

			if (cachedState == CacheState.QUEUED || cachedState == CacheState.DOWNLOADING)
			{
				queuedOrDownloading = true;
			}
		}

		return queuedOrDownloading;
	}

	/**
	 * Connection object for the cache service, paired with unbindService in onStop.
	 */
	private ServiceConnection audioCacheConnection = new EpisodeCacheConnectionReplica(this);

	/**
	 * Narrows isPlaylistActive to the displayed track: the service's track index must also equal
	 * currentTrack.
	 */
	private boolean isCurrentTrackLoaded()
	{
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
				&& audioService.getTrackIndex() == currentTrack);
	}

	/**
	 * Null or empty names give false, because getCurrentUri returns "" when nothing is shown and
	 * would otherwise match.
	 */
	final boolean isCurrentFile(String currentFile)
	{
		boolean result = false;
		
		if (currentFile != null && currentFile.length() > 0)
		{
			String curUri = getCurrentUri();
			result = currentFile.equals(curUri);
		}
		
		return result;
	}

	/**
	 * Pauses only when the service is playing this playlist on the shown track; PAUSED is stored
	 * first, then the PAUSE intent is sent, and the service handles it asynchronously.
	 */
	final void pausePlayback()
	{
		if (audioService != null && playlist != null && isPlaylistActive() && (audioService.getTrackIndex() == currentTrack))
		{
			if (audioCacheService != null)
			{
				audioCacheService.setItem(getCurrentUri(), CacheState.PAUSED);
			}

			Intent pauseIntent = new Intent("com.stream.alquran.audio.action.PAUSE", null, getApplicationContext(),
					AudioService.class);
			startService(pauseIntent);
		}
	}
	
	/**
	 * Lazy lookup; onStop clears statusText, so the view is found again after a restart.
	 */
	final void showStatusText(String status)
	{
		if (statusText == null)
		{
			statusText = (TextView) findViewById(R.id.status_text);
		}

		if (statusText != null)
		{
			statusText.setText(status);
		}
	}

	/**
	 * Same lazy-lookup pattern as showStatusText, for the total-duration label.
	 */
	private void setTotalTimeText(String time)
	{
		if (totalTimeText == null)
		{
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeText != null)
		{
			totalTimeText.setText(time);
		}
	}

	/**
	 * Returns "" instead of null when there is no playlist or no item at currentTrack, so callers
	 * can call equals and length on the result.
	 */
	final String getCurrentUri()
	{
		AudioItem item = (playlist != null) ? playlist.getItem(this.currentTrack) : null;
		return (item != null) ? item.getUri() : "";
	}

	/**
	 * Position in milliseconds read from the seek bar; 0 when the bar cannot be found.
	 */
	private int getSeekPosition()
	{
		int position = 0;
		
		if (getSeekBar() != null)
		{
			position = seekBar.getProgress();
		}
		
		return position;
	}

	/**
	 * Skips ids that are already in the menu, so an entry added by two branches appears only once.
	 */
	private static void addMenuItem(ContextMenu menu, int itemId, int titleId)
	{
		if (menu.findItem(itemId) == null)
		{
			menu.add(0, itemId, 0, titleId);
		}
	}

	static void showTrack(Podcast12533_Episode episode, int trackIndex)
	{
		episode.loadTrack(trackIndex);
	}

	/**
	 * Example: progress 30 with max 100 shows the bar at 30 percent; progress 100 hides it.
	 */
	static void updateDownloadProgress(Podcast12533_Episode episode, int progress, int max)
	{
		if (episode.downloadProgress == null)
		{
			episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
		}

		if (episode.downloadProgress != null)
		{
			episode.downloadProgress.setMax(max);
			episode.downloadProgress.setProgress(progress);
			episode.downloadProgress.setVisibility((progress < max) ? View.VISIBLE : View.GONE);
		}
	}

	static void requestAudioService(Podcast12533_Episode episode, Intent intent)
	{
		episode.startAudioService(intent);
	}

	/**
	 * Applies the same state mapping that loadTrack uses when the service is already bound.
	 * Playing refreshes the bar through updateSeekBar, Paused starts the time blinking, Stopped
	 * zeroes the bar, and Preparing shows buffering only for remote items that are not yet cached.
	 */
	static void applyPlaybackState(Podcast12533_Episode episode, PlaybackState playState)
	{
		episode.updatePlayPauseButtons(playState == PlaybackState.Playing);

		if (playState == PlaybackState.Playing)
		{
			episode.updateSeekBar();
			episode.stopTimeBlink();
			// resolveState shows a recorded cache state such as DOWNLOADED in preference to a bare
			// PLAYING.
			episode.showStatus(episode.resolveState(episode.getCurrentUri(), CacheState.PLAYING));
		}
		else if (playState == PlaybackState.Paused)
		{
			episode.startTimeBlink();
			episode.showStatus(CacheState.PAUSED);
		}
		else if (playState == PlaybackState.Stopped)
		{
			episode.resetSeekBar();
			episode.stopTimeBlink();
			episode.showStatus(episode.resolveState(episode.getCurrentUri(), CacheState.STOPPED));
		}
		else if (playState == PlaybackState.Preparing)
		{
			episode.stopTimeBlink();
			if (episode.playlist != null)
			{
				AudioItem audioItem = episode.playlist.getItem(episode.currentTrack);
				// A cached or local file needs no buffering message, so the status stays unchanged
				// for those items.
				if (audioItem != null && audioItem.isRemote())
				{
					if (episode.audioCacheService == null
							|| !episode.audioCacheService.isLoaded(audioItem.getUri()))
					{
						episode.showStatusText(episode.getString(R.string.buffering));
					}
				}
			}
		}
	}

	/**
	 * Static entry point that the receivers use to reach showStatus.
	 */
	static void displayStatus(Podcast12533_Episode episode, CacheState status)
	{
		episode.showStatus(status);
	}

	static void beginPlayback(Podcast12533_Episode episode, PlayMode playerType)
	{
		episode.startPlayback(playerType);
	}

	// Stores the cache state of the given file, with the current play position when known.
	static void storeCacheState(Podcast12533_Episode episode, String uri, CacheState state)
	{
		// Nothing is stored unless there is a URI, a bound cache service and a playlist.
		if (uri != null && episode.audioCacheService != null && episode.playlist != null)
		{
			int playPos = -1;

			if (episode.audioService != null)
			{
				playPos = episode.audioService.getPosition();
			}

			// -1 means no audio service is bound; setItem then records the state without a
			// position.
			if (playPos != -1)
			{
				episode.audioCacheService.putItem(uri, playPos, state);
			}
			else
			{
				episode.audioCacheService.setItem(uri, state);
			}
		}
	}

	/**
	 * Hides the download progress bar, looking it up lazily as updateDownloadProgress does.
	 */
	static void hideDownloadProgress(Podcast12533_Episode episode)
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

	static void showPlayButton(Podcast12533_Episode episode)
	{
		episode.updatePlayPauseButtons(false);
	}
	
	final void setCurrentTimeText(String time)
	{
		if (currentTimeText == null)
		{
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeText != null)
		{
			currentTimeText.setText(time);
		}
	}
	
	/**
	 * Shows the state the cache service has for the path; while the service is unbound, the status
	 * text is left as it was.
	 */
	final void updateCacheStatus(String path)
	{
		if (audioCacheService != null)
		{
			CacheState cachedState = audioCacheService.loadItem(path);			
			this.showStatus(cachedState);
		}
	}

	final void updateGotoCurrentTrackItem()
	{
		// Show or hide the "Go to current track" action bar menu item.
		boolean isVisible, showItem;
		if (gotoCurrentTrackItem != null)
		{
			isVisible = gotoCurrentTrackItem.isVisible();

			// Visible only when the service is working on this playlist but on a different track
			// from the one shown, so the item offers a jump to that track.
			showItem = (audioService != null && currentTrack != -1 && isPlaylistActive() && (playlist != null && playlist
					.getCurrentIndex() != currentTrack));

			if (isVisible != showItem)
			{
				gotoCurrentTrackItem.setVisible(showItem);

				// The menu is invalidated only when visibility actually changes, which avoids
				// rebuilding it on every broadcast.
				invalidateOptionsMenu();
			}
		}
	}

	/**
	 * The intent starts the service so it keeps running independently of the binding, and it is
	 * reused to bind when no connection exists yet.
	 */
	private void startAudioService(Intent intent)
	{
		startService(intent);
	
		// When the service is already bound, nothing new connects, so the seek bar is refreshed
		// here instead.
		if (!serviceBound)
		{
			serviceBinding = true;
			this.bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		else
		{
			updateSeekBar();
		}
	}
	
	/**
	 * Collects visibility changes and invalidates the menu once, only if something changed.
	 * Download appears for remote, uncached items that canDownload allows; cancel appears only
	 * while the item is DOWNLOADING; delete appears for remote items that are already cached.
	 * Without a cache service or playlist, all three are hidden.
	 */
	final void updateDownloadMenuItems()
	{
		boolean modified = false;

		if (audioCacheService != null && playlist != null)
		{		
			String curUri = getCurrentUri();
			
			AudioItem currentItem = playlist.getItem(this.currentTrack);
			// A local or asset item never needs a download, so download and cancel stay hidden for
			// it.
			boolean curItemNeedsDownload = (currentItem != null 
					&& currentItem.isRemote() && !audioCacheService.isLoaded(curUri));

			if (downloadItem != null)
			{
				boolean isVisible = downloadItem.isVisible();
				boolean showItem = (curItemNeedsDownload && canDownload(curUri));
				if (isVisible != showItem)
				{
					downloadItem.setVisible(showItem);
					modified = true;
				}				
			}

			if (cancelDownloadItem != null)
			{
				boolean isVisible = cancelDownloadItem.isVisible();
				// Unlike onPrepareOptionsMenu, this check leaves cancel hidden for a QUEUED file.
				boolean showItem = (curItemNeedsDownload 
						&& (audioCacheService != null && audioCacheService.loadItem(curUri) == CacheState.DOWNLOADING));
				if (isVisible != showItem)
				{
					cancelDownloadItem.setVisible(showItem);
					modified = true;
				}				
			}
			
			if (deleteItem != null)
			{
				boolean isVisible = deleteItem.isVisible();
				boolean showItem = (currentItem != null && currentItem.isRemote() && audioCacheService.isLoaded(curUri));
				if (isVisible != showItem)
				{
					deleteItem.setVisible(showItem);
					modified = true;
				}				
			}
		}
		else
		{
			// With no cache service or playlist, the items are hidden, and modified is set only
			// for items that were visible.
			if (downloadItem != null)
			{
				if (downloadItem.isVisible())
				{
					downloadItem.setVisible(false);
					modified = true;
				}
			}

			if (cancelDownloadItem != null)
			{
				if (cancelDownloadItem.isVisible())
				{
					cancelDownloadItem.setVisible(false);
					modified = true;
				}
			}

			if (deleteItem != null)
			{
				if (deleteItem.isVisible())
				{
					deleteItem.setVisible(false);
					modified = true;
				}			
			}
		}

		// A single invalidate covers all three changes made above.
		if (modified)
		{
			invalidateOptionsMenu();
		}
	}

	/**
	 * Zeroes both the bar and the time label; the total-time label is left as it is.
	 */
	final void resetSeekBar()
	{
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
	 * Looks the seek bar up again each time. When the service has a prepared player on this track,
	 * max, position and total time come from the service, and a progress update is posted one
	 * second later if it is playing. Otherwise, the position saved in the cache for the item is
	 * shown. The listener is then reattached, and the buttons show pause only when this track is
	 * playing.
	 */
	final void updateSeekBar()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null && this.audioService != null)
		{
			int savedSeekPos = 0;
			// True only if the service holds this playlist and is on the displayed track.
			boolean foundItem = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
					&& audioService.getTrackIndex() == currentTrack);

			// Live values are used only for a prepared player on this track; reading duration from
			// an unprepared player would not describe this item.
			if (audioService.isPrepared() && foundItem)
			{
				seekBar.setMax(audioService.getDuration());
				savedSeekPos = audioService.getPosition();

				// A zero or negative position shows 0:00.
				if (savedSeekPos > 0)
				{
					seekBar.setProgress(savedSeekPos);
					setCurrentTimeText(TimeFormatter.formatMillis(savedSeekPos));
				}
				else
				{
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}

				int duration = audioService.getDuration();
				if (duration > 0)
				{
					setTotalTimeText(TimeFormatter.formatMillis(duration));
				}
				else
				{
					setTotalTimeText("0:00");
				}

				boolean isPlaying = audioService.isPlaying();
				if (isPlaying)
				{
					// Posted on the seek bar itself, which is why onDestroy removes the callback
					// from the seek bar.
					seekBar.postDelayed(this.progressUpdater, 1000);
				}
			}
			else
			{
				AudioItem item = null;

				if (playlist != null)
				{
					item = playlist.getItem(currentTrack);
				}

				if (audioCacheService != null && item != null)
				{
					savedSeekPos = audioCacheService.getInt(item.getUri());
					if (savedSeekPos > 0)
					{
						seekBar.setProgress(savedSeekPos);
						setCurrentTimeText(TimeFormatter.formatMillis(savedSeekPos));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
			}

			// The listener is attached on every refresh, since the seek bar reference may have
			// been replaced after onStop.
			seekBar.setOnSeekBarChangeListener(new EpisodeSeekBarListener10(this));

			boolean isPlaying = audioService.isPlaying();
			// Playing on another track shows the play button here, because foundItem is false in
			// that case.
			updatePlayPauseButtons((isPlaying && foundItem));
		}
	}

	/**
	 * The buttons container changes its listener too, so a tap on it acts like the visible button.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (buttonsView == null)
		{
			buttonsView = findViewById(R.id.buttons);
		}

		if (buttonsView != null)
		{
			// Playing routes taps to pauseClickListener and stopped routes them to
			// playClickListener.
			buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
		}

		if (playButton != null)
		{
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}

		if (pauseButton != null)
		{
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}
	
	/**
	 * Does nothing when the playlist has no item at the index. Otherwise the index becomes
	 * currentTrack, and the title, counter, date, description and artist views are filled. Cache
	 * status, saved position, menu items and, when the service is bound, the play state are then
	 * refreshed.
	 */
	void loadTrack(int trackIndex)
	{
		if (playlist != null)
		{
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
			{
				this.currentTrack = trackIndex;
				
				String title = item.getTitle();
				String albumInfo = item.getDescription();
				String dateText = "";
				String dateString = item.getDate();
				if (dateString != null && dateString.length() > 0)
				{
					// Dates that DateParser cannot read are shown as the raw string in the else
					// branch.
					Date date = DateParser.parse(dateString);
					Date currentDate = new Date();
					if (date != null)
					{
						// Produces an abbreviated relative span from now with minute resolution,
						// for example a number of hours or days ago.
						dateText = DateUtils.getRelativeTimeSpanString(date.getTime(), currentDate.getTime(),
								DateUtils.MINUTE_IN_MILLIS,
								DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					}
					else
					{
						dateText = item.getDate();
					}
				}

				TextView tv = (TextView) findViewById(R.id.title_text);
				if (tv != null)
				{
					tv.setText(title);
				}

				tv = (TextView) findViewById(R.id.track_text);

				if (this.currentTrack != -1 && playlist != null)
				{
					// Shown 1-based: index 0 in a 12-item playlist reads as 1 of 12.
					String trackText = getString(R.string.x_of_y, this.currentTrack + 1, playlist.size());
					if (tv != null)
					{
						tv.setText(trackText);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (tv != null)
					{
						tv.setVisibility(View.GONE);
					}
				}

				tv = (TextView) findViewById(R.id.date_text);
				if (dateText != null && dateText.length() > 0)
				{
					if (tv != null)
					{
						tv.setText(dateText);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (tv != null)
					{
						tv.setVisibility(View.GONE);
					}
				}

				tv = (TextView) findViewById(R.id.description_text);

				if (tv != null)
				{
					if (albumInfo != null)
					{
						tv.setText(albumInfo);
					}
					else
					{
						tv.setText(getString(R.string.no_description));
					}
				}

				tv = (TextView) findViewById(R.id.artist_heading);
				View view = findViewById(R.id.artist_line);
				TextView edit = (TextView) findViewById(R.id.artist_text);

				String artistName = "";
				if (artistName.length() > 0)
				{
					if (tv != null)
					{
						tv.setVisibility(View.VISIBLE);
					}
					if (view != null)
					{
						view.setVisibility(View.VISIBLE);
					}

					if (edit != null)
					{
						edit.setText(artistName);

						edit.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (tv != null)
					{
						tv.setVisibility(View.GONE);
					}
					if (view != null)
					{
						view.setVisibility(View.GONE);
					}

					if (edit != null)
					{
						edit.setVisibility(View.GONE);
					}
				}

				// Cache status is shown first; the playback branch below can overwrite it when the
				// service is bound.
				updateCacheStatus(item.getUri());

				if (item.getDuration() > 0)
				{
					setTotalTimeText(TimeFormatter.formatSeconds(item.getDuration()));
					if (getSeekBar() != null)
					{
						// Item durations are in seconds but the seek bar uses milliseconds, so 90
						// seconds gives a max of 90000.
						seekBar.setMax(item.getDuration() * 1000);
					}
				}
				// Restored after max is set, because SeekBar clamps progress to its current max.
				restoreCachedPosition(item.getUri());

				updateGotoCurrentTrackItem();
				
				updateDownloadMenuItems();
				
				// With a bound service, buttons, blinking and status follow its current state, as
				// in applyPlaybackState.
				if (audioService != null)
				{
					updatePlayPauseButtons(audioService.isPlaying());

					PlaybackState playState = audioService.getState();
					if (playState == PlaybackState.Playing)
					{
						updateSeekBar();
						stopTimeBlink();
						showStatus(resolveState(getCurrentUri(), CacheState.PLAYING));
					}
					else if (playState == PlaybackState.Paused)
					{
						startTimeBlink();
						showStatus(CacheState.PAUSED);
					}
					else if (playState == PlaybackState.Stopped)
					{
						resetSeekBar();
						stopTimeBlink();

						showStatus(resolveState(getCurrentUri(), CacheState.STOPPED));
					}
					else if (playState == PlaybackState.Preparing)
					{
						stopTimeBlink();
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(currentTrack);
							if (audioItem != null && audioItem.isRemote())
							{
								if (audioCacheService == null
										|| !audioCacheService.isLoaded(audioItem.getUri()))
								{
									showStatusText(getString(R.string.buffering));
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Only a positive saved position is applied; 0 resets the bar, unless the service is on this
	 * track.
	 */
	final void restoreCachedPosition(String path)
	{
		int savedSeekPos = 0;
		if (audioCacheService != null)
		{
			// Saved position in milliseconds under the item's URI; a non-positive value counts as
			// nothing saved.
			savedSeekPos = audioCacheService.getInt(path);
			
			if (savedSeekPos > 0)
			{
				if (getSeekBar() != null)
				{
					seekBar.setProgress(savedSeekPos);
					setCurrentTimeText(TimeFormatter.formatMillis(savedSeekPos));
				}
			}
			else if (!isCurrentTrackLoaded())
			{
				resetSeekBar();
			}
		}
	}

	final void startTimeBlink()
	{
		if (progressTimer != null)
		{
			progressTimer.start();
		}
	}

	/**
	 * Requires currentTimeText to have been looked up. The text is made visible again so that
	 * stopping during a blink does not leave the time hidden.
	 */
	final void stopTimeBlink()
	{
		if (progressTimer != null && currentTimeText != null)
		{
			progressTimer.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Hands the playlist to a bound service, then branches on the item. Local and asset items play
	 * directly. A remote item plays from the cache when it is loaded, streams when playerType is
	 * STREAM, and otherwise starts a download. Each branch first saves the seek bar position in
	 * the cache, so playback or a later reload resumes from there.
	 */
	void startPlayback(PlayMode playerType)
	{
		if (playlist != null && playlist.isValidIndex(currentTrack))
		{
			if (audioService != null)
			{
				// Without a bound service, this is skipped; the PLAY intent below still reaches
				// the service through startService.
				audioService.setPlaylist(playlist);
				audioService.refresh();
				audioService.setActive(true);
			}

			int seekPos = 0;
			AudioItem item = playlist.getItem(currentTrack);

			if (item != null)
			{
				// Files on the device need neither a cache check nor a download.
				if (item.isLocal() || item.isAsset())
				{
					Intent streamIntent = new Intent("com.stream.alquran.audio.action.PLAY", null, getApplicationContext(),
							AudioService.class);
					streamIntent.putExtra("com.stream.alquran.extra.TRACK_INDEX", currentTrack);
					streamIntent.putExtra("com.stream.alquran.extra.PLAYER_TYPE", 2);

					// SEEK_TO carries the bar's current position, so playback resumes where the
					// user left the bar.
					seekPos = getSeekPosition();
					streamIntent.putExtra("com.stream.alquran.extra.SEEK_TO", seekPos);

					if (audioCacheService != null)
					{
						audioCacheService.putInt(item.getUri(), seekPos);
					}

					showStatus(CacheState.PLAYING);

					startAudioService(streamIntent);
				}
				else if (item.isUnavailable())
				{
					// Nothing can be played for this item.
				}
				else if (item.isRemote())
				{
					if (audioCacheService != null)
					{
						if (audioCacheService.isLoaded(item.getUri()))
						{
							Intent playIntent = new Intent("com.stream.alquran.audio.action.PLAY", null, getApplicationContext(),
									AudioService.class);
							playIntent.putExtra("com.stream.alquran.extra.TRACK_INDEX", currentTrack);
							playIntent.putExtra("com.stream.alquran.extra.PLAYER_TYPE", 2);

							seekPos = getSeekPosition();
							playIntent.putExtra("com.stream.alquran.extra.SEEK_TO", seekPos);
							audioCacheService.putInt(item.getUri(), seekPos);

							// Shows STREAMING when the service is already streaming this very
							// file; otherwise the cached file is playing.
							if (audioService != null && isCurrentFile(audioService.getCurrentItem().getUri())
									&& audioService.isStreaming())
							{
								showStatus(CacheState.STREAMING);
							}
							else
							{
								showStatus(CacheState.PLAYING);
							}

							startAudioService(playIntent);
						}
						else
						{
							// With STREAM mode, an uncached remote item plays over the network
							// instead of being downloaded first.
							if (playerType == PlayMode.STREAM)
							{
								Intent streamIntent = new Intent("com.stream.alquran.audio.action.PLAY", null,
										getApplicationContext(), AudioService.class);
								streamIntent.putExtra("com.stream.alquran.extra.TRACK_INDEX", currentTrack);
								streamIntent.putExtra("com.stream.alquran.extra.PLAYER_TYPE", 2);

								seekPos = getSeekPosition();
								streamIntent.putExtra("com.stream.alquran.extra.SEEK_TO", seekPos);
								audioCacheService.putInt(item.getUri(), seekPos);

								// The inverse check: if the service is already playing this file
								// locally, PLAYING is shown instead of STREAMING.
								if (audioService != null && isCurrentFile(audioService.getCurrentItem().getUri())
										&& audioService.isPlayingLocalFile())
								{
									showStatus(CacheState.PLAYING);
								}
								else
								{
									showStatus(CacheState.STREAMING);
								}

								startAudioService(streamIntent);
							}
							else if (canDownload(item.getUri()))
							{
								String currentUri = item.getUri();
								if (currentUri != null && currentUri.length() > 0)
								{
									// A download needs external storage; without it, a toast is
									// shown and nothing is queued.
									if (StorageChecker.isExternalStorageAvailable())
									{
										// Store the last seek position
										seekPos = getSeekPosition();
										audioCacheService.putInt(item.getUri(), seekPos);

										// Same arguments that the download-and-play context entry
										// passes; a false result means the cache service could not
										// start the download.
										boolean result = audioCacheService.download(currentUri, false, true);
										if (!result)
										{
											Toast.makeText(this, R.string.error_unable_to_start_download,
													Toast.LENGTH_LONG).show();
										}
									}
									else
									{
										Toast.makeText(this, R.string.error_external_storage_not_available,
												Toast.LENGTH_LONG).show();
									}
								}
							}
						}
					}
					else
					{
						// Remote items cannot be played or downloaded from here while the cache
						// service is unbound.
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	/**
	 * STOPPED and READY clear the status text; any other state shows its label.
	 */
	void showStatus(CacheState status)
	{
		if (statusText == null)
		{
			statusText = (TextView) findViewById(R.id.status_text);
		}

		if (statusText != null)
		{
			if (status != CacheState.STOPPED && status != CacheState.READY)
			{
				statusText.setText(status.getLabel(this));
			}
			else
			{
				statusText.setText("");
			}
		}
	}

	@Override
	public void onBackPressed()
	{
		// The hook runs before finish so it sees the activity while it is still active.
		ActivityHooks.onBackPressed(Podcast12533_Episode.this);
		finish();
	}

	/**
	 * Handles the ids 11 to 19 that onCreateContextMenu adds. Download and delete fall back to
	 * intents to AudioCacheService when it is unbound; cancel does nothing in that case.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item)
	{
		boolean result = false;

		switch (item.getItemId())
		{
			// Rewind seeks the service's current item to 0 and zeroes its saved position; the bar
			// is zeroed only when that item is the one shown.
			case 18:
				{
					if (isPlaylistActive())
					{
						audioService.seekTo(0);

						if (audioCacheService != null && playlist != null)
						{
							AudioItem currentItem = playlist.getCurrentItem();
							if (currentItem != null)
							{
								audioCacheService.putInt(currentItem.getUri(), 0);
							}
						}

						if (getSeekBar() != null && isCurrentTrackLoaded())
						{
							seekBar.setProgress(0);
							setCurrentTimeText("0:00");
						}
					}
					result = true;
					break;
				}

			// Stop is sent only if the service holds this playlist.
			case 17:
				{
					if (isPlaylistActive())
					{
						Intent stopIntent = new Intent("com.stream.alquran.audio.action.STOP", null, getApplicationContext(),
								AudioService.class);
						startService(stopIntent);
					}
					result = true;
					break;
				}

			// Pause only applies to the shown track.
			case 16:
				{
					if (isCurrentTrackLoaded())
					{
						pausePlayback();
					}
					result = true;
					break;
				}

			// Download and play: the fallback intent sets AUTOPLAY true, so the cache receiver
			// starts playback once the file arrives.
			case 11:
				{
					if (audioCacheService != null)
					{
						audioCacheService.download(getCurrentUri(), false, true);
					}
					else
					{
						// The started service takes the request from the intent because there is
						// no binding to call.
						Intent downloadIntent = new Intent("com.stream.alquran.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.stream.alquran.extra.FROM_URI", getCurrentUri());
						downloadIntent.putExtra("com.stream.alquran.extra.AUTOPLAY", true);

						startService(downloadIntent);
					}
					result = true;
					break;
				}

			// Download only: the fallback intent sets AUTOPLAY false, so the file is just marked
			// DOWNLOADED.
			case 12:
				{
					if (audioCacheService != null)
					{
						audioCacheService.download(getCurrentUri(), false, false);
					}
					else
					{
						Intent downloadIntent = new Intent("com.stream.alquran.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.stream.alquran.extra.FROM_URI", getCurrentUri());
						downloadIntent.putExtra("com.stream.alquran.extra.AUTOPLAY", false);

						startService(downloadIntent);
					}
					result = true;
					break;
				}

			// Cancel needs the bound service; with none, the item is consumed without effect.
			case 13:
				{
					if (audioCacheService != null)
					{
						audioCacheService.cancelDownload(getCurrentUri());
					}
					result = true;
					break;
				}

			// Forces streaming regardless of the preference.
			case 14:
				{
					startPlayback(PlayMode.STREAM);
					result = true;
					break;
				}

			// Uses the mode read from preferences in onStart.
			case 15:
				{
					startPlayback(playerMode);
					result = true;
					break;
				}

			// Delete; the DELETED broadcast then updates the status through the cache receiver.
			case 19:
				{
					if (audioCacheService != null)
					{
						audioCacheService.deleteFile(getCurrentUri());
					}
					else
					{
						Intent deleteIntent = new Intent("com.stream.alquran.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.stream.alquran.extra.FROM_URI", getCurrentUri());

						startService(deleteIntent);
					}
					result = true;
					break;
				}

			// Ids not listed here go to the framework.
			default:
				{
					result = super.onContextItemSelected(item);
					break;
				}
		}
		return result;
	}

	/**
	 * Builds the layout and action bar and restores currentTrack. The playlist field is fetched in
	 * onStart, which runs after onCreate and loads the track once the playlist is available.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.podcast_episode_podcast12533);
		TextView tv = (TextView) findViewById(R.id.status_text);
		if (tv != null)
		{
			try
			{
				// A parse failure leaves the colour from the layout.
				int color = ColorParser.parseColor("#bebebe");
				tv.setTextColor(color);
			}
			catch (IllegalArgumentException e)
			{
				// Ignore
			}
		}

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null)
		{
			playButton.setOnClickListener(playClickListener);

			// Long-pressing the play, pause or buttons views opens the menu built in
			// onCreateContextMenu.
			registerForContextMenu(playButton);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(pauseClickListener);

			registerForContextMenu(pauseButton);
		}

		if (buttonsView == null)
		{
			buttonsView = findViewById(R.id.buttons);
		}

		if (buttonsView != null)
		{
			registerForContextMenu(buttonsView);
		}

		// Resolved once per instance; -1 marks it as not yet looked up.
		if (podcastId == -1)
		{
			podcastId = ActionBarHelper.getSectionIndex(Podcast12533_Episode.this, "com.stream.alquran.Podcast12533");
		}

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			// Enables the action bar's home button according to the helper's answer for the list
			// screen.
			ActionBarHelper.setupActionBar(actionBar, true, helper.shouldUseHomeAsUp(this, "list"));

			if (podcastId >= 0)
			{
				ActionBarHelper.setTitle(actionBar, ActionBarHelper.getTitle(this, podcastId));
			}
			else
			{
				ActionBarHelper.setTitle(actionBar, getString(R.string.app_name));
			}
		}

		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null)
		{
			ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.podcast12533_background_image);
		}

		View frostingView = findViewById(R.id.background_frosting);
		if (frostingView != null)
		{
			frostingView.setBackgroundColor(0x7f333333);
		}

		// Did we save track index in onSaveInstanceState()?
		if (savedInstanceState != null)
		{
			// Bundle.getInt returns 0 when "Track" is missing.
			currentTrack = savedInstanceState.getInt("Track");

			if (playlist != null && currentTrack != -1)
			{
				// Update the user interface to reflect the loaded track.
				loadTrack(currentTrack);
			}
		}

		// Takes TRACK_INDEX from the launching intent when no track came from a saved state.
		if (playlist != null && currentTrack == -1)
		{
			Intent intent = getIntent();
			if (intent != null)
			{
				int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

				playlist = Podcast12533_PlaylistManager.getCurrentPlaylist();

				// Update the user interface to reflect the loaded track.
				loadTrack(trackIndex);
			}
		}

		// Lifecycle hooks are called from each callback in this class.
		ActivityHooks.onCreate(Podcast12533_Episode.this);

		// Hardware volume keys control the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	/**
	 * Entries depend on cache and playback state. Uncached remote items get download, cancel,
	 * stream, pause and stop as permitted; other items get play, pause and stop. Rewind is added
	 * when the bar is past 0, and delete when the file is cached. Only the header is set while the
	 * cache service or playlist is missing.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu != null)
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);

			// Both are needed because the entries depend on the cached state of the current item.
			if (audioCacheService != null && playlist != null)
			{
				AudioItem currentItem = playlist.getItem(this.currentTrack);

				if (currentItem != null && currentItem.isRemote() && !audioCacheService.isLoaded(getCurrentUri()))
				{
					// Download entries are offered only when downloads are enabled and canDownload
					// allows them for this file.
					if (downloadEnabled && canDownload(getCurrentUri()))
					{
						addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
						addMenuItem(menu, 12, R.string.audio_context_menu_download);
					}

					if (isQueuedOrDownloading(getCurrentUri()))
					{
						addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
					}

					boolean canStream = false;

					String currentUri = getCurrentUri();

					if (audioCacheService != null)
					{
						CacheState cachedState = audioCacheService.loadItem(currentUri);
						// Streaming is offered only when the file is not already streaming,
						// downloading, downloaded, playing or paused.
						canStream = (cachedState != CacheState.STREAMING && cachedState != CacheState.DOWNLOADING && cachedState != CacheState.DOWNLOADED && cachedState != CacheState.PLAYING && cachedState != CacheState.PAUSED);
					}

					if (canStream)
					{
						addMenuItem(menu, 14, R.string.audio_context_menu_stream);
					}

					// isCurrentTrackLoaded implies audioService is non-null, so the call after &&
					// runs only while bound.
					if (isCurrentTrackLoaded() && audioService.isPlaying())
					{
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}

					if (isCurrentTrackLoaded() && (audioService.isPlaying() || audioService.isPaused()))
					{
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
				}
				else if (audioService != null)
				{
					// Play is offered unless this exact track is already playing.
					if (!isCurrentTrackLoaded() || audioService.isPlaying() == false)
					{
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}

					if (isCurrentTrackLoaded() && audioService.isPlaying())
					{
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}

					if (isCurrentTrackLoaded() && (audioService.isPlaying() || audioService.isPaused()))
					{
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
				}
				else if (!isCurrentTrackLoaded() || audioService.isPlaying() == false)
				{
					addMenuItem(menu, 15, R.string.audio_context_menu_play);
				}

				// Rewind only makes sense when the bar is past the start.
				if (seekBar != null && seekBar.getProgress() > 0)
				{
					addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
				}

				// Delete is offered for any cached file, independently of the branches above.
				if (audioCacheService.isLoaded(getCurrentUri()))
				{
					addMenuItem(menu, 19, R.string.audio_context_menu_delete);
				}
			}
		}
	}

	/**
	 * Dialog id 0 is the about dialog; other ids go to the framework.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch (id)
		{
			case 0:
				dialog = AboutDialog.createAboutDialog(this);
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	/**
	 * Keeps references to the go-to, download, cancel and delete items so state changes can toggle
	 * them later. When sharing is enabled, it also prepares the share intent from the current
	 * item.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		final MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		// These items stay null until this runs, which is why the update methods check them.
		gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		
		// The share text is built only once here, so it reflects the track shown when the menu was
		// created.
		if (shareEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				ShareActionProvider actionProvider = (ShareActionProvider) shareItem.getActionProvider();
				if (actionProvider != null)
				{
					actionProvider.setShareHistoryFileName("share_history.xml");

					String shareText = "";

					String title = getTitle().toString();

					if (playlist != null)
					{
						AudioItem item = playlist.getItem(currentTrack);
						if (item != null)
						{
							String itemTitle = item.getTitle();
							title = itemTitle;

							String artist = item.getArtist();
							String album = item.getAlbum();
							String datePublished = item.getDate();

							boolean haveArtistText = (artist != null && artist.length() > 0);
							boolean haveAlbumText = (album != null && album.length() > 0);
							boolean haveDateText = (datePublished != null && datePublished.length() > 0);

							// Example: title T, artist A, album B and no date give "T (A, B)"; the
							// share text is then that title, a space and the item URI.
							if (haveArtistText || haveAlbumText || haveDateText)
							{
								StringBuilder sb = new StringBuilder(title);
								sb.append(" (");

								if (haveArtistText)
								{
									sb.append(artist);
									if (haveAlbumText)
									{
										sb.append(", ");
										sb.append(album);
									}

									if (haveDateText)
									{
										Date date = DateParser.parse(datePublished);

										if (date != null)
										{
											sb.append(", ");
											sb.append(DateUtils.formatDateTime(this, date.getTime(),
													DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
										}
									}
								}
								else if (haveAlbumText)
								{
									sb.append(album);

									if (haveDateText)
									{
										Date date = DateParser.parse(datePublished);

										if (date != null)
										{
											sb.append(", ");
											sb.append(DateUtils.formatDateTime(this, date.getTime(),
													DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
										}

									}
								}

								if (haveDateText)
								{
									Date date = DateParser.parse(datePublished);

									if (date != null)
									{
										sb.append(DateUtils.formatDateTime(this, date.getTime(),
												DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));

									}
								}

								sb.append(")");

								title = sb.toString();
							}

							// The item URI is appended so the recipient gets the track link.
							shareText = title;
							shareText += " ";
							shareText += item.getUri();
						}
					}
					else
					{
						shareText = title;
					}

					Intent shareIntent = new Intent(Intent.ACTION_SEND);
					shareIntent.setType("text/plain");

					// The text is placed inside the listening_to format string.
					shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
					actionProvider.setShareIntent(shareIntent);
				}
			}
		}
		else
		{		
			// With sharing disabled, the inflated share item is removed.
			menu.removeItem(R.id.share);
		}
		
		// Common action bar items are added after the episode-specific ones.
		ActionBarHelper.addCommonItems(inflater, menu, true);

		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Stops the blink timer and removes the pending progress runnable, so neither runs after the
	 * activity is destroyed; it also drops the background drawables.
	 */
	@Override
	protected void onDestroy()
	{
		ActivityHooks.onDestroy(Podcast12533_Episode.this);

		super.onDestroy();

		if (progressTimer != null)
		{
			progressTimer.stop();
		}
		// Removed from the seek bar because updateSeekBar posts progressUpdater there.
		if (getSeekBar() != null)
		{
			seekBar.removeCallbacks(progressUpdater);
		}

		// Clears both drawables and the reference, so the activity no longer holds the background
		// image.
		if (backgroundImage != null)
		{
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	/**
	 * Replaces the active intent, refreshes the shared playlist, and shows TRACK_INDEX if given;
	 * without an index, the displayed track stays.
	 */
	@Override
	protected void onNewIntent(Intent intent)
	{
		if (intent != null)
		{
			// Make the intent that started this activity the active intent.
			setIntent(intent);

			// A null playlist from the manager keeps the one already held.
			Playlist intentPlaylist = Podcast12533_PlaylistManager.getCurrentPlaylist();
			if (intentPlaylist != null)
			{
				playlist = intentPlaylist;
			}

			// Get the currentTrack to display from the intent.
			final int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

			// -1 means the intent carried no track.
			if (trackIndex != -1)
			{
				loadTrack(trackIndex);
			}
		}
	}

	/**
	 * Action bar versions of the context actions. Download here never autoplays, and unknown ids
	 * go first to ActionBarHelper, then to the framework.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = false;

		switch (item.getItemId())
		{
			case R.id.stop:
				{
					if (isPlaylistActive())
					{
						Intent stopIntent = new Intent("com.stream.alquran.audio.action.STOP", null, getApplicationContext(),
								AudioService.class);
						startService(stopIntent);
					}
					result = true;
					break;
				}

			case R.id.preferences:
				{
					Intent intent = new Intent(this, PodcastPreferences.class);
					startActivity(intent);
					result = true;
					break;
				}

			// Same as the download-only context entry, including the intent fallback with AUTOPLAY
			// false.
			case R.id.download:
			{
				if (audioCacheService != null)
				{
					audioCacheService.download(getCurrentUri(), false, false);
				}
				else
				{
					Intent downloadIntent = new Intent("com.stream.alquran.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.stream.alquran.extra.FROM_URI", getCurrentUri());
					downloadIntent.putExtra("com.stream.alquran.extra.AUTOPLAY", false);

					startService(downloadIntent);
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
			
			case R.id.delete:
			{
				if (audioCacheService != null)
				{
					audioCacheService.deleteFile(getCurrentUri());
				}
				else
				{
					Intent deleteIntent = new Intent("com.stream.alquran.AudioCache.action.DELETE", null,
							getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra("com.stream.alquran.extra.FROM_URI", getCurrentUri());

					startService(deleteIntent);
				}
				result = true;
				break;				
			}
			
			// Jumps to the track the playlist reports as current; -1 shows a toast instead.
			case R.id.goto_current_track:
			{
				if (playlist != null)
				{
					int trackIndex = playlist.getCurrentIndex();

					if (trackIndex != -1)
					{
						loadTrack(trackIndex);
					}
					else
					{
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				result = true;
				break;
			}

			// Same rewind logic as context id 18.
			case R.id.rewind:
				{
					if (isPlaylistActive())
					{
						audioService.seekTo(0);

						if (audioCacheService != null && playlist != null)
						{
							AudioItem currentItem = playlist.getCurrentItem();
							if (currentItem != null)
							{
								audioCacheService.putInt(currentItem.getUri(), 0);
							}
						}

						if (getSeekBar() != null && isCurrentTrackLoaded())
						{
							seekBar.setProgress(0);
							setCurrentTimeText("0:00");
						}
					}
					result = true;
					break;
				}

			// ActionBarHelper handles the common items added in onCreateOptionsMenu.
			default:
				{
					result = ActionBarHelper.handleMenuItem(this, item);
					if (!result)
					{
						result = super.onOptionsItemSelected(item);
					}
					break;
				}
		}

		return result;
	}

	@Override
	protected void onPause()
	{
		ActivityHooks.onPause(Podcast12533_Episode.this);

		super.onPause();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
	}

	/**
	 * Recomputes the visibility of each kept item each time the menu is prepared, rather than
	 * relying on earlier toggles.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Go-to is visible when the service holds this playlist and its current index is known and
		// differs from the shown track.
		if (gotoCurrentTrackItem != null)
		{
			if (playlist != null && audioService != null)
			{
				boolean foundItem = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrackIndex = playlist.getCurrentIndex();
				gotoCurrentTrackItem
						.setVisible((foundItem && currentTrackIndex != -1 && currentTrackIndex != currentTrack));
			}
			else
			{
				gotoCurrentTrackItem.setVisible(false);
			}
		}
		
		// Download entries also depend on downloadEnabled here, which updateDownloadMenuItems does
		// not check.
		if (downloadEnabled && audioCacheService != null && playlist != null)
		{
			String currentUri = getCurrentUri();

			AudioItem currentItem = playlist.getItem(currentTrack);
			boolean curItemNeedsDownload = (currentItem != null 
					&& currentItem.isRemote() && !audioCacheService.isLoaded(currentUri));

			if (downloadItem != null)
			{
				downloadItem.setVisible((curItemNeedsDownload && canDownload(currentUri)));
			}
			
			if (cancelDownloadItem != null)
			{
				// Cancel is shown while the file is queued as well as while it is downloading.
				cancelDownloadItem.setVisible((curItemNeedsDownload 
						&& isQueuedOrDownloading(currentUri)));
			}

			if (deleteItem != null)
			{
				deleteItem.setVisible((currentItem != null && currentItem.isRemote() && audioCacheService.isLoaded(currentUri)));
			}
		}
		else
		{
			if (downloadItem != null)
			{
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null)
			{
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null)
			{
				deleteItem.setVisible(false);
			}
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

		ActivityHooks.onResume(Podcast12533_Episode.this);
	}

	@Override
	public Object onRetainNonConfigurationInstance()
	{
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		// Save data about this session.
		savedInstanceState.putInt("Track", currentTrack);
	}

	/**
	 * Order matters: the playlist is fetched and the track shown before binding, so the screen has
	 * content before the services connect. The binding flags prevent duplicate binds, and each
	 * receiver is created and registered only when its field is null, that is once per start/stop
	 * cycle.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		ActivityHooks.onStart(Podcast12533_Episode.this);

		if (playlist == null)
		{
			playlist = Podcast12533_PlaylistManager.getCurrentPlaylist();

			final Playlist currentPlaylist = Podcast12533_PlaylistManager.getCurrentPlaylist();

			this.playlist = currentPlaylist;
		}

		// An existing currentTrack wins over the intent's TRACK_INDEX, so a restored track is not
		// replaced.
		if (playlist != null)
		{
			if (currentTrack != -1)
			{
				// Update the user interface to reflect the loaded track.
				loadTrack(currentTrack);
			}
			else
			{
				Intent intent = getIntent();
				if (intent != null)
				{
					int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

					if (trackIndex != -1)
					{
						// Update the user interface to reflect the loaded
						// track.
						loadTrack(trackIndex);
					}
				}
			}
		}

		// Read on each start, so a preference changed on the preferences screen applies when the
		// user returns.
		playerMode = PodcastPreferences.getPlayMode(Podcast12533_Episode.this);

		// Binding with BIND_AUTO_CREATE creates the service if needed; the connection object fills
		// audioService.
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;

			Intent playbackServiceIntent = new Intent("com.stream.alquran.audio.action.START", null, getApplicationContext(),
					AudioService.class);
			playbackServiceIntent.putExtra("com.stream.alquran.extra.PLAYER_TYPE", 2);
			this.bindService(playbackServiceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Same guard for the cache service, using its own pair of flags.
		if (!cacheBound && !cacheBinding)
		{
			cacheBinding = true;

			Intent intent = new Intent("com.stream.alquran.AudioCache.action.START", null, getApplicationContext(),
					AudioCacheService.class);
			this.bindService(intent, audioCacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Receivers are registered dynamically here and unregistered in onStop, so broadcasts are
		// handled only while the activity is started.
		if (audioServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.stream.alquran.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.stream.alquran.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.stream.alquran.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.stream.alquran.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.stream.alquran.broadcast.ERROR");

			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new Podcast12533_Episode$AudioServiceReceiver(this);
			if (audioServiceReceiver != null)
			{
				this.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (fileDownloaderReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.stream.alquran.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.stream.alquran.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.stream.alquran.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.stream.alquran.FileDownloader.broadcast.ERROR");

			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			fileDownloaderReceiver = new Podcast12533_Episode$FileDownloaderReceiver(this);
			if (fileDownloaderReceiver != null)
			{
				this.registerReceiver(fileDownloaderReceiver, intentFilter);
			}
		}

		if (audioCacheReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.stream.alquran.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.stream.alquran.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.stream.alquran.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.stream.alquran.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.stream.alquran.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.stream.alquran.AudioCache.broadcast.ERROR");
			intentFilter.addAction("com.stream.alquran.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.stream.alquran.AudioCache.broadcast.DOWNLOADING");

			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioCacheReceiver = new Podcast12533_Episode$AudioCacheServiceReceiver(this);
			if (audioCacheReceiver != null)
			{
				this.registerReceiver(audioCacheReceiver, intentFilter);
			}
		}

		// Does nothing unless audioService is already set; otherwise the service connection brings
		// the bar up to date.
		updateSeekBar();
	}

	/**
	 * Saves the cache list, unbinds both services and unregisters the receivers, setting each to
	 * null so the next onStart binds and registers again.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if (audioCacheService != null)
		{
			// Same file name the cache receiver checks for in its LOADED branch.
			audioCacheService.saveCache("Podcast12533_cache.dat");
		}
		else
		{
			// Start the audio cache service to save the cached items list.
			Intent saveIntent = new Intent("com.stream.alquran.AudioCache.action.SAVE_CACHE", null, this.getApplicationContext(),
					AudioCacheService.class);
			saveIntent.putExtra("com.stream.alquran.extra.FILENAME", "Podcast12533_cache.dat");
			startService(saveIntent);
		}

		// Flags and the service reference are reset together, so onStart sees a clean unbound
		// state.
		if (serviceBound)
		{
			unbindService(audioServiceConnection);

			serviceBound = false;
			serviceBinding = false;
			audioService = null;
		}
		if (cacheBound)
		{
			unbindService(audioCacheConnection);

			cacheBound = false;
			cacheBinding = false;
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

		// Cleared so the lazy lookups find the views again after the activity restarts.
		statusText = null;
		seekBar = null;

		ActivityHooks.onStop(Podcast12533_Episode.this);
	}
}
