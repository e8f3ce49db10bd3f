/*
 * Activity screen for one item of a playlist. It shows the item's title, position in the list,
 * date and description, along with play and pause controls, a seek bar and a download status line.
 * User actions are forwarded to the audio playback service and the audio cache service. onStart
 * binds both services and registers three broadcast receivers, and onStop saves the cache, unbinds
 * and unregisters them. The shown item is trackIndex within playlist; loadTrack fills the views
 * and then syncs status, progress and menu visibility from whichever services are bound. Downloads
 * and deletes go through the cache service's methods when it is bound and through started-service
 * intents when it is not, and the receivers call back through the static helpers near the end.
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

public class Podcast12517_Episode extends SherlockActivity {

	/**
	 * Bundle key under which onSaveInstanceState stores trackIndex and onCreate reads it back.
	 */
	private static final String KEY_CURRENT_TRACK_INDEX = "Track";
	
	/**
	 * onStop saves the cache under this name. The cache receiver compares LOADED broadcasts
	 * against the same name.
	 */
	private static final String CACHE_FILENAME = "Podcast12517_cache.dat"; 

	private static final String ACCENT_COLOR_HTML = "#bebebe";

	// context menu item ids
	private static final int CONTEXT_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_DOWNLOAD = 12;
	private static final int CONTEXT_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_STREAM = 14;
	private static final int CONTEXT_PLAY = 15;
	private static final int CONTEXT_PAUSE = 16;
	private static final int CONTEXT_STOP = 17;
	private static final int CONTEXT_REWIND = 18;
	private static final int CONTEXT_DELETE = 19;
	
	/**
	 * Shared by every instance of the screen. onCreate asks it whether the action bar shows
	 * home-as-up for the "list" key.
	 */
	private static HomeAsUpHelper themeProvider = new HomeAsUpHelper();

	/**
	 * Gates every download entry in both the context menu and the options menu.
	 */
	private static boolean downloadEnabled = true;
	
	boolean isOpen;

	/**
	 * The playlist whose item at trackIndex is shown. It is fetched from
	 * Podcast12517_PlaylistManager in onStart and onNewIntent and may be null, in which case most
	 * actions do nothing.
	 */
	Playlist playlist;

	int themeId = -1;
	/**
	 * Index of the shown item in playlist, or -1 before any track is loaded. loadTrack changes it
	 * only when the playlist has an item at the requested index.
	 */
	int trackIndex = -1;
	/**
	 * While false, onCreateOptionsMenu removes the share item instead of building a share intent.
	 */
	private boolean shareEnabled = false;

	ProgressBar downloadProgress;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	private TextView statusText;
	TextView currentTimeText;
	private TextView totalTimeText;
	SeekBar seekBar;
	
	private ImageView backgroundImage;

	/**
	 * The play mode used by the PLAY entry. onStart reloads it from the preferences on every
	 * start.
	 */
	PlayMode playMode = PlayMode.STREAM;
	
	private MenuItem goToCurrentItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	
	/**
	 * Created with the activity. The cache receiver posts its delayed task through it after a file
	 * is deleted.
	 */
	final Handler handler = new Handler();
	
	/**
	 * setPlayPauseVisible attaches one of these two listeners to the buttons container, depending
	 * on the play state.
	 */
	private Podcast12517PlayClickListener playClickListener = new Podcast12517PlayClickListener( this, (byte) 0 );
	private Podcast12517PauseClickListener pauseClickListener = new Podcast12517PauseClickListener( this, (byte) 0 );

	/**
	 * A binding flag is set when bindService is called, and together with the bound flags it keeps
	 * onStart from binding twice. onStop clears both flags only for a service that was bound.
	 */
	boolean serviceBound;
	boolean cacheBound;
	boolean serviceBinding;
	boolean cacheBinding;
	/**
	 * onStop sets both service references back to null after unbinding, and callers check them for
	 * null before use.
	 */
	AudioService audioService;
	AudioCacheService cacheService;
	
	private Podcast12517_Episode$AudioServiceReceiver audioServiceReceiver;
	private Podcast12517_Episode$AudioCacheServiceReceiver cacheReceiver;
	private Podcast12517_Episode$FileDownloaderReceiver fileDownloaderReceiver;
	
	private ServiceConnection audioServiceConnection = new Podcast12517EpisodeServiceConnection( this );
	private ServiceConnection cacheServiceConnection = new Podcast12517EpisodeCacheConnection( this );
	
	/**
	 * Looks the seek bar up lazily because onStop drops the cached reference. Returns null if the
	 * layout has no seek bar.
	 */
	final SeekBar getSeekBar() {
		if ( seekBar == null )
			seekBar = (SeekBar) findViewById( R.id.seekbar );
		return seekBar;
	}

	private RepeatingTask bufferingIndicator = new RepeatingTask( new BufferingCallback( this ) );
	
	/**
	 * updateProgress posts this on the seek bar one second ahead while the service is playing.
	 * onDestroy removes it from the seek bar.
	 */
	Runnable positionUpdater = new Podcast12517PositionUpdater( this );
	
	/**
	 * Called when playback pauses. It runs start on the repeating buffering task.
	 */
	final void stopBufferingIndicator() {
		
		if ( bufferingIndicator != null )
			bufferingIndicator.start();
	}
	
	/**
	 * Called for the playing, stopped and preparing states. It stops the repeating task and makes
	 * the current time visible. It does nothing until setCurrentTimeText or its callers have
	 * looked up currentTimeText.
	 */
	final void startBufferingIndicator() {
		
		if ( bufferingIndicator != null && currentTimeText != null ) {
			bufferingIndicator.stop();
			currentTimeText.setVisibility( View.VISIBLE );
		}
	}
	
	@Override
	public void onBackPressed() {
		ActivityHooks.onBackPressed( this );
		
		finish();
	}
	
	@Override
	public boolean onContextItemSelected( android.view.MenuItem item )
	{
		boolean handled = false;

		switch ( item.getItemId() ) {
		case CONTEXT_DOWNLOAD_AND_PLAY:
			// With the cache bound, download(uri, false, true) requests download-and-play
			// directly. Otherwise the same request goes out as a DOWNLOAD intent with AUTOPLAY
			// true, which the cache receiver acts on once the download finishes.
			if ( cacheService != null )
				cacheService.download( getCurrentFileUri(), false, true );
			else {
				// start the cache service to download if it is not bound
				Intent intent = new Intent( "com.stream.alquran.AudioCache.action.DOWNLOAD",
						null,
						getApplicationContext(),
						AudioCacheService.class );
				intent.putExtra( "com.stream.alquran.extra.FROM_URI", getCurrentFileUri() );
				intent.putExtra( "com.stream.alquran.extra.AUTOPLAY", true );
				startService( intent );
			}
			handled = true;
			break;
		case CONTEXT_DOWNLOAD:
			if ( cacheService != null )
				cacheService.download( getCurrentFileUri(), false, false );
			else {
				// start the cache service to download if it is not bound
				Intent intent = new Intent( "com.stream.alquran.AudioCache.action.DOWNLOAD",
						null,
						getApplicationContext(),
						AudioCacheService.class );
				intent.putExtra( "com.stream.alquran.extra.FROM_URI", getCurrentFileUri() );
				intent.putExtra( "com.stream.alquran.extra.AUTOPLAY", false );
				startService( intent );
			}
			handled = true;
			break;
		// Cancelling works only through the bound service. With no binding the entry is consumed
		// without effect.
		case CONTEXT_CANCEL_DOWNLOAD:
			if ( cacheService != null )
				cacheService.cancelDownload( getCurrentFileUri() );
			handled = true;
			break;
		case CONTEXT_STREAM:
			play( PlayMode.STREAM );
			handled = true;
			break;
		case CONTEXT_PLAY:
			// PLAY uses the preference-driven playMode, while STREAM forces streaming even when
			// the preference is download-first.
			play( playMode );
			handled = true;
			break;
		case CONTEXT_PAUSE:
			// Pauses only when the service is on this playlist at this track.
			if ( isPlayingCurrentTrack() )
				pausePlayback();
			handled = true;
			break;
		case CONTEXT_STOP:
			if ( isServicePlayingItem() ) {
				// stop audio player service
				Intent intent = new Intent( "com.stream.alquran.audio.action.STOP" );
				intent.setClass( getApplicationContext(), AudioService.class );
				startService( intent );
			}
			handled = true;
			break;
		case CONTEXT_REWIND:
			// Rewind seeks the service to 0 and stores 0 as the saved position for the playlist's
			// current item, which can differ from the shown track. The seek bar is reset only when
			// the service is on the shown track.
			if ( isServicePlayingItem() ) {
				audioService.seekTo( 0 );
				if ( cacheService != null && playlist != null ) {
					AudioItem current = playlist.getCurrentItem();
					if ( current != null )
						cacheService.putInt( current.getUri(), 0 );
				}
				if ( getSeekBar() != null && isPlayingCurrentTrack() ) {
					seekBar.setProgress( 0 );
					setCurrentTimeText( "0:00" );
				}
			}
			handled = true;
			break;
		case CONTEXT_DELETE:
			if ( cacheService != null )
				cacheService.deleteFile( getCurrentFileUri() );
			else {
				Intent intent = new Intent( "com.stream.alquran.AudioCache.action.DELETE",
						null,
						getApplicationContext(),
						AudioCacheService.class );
				intent.putExtra( "com.stream.alquran.extra.FROM_URI", getCurrentFileUri() );
				startService( intent );
			}
			handled = true;
			break;
		default:
			// Ids not listed here go to the default handler.
			handled = super.onContextItemSelected( item );
			break;
		}		
		
		return handled;
	}

	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );		
				
		setContentView( R.layout.podcast_episode_podcast12517 );
		
		// set accent color
		TextView t = (TextView) this.findViewById( R.id.status_text );
		// If the accent color fails to parse, the status text keeps the layout's color.
		if ( t != null ) {
			try {
				int color = ColorParser.parseColor( ACCENT_COLOR_HTML );
				t.setTextColor( color );
			} catch ( IllegalArgumentException e ) {}
		}
		
		// register player click listeners
		if ( playButton == null )
			playButton = (ImageButton) findViewById( R.id.play );
		// Fields may already be set, so the lookups only fill nulls. The play button, the pause
		// button and the buttons container each open the context menu on a long press.
		if ( playButton != null ) {			
			playButton.setOnClickListener( playClickListener );
			registerForContextMenu( playButton );
		}
		
		if ( pauseButton == null )
			pauseButton = (ImageButton) findViewById( R.id.pause );
		if ( pauseButton != null ) {
			pauseButton.setOnClickListener( pauseClickListener );
			registerForContextMenu( pauseButton );
		}
		
		if ( buttonsView == null )
			buttonsView = findViewById( R.id.buttons );
		if ( buttonsView != null )			
			registerForContextMenu( buttonsView );
	
		// action bar config
		if ( themeId == -1 )
			themeId = ActionBarHelper.getSectionIndex( this, "com.stream.alquran.Podcast12517" );

		ActionBar actionBar = getSupportActionBar();
		if ( actionBar != null ) {
			ActionBarHelper.setupActionBar( actionBar, true, themeProvider.shouldUseHomeAsUp( this, "list" ) );	
			// A negative section index falls back to the app name as the title.
			if ( themeId >= 0 )
				ActionBarHelper.setTitle( actionBar, ActionBarHelper.getTitle( this, themeId ) );
			else
				ActionBarHelper.setTitle( actionBar, getString( R.string.app_name ) );
		}
		
		// set background image
		backgroundImage = (ImageView) findViewById( R.id.background_image );
		// The background is loaded from a drawable resource, and a translucent frosting color is
		// laid over it.
		if ( backgroundImage != null )
			ImageLoader.loadImage( backgroundImage, getResources(), R.drawable.podcast12517_background_image );	
		
		View backgroundFrosting = findViewById( R.id.background_frosting );
		if ( backgroundFrosting != null )
			backgroundFrosting.setBackgroundColor( 0x7f333333 );
		
		if ( savedInstanceState != null ) {
			// The restored index is loaded by onStart once the playlist has been fetched.
			trackIndex = savedInstanceState.getInt( KEY_CURRENT_TRACK_INDEX );
			if ( playlist != null && trackIndex != -1 )
				loadTrack( trackIndex );
		}
		
		if ( playlist != null && trackIndex == -1 ) {
			// get current play state
			Intent intent = getIntent();
			if ( intent != null ) {
				int trackIndex = intent.getIntExtra( "TRACK_INDEX", -1 );
				playlist = Podcast12517_PlaylistManager.getCurrentPlaylist();
				loadTrack( trackIndex );
			}
		}
		
		ActivityHooks.onCreate( this );

		// Volume keys on this screen adjust the music stream.
		setVolumeControlStream( AudioManager.STREAM_MUSIC );
	}

	@Override
	public void onCreateContextMenu( ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo )
	{
		super.onCreateContextMenu( menu, v, menuInfo );

		if ( menu != null ) {
			menu.setHeaderTitle( R.string.audio_context_menu_title );
			// Entries are offered only when both the cache service and a playlist are available.
			// Otherwise the menu shows just its header.
			if ( cacheService != null && playlist != null ) {
				AudioItem item = playlist.getItem( trackIndex );
				// Remote items not yet in the cache get download, cancel and stream choices. Local
				// or cached items fall to the plain play branch.
				if ( item != null && item.isRemote() && ! cacheService.isLoaded( getCurrentFileUri() ) ) {
					// canDownload rules out files that are queued, downloading, downloaded or
					// playing.
					if ( downloadEnabled && canDownload( getCurrentFileUri() ) ) {
						addMenuItem( menu, CONTEXT_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play );
						addMenuItem( menu, CONTEXT_DOWNLOAD, R.string.audio_context_menu_download );
					}

					if ( isQueuedOrDownloading( getCurrentFileUri() ) ) 
						addMenuItem( menu, CONTEXT_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download );
					CacheState status = getCacheStatus( getCurrentFileUri(), CacheState.NONE );
					// Stream is offered only when the cache state is none of streaming,
					// downloading, downloaded, playing or paused. getCacheStatus is called with
					// NONE as the default, so a file with no record qualifies.
					if ( status != CacheState.STREAMING &&
							status != CacheState.DOWNLOADING && 
							status != CacheState.DOWNLOADED &&
							status != CacheState.PLAYING &&
							status != CacheState.PAUSED ) 
						addMenuItem( menu, CONTEXT_STREAM, R.string.audio_context_menu_stream );

					if ( isPlayingCurrentTrack() ) {
						if ( audioService.isPlaying() )
							addMenuItem( menu, CONTEXT_PAUSE, R.string.audio_context_menu_pause );
						
						if ( audioService.isPlaying() || audioService.isPaused() )
							addMenuItem( menu, CONTEXT_STOP, R.string.audio_context_menu_stop );
					}
				} else {
					if ( audioService != null ) {
						// Play shows unless the service is already playing this very track.
						if ( ! isPlayingCurrentTrack() || ( ! audioService.isPlaying() ) )
							addMenuItem( menu, CONTEXT_PLAY, R.string.audio_context_menu_play );
						
						if ( isPlayingCurrentTrack() ) {
							if ( audioService.isPlaying() )
								addMenuItem( menu, CONTEXT_PAUSE, R.string.audio_context_menu_pause );
							
							if ( audioService.isPlaying() || audioService.isPaused() )
								addMenuItem( menu, CONTEXT_STOP, R.string.audio_context_menu_stop );
						}
					} else {
						// With no audio service, isPlayingCurrentTrack is false, so Play is always
						// added and isPlaying is never reached.
						if ( ! isPlayingCurrentTrack() || ( ! audioService.isPlaying() ) )
							addMenuItem( menu, CONTEXT_PLAY, R.string.audio_context_menu_play );
					}
				}
				// Rewind is offered once the seek bar has moved past 0.
				if ( seekBar != null && seekBar.getProgress() > 0 )
					addMenuItem( menu, CONTEXT_REWIND, R.string.audio_context_menu_rewind );
				
				// Delete is offered for any file the cache holds, whichever branch was taken
				// above.
				if ( cacheService.isLoaded( getCurrentFileUri() ) ) 
					addMenuItem( menu, CONTEXT_DELETE, R.string.audio_context_menu_delete );
			}
		}
	}
	
	@Override
	protected Dialog onCreateDialog( int id )
	{
		Dialog dialog = null;

		switch ( id ) {
		// Dialog id 0 is the about dialog, and every other id goes to the default handler.
		case 0:
			dialog = AboutDialog.createAboutDialog( this );
			break;
		default:
			dialog = super.onCreateDialog( id );
			break;
		}
		return dialog;
	}
	
	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{		
		MenuInflater inflater = getSupportMenuInflater();

		inflater.inflate( R.menu.podcast_episode_options_menu, menu );
		
		// The items are kept in fields so that refreshMenuItems and refreshGotoItem can toggle
		// them later without re-inflating the menu.
		goToCurrentItem = menu.findItem( R.id.goto_current_track );
		
		downloadItem = menu.findItem( R.id.download );
		
		cancelDownloadItem = menu.findItem( R.id.cancel_download );
		
		deleteItem = menu.findItem( R.id.delete ); 

		if ( shareEnabled ) {

			MenuItem share = menu.findItem( R.id.share );
			if ( share != null ) {
				ShareActionProvider provider = (ShareActionProvider) share.getActionProvider();
				if ( provider != null ) {

					provider.setShareHistoryFileName( "share_history.xml" );

					String nowPlaying = "";

					String screenTitle = getTitle().toString();

					if ( playlist != null ) {

						AudioItem item = playlist.getItem( trackIndex );
						if ( item != null ) {
							String title = item.getTitle();							
							String artist = item.getArtist();
							String album = item.getAlbum();
							String dateStr = item.getDate();

							boolean hasAuthor = ( artist != null && artist.length() > 0 );
							boolean hasAlbum = ( album != null && album.length() > 0 );
							boolean hasDate = ( dateStr != null && dateStr.length() > 0 );

							// Builds "title (artist, album, date)" from whichever parts exist. For
							// example, title T with artist A, album B and no date becomes "T (",
							// then "T (A", then "T (A, B", and finally "T (A, B)".
							if ( hasAuthor || hasAlbum || hasDate ) {
								title += " (";								
								if ( hasAuthor ) {
									title += artist;
									if ( hasAlbum )
										title += ", " + album;
									if ( hasDate ) {
										Date date = DateParser.parse( dateStr );
										if ( date != null )
											title += ", " + DateUtils.formatDateTime( this, date.getTime(), 
													DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL );
									}
								} else if ( hasAlbum ) {
									title += album;

									if ( hasDate ) {
										Date date = DateParser.parse( dateStr );
										if ( date != null )
											title += ", " + DateUtils.formatDateTime( this, date.getTime(), 
													DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL );
									}								
								} 

								if ( hasDate ) {
									Date date = DateParser.parse( dateStr );
									if ( date != null )
										title += DateUtils.formatDateTime( this, date.getTime(), 
												DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL );
								}

								title += ")";
							}
							// The item's URI follows the decorated title. If the playlist has no
							// item at trackIndex, an empty text is shared; if there is no
							// playlist, the screen title is used.
							nowPlaying = title + " ";
							nowPlaying += item.getUri();							
						}						
					} else
						nowPlaying = screenTitle;

					Intent intent = new Intent( Intent.ACTION_SEND );
					intent.setType( "text/plain" );
					intent.putExtra( Intent.EXTRA_TEXT, getString( R.string.listening_to, nowPlaying ) );
					provider.setShareIntent( intent );
				}
			}
		} else 
			menu.removeItem( R.id.share );

		// apply theme to menu items
		ActionBarHelper.addCommonItems( inflater, menu, true );

		return super.onCreateOptionsMenu( menu );
	}

	@Override
	protected void onDestroy()
	{
		ActivityHooks.onDestroy( this );

		super.onDestroy();

		if ( bufferingIndicator != null )
			bufferingIndicator.stop();
		// getSeekBar looks the view up again, because onStop nulls the field and the pending
		// position updates are held by the view.
		if ( getSeekBar() != null )
			seekBar.removeCallbacks( positionUpdater );

		if ( backgroundImage != null ) {			
			backgroundImage.setImageDrawable( null );
			backgroundImage.setBackgroundDrawable( null );
			backgroundImage = null;
		}
	}
	
	@Override
	protected void onNewIntent( Intent intent )
	{
		// called when activity loaded instead of created/restarted
		if ( intent != null ) {
			setIntent( intent );
			// A null current playlist keeps the old one. An intent without TRACK_INDEX leaves the
			// shown track unchanged.
			Playlist list = Podcast12517_PlaylistManager.getCurrentPlaylist();
			if ( list != null )
				playlist = list;
			int trackIndex = intent.getIntExtra( "TRACK_INDEX", -1 );
			if ( trackIndex != -1 )
				loadTrack( trackIndex );
		}
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		boolean handled = false;

		switch ( item.getItemId() ) {
		case R.id.preferences:
			Intent i = new Intent( this, PodcastPreferences.class );
			startActivity( i );
			
			handled = true;
			break;
		// Jumps to the playlist's current index. An index of -1 means nothing is current, and a
		// toast says so.
		case R.id.goto_current_track:
			if ( playlist != null ) {
				int currentPlayingIndex = playlist.getCurrentIndex();
				if ( currentPlayingIndex != -1 )
					loadTrack( currentPlayingIndex );					
				else
					Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();					
			} else
				Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
			handled = true;
			break;
		case R.id.stop:
			if ( isServicePlayingItem() ) {
				// stop audio player service
				Intent intent = new Intent( "com.stream.alquran.audio.action.STOP" );
				intent.setClass( getApplicationContext(), AudioService.class );
				startService( intent );
			}
			handled = true;
			break;
		case R.id.rewind:
			if ( isServicePlayingItem() ) {
				// Same rewind steps as the context menu: the service seeks to 0, 0 is saved for
				// the playlist's current item, and the bar resets only for the shown track.
				audioService.seekTo( 0 );
				if ( cacheService != null && playlist != null ) {
					AudioItem current = playlist.getCurrentItem();
					if ( current != null )
						cacheService.putInt( current.getUri(), 0 );
				}
				if ( getSeekBar() != null && isPlayingCurrentTrack() ) {
					seekBar.setProgress( 0 );
					setCurrentTimeText( "0:00" );
				}
			}
			handled = true;
			break;
		case R.id.download:
			if ( cacheService != null )
				cacheService.download( getCurrentFileUri(), false, false );
			else {
				// start the cache service to download if it is not bound
				Intent intent = new Intent( "com.stream.alquran.AudioCache.action.DOWNLOAD",
						null,
						getApplicationContext(),
						AudioCacheService.class );
				intent.putExtra( "com.stream.alquran.extra.FROM_URI", getCurrentFileUri() );
				intent.putExtra( "com.stream.alquran.extra.AUTOPLAY", false );
				startService( intent );
			}

			handled = true;
			break;
		case R.id.cancel_download:
			if ( cacheService != null )
				cacheService.cancelDownload( getCurrentFileUri() );
			handled = true;
			break;
		case R.id.delete:
			if ( cacheService != null )
				cacheService.deleteFile( getCurrentFileUri() );
			else {
				Intent intent = new Intent( "com.stream.alquran.AudioCache.action.DELETE",
						null,
						getApplicationContext(),
						AudioCacheService.class );
				intent.putExtra( "com.stream.alquran.extra.FROM_URI", getCurrentFileUri() );
				startService( intent );
			}
			handled = true;
			break;
		default:
			// ActionBarHelper gets the first chance at common items before the default handler.
			if ( ! ActionBarHelper.handleMenuItem( this, item ) )
				handled = super.onOptionsItemSelected( item );
			else handled = true;
			break;
		}
		return handled;
	}

	@Override
	protected void onPause()
	{
		ActivityHooks.onPause( this );

		super.onPause();
	}
	
	@Override
	protected void onPrepareDialog( int id, Dialog dialog )
	{
		super.onPrepareDialog( id, dialog );			
	}
	
	@Override
	public boolean onPrepareOptionsMenu( Menu menu )
	{
		if ( goToCurrentItem != null ) {
			// Go-to-current shows only when the service holds this same playlist and the
			// playlist's current index is set and differs from the shown track. For example,
			// current 3 with the screen on 5 shows the item, and current 3 with the screen on 3
			// hides it.
			boolean visible = (playlist != null && audioService != null);
			visible = visible ? playlist.isSamePlaylist( audioService.getPlaylist() ) : false;
			if ( visible ) {			
				int currentPlayingIndex = playlist.getCurrentIndex();
				visible = (currentPlayingIndex != -1 && currentPlayingIndex != trackIndex) ? true : false;					
			}
			goToCurrentItem.setVisible( visible );
		}
				
		// Download shows for remote files not yet cached that canDownload allows. Cancel shows for
		// queued or downloading files, and delete shows for cached remote files. Without downloads
		// enabled, a bound cache service or a playlist, all three are hidden.
		if ( downloadEnabled && cacheService != null && playlist != null ) {
			String fileUri = getCurrentFileUri();
			AudioItem item = playlist.getItem( trackIndex );
			boolean canDownload = (item != null && item.isRemote() && ! cacheService.isLoaded( fileUri ) );
			if ( downloadItem != null ) 				
				downloadItem.setVisible( canDownload && canDownload( fileUri ) );			
			if ( cancelDownloadItem != null )
				cancelDownloadItem.setVisible( canDownload && isQueuedOrDownloading( fileUri ) );
			
			if ( deleteItem != null )
				deleteItem.setVisible( item != null && item.isRemote() && cacheService.isLoaded( getCurrentFileUri() ) );
		} else {
			if ( downloadItem != null )
				downloadItem.setVisible( false );
			
			if ( cancelDownloadItem != null )
				cancelDownloadItem.setVisible( false );
			
			if ( deleteItem != null )
				deleteItem.setVisible( false );
		}
			
		return super.onPrepareOptionsMenu( menu );
	}

	@Override
	protected void onRestoreInstanceState( Bundle state )
	{
		super.onRestoreInstanceState( state );
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		ActivityHooks.onResume( this );
	}
	
	@Override
	public Object onRetainNonConfigurationInstance()
	{
		return super.onRetainNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState( Bundle outState )
	{
		super.onSaveInstanceState( outState );

		// Only trackIndex is saved. The playlist is fetched again from the manager on start.
		outState.putInt( KEY_CURRENT_TRACK_INDEX, trackIndex );
	}
	
	@Override
	protected void onStart()
	{		
		super.onStart();

		ActivityHooks.onStart( this );
		// The playlist is fetched only if this instance has none yet.
		if ( playlist == null ) {
			playlist = Podcast12517_PlaylistManager.getCurrentPlaylist();
			playlist = Podcast12517_PlaylistManager.getCurrentPlaylist();
		}
		// A remembered trackIndex wins over the intent's TRACK_INDEX, so returning to the screen
		// keeps the track last shown.
		if ( playlist != null ) {
			if ( trackIndex != -1 )
				loadTrack( trackIndex );
			else {
				// get current play state
				Intent intent = getIntent();
				if ( intent != null ) {
					int trackIndex = intent.getIntExtra( "TRACK_INDEX", -1 );
					if ( trackIndex != -1 )
						loadTrack( trackIndex );
				}	
			}
		}
		// Reloaded on every start, so a changed preference applies after returning from the
		// preferences screen.
		playMode = PodcastPreferences.getPlayMode( this );

		// bind this activity to the audio service so that the ui will 
		// be updated when the service state changes
		if ( ! serviceBound && ! serviceBinding ) {
			// The binding flag is set before bindService, so another onStart while the connection
			// is pending does not bind again.
			serviceBinding = true;
			Intent intent = new Intent( "com.stream.alquran.audio.action.START" );
			intent.setClass( getApplicationContext(), AudioService.class );
			// Player type 2 is the value the state receiver requires before it applies state
			// changes.
			intent.putExtra( "com.stream.alquran.extra.PLAYER_TYPE", 2 );
			bindService( intent, audioServiceConnection, Context.BIND_AUTO_CREATE );
		}
		// bind activity to the audio cache service so that the ui will
		// be updated when the service state changes
		if ( ! cacheBound && ! cacheBinding ) {
			cacheBinding = true;
			Intent intent = new Intent( "com.stream.alquran.AudioCache.action.START" );
			intent.setClass( getApplicationContext(), AudioCacheService.class );
			bindService( intent, cacheServiceConnection, Context.BIND_AUTO_CREATE );
		}

		// create the audio service broadcast receiver
		if ( audioServiceReceiver == null ) {

			// Each receiver is created and registered only when its field is null. onStop
			// unregisters it and nulls the field, so each start registers one of each.
			IntentFilter filter = new IntentFilter( "com.stream.alquran.broadcast.STATE_CHANGED" );

			filter.addAction( "com.stream.alquran.broadcast.NOW_PLAYING_TEXT_CHANGED" );
			filter.addAction( "com.stream.alquran.broadcast.POSITION_CHANGED" );				
			filter.addAction( "com.stream.alquran.broadcast.TRACK_CHANGED" );				
			filter.addAction( "com.stream.alquran.broadcast.ERROR" );

			filter.addCategory( Intent.CATEGORY_DEFAULT );

			audioServiceReceiver = new Podcast12517_Episode$AudioServiceReceiver( this );
			if ( audioServiceReceiver != null )
				registerReceiver( audioServiceReceiver, filter );

		}

		// create the file downloader broadcast receiver
		if ( fileDownloaderReceiver == null ) {

			IntentFilter filter = new IntentFilter( "com.stream.alquran.FileDownloader.broadcast.DOWNLOADED" );

			filter.addAction( "com.stream.alquran.FileDownloader.broadcast.PROGRESS" );
			filter.addAction( "com.stream.alquran.FileDownloader.broadcast.CANCELLED" ); 
			filter.addAction( "com.stream.alquran.FileDownloader.broadcast.ERROR" );

			filter.addCategory( Intent.CATEGORY_DEFAULT );

			fileDownloaderReceiver = new Podcast12517_Episode$FileDownloaderReceiver( this );
			if ( fileDownloaderReceiver != null )
				registerReceiver( fileDownloaderReceiver, filter );

		}

		if ( cacheReceiver == null ) {
			// The cache receiver covers download completion, status changes, cache loads, deletes,
			// cancels and errors for the shown file.
			IntentFilter filter = new IntentFilter( "com.stream.alquran.AudioCache.broadcast.DOWNLOADED" );

			filter.addAction( "com.stream.alquran.AudioCache.broadcast.STATUS_CHANGE" );
			filter.addAction( "com.stream.alquran.AudioCache.broadcast.LOADED" );
			filter.addAction( "com.stream.alquran.AudioCache.broadcast.DOWNLOADING" );
			filter.addAction( "com.stream.alquran.AudioCache.broadcast.ALREADY_IN_CACHE" );
			filter.addAction( "com.stream.alquran.AudioCache.broadcast.DELETED" );
			filter.addAction( "com.stream.alquran.AudioCache.broadcast.CANCELLED" );
			filter.addAction( "com.stream.alquran.AudioCache.broadcast.ERROR" );

			filter.addCategory( Intent.CATEGORY_DEFAULT );

			cacheReceiver = new Podcast12517_Episode$AudioCacheServiceReceiver( this );
			if ( cacheReceiver != null )
				registerReceiver( cacheReceiver, filter );
		}

		// bindService connects asynchronously, so audioService is not yet set here and
		// updateProgress only looks the seek bar up again.
		updateProgress();

	}

	@Override
	protected void onStop()
	{
		super.onStop();
		
		// The cache is saved under CACHE_FILENAME before unbinding. This uses the bound service,
		// or a SAVE_CACHE intent when the service is not bound.
		if ( cacheService != null )
			cacheService.saveCache( CACHE_FILENAME );
		else {
			Intent intent = new Intent( "com.stream.alquran.AudioCache.action.SAVE_CACHE",
					null,
					getApplicationContext(),
					AudioCacheService.class );
			intent.putExtra( "com.stream.alquran.extra.FILENAME", CACHE_FILENAME );
			startService( intent );
		}

		// unbind from audio service
		if ( serviceBound ) {
			// Only services whose binding completed are unbound. A binding still pending keeps its
			// binding flag, so the next onStart does not bind it again.
			unbindService( audioServiceConnection );
			serviceBound = false;
			serviceBinding = false;
			audioService = null;
		}
		
		// unbind from cache service
		if ( cacheBound ) {
			unbindService( cacheServiceConnection );
			cacheBound = false;
			cacheBinding = false;
			cacheService = null;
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
		
		// release references
		statusText = null;
		// The setters and getSeekBar look these views up again when they are next needed.
		seekBar = null;
		
		ActivityHooks.onStop( this );
	}

	private static void addMenuItem( ContextMenu menu, int menuId, int textId )
	{
		// add a menu item if it is not already present
		if ( menu.findItem( menuId ) == null )			
			menu.add( 0, menuId, 0, textId );
	}
	
	private void loadTrack( int index )
	{
		CharSequence text = null;

		if ( playlist != null ) {
			AudioItem item = playlist.getItem( index );
			// An index with no item leaves trackIndex and every view unchanged.
			if ( item != null ) {
				trackIndex = index;
				text = item.getTitle();
				String body = item.getDescription();
				String date = "";
				// Dates that DateParser can read are shown as a relative span with a minimum
				// resolution of 60 * 1000 ms, one minute. Dates it cannot read are shown as the
				// raw string.
				if ( item.getDate() != null && item.getDate().length() > 0 ) { 
					
					Date d = DateParser.parse( item.getDate() );					
					if ( d != null ) {						
						Date now = new Date();
						date = DateUtils.getRelativeTimeSpanString( d.getTime(), 
								now.getTime(), 60 * 1000, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH ).toString();
					} else
						date = item.getDate();				
				}
				
				TextView t = (TextView) findViewById( R.id.title_text );
				if ( t != null )
					t.setText( text );

				t = (TextView) findViewById( R.id.track_text );
				if ( trackIndex != -1 && playlist != null ) {
					// Track text is one-based. Index 0 of a 12-item playlist shows as 1 of 12
					// through the x_of_y string.
					CharSequence trackText = getString( R.string.x_of_y, trackIndex + 1, playlist.size() );
					if ( t != null ) {
						t.setText( trackText );
						t.setVisibility( View.VISIBLE );
					}
				} else
					if ( t != null )
						t.setVisibility( View.GONE );
				
				t = (TextView) findViewById( R.id.date_text );
				if ( date != null && date.length() > 0 ) {
					if ( t != null ) {
						t.setText( date );
						t.setVisibility( View.VISIBLE );
					}
				} else
					if ( t != null )
						t.setVisibility( View.GONE );
				
				t = (TextView) findViewById( R.id.description_text );
				if ( t != null ) {
					if ( body != null )
						t.setText( body );
					else
						// always have text
						t.setText( getString( R.string.no_description ) );
				}
				
				TextView artistHeading = (TextView) findViewById( R.id.artist_heading );
				View artistLine = (View) findViewById( R.id.artist_line );
				TextView artistText = (TextView) findViewById( R.id.artist_text );
				
				String artistExtra = "";
				if ( artistExtra.length() > 0 ) {
					if ( artistHeading != null ) 
						artistHeading.setVisibility( View.VISIBLE );
					if ( artistLine != null )
						artistLine.setVisibility( View.VISIBLE );										
					if ( artistText != null ) {
						artistText.setText( artistExtra );
						artistText.setVisibility( View.VISIBLE );
					}
				} else {
					if ( artistHeading != null )
						artistHeading.setVisibility( View.GONE );
					if ( artistLine != null )
						artistLine.setVisibility( View.GONE );
					if ( artistText != null )
						artistText.setVisibility( View.GONE );
				}
				
				refreshStatus( item.getUri() );
		
				// The item's duration is in seconds. The bar's maximum is set in milliseconds
				// (duration * 1000) to match the millisecond positions from the service and the
				// cache; for example, 90 seconds gives a maximum of 90000. A duration of 0 leaves
				// the previous maximum and total text in place.
				if ( item.getDuration() > 0 ) {
					setTotalTimeText( TimeFormatter.formatSeconds( item.getDuration() ) );
					if ( getSeekBar() != null )
						seekBar.setMax( item.getDuration() * 1000 );
				}
				// Restores the position saved in the cache for this URI, if it is above 0.
				refreshProgress( item.getUri() );
				
				refreshGotoItem();
				refreshMenuItems();
				
				// Applies the bound service's current state at once, with the same steps as
				// applyPlaybackState, so a newly loaded track reflects the service.
				if ( audioService != null ) {
					setPlayPauseVisible( audioService.isPlaying() );
					PlaybackState state = audioService.getState();
					if ( state == PlaybackState.Playing ) {
						updateProgress();
						startBufferingIndicator();
						showStatus( getCacheStatus( getCurrentFileUri(), CacheState.PLAYING ) );
					} else if ( state == PlaybackState.Paused ) {
						stopBufferingIndicator();
						showStatus( CacheState.PAUSED );
					} else if ( state == PlaybackState.Stopped ) {
						resetProgress();
						startBufferingIndicator();
						showStatus( getCacheStatus( getCurrentFileUri(), CacheState.STOPPED ) );
					} else if ( state == PlaybackState.Preparing ) {
						startBufferingIndicator();
						if ( playlist != null ) {
							AudioItem currentItem = playlist.getItem( trackIndex );
							if ( currentItem != null && currentItem.isRemote() && 
									( cacheService == null || ! cacheService.isLoaded( currentItem.getUri() ) ) )
								setStatusText( getString( R.string.buffering ) );
						}
					}
				}
			}
		}
	}
	
	/**
	 * Starts the audio service with the intent. If the service is not bound yet, it binds with the
	 * same intent; otherwise it refreshes the progress views right away.
	 */
	private void startAndBindService( Intent intent )
	{
		startService( intent );
		if ( ! serviceBound ) {
			serviceBinding = true;
			bindService( intent, audioServiceConnection, Context.BIND_AUTO_CREATE );
		} else {
			updateProgress();
		}
	}

	/**
	 * These static helpers are the entry points the receivers use, and each one forwards to an
	 * instance method or field of the episode.
	 */
	static void changeTrack( Podcast12517_Episode episode, int index )
	{
		episode.loadTrack( index );
	}

	/**
	 * The bar stays visible while progress is below max and hides once progress reaches it. For
	 * example, 40 of 100 shows the bar and 100 of 100 hides it.
	 */
	static void updateDownloadProgress( Podcast12517_Episode episode, int progress, int max )
	{
		if ( episode.downloadProgress == null )
			episode.downloadProgress = (ProgressBar) episode.findViewById( R.id.download_progress );
		if ( episode.downloadProgress != null ) {
			episode.downloadProgress.setMax( max );
			episode.downloadProgress.setProgress( progress );
			episode.downloadProgress.setVisibility( progress < max ? View.VISIBLE : View.GONE );
		}
	}

	static void startPlaybackService( Podcast12517_Episode episode, Intent intent )
	{
		episode.startAndBindService( intent );
	}

	/**
	 * Playing refreshes progress from the service; Paused starts the repeating task; Stopped
	 * resets the bar. Preparing shows "buffering" only for a remote item that the cache does not
	 * hold.
	 */
	static void applyPlaybackState( Podcast12517_Episode episode, PlaybackState state )
	{
		episode.setPlayPauseVisible( state == PlaybackState.Playing );
		if ( state == PlaybackState.Playing ) {
			episode.updateProgress();
			episode.startBufferingIndicator();
			episode.showStatus( episode.getCacheStatus( episode.getCurrentFileUri(), CacheState.PLAYING ) );
		} else if ( state == PlaybackState.Paused ) {
			episode.stopBufferingIndicator();
			episode.showStatus( CacheState.PAUSED );
		} else if ( state == PlaybackState.Stopped ) {
			episode.resetProgress();
			episode.startBufferingIndicator();
			episode.showStatus( episode.getCacheStatus( episode.getCurrentFileUri(), CacheState.STOPPED ) );
		} else if ( state == PlaybackState.Preparing ) {
			episode.startBufferingIndicator();
			if ( episode.playlist != null ) {
				AudioItem currentItem = episode.playlist.getItem( episode.trackIndex );
				if ( currentItem != null && currentItem.isRemote() && 
						( episode.cacheService == null || ! episode.cacheService.isLoaded( currentItem.getUri() ) ) )
					episode.setStatusText( episode.getString( R.string.buffering ) );
			}
		}
	}

	static void updateStatus( Podcast12517_Episode episode, CacheState status )
	{
		episode.showStatus( status );
	}

	static void startPlayback( Podcast12517_Episode episode, PlayMode playMode )
	{
		episode.play( playMode );
	}

	/**
	 * Nothing is stored unless the URL, the cache service and a playlist are all present. With the
	 * audio service bound, its current position is stored with the status through putItem.
	 * Otherwise progress stays -1 and only the status is set through setItem.
	 */
	static void storeCacheState( Podcast12517_Episode episode, String fileUrl, CacheState status )
	{
		if ( fileUrl != null && episode.cacheService != null && episode.playlist != null ) {
			int progress = -1;
			if ( episode.audioService != null )
				progress = episode.audioService.getPosition();
			if ( progress != -1 )
				episode.cacheService.putItem( fileUrl, progress, status );
			else
				episode.cacheService.setItem( fileUrl, status );
		}
	}

	static void hideDownloadProgress( Podcast12517_Episode episode )
	{
		if ( episode.downloadProgress == null )
			episode.downloadProgress = (ProgressBar) episode.findViewById( R.id.download_progress );
		if ( episode.downloadProgress != null )
			episode.downloadProgress.setVisibility( View.GONE );
	}

	static void showPlayButton( Podcast12517_Episode episode )
	{
		episode.setPlayPauseVisible( false );
	}
	
	/**
	 * STOPPED and READY clear the status line, and every other state shows its label.
	 */
	private void showStatus( CacheState status )
	{
		if ( statusText == null )
			statusText = (TextView) findViewById( R.id.status_text );
		if ( statusText != null ) {
			if ( status == CacheState.STOPPED || 
					status == CacheState.READY )
				statusText.setText( "" );
			else
				statusText.setText( status.getLabel( this ) );
		}
	}
	
	/**
	 * Empty names are rejected because getCurrentFileUri returns an empty string when no track is
	 * loaded.
	 */
	final boolean isCurrentFile( String filename )
	{
		return filename != null && filename.length() > 0 && filename.equals( getCurrentFileUri() );
	}
	
	/**
	 * Does nothing unless the playlist is set and trackIndex is valid in it.
	 */
	private void play( PlayMode playMode )
	{		
		if ( playlist == null || ! playlist.isValidIndex( trackIndex ) )
			// list is invalid or track index does not point to a valid item
			return;
		// The service receives this playlist before playing, so the TRACK_INDEX in the intent
		// refers to it.
		if ( audioService != null ) {		
			audioService.setPlaylist( playlist );
			audioService.refresh();
			audioService.setActive( true );
		}
		AudioItem item = playlist.getItem( trackIndex );
		if ( item != null ) {
			// Local files and streams play at once. Remote files depend on whether the cache holds
			// them and on playMode.
			if ( item.isLocal() || item.isStream() ) {
				Intent intent = new Intent( "com.stream.alquran.audio.action.PLAY" );
				intent.setClass( getApplicationContext(), AudioService.class );
				intent.putExtra( "com.stream.alquran.extra.TRACK_INDEX", trackIndex );
				intent.putExtra( "com.stream.alquran.extra.PLAYER_TYPE", 2 );
					
				// The seek bar position in milliseconds, or 0 without a bar, is sent as SEEK_TO
				// and saved in the cache, so playback starts where the bar shows.
				int newSeekPosition = getSeekProgress();
				intent.putExtra( "com.stream.alquran.extra.SEEK_TO", newSeekPosition );
				if ( cacheService != null )
					cacheService.putInt( item.getUri(), newSeekPosition );
				showStatus( CacheState.PLAYING );
				startAndBindService( intent );
			} else if ( ! item.isStream() && item.isRemote() ) {
				
				if ( cacheService != null ) {
					// A file the cache already holds plays directly, whatever the play mode is.
					if ( cacheService.isLoaded( item.getUri() ) ) {
						Intent intent = new Intent( "com.stream.alquran.audio.action.PLAY" );
						intent.setClass( getApplicationContext(), AudioService.class );
						intent.putExtra( "com.stream.alquran.extra.TRACK_INDEX", trackIndex );
						intent.putExtra( "com.stream.alquran.extra.PLAYER_TYPE", 2 );				
						int newSeekPosition = getSeekProgress();
						intent.putExtra( "com.stream.alquran.extra.SEEK_TO", newSeekPosition );
						cacheService.putInt( item.getUri(), newSeekPosition );
						// The status reads STREAMING if the service is already streaming this same
						// file, and PLAYING otherwise.
						if ( audioService != null && 
								isCurrentFile( audioService.getCurrentItem().getUri() ) &&
								audioService.isStreaming() ) 
							showStatus( CacheState.STREAMING );
						else
							showStatus( CacheState.PLAYING );
						startAndBindService( intent );
					
					} else {
						// In STREAM mode an uncached remote file plays at once. The status reads
						// PLAYING only if the service is already playing this file locally.
						if ( playMode == PlayMode.STREAM ) {
							Intent intent = new Intent( "com.stream.alquran.audio.action.PLAY" );
							intent.setClass( getApplicationContext(), AudioService.class );
							intent.putExtra( "com.stream.alquran.extra.TRACK_INDEX", trackIndex );
							intent.putExtra( "com.stream.alquran.extra.PLAYER_TYPE", 2 );
							int newSeekPosition = getSeekProgress();
							intent.putExtra( "com.stream.alquran.extra.SEEK_TO", newSeekPosition );
							cacheService.putInt( item.getUri(), newSeekPosition );
							if ( audioService != null && 
									isCurrentFile( audioService.getCurrentItem().getUri() ) &&
									audioService.isPlayingLocalFile() )
								showStatus( CacheState.PLAYING );
							else
								showStatus( CacheState.STREAMING );
							startAndBindService( intent );
						} else { // download then play
							// Download-then-play starts only if canDownload allows it, the URI is
							// non-empty and external storage is available. The current seek
							// position is saved before the download request.
							if ( canDownload( item.getUri() ) ) {
								String from = item.getUri();
								if ( from != null && from.length() > 0 ) {
									if ( StorageChecker.isExternalStorageAvailable() ) {
										cacheService.putInt( item.getUri(), getSeekProgress() );
										// A false result from download means the download could
										// not be started, and the user gets a toast.
										if ( ! cacheService.download( from, false, true ) ) {
											Toast.makeText( this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG ).show();
										}
									} else
										Toast.makeText( this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG ).show();
								}
							}
						}
						
					}
				} else
					Toast.makeText( this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG ).show();
			}
		}
	}
	
	/**
	 * Shows the cache's stored state for the URL. Does nothing without a bound cache service.
	 */
	final void refreshStatus( String fileUrl ) {
		if ( cacheService != null )
			showStatus( cacheService.loadItem( fileUrl ) );
	}
	
	private int getSeekProgress() {
		return (getSeekBar() != null ? seekBar.getProgress() : 0);
	}
	
	/**
	 * Empty string when there is no playlist or no item at trackIndex.
	 */
	final String getCurrentFileUri() 
	{
		AudioItem item = (playlist != null ? playlist.getItem( trackIndex ) : null );
		return (item != null ? item.getUri() : "" );
	}
	
	/**
	 * A saved position above 0 is shown on the bar and in the time text. A zero or negative
	 * position resets the display only when the service is not on this track, so a live position
	 * is kept.
	 */
	final void refreshProgress( String fileUrl ) {
		if ( cacheService != null ) {
			int seekPos = cacheService.getInt( fileUrl );
			if ( seekPos > 0 && getSeekBar() != null ) { 
				seekBar.setProgress( seekPos );
				setCurrentTimeText( TimeFormatter.formatMillis( seekPos ) );
			} else if ( seekPos <= 0 && ! isPlayingCurrentTrack() )
				resetProgress();
		}
	}
	
	/**
	 * The item shows when the service is bound, a track is loaded, the service holds this playlist
	 * and the playlist's current index differs from trackIndex. invalidateOptionsMenu runs only
	 * when the visibility actually changes.
	 */
	final void refreshGotoItem() {
		if ( goToCurrentItem != null ) {
			boolean visible = goToCurrentItem.isVisible();
			boolean canAdd = (this.audioService != null &&
                    trackIndex != -1);
			canAdd = canAdd ? isServicePlayingItem() : canAdd;
			canAdd = canAdd ? ((playlist != null && playlist.getCurrentIndex() == trackIndex) ? false : true) : canAdd;
			if ( visible != canAdd ) {
				goToCurrentItem.setVisible( canAdd );
				invalidateOptionsMenu();
			}
		}
	}
	
	/**
	 * True whenever the bound service holds this playlist, whatever its track or play state.
	 */
	private boolean isServicePlayingItem() {
		return audioService != null && playlist != null &&
        playlist.isSamePlaylist( audioService.getPlaylist() );        
	}
	
	/**
	 * Recomputes the download, cancel and delete visibility, with cancel tied to the DOWNLOADING
	 * state alone. The menu is invalidated only when some item changed.
	 */
	final void refreshMenuItems() {
		boolean refreshMenu = false;
		if ( cacheService != null && playlist != null ) {
			String fileUrl = getCurrentFileUri();
			AudioItem item = playlist.getItem( trackIndex );
			boolean canDownload = (item != null && item.isRemote() && ! cacheService.isLoaded( fileUrl ) );
			if ( downloadItem != null ) {
				boolean visible = downloadItem.isVisible();
				
				if ( visible != (canDownload && 
						canDownload( fileUrl )) ) {
					refreshMenu = true;
					downloadItem.setVisible( (canDownload && 
                            canDownload( fileUrl )) ); 
				}
			}
			if ( cancelDownloadItem != null ) {
				boolean visible = cancelDownloadItem.isVisible();
				if ( visible != (canDownload && 
						(cacheService != null && 
						( cacheService.loadItem( fileUrl ) == CacheState.DOWNLOADING ))) ) {
					refreshMenu = true;
					cancelDownloadItem.setVisible( canDownload && 
                            (cacheService != null && 
                                    (cacheService.loadItem( fileUrl ) == CacheState.DOWNLOADING)) );
				}
			}
			
			if ( deleteItem != null ) {
				boolean visible = deleteItem.isVisible(); 
				if ( visible != (item != null && item.isRemote() && 
						cacheService.isLoaded( getCurrentFileUri() )) ) {
					refreshMenu = true;
					deleteItem.setVisible( item != null && item.isRemote() && 
                            cacheService.isLoaded( getCurrentFileUri() ) );
				}
			}
		} else {
			// Without a cache service or a playlist, every download-related item is hidden.
			if ( downloadItem != null && downloadItem.isVisible() ) {
				refreshMenu = true;	
				downloadItem.setVisible( false );
			}
			if ( cancelDownloadItem != null && cancelDownloadItem.isVisible() ) {
				refreshMenu = true;
				cancelDownloadItem.setVisible( false );
			}
			if ( deleteItem != null && deleteItem.isVisible() ) {
				refreshMenu = true;
				deleteItem.setVisible( false );
			}
		}
		if ( refreshMenu )
			invalidateOptionsMenu();
	}
	
	/**
	 * Shows pause while playing and play otherwise. It also points the buttons container's click
	 * at the matching listener, so a tap on the container pauses or plays.
	 */
	private void setPlayPauseVisible( boolean playing ) {
		
		if ( playButton == null )
			playButton = (ImageButton) findViewById( R.id.play );
		if ( pauseButton == null )
			pauseButton = (ImageButton) findViewById( R.id.pause );
		if ( buttonsView == null )
			buttonsView = findViewById( R.id.buttons );
		if ( buttonsView != null )
			buttonsView.setOnClickListener( playing ? pauseClickListener : playClickListener );
		if ( playButton != null )
			playButton.setVisibility( playing ? View.GONE : View.VISIBLE );
		if ( pauseButton != null )
			pauseButton.setVisibility( playing ? View.VISIBLE : View.GONE );
		
	}
	
	final void setStatusText( String text )
	{
		if ( statusText == null )
			statusText = (TextView) findViewById( R.id.status_text );
		if ( statusText != null )
			statusText.setText( text );
	}
	
	/**
	 * Pauses only when the service holds this playlist at this track. The cache state is marked
	 * PAUSED before the PAUSE intent is sent.
	 */
	final void pausePlayback() {
		if ( audioService != null && playlist != null &&
				playlist.isSamePlaylist( audioService.getPlaylist() ) &&
				audioService.getTrackIndex() == trackIndex ) {
			if ( cacheService != null )
				cacheService.setItem( getCurrentFileUri(), CacheState.PAUSED );
			Intent intent = new Intent( "com.stream.alquran.audio.action.PAUSE" );
			intent.setClass( getApplicationContext(), AudioService.class );
			startService( intent );
			
		}
	}
	
	/**
	 * Besides setting the text, this also fills currentTimeText, which startBufferingIndicator
	 * needs before it does anything.
	 */
	final void setCurrentTimeText( String text )
	{
		if ( currentTimeText == null )
			currentTimeText = (TextView) findViewById( R.id.time_current );
		if ( currentTimeText != null )
			currentTimeText.setText( text );
	}
	
	private void setTotalTimeText( String text )
	{
		
		if ( totalTimeText == null )
			totalTimeText = (TextView) findViewById( R.id.time_total );
		if ( totalTimeText != null )
			totalTimeText.setText( text );
		
	}
	
	final void resetProgress()
	{
		if ( seekBar == null )
			seekBar = (SeekBar) findViewById( R.id.seekbar );
		if ( seekBar != null ) {
			seekBar.setProgress( 0 );
		}		
		setCurrentTimeText( "0:00" );
	}

	/**
	 * The bar is looked up afresh on every call, because onStop nulls the field. Nothing else
	 * changes until the audio service is bound.
	 */
	final void updateProgress()
	{
		// if can, update elapsed time indicator, etc
		seekBar = (SeekBar) findViewById( R.id.seekbar );
		if ( seekBar != null ) {
			if ( audioService != null ) { 
				// The service owns this screen's media only if it holds this playlist and is on
				// trackIndex. Otherwise the position saved in the cache is shown instead.
				boolean serviceOwnsMedia = (playlist != null && playlist.isSamePlaylist( audioService.getPlaylist() )) ? true : false;
				if ( serviceOwnsMedia )
					// is service playing that trackIndex?
					if ( audioService.getTrackIndex() != trackIndex )
						serviceOwnsMedia = false;
				if ( audioService.isPrepared() && serviceOwnsMedia ) {
					// The service's duration and position are in milliseconds, matching the bar's
					// maximum.
					seekBar.setMax( audioService.getDuration() );
					int position = audioService.getPosition();
					if ( position > 0 ) {
						seekBar.setProgress( position );
						setCurrentTimeText( TimeFormatter.formatMillis( position ) );
					} else {
						seekBar.setProgress( 0 );
						setCurrentTimeText( "0:00" );
					}
					
					int duration = audioService.getDuration();
					if ( duration > 0 )
						setTotalTimeText( TimeFormatter.formatMillis( duration ) );
					else
						setTotalTimeText( "0:00" );
					
					// While playing, positionUpdater is posted to run 1000 ms later.
					if ( audioService.isPlaying() )
						seekBar.postDelayed( positionUpdater, 1000 );
				} else {
					AudioItem item = (playlist != null ? playlist.getItem( trackIndex ) : null );
					if ( cacheService != null && item != null ) {
						int seekPos = cacheService.getInt( item.getUri() );
						if ( seekPos > 0 ) {
							seekBar.setProgress( seekPos );
							setCurrentTimeText( TimeFormatter.formatMillis( seekPos ) );
						} else {
							seekBar.setProgress( 0 );
							setCurrentTimeText( "0:00" );
						}
					} else 
						seekBar.setProgress( 0 );
				}
				// A new SeekListener2 is attached on every call, and the pause button shows only
				// while the service plays this track.
				seekBar.setOnSeekBarChangeListener( new SeekListener2( this ) );
				setPlayPauseVisible( (audioService.isPlaying() && serviceOwnsMedia) ? true : false );
			}
			
		}
	}
	
	/**
	 * Requires the same playlist and the same track. Unlike isServicePlayingItem it checks the
	 * track, and neither method checks the play state.
	 */
	private boolean isPlayingCurrentTrack() {
		return (audioService != null && playlist != null && 
			playlist.isSamePlaylist( audioService.getPlaylist() ) && 
			audioService.getTrackIndex() == trackIndex);
	}
	
	/**
	 * False whenever the cache service is not bound. Otherwise true unless the file is queued,
	 * downloading, downloaded or playing.
	 */
	private boolean canDownload( String uri ) {
		boolean canDownload = false;
		if ( cacheService != null ) {
			CacheState status = cacheService.loadItem( uri );
			canDownload = (status != CacheState.QUEUED && 
					status != CacheState.DOWNLOADING && 
					status != CacheState.DOWNLOADED && 
					status != CacheState.PLAYING );
		}
		return canDownload;
	}
	
	/**
	 * False whenever the cache service is not bound, so cancel entries then stay hidden.
	 */
	private boolean isQueuedOrDownloading( String uri ) {
		boolean isQueuedOrDownloading = false;
		if ( cacheService != null ) {
			CacheState status = cacheService.loadItem( uri );
			isQueuedOrDownloading = (status == CacheState.QUEUED || 
					status == CacheState.DOWNLOADING);			
		}
		return isQueuedOrDownloading;
	}
	
	/**
	 * A NONE state, whether stored or because the cache service is not bound, is replaced by
	 * defaultStatus. For example, an unrecorded file asked with PLAYING yields PLAYING.
	 */
	final CacheState getCacheStatus( String fileUrl, CacheState defaultStatus ) {
		CacheState status = ( cacheService != null ? cacheService.loadItem( fileUrl ) : CacheState.NONE );
		status = (status == CacheState.NONE ? defaultStatus : status);
		return status;
	}
}
