/*
 * Shows one episode of a playlist and drives its playback and download. It binds to AudioService
 * for playback and to AudioCacheService for per-URI cache state and saved positions, and it
 * listens to three groups of broadcasts to keep the screen current. loadTrack is the central path:
 * it fills the text views for the track at currentTrackIndex, restores the seek bar from the cache
 * and mirrors the service's PlaybackState. User actions from the play/pause buttons, the context
 * menu and the options menu become intents to the services or direct calls on the bound instances,
 * and the inner receivers route the services' answers back into updateStatus, syncProgress and
 * refreshActionItems. Binding and receiver registration happen in onStart and are undone in
 * onStop, so audioService and audioCache are null outside that window.
 */
package com.stream.alquran;

import android.app.Dialog;
import android.content.BroadcastReceiver;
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
 * Fields fall into three groups: the shown track (playlist, currentTrackIndex), the two bound
 * services with their bound and binding flags, and views that are found lazily and partly cleared
 * in onStop so they are looked up again.
 */
public class Podcast12513_Episode extends SherlockActivity
{	
	/**
	 * Static, so every instance shares it; when false, the download entries are left out of the
	 * context menu and onPrepareOptionsMenu hides download, cancel and delete.
	 */
	private static boolean downloadEnabled = true;
	
	/**
	 * -1 means not yet resolved; onCreate asks ActionBarHelper only then, and a negative answer
	 * makes the title fall back to the app name.
	 */
	int sectionIndex = -1;
	/**
	 * Index into playlist of the episode on screen, with -1 for none. loadTrack changes it only
	 * when the playlist yields an item at the requested index, and onSaveInstanceState stores it
	 * under "Track".
	 */
	int currentTrackIndex = -1;
	
	/**
	 * Nothing in this class sets this to true, so onCreateOptionsMenu takes the share branch only
	 * if that changes; otherwise it removes the share item.
	 */
	private boolean showShareAction = false;
	
	private static HomeAsUpHelper actionBarHelper = new HomeAsUpHelper();
	Playlist playlist;
	/**
	 * Mode used by the Play context entry (15); onStart overwrites it with the stored preference.
	 * In STREAM mode an uncached remote item plays at once, and in any other mode playMode queues
	 * a download instead.
	 */
	PlayMode playerMode = PlayMode.STREAM;
	
	/**
	 * Main-thread handler that the DELETED cache broadcast uses to post a delayed
	 * PlaybackStateUpdater.
	 */
	final Handler handler = new Handler();
	private ItemClickListener playClickListener = new ItemClickListener(this, (byte) 0);
	private PlayButtonListener pauseClickListener = new PlayButtonListener(this, (byte) 0);
	
	AudioService audioService;
	/**
	 * audioServiceBound decides whether startAudioService binds or only resyncs;
	 * audioServiceBinding marks a bind request in flight so onStart does not issue a second one.
	 * onStop clears both together with audioService.
	 */
	boolean audioServiceBound;
	private boolean audioServiceBinding;
	private ServiceConnection audioConnection = new EpisodePlaybackConnection(this);
	
	AudioCacheService audioCache;
	boolean cacheBound;
	/**
	 * cacheServiceBound and cacheServiceBinding play the same roles for AudioCacheService and are
	 * cleared the same way in onStop.
	 */
	boolean cacheServiceBound;
	private boolean cacheServiceBinding;
	private ServiceConnection cacheConnection = new EpisodeCacheBinder(this);
	
	private ImageView backgroundImage;
	
	private Podcast12513_Episode.AudioServiceReceiver audioStateReceiver;
	private Podcast12513_Episode.FileDownloaderReceiver fileDownloaderReceiver;
	private Podcast12513_Episode.AudioCacheServiceReceiver cacheReceiver;
	
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private MenuItem goToCurrentTrackItem;
	
	/**
	 * Found lazily by the download receivers and shown only while a download of the shown URI is
	 * in progress.
	 */
	ProgressBar downloadProgress;
	private View buttonsView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView statusText;
	SeekBar seekBar;
	TextView timeCurrent;
	private TextView timeTotal;
	/**
	 * showPausedState starts this repeating task; showPreparingState and onDestroy stop it.
	 */
	private RepeatingTask progressTimer = new RepeatingTask(new EpisodeVisibilityBlinker(this));
	
	/**
	 * Finds the seek bar once and caches it in the field; callers then use seekBar directly after
	 * the non-null check. onStop nulls the field, so the next call looks it up again.
	 */
	final SeekBar getSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}
	
	/**
	 * syncProgress posts this on the seek bar one second ahead while the service plays the shown
	 * track; onDestroy removes any pending post.
	 */
	Runnable progressUpdater = new EpisodeProgressUpdater(this);
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.podcast_episode_podcast12513);
		
		TextView status = (TextView) findViewById(R.id.status_text);
		if (status != null)
		{
			try
			{
				// Fixed grey for the status text; if ColorParser rejects the string the theme
				// color stays.
				status.setTextColor(ColorParser.parseColor("#bebebe"));
			}
			catch (IllegalArgumentException e)
			{
				// Just use default theme color
			}
		}
		
		if ((playButton = (ImageButton) findViewById(R.id.play)) != null)
		{
			playButton.setOnClickListener(playClickListener);
			// A long press on the play button, the pause button or the button area opens the menu
			// built by onCreateContextMenu.
			registerForContextMenu(playButton);
		}
		if ((pauseButton = (ImageButton) findViewById(R.id.pause)) != null)
		{
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		if ((buttonsView = findViewById(R.id.buttons)) != null)
		{
			registerForContextMenu(buttonsView);
		}
		
		// Get section index
		if (sectionIndex == -1)
		{
			sectionIndex = ActionBarHelper.getSectionIndex(this, "com.stream.alquran.Podcast12513");
		}
		
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			// Whether Home acts as up is decided by the shared helper for the "list" target.
			ActionBarHelper.setupActionBar(actionBar, true, actionBarHelper.shouldUseHomeAsUp(this, "list"));
			// Set title
			if (sectionIndex >= 0)
			{
				ActionBarHelper.setTitle(actionBar, ActionBarHelper.getTitle(this, sectionIndex));
			}
			else
			{
				ActionBarHelper.setTitle(actionBar, getString(R.string.app_name));
			}
		}
		
		// Set background image
		if ((backgroundImage = (ImageView) findViewById(R.id.background_image)) != null)
		{
			ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.podcast12513_background_image);
		}
		
		// Set background frosting color
		View frostingView = findViewById(R.id.background_frosting);
		if (frostingView != null)
		{
			frostingView.setBackgroundColor(2134061875);
		}
		
		// A recreated activity gets back the index saved in onSaveInstanceState. The track is
		// loaded here only if a playlist is already held; otherwise onStart loads it once the
		// playlist manager supplies one.
		if (savedInstanceState != null)
		{
			currentTrackIndex = savedInstanceState.getInt("Track");
			if ((playlist != null) && (currentTrackIndex != -1))
			{
				loadTrack(currentTrackIndex);
			}
		}
		
		if ((playlist != null) && (currentTrackIndex == -1))
		{
			Intent intent = getIntent();
			if (intent != null)
			{
				int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast12513_PlaylistManager.getCurrentPlaylist();
				loadTrack(trackIndex);
			}
		}
		
		ActivityHooks.onCreate(this);
		
		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}
	
	/**
	 * Fills the screen for one playlist entry and syncs it with the cache and the service. If the
	 * playlist is null or has no item at trackIndex, nothing changes and currentTrackIndex keeps
	 * its old value. Callers are onCreate, onStart, onNewIntent, the go-to-current-track action
	 * and TRACK_CHANGED broadcasts.
	 */
	void loadTrack(int trackIndex)
	{
		if (playlist != null)
		{
			AudioItem track = playlist.getItem(trackIndex);
			if (track != null)
			{
				currentTrackIndex = trackIndex;
				String title = track.getTitle();
				String description = track.getDescription();
				String dateText = "";
				// A parsable date becomes a relative span measured against now, with minute
				// resolution and abbreviated units and months. An unparsable date is shown as
				// stored, and a null or empty one leaves dateText empty, which hides the date view
				// below.
				if ((track.getDate() != null) && (track.getDate().length() > 0))
				{
					Date date = DateParser.parse(track.getDate());
					Date now = new Date();
					if (date != null)
					{
						dateText = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					}
					else
					{
						dateText = track.getDate();
					}
				}
				TextView titleTextView = (TextView) findViewById(R.id.title_text);
				if (titleTextView != null)
				{
					titleTextView.setText(title);
				}
				
				TextView trackText = (TextView) findViewById(R.id.track_text);
				if ((currentTrackIndex != -1) && (playlist != null))
				{
					// The position shown is one-based: index 0 of a 12-item playlist fills x_of_y
					// with 1 and 12.
					String trackTextString = getString(R.string.x_of_y, Integer.valueOf(currentTrackIndex + 1), Integer.valueOf(playlist.size()));
					if (trackText != null)
					{
						trackText.setText(trackTextString);
						trackText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (trackText != null)
					{
						trackText.setVisibility(View.GONE);
					}
				}
				
				TextView dateTextView = (TextView) findViewById(R.id.date_text);
				if ((dateText != null) && (dateText.length() > 0))
				{
					if (dateTextView != null)
					{
						dateTextView.setText(dateText);
						dateTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (dateTextView != null)
					{
						dateTextView.setVisibility(View.GONE);
					}
				}
				
				TextView descriptionText = (TextView) findViewById(R.id.description_text);
				if (descriptionText != null)
				{
					if (description != null)
					{
						descriptionText.setText(description);
					}
					else
					{
						descriptionText.setText(getString(R.string.no_description));
					}
				}
				
				TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				TextView artistText = (TextView) findViewById(R.id.artist_text);
				String artist = "";
				if (artist.length() > 0)
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null)
					{
						artistText.setText(artist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null)
					{
						artistText.setVisibility(View.GONE);
					}
				}
				
				refreshStatusFor(track.getUri());
				
				// The item's duration is in seconds and the bar works in milliseconds, so a
				// 90-second item gets max 90000. With a duration of 0 the bar keeps its previous
				// max until syncProgress reads the duration from the service.
				if (track.getDuration() > 0)
				{
					setTotalTime(TimeFormatter.formatSeconds(track.getDuration()));
					if (getSeekBar() != null)
					{
						seekBar.setMax(track.getDuration() * 1000);
					}
				}
				// Runs after the max is set, so the saved millisecond position is clamped against
				// the new track's range rather than the old one.
				restoreProgress(track.getUri());
				
				// Menu items are brought in line with the new track before the playback state is
				// mirrored.
				updateMenuVisibility();
				refreshActionItems();
				
				// Mirrors the service state the same way AudioServiceReceiver handles
				// STATE_CHANGED, so a freshly loaded track shows its state without waiting for a
				// broadcast.
				if (audioService != null)
				{
					setPlayPauseVisible(audioService.isPlaying());
					
					PlaybackState state = audioService.getState();
					// While playing, the status shows the cache's own state for the file if it has
					// one, and PLAYING otherwise.
					if (state == PlaybackState.Playing)
					{
						syncProgress();
						showPreparingState();
						updateStatus(resolveStatus(getCurrentFileUrl(), CacheState.PLAYING));
					}
					else if (state == PlaybackState.Paused)
					{
						showPausedState();
						updateStatus(CacheState.PAUSED);
					}
					else if (state == PlaybackState.Stopped)
					{
						resetProgress();
						showPreparingState();
						updateStatus(resolveStatus(getCurrentFileUrl(), CacheState.STOPPED));
					}
					else if (state == PlaybackState.Preparing)
					{
						showPreparingState();
						if (playlist != null)
						{
							AudioItem trackItem = playlist.getItem(currentTrackIndex);
							if (trackItem != null)
							{
								// Buffering is shown only for remote items the cache does not
								// hold; with no cache bound, every remote item counts as not held.
								if ((trackItem.isRemote())
									&& ((audioCache == null) || (! audioCache.isLoaded(trackItem.getUri()))))
								{
									setStatusText(getString(R.string.buffering));
								}
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Sends the command intent with startService, so the service keeps running beyond any binding.
	 * If not bound yet it also binds; if already bound the bind is skipped and the seek bar is
	 * resynced right away.
	 */
	private void startAudioService(Intent intent)
	{
		startService(intent);
		if (! audioServiceBound)
		{
			audioServiceBinding = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		else
		{
			syncProgress();
		}
	}
	
	/**
	 * Rebuilds the seek bar and time labels from the best source: the service when it is prepared
	 * and holds this playlist at this index, otherwise the position saved in the cache for the
	 * track's URI. It then reattaches a SeekListener and shows the pause button only if the
	 * service plays this very track. Without a bound service nothing happens.
	 */
	final void syncProgress()
	{
		// Update time display
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if ((seekBar != null) && (audioService != null))
		{
			boolean isThisTheCurrentTrack = ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist())
					&& (audioService.getTrackIndex() == currentTrackIndex));
			// Example: a service prepared at 65000 ms of a 300000 ms track gives max 300000 and
			// progress 65000, with both labels from formatMillis; a position of 0 shows "0:00".
			if (audioService.isPrepared() && isThisTheCurrentTrack)
			{
				seekBar.setMax(audioService.getDuration());
				
				int seekBarPos = audioService.getPosition();
				if (seekBarPos > 0)
				{
					seekBar.setProgress(seekBarPos);
					setCurrentTime(TimeFormatter.formatMillis(seekBarPos));
				}
				else
				{
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				
				int duration = audioService.getDuration();
				if (duration > 0)
				{
					setTotalTime(TimeFormatter.formatMillis(duration));
				}
				else
				{
					setTotalTime("0:00");
				}
				
				if (audioService.isPlaying())
				{
					// Check progress in one second
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
			else
			{
				// See if we have a save point in the cache file
				AudioItem currentItem;
				if (playlist != null)
				{
					currentItem = playlist.getItem(currentTrackIndex);
				}
				else
				{
					currentItem = null;
				}
				
				// The cache holds one millisecond position per URI; a value of 0 or less puts the
				// bar at the start.
				if ((audioCache != null) && (currentItem != null))
				{
					int currentPositionInFile = audioCache.getInt(currentItem.getUri());
					if (currentPositionInFile > 0)
					{
						seekBar.setProgress(currentPositionInFile);
						setCurrentTime(TimeFormatter.formatMillis(currentPositionInFile));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				else
				{
					// Without a cache or an item, only the bar is reset and the time label keeps
					// its text.
					seekBar.setProgress(0);
				}
			}
			
			seekBar.setOnSeekBarChangeListener(new SeekListener(this));
			setPlayPauseVisible(audioService.isPlaying() && isThisTheCurrentTrack);
		}
	}
	
	/**
	 * Current bar value in milliseconds, used as SEEK_TO when playback starts; 0 if the bar is
	 * missing.
	 */
	private int getSeekPosition()
	{
		return (getSeekBar() != null) ? seekBar.getProgress() : 0;
	}
	
	/**
	 * Starts the shown track according to where its audio lives. Local and asset items play
	 * directly. A remote item plays if the cache holds it or the mode is STREAM; otherwise its
	 * download is queued and nothing plays. Unavailable items and invalid indices do nothing.
	 * Before any branch the bound service is handed this playlist and activated, so TRACK_INDEX in
	 * the intent refers to it.
	 */
	void playMode(PlayMode mode)
	{
		if ((playlist != null) && (playlist.isValidIndex(currentTrackIndex)))
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.refresh();
				
				audioService.setActive(true);
			}
			
			AudioItem trackItem = playlist.getItem(currentTrackIndex);
			if (trackItem != null)
			{
				if (trackItem.isLocal() || trackItem.isAsset())
				{
					Intent intent = new Intent("com.stream.alquran.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					intent.putExtra("com.stream.alquran.extra.TRACK_INDEX", currentTrackIndex);
					// Player type 2 is the value AudioServiceReceiver accepts in STATE_CHANGED,
					// which ties the service's broadcasts back to this screen.
					intent.putExtra("com.stream.alquran.extra.PLAYER_TYPE", 2);
					int position = getSeekPosition();
					intent.putExtra("com.stream.alquran.extra.SEEK_TO", position);
					
					// The start position is also saved under the URI, so restoreProgress and
					// syncProgress find it if the screen is rebuilt before the service reports.
					if (audioCache != null)
					{
						audioCache.putInt(trackItem.getUri(), position);
					}
					// Flag state for UI
					updateStatus(CacheState.PLAYING);
					
					startAudioService(intent);
				}
				else if (! trackItem.isUnavailable())
				{
					if (trackItem.isRemote())
					{
						if (audioCache != null)
						{
							if (audioCache.isLoaded(trackItem.getUri()))
							{
								Intent intent = new Intent("com.stream.alquran.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
								intent.putExtra("com.stream.alquran.extra.TRACK_INDEX", currentTrackIndex);
								intent.putExtra("com.stream.alquran.extra.PLAYER_TYPE", 2);
								int position = getSeekPosition();
								intent.putExtra("com.stream.alquran.extra.SEEK_TO", position);
								
								audioCache.putInt(trackItem.getUri(), position);
								// Flag state for UI
								if ((audioService != null) && isCurrentFile(audioService.getCurrentItem().getUri())
									&& audioService.isStreaming())
								{
									updateStatus(CacheState.STREAMING);
								}
								else
								{
									updateStatus(CacheState.PLAYING);
								}
								
								startAudioService(intent);
							}
							else
							{
								if (mode == PlayMode.STREAM)
								{
									Intent intent = new Intent("com.stream.alquran.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
									intent.putExtra("com.stream.alquran.extra.TRACK_INDEX", currentTrackIndex);
									intent.putExtra("com.stream.alquran.extra.PLAYER_TYPE", 2);
									int position = getSeekPosition();
									intent.putExtra("com.stream.alquran.extra.SEEK_TO", position);
									
									audioCache.putInt(trackItem.getUri(), position);
									// Flag state for UI
									if ((audioService != null) && isCurrentFile(audioService.getCurrentItem().getUri())
										&& audioService.isPlayingLocalFile())
									{
										updateStatus(CacheState.PLAYING);
									}
									else
									{
										updateStatus(CacheState.STREAMING);
									}
									
									startAudioService(intent);
								}
								else
								{
									// Non-stream mode downloads instead of playing. canDownload
									// rejects items already queued, downloading, downloaded or
									// playing, and the current bar position is saved under the URI
									// before the request.
									if (canDownload(trackItem.getUri()))
									{
										String uri = trackItem.getUri();
										
										if ((uri != null) && (uri.length() > 0))
										{
											if (StorageChecker.isExternalStorageAvailable())
											{
												audioCache.putInt(trackItem.getUri(), getSeekPosition());
												if (! audioCache.download(uri, false, true))
												{
													// The cache refused the request, so the user is told
													// that no download started.
													Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
												}
											}
											else
											{
												Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
											}
										}
									}
								}
							}
						}
						else
						{
							// Remote items cannot be played or downloaded without a bound cache
							// service.
							Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
						}
					}
				}
			}
		}
	}

	/**
	 * True means the track is playing: the pause button shows, the play button hides and a tap on
	 * the button area pauses. False is the reverse. Views are looked up if not yet found.
	 */
	private void setPlayPauseVisible(boolean visible)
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
			buttonsView.setOnClickListener(visible ? pauseClickListener : playClickListener);
		}
		if (playButton != null)
		{
			playButton.setVisibility(visible ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null)
		{
			pauseButton.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}
	
	/**
	 * Paused: starts the repeating task; showPreparingState is its counterpart.
	 */
	final void showPausedState()
	{
		if (progressTimer != null)
		{
			progressTimer.start();
		}
	}
	
	/**
	 * Stops the repeating task and makes the current-time text visible again. The whole step is
	 * skipped while timeCurrent has not been found by setCurrentTime.
	 */
	final void showPreparingState()
	{
		if ((progressTimer != null) && (timeCurrent != null))
		{
			progressTimer.stop();
			timeCurrent.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Adds an entry only if its ID is not already in the menu, so a second request for the same ID
	 * is ignored.
	 */
	private static void addMenuItem(ContextMenu menu, int ID, int stringID)
	{
		if (menu.findItem(ID) == null)
		{
			menu.add(Menu.NONE, ID, Menu.NONE, stringID);
		}
	}
	
	/**
	 * False without a bound cache. Example: a URI in state NONE or CANCELLED may be downloaded,
	 * while QUEUED, DOWNLOADING, DOWNLOADED or PLAYING returns false.
	 */
	private boolean canDownload(String uri)
	{
		if (audioCache != null)
		{
			CacheState cacheState = audioCache.loadItem(uri);
			return (cacheState != CacheState.QUEUED)
					&& (cacheState != CacheState.DOWNLOADING)
					&& (cacheState != CacheState.DOWNLOADED)
					&& (cacheState != CacheState.PLAYING);
		}
		return false;
	}
	
	/**
	 * True only while the cache reports QUEUED or DOWNLOADING for the URI; false without a bound
	 * cache.
	 */
	private boolean isQueuedOrDownloading(String uri)
	{
		if (audioCache != null)
		{
			CacheState cacheState = audioCache.loadItem(uri);
			return (cacheState == CacheState.QUEUED)
					|| (cacheState == CacheState.DOWNLOADING);
		}
		return false;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		// Read back by onCreate to reload the same track after the activity is recreated.
		outState.putInt("Track", currentTrackIndex);
	}
	
	/**
	 * True when the service is bound, holds the same playlist and sits at the shown index, whether
	 * it is playing, paused or stopped; callers check isPlaying or isPaused separately.
	 */
	private boolean isCurrentTrackPlaying()
	{
		return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.getTrackIndex() == currentTrackIndex);
	}
	
	/**
	 * Like isCurrentTrackPlaying but ignores which track of the playlist the service is on.
	 */
	private boolean isPlaylistPlaying()
	{
		return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	/**
	 * Example: with the shown item's URI "a.mp3", isCurrentFile("a.mp3") is true, and
	 * isCurrentFile(null) or isCurrentFile("") is false.
	 */
	final boolean isCurrentFile(String fileUrl)
	{
		return (fileUrl != null) && (fileUrl.length() > 0) && fileUrl.equals(getCurrentFileUrl());
	}
	
	/**
	 * IDs 11 to 19 are the entries added in onCreateContextMenu: download and play, download,
	 * cancel, stream, play in the preferred mode, pause, stop, rewind and delete. Download and
	 * delete go straight to the bound cache when there is one, otherwise the same request is sent
	 * as an intent to AudioCacheService. Handled IDs return true; any other ID goes to the
	 * superclass.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem itemSelected)
	{
		switch (itemSelected.getItemId())
		{
			case 11:
			{
				if (audioCache != null)
				{
					audioCache.download(getCurrentFileUrl(), false, true);
				}
				else
				{	
					Intent downloadIntent = new Intent("com.stream.alquran.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.stream.alquran.extra.FROM_URI", getCurrentFileUrl());
					// AUTOPLAY true is what makes the DOWNLOADED handler in
					// AudioCacheServiceReceiver start playback once the file arrives.
					downloadIntent.putExtra("com.stream.alquran.extra.AUTOPLAY", true);
					startService(downloadIntent);
				}
			}
			break;
			case 12:
			{
				if (audioCache != null)
				{
					audioCache.download(getCurrentFileUrl(), false, false);
				}
				else
				{	
					Intent downloadIntent = new Intent("com.stream.alquran.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.stream.alquran.extra.FROM_URI", getCurrentFileUrl());
					downloadIntent.putExtra("com.stream.alquran.extra.AUTOPLAY", false);
					startService(downloadIntent);
				}
			}
			break;
			case 13:
			{
				if (audioCache != null)
				{
					audioCache.cancelDownload(getCurrentFileUrl());
				}
			}
			break;
			case 14:
				playMode(PlayMode.STREAM);
			break;
			case 15:
				playMode(playerMode);
			break;
			case 16:
			{
				if (isCurrentTrackPlaying())
				{
					pausePlayback();
				}
			}
			break;
			case 17:
			{
				// Stop is sent whenever the service holds this playlist, even if it is on another
				// track of it.
				if (isPlaylistPlaying())
				{
					Intent stopIntent = new Intent("com.stream.alquran.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(stopIntent);
				}
			}
			break;
			case 18:
			{
				// Seeks the service to 0 and zeroes the saved position of the playlist's current
				// item; the bar itself is reset only when the service sits on the shown track.
				if (isPlaylistPlaying())
				{
					audioService.seekTo(0);
					
					if ((audioCache != null) && (playlist != null))
					{
						AudioItem trackItem = playlist.getCurrentItem();
						if (trackItem != null)
						{
							audioCache.putInt(trackItem.getUri(), 0);
						}
					}
					
					if (getSeekBar() != null)
					{
						if (isCurrentTrackPlaying())
						{
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
				}
			}
			break;
			case 19:
			{
				if (audioCache != null)
				{
					audioCache.deleteFile(getCurrentFileUrl());
				}
				else
				{	
					Intent deleteIntent = new Intent("com.stream.alquran.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra("com.stream.alquran.extra.FROM_URI", getCurrentFileUrl());
					startService(deleteIntent);
				}
			}
			break;
			default:
			{
				return super.onContextItemSelected(itemSelected);
			}
		}
		return true;
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, view, menuInfo);
		
		if (menu != null)
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
			
			if ((audioCache != null) && (playlist != null))
			{
				AudioItem item = playlist.getItem(currentTrackIndex);
				if ((item != null) && item.isRemote() && (! audioCache.isLoaded(getCurrentFileUrl())))
				{
					if (downloadEnabled && canDownload(getCurrentFileUrl()))
					{
						addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
						addMenuItem(menu, 12, R.string.audio_context_menu_download);
					}
					
					if (isQueuedOrDownloading(getCurrentFileUrl()))
					{
						addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
					}
					
					// Stream is offered unless the cache already reports the URI as streaming,
					// downloading, downloaded, playing or paused.
					boolean canStream = true;
					String uri = getCurrentFileUrl();
					if (audioCache != null)
					{
						CacheState cacheState = audioCache.loadItem(uri);
						if ((cacheState == CacheState.STREAMING)
							|| (cacheState == CacheState.DOWNLOADING)
							|| (cacheState == CacheState.DOWNLOADED)
							|| (cacheState == CacheState.PLAYING)
							|| (cacheState == CacheState.PAUSED))
						{
							canStream = false;
						}
					}
					if (canStream)
					{
						addMenuItem(menu, 14, R.string.audio_context_menu_stream);
					}
					
					if (isCurrentTrackPlaying())
					{
						if (audioService.isPlaying())
						{
							addMenuItem(menu, 16, R.string.audio_context_menu_pause);
						}
					}
					
					if (isCurrentTrackPlaying())
					{
						if (audioService.isPlaying() || audioService.isPaused())
						{
							addMenuItem(menu, 17, R.string.audio_context_menu_stop);
						}
					}
				}
				else
				{
					if (audioService != null)
					{
						if (! isCurrentTrackPlaying() || (! audioService.isPlaying()))
						{
							addMenuItem(menu, 15, R.string.audio_context_menu_play);
						}
						
						if (isCurrentTrackPlaying() && audioService.isPlaying())
						{
							addMenuItem(menu, 16, R.string.audio_context_menu_pause);
						}
						
						if (isCurrentTrackPlaying())
						{
							if (audioService.isPlaying() || audioService.isPaused())
							{
								addMenuItem(menu, 17, R.string.audio_context_menu_stop);
							}
						}
					}
					else
					{
						// With no service, isCurrentTrackPlaying is false, so the condition holds
						// without evaluating audioService.isPlaying and Play is added.
						if (! isCurrentTrackPlaying() || (! audioService.isPlaying()))
						{
							addMenuItem(menu, 15, R.string.audio_context_menu_play);
						}
					}
				}
				
				if ((seekBar != null) && (seekBar.getProgress() > 0))
				{
					addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
				}
				
				// audioCache is non-null here because of the enclosing check.
				if (audioCache.isLoaded(getCurrentFileUrl()))
				{
					addMenuItem(menu, 19, R.string.audio_context_menu_delete);
				}
			}
		}
	}

	/**
	 * Inflates the episode menu and keeps the four items whose visibility changes later, so
	 * onPrepareOptionsMenu, updateMenuVisibility and refreshActionItems can toggle them without
	 * searching.
	 */
	@Override
	public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu)
	{
		com.actionbarsherlock.view.MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		
		goToCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		
		if (showShareAction)
		{
			com.actionbarsherlock.view.MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				ShareActionProvider shareActionProvider = (ShareActionProvider) shareItem.getActionProvider();
				if (shareActionProvider != null)
				{
					shareActionProvider.setShareHistoryFileName("share_history.xml");
					// The share text starts with the item's title, appends any artist, album and
					// formatted date inside parentheses, then a space and the item's URI; with no
					// playlist, the activity title is used instead.
					String nowListeningTo = "";
					String sectionTitle = getTitle().toString();
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(currentTrackIndex);
						if (item != null)
						{
							String title = item.getTitle();
							
							String artist = item.getArtist();
							String album = item.getAlbum();
							String dateText = item.getDate();
							
							boolean hasArtist = (artist != null) && (artist.length() > 0);
							boolean hasAlbum = (album != null) && (album.length() > 0);
							boolean hasDate = (dateText != null) && (dateText.length() > 0);
								
							if (hasArtist || hasAlbum || hasDate)
							{
								title += " (";
								if (hasArtist)
								{
									title += artist;
									if (hasAlbum)
									{
										title += ", " + album;
									}
									if (hasDate)
									{
										Date date = DateParser.parse(dateText);
										if (date != null)
										{
											title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
										}
									}
								}
								else
								{
									if (hasAlbum)
									{
										title += album;
										if (hasDate)
										{
											Date date = DateParser.parse(dateText);
											if (date != null)
											{
												title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
											}
										}
									}
								}
								
								if (hasDate)
								{
									Date date = DateParser.parse(dateText);
									if (date != null)
									{
										title += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
									}
								}
								title += ")";
							}
							
							title += " ";
							title += item.getUri();
							
							nowListeningTo = title;
						}
					}
					else
					{
						nowListeningTo = sectionTitle;
					}
						
					Intent shareIntent = new Intent(Intent.ACTION_SEND);
					shareIntent.setType("text/plain");
					shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, nowListeningTo));
						
					shareActionProvider.setShareIntent(shareIntent);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		
		ActionBarHelper.addCommonItems(inflater, menu, true);
		
		// Common items are added by ActionBarHelper after the episode items.
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
			// Dialog 0 is built by AboutDialog; all other IDs go to the superclass.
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

	@Override
	protected void onDestroy()
	{
		// Stops the repeating task and drops any pending progressUpdater post so neither keeps
		// running for a finished activity, then releases the background image's drawables.
		ActivityHooks.onDestroy(this);
		super.onDestroy();
		
		if (progressTimer != null)
		{
			progressTimer.stop();
		}
		if (getSeekBar() != null)
		{
			seekBar.removeCallbacks(progressUpdater);
		}
		
		if (backgroundImage != null)
		{
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		if (intent != null)
		{
			setIntent(intent);
			
			// Use the playlist manager's current playlist, if any
			Playlist thisPlaylist = Podcast12513_PlaylistManager.getCurrentPlaylist();
			if (thisPlaylist != null)
			{
				playlist = thisPlaylist;
			}
			
			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (trackIndex != -1)
			{
				loadTrack(trackIndex);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.download:
			{
				if (audioCache != null)
				{
					audioCache.download(getCurrentFileUrl(), false, false);
				}
				else
				{	
					Intent downloadIntent = new Intent("com.stream.alquran.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.stream.alquran.extra.FROM_URI", getCurrentFileUrl());
					downloadIntent.putExtra("com.stream.alquran.extra.AUTOPLAY", false);
					startService(downloadIntent);
				}
			}
			break;
			case R.id.cancel_download:
			{
				if (audioCache != null)
				{
					audioCache.cancelDownload(getCurrentFileUrl());
				}
			}
			break;
			case R.id.goto_current_track:
			{
				// Jumps to the playlist's current index; -1 means the playlist has none, and a
				// missing playlist gets its own message.
				if (playlist != null)
				{
					int playlistTrackIndex = playlist.getCurrentIndex();
					if (playlistTrackIndex != -1)
					{
						loadTrack(playlistTrackIndex);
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
			}
			break;
			case R.id.stop:
			{
				if (isPlaylistPlaying())
				{
					Intent stopIntent = new Intent("com.stream.alquran.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(stopIntent);
				}
			}
			break;
			case R.id.rewind:
			{
				// Same rewind steps as context entry 18.
				if (isPlaylistPlaying())
				{
					audioService.seekTo(0);
					
					if ((audioCache != null) && (playlist != null))
					{
						AudioItem trackItem = playlist.getCurrentItem();
						if (trackItem != null)
						{
							audioCache.putInt(trackItem.getUri(), 0);
						}
					}
					
					if (getSeekBar() != null)
					{
						if (isCurrentTrackPlaying())
						{
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
				}
			}
			break;
			case R.id.delete:
			{
				if (audioCache != null)
				{
					audioCache.deleteFile(getCurrentFileUrl());
				}
				else
				{	
					Intent deleteIntent = new Intent("com.stream.alquran.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra("com.stream.alquran.extra.FROM_URI", getCurrentFileUrl());
					startService(deleteIntent);
				}
			}
			break;
			case R.id.preferences:
			{
				startActivity(new Intent(this, PodcastPreferences.class));
			}
			break;
			default:
			{
				// Common items are offered to ActionBarHelper first; only unhandled ones reach the
				// superclass.
				if (! ActionBarHelper.handleMenuItem(this, item))
				{
					return super.onOptionsItemSelected(item);
				}
			}
		}
		return true;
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
	public boolean onPrepareOptionsMenu(com.actionbarsherlock.view.Menu menu)
	{
		if (goToCurrentTrackItem != null)
		{
			boolean visible;
			if ((playlist != null) && (audioService != null))
			{
				boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentPlaylistTrackIndex = playlist.getCurrentIndex();
				
				visible = isPlaylistPlaying && (currentPlaylistTrackIndex != -1) && (currentPlaylistTrackIndex != currentTrackIndex);
			}
			else
			{
				visible = false;
			}
			
			goToCurrentTrackItem.setVisible(visible);
		}
		
		// Update cache-dependent actions
		if (downloadEnabled && (audioCache != null) && (playlist != null))
		{
			String currentUri = getCurrentFileUrl();
					
			AudioItem item = playlist.getItem(currentTrackIndex);
			boolean visible = (item != null) && (item.isRemote()) && (! audioCache.isLoaded(currentUri));
			if (downloadItem != null)
			{
				downloadItem.setVisible(visible && canDownload(currentUri));
			}
			if (cancelDownloadItem != null)
			{
				cancelDownloadItem.setVisible(visible && isQueuedOrDownloading(currentUri));
			}
			if (deleteItem != null)
			{
				deleteItem.setVisible((item != null) && (item.isRemote()) && audioCache.isLoaded(currentUri));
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
		ActivityHooks.onResume(this);
	}
	
	@Override
	public Object onRetainNonConfigurationInstance()
	{
		return super.onRetainNonConfigurationInstance();
	}
	
	@Override
	protected void onStart()
	{	
		// Setup each time the screen becomes visible: takes the manager's playlist if none is
		// held, loads the saved or intent-given track, reads the play-mode preference, binds both
		// services, registers the three receivers and resyncs the seek bar. Each step checks its
		// flag or field, so a repeated call does not bind or register twice.
		super.onStart();
		ActivityHooks.onStart(this);
		
		if (playlist == null)
		{
			Playlist thisPlaylist = Podcast12513_PlaylistManager.getCurrentPlaylist();
			if (thisPlaylist != null)
			{
				playlist = thisPlaylist;
			}
			
			thisPlaylist = Podcast12513_PlaylistManager.getCurrentPlaylist();
			if (thisPlaylist != null)
			{
				playlist = thisPlaylist;
			}
		}
		
		if (playlist != null)
		{
			if (currentTrackIndex != -1)
			{
				loadTrack(currentTrackIndex);
			}
			else
			{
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
		
		// Read on every start, so a changed preference takes effect when the user returns.
		playerMode = PodcastPreferences.getPlayMode(this);
		
		// Bind to services
		if (! audioServiceBound && ! audioServiceBinding)
		{
			audioServiceBinding = true;
			Intent serviceIntent = new Intent("com.stream.alquran.audio.action.START", null, getApplicationContext(), AudioService.class);
			// This bind uses the START action with the same player type as the PLAY intents.
			serviceIntent.putExtra("com.stream.alquran.extra.PLAYER_TYPE", 2);
			bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (! cacheServiceBound && ! cacheServiceBinding)
		{
			cacheServiceBinding = true;
			Intent serviceIntent = new Intent("com.stream.alquran.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			bindService(serviceIntent, cacheConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Attach receivers that watch for state change
		
		if (audioStateReceiver == null)
		{
			// Receivers exist only between onStart and onStop, so updates arrive only while the
			// screen is visible.
			IntentFilter intentFilter = new IntentFilter("com.stream.alquran.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.stream.alquran.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.stream.alquran.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.stream.alquran.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.stream.alquran.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioStateReceiver = new AudioServiceReceiver();
			if (audioStateReceiver != null)
			{
				registerReceiver(audioStateReceiver, intentFilter);
			}
		}
		
		if (fileDownloaderReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.stream.alquran.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.stream.alquran.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.stream.alquran.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.stream.alquran.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new Podcast12513_Episode.FileDownloaderReceiver();
			if (fileDownloaderReceiver != null)
			{
				registerReceiver(fileDownloaderReceiver, intentFilter);
			}
		}
		
		if (cacheReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.stream.alquran.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.stream.alquran.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.stream.alquran.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.stream.alquran.AudioCache.broadcast.DOWNLOADING");
			intentFilter.addAction("com.stream.alquran.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.stream.alquran.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.stream.alquran.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.stream.alquran.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new Podcast12513_Episode.AudioCacheServiceReceiver();
			if (cacheReceiver != null)
			{
				registerReceiver(cacheReceiver, intentFilter);
			}
		}
		
		// On a first start the service connections have not completed yet, so audioService is null
		// and this call does nothing.
		syncProgress();
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		
		// The cache is saved through the bound instance directly, or through a SAVE_CACHE intent
		// when it is not bound.
		if (audioCache != null)
		{
			audioCache.saveCache("Podcast12513_cache.dat");
		}
		else
		{
			// Save cache of streams
			Intent saveCacheIntent = new Intent("com.stream.alquran.AudioCache.action.SAVE_CACHE", null,
					getApplicationContext(), AudioCacheService.class);
			saveCacheIntent.putExtra("com.stream.alquran.extra.FILENAME", "Podcast12513_cache.dat");
			startService(saveCacheIntent);
		}
		
		if (audioServiceBound)
		{
			unbindService(audioConnection);
			audioServiceBound = false;
			audioServiceBinding = false;
			audioService = null;
		}
		if (cacheServiceBound)
		{
			unbindService(cacheConnection);
			cacheServiceBound = false;
			cacheServiceBinding = false;
			audioCache = null;
		}
		
		if (audioStateReceiver != null)
		{
			unregisterReceiver(audioStateReceiver);
			audioStateReceiver = null;
		}
		if (fileDownloaderReceiver != null)
		{
			unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		if (cacheReceiver != null)
		{
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		
		statusText = null;
		seekBar = null;
		
		ActivityHooks.onStop(this);
	}

	@Override
	public void onBackPressed()
	{
		ActivityHooks.onBackPressed(this);
		finish();
	}


	/**
	 * Looks the label up lazily; no-op if the layout has no such view.
	 */
	final void setCurrentTime(String text)
	{
		if (timeCurrent == null)
		{
			timeCurrent = (TextView) findViewById(R.id.time_current);
		}
		
		if (timeCurrent != null)
		{
			timeCurrent.setText(text);
		}
	}
	
	private void setTotalTime(String text)
	{
		if (timeTotal == null)
		{
			timeTotal = (TextView) findViewById(R.id.time_total);
		}
		
		if (timeTotal != null)
		{
			timeTotal.setText(text);
		}
	}
	
	final String getCurrentFileUrl()
	{
		// An empty string means no playlist or no track. isCurrentFile never matches empty or null
		// URLs, so broadcasts are ignored then.
		AudioItem item = (playlist != null) ? playlist.getItem(currentTrackIndex) : null;
		return (item != null) ? item.getUri() : "";
	}
	
	/**
	 * Puts the bar at 0 and the label at "0:00", finding the bar first if onStop cleared it.
	 */
	final void resetProgress()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}
	
	/**
	 * Shows the cache's state for the URI; with no cache bound the status text is left as is.
	 */
	final void refreshStatusFor(String uri)
	{
		if (audioCache != null)
		{
			CacheState state = audioCache.loadItem(uri);
			updateStatus(state);
		}
	}
	
	final void restoreProgress(String uri)
	{
		if (audioCache != null)
		{
			int savedPosition = audioCache.getInt(uri);
			// Only positive saved positions are applied. Zero or a missing entry resets the bar,
			// unless the service holds this track.
			if ((savedPosition > 0) && (getSeekBar() != null))
			{
				seekBar.setProgress(savedPosition);
				setCurrentTime(TimeFormatter.formatMillis(savedPosition));
			}
			else if ((savedPosition <= 0) && ! isCurrentTrackPlaying())
			{
				resetProgress();
			}
		}
	}
	
	/**
	 * Decides whether Go to current track should show and rebuilds the menu only when that
	 * changes. Example: service on this playlist whose current index is 4, shown index 2, gives
	 * visible; shown index 4 gives hidden.
	 */
	final void updateMenuVisibility()
	{
		if (goToCurrentTrackItem != null)
		{
			boolean currentlyEnabled = goToCurrentTrackItem.isVisible();
			
			// Enable the Go to current track menu item?
			boolean isEnabled = (audioService != null) && (currentTrackIndex != -1) && isPlaylistPlaying();
			if (isEnabled)
			{
				int currentPlaylistTrackNumber = (playlist != null) ? (playlist.getCurrentIndex()) : (-1);
				if (currentPlaylistTrackNumber == currentTrackIndex)
				{
					isEnabled = false;
				}
			}
			
			if (currentlyEnabled != isEnabled)
			{
				goToCurrentTrackItem.setVisible(isEnabled);
				invalidateOptionsMenu();
			}
		}
	}
	
	/**
	 * STOPPED and READY clear the text; every other state shows its own label.
	 */
	void updateStatus(CacheState state)
	{
		if (statusText == null)
		{
			statusText = (TextView) findViewById(R.id.status_text);
		}
		
		if (statusText != null)
		{
			if ((state != CacheState.STOPPED) && (state != CacheState.READY))
			{
				statusText.setText(state.getLabel(this));
			}
			else
			{
				statusText.setText("");
			}
		}
	}
	
	final void setStatusText(String text)
	{
		if (statusText == null)
		{
			statusText = (TextView) findViewById(R.id.status_text);
		}
		
		if (statusText != null)
		{
			statusText.setText(text);
		}
	}
	
	/**
	 * Example: a cache reporting DOWNLOADED for the URI gives DOWNLOADED; NONE or no bound cache
	 * gives def, such as PLAYING.
	 */
	final CacheState resolveStatus(String uri, CacheState def)
	{
		CacheState addedState = (audioCache != null) ? audioCache.loadItem(uri) : CacheState.NONE;
		return ((addedState != CacheState.NONE) ? addedState : def);
	}
	
	/**
	 * Acts only when the service holds this playlist at the shown index: the URI is marked PAUSED
	 * in the cache, then PAUSE is sent to the service.
	 */
	final void pausePlayback()
	{
		if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist())
			&& (audioService.getTrackIndex() == currentTrackIndex))
		{
			if (audioCache != null)
			{
				audioCache.setItem(getCurrentFileUrl(), CacheState.PAUSED);
			}
			
			Intent pauseIntent = new Intent("com.stream.alquran.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(pauseIntent);
		}
	}
	
	/**
	 * Sets the download, cancel and delete items for the shown track while the menu may be open,
	 * and invalidates the menu only if a visibility changed. Here cancel shows only while the
	 * cache reports DOWNLOADING. With no cache or no playlist, all three are hidden.
	 */
	final void refreshActionItems()
	{
		if (audioCache != null && playlist != null)
		{
			String currentFile = getCurrentFileUrl();
			
			// Only offer download actions if the item is a stream that is not already cached
			AudioItem item = playlist.getItem(currentTrackIndex);
			boolean visible = (item != null) && (item.isRemote()) && (! audioCache.isLoaded(currentFile));
			boolean invalidate = false;
			if (downloadItem != null)
			{
				boolean shouldBeVisible = visible && canDownload(currentFile);
				if (downloadItem.isVisible() != shouldBeVisible)
				{
					downloadItem.setVisible(shouldBeVisible);
					invalidate = true;
				}
			}
			if (cancelDownloadItem != null)
			{
				boolean shouldBeVisible = visible && ((audioCache != null)
						&& (audioCache.loadItem(currentFile) == CacheState.DOWNLOADING));
				if (cancelDownloadItem.isVisible() != shouldBeVisible)
				{
					cancelDownloadItem.setVisible(shouldBeVisible);
					invalidate = true;
				}
			}
			if (deleteItem != null)
			{
				boolean shouldBeVisible = (item != null) && (item.isRemote()) && audioCache.isLoaded(currentFile);
				if (deleteItem.isVisible() != shouldBeVisible)
				{
					deleteItem.setVisible(shouldBeVisible);
					invalidate = true;
				}
			}
			if (invalidate)
			{
				invalidateOptionsMenu();
			}
		}
		else // The cache or the playlist isn't available
		{
			boolean invalidate = false;
			
			if (downloadItem != null)
			{
				if (downloadItem.isVisible())
				{
					downloadItem.setVisible(false);
					invalidate = true;
				}
			}
			if (cancelDownloadItem != null)
			{
				if (cancelDownloadItem.isVisible())
				{
					cancelDownloadItem.setVisible(false);
					invalidate = true;
				}
			}
			if (deleteItem != null)
			{
				if (deleteItem.isVisible())
				{
					deleteItem.setVisible(false);
					invalidate = true;
				}
			}
			
			if (invalidate)
			{
				invalidateOptionsMenu();
			}
		}
	}
	
	/**
	 * Handles AudioService broadcasts: state changes, position ticks, track changes and errors. It
	 * is registered in onStart and unregistered in onStop.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if ("com.stream.alquran.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.stream.alquran.extra.STATE");
				int playerType = intent.getIntExtra("com.stream.alquran.extra.PLAYER_TYPE", 0);
				AudioItem currentAudiofileItem = intent.getParcelableExtra("com.stream.alquran.extra.CURRENT_ITEM");
				
				// Applies only when the broadcast comes from player type 2, the playlist's current
				// index is the shown one and the broadcast names that same item; otherwise the
				// screen shows a stopped track.
				if ((playerType == 2) && (playlist != null) && (currentAudiofileItem != null)
						&& (playlist.getCurrentIndex() == currentTrackIndex)
						&& currentAudiofileItem.isSameAs(playlist.getCurrentItem()))
				{
					// The state extra must name a PlaybackState constant; Enum.valueOf throws on any
					// other name and on null.
					PlaybackState newState = PlaybackState.valueOf(state);
					setPlayPauseVisible(newState == PlaybackState.Playing);
					
					if (newState == PlaybackState.Playing)
					{
						syncProgress();
						showPreparingState();
						
						updateStatus(resolveStatus(getCurrentFileUrl(), CacheState.PLAYING));
					}
					else if (newState == PlaybackState.Paused)
					{
						showPausedState();
						updateStatus(CacheState.PAUSED);
					}
					else if (newState == PlaybackState.Stopped)
					{
						resetProgress();
						showPreparingState();
						updateStatus(resolveStatus(getCurrentFileUrl(), CacheState.STOPPED));
					}
					else if (newState == PlaybackState.Preparing)
					{
						showPreparingState();
						if (playlist != null)
						{
							AudioItem trackItem = playlist.getItem(currentTrackIndex);
							if (trackItem != null)
							{
								if ((trackItem.isRemote())
									&& ((audioCache == null) || (! audioCache.isLoaded(trackItem.getUri()))))
								{
									setStatusText(getString(R.string.buffering));
								}
							}
						}
					}
					
					// The options menu is rechecked only when playback starts.
					if (PlaybackState.valueOf(state) == PlaybackState.Playing)
					{
						updateMenuVisibility();
					}
				}
				else
				{
					resetProgress();
					setPlayPauseVisible(false);
					showPreparingState();
				}
			}
			else if ("com.stream.alquran.broadcast.POSITION_CHANGED".equals(action))
			{
				// Position ticks for the shown file move the bar and are saved under the URI, so
				// the episode reopens at the last reported position.
				String file = intent.getStringExtra("com.stream.alquran.extra.FILE");
				
				if (isCurrentFile(file))
				{
					int seekPosition = intent.getIntExtra("com.stream.alquran.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null)
					{
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.formatMillis(seekPosition));
					}
					if (audioCache != null)
					{
						audioCache.putInt(file, seekPosition);
					}
				}
			}
			else if ("com.stream.alquran.broadcast.TRACK_CHANGED".equals(action))
			{
				// An index different from the shown one reloads the screen, so the view follows
				// the service's track.
				final int trackIndex = intent.getIntExtra("com.stream.alquran.extra.TRACK_INDEX", -1);
				
				if (trackIndex != currentTrackIndex)
				{
					loadTrack(trackIndex);
				}
			}
			else if ("com.stream.alquran.broadcast.ERROR".equals(action))
			{
				// Errors are shown only while the service is bound.
				if (audioService != null)
				{
					updateStatus(CacheState.ERROR);
				}
			}
		}
	}
	
	/**
	 * Reports download progress, cancellation and errors for the shown URI; broadcasts for other
	 * URIs are ignored.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if ("com.stream.alquran.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String fromUri = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");
				
				if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFileUrl()))
				{
					long progress = intent.getLongExtra("com.stream.alquran.extra.PROGRESS_BYTES", 0);
					long max = intent.getLongExtra("com.stream.alquran.extra.TOTAL_BYTES", 0);
					// TOTAL_BYTES of 0 means the size is unknown, so only the byte count shows and
					// the bar is untouched. With a size, both values go through toProgressUnits
					// and the bar hides once progress reaches max.
					if (max > 0)
					{
						setStatusText(TimeFormatter.formatByteProgress(context, progress, max, context.getString(R.string.downloading_x_of_y_bytesize)));
						int progressInMB = TimeFormatter.toProgressUnits(progress);
						int maxInMB = TimeFormatter.toProgressUnits(max);
						
						if (downloadProgress == null)
						{
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						}
						if (downloadProgress != null)
						{
							downloadProgress.setMax(maxInMB);
							downloadProgress.setProgress(progressInMB);
							downloadProgress.setVisibility((progressInMB < maxInMB) ? View.VISIBLE : View.GONE);
						}
					}
					else
					{
						setStatusText(TimeFormatter.formatBytes(context, progress, context.getString(R.string.downloading_x_bytesize)));
					}
					
					refreshActionItems();
				}
			}
			else if ("com.stream.alquran.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");
				
				if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFileUrl()))
				{
					// A cancelled download shows CANCELLED, hides the bar and refreshes the menu
					// items.
					updateStatus(CacheState.CANCELLED);
					
					if (downloadProgress == null)
					{
						downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
					}
					if (downloadProgress != null)
					{
						downloadProgress.setVisibility(View.GONE);
					}
					
					refreshActionItems();
				}
			}
			else if ("com.stream.alquran.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFileUrl()))
				{
					String errorMessage = intent.getStringExtra("com.stream.alquran.extra.ERROR_MESSAGE");
					// A message from the downloader is shown as is; otherwise the generic ERROR
					// label is used.
					if ((errorMessage != null) && (errorMessage.length() > 0))
					{
						setStatusText(context.getString(R.string.error_message, errorMessage));
					}
					else
					{
						updateStatus(CacheState.ERROR);
					}
					
					if (downloadProgress == null)
					{
						downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
					}
					if (downloadProgress != null)
					{
						downloadProgress.setVisibility(View.GONE);
					}
					
					refreshActionItems();
				}
			}
		}
	}
	
	/**
	 * Handles AudioCacheService broadcasts about the cache file and about downloads of the shown
	 * URI.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		final Podcast12513_Episode episode = Podcast12513_Episode.this;
		
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if ("com.stream.alquran.AudioCache.broadcast.LOADED".equals(action))
			{
				// Was this our cache that was loaded?
				String filename = intent.getStringExtra("com.stream.alquran.extra.FILENAME");
				if ((filename != null) && filename.equals("Podcast12513_cache.dat"))
				{
					// Update attached UI
					refreshActionItems();
				}
			}
			else if ("com.stream.alquran.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				String fromUri = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");
				
				if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFileUrl()))
				{
					// Update attached UI, if any
					refreshActionItems();
				}
			}
			else if ("com.stream.alquran.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.stream.alquran.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String fromUri = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");
				
				if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFileUrl()))
				{
					if (downloadProgress == null)
					{
						downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
					}
					if (downloadProgress != null)
					{
						downloadProgress.setVisibility(View.GONE);
					}
					
					// Update attached UI
					refreshActionItems();
					
					// AUTOPLAY, set by download and play, starts the shown track once the file is
					// in the cache. When a service is bound, the cache records PLAYING with the
					// service's current position; otherwise it records the state alone.
					if (intent.getBooleanExtra("com.stream.alquran.extra.AUTOPLAY", false))
					{
						Intent serviceIntent = new Intent("com.stream.alquran.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						updateStatus(CacheState.PLAYING);
						
						int seekPosition = -1;
						if ((fromUri != null) && (audioCache != null) && (playlist != null))
						{
							seekPosition = (audioService != null) ? audioService.getPosition() : -1;
							if (seekPosition != -1)
							{
								audioCache.putItem(fromUri, seekPosition, CacheState.PLAYING);
							}
							else
							{
								audioCache.setItem(fromUri, CacheState.PLAYING);
							}
						}
						
						serviceIntent.putExtra("com.stream.alquran.extra.TRACK_INDEX", currentTrackIndex);
						serviceIntent.putExtra("com.stream.alquran.extra.PLAYER_TYPE", 2);
						
						startAudioService(serviceIntent);
					}
					else
					{
						// Without autoplay the file is only marked DOWNLOADED.
						updateStatus(CacheState.DOWNLOADED);
						
						if ((fromUri != null) && (audioCache != null) && (playlist != null))
						{
							// Store the current position along with the new state
							int seekPosition = (audioService != null) ? audioService.getPosition() : -1;
							if (seekPosition != -1)
							{
								audioCache.putItem(fromUri, seekPosition, CacheState.DOWNLOADED);
							}
							else
							{
								audioCache.setItem(fromUri, CacheState.DOWNLOADED);
							}
						}
					}
				}
			}
			else if ("com.stream.alquran.AudioCache.broadcast.DELETED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");
				
				if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFileUrl()))
				{
					setStatusText(context.getString(R.string.status_deleted));
					if (handler != null)
					{
						// The deleted message is shown now, and a PlaybackStateUpdater is posted
						// to run on the handler 4500 ms later.
						handler.postDelayed(new PlaybackStateUpdater(this), 4500);
					}
					
					Toast.makeText(Podcast12513_Episode.this,
							context.getString(R.string.downloaded_file_deleted),
							Toast.LENGTH_LONG).show();
				}
			}
			else if ("com.stream.alquran.AudioCache.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFileUrl()))
				{
					updateStatus(CacheState.CANCELLED);
					refreshActionItems();
				}
			}
			else if ("com.stream.alquran.AudioCache.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFileUrl()))
				{
					String errorMessage = intent.getStringExtra("com.stream.alquran.extra.ERROR_MESSAGE");
					if ((errorMessage != null) && (errorMessage.length() > 0))
					{
						setStatusText(context.getString(R.string.error_message, errorMessage));
					}
					else
					{
						updateStatus(CacheState.ERROR);
					}
					refreshActionItems();
				}
			}
			else if ("com.stream.alquran.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				// STATUS_CHANGE carries the URI in the FILE extra rather than FROM_URI.
				String fromUri = intent.getStringExtra("com.stream.alquran.extra.FILE");
				if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFileUrl()))
				{
					String stateString = intent.getStringExtra("com.stream.alquran.extra.STATUS");
					if (stateString != null)
					{
						// valueOf throws IllegalArgumentException for a name that is not a
						// CacheState constant.
						CacheState state = CacheState.valueOf(stateString);
						updateStatus(state);
						refreshActionItems();
					}
				}
			}
		}
	}
}
