/*
 * Displays one track from the shared playlist and drives its playback and download. onStart
 * fetches the playlist from Podcast12531_PlaylistManager, loads the shown track, binds the audio
 * and audio cache services and registers three broadcast receivers. onStop saves the cache file,
 * unbinds, unregisters and drops the service references, so most methods check for null services.
 * loadTrack and the receivers fill the title, date, status, seek bar and menus. playMode and the
 * context and options menus send play, pause, stop, download and delete requests, calling a bound
 * service directly or starting it with an intent.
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

/**
 * Shows a single podcast episode and controls its playback and download.
 */
public class Podcast12531_Episode extends SherlockActivity {

	/**
	 * Context menu item id for "Download and Play".
	 */
	private final static int DOWNLOAD_AND_PLAY_MENU = 11;
	
	/**
	 * The ids 12 to 15 follow the same scheme as 11: onCreateContextMenu adds them through
	 * addMenuItem, and onContextItemSelected switches on them.
	 */
	private final static int DOWNLOAD_ONLY_MENU = 12;
	
	private final static int CANCEL_DOWNLOAD_MENU = 13;
	
	private final static int STREAM_MENU = 14;

	private final static int PLAY_MENU = 15;

	/**
	 * Context menu item id for "Pause".
	 */
	private final static int PAUSE_MENU = 16;

	/**
	 * Context menu item id for "Stop".
	 */
	private final static int STOP_MENU = 17;

	/**
	 * Context menu item id for "Rewind".
	 */
	private final static int REWIND_MENU = 18;

	/**
	 * Context menu item id for "Delete".
	 */
	private final static int DELETE_FILE_MENU = 19;
	
	
	/**
	 * Whether downloads are offered.
	 */
	private static boolean downloadEnabled = true;
	
	/**
	 * Shared by all instances; onCreate asks it with "list" whether the action bar shows
	 * home-as-up.
	 */
	private static HomeAsUpHelper homeAsUpHelper = new HomeAsUpHelper();
	/**
	 * The audio cache service.
	 */
	AudioCacheService cacheService;
	
	/**
	 * The audio service.
	 */
	AudioService audioService;
	
	/**
	 * Flag indicating the audio service has been bound to.
	 */
	boolean audioBound;
	
	/**
	 * Flag indicating the audio service binding is pending.
	 */
	private boolean audioBindingPending;
	
	/**
	 * Flag indicating the cache service has been bound to.
	 */
	boolean cacheBound;
	
	/**
	 * Flag indicating the cache service binding is pending.
	 */
	private boolean cacheBindingPending;
	
	boolean pendingFlag;
	
	/**
	 * The current seekbar.
	 */
	SeekBar seekBar;
	
	/**
	 * The download progress bar.
	 */
	ProgressBar downloadProgress;
	
	/**
	 * The podcast id.
	 */
	int podcastId = -1;
	
	/**
	 * The index of the track to play.
	 */
	int trackIndex = -1;
	
	/**
	 * Whether the share action is shown.
	 */
	private boolean shareEnabled = false;
	
	/**
	 * Starts as STREAM and is replaced in onStart by the stored preference. PLAY_MENU passes it to
	 * playMode, where it decides whether an uncached remote track streams or downloads.
	 */
	PlayMode playerMode = PlayMode.STREAM;
	
	/*
	 * MENU ITEMS
	 */
	
	/**
	 * Menu item to return to the currently playing track.
	 */
	private MenuItem gotoCurrentTrackItem;
	
	/**
	 * Menu item to download the current track.
	 */
	private MenuItem downloadMenuItem;
	
	/**
	 * Menu item to cancel the pending download.
	 */
	private MenuItem cancelDownloadMenuItem;
	
	/**
	 * Menu item to delete the downloaded file.
	 */
	private MenuItem deleteMenuItem;
	
	/*
	 * DATA MEMBERS
	 */
	
	/**
	 * The playlist.
	 */
	Playlist playlist;
	
	/**
	 * Created with the activity, so runnables posted to it, such as the cache receiver's delayed
	 * one, run on the thread that created the activity.
	 */
	final Handler handler = new Handler();
	
	/*
	 * WIDGETS
	 */
	
	/**
	 * The status text.
	 */
	private TextView statusView;
	
	/**
	 * The background image.
	 */
	private ImageView backgroundImage;
	
	/**
	 * The text view for current position.
	 */
	TextView timeCurrentView;
	
	/**
	 * The text view for total time.
	 */
	private TextView timeTotalView;
	
	/**
	 * Button for playing the audio.
	 */
	private ImageButton playButton;
	
	/**
	 * Button for pausing the audio.
	 */
	private ImageButton pauseButton;
	
	/**
	 * Container of the play and pause buttons. updatePlayPauseButtons swaps its click listener
	 * between the play and pause listeners, and onCreate registers it for the context menu.
	 */
	private View buttonsView;
	
	/*
	 * LISTENERS
	 */
	
	/**
	 * Click listener attached to the play button.
	 */
	private EpisodeRetryClickListener playClickListener = new EpisodeRetryClickListener( this, (byte) 0 );
	
	/**
	 * Click listener attached to the pause button.
	 */
	private EpisodePlayClickListener8 pauseClickListener = new EpisodePlayClickListener8( this, (byte) 0 );
	
	/**
	 * Connection to the audio service.
	 */
	private ServiceConnection audioServiceConnection = new EpisodeServiceConnection10( this );
	
	/**
	 * Connection to the audio cache service.
	 */
	private ServiceConnection cacheServiceConnection = new EpisodeCacheConnection9( this );
	
	/**
	 * Repeating task that blinks the current time while paused.
	 */
	private RepeatingTask seekTimer = new RepeatingTask( new EpisodeBlinkRunnable3( this ) );
	
	/**
	 * The three receivers are null until onStart registers them and are set back to null in
	 * onStop, which is how onStart knows to register them again.
	 */
	private Podcast12531_Episode$AudioServiceReceiver audioServiceReceiver;
	
	private Podcast12531_Episode$FileDownloaderReceiver fileDownloaderReceiver;
	
	private Podcast12531_Episode$AudioCacheServiceReceiver cacheReceiver;
	
	/**
	 * startProgressUpdates posts this on the seek bar one second ahead while playing; onDestroy
	 * removes any pending post.
	 */
	Runnable progressRunnable = new EpisodeProgressRunnable4( this );
	
	/**
	 * The current seek bar if one exists.
	 * 
	 * @return
	 */
	final SeekBar getSeekBar() {
		// The view is looked up lazily. onStop nulls seekBar, so the next call finds the view
		// again.
		if ( this.seekBar == null ) {
			this.seekBar = (SeekBar) findViewById( R.id.seekbar );
		}
		return this.seekBar;
	}
	
	/**
	 * Determine's a file's status given the cache state. If the file has no 
	 * entry in the cache, the default status is returned.
	 * 
	 * @param filename			the filename (or URI)
	 * @param defaultStatus		the default status when none can be determined
	 * @return					the file's status
	 */
	final CacheState resolveStatus( final String filename, final CacheState defaultStatus ) {
		// Without a bound cache service the file counts as NONE. For example, with no service or
		// no entry, defaultStatus is returned; if the cache says DOWNLOADED, DOWNLOADED is
		// returned.
		final CacheState status = ( this.cacheService != null ) ? this.cacheService.loadItem( filename ) : CacheState.NONE;
		if ( status == CacheState.NONE ) {
			return defaultStatus;
		} else {
			return status;
		} 
	}
	
	/**
	 * Load the indicated track's info from the playlist and then update the UI to reflect its changes.
	 * @param index		the track index
	 */
	private void loadTrack( final int index ) {
		// Nothing changes when there is no playlist or getItem finds no item, and trackIndex keeps
		// its old value.
		if ( this.playlist != null ) {
			final AudioItem audioItem = this.playlist.getItem( index );
			
			if ( audioItem != null ) {
				// trackIndex is set first, because getCurrentUri, the menu updates and the service
				// checks below all read it.
				this.trackIndex = index;
				
				final String title = audioItem.getTitle();
				final String description = audioItem.getDescription();

				String readableDate = "";
				// An empty date hides the date line. A parseable date becomes an abbreviated time
				// relative to now, at minute resolution. An unparseable date is shown as the raw
				// string.
				if ( audioItem.getDate() != null && audioItem.getDate().length() > 0 ) {
					final Date trackDate = DateParser.parse( audioItem.getDate() );
					final Date today = new Date();
					if ( trackDate != null ) {
						readableDate = DateUtils.getRelativeTimeSpanString( trackDate.getTime(), today.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH ).toString();
					} else {
						readableDate = audioItem.getDate();
					}
				}
				
				final TextView titleTextView = (TextView) findViewById( R.id.title_text );
				if ( titleTextView != null ) {
					titleTextView.setText( title );
				}
				
				final TextView trackTextView = (TextView) findViewById( R.id.track_text );
				if ( this.trackIndex != -1 && this.playlist != null ) {
					// The position is one-based: index 2 in a playlist of 5 passes 3 and 5 to
					// x_of_y.
					final String playlistDepictionText = getString( R.string.x_of_y, this.trackIndex + 1, this.playlist.size() );
					if ( trackTextView != null ) {
						trackTextView.setText( playlistDepictionText );
						trackTextView.setVisibility( View.VISIBLE );
					}
				} else if ( trackTextView != null ) {
					trackTextView.setVisibility( View.GONE );
				}
			
				final TextView dateTextView = (TextView) findViewById( R.id.date_text );
				if ( readableDate != null && readableDate.length() > 0 ) {
					if ( dateTextView != null ) {
						dateTextView.setText( readableDate );
						dateTextView.setVisibility( View.VISIBLE );
					}
				} else if ( dateTextView != null ) {
					dateTextView.setVisibility( View.GONE );
				}
				
				final TextView descriptionTextView = (TextView) findViewById( R.id.description_text );
				if ( descriptionTextView != null ) {
					if ( description != null ) {
						descriptionTextView.setText( description );
					} else {
						descriptionTextView.setText( getString( R.string.no_description ) );
					}
				}

				final TextView artistHeadingTextView = (TextView) findViewById( R.id.artist_heading );
				final View artistLineView = findViewById( R.id.artist_line );
				final TextView artistTextView = (TextView) findViewById( R.id.artist_text );
				final String artistText = "";
				if ( artistText.length() > 0 ) {
					if ( artistHeadingTextView != null ) {
						artistHeadingTextView.setVisibility( View.VISIBLE );
					}
					if ( artistLineView != null ) {
						artistLineView.setVisibility( View.VISIBLE );
					}
					if ( artistTextView != null ) {
						artistTextView.setText( artistText );
						artistTextView.setVisibility( View.VISIBLE );
					}
				} else { 
					if ( artistHeadingTextView != null ) {
						artistHeadingTextView.setVisibility( View.GONE );
					}
					if ( artistLineView != null ) {
						artistLineView.setVisibility( View.GONE );
					}
					if ( artistTextView != null ) {
						artistTextView.setVisibility( View.GONE );
					}
				}
				
				final String filename = audioItem.getUri();
				
				// The status and the saved seek position come from the cache. The track's duration
				// below sets the seek bar maximum before the saved position is applied.
				updateFileStatus( filename );
				
				// Update the total time to match the track's configured duration.
				if ( audioItem.getDuration() > 0 ) {
					setTotalTimeText( TimeFormatter.formatSeconds( audioItem.getDuration() ) );
					if ( getSeekBar() != null ) {
						// The duration goes to formatSeconds and is multiplied by 1000 for the
						// max, the same scale as positions shown with formatMillis. A 90-second
						// track gives a max of 90000.
						this.seekBar.setMax( audioItem.getDuration() * 1000 );	
					}
				}
				// This runs after the max is set because a ProgressBar clamps progress to its max.
				// A saved 45000 against an older max of 30000 would show as 30000.
				syncSeekPosition( filename );
				
				updateMenuVisibility();	
				updateDownloadMenu();
				
				// This is the same per-state handling as applyPlaybackState, driven by what the
				// bound service reports. Without a service the buttons and timer are left as they
				// were.
				if ( this.audioService != null ) {
					// Show the play or the pause button.
					boolean isPlaying = this.audioService.isPlaying(); 
					updatePlayPauseButtons( isPlaying );
					
					// Clear or start the progress timer.
					PlaybackState playerState = this.audioService.getState();
					if ( playerState == PlaybackState.Playing ) {
						startProgressUpdates();
						showProgressTimer();
						this.updateStatus( resolveStatus( getCurrentUri(), CacheState.PLAYING ) );
					} else if ( playerState == PlaybackState.Paused ) {
						stopProgressTimer();
						this.updateStatus( CacheState.PAUSED );
					} else if ( playerState == PlaybackState.Stopped ) {
						resetProgress();
						showProgressTimer();
						updateStatus( resolveStatus( getCurrentUri(), CacheState.STOPPED ) );
					} else if ( playerState == PlaybackState.Preparing ) {
						showProgressTimer();
						
						// Buffering is shown only for a remote item that the cache has not loaded,
						// or when there is no cache service; local and cached items keep their
						// status.
						boolean buffering = false;
						if ( this.playlist != null ) {
							AudioItem pendingItem = this.playlist.getItem( this.trackIndex );
							if ( pendingItem != null && pendingItem.isRemote() ) {
								if ( this.cacheService == null || !this.cacheService.isLoaded( pendingItem.getUri() ) ) {
									buffering = true;
								}
							}
						}
						if ( buffering ) {
							setStatusText( getString( R.string.buffering ) );
						}
					}
				}
			}
		}
	}
	
	/**
	 * Starts an Intent for the audio service. If the service is not bound, it 
	 * is also bound to. If it is bound to, start updating the time.
	 * 
	 * @param intent	the service intent
	 */
	private void startAudioIntent( final Intent intent ) {
		// startService comes before bindService, so the service keeps running after onStop
		// unbinds. The pending flag stops onStart from issuing a second bind while this one is
		// outstanding. When already bound, progress updates start at once.
		startService( intent );
		if ( !audioBound ) {
			audioBindingPending = true;
			bindService( intent, audioServiceConnection, Context.BIND_AUTO_CREATE );
		} else {
			startProgressUpdates();
		}
	}
	
	/**
	 * Add an item to the context menu if it is not present.
	 * 
	 * @param menu	the menu
	 * @param id	the menu item id
	 * @param title	the menu item title text
	 */
	private static void addMenuItem( final ContextMenu menu, final int id, final int title ) {
		// The findItem check means a second request for the same id in one build adds nothing.
		if ( menu.findItem( id ) == null ) {
			menu.add( Menu.NONE, id, Menu.NONE, title );
		}
	}
	
	/**
	 * Load the given track on behalf of the receivers.
	 */
	static void showTrack( final Podcast12531_Episode episode, final int index ) {
		// Static forwarders like this let the receiver classes, which are separate classes in the
		// package, reach private members of the activity.
		episode.loadTrack( index );
	}
	
	/**
	 * Show the download progress; the bar is hidden once the download is complete.
	 */
	static void updateDownloadProgress( final Podcast12531_Episode episode, final int progress, final int max ) {
		if ( episode.downloadProgress == null ) {
			episode.downloadProgress = (ProgressBar) episode.findViewById( R.id.download_progress );
		}
		if ( episode.downloadProgress != null ) {
			episode.downloadProgress.setMax( max );
			episode.downloadProgress.setProgress( progress );
			// The bar hides itself when progress reaches max: 40 of 100 is VISIBLE, while 100 of
			// 100 is GONE.
			episode.downloadProgress.setVisibility( progress < max ? View.VISIBLE : View.GONE );
		}
	}
	
	static void startAudio( final Podcast12531_Episode episode, final Intent intent ) {
		episode.startAudioIntent( intent );
	}
	
	/**
	 * Update the buttons, timer and status text for a new playback state.
	 */
	static void applyPlaybackState( final Podcast12531_Episode episode, final PlaybackState playbackState ) {
		// The pause button is shown only for Playing; every other state shows play.
		episode.updatePlayPauseButtons( playbackState == PlaybackState.Playing );
		if ( playbackState == PlaybackState.Playing ) {
			episode.startProgressUpdates();
			episode.showProgressTimer();
			episode.updateStatus( episode.resolveStatus( episode.getCurrentUri(), CacheState.PLAYING ) );
		} else if ( playbackState == PlaybackState.Paused ) {
			// Paused starts the seekTimer task, which blinks the current time.
			episode.stopProgressTimer();
			episode.updateStatus( CacheState.PAUSED );
		} else if ( playbackState == PlaybackState.Stopped ) {
			episode.resetProgress();
			episode.showProgressTimer();
			// Stopped resets to 0 and resolves the status. A file the cache marks DOWNLOADED keeps
			// showing that label; otherwise STOPPED is chosen and updateStatus clears the text.
			episode.updateStatus( episode.resolveStatus( episode.getCurrentUri(), CacheState.STOPPED ) );
		} else if ( playbackState == PlaybackState.Preparing ) {
			episode.showProgressTimer();
			if ( episode.playlist != null ) {
				AudioItem pendingItem = episode.playlist.getItem( episode.trackIndex );
				if ( pendingItem != null && pendingItem.isRemote() 
						&& ( episode.cacheService == null || !episode.cacheService.isLoaded( pendingItem.getUri() ) ) ) {
					// Buffering is shown only when the pending item is remote and not yet in the
					// cache.
					episode.setStatusText( episode.getString( R.string.buffering ) );
				}
			}
		}
	}
	
	static void showStatus( final Podcast12531_Episode episode, final CacheState cacheState ) {
		episode.updateStatus( cacheState );
	}
	
	static void startPlayback( final Podcast12531_Episode episode, final PlayMode mode ) {
		episode.playMode( mode );
	}
	
	/**
	 * Store the given state for a file in the cache, with the current play position if known.
	 */
	static void storeCacheState( final Podcast12531_Episode episode, final String uri, final CacheState cacheState ) {
		// A URI, a cache service and a playlist are all required; otherwise nothing is stored.
		if ( uri != null && episode.cacheService != null && episode.playlist != null ) {
			int playPosition;
			if ( episode.audioService != null ) {
				playPosition = episode.audioService.getPosition();
			} else {
				playPosition = -1;
			}
			// -1 means no position is known, either because no audio service is bound or because
			// the service itself reports -1. In that case setItem stores only the state.
			if ( playPosition != -1 ) {
				episode.cacheService.putItem( uri, playPosition, cacheState );
			} else {
				episode.cacheService.setItem( uri, cacheState );
			}
		}
	}
	
	/**
	 * Update the status text for the given cache state. Stopped and ready 
	 * states clear the status text.
	 * 
	 * @param cacheState	the cache state
	 */
	private void updateStatus( final CacheState cacheState ) {
		if ( statusView == null ) {
			statusView = (TextView) findViewById( R.id.status_text );
		}
		if ( statusView != null ) {
			// For example, PLAYING shows its label, while STOPPED and READY both show empty text.
			if ( cacheState != CacheState.STOPPED && cacheState != CacheState.READY ) {
				statusView.setText( cacheState.getLabel( this ) );
			} else {
				statusView.setText( "" );
			}
		}
	}
	
	/**
	 * Play the track.
	 * 
	 * @param mode	whether to stream or download an uncached track
	 */
	private void playMode( final PlayMode mode ) {
		// Nothing happens without a playlist or with an invalid trackIndex.
		if ( this.playlist != null && this.playlist.isValidIndex( this.trackIndex ) ) {
			if ( this.audioService != null ) {
				// The service gets this playlist before any PLAY intent, because the intent
				// carries only TRACK_INDEX, an index into that playlist.
				this.audioService.setPlaylist( this.playlist );
				this.audioService.refresh();
				this.audioService.setActive( true );
			}
			
			final AudioItem audioItem = this.playlist.getItem( this.trackIndex );
			if ( audioItem != null ) {
				// Local and asset items play directly from the seek bar position, and that
				// position is also saved in the cache for the file.
				if ( audioItem.isLocal() || audioItem.isAsset() ) {
					final Intent playIntent = new Intent( "com.stream.alquran.audio.action.PLAY", null, getApplicationContext(), AudioService.class );
					playIntent.putExtra( "com.stream.alquran.extra.TRACK_INDEX", this.trackIndex );
					playIntent.putExtra( "com.stream.alquran.extra.PLAYER_TYPE", 2 );
					int seekTo = getSeekPosition();
					// Send the seek position to the service.
					playIntent.putExtra( "com.stream.alquran.extra.SEEK_TO", seekTo );
					if ( this.cacheService != null ) {
						this.cacheService.putInt( audioItem.getUri(), seekTo );
					}
					this.updateStatus( CacheState.PLAYING );
					startAudioIntent( playIntent );
					
				} else if ( !audioItem.isStream() && audioItem.isRemote() ) {
					if ( this.cacheService != null ) {
						if ( this.cacheService.isLoaded( audioItem.getUri() ) ) {
							// Play the cached file.
							final Intent playIntent = new Intent( "com.stream.alquran.audio.action.PLAY", null, getApplicationContext(), AudioService.class );
							playIntent.putExtra( "com.stream.alquran.extra.TRACK_INDEX", this.trackIndex );
							playIntent.putExtra( "com.stream.alquran.extra.PLAYER_TYPE", 2 );
							final int seekTo = getSeekPosition();
							// Send the seek position to the service.
							playIntent.putExtra( "com.stream.alquran.extra.SEEK_TO", seekTo );
							this.cacheService.putInt( audioItem.getUri(), seekTo );
							// Here STREAMING is shown only when the service is already streaming
							// this same file; otherwise PLAYING is shown.
							if ( this.audioService != null 
									&& isCurrentFile( this.audioService.getCurrentItem().getUri() ) 
									&& this.audioService.isStreaming() ) {
								this.updateStatus( CacheState.STREAMING );
							} else {
								this.updateStatus( CacheState.PLAYING );
							}
							startAudioIntent( playIntent );
						} else {
							// Stream or download.
							if ( mode == PlayMode.STREAM ) {
								// Stream.
								final Intent playIntent = new Intent( "com.stream.alquran.audio.action.PLAY", null, getApplicationContext(), AudioService.class );
								playIntent.putExtra( "com.stream.alquran.extra.TRACK_INDEX", this.trackIndex );
								playIntent.putExtra( "com.stream.alquran.extra.PLAYER_TYPE", 2 );
								final int seekTo = getSeekPosition();
								// Send the seek position to the service.
								playIntent.putExtra( "com.stream.alquran.extra.SEEK_TO", seekTo );
								this.cacheService.putInt( audioItem.getUri(), seekTo );
								// Streaming shows PLAYING when the service is already playing a
								// local copy of this file, and STREAMING otherwise.
								if ( this.audioService != null 
										&& isCurrentFile( this.audioService.getCurrentItem().getUri() ) 
										&& this.audioService.isPlayingLocalFile() ) {
									this.updateStatus( CacheState.PLAYING );
								} else {
									this.updateStatus( CacheState.STREAMING );
								}
								startAudioIntent( playIntent );
							} else if ( canDownload( audioItem.getUri() ) ) {
								final String uri = audioItem.getUri();
								if ( uri != null && uri.length() > 0 ) {
									if ( StorageChecker.isExternalStorageAvailable() ) {
										// The current seek bar position is stored for the file
										// before the download is queued.
										this.cacheService.putInt( audioItem.getUri(), getSeekPosition() );
										// The third argument is true here, as in
										// DOWNLOAD_AND_PLAY_MENU, whose intent path sends AUTOPLAY
										// true. A false return means the download did not start,
										// and a toast says so.
										if ( !this.cacheService.download( uri, false, true ) ) {
											Toast.makeText( this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG ).show();
										}
									} else {
										Toast.makeText( this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG ).show();
									}
								}
							}
						}
					} else {
						Toast.makeText( this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG ).show();
					}
				}
			}
		}
	}
	
	/**
	 * Update play/pause button displays.
	 * 
	 * @param playing	whether the player is playing or not
	 */
	private void updatePlayPauseButtons( final boolean playing ) {
		if ( this.playButton == null ) {
			this.playButton = (ImageButton) findViewById( R.id.play );
		}
		if ( this.pauseButton == null ) {
			this.pauseButton = (ImageButton) findViewById( R.id.pause );
		}
		if ( this.buttonsView == null ) {
			this.buttonsView = findViewById( R.id.buttons );
		}
		if ( this.buttonsView != null ) {
			// Clicking the container pauses while playing and plays otherwise. Both listeners are
			// created once as fields and reused.
			this.buttonsView.setOnClickListener( playing ? this.pauseClickListener : this.playClickListener );
		}
		if ( this.playButton != null ) {
			this.playButton.setVisibility( playing ? View.GONE : View.VISIBLE );
		}
		if ( this.pauseButton != null ) {
			this.pauseButton.setVisibility( playing ? View.VISIBLE : View.GONE );
		}
	}
	
	/**
	 * Determine whether a file can be downloaded.
	 * 
	 * @param filename	The name of the file
	 * @return True if the file can be downloaded
	 */
	private boolean canDownload( final String filename ) {
		// This returns false without a cache service, so download items stay hidden until the
		// service is bound. For example, NONE or PAUSED allows a download, while DOWNLOADED does
		// not.
		boolean canDownload = false;
		
		if ( this.cacheService != null ) {
			final CacheState downloadStatus = this.cacheService.loadItem( filename );
			canDownload = ( downloadStatus != CacheState.QUEUED 
					&& downloadStatus != CacheState.DOWNLOADING 
					&& downloadStatus != CacheState.DOWNLOADED 
					&& downloadStatus != CacheState.PLAYING ); 
		}

		return canDownload;
	}
	
	/**
	 * Determine whether the audio service is using this activity's playlist.
	 * 
	 * @return True if the audio service plays from the same playlist.
	 */
	private boolean isCurrentPlaying() {
		// Only the playlists are compared; the service may be on any track of this playlist.
		return ( this.audioService != null 
			&& this.playlist != null 
			&& this.playlist.isSamePlaylist( this.audioService.getPlaylist() ) );
	}

	/**
	 * True for QUEUED or DOWNLOADING. This decides whether the cancel items are offered.
	 */
	private boolean isQueued( final String filename ) {
		boolean queued = false;
		
		if ( this.cacheService != null ) {
			final CacheState downloadStatus = this.cacheService.loadItem( filename ); 
			queued = ( downloadStatus == CacheState.QUEUED 
					|| downloadStatus == CacheState.DOWNLOADING );
		}

		return queued;
	}
	
	static void hideDownloadProgress( final Podcast12531_Episode episode ) {
		// Uses the same lazy lookup as updateDownloadProgress.
		if ( episode.downloadProgress == null ) {
			episode.downloadProgress = (ProgressBar) episode.findViewById( R.id.download_progress );
		}
		if ( episode.downloadProgress != null ) {
			episode.downloadProgress.setVisibility( View.GONE );
		}
	}
	
	/**
	 * Determine whether the audio service is on this playlist and this track.
	 */
	private boolean isCurrentTrack() {
		// Adds a track index check to isCurrentPlaying. It is false whenever audioService is null,
		// and the context menu code relies on that.
		return 	( this.audioService != null 
			&& this.playlist != null 
			&& this.playlist.isSamePlaylist( this.audioService.getPlaylist() )
			&& this.audioService.getTrackIndex() == this.trackIndex );
	}

	/**
	 * Determine whether the given file is the URI of the track shown.
	 * 
	 * @return True if the file is the current track's URI.
	 */
	final boolean isCurrentFile( final String filename ) {
		// A null or empty name never matches, even though getCurrentUri() can return an empty
		// string.
		return filename != null && filename.length() > 0 && filename.equals( getCurrentUri() );
	}
	
	/**
	 * Pause the playback for this track.
	 */
	final void pausePlayback() {
		// This is the same test as isCurrentTrack. PAUSED is written to the cache before the PAUSE
		// intent is sent.
		if ( this.audioService != null 
				&& this.playlist != null 
				&& ( this.playlist.isSamePlaylist( this.audioService.getPlaylist() ) 
					&& this.audioService.getTrackIndex() == this.trackIndex ) ) {
			if ( this.cacheService != null ) {
				this.cacheService.setItem( this.getCurrentUri(), CacheState.PAUSED );
			}
			Intent stopIntent = new Intent( "com.stream.alquran.audio.action.PAUSE", null, getApplicationContext(), AudioService.class );
			startService( stopIntent );
		}
	}
	
	final void setStatusText( final String text ) {
		if ( statusView == null ) {
			statusView = (TextView) findViewById( R.id.status_text );
		}
		if ( statusView != null ) {
			statusView.setText( text );
		}
	}
	
	private int getSeekPosition() {
		// The seek bar's progress is the resume point handed to the service, or 0 when there is no
		// seek bar.
		return getSeekBar() != null ? this.seekBar.getProgress() : 0;
	}

	/**
	 * Update the file status given its name.
	 * 
	 * @param filename	The name of the file
	 */
	final void updateFileStatus( final String filename ) {
		// Without a cache service this does nothing and the old status text stays.
		if ( cacheService != null ) {
			updateStatus( cacheService.loadItem( filename ) );
		}
	}
	
	/**
	 * Get the URI for the current file.
	 * 
	 * @return	The URI for this track on its current playlist
	 */
	final String getCurrentUri() {
		// Returns an empty string without a playlist or item, so no broadcast URI matches it.
		AudioItem item = ( this.playlist != null ) ? this.playlist.getItem( this.trackIndex ) : null;
		return ( item != null ) ? item.getUri() : "";
	}
	
	final void syncSeekPosition( final String filename ) {
		if ( this.cacheService != null ) {
			// For example, a saved 45000 moves the seek bar and time text there. A 0 or missing
			// position while the service is on another track resets to 0 and "0:00". A 0 while the
			// service is on this track leaves the service-driven display alone.
			final int seekPosition = this.cacheService.getInt( filename );
			// A saved position of 0 or none resets the seek bar and time text, unless the service
			// is on this track.
			if ( seekPosition > 0 ) {
				if ( this.getSeekBar() != null ) {
					this.seekBar.setProgress( seekPosition );
					this.setCurrentTimeText( TimeFormatter.formatMillis( seekPosition ) );
				}
			} else if ( !isCurrentTrack() ) {
				resetProgress();
			}
		}
	}
	
	/**
	 * Update the visibility of the "Goto Current Track" menu option. This 
	 * option is only shown when the audio service plays this playlist but 
	 * another track than the one shown.
	 */
	final void updateMenuVisibility() {
		if ( this.gotoCurrentTrackItem != null ) {
			boolean oldVisibleValue = this.gotoCurrentTrackItem.isVisible();
			// For example, with the service on this playlist at index 4 and track 2 shown, the
			// option is visible. With track 4 shown, no service, or trackIndex -1, it is hidden.
			boolean newVisibleValue = ( this.audioService != null 
				&& this.trackIndex != -1 
				&& isCurrentPlaying() 
				&& !( this.playlist != null 
					&& this.playlist.getCurrentIndex() == this.trackIndex ) );
			
			if ( oldVisibleValue != newVisibleValue ) {
				this.gotoCurrentTrackItem.setVisible( newVisibleValue );
				
				// The menu is invalidated only when visibility actually changed, so repeated calls
				// from the receivers do not rebuild it each time.
				invalidateOptionsMenu();
			}
		}
	}
	
	/**
	 * Update the total time text.
	 * 
	 * @param totalTimeText
	 *            The text to display as the total time.
	 */
	private void setTotalTimeText( final String totalTimeText ) {
		if ( this.timeTotalView == null ) {
			this.timeTotalView = (TextView) findViewById( R.id.time_total );
		}
		if ( this.timeTotalView != null ) {
			this.timeTotalView.setText( totalTimeText );
		}
	}

	/**
	 * Update the download menu item.
	 */
	final void updateDownloadMenu() {
		boolean menuChanged = false;
		
		if ( this.cacheService != null && this.playlist != null ) {
			final String uri = getCurrentUri();
			AudioItem audioItem = this.playlist.getItem( this.trackIndex );
			// Download and cancel apply only to remote items that the cache has not loaded.
			boolean showDownloadMenuItem = ( audioItem != null && audioItem.isRemote() 
				&& !( this.cacheService.isLoaded( uri ) ) );
			
			if ( this.downloadMenuItem != null ) {
				boolean oldVisibleValue = this.downloadMenuItem.isVisible();
				boolean newVisibleValue = ( showDownloadMenuItem && canDownload( uri ) );
				if ( oldVisibleValue != newVisibleValue ) {
					this.downloadMenuItem.setVisible( newVisibleValue );
					menuChanged = true;
				}
			}
			if ( this.cancelDownloadMenuItem != null ) {
				boolean oldVisibleValue = this.cancelDownloadMenuItem.isVisible();
				// In this method the cancel item needs the cache status to be exactly DOWNLOADING.
				boolean newVisibleValue = ( showDownloadMenuItem 
					&& ( ( this.cacheService != null ) 
					&& this.cacheService.loadItem( uri ) == CacheState.DOWNLOADING ) );
				if ( oldVisibleValue != newVisibleValue ) {
					this.cancelDownloadMenuItem.setVisible( newVisibleValue );
					menuChanged = true;
				}
			}
			if ( this.deleteMenuItem != null ) {
				boolean oldVisibleValue = this.deleteMenuItem.isVisible();
				// Delete follows isLoaded alone, whether or not the item is remote.
				boolean newVisibleValue = this.cacheService.isLoaded( getCurrentUri() );
				if ( oldVisibleValue != newVisibleValue ) {
					this.deleteMenuItem.setVisible( newVisibleValue );
					menuChanged = true;
				}
			}
		} else {
			// Without a cache service or playlist, all three items are hidden, and a change is
			// recorded only for items that were visible.
			if ( this.downloadMenuItem != null && this.downloadMenuItem.isVisible() ) {
				this.downloadMenuItem.setVisible( false );
				menuChanged = true;
			}
			if ( this.cancelDownloadMenuItem != null && this.cancelDownloadMenuItem.isVisible() ) {
				this.cancelDownloadMenuItem.setVisible( false );
				menuChanged = true;
			}
			if ( this.deleteMenuItem != null && this.deleteMenuItem.isVisible() ) {
				this.deleteMenuItem.setVisible( false );
				menuChanged = true;
			}
		}
		
		// Force the options menu to refresh.
		if ( menuChanged ) {
			// There is one invalidate per call, however many items changed.
			this.invalidateOptionsMenu();
		}
	}
	
	/**
	 * Updates the current position with the given text.
	 * 
	 * @param currentPositionText		The text to display as the current position.
	 */
	final void setCurrentTimeText( final String currentPositionText ) {
		if ( this.timeCurrentView == null ) {
			this.timeCurrentView = (TextView) findViewById( R.id.time_current );
		}
		if ( this.timeCurrentView != null ) {
			this.timeCurrentView.setText( currentPositionText );
		}
	}
	
	/**
	 * Reset the player's elapsed progress.
	 */
	final void resetProgress() {
		if ( this.seekBar == null ) {
			this.seekBar = (SeekBar) findViewById( R.id.seekbar );
		}
		if ( this.seekBar != null ) {
			this.seekBar.setProgress( 0 );
		}
		setCurrentTimeText( "0:00" );
	}
	
	/**
	 * Start monitoring the progress of the track.
	 */
	final void startProgressUpdates() {
		// The seek bar is looked up again on every call.
		this.seekBar = (SeekBar) findViewById( R.id.seekbar );
		// This needs a bound audio service. While audioService is null, as after onStop, the
		// method does nothing.
		if ( this.seekBar != null && this.audioService != null ) {
			boolean isTrackPlaying = ( this.playlist != null 
				&& this.playlist.isSamePlaylist( this.audioService.getPlaylist() ) 
				&& this.audioService.getTrackIndex() == this.trackIndex ) ? true : false;
			
			// Update the state of the seekbar to match the audio service.
			if ( this.audioService.isPrepared() && isTrackPlaying ) {
				this.seekBar.setMax( this.audioService.getDuration() );
				int progress = this.audioService.getPosition();
				if ( progress > 0 ) {
					this.seekBar.setProgress( progress );
					setCurrentTimeText( TimeFormatter.formatMillis( progress ) );
				} else {
					this.seekBar.setProgress( 0 );
					setCurrentTimeText( "0:00" );
				}
				progress = this.audioService.getDuration();
				if ( progress > 0 ) {
					setTotalTimeText( TimeFormatter.formatMillis( progress ) );
				} else {
					setTotalTimeText( "0:00" );
				}
				// Refresh the position again in a second while playing.
				if ( this.audioService.isPlaying() ) {
					// The repeat is posted only while playing, so a paused or stopped track leaves
					// the seek bar still.
					this.seekBar.postDelayed( this.progressRunnable, 1000L );
				}
			} else {
				AudioItem currentItem = null;
				if ( this.playlist != null ) {
					currentItem = this.playlist.getItem( this.trackIndex );
				}
				if ( cacheService != null && currentItem != null ) {
					int progress = cacheService.getInt( currentItem.getUri() );
					if ( progress > 0 ) {
						this.seekBar.setProgress( progress );
						setCurrentTimeText( TimeFormatter.formatMillis( progress ) );
					} else {
						this.seekBar.setProgress( 0 );
						setCurrentTimeText( "0:00" );
					}
				} else {
					// Without a cache service or item, only the bar goes to 0 and the time text is
					// unchanged.
					this.seekBar.setProgress( 0 );
				}
			}

			// Listen for seek bar changes.
			this.seekBar.setOnSeekBarChangeListener( new EpisodeSeekListener4( this ) );
			// The pause button is shown only when the service is playing this very track.
			updatePlayPauseButtons( this.audioService.isPlaying() && isTrackPlaying );
		}
	}
	
	/**
	 * Start the blink of the current time, shown while paused.
	 */
	final void stopProgressTimer() {
		if ( this.seekTimer != null ) {
			// showProgressTimer stops the same RepeatingTask.
			this.seekTimer.start();
		}		
	}
	
	/**
	 * Stop the blink and show the current time.
	 */
	final void showProgressTimer() {
		// This needs timeCurrentView, which is set by setCurrentTimeText. Until then the timer is
		// not stopped here.
		if ( this.seekTimer != null && this.timeCurrentView != null ) {
			this.seekTimer.stop();
			this.timeCurrentView.setVisibility( View.VISIBLE );
		}
	}
	
	static void showPlayButton( final Podcast12531_Episode episode ) {
		episode.updatePlayPauseButtons( false );
	}

	@Override
	public void onBackPressed() {
		ActivityHooks.onBackPressed( this );
		this.finish();
	}
	
	@Override
	public boolean onContextItemSelected( final android.view.MenuItem item ) {
		// Known ids return true; unknown ids go to the superclass.
		boolean valueToReturn = true; 
	
		switch ( item.getItemId() ) {
			case Podcast12531_Episode.DOWNLOAD_AND_PLAY_MENU:
				// With a bound cache service the download is called directly. Otherwise a DOWNLOAD
				// intent starts the cache service with the URI and AUTOPLAY true, so the finished
				// download can start playback.
				if ( this.cacheService != null ) {
					this.cacheService.download( getCurrentUri(), false, true );
				} else {
					final Intent downloadIntent = new Intent( "com.stream.alquran.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
					downloadIntent.putExtra( "com.stream.alquran.extra.FROM_URI", getCurrentUri() );
					downloadIntent.putExtra( "com.stream.alquran.extra.AUTOPLAY", true );
					startService( downloadIntent );
				}
				break;
				
			case Podcast12531_Episode.DOWNLOAD_ONLY_MENU:
				if ( this.cacheService != null ) {
					this.cacheService.download( getCurrentUri(), false, false );
				} else {
					final Intent downloadIntent = new Intent( "com.stream.alquran.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
					downloadIntent.putExtra( "com.stream.alquran.extra.FROM_URI", getCurrentUri() );
					downloadIntent.putExtra( "com.stream.alquran.extra.AUTOPLAY", false );
					startService( downloadIntent );
				}
				break;
				
			case Podcast12531_Episode.CANCEL_DOWNLOAD_MENU:
				// Cancel needs a bound cache service and has no intent path.
				if ( this.cacheService != null ) {
					this.cacheService.cancelDownload( getCurrentUri() );
				}
				break;
				
			case Podcast12531_Episode.STREAM_MENU:
				valueToReturn = true;
				
				// Stream always forces STREAM, while Play uses playerMode from the preferences.
				playMode( PlayMode.STREAM );
				break;

			case Podcast12531_Episode.PLAY_MENU:
				valueToReturn = true;
				
				playMode( playerMode );
				break;
				
			case Podcast12531_Episode.PAUSE_MENU:
				if ( isCurrentTrack() ) {
					pausePlayback();
				}
				valueToReturn = true;
				break;

			case Podcast12531_Episode.STOP_MENU:
				// Stop needs only the same playlist, so it stops whichever of its tracks the
				// service is playing.
				if ( isCurrentPlaying() ) {
					Intent stopIntent = new Intent( "com.stream.alquran.audio.action.STOP", null, getApplicationContext(), AudioService.class );
					startService( stopIntent );
				}
				valueToReturn = true;
				break;
				
			case Podcast12531_Episode.REWIND_MENU:
				if ( isCurrentPlaying() ) {
					// Rewind seeks the service to 0 and zeroes the saved position of the
					// playlist's current item, which is the service's track and may differ from
					// the shown one. The shown seek bar resets only when it is that track.
					this.audioService.seekTo( 0 );

					if ( this.cacheService != null && this.playlist != null ) {
						AudioItem currentItem = this.playlist.getCurrentItem();
						if ( currentItem != null ) {
							this.cacheService.putInt( currentItem.getUri(), 0 );
						}
					}
					
					if ( this.getSeekBar() != null && isCurrentTrack() ) {
						this.seekBar.setProgress( 0 );
						this.setCurrentTimeText( "0:00" );
					}
				}
				valueToReturn = true;
				break;
				
			case Podcast12531_Episode.DELETE_FILE_MENU:
				if ( this.cacheService != null ) {
					this.cacheService.deleteFile( getCurrentUri() );
				} else {
					// Without a cache service, a DELETE intent starts the service with the URI.
					final Intent deleteIntent = new Intent( "com.stream.alquran.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class );
					deleteIntent.putExtra( "com.stream.alquran.extra.FROM_URI", getCurrentUri() );
					startService( deleteIntent );
				}
				valueToReturn = true;
				break;

			default:
				valueToReturn = super.onContextItemSelected( item );
		}
		
		return valueToReturn;
	}
	
	/**
	 * Called when the activity is starting.
	 * 
	 * @param	savedInstanceState Bundle
	 */
	@Override
	public void onCreate( final Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		setContentView( R.layout.podcast_episode_podcast12531 );

		final TextView statusText = (TextView) findViewById( R.id.status_text );
		if ( statusText != null ) {
			try {
				final String color = "#bebebe";
				statusText.setTextColor( ColorParser.parseColor( color ) );
			} catch ( final IllegalArgumentException iae ) {
				// Keep the default color.
			}
		}
		
		if ( this.playButton == null ) {
			this.playButton = (ImageButton) findViewById( R.id.play );
		}
		if ( this.playButton != null ) {
			// The play and pause buttons get click listeners and open the context menu on
			// long-press, as does their container.
			this.playButton.setOnClickListener( this.playClickListener );
			registerForContextMenu( this.playButton );
		}
		if ( this.pauseButton == null ) {
			this.pauseButton = (ImageButton) findViewById( R.id.pause );
		}
		if ( this.pauseButton != null ) {
			this.pauseButton.setOnClickListener( this.pauseClickListener );
			registerForContextMenu( this.pauseButton );
		}
		if ( this.buttonsView == null ) {
			this.buttonsView = findViewById( R.id.buttons );
		}
		if ( this.buttonsView != null ) {
			this.registerForContextMenu( this.buttonsView );
		}
		
		if ( this.podcastId == -1 ) {
			// The section index is looked up once. A negative index gives the app name as the
			// title.
			this.podcastId = ActionBarHelper.getSectionIndex( this, "com.stream.alquran.Podcast12531" );
		}
		
		final ActionBar actionBar = getSupportActionBar();
		if ( actionBar != null ) {
			ActionBarHelper.setupActionBar( actionBar, true, homeAsUpHelper.shouldUseHomeAsUp( this, "list" ) );
			if ( this.podcastId >= 0 ) {
				ActionBarHelper.setTitle( actionBar, ActionBarHelper.getTitle( this, this.podcastId ) );
			} else {
				ActionBarHelper.setTitle( actionBar, getString( R.string.app_name ) );
			}
		}
		
		// Load the display properties.
		this.backgroundImage = (ImageView) findViewById( R.id.background_image );
		if ( this.backgroundImage != null ) {
			ImageLoader.loadImage( this.backgroundImage, getResources(), R.drawable.podcast12531_background_image );
		}
		View backgroundFrosting = findViewById( R.id.background_frosting );
		if ( backgroundFrosting != null ) {
			backgroundFrosting.setBackgroundColor( 0x7F333333 );
		}
		
		if ( savedInstanceState != null ) {
			this.trackIndex = savedInstanceState.getInt( "Track" );
			// Loading here needs a playlist, and on a new instance the field is still null.
			// onStart, which sees the restored trackIndex, loads the track instead.
			if ( this.playlist != null && this.trackIndex != -1 ) {
				loadTrack( this.trackIndex );
			}
		}
		if ( this.playlist != null && this.trackIndex == -1 ) {
			final Intent intent = this.getIntent();
			if ( intent != null ) {
				final int index = intent.getIntExtra( "TRACK_INDEX", -1 );
				this.playlist = Podcast12531_PlaylistManager.getCurrentPlaylist();
				loadTrack( index );
			}
		}
		ActivityHooks.onCreate( this );
		
		// Volume keys control the music stream.
		this.setVolumeControlStream( AudioManager.STREAM_MUSIC );
	}

	/**
	 * Create the context menu when the user presses long-press on an item.
	 * 
	 * @param menu
	 *            ContextMenu
	 * @param	view View
	 * @param menuInfo
	 *            The Menu info.
	 */
	@Override
	public void onCreateContextMenu( 
			final ContextMenu menu, 
			final View view, 
			final ContextMenu.ContextMenuInfo menuInfo ) {
		super.onCreateContextMenu( menu, view, menuInfo );
		// The menu is rebuilt on every long-press. Items are added only when a cache service is
		// bound and a playlist exists; before that only the header shows.
		if ( menu != null ) {
			menu.setHeaderTitle( R.string.audio_context_menu_title );
			
			if ( this.cacheService != null && this.playlist != null ) {
				AudioItem currentItem = this.playlist.getItem( this.trackIndex );
				// A remote, uncached track gets the download, cancel, stream, pause and stop
				// choices. A cached or local track gets the play, pause and stop choices in the
				// branches below.
				if ( currentItem != null && currentItem.isRemote() && !this.cacheService.isLoaded( getCurrentUri() ) ) {
					if ( Podcast12531_Episode.downloadEnabled && this.canDownload( getCurrentUri() ) ) {
						Podcast12531_Episode.addMenuItem( menu, Podcast12531_Episode.DOWNLOAD_AND_PLAY_MENU, R.string.audio_context_menu_download_and_play );
						Podcast12531_Episode.addMenuItem( menu, Podcast12531_Episode.DOWNLOAD_ONLY_MENU, R.string.audio_context_menu_download );
					}
					if ( isQueued( getCurrentUri() ) ) {
						Podcast12531_Episode.addMenuItem( menu, Podcast12531_Episode.CANCEL_DOWNLOAD_MENU, R.string.audio_context_menu_cancel_download );
					}
					final String uri = getCurrentUri();
					boolean showStreamMenu = false;
					if ( this.cacheService != null ) {
						final CacheState status = this.cacheService.loadItem( uri );
						// Stream is offered unless the file is already streaming, downloading,
						// downloaded, playing or paused; for example, a NONE or QUEUED status
						// offers it.
						showStreamMenu = ( status != CacheState.STREAMING 
							&& status != CacheState.DOWNLOADING 
							&& status != CacheState.DOWNLOADED 
							&& status != CacheState.PLAYING 
							&& status != CacheState.PAUSED );
					}
					if ( showStreamMenu ) {
						Podcast12531_Episode.addMenuItem( menu, Podcast12531_Episode.STREAM_MENU, R.string.audio_context_menu_stream );
					}
					// isCurrentTrack() is true only with a bound audio service, so the service
					// exists for the call after &&.
					if ( isCurrentTrack() && this.audioService.isPlaying() ) {
						Podcast12531_Episode.addMenuItem( menu, Podcast12531_Episode.PAUSE_MENU, R.string.audio_context_menu_pause );
					}
					if ( isCurrentTrack() && ( this.audioService.isPlaying() || this.audioService.isPaused() ) ) {
						Podcast12531_Episode.addMenuItem( menu, Podcast12531_Episode.STOP_MENU, R.string.audio_context_menu_stop );
					}
				} else if ( this.audioService != null ) {
					if ( !isCurrentTrack() || !this.audioService.isPlaying() ) {
						Podcast12531_Episode.addMenuItem( menu, Podcast12531_Episode.PLAY_MENU, R.string.audio_context_menu_play );
					}
					if ( isCurrentTrack() && this.audioService.isPlaying() ) {
						Podcast12531_Episode.addMenuItem( menu, Podcast12531_Episode.PAUSE_MENU, R.string.audio_context_menu_pause );
					}
					if ( isCurrentTrack() && ( this.audioService.isPlaying() || this.audioService.isPaused() ) ) {
						Podcast12531_Episode.addMenuItem( menu, Podcast12531_Episode.STOP_MENU, R.string.audio_context_menu_stop );
					}
				} else if ( !isCurrentTrack() || !this.audioService.isPlaying() ) {
					Podcast12531_Episode.addMenuItem( menu, Podcast12531_Episode.PLAY_MENU, R.string.audio_context_menu_play );
				}
				// Rewind needs the seekBar field set and a position above 0. The field is null
				// after onStop until it is looked up again.
				if ( this.seekBar != null && this.seekBar.getProgress() > 0 ) {
					Podcast12531_Episode.addMenuItem( menu, Podcast12531_Episode.REWIND_MENU, R.string.audio_context_menu_rewind );
				}
				// Delete is offered for any file the cache reports as loaded.
				if ( this.cacheService.isLoaded( getCurrentUri() ) ) {
					Podcast12531_Episode.addMenuItem( menu, Podcast12531_Episode.DELETE_FILE_MENU, R.string.audio_context_menu_delete );
				}
			}
		}
	}
	
	/**
	 * Create a dialog for the application.
	 * 
	 * @param id
	 *            The dialog identifier.
	 */
	@Override
	protected Dialog onCreateDialog( final int id ) {
		Dialog dialog;
		switch ( id ) {
			// Id 0 builds the about dialog; other ids go to the superclass.
			case 0:
				dialog = AboutDialog.createAboutDialog( this );
				break;
			default:
				dialog = super.onCreateDialog( id );
				break;
		}
		return dialog;
	}
	
	/**
	 * Create the options menu when the user presses the menu button.
	 * 
	 * @param menu Menu
	 */
	@Override
	public boolean onCreateOptionsMenu( final Menu menu ) {
		final MenuInflater menuInflater = getSupportMenuInflater();
		menuInflater.inflate( R.menu.podcast_episode_options_menu, menu );
		
		// These references are kept for updateDownloadMenu, updateMenuVisibility and
		// onPrepareOptionsMenu. findItem returns null for items the menu lacks, and each user
		// checks for null.
		this.gotoCurrentTrackItem = menu.findItem( R.id.goto_current_track );
		this.downloadMenuItem = menu.findItem( R.id.download );
		this.cancelDownloadMenuItem = menu.findItem( R.id.cancel_download );
		this.deleteMenuItem = menu.findItem( R.id.delete );
		
		// shareEnabled starts false, so the share item is removed unless it is changed.
		if ( shareEnabled ) {
			final MenuItem item = menu.findItem( R.id.share );
			if ( item != null ) {
				final ShareActionProvider provider = (ShareActionProvider) item.getActionProvider();
				if ( provider != null ) {
					provider.setShareHistoryFileName( "share_history.xml" );
					
					String shareText = "";
					final String appNameText = getTitle().toString();
					if ( this.playlist != null ) {
						AudioItem audioItem = this.playlist.getItem( this.trackIndex );
						if ( audioItem != null ) {
							String title = audioItem.getTitle();
							
							final String trackArtists = audioItem.getArtist();
							final String trackAlbumArtists = audioItem.getArtist();
							final String trackDate = audioItem.getDate();
							final boolean hasArtists = ( trackArtists != null && trackArtists.length() > 0 ); 
							final boolean hasAlbumArtists = ( trackAlbumArtists != null && trackAlbumArtists.length() > 0 );
							final boolean hasDate = ( trackDate != null && trackDate.length() > 0 );
							final Date trackDateDate = hasDate ? DateParser.parse( trackDate ) : null;
							// A suffix in parentheses is built from the artist, album artist and
							// date. For example, title "T" with only a parseable date becomes "T
							// (" plus the short date plus ")".
							if ( hasArtists || hasAlbumArtists || hasDate ) {
								title += " (";
								if ( hasArtists ) {
									title += trackArtists;
									if ( hasAlbumArtists ) {
										title += ", " + trackAlbumArtists;
									}
									if ( hasDate && trackDateDate != null ) {
										title += ", " + android.text.format.DateUtils.formatDateTime( 
											this, 
											trackDateDate.getTime(), 
											android.text.format.DateUtils.FORMAT_SHOW_DATE 
												| android.text.format.DateUtils.FORMAT_ABBREV_ALL
										);
									}
								} else if ( hasAlbumArtists ) {
									title += trackAlbumArtists;
									if ( hasDate && trackDateDate != null ) {
										title += ", " + android.text.format.DateUtils.formatDateTime( 
											this, 
											trackDateDate.getTime(), 
											android.text.format.DateUtils.FORMAT_SHOW_DATE 
												| android.text.format.DateUtils.FORMAT_ABBREV_ALL
										);
									}
								} else if ( hasDate && trackDateDate != null ) {
									title += android.text.format.DateUtils.formatDateTime( 
										this, 
										trackDateDate.getTime(), 
										android.text.format.DateUtils.FORMAT_SHOW_DATE 
											| android.text.format.DateUtils.FORMAT_ABBREV_ALL
									);
								}
								title += ")";
							}
							// The share text is the title, a space and the URI. With no playlist
							// the activity title is used; with a playlist but no item it stays
							// empty.
							shareText = title + " " + audioItem.getUri();
						}
					} else {
						shareText = appNameText;
					}
					
					final Intent shareIntent = new Intent( Intent.ACTION_SEND );
					shareIntent.setType( "text/plain" );
					shareIntent.putExtra( Intent.EXTRA_TEXT, getString( R.string.listening_to, shareText ) );
					
					provider.setShareIntent( shareIntent );
				}
			}
		} else {
			menu.removeItem( R.id.share );
		}
		
		ActionBarHelper.addCommonItems( menuInflater, menu, true );
		
		return super.onCreateOptionsMenu( menu );
	}
	
	@Override
	protected void onDestroy() {
		ActivityHooks.onDestroy( this );
		
		// The blink is stopped and the pending progress post removed, so neither runs after the
		// activity is destroyed.
		seekTimer.stop();
		if ( getSeekBar() != null ) {
			this.seekBar.removeCallbacks( this.progressRunnable );
		}
		
		super.onDestroy();
		
		if ( backgroundImage != null ) {
			// References to the image view's drawables are dropped once the activity is gone.
			backgroundImage.setImageDrawable( null );
			backgroundImage.setBackgroundDrawable( null );
			backgroundImage = null;
		}
	}
	
	@Override
	protected void onNewIntent( final Intent intent ) {
		if ( intent != null ) {
			// setIntent makes later getIntent calls, as in onStart, see the new intent.
			setIntent( intent );
			
			// The playlist is replaced only when the manager has one. A TRACK_INDEX of -1 leaves
			// the shown track unchanged.
			final Playlist playlist = Podcast12531_PlaylistManager.getCurrentPlaylist();
			if ( playlist != null ) {
				this.playlist = playlist;
			}
			final int index = intent.getIntExtra( "TRACK_INDEX", -1 );
			if ( index != -1 ) {
				loadTrack( index );
			}
		}
	}
	
	@Override
	public boolean onOptionsItemSelected( final com.actionbarsherlock.view.MenuItem item ) {
		boolean valueToReturn = true;
		
		switch ( item.getItemId() ) {
			case R.id.goto_current_track:
				valueToReturn = true;
				
				if ( this.playlist != null ) {
					// The playlist's current index is the track to show; -1 means there is none,
					// and a toast says so.
					final int trackIndex = this.playlist.getCurrentIndex();
					if ( trackIndex != -1 ) {
						loadTrack( trackIndex );
					} else{
						Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
					}
				} else {
					Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
				}
				break;
				
			case R.id.rewind:
				valueToReturn = true;
				
				// This does the same as REWIND_MENU in the context menu.
				if ( isCurrentPlaying() ) {
					this.audioService.seekTo( 0 );
	
					if ( this.cacheService != null && this.playlist != null ) {
						AudioItem currentItem = this.playlist.getCurrentItem();
						if ( currentItem != null ) {
							this.cacheService.putInt( currentItem.getUri(), 0 );
						}
					}
					
					if ( this.getSeekBar() != null && isCurrentTrack() ) {
						this.seekBar.setProgress( 0 );
						this.setCurrentTimeText( "0:00" );
					}
				}
				break;
				
			case R.id.download:
				if ( this.cacheService != null ) {
					// The options menu download never autoplays; AUTOPLAY false is sent on the
					// intent path.
					this.cacheService.download( getCurrentUri(), false, false );
				} else {
					final Intent downloadIntent = new Intent( "com.stream.alquran.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
					downloadIntent.putExtra( "com.stream.alquran.extra.FROM_URI", getCurrentUri() );
					downloadIntent.putExtra( "com.stream.alquran.extra.AUTOPLAY", false );
					startService( downloadIntent );
				}
				break;
				
			case R.id.cancel_download:
				valueToReturn = true;
				
				if ( this.cacheService != null ) {
					this.cacheService.cancelDownload( getCurrentUri() );
				}
				break;
				
			case R.id.delete:
				if ( this.cacheService != null ) {
					this.cacheService.deleteFile( getCurrentUri() );
				} else {
					final Intent deleteIntent = new Intent( "com.stream.alquran.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class );
					deleteIntent.putExtra( "com.stream.alquran.extra.FROM_URI", getCurrentUri() );
					startService( deleteIntent );
				}
				break;
				
			case R.id.stop:
				valueToReturn = true;
				
				if ( isCurrentPlaying() ) {
					Intent stopIntent = new Intent( "com.stream.alquran.audio.action.STOP", null, getApplicationContext(), AudioService.class );
					startService( stopIntent );
				}
				break;
				
			case R.id.preferences:
				valueToReturn = true;
				
				startActivity( new Intent( this, PodcastPreferences.class ) );
				break;
				
			default:
				// Other items go first to ActionBarHelper, then to the superclass.
				valueToReturn = ( ActionBarHelper.handleMenuItem( this, item ) || super.onOptionsItemSelected( item ) );
		}
		
		return valueToReturn;
	}

	/**
	 * Called when the user presses HOME or doesn't return to the activity but 
	 * doesn't finish() it either.
	 */
	@Override
	protected void onPause() {
		ActivityHooks.onPause( this );
		super.onPause();
	}
	
	@Override
	protected void onPrepareDialog( final int id, final Dialog dialog ) {
		super.onPrepareDialog( id, dialog );
	}
	
	@Override
	public boolean onPrepareOptionsMenu( final Menu menu ) {
		// Show the return to the current track option only when there is
		// a current track and it is not the one shown here.
		if ( this.gotoCurrentTrackItem != null ) {
			// The option is visible only when the service plays this playlist and its current
			// index is set and differs from the shown track. This is recomputed before every
			// display of the menu.
			if ( this.playlist != null && this.audioService != null ) {
				final boolean isCurrentTrack = this.playlist.isSamePlaylist( this.audioService.getPlaylist() );
				final int currentTrackIndex = this.playlist.getCurrentIndex();
				this.gotoCurrentTrackItem.setVisible( isCurrentTrack && currentTrackIndex != -1 && currentTrackIndex != this.trackIndex );
			} else {
				this.gotoCurrentTrackItem.setVisible( false );
			}
		}
		
		// Show/hide the download menu item based on the status.
		if ( Podcast12531_Episode.downloadEnabled && this.cacheService != null && this.playlist != null ) {
			final String uri = getCurrentUri();
			AudioItem audioItem = this.playlist.getItem( this.trackIndex );
			final boolean showDownloadMenuItem = ( audioItem != null && audioItem.isRemote() 
				&& !this.cacheService.isLoaded( uri ) );
			
			if ( this.downloadMenuItem != null ) {
				this.downloadMenuItem.setVisible( showDownloadMenuItem && canDownload( uri ) );
			}
			if ( this.cancelDownloadMenuItem != null ) {
				// Cancel shows for QUEUED as well as DOWNLOADING here, through isQueued.
				this.cancelDownloadMenuItem.setVisible( showDownloadMenuItem && isQueued( uri ) );
			}
			if ( this.deleteMenuItem != null ) {
				this.deleteMenuItem.setVisible( this.cacheService.isLoaded( this.getCurrentUri() ) );
			}
		} else {
			if ( this.downloadMenuItem != null ) {
				this.downloadMenuItem.setVisible( false );
			}
			if ( this.cancelDownloadMenuItem != null ) {
				this.cancelDownloadMenuItem.setVisible( false );
			}
			if ( this.deleteMenuItem != null ) {
				this.deleteMenuItem.setVisible( false );
			}
		}
		
		return super.onPrepareOptionsMenu( menu );
	}
	
	@Override
	protected void onRestoreInstanceState( final Bundle savedInstanceState ) {
		super.onRestoreInstanceState( savedInstanceState );
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		ActivityHooks.onResume( this );
	}
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		return super.onRetainNonConfigurationInstance();
	}
	
	/**
	 * Save the index of the track shown.
	 */
	@Override
	public void onSaveInstanceState( final Bundle outState ) {
		super.onSaveInstanceState( outState );
		// Stores the shown index under "Track"; onCreate reads it back.
		outState.putInt( "Track", this.trackIndex );
	}
	
	/**
	 * When the activity visibility has changed make sure the current track information is loaded.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		ActivityHooks.onStart( this );
		
		if ( this.playlist == null ) {
			this.playlist = Podcast12531_PlaylistManager.getCurrentPlaylist();
			this.playlist = Podcast12531_PlaylistManager.getCurrentPlaylist();
		}
		if ( this.playlist != null ) {
			// A restored or earlier trackIndex takes precedence over the intent's TRACK_INDEX.
			if ( this.trackIndex != -1 ) {
				loadTrack( this.trackIndex );
			} else {
				// If the track index is still unknown, take it from the intent.
				final Intent intent = getIntent();
				if ( intent != null ) {
					final int index = intent.getIntExtra( "TRACK_INDEX", -1 );
					if ( index != -1 ) {
						loadTrack( index );
					}
				}
			}
		}
		
		// Read on every start, so a changed preference applies when the user returns.
		this.playerMode = PodcastPreferences.getPlayMode( this );
		
		// Start and bind the audio service.
		if ( !audioBound && !audioBindingPending ) {
			this.audioBindingPending = true;
			final Intent bindIntent = new Intent( "com.stream.alquran.audio.action.START", null, getApplicationContext(), AudioService.class );
			// The bind intent carries the same player type 2 as the PLAY intents.
			bindIntent.putExtra( "com.stream.alquran.extra.PLAYER_TYPE", 2 );
			bindService( bindIntent, audioServiceConnection, Context.BIND_AUTO_CREATE );
		}

		// Start and bind the cache service.
		if ( !cacheBound && !cacheBindingPending ) {
			this.cacheBindingPending = true;
			final Intent bindIntent = new Intent( "com.stream.alquran.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class );
			bindService( bindIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE );
		}

		// Each receiver is registered only when its field is null, so a second onStart without
		// onStop does not register it twice.
		if ( audioServiceReceiver == null ) {
			final IntentFilter audioServiceFilters = new IntentFilter( "com.stream.alquran.broadcast.STATE_CHANGED" );
			audioServiceFilters.addAction( "com.stream.alquran.broadcast.NOW_PLAYING_TEXT_CHANGED" );
			audioServiceFilters.addAction( "com.stream.alquran.broadcast.POSITION_CHANGED" );
			audioServiceFilters.addAction( "com.stream.alquran.broadcast.TRACK_CHANGED" );
			audioServiceFilters.addAction( "com.stream.alquran.broadcast.ERROR" );
			audioServiceFilters.addCategory( Intent.CATEGORY_DEFAULT );
			audioServiceReceiver = new Podcast12531_Episode$AudioServiceReceiver( this );
			if ( audioServiceReceiver != null ) {
				registerReceiver( audioServiceReceiver, audioServiceFilters );
			}
		}
		if ( fileDownloaderReceiver == null ) {
			final IntentFilter fileDownloadingFilters = new IntentFilter( "com.stream.alquran.FileDownloader.broadcast.DOWNLOADED" );
			fileDownloadingFilters.addAction( "com.stream.alquran.FileDownloader.broadcast.PROGRESS" );
			fileDownloadingFilters.addAction( "com.stream.alquran.FileDownloader.broadcast.CANCELLED" );
			fileDownloadingFilters.addAction( "com.stream.alquran.FileDownloader.broadcast.ERROR" );
			fileDownloadingFilters.addCategory( Intent.CATEGORY_DEFAULT );
			fileDownloaderReceiver = new Podcast12531_Episode$FileDownloaderReceiver( this );
			if ( fileDownloaderReceiver != null ) {
				registerReceiver( fileDownloaderReceiver, fileDownloadingFilters );
			}
		}
		if ( cacheReceiver == null ) {
			final IntentFilter audioCacheFilters = new IntentFilter( "com.stream.alquran.AudioCache.broadcast.DOWNLOADED" );
			audioCacheFilters.addAction( "com.stream.alquran.AudioCache.broadcast.STATUS_CHANGE" );
			audioCacheFilters.addAction( "com.stream.alquran.AudioCache.broadcast.ALREADY_IN_CACHE" );
			audioCacheFilters.addAction( "com.stream.alquran.AudioCache.broadcast.LOADED" );
			audioCacheFilters.addAction( "com.stream.alquran.AudioCache.broadcast.DOWNLOADING" );
			audioCacheFilters.addAction( "com.stream.alquran.AudioCache.broadcast.DELETED" );
			audioCacheFilters.addAction( "com.stream.alquran.AudioCache.broadcast.CANCELLED" );
			audioCacheFilters.addAction( "com.stream.alquran.AudioCache.broadcast.ERROR" );
			audioCacheFilters.addCategory( Intent.CATEGORY_DEFAULT );
			cacheReceiver = new Podcast12531_Episode$AudioCacheServiceReceiver( this );
			if ( cacheReceiver != null ) {
				registerReceiver( cacheReceiver, audioCacheFilters );
			}
		}

		// This does nothing until the audio service reference is set, so on a first start the
		// display is filled only later.
		startProgressUpdates();
	}
	
	/**
	 * Activity is no longer visible. Save the cache and disconnect services and receivers.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		
		if ( cacheService != null ) {
			// The cache is saved under the file name that the cache receiver's LOADED branch
			// compares against. Without a bound service, a SAVE_CACHE intent asks the service to
			// do it.
			cacheService.saveCache( "Podcast12531_cache.dat" );
		} else {
			final Intent saveCacheIntent = new Intent( "com.stream.alquran.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class );
			saveCacheIntent.putExtra( "com.stream.alquran.extra.FILENAME", "Podcast12531_cache.dat" );
			startService( saveCacheIntent );
		}

		if ( audioBound ) {
			// Unbinding clears the flags and the reference, so onStart binds again and the other
			// methods see a null service meanwhile.
			unbindService( audioServiceConnection );
			this.audioBound = false;
			this.audioBindingPending = false;
			this.audioService = null;
		}
		if ( cacheBound ) {
			unbindService( cacheServiceConnection );
			this.cacheBound = false;
			this.cacheBindingPending = false;
			this.cacheService = null;
		}
		if ( audioServiceReceiver != null ) {
			unregisterReceiver( audioServiceReceiver );
			audioServiceReceiver = null;
		}
		if ( fileDownloaderReceiver != null ) {
			unregisterReceiver( fileDownloaderReceiver );
			fileDownloaderReceiver = null;
		}
		if ( cacheReceiver != null ) {
			unregisterReceiver( cacheReceiver );
			cacheReceiver = null;
		}

		// The views are cleared so the lazy lookups find them again after a restart.
		statusView = null;
		seekBar = null;
		
		ActivityHooks.onStop( this );
	}
}
