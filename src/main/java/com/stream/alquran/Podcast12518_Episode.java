/*
 * Shows one track of the current playlist (title, date, description, seek bar, play and pause
 * buttons) and drives its playback and downloading. onStart binds to AudioService and
 * AudioCacheService and registers three broadcast receivers; onStop saves the cache, unbinds and
 * unregisters them. Because of this, most methods check for null services and do nothing while
 * unbound. m_currentTrack is the shown track, which can differ from the playlist's current index,
 * the one being played. Commands go to the services as intents or direct calls, and the receivers
 * call back into updatePlaybackState, setStatusText and updateMenuItems. Playback positions are
 * kept per URI in the cache service, in milliseconds.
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

public class Podcast12518_Episode extends SherlockActivity {
	/**
	 * Stays -1 until onCreate looks up the section index; a negative index afterwards makes the
	 * action bar title fall back to the app name.
	 */
	int m_themeId = -1;
	
	// Currently selected track in the playlist
	int m_currentTrack = -1;
	
	private ImageView imgbg;
	
	/**
	 * While false, onCreateOptionsMenu removes the share item instead of filling in its share
	 * intent.
	 */
	private boolean shareEnabled = false;
	/**
	 * The starting flags mark a bind that has already been requested, so a repeated onStart does
	 * not bind twice; onStop clears them together with the bound flags after unbinding.
	 */
	private boolean m_serviceStarting;
	private boolean cacheServiceStarting;
	boolean m_serviceBound;
	boolean cacheBound;
	
	/**
	 * Gates the download, cancel and delete options items and the context menu's download entries.
	 */
	private static boolean downloadAllowed = true;

	/**
	 * The options menu items stay null until onCreateOptionsMenu runs, so every method that
	 * toggles them checks for null first.
	 */
	private MenuItem gotoCurrentTrackItem;

	private MenuItem downloadItem;

	private MenuItem cancelDownloadItem;

	private MenuItem deleteItem;

	ProgressBar downloadProgress;

	private TextView timeTotalView;

	private TextView statusView;

	/**
	 * Cached lookup; onStop clears it so the next getSeekBar finds the view again. Its max and
	 * progress are in milliseconds.
	 */
	SeekBar seekBar;

	TextView timeCurrentView;
	/** Blink phase of timeCurrentView, flipped by EpisodeIndicatorBlinker. */
	boolean indicatorVisible;
	
	@Override
	protected void onNewIntent(Intent intent) {
		// setIntent makes later getIntent calls return this intent. A null playlist from the
		// manager keeps the one already held, and a TRACK_INDEX of -1 or a missing one leaves the
		// shown track unchanged.
		if (null != intent) {
			// Update our last intent
			setIntent(intent);
			
			// Update the our internal reference to the current playlist
			Playlist playlist = Podcast12518_PlaylistManager.getCurrentPlaylist();
			if (playlist != null) {
				m_playlist = playlist;
			}

			int track = intent.getIntExtra("TRACK_INDEX", -1);
			if (track != -1) {
				showTrack(track);
			}
		}
	}
	
	/**
	 * Null until onStart or onNewIntent takes it from Podcast12518_PlaylistManager; every reader
	 * checks for null.
	 */
	Playlist m_playlist;
	/**
	 * Replaced from preferences on each onStart. Context item 15 plays in this mode, while item 14
	 * always streams.
	 */
	PlayMode m_playMode = PlayMode.STREAM;
	
	private static HomeAsUpHelper s_homeAsUpHelper = new HomeAsUpHelper();
	
	/**
	 * Does nothing when there is no playlist or getItem returns null, and m_currentTrack changes
	 * only after the item is found. It then fills in the text views and restores the cache state,
	 * the position and the play state, in that order.
	 */
	void showTrack(int track) {
		if (m_playlist != null) {
			AudioItem item = m_playlist.getItem(track);
			if (item != null) {
				// Track to show
				m_currentTrack = track;
				
				String title = item.getTitle();
				String artistDateString = "";
				String artist = "";
				String description = item.getDescription();
				
				// artist is empty here, so only the date decides. A parsed date is shown relative
				// to now, to minute resolution, with abbreviated units and months; a date that
				// cannot be parsed is shown as it stands.
				if ((artist == null || artist.length() == 0) && item.getDate() != null && item.getDate().length() > 0) {					
					Date pubDate = DateParser.parse(item.getDate());
					Date now = new Date();
					if (pubDate != null) {
						artistDateString = DateUtils.getRelativeTimeSpanString(pubDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					} else {
						artistDateString = item.getDate();						
					}
				}

				TextView childView = null;

				childView = (TextView)findViewById(R.id.title_text);
				if (childView != null) {
					childView.setText(title);
				}

				childView = (TextView)findViewById(R.id.track_text);
				if (m_currentTrack != -1 && m_playlist != null) {
					// The label is 1-based: index 0 in a 5-item playlist passes 1 and 5 to the
					// x_of_y string.
					String trackLabel = getString(R.string.x_of_y, m_currentTrack + 1, m_playlist.size());
					if (childView != null) {
						childView.setText(trackLabel);
						childView.setVisibility(View.VISIBLE);
					}
				} else {
					if (childView != null) {
						childView.setVisibility(View.GONE);
					}
				}


				childView = (TextView)findViewById(R.id.date_text);
				if (artistDateString != null && artistDateString.length() > 0) {
					if (childView != null) {
						childView.setText(artistDateString);
						childView.setVisibility(View.VISIBLE);
					}
				} else {
					if (childView != null) {
						childView.setVisibility(View.GONE);
					}
				}
				
				childView = (TextView)findViewById(R.id.description_text);
				if (childView != null) {
					if (description != null) {
						childView.setText(description);
					} else {
						childView.setText(getString(R.string.no_description));
					}
				}

				TextView artistTextView = (TextView)findViewById(R.id.artist_heading);
				View artistViewLine = findViewById(R.id.artist_line);
				TextView artistView = (TextView)findViewById(R.id.artist_text);						
				if (artist.length() > 0) {
					if (artistTextView != null) {
						artistTextView.setVisibility(View.VISIBLE);
					}
					
					if (artistViewLine != null) {
						artistViewLine.setVisibility(View.VISIBLE);
					}
					
					if (artistView != null) {
						artistView.setText(artist);
						artistView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}					
					
					if (artistViewLine != null) {
						artistViewLine.setVisibility(View.GONE);
					}
					
					if (artistView != null) {
						artistView.setVisibility(View.GONE);
					}
				}
				
				// Reads from the cache service and does nothing until it is bound, as does
				// restoreProgress below.
				refreshCacheState(item.getUri());
				
				// Item duration is in seconds and the seek bar works in milliseconds, so 90 s
				// gives a max of 90000. A zero duration leaves the previous max and total time in
				// place.
				if (item.getDuration() > 0) {
					String durationString = TimeFormatter.formatSeconds(item.getDuration());
					setTimeTotal(durationString);
					if (getSeekBar() != null) {						
						seekBar.setMax(item.getDuration() * 1000);
					}
				}				
				// Must come after setMax, because ProgressBar clamps progress to max: a stored
				// 60000 ms under an old max of 30000 would show as 30000.
				restoreProgress(item.getUri());					

				updateGotoItem();
				updateMenuItems();			

				// Update status text
				if (m_service != null) {
					updatePlayButtons(m_service.isPlaying());

					PlaybackState state = m_service.getState();
					
					if (state == PlaybackState.Playing) {
						setupSeekBar();
						
						startBlinker();
						setStatusText(resolveState(getCurrentUri(), CacheState.PLAYING));
					} else if (state == PlaybackState.Paused) {
						stopBlinker();
						
						setStatusText(CacheState.PAUSED);
					} else if (state == PlaybackState.Stopped) {
						resetProgress(); 
						startBlinker();
						
						setStatusText(resolveState(getCurrentUri(), CacheState.STOPPED));
					} else if (state == PlaybackState.Preparing) {
						startBlinker();
						
						if (m_playlist != null) {
							AudioItem currentItem = m_playlist.getItem(m_currentTrack);
							// Buffering is shown only for a remote item that is not in the cache;
							// an unbound cache service counts as not loaded.
							if (currentItem != null && currentItem.isRemote() && (audioCacheService == null || !audioCacheService.isLoaded(currentItem.getUri()))) {
								setStatusMessage(getString(R.string.buffering));
							}
						}
					}
				}
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		ActivityHooks.onStart(this);
		
		// A playlist already held, from onNewIntent or an earlier start, is kept.
		if (m_playlist == null) {
			m_playlist = Podcast12518_PlaylistManager.getCurrentPlaylist();
			m_playlist = Podcast12518_PlaylistManager.getCurrentPlaylist();
			Playlist track = m_playlist;
		}
		
		if (m_playlist != null) {
			// A track set from saved state, onNewIntent or an earlier start takes precedence over
			// the launching intent's TRACK_INDEX.
			if (m_currentTrack != -1) {
				showTrack(m_currentTrack);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					int track = intent.getIntExtra("TRACK_INDEX", -1);
					if (track != -1) {
						showTrack(track);
					}
				}
			}
		}
				
		/* Get information from shared preferences */
		m_playMode = PodcastPreferences.getPlayMode(this);
		
		// Bind to the audio service with an explicit class name
		if (!m_serviceBound && !m_serviceStarting) {
			// Start audio service
			m_serviceStarting = true;
			// The bind result arrives later through m_serviceConnection; m_serviceStarting, set
			// just above, stops another onStart from binding again in the meantime.
			Intent intent = new Intent("com.stream.alquran.audio.action.START", null,
					getApplicationContext(), AudioService.class);
			// Player type 2 is the value AudioServiceReceiver requires before it applies state
			// changes.
			intent.putExtra("com.stream.alquran.extra.PLAYER_TYPE", 2);
			bindService(intent,
					m_serviceConnection,
					Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound && !cacheServiceStarting) {
			// Bind the audio cache service
			cacheServiceStarting = true;
			Intent intent = new Intent("com.stream.alquran.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);			 
			bindService(intent,
					m_cacheConnection,
					Context.BIND_AUTO_CREATE);
		}

		// Register broadcast receiver
		if (audioServiceReceiver == null) {
			// Each receiver is created and registered once per start; onStop unregisters it and
			// nulls the field, so the next onStart registers a new one.
			IntentFilter filter = new IntentFilter("com.stream.alquran.broadcast.STATE_CHANGED");
			filter.addAction("com.stream.alquran.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.stream.alquran.broadcast.POSITION_CHANGED");
			filter.addAction("com.stream.alquran.broadcast.TRACK_CHANGED");
			filter.addAction("com.stream.alquran.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Podcast12518_Episode$AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (fileDownloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.stream.alquran.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.stream.alquran.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.stream.alquran.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.stream.alquran.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new Podcast12518_Episode$FileDownloaderReceiver(this);
			if (fileDownloaderReceiver != null) {
				registerReceiver(fileDownloaderReceiver, filter);
			}
		}
		if (audioCacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.stream.alquran.AudioCache.broadcast.DOWNLOADED");
						
			filter.addAction("com.stream.alquran.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.stream.alquran.AudioCache.broadcast.LOADED");
			filter.addAction("com.stream.alquran.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("com.stream.alquran.AudioCache.broadcast.ALREADY_IN_CACHE");			
			filter.addAction("com.stream.alquran.AudioCache.broadcast.DELETED");
			filter.addAction("com.stream.alquran.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.stream.alquran.AudioCache.broadcast.ERROR");
			
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new Podcast12518_Episode$AudioCacheServiceReceiver(this);
			if (audioCacheReceiver != null) {
				registerReceiver(audioCacheReceiver, filter);
			}
		}
		
		// setupSeekBar does nothing while m_service is null, as it is after onStop.
		setupSeekBar();
	}
	
	@Override
	protected void onPause() {
		ActivityHooks.onPause(this);
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		ActivityHooks.onResume(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		// The cache is saved under the file name that the cache receiver's LOADED branch matches.
		// When the service is not bound, a SAVE_CACHE intent carrying that name is sent instead.
		if (audioCacheService != null) {
			audioCacheService.saveCache("Podcast12518_cache.dat");
		} else {
			Intent intent = new Intent("com.stream.alquran.AudioCache.action.SAVE_CACHE", null,
					getApplicationContext(), AudioCacheService.class);
			intent.putExtra("com.stream.alquran.extra.FILENAME", "Podcast12518_cache.dat");
			startService(intent);
		}
		
		// After unbinding, the service fields are nulled, so the cache- and playback-dependent
		// methods do nothing until the next bind.
		if (m_serviceBound) {
			unbindService(m_serviceConnection);
			m_serviceBound = false;	
			m_serviceStarting = false;
			m_service = null;
		}
		if (cacheBound) {
			unbindService(m_cacheConnection);
			cacheBound = false;
			cacheServiceStarting = false;
			audioCacheService = null;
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

		// The view caches are cleared so lookups after a restart find the views again.
		statusView = null;
		seekBar = null;
		ActivityHooks.onStop(this);
	}

	@Override
	protected void onDestroy() {
		ActivityHooks.onDestroy(this);
		super.onDestroy();
		
		// Stops the blinker and drops any progressUpdater that setupSeekBar posted on the seek
		// bar; getSeekBar looks the view up again because onStop cleared the field.
		blinker.stop();
		if (getSeekBar() != null) {
			seekBar.removeCallbacks(progressUpdater);
		}
		
		// Release the background graphic
		if (imgbg != null) {
			imgbg.setImageDrawable(null);
			imgbg.setBackgroundDrawable(null);
			imgbg = null;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch(id) {
		// Dialog id 0 is the about dialog; any other id goes to the superclass.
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
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back under the same key in onCreate.
		outState.putInt("Track",  m_currentTrack);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Always call the superclass so it can restore the view hierarchy
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		return super.onRetainNonConfigurationInstance();
	}	
	
	/**
	 * Null whenever the matching service is unbound; onStop nulls both.
	 */
	AudioCacheService audioCacheService;
	AudioService m_service;

	private Podcast12518_Episode$AudioCacheServiceReceiver audioCacheReceiver;
	private Podcast12518_Episode$AudioServiceReceiver audioServiceReceiver;
	
	private Podcast12518_Episode$FileDownloaderReceiver fileDownloaderReceiver;
	
	private View m_buttonsView;
	private ImageButton m_playButton;
	private ImageButton m_pauseButton;
	
	/**
	 * The play button gets repeatClickListener and the pause button gets playClickListener;
	 * updatePlayButtons gives m_buttonsView whichever one matches the playing state.
	 */
	private EpisodeRepeatClickListener repeatClickListener = new EpisodeRepeatClickListener(this);
	private EpisodePlayClickListener3 playClickListener = new EpisodePlayClickListener3(this);
		
	private ServiceConnection m_serviceConnection = new EpisodeServiceConnection4(this);	
	private ServiceConnection m_cacheConnection = new EpisodeCacheServiceConnection3(this);
	
	private RepeatingTask blinker = new RepeatingTask(new EpisodeIndicatorBlinker(this));
	
	/**
	 * The cache receiver uses it to post a delayed action after a deletion.
	 */
	final Handler handler = new Handler();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.podcast_episode_podcast12518);		

		TextView statusTextView = (TextView)findViewById(R.id.status_text);
		if (statusTextView != null) {
			try {
				// If parsing throws IllegalArgumentException, the color from the layout stays.
				int statusTextColor = ColorParser.parseColor("#bebebe");
				statusTextView.setTextColor(statusTextColor);
			} catch (IllegalArgumentException e) {				
			}
		}
		
		// Buttons to start and stop playing
		if (m_playButton == null) {
			m_playButton = (ImageButton)findViewById(R.id.play);
		}
		if (m_playButton != null) {
			m_playButton.setOnClickListener(repeatClickListener);
			registerForContextMenu(m_playButton);
		}
		if (m_pauseButton == null) {
			m_pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (m_pauseButton != null) {
			m_pauseButton.setOnClickListener(playClickListener);
			registerForContextMenu(m_pauseButton);
		}
		if (m_buttonsView == null) {
			m_buttonsView = findViewById(R.id.buttons);
		}
		
		// Long press on the buttons opens the context menu
		if (m_buttonsView != null) {
			registerForContextMenu(m_buttonsView);
		}

		// Kept if already set; -1 marks it as not yet resolved.
		if (m_themeId == -1) {
			m_themeId = ActionBarHelper.getSectionIndex(this, "com.stream.alquran.Podcast12518");
		}

		// Set action bar title
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ActionBarHelper.setupActionBar(actionBar, true, s_homeAsUpHelper.shouldUseHomeAsUp(this, "list"));
			if (m_themeId >= 0) {
				ActionBarHelper.setTitle(actionBar, ActionBarHelper.getTitle(this, m_themeId));
			} else {
				ActionBarHelper.setTitle(actionBar, getString(R.string.app_name));
			}
		}
		
		// Set the background graphic
		imgbg = (ImageView)findViewById(R.id.background_image);
		if (imgbg != null) {
			ImageLoader.loadImage(imgbg, getResources(), R.drawable.podcast12518_background_image);
		}
		
		View frostingView = (View)findViewById(R.id.background_frosting);
		if (frostingView != null) {
			// ARGB value: alpha 0x7f, about half opaque, over the dark gray 0x333333.
			frostingView.setBackgroundColor(0x7f333333);
		}
		
		// Restore the previous serialized track
		if (savedInstanceState != null) {
			// The restored index stays in m_currentTrack, so onStart shows it once it has the
			// playlist.
			m_currentTrack = savedInstanceState.getInt("Track");
			if (m_playlist != null && m_currentTrack != -1) {
				showTrack(m_currentTrack);
			}
		}

		// If we don't have a current track try to derive it from the incoming intent
		if (m_playlist != null && m_currentTrack == -1) {			
			Intent intent = this.getIntent();
			if (intent != null) {
				int track = intent.getIntExtra("TRACK_INDEX", -1);
				m_playlist = Podcast12518_PlaylistManager.getCurrentPlaylist();
				showTrack(track);
			}						
		}		
		
		ActivityHooks.onCreate(this);
		
		// Make the volume control keys control the music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getSupportMenuInflater();
		menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);

		// The items are cached so that updateMenuItems and onPrepareOptionsMenu can toggle them
		// later.
		gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);

		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		// Put the share text into the share action provider
		if (shareEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				ShareActionProvider shareActionProvider = (ShareActionProvider)item.getActionProvider();
				if (shareActionProvider != null) {
					shareActionProvider.setShareHistoryFileName("share_history.xml");

					String text = "";
					String mediaTitle = getTitle().toString();

					if (m_playlist != null) {
						AudioItem shareItem = m_playlist.getItem(m_currentTrack);
						if (shareItem != null) {
							String title = shareItem.getTitle();
							String artist = shareItem.getArtist();
							String album = shareItem.getAlbum();
							String pubDate = shareItem.getDate();

							boolean haveArtist = true;
							boolean haveAlbum = true;
							boolean havePubDate = true;

							if (artist == null || artist.length() == 0) {
								haveArtist = false;			
							}
							if (album == null || album.length() == 0) {
								haveAlbum = false;
							}
							if (pubDate == null || pubDate.length() == 0) {
								havePubDate = false;
							}

							// Example: title T, artist A, album B and no date build "T (A, B)",
							// then a space and the item's URI; with no artist, album or date it is
							// just T, a space and the URI.
							text = title;

							if (haveArtist || haveAlbum || havePubDate) {
								text += " (";

								if (haveArtist) {
									text += artist;
									if (haveAlbum) {
										text += ", " + album;
									}

									if (havePubDate) {
										Date pubDateFormatted = DateParser.parse(pubDate);
										if (pubDateFormatted != null) {
											text += ", " + DateUtils.formatDateTime(this, pubDateFormatted.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
										}
									}
								} else if (haveAlbum) {
									text += album;

									if (havePubDate) {
										Date pubDateFormatted = DateParser.parse(pubDate);
										if (pubDateFormatted != null) {
											text += ", " + DateUtils.formatDateTime(this, pubDateFormatted.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
										}
									}
								}

								if (havePubDate) {
									Date pubDateFormatted = DateParser.parse(pubDate);
									if (pubDateFormatted != null) {
										text += DateUtils.formatDateTime(this, pubDateFormatted.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
									}
								}

								text += ")";
							}

							text += " ";

							text += shareItem.getUri();
						}
					} else {
						text = mediaTitle;
					}

					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					// The built text is inserted into the listening_to string before it goes into
					// the share intent.
					intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, text));
					shareActionProvider.setShareIntent(intent);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		ActionBarHelper.addCommonItems(menuInflater, menu, true);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The goto item is shown only when the service plays this playlist and its current index
		// differs from the shown track.
		if (gotoCurrentTrackItem != null) {
			if (m_playlist != null && m_service != null) {
				boolean playingPlaylist = m_playlist.isSamePlaylist(m_service.getPlaylist());
				int currentTrack = m_playlist.getCurrentIndex();
				if (playingPlaylist && currentTrack != -1 && currentTrack != m_currentTrack) {
					gotoCurrentTrackItem.setVisible(true);
				} else {
					gotoCurrentTrackItem.setVisible(false);
				}
			} else {
				gotoCurrentTrackItem.setVisible(false);
			}
		}
		
		if (downloadAllowed) {
			if (audioCacheService != null && m_playlist != null) {
				String audioUri = getCurrentUri();
				boolean cachable = false;
				AudioItem currentItem = m_playlist.getItem(m_currentTrack);
				// Cachable means remote and not yet loaded. Download then needs a state other than
				// QUEUED, DOWNLOADING, DOWNLOADED or PLAYING, and cancel needs QUEUED or
				// DOWNLOADING; delete shows whenever the item is loaded.
				if (currentItem != null && currentItem.isRemote() && !audioCacheService.isLoaded(audioUri)) {
					cachable = true;
				}

				boolean showDownload = false;
				boolean showCancel = false;
				boolean showDelete = false;
				if (cachable) {
					if (isDownloadable(audioUri)) {
						showDownload = true;
					}
					if (isQueuedOrDownloading(audioUri)) {
						showCancel = true;
					}
				}
				if (audioCacheService.isLoaded(audioUri)) {
					showDelete = true;
				}

				if (downloadItem != null) {
					downloadItem.setVisible(showDownload);
				}
				if (cancelDownloadItem != null) {
					cancelDownloadItem.setVisible(showCancel);
				}
				if (deleteItem != null) {
					deleteItem.setVisible(showDelete);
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


		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean handled = true;
		switch (item.getItemId()) {
		case R.id.preferences:
			Intent intent = new Intent(this,
					PodcastPreferences.class);
			
			startActivity(intent);			
			break;
		case R.id.stop:
			// Stop and rewind act only when the service holds this playlist, on whatever track it
			// is playing.
			if (isPlayingPlaylist()) {
				startService(new Intent("com.stream.alquran.audio.action.STOP", null,
						getApplicationContext(), AudioService.class));
			}
			break;
		case R.id.goto_current_track:
			if (m_playlist != null) {
				int track = m_playlist.getCurrentIndex();
				if (track != -1) {
					showTrack(track);					
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			break;	
		case R.id.rewind:
			if (isPlayingPlaylist()) {
				// The stored position is reset for the playlist's current item, the one playing;
				// the seek bar is reset only if that item is also the shown track.
				m_service.seekTo(0);
				
				if (audioCacheService != null && m_playlist != null) {
					AudioItem currentItem = m_playlist.getCurrentItem();
					if (currentItem != null) {
						audioCacheService.putInt(currentItem.getUri(), 0);
					}
				}
				
				if (getSeekBar() != null && isCurrentTrackPlaying()) {
					seekBar.setProgress(0);
					setTimeCurrent("0:00");
				}
			}
			break;
		case R.id.download: {
			// A direct call when bound; otherwise an intent with AUTOPLAY false, so playback does
			// not start when the download finishes.
			if (audioCacheService != null) {
				audioCacheService.download(getCurrentUri(), false, false);
			} else {							
				intent = new Intent("com.stream.alquran.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
				String currentUri = getCurrentUri();
				intent.putExtra("com.stream.alquran.extra.FROM_URI", currentUri);
				intent.putExtra("com.stream.alquran.extra.AUTOPLAY", false);
				startService(intent);
			}
		}
		break;
		case R.id.cancel_download: {
			if (audioCacheService != null) {
				// Cancel needs the bound cache service; without it nothing is sent.
				audioCacheService.cancelDownload(getCurrentUri());
			}
		}
		break;
		case R.id.delete: {
			if (audioCacheService != null) {
				String currentUri = getCurrentUri();
				audioCacheService.deleteFile(currentUri);
			} else {							
				intent = new Intent("com.stream.alquran.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);
				String currentUrl = getCurrentUri();
				intent.putExtra("com.stream.alquran.extra.FROM_URI", currentUrl);
				startService(intent);				
			}
		}
		break;
		default:
			// Anything else goes to the shared action bar items first and then to the superclass;
			// handled is false only if both decline.
			if (!ActionBarHelper.handleMenuItem(this, item) && !super.onOptionsItemSelected(item)) {
				handled = false;
			}
			break;
		}

		return handled;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu == null) {
			return;
		}

		// Only the header is set unless the cache service is bound and a playlist exists. Ids 11
		// to 19 added below are the ones onContextItemSelected matches.
		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (audioCacheService != null && m_playlist != null) {
			boolean cachable = false;
			AudioItem currentItem = m_playlist.getItem(m_currentTrack);
			if (currentItem != null && currentItem.isRemote() && !audioCacheService.isLoaded(getCurrentUri())) {
				cachable = true;
			}

			if (cachable) {
				if (downloadAllowed && isDownloadable(getCurrentUri())) {
					addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, 12, R.string.audio_context_menu_download);
				}

				if (isQueuedOrDownloading(getCurrentUri())) {
					addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
				}

				String currentUrl = getCurrentUri();
				boolean stream = false;
				if (audioCacheService != null) {
					CacheState state = audioCacheService.loadItem(currentUrl);
					// Stream is offered unless the cache already reports the item as streaming,
					// downloading, downloaded, playing or paused.
					if (state != CacheState.STREAMING && state != CacheState.DOWNLOADING && state != CacheState.DOWNLOADED && state != CacheState.PLAYING && state != CacheState.PAUSED) {
						stream = true;
					}
				}
				if (stream) {
					addMenuItem(menu, 14, R.string.audio_context_menu_stream);
				}

				// m_service.isPlaying is reached only after isCurrentTrackPlaying is true, and
				// that requires m_service to be non-null.
				if (isCurrentTrackPlaying() && m_service.isPlaying()) {
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}
				if (isCurrentTrackPlaying() && (m_service.isPlaying() || m_service.isPaused())) {
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			} else {
				if (m_service != null) {
					if (!isCurrentTrackPlaying() || !m_service.isPlaying()) {
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
					
					if (isCurrentTrackPlaying() && m_service.isPlaying()) {
                		addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                	}
                	if (isCurrentTrackPlaying() && (m_service.isPlaying() || m_service.isPaused())) {
                		addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                	}
				} else {
					// With m_service null, isCurrentTrackPlaying is false, so the play item is
					// added and isPlaying is never evaluated.
					if (!isCurrentTrackPlaying() || !m_service.isPlaying()) {
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
				}
			}
			// Rewind is offered once the seek bar has moved past 0.
			if (seekBar != null && seekBar.getProgress() > 0) {
				addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
			}
			if (audioCacheService.isLoaded(getCurrentUri())) {
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);
			}
		}
	}

	/**
	 * Skips an id already in the menu; new items go in group 0 with order 0.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int stringId) {
		if (menu.findItem(id) == null) {
			menu.add(0, id, 0, stringId);
		}
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean handled = true;
		switch(item.getItemId()) {
		// Item 11 asks for autoplay, so the cache receiver starts playback when DOWNLOADED or
		// ALREADY_IN_CACHE arrives with that flag.
		case 11:			
			if (audioCacheService != null) {
				audioCacheService.download(getCurrentUri(), false, true);
			} else {							
				Intent intent = new Intent("com.stream.alquran.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.stream.alquran.extra.FROM_URI", getCurrentUri());
				intent.putExtra("com.stream.alquran.extra.AUTOPLAY", true);
				startService(intent);
			}
			break;
		case 12:			
			if (audioCacheService != null) {
				audioCacheService.download(getCurrentUri(), false, false);
			} else {							
				Intent intent = new Intent("com.stream.alquran.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.stream.alquran.extra.FROM_URI", getCurrentUri());
				intent.putExtra("com.stream.alquran.extra.AUTOPLAY", false);
				startService(intent);				
			}
			break;
		case 13:
			if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentUri());
			}
			break;
		case 14:
			// Item 14 streams regardless of the preferred play mode; item 15 uses it.
			startPlayback(PlayMode.STREAM);
			handled = true;
			break;
		case 15:
			startPlayback(m_playMode);
			handled = true;
			break;	
		case 16:
			if (isCurrentTrackPlaying()) {
				pausePlayback();
			}
			break;
		case 17:
			if (isPlayingPlaylist()) {
				startService(new Intent("com.stream.alquran.audio.action.STOP", null,
						getApplicationContext(), AudioService.class));
			}
			break;
		case 18:
			// Same behavior as the options menu rewind.
			if (isPlayingPlaylist()) {
				m_service.seekTo(0);
				
				if (audioCacheService != null && m_playlist != null) {
					AudioItem currentItem = m_playlist.getCurrentItem();
					if (currentItem != null) {
						audioCacheService.putInt(currentItem.getUri(), 0);
					}
				}
				
				if (getSeekBar() != null && isCurrentTrackPlaying()) {
					seekBar.setProgress(0);
					setTimeCurrent("0:00");
				}
			}
			break;
		case 19: {
			if (audioCacheService != null) {
				String currentUrl = getCurrentUri();
				audioCacheService.deleteFile(currentUrl);
			} else {							
				Intent intent = new Intent("com.stream.alquran.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);
				String currentUrl = getCurrentUri();
				intent.putExtra("com.stream.alquran.extra.FROM_URI", currentUrl);
				startService(intent);				
			}
		}
		break;
		default:
			handled = super.onContextItemSelected(item);
			break;
		}
		return handled;
	}
	
	@Override
	public void onBackPressed() {		
		// Runs the shared back-press hook and then finishes this activity in every case.
		ActivityHooks.onBackPressed(this);
		finish();
	}
	
	/**
	 * True whenever the service holds this playlist at the shown index, paused or stopped
	 * included, so callers check isPlaying or isPaused on their own.
	 */
	boolean isCurrentTrackPlaying() {
		return m_service != null && m_playlist != null
				&& m_playlist.isSamePlaylist(m_service.getPlaylist())
				&& m_service.getTrackIndex() == m_currentTrack;
	}
	
	void setTimeCurrent(String timeCurrent) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(timeCurrent);
		}
	}
	
	void setStatusMessage(String statusText) {
		if (statusView == null) {
			statusView = (TextView)findViewById(R.id.status_text);
		}
		if (statusView != null) {
			statusView.setText(statusText);
		}
	}

	void setStatusText(CacheState state) {
		if (statusView == null) {
			statusView = (TextView)findViewById(R.id.status_text);
		}
		if (statusView != null) {
			// STOPPED and READY blank the status text instead of showing a label.
			if (state == CacheState.STOPPED || state == CacheState.READY) {
				statusView.setText("");
			} else {
				statusView.setText(state.getLabel(this));
			}
		}
	}
	
	final SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		return seekBar;
	}
	
	/**
	 * Stops the blink and shows the elapsed time, once setTimeCurrent has found timeCurrentView;
	 * before that the call does nothing.
	 */
	final void startBlinker() {
		if (blinker != null && timeCurrentView != null) {
			blinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}
	
	/** On pause the elapsed time blinks. */
	final void stopBlinker() {
		if (blinker != null) {
			blinker.start();
		}
	}
	
	final void setTimeTotal(String timeTotal) {
		if (timeTotalView == null) {
			timeTotalView = (TextView)findViewById(R.id.time_total);
		}
		if (timeTotalView != null) {
			timeTotalView.setText(timeTotal);
		}
	}
	
	final void resetProgress() {
		SeekBar seekBar = getSeekBar();
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeCurrent("0:00");
	}
	
	final void refreshCacheState(String audioUri) {
		// Shows the label for the cache's stored state; does nothing while unbound.
		if (audioCacheService != null) {
			setStatusText(audioCacheService.loadItem(audioUri));
		}
	}
	
	/**
	 * Stored positions are in milliseconds. A value of 0 or less resets the bar, unless the service
	 * holds this track.
	 */
	final void restoreProgress(String audioUri) {
		if (audioCacheService != null) {
			int progress = audioCacheService.getInt(audioUri);
			// A positive progress changes nothing if there is no seek bar.
			if (progress > 0) {
				SeekBar seekBar = getSeekBar();
				if (seekBar != null) {
					seekBar.setProgress(progress);
					setTimeCurrent(TimeFormatter.formatMillis(progress));
				}
			} else if (!isCurrentTrackPlaying()) {
				resetProgress();
			}
		}
	}
	
	final String getCurrentUri() {
		// Returns "" when there is no playlist or no item at the shown index. That never equals a
		// non-empty broadcast URI, so the receivers and isCurrent ignore all events then.
		String audioUri = "";
		if (m_playlist != null && m_playlist.getItem(m_currentTrack) != null) {
			audioUri = m_playlist.getItem(m_currentTrack).getUri();
		}
		return audioUri;
	}
	
	private boolean isDownloadable(String uri) {
		boolean downloadable = false;
		// False while unbound. Any state other than the four listed allows a download, so an item
		// in CANCELLED or ERROR state can be downloaded again.
		if (audioCacheService != null) {
			CacheState state = audioCacheService.loadItem(uri);
			if (state != CacheState.QUEUED && state != CacheState.DOWNLOADING && state != CacheState.DOWNLOADED && state != CacheState.PLAYING) {
				downloadable = true;
			}
		}
		return downloadable;
	}
	
	private boolean isQueuedOrDownloading(String uri) {
		boolean queued = false;
		if (audioCacheService != null) {
			CacheState state = audioCacheService.loadItem(uri);
			// Only QUEUED and DOWNLOADING count; cancel items depend on this.
			if (state == CacheState.QUEUED || state == CacheState.DOWNLOADING) {
				queued = true;
			}
		}
		return queued;
	}

	void updatePlayButtons(boolean playing) {
		// Show the pause button while playing, otherwise the play button
		if (m_playButton == null) {
			m_playButton = (ImageButton)findViewById(R.id.play);
		}
		if (m_pauseButton == null) {
			m_pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (m_buttonsView == null) {
			m_buttonsView = findViewById(R.id.buttons);
		}
		if (m_buttonsView != null) {
			// A tap anywhere in the button area follows the state: the pause-side listener while
			// playing, the play-side one otherwise.
			m_buttonsView.setOnClickListener(playing ? playClickListener : repeatClickListener);
		}
		if (m_playButton != null) {
			m_playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if (m_pauseButton != null) {
			m_pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}
	
	boolean isPlayingPlaylist() {
	       // Unlike isCurrentTrackPlaying, any track of this playlist counts.
	       return m_service != null && m_playlist != null
	                       && m_playlist.isSamePlaylist(m_service.getPlaylist());
	}
	
	boolean cacheServiceBound;
	final boolean isCurrent(String audioUri) {
		return audioUri != null && audioUri.length() > 0 && audioUri.equals(getCurrentUri());
	}	
	
	final void startAudioService(Intent intent) {		
		// startService keeps the service running on its own; the bind then follows if none exists.
		// Flag 1 is Context.BIND_AUTO_CREATE. When already bound, the seek bar is set up straight
		// away.
		startService(intent);
		if (!m_serviceBound) {
			m_serviceStarting = true;
			bindService(intent,
					m_serviceConnection, 1);
		} else {
			setupSeekBar();
		}
	}
	
	final CacheState resolveState(String audioUri, CacheState defaultState) {
		CacheState state = CacheState.NONE;
		if (audioCacheService != null) {
			// The cache's state wins unless it is NONE: a downloaded track that starts playing
			// shows DOWNLOADED, not PLAYING; an unknown or unbound one shows the default.
			state = audioCacheService.loadItem(audioUri);
		}
		if (state == CacheState.NONE) {
			state = defaultState;
		}
		return state;
	}

	void setDownloadProgress(int progress, int max) {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setMax(max);
			downloadProgress.setProgress(progress);
			// The bar is visible only while progress is below max: 50 of 100 shows it, 100 of 100
			// hides it.
			downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
		}
	}

	void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	void updatePlaybackState(PlaybackState state) {
		// Playing re-reads duration and position through setupSeekBar, Stopped zeroes the bar, and
		// Preparing shows buffering for remote items not yet cached.
		updatePlayButtons(state == PlaybackState.Playing);

		if (state == PlaybackState.Playing) {
			setupSeekBar();
			startBlinker();
			setStatusText(resolveState(getCurrentUri(), CacheState.PLAYING));
		} else if (state == PlaybackState.Paused) {
			stopBlinker();
			setStatusText(CacheState.PAUSED);
		} else if (state == PlaybackState.Stopped) {
			resetProgress();
			startBlinker();
			setStatusText(resolveState(getCurrentUri(), CacheState.STOPPED));
		} else if (state == PlaybackState.Preparing) {
			startBlinker();

			if (m_playlist != null) {
				AudioItem currentItem = m_playlist.getItem(m_currentTrack);
				if (currentItem != null && currentItem.isRemote() && (audioCacheService == null || !audioCacheService.isLoaded(currentItem.getUri()))) {
					setStatusMessage(getString(R.string.buffering));
				}
			}
		}
	}

	void storeCacheState(String audioUri, CacheState state) {
		// Does nothing without a URI, a bound cache service and a playlist. The position is -1
		// when the audio service is unbound; the state is then stored without a position.
		if (audioUri != null && audioCacheService != null && m_playlist != null) {
			int position = -1;
			if (m_service != null) {
				position = m_service.getPosition();
			}
			if (position != -1) {
				audioCacheService.putItem(audioUri, position, state);
			} else {
				audioCacheService.setItem(audioUri, state);
			}
		}
	}
	
	final void startPlayback(PlayMode mode) {
       // Needs a valid shown index. Local and stream items are always played, unavailable items
       // are ignored, and remote items are played from the cache if loaded, streamed in STREAM
       // mode, or else downloaded with autoplay.
       if (m_playlist != null && m_playlist.isValidIndex(m_currentTrack)) {
               if (m_service != null) {
                       // The service gets this playlist before the PLAY intent, so TRACK_INDEX
                       // refers to the same list.
                       m_service.setPlaylist(m_playlist);
                       m_service.refresh();
                       m_service.setActive(true);
               }

               AudioItem playlistItem = m_playlist.getItem(m_currentTrack);
               if (playlistItem != null) {
                       if (playlistItem.isLocal() || playlistItem.isStream()) {
                               // Play the file
                               Intent intent = new Intent("com.stream.alquran.audio.action.PLAY", null,
                                               getApplicationContext(), AudioService.class);
                               intent.putExtra("com.stream.alquran.extra.TRACK_INDEX", m_currentTrack);

                               intent.putExtra("com.stream.alquran.extra.PLAYER_TYPE", 2);

                               // The seek bar position in milliseconds is both the start point and
                               // the stored resume point.
                               int seekPosition = getSeekPosition();
                               intent.putExtra("com.stream.alquran.extra.SEEK_TO", seekPosition);

                               // Remember where we are for next time
                               if (audioCacheService != null) {
                                       audioCacheService.putInt(playlistItem.getUri(), seekPosition);
                               }
                               setStatusText(CacheState.PLAYING);

                               startAudioService(intent);
                       } else if (playlistItem.isUnavailable()) {
                               // Don't play or download a dead link!
                       } else if (playlistItem.isRemote()) {
                               if (audioCacheService != null) {
                                       if (audioCacheService.isLoaded(playlistItem.getUri())) {
                                               Intent intent = new Intent("com.stream.alquran.audio.action.PLAY", null,
                                                               getApplicationContext(), AudioService.class);
                                               intent.putExtra("com.stream.alquran.extra.TRACK_INDEX", m_currentTrack);

                                               intent.putExtra("com.stream.alquran.extra.PLAYER_TYPE", 2);

                                               int seekPosition = getSeekPosition();
                                               intent.putExtra("com.stream.alquran.extra.SEEK_TO", seekPosition);

                                               // Remember where we are for next time
                                               audioCacheService.putInt(playlistItem.getUri(), seekPosition);

                                               // PLAYING unless the service is already streaming
                                               // this same track, in which case STREAMING stays.
                                               if (m_service == null || !isCurrent(m_service.getCurrentItem().getUri()) || !m_service.isStreaming()) {
                                                       setStatusText(CacheState.PLAYING);
                                               } else {
                                                       setStatusText(CacheState.STREAMING);
                                               }

                                               startAudioService(intent);
                                       } else if (mode == PlayMode.STREAM) {
                                               // Stream the file
                                               Intent intent = new Intent("com.stream.alquran.audio.action.PLAY", null,
                                                               getApplicationContext(), AudioService.class);
                                               intent.putExtra("com.stream.alquran.extra.TRACK_INDEX", m_currentTrack);

                                               intent.putExtra("com.stream.alquran.extra.PLAYER_TYPE", 2);

                                               int seekPosition = getSeekPosition();
                                               intent.putExtra("com.stream.alquran.extra.SEEK_TO", seekPosition);

                                               // Remember where we are for next time
                                               audioCacheService.putInt(playlistItem.getUri(), seekPosition);

                                               // STREAMING unless the service is already playing
                                               // this track from a local file.
                                               if (m_service == null || !isCurrent(m_service.getCurrentItem().getUri()) || !m_service.isPlayingLocalFile()) {
                                                       setStatusText(CacheState.STREAMING);
                                               } else {
                                                       setStatusText(CacheState.PLAYING);
                                               }

                                               startAudioService(intent);
                                       } else if (isDownloadable(playlistItem.getUri())) {
                                               // Download and play the file
                                               String fileUri = playlistItem.getUri();
                                               // Needs a non-empty URI and external storage. The
                                               // position is saved first, then the download starts
                                               // with autoplay so the cache receiver begins
                                               // playback when it finishes; a false return shows a
                                               // toast. An item that is not downloadable, for
                                               // example already queued, gets no action.
                                               if (fileUri != null && fileUri.length() > 0) {
                                                       if (StorageChecker.isExternalStorageAvailable()) {
                                                               int seekPosition = getSeekPosition();
                                                               audioCacheService.putInt(playlistItem.getUri(), seekPosition);

                                                               if (!audioCacheService.download(fileUri, false, true)) {
                                                                       Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                                               }
                                                       } else {
                                                               Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                                       }
                                               }
                                       }
                               } else {
                                       // Without the cache service a remote item can be neither
                                       // checked nor fetched.
                                       Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                               }
                       }
               }
       }
	}
	
	void pausePlayback() {
		if (m_service != null && m_playlist != null && isCurrentTrackPlaying()) {
			if (audioCacheService != null) {
				// PAUSED is recorded in the cache before the PAUSE intent is sent.
				audioCacheService.setItem(getCurrentUri(), CacheState.PAUSED);
			}
			startService(new Intent("com.stream.alquran.audio.action.PAUSE", null,
					getApplicationContext(), AudioService.class));
		}
	}
	
	final int getSeekPosition() {
		// 0 when there is no seek bar, so playback then starts from the beginning.
		int seekPosition = 0;
		SeekBar seekBar = getSeekBar();
		if (seekBar != null) {
			seekPosition = seekBar.getProgress();
		}
		return seekPosition;
	}
	
	final void setupSeekBar() {
		// Always looks the view up again; everything below needs the audio service to be bound.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null && m_service != null) {			
			boolean playing = false;
			// Here playing means the service holds this playlist and track, not that sound is
			// playing.
			if (m_playlist != null && m_playlist.isSamePlaylist(m_service.getPlaylist())) {
				playing = true;
			}

			if (m_service.getTrackIndex() != m_currentTrack) {
				playing = false;
			}

			// Prepared: live duration and position in milliseconds, and progressUpdater is
			// scheduled after 1000 ms only while actually playing.
			if (m_service.isPrepared() && playing) {
				seekBar.setMax(m_service.getDuration());
				
				int currentPos = m_service.getPosition();
				if (currentPos > 0) {
					seekBar.setProgress(currentPos);

					// Update time
					setTimeCurrent(TimeFormatter.formatMillis(currentPos));
				} else {
					seekBar.setProgress(0);

					setTimeCurrent("0:00");
				}
				
				int duration = m_service.getDuration();
				if (duration > 0) {
					setTimeTotal(TimeFormatter.formatMillis(duration));
				} else {
					setTimeTotal("0:00");
				}
				
				if (m_service.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				// Otherwise the stored per-URI position is shown; without the cache or an item the
				// bar goes to 0 and the time text is left alone.
				AudioItem item = null;
				if (m_playlist != null) {
					item = m_playlist.getItem(m_currentTrack);
				}

				if (audioCacheService != null && item != null) {
					int position = audioCacheService.getInt(item.getUri());
					if (position > 0) {
						seekBar.setProgress(position);
						setTimeCurrent(TimeFormatter.formatMillis(position));
					} else {
						seekBar.setProgress(0);

						setTimeCurrent("0:00");
					}
				} else {
					seekBar.setProgress(0);
				}
			}

			// A new listener replaces the old one on every call.
			seekBar.setOnSeekBarChangeListener(new EpisodeSeekBarListener5(this));

			// The pause button shows only when the service is playing and holds this track.
			boolean active = playing;
			
			if (!m_service.isPlaying() || !playing) {
				active = false;					
			}
			
			updatePlayButtons(active);
		}
	}
	
	Runnable progressUpdater = new EpisodeProgressUpdater2(this);
	
	void updateGotoItem() {
		if (gotoCurrentTrackItem != null) {
			boolean isVisible = gotoCurrentTrackItem.isVisible();
			boolean shouldBeVisible = true;
			// Hidden when unbound, when no track is shown, when another playlist plays, or when
			// the shown track is already the playlist's current one.
			if (m_service == null || m_currentTrack == -1 || !isPlayingPlaylist() || (m_playlist != null && m_playlist.getCurrentIndex() == m_currentTrack)) {
				shouldBeVisible = false;					
			}
			// The menu is invalidated only on an actual change, which avoids rebuilding it on
			// every broadcast.
			if (isVisible != shouldBeVisible) {
				gotoCurrentTrackItem.setVisible(shouldBeVisible);
				invalidateOptionsMenu();
			}
		}
	}
	
	/**
	 * Applies the same download and delete rules as onPrepareOptionsMenu, but only to the items
	 * whose visibility differs, and requests one menu rebuild for all changes.
	 */
	final void updateMenuItems() {
		boolean changed = false;
		
		if (audioCacheService != null && m_playlist != null) {
			String audioUri = getCurrentUri();
			boolean cachable = false;
			AudioItem currentItem = m_playlist.getItem(m_currentTrack);
			if (currentItem != null && currentItem.isRemote() && !audioCacheService.isLoaded(audioUri)) {
				cachable = true;
			}

			if (downloadItem != null) {
				boolean visible = downloadItem.isVisible();
				boolean showDownload = false;
				if (cachable && isDownloadable(audioUri)) {
					showDownload = true;
				}
				if (visible != showDownload) {
					downloadItem.setVisible(showDownload);
					changed = true;
				}
			}	
			
			if (cancelDownloadItem != null) {
				boolean visible = cancelDownloadItem.isVisible();
				boolean showCancelDownload = false;
				// Here cancel shows only in the DOWNLOADING state.
				if (cachable && audioCacheService.loadItem(audioUri) == CacheState.DOWNLOADING) {
					showCancelDownload = true;
				}
				if (visible != showCancelDownload) {
					cancelDownloadItem.setVisible(showCancelDownload);
					changed = true;
				}
			}	
			
			if (deleteItem != null) {
				boolean visible = deleteItem.isVisible();
				boolean showDelete = false;
				if (audioCacheService.isLoaded(audioUri)) {
					showDelete = true;
				}
				if (visible != showDelete) {
					deleteItem.setVisible(showDelete);
					changed = true;
				}
			}
		} else {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				changed = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				changed = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				changed = true;
			}
		}
		
		// A single invalidation covers any number of changed items.
		if (changed) {
			invalidateOptionsMenu();
		}
	}	
}
