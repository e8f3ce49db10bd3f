/*
 * Shows one podcast playlist as a list and drives playback, caching and track info for it.
 * onCreate either builds the playlist from resource arrays and binds it at once, or asks
 * Podcast12526_PlaylistManager to load or expand it, with the result arriving through the playlist
 * receiver and bindListView. onStart binds the audio and cache services and registers four
 * receivers. onStop saves the playlist, cancels the cache task, unbinds and unregisters, in that
 * order. Long presses build a context menu whose item ids carry the row position, and the track
 * info dialogs read fields that survive recreation through the saved instance state.
 */
package com.stream.alquran;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.io.File;
import java.io.IOException;

/** Displays a list of playable audio items. */
public class Podcast12526 extends SherlockListActivity implements View.OnClickListener {
    /**
     * Name given to every playlist built here, both the one built directly from resources and the
     * empty one handed to the manager for expansion.
     */
    static final String PLAYLIST_PATH = "Podcast12526/podcast_playlist_477679_495624_12526";
    /**
     * File the playlist manager loads from, saves to and writes after expanding; all three
     * requests pass this same name.
     */
    static final String PLAYLIST_FILE = "Podcast12526_playlist.json";
    /**
     * Only a LOADED broadcast that carries this exact file name starts a cache refresh in the
     * cache receiver.
     */
    static final String CACHE_FILE = "Podcast12526_cache.dat";

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate; renaming one loses
     * that value across a restart.
     */
    static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	/**
	 * Holds the pending trackInfoItem as a parcelable, not a boolean; onCreate treats its presence
	 * as a load still under way.
	 */
	static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	static final String TRACK_INFO_YEAR = "TrackInfoYear";
	static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	/**
	 * Read back with a default of 0, so a missing value opens the description at its top.
	 */
	static final String TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    static final String STATUS_TEXT = "StatusText";
    static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    static final String START_PROGGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    /**
     * Lets a recreated screen reuse the saved flag while the manager is still busy, instead of
     * rereading the resource arrays.
     */
    static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Bundle key for the ListView's own parcelable state, which is separate from the scroll
     * position kept in preferences.
     */
    private static final String LIST_STATE = "listState";

    // Dialog ids
    private static final int ABOUT_DIALOG = 0;
    /**
     * Ids for showDialog; onCreateDialog builds each dialog once and onPrepareDialog refills it
     * every time it is shown.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    /**
     * Showing this dialog also starts the metadata load, in onPrepareDialog, for whatever
     * trackInfoItem holds at that moment.
     */
    private static final int TRACK_INFO_PROGRESS_DIALOG = 3;

    // Context menu groups
    private static final int CONTEXT_MENU_CATEGORY_RINGTONE = 1;
    /**
     * Group ids identify the action in onContextItemSelected; the item id carries the list
     * position, so each group number must stay distinct.
     */
    private static final int CONTEXT_MENU_CATEGORY_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_CATEGORY_ALARM = 3;
    private static final int CONTEXT_MENU_CATEGORY_SHARE = 4;
    private static final int CONTEXT_MENU_CATEGORY_METADATA = 6;
    /**
     * DOWNLOAD and DOWNLOAD_ONLY lead to the same download call and differ only in the autoplay
     * flag.
     */
    private static final int CONTEXT_MENU_CATEGORY_DOWNLOAD = 11;
    private static final int CONTEXT_MENU_CATEGORY_DOWNLOAD_ONLY = 12;
    private static final int CONTEXT_MENU_CATEGORY_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_CATEGORY_STREAMING = 14;
    private static final int CONTEXT_MENU_CATEGORY_PLAY = 15;
    private static final int CONTEXT_MENU_CATEGORY_PAUSE = 16;
    private static final int CONTEXT_MENU_CATEGORY_STOP = 17;
    private static final int CONTEXT_MENU_CATEGORY_REWIND = 18;
    private static final int CONTEXT_MENU_CATEGORY_DELETE = 19;

    /**
     * Static, so every instance of this activity shares one value.
     */
    static boolean cacheActionsEnabled = true;
    /**
     * One helper is shared by all instances; onCreate asks it whether the list screen shows the
     * home-as-up arrow.
     */
    private static HomeAsUpHelper homeAsUpHelper = new HomeAsUpHelper();
    
    // Track lists
    Playlist playlist;
    
    // State preservation
    private Parcelable savedListState;
    /**
     * Set true only in onRetainNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Controls whether the refresh item stays in the options menu; it is saved and restored with
     * the instance state.
     */
    private boolean needsRefresh;
    /**
     * True when a refresh started before the menu item existed, so onCreateOptionsMenu can show
     * the spinner later.
     */
    private boolean refreshInProgress;
    /**
     * True when the resource arrays describe an expandable playlist. It decides whether onCreate
     * goes through the manager and whether onRestart resyncs and onStop saves.
     */
    private boolean playlistExpandable;
    /**
     * -1 means not yet resolved; onCreate looks it up once and keeps it afterwards.
     */
    int themeIndex = -1;
    
    // Menu options
    private MenuItem refreshMenuItem;

    // UI references
    TextView timeCurrentView;
    /**
     * Looked up lazily by setTrackTitle and reset to null in onStop and playTrack.
     */
    private TextView trackTitleView;
    /**
     * Reset to null in onStop; the service receiver drops position broadcasts while it is null.
     */
    SeekBar seekBar;
    private ImageView backgroundImage;
	/**
	 * Last text given to setTrackTitle, saved under STATUS_TEXT so an error message survives
	 * recreation.
	 */
	private String statusText;
	
	// Track information dialog display fields
	private View trackInfoView;
	/**
	 * While true, onCreate loads the playlist with a max age of 0 and onSaveInstanceState captures
	 * the dialog's scroll offset.
	 */
	boolean showingTrackInfo;
	/**
	 * Must be set before showing the progress dialog, because onPrepareDialog starts the load for
	 * whatever it holds; it is saved only while non-null.
	 */
	AudioItem trackInfoItem;
	/**
	 * Whichever metadata task onPrepareDialog last started; onDestroy cancels it with interruption
	 * allowed.
	 */
	Loadable infoTask;
	/**
	 * These text fields fill the info dialog in onPrepareDialog and are saved across restarts; a
	 * null or empty value hides that section.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical offset of the info dialog's scroll view, captured on save and reapplied by a task
	 * posted to the scroll view.
	 */
	int trackInfoScrollY;
    
    // Audio services and task references
	AudioCacheService audioCacheService;
	/**
	 * Started by the cache receiver when its LOADED broadcast names this screen's cache file;
	 * onStop cancels it.
	 */
	CacheRefreshTask6 cacheLoadTask;
	/**
	 * Cleared in onDestroy; the code here tests it for null before each use.
	 */
	AudioService audioService;
	/**
	 * Reread from preferences on every onStart.
	 */
	private PlayMode streamMode = PlayMode.STREAM;
	private Toast toast = null;
	
	// Audio playback and single-track caching
	boolean audioServiceBound = false;
	/**
	 * Set when bindService is called and cleared in onStop, so a second bind is not started before
	 * the connection reports back.
	 */
	private boolean audioServiceBinding = false;
	/**
	 * Non-null exactly while registered: onStart sets and registers it, and onStop unregisters and
	 * nulls it.
	 */
	private Podcast12526$AudioServiceReceiver audioServiceReceiver;
	/**
	 * Cleared together with cacheServiceBinding in onStop, right after unbinding.
	 */
	boolean audioCacheBound;
	/**
	 * Same guard as audioServiceBinding, for the cache service connection.
	 */
	private boolean cacheServiceBinding;
	private Podcast12526$AudioCacheServiceReceiver cacheReceiver;
	
	// Audio playback and multi-track caching
	boolean playlistSyncPending;
    /**
     * Registered and cleared with the same null-field rule as the other receivers.
     */
    private Podcast12526$PlaylistManagerReceiver playlistReceiver;
    
	// Other broadcast receivers
	private Podcast12526$SetRingtoneReceiver ringtoneReceiver;
	
	// Context menu options
    private int listOffset;
    /**
     * These flags gate the matching context menu actions; an action whose flag is false does
     * nothing even when its group arrives.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * When false, the action-bar share item is removed and sharing goes only through the context
     * menu.
     */
    private boolean shareProviderEnabled = false;
    boolean pendingRestore = false;
	
	/**
	 * Created with the activity, so posted runnables run on the main thread and may touch views.
	 */
	private final Handler handler = new Handler();
    /**
     * -1 until onCreate reads the display rotation.
     */
    private int displayRotation = -1;
    
    /** An instance of {@link ServiceConnection} used to bind to the audio playback service. */
    private ServiceConnection audioConnection = new PlaybackServiceConnection(this);
    
    /** An instance of {@link ServiceConnection} used to bind to the audio cache service. */
    private ServiceConnection cacheConnection = new CacheServiceConnection7(this);
    
    private RepeatingTask coverLoader = new RepeatingTask(new BlinkTask(this));
    
    Runnable deferredAction = new ProgressUpdater2(this);

    /** {@inheritDoc} */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    } 
    
    /** {@inheritDoc} */
    @Override
	public void onBackPressed() {
        // The hooks run first, because super.onBackPressed finishes the activity by default.
        ActivityHooks.onBackPressed(this);
        super.onBackPressed();
    }

    /** {@inheritDoc} */
    @Override
    public void onClick(View view) {
    	// A null view is ignored, so no branch below needs its own check.
    	if (view != null) {
    		// Controls are told apart by view id, so one listener serves every button in the
    		// layout.
    		int controlId = view.getId();
    		if (controlId == R.id.play) {
    	        if (audioService != null) {
    	        	// The service gets this playlist before the play intent so that TRACK_INDEX
    	        	// refers to this list.
    	        	audioService.setPlaylist(playlist);
    	        	audioService.refresh();
    	            // The action and the target class both come from the bound service, so the
    	            // intent reaches that service's own class.
    	            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
    	            // Falls back to index 0 when there is no playlist.
    	            intent.putExtra("com.stream.alquran.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
    	            // Same player type value that bindAudioService sends.
    	            intent.putExtra("com.stream.alquran.extra.PLAYER_TYPE", 2);
    	            startService(intent);
    	        }
    		} else if (controlId == R.id.pause) {
    	        if (audioService != null) {
    	            // Pause and stop need no playlist or index; they act on whatever the service
    	            // is playing.
    	            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
    	            startService(intent);
    	        }
    		} else if (controlId == R.id.stop) {
    	        if (audioService != null) {
    	            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
    	            startService(intent);
    	        }
    		} else if (controlId == R.id.prev) {
    			// When the service is playing this list, the service moves to the other track.
    			// Otherwise only the local selection moves and the rows are redrawn, without
    			// starting playback.
    			if (isPlayingPlaylist()) {
    				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
    				startService(intent);
    			} else {
    				if (playlist != null) {
    					// previous() changes only the local playlist here; the redraw shows the
    					// newly selected row.
    					playlist.previous();
    					BaseAdapter adapter = (BaseAdapter) getListAdapter();
    					if (adapter != null) {
    						adapter.notifyDataSetChanged();
    					}
    				} else {
    					// Without a playlist there is nothing to move, so the user gets a toast.
    					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    				}
    			}
    		} else if (controlId == R.id.next) {
    			if (isPlayingPlaylist()) {
    				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
    				startService(intent);
    			} else {
    				if (playlist != null) {
    					playlist.moveToNext(AdvanceMode.MANUAL);
    					BaseAdapter adapter = (BaseAdapter) getListAdapter();
    					if (adapter != null) {
    						adapter.notifyDataSetChanged();
    					}
    				}  else {
    					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    				}
    			}
    		} else if (controlId == R.id.indicator_shuffle_box) {
    			if (getPlaybackOrder() == ShuffleMode.SEQUENTIAL) {
    				ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
    				String message = getString(R.string.audio_shuffle_is_on);
    			} else {
    				ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    				String message = getString(R.string.audio_shuffle_is_off);
    			}
    		} else if (controlId == R.id.indicator_repeat_box) {
    			// The current mode comes from the shared preferences file that setRepeatMode
    			// writes, not from the playlist. valueOf throws IllegalArgumentException if the
    			// stored name matches no RepeatMode constant.
    			RepeatMode repeatMode = RepeatMode.valueOf(getSharedPreferences("com.stream.alquran.SoundBoardActivity", MODE_PRIVATE)
    				.getString("REPEAT_MODE", RepeatMode.OFF.name()));
    			String message = "";
    			// Each press cycles the mode: OFF becomes ONE_TRACK, ONE_TRACK becomes ALL_TRACKS,
    			// and ALL_TRACKS returns to OFF, each with its own toast text.
    			switch (repeatMode) {
    			case OFF:
    				repeatMode = RepeatMode.ONE_TRACK;
    				message = getString(R.string.repeating_current_song);
    				break;
    				
    			case ONE_TRACK:
    				repeatMode = RepeatMode.ALL_TRACKS;
    				message = getString(R.string.repeating_all_songs);
    				break;
    				
    			case ALL_TRACKS:
    				repeatMode = RepeatMode.OFF;
    				message = getString(R.string.repeat_is_off);
    				break;
    			}  			
    			// Applies the mode to the service and the playlist and persists it. The toast
    			// appears only for a non-empty message.
    			setRepeatMode(repeatMode, message);
    		}
    	}
    }

    /** {@inheritDoc} */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean handled = false;
        
        // The item id is the raw adapter position stored by onCreateContextMenu. Adding listOffset
        // turns it into a playlist index.
        int index = item.getItemId();
        // An id of -1 carries no position, so the item falls through to super unhandled.
        if (index != -1) {
	        // For example, row 3 with listOffset 2 selects playlist item 5.
	        index += listOffset;
	        // Any item with a position counts as handled unless the default case resets the flag.
	        handled = true;
	        
	        switch (item.getGroupId()) {
	        case CONTEXT_MENU_CATEGORY_RINGTONE:
	        	if (ringtoneEnabled) {
	        		// setAsRingtone checks storage, telephony and the live-stream flag itself and
	        		// reports any refusal by toast.
	        		setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
	        	}
	            break;
	            
	        case CONTEXT_MENU_CATEGORY_NOTIFICATION:
	        	if (notificationEnabled) {
	        		setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
	        	}
	            break;
	            
	        case CONTEXT_MENU_CATEGORY_ALARM:
	        	if (alarmEnabled) {
	        		setAsRingtone(index, RingtoneManager.TYPE_ALARM);
	        	}
	            break;
	            
	        case CONTEXT_MENU_CATEGORY_SHARE:
	        	if (shareEnabled) {
	            	if (playlist != null) {
	            		AudioItem selectedItem = playlist.getItem(index);
	            		if (selectedItem != null) {
		            		String title = describeItem(selectedItem);
			                // An empty description is replaced by the "listening to" text with the
			                // theme label.
			                if (title.length() == 0) {
			                	title = getString(R.string.listening_to, ActionBarHelper.getTitle(this, themeIndex));
			                }
			                // The text is shared as a plain-text ACTION_SEND intent started
			                // directly, with no chooser.
			                Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			                emailIntent.setType("text/plain");
			                emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, title);
			                startActivity(emailIntent);
	            		} else {
	            			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	            		}
	            	} else {
	            		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	            	}
	        	}
	            break;
	            
	        case CONTEXT_MENU_CATEGORY_DOWNLOAD:
	        	if (playlist != null) {
	        		AudioItem selectedItem = playlist.getItem(index);
	        		// Only remote items that are not live streams can be downloaded. Any other
	        		// item is ignored without a message.
	        		if (selectedItem != null && selectedItem.isRemote() && !selectedItem.getSource().isLiveStream()) {
	        			// Calls the bound cache service directly when it is there. Otherwise it
	        			// sends an intent, which starts the service itself.
	        			if (audioCacheService != null) {
	        				// The last argument is the autoplay flag. It is true here and false
	        				// for download-only, matching the AUTOPLAY extra in the intent
	        				// fallback.
	        				audioCacheService.download(selectedItem.getUri(), false, true);
	        			} else {
				            // The fallback intent carries the same FROM_URI and AUTOPLAY extras
				            // that the cache receiver reads back on DOWNLOADED or
				            // ALREADY_IN_CACHE.
				            Intent downloadIntent = new Intent("com.stream.alquran.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				            downloadIntent.putExtra("com.stream.alquran.extra.FROM_URI", selectedItem.getUri());
				            downloadIntent.putExtra("com.stream.alquran.extra.AUTOPLAY", true);
				            startService(downloadIntent);
	        			}
	        		}
	        	}
	            break;
	            
	        case CONTEXT_MENU_CATEGORY_DOWNLOAD_ONLY:
	        	if (playlist != null) {
	        		AudioItem selectedItem = playlist.getItem(index);
	        		if (selectedItem != null && selectedItem.isRemote() && !selectedItem.getSource().isLiveStream()) {
	        			if (audioCacheService != null) {
	        				// Same call as the download case, but the last argument false asks for
	        				// no autoplay.
	        				audioCacheService.download(selectedItem.getUri(), false, false);
	        			} else {
				            Intent downloadIntent = new Intent("com.stream.alquran.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				            downloadIntent.putExtra("com.stream.alquran.extra.FROM_URI", selectedItem.getUri());
				            downloadIntent.putExtra("com.stream.alquran.extra.AUTOPLAY", false);
				            startService(downloadIntent);
	        			}
	        		}
	        	}
	            break;
	            
	        case CONTEXT_MENU_CATEGORY_CANCEL_DOWNLOAD:
	        	// Cancelling needs the bound service; unlike download and delete, there is no
	        	// intent fallback.
	        	if (playlist != null && audioCacheService != null) {
	        		// A null item means an invalid index, and the cancel is skipped.
	        		AudioItem selectedItem = playlist.getItem(index);
	        		if (selectedItem != null) {
	            		audioCacheService.cancelDownload(selectedItem.getUri());
	        		}
	        	}
	            break;
	
	        // Play and stream both go through playTrack, so both honour a saved seek position.
	        case CONTEXT_MENU_CATEGORY_PLAY:
	        	// playTrack sets the current index, hands the list to the service and sends PLAY
	        	// with any saved SEEK_TO.
	        	playTrack(index);
	            break;
	            
	        case CONTEXT_MENU_CATEGORY_STREAMING:
	        	playTrack(index);
	        	break;
	        	
	        case CONTEXT_MENU_CATEGORY_PAUSE:
	            if (audioService != null && playlist != null) {
	            	// Pause and stop act only when the service is playing this list and the index
	            	// is its current track. Otherwise the item is consumed silently.
	            	boolean playingCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
	            	// The && short-circuits, so the index is checked only when the service holds
	            	// this list.
	            	boolean isCurrentIndex = playingCurrentList && playlist.isCurrentIndex(index);
	            	if (isCurrentIndex) {
	            		// refresh and setActive precede the intent, the same order playTrack uses.
	            		audioService.refresh();
	            		audioService.setActive(true);
		                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
		                startService(intent);
	            	}
	            }
	            break;
	            
	        case CONTEXT_MENU_CATEGORY_STOP:
	            if (audioService != null && playlist != null) {
	            	boolean playingCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
	            	boolean isCurrentIndex = playingCurrentList && playlist.isCurrentIndex(index);
	            	if (isCurrentIndex) {
	            		audioService.refresh();
	            		audioService.setActive(true);
		                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
		                startService(intent);
	            	}
	            }
	            break;
	            
	        case CONTEXT_MENU_CATEGORY_REWIND:
	            if (audioService != null && playlist != null) {
	            	boolean playingCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
	            	boolean isCurrentIndex = playingCurrentList && playlist.isCurrentIndex(index);
	            	// success decides whether the rows are redrawn to show the cleared position.
	            	boolean success = false;
	            	if (isCurrentIndex) {
	            		audioService.refresh();
	            		audioService.setActive(true);
	            		// Rewinding the playing track also resets its saved position, so a later
	            		// playTrack does not seek back to the old point.
	            		audioService.seekTo(0);
	            		if (audioCacheService != null) {
	            			// The stored 0 becomes the saved seek position, which playTrack would
	            			// send as SEEK_TO 0.
	            			audioCacheService.putInt(playlist.getUri(index), 0);
	            		}
		                success = true;
	            	} else {
	            		// A track that is not current has only its saved position reset, which
	            		// needs the bound cache service.
	            		if (audioCacheService != null) {
	            			// A saved position of 0 also stops the context menu from offering
	            			// rewind for this row again.
	            			audioCacheService.putInt(playlist.getUri(index), 0);
	            			success = true;
	            		}
	            	}
	            	if (success) {
	            		BaseAdapter adapter = (BaseAdapter) getListAdapter();
	            		if (adapter != null) {
	            			adapter.notifyDataSetChanged();
	            		}
	            	}
	            }
	            break;
	            
	        case CONTEXT_MENU_CATEGORY_DELETE:
	            if (playlist != null) {
	        		// A null item skips the delete with no message.
	        		AudioItem selectedItem = playlist.getItem(index);
	        		if (selectedItem != null) {
	        			if (audioCacheService != null) {
	        				// Deletes through the bound service, or else through an intent that
	        				// starts the service to delete the file.
	        				audioCacheService.deleteFile(selectedItem.getUri());
	        			} else {
	        				Intent deleteIntent = new Intent("com.stream.alquran.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
	    		            deleteIntent.putExtra("com.stream.alquran.extra.FROM_URI", selectedItem.getUri());
	    		            startService(deleteIntent);
	        			}
	        		}
	            }
	            break;
	            
	        case CONTEXT_MENU_CATEGORY_METADATA:
	            if (playlist != null) {
	        		AudioItem selectedItem = playlist.getItem(index);
	        		if (selectedItem != null) {
	        			// The loader is chosen later, in onPrepareDialog, from the item's
	        			// live-stream flag.
	        			if (!selectedItem.getSource().isLiveStream()) {
		                    // trackInfoItem must be set before showDialog, because onPrepareDialog
		                    // reads it to choose and start the load.
		                    trackInfoItem = selectedItem;
		                    showDialog(TRACK_INFO_PROGRESS_DIALOG);
	        			} else {
	        				trackInfoItem = selectedItem;
		                    showDialog(TRACK_INFO_PROGRESS_DIALOG);
	        			}
	        		}
	            }
	            break;

	        default:
	        	handled = false;
	        	break;
	        }
        }
        
        // Unknown groups go to super so other context menus still work.
        return handled ? true : super.onContextItemSelected(item);
    }

    /** {@inheritDoc} */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The layout must be set before getListView and the findViewById calls below.
        setContentView(R.layout.audio_list);
        
        // Style the action bar
        if (themeIndex == -1) {
        	// Looked up once per instance; a value other than -1 is kept as it is.
        	themeIndex = ActionBarHelper.getThemeId(this);
        }
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
        	// The "list" key asks the helper whether this screen shows the home-as-up arrow.
        	ActionBarHelper.setupActionBar(ab, false, homeAsUpHelper.shouldUseHomeAsUp(this, "list"));
        	ActionBarHelper.applyTheme(this, ab, themeIndex);
        }
        
        ListView listView = getListView();
        
        // Makes a long press on a row call onCreateContextMenu.
        this.registerForContextMenu(listView);
        
        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null) {
          	// The background bitmap is loaded only when the layout has the image view.
          	ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.podcast12526_background_image);
        }
        
        View frosting = findViewById(R.id.background_frosting);
        if (frosting != null) {
        	// An alpha of 0x7F is 127 of 255, about half opacity over the background image.
        	frosting.setBackgroundColor(0x7F333333); // translucent grey
        }
        
        boolean infoScheduled = false;
        if (savedInstanceState != null) {
        	// The saved fields are read back under the same keys onSaveInstanceState writes.
        	showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
        	trackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
        	// A saved item means a metadata load was under way, so the playlist is loaded without
        	// a max age.
        	if (trackInfoItem != null) {
        		infoScheduled = true;
        	}
        	trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
        	trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
        	trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
        	trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
        	trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
        	trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
        	trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY, 0);
        	
        	// Retrieve the saved track title
        	statusText = savedInstanceState.getString(STATUS_TEXT);
        	// Restores the last title or error text shown before the restart.
        	if (statusText != null) {
        		// setTrackTitle stores the text back into statusText as well as showing it.
        		setTrackTitle(statusText);
        	}
        	        	
        	refreshInProgress = savedInstanceState.getBoolean(START_PROGGRESS_WHEN_ACTION_READY);
	    	needsRefresh = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
	    	playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }
        
        // Cleared on every create; bindListView acts on it only when it is set.
        playlistSyncPending = false;
        // If the manager is already loading or expanding, no second request is sent. The result
        // arrives through the playlist receiver.
        boolean loadingOrExpanding = Podcast12526_PlaylistManager.isLoadingOrExpanding(this);
        if (loadingOrExpanding) {
        	// On a fresh start there are no saved flags, so they are worked out from the
        	// resources.
        	if (savedInstanceState == null) {
        		// isExpandable reads the track type and file arrays to decide whether the manager
        		// must build the list.
        		playlistExpandable = Playlist.isExpandable(this, 
        			R.array.Podcast12526_track_types, R.array.Podcast12526_track_files);
	        	// needsRefresh follows expandability, so only expandable lists keep the refresh
	        	// menu item.
	        	needsRefresh = playlistExpandable;
        	}
	        // Only an expansion shows the spinner; a plain load does not.
	        if (Podcast12526_PlaylistManager.isExpanding(this)) {
	        	// A plain load in progress leaves the spinner off.
	        	showRefreshing();
	        }
        } else {
		    playlistExpandable = Playlist.isExpandable(this,
		    	R.array.Podcast12526_track_types, R.array.Podcast12526_track_files);
			if (playlistExpandable) {
	        	// An expandable list always keeps the refresh item, whatever the load later
	        	// replies.
	        	needsRefresh = true;
		        // The max age is 0 while track info is showing or pending, and otherwise
		        // DAY_IN_MILLIS (86,400,000 ms). The reply comes as PLAYLIST_LOADED or
		        // PLAYLIST_NOT_LOADED.
		        loadPlaylist(showingTrackInfo || infoScheduled ? 0 : DateUtils.DAY_IN_MILLIS);
			} else {
		        // Without expandable resources, the playlist is built here from the resource
		        // arrays and bound at once, with no manager round trip.
		        playlist = new PlaylistExpander(this).setName(PLAYLIST_PATH)
	        		.setTracks(this, R.array.Podcast12526_track_files, R.array.Podcast12526_track_titles, 
	        		R.array.Podcast12526_track_descriptions, R.array.Podcast12526_track_types)
	        		.setExpandMode(ExpandMode.MANUAL).setShuffleMode(getPlaybackOrder()).setRepeatMode(RepeatMode.OFF)
	        		.setDetailActivity("com.stream.alquran.Podcast12526_Episode").build();
		        // No sync is pending after a create, so this call only sets up the adapter and
		        // restores the saved scroll position.
		        bindListView(listView);
			}
		}

        // Activate the activity hooks
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        ActivityHooks.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));
        ThemeHelper.apply(this);
        
	    // Get the display rotation for later
	    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	    // getRotation returns one of the Surface.ROTATION_ constants.
	    if (display != null) {
	    	// Kept in displayRotation; -1 remains when no display is returned.
	    	displayRotation = display.getRotation();
	    }
    }
    
	/** {@inheritDoc} */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
        // Item ids below are the raw position. onContextItemSelected adds listOffset itself, so it
        // must not be added here as well.
        AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // The position is relative to the adapter; adding listOffset gives the playlist index.
        int baseIndex = adapterMenuInfo.position;
        // For example, row 1 with listOffset 2 looks up item 3, while the menu items still carry
        // 1.
        int index = listOffset + baseIndex;
        
        // With no playlist or an out-of-range index, the menu gets no header and no items.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem selectedItem = playlist.getItem(index);
            if (selectedItem != null) {
                menu.setHeaderTitle(selectedItem.getTitle());
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
        
	        // Play, download, rewind and delete items all need the bound cache service. Share is
	        // still offered without it.
	        if (audioCacheService != null) {
		        // Remote items not yet in the cache get download and stream items. Local or cached
		        // items get play items.
		        if (selectedItem != null && selectedItem.isRemote() && !selectedItem.isLocal() && !audioCacheService.isLoaded(selectedItem.getUri())) {
		            // The flag is static, so turning it off hides the download items on every
		            // instance.
		            if (cacheActionsEnabled) {
		        		boolean allowDownloading = false;
		                String uri = selectedItem.getUri();
		                if (audioCacheService != null) {
		                	// loadItem gives the item's cache state; it is called again for each
		                	// check below.
		                	CacheState state = audioCacheService.loadItem(uri);
		                	// Download is offered only when the item is not queued, downloading,
		                	// downloaded or playing.
		                	allowDownloading = state != CacheState.QUEUED && state != CacheState.DOWNLOADING
		                		&& state != CacheState.DOWNLOADED && state != CacheState.PLAYING;
		                }
		                if (allowDownloading) {
		                	// While the item is streaming, "download and play" is withheld, but
		                	// "download" is still offered.
		                	if (audioCacheService.loadItem(selectedItem.getUri()) != CacheState.STREAMING) {
		                		// Both download items carry the raw row position as their id, like
		                		// every item in this menu.
		                		menu.add(CONTEXT_MENU_CATEGORY_DOWNLOAD, adapterMenuInfo.position, 0, R.string.audio_context_menu_download_and_play);
		                	}
		                	menu.add(CONTEXT_MENU_CATEGORY_DOWNLOAD_ONLY, adapterMenuInfo.position, 0, R.string.audio_context_menu_download);
		                }
		            }
		            // Cancel appears while downloading whatever cacheActionsEnabled is.
		            if (audioCacheService != null && audioCacheService.loadItem(selectedItem.getUri()) == CacheState.DOWNLOADING) {
		            	menu.add(CONTEXT_MENU_CATEGORY_CANCEL_DOWNLOAD, adapterMenuInfo.position, 0, R.string.audio_context_menu_cancel_download);
		            }
		            boolean allowPlayback = false;
		            if (audioCacheService != null) {
		                CacheState currentState = audioCacheService.loadItem(selectedItem.getUri());
		                // Stream is offered only when the item is not already streaming,
		                // downloading, downloaded or playing.
		                allowPlayback = currentState != CacheState.STREAMING && currentState != CacheState.DOWNLOADING 
		                	&& currentState != CacheState.DOWNLOADED && currentState != CacheState.PLAYING;
		            }
		            if (allowPlayback) {
	            		// Streaming goes through playTrack, the same path as play.
	            		menu.add(CONTEXT_MENU_CATEGORY_STREAMING, adapterMenuInfo.position, 0, R.string.audio_context_menu_stream);
		            } 
	                // isCurrentIndex is true only when the service is playing this list and the
	                // index is its current track.
	                boolean playingCurrentList = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
	                boolean isCurrentIndex = playingCurrentList && playlist.isCurrentIndex(index);
		            // Pause needs a running service; stop also appears while preparing.
		            if (isCurrentIndex && audioService.isPlaying()) {
		            	menu.add(CONTEXT_MENU_CATEGORY_PAUSE, adapterMenuInfo.position, 0, R.string.audio_context_menu_pause);
		            }
		            if (isCurrentIndex && (audioService.isPlaying() || audioService.isPreparing())) {
		            	menu.add(CONTEXT_MENU_CATEGORY_STOP, adapterMenuInfo.position, 0, R.string.audio_context_menu_stop);
		            	// If the seek position is greater than zero, create the Rewind menu item
			            if (audioService != null && audioService.getPosition() > 0) {
			            	menu.add(CONTEXT_MENU_CATEGORY_REWIND, adapterMenuInfo.position, 0, R.string.audio_context_menu_rewind);
			            }
		            } else {
		                // If there is a seek position saved in the cache, create the Rewind menu item
		                if (audioCacheService.getInt(selectedItem.getUri()) > 0) {
		                	menu.add(CONTEXT_MENU_CATEGORY_REWIND, adapterMenuInfo.position, 0, R.string.audio_context_menu_rewind);
		                }
		            }
		        } else {
	               // Create menu items
	                boolean playingCurrentList = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
	                // Unlike the remote branch, rewind here depends on the service's live position
	                // only for the current track.
	                boolean isCurrentIndex = playingCurrentList && playlist.isCurrentIndex(index);
	                // For local or cached items, the playlist's own state decides which items
	                // appear. Play appears unless this is the current track and it is playing.
	                // Pause appears while playing or preparing. Stop appears unless stopped.
	                PlaybackState state = playlist.getState();
	                if (!isCurrentIndex || state != PlaybackState.Playing) {
	                	// Play also appears for the current track while it is paused, preparing or
	                	// stopped.
	                	menu.add(CONTEXT_MENU_CATEGORY_PLAY, adapterMenuInfo.position, 0, R.string.audio_context_menu_play);
	                }
	                if (isCurrentIndex) {
	                	if (state == PlaybackState.Playing || state == PlaybackState.Preparing) {
	                		// Pause is offered while preparing too, which the remote branch does
	                		// not do.
	                		menu.add(CONTEXT_MENU_CATEGORY_PAUSE, adapterMenuInfo.position, 0, R.string.audio_context_menu_pause);
	                	}
	                	if (state != PlaybackState.Stopped) {
	                		menu.add(CONTEXT_MENU_CATEGORY_STOP, adapterMenuInfo.position, 0, R.string.audio_context_menu_stop);
	                	}
	                	// If the seek position is greater than zero, create the Rewind menu item
			            if (audioService != null && audioService.getPosition() > 0) {
			            	// The live position needs the bound service; for other rows the
			            	// cache's saved position is checked.
			            	menu.add(CONTEXT_MENU_CATEGORY_REWIND, adapterMenuInfo.position, 0, R.string.audio_context_menu_rewind);
			            }
	                } else {
	                    // If there is a seek position saved in the cache, create the Rewind menu item
	                    if (audioCacheService.getInt(selectedItem.getUri()) > 0) {
	                    	menu.add(CONTEXT_MENU_CATEGORY_REWIND, adapterMenuInfo.position, 0, R.string.audio_context_menu_rewind);
	                    }
	                }
	                if (selectedItem != null) {
		                // Delete is offered only for files the cache service holds.
		                if (audioCacheService.isLoaded(selectedItem.getUri())) {
		                	menu.add(CONTEXT_MENU_CATEGORY_DELETE, adapterMenuInfo.position, 0, R.string.audio_context_menu_delete);
		                }
	                }
		        }
	        }

            // If share is enabled, create the Share menu item
            if (shareEnabled) {
            	menu.add(CONTEXT_MENU_CATEGORY_SHARE, adapterMenuInfo.position, 0, R.string.audio_context_menu_share);
            }
            // Track info is always offered for a valid index, with or without the cache service.
            menu.add(CONTEXT_MENU_CATEGORY_METADATA, adapterMenuInfo.position, 0, R.string.audio_context_menu_get_track_info);
        }
    }

	/** {@inheritDoc} */
    @Override
    protected Dialog onCreateDialog(int id) {
    	Dialog dialog;
    	
        switch(id) {
            case ABOUT_DIALOG:
            	// The about dialog is built entirely by AboutDialog.
            	dialog = AboutDialog.createAboutDialog(this);
                break;
                
	    	case TRACK_INFO_DIALOG:
	            // The view is inflated once with no parent, because the dialog builder attaches
	            // it.
	            LayoutInflater trackInflater = LayoutInflater.from(this);
	            // Kept in a field because onPrepareDialog and onSaveInstanceState read the fields
	            // and scroll view from it.
	            trackInfoView = trackInflater.inflate(R.layout.audio_track_info, null);
	            dialog = new AlertDialog.Builder(this)
	            	.setTitle(R.string.track_info_dialog_title)
	            	.setView(trackInfoView)
	            	.setPositiveButton(android.R.string.ok, new ClickDismissListener(this))
	            	.setOnCancelListener(new CancelListener(this))
	            	.create();
	    		break;
	    		
	    	case TRACK_INFO_PROGRESS_DIALOG:
	    		// Indeterminate, because the metadata load reports no progress.
	    		ProgressDialog infoDialog = new ProgressDialog(this);
	    		dialog = infoDialog;
	            infoDialog.setMessage(getString(R.string.getting_track_info));
	            infoDialog.setIndeterminate(true);
	            // Cancelling the progress dialog stops the metadata task.
	            infoDialog.setOnCancelListener(new CancelTaskListener2(this));
	        	break;

	    	default:
	    		// Ids not handled here go to super, which returns null for them.
	    		dialog = super.onCreateDialog(id);
	    		break;
        }
        
        return dialog;
	}

	/** {@inheritDoc} */
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        
        // The action-bar share provider is used only when enabled. Otherwise the share item is
        // removed, and sharing stays in the context menu.
        if (shareProviderEnabled) {
	        MenuItem shareMenu = menu.findItem(R.id.share);
	        if (shareMenu != null) {
	        	ShareActionProvider shareProvider = (ShareActionProvider) shareMenu.getActionProvider();
	    		if (shareProvider != null) {
	    			shareProvider.setShareHistoryFileName("share_history.xml");
	    			// The share intent is built once, when the menu is created, so it reflects the
	    			// track playing at that moment.
	    			shareProvider.setShareIntent(createShareIntent());
	    		}
	        }
        } else {
        	// Removing the item by id does nothing if the menu resource lacks it.
        	menu.removeItem(R.id.share);
        }
        
	    // The theme's common items are added after the share decision and before the refresh
	    // decision.
	    ActionBarHelper.addCommonItems(inflater, menu, true);
	    
	    // The refresh item exists only while needsRefresh is set. refreshMenuItem is null
	    // otherwise, so showRefreshing falls back to the flag.
	    if (needsRefresh) {
	        // Kept so showRefreshing and hideRefreshing can swap its action view later.
	        refreshMenuItem = menu.findItem(R.id.refresh);
	        // Applies a spinner requested before this menu was built.
	        if (refreshInProgress) {
	        	showRefreshing();
	        }
	    } else {
	    	// Cleared so showRefreshing falls back to the pending flag instead of touching a
	    	// removed item.
	    	refreshMenuItem = null;
	    	menu.removeItem(R.id.refresh);
	    }
	    
        return super.onCreateOptionsMenu(menu);
    }
    
    /** {@inheritDoc} */
    @Override
    protected void onDestroy() {
    	ActivityHooks.onDestroy(this);
        super.onDestroy();
                
        // Cancelling here stops a late result from writing into a destroyed activity's fields and
        // dialogs.
        if (infoTask != null) {
        	// Stops a metadata load still running and drops the references that its result would
        	// use.
        	infoTask.cancel(true);
        	infoTask = null;
        }
        // The service binding itself was already released in onStop; only the references are
        // dropped here.
        trackInfoItem = null;
        audioService = null;
        
        if (backgroundImage != null) {
            // Clearing both drawables releases the background bitmap along with the view.
            backgroundImage.setImageDrawable(null);
        	backgroundImage.setBackgroundDrawable(null);
        	backgroundImage = null;
        }
    }

    /** {@inheritDoc} */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
    	// For example, row 0 with listOffset 0 opens track 0.
    	int location = listOffset + position;
    	// Negative locations open nothing.
    	if (location >= 0) {
    	    Intent descriptionIntent = new Intent(this, Podcast12526_Episode.class);
    	    // CLEAR_TOP brings an existing episode screen back and finishes anything above it,
    	    // instead of stacking another copy.
    	    descriptionIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	    // This TRACK_INDEX key has no prefix, unlike the extra sent to the audio service.
    	    descriptionIntent.putExtra("TRACK_INDEX", location);
    	    // The playlist is handed over through the manager's shared slot before launch; only
    	    // the index travels in the intent.
    	    Podcast12526_PlaylistManager.setCurrentPlaylist(playlist);
    	    ActivityHooks.launch(this, new ActivityStarter(this, descriptionIntent));
    	}
		super.onListItemClick(l, v, position, id);
	}
    
	/** {@inheritDoc} */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        
        switch (item.getItemId()) {
        // Stop is marked handled even without a service, so the press is consumed.
        case R.id.stop:
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
        	break;
        	
        case R.id.preferences:
            // Preferences open as a separate activity; changes are picked up in the next onStart.
            startActivity(new Intent(this, PodcastPreferences.class));
        	handled = true;
        	break;
        	
        case R.id.refresh:
        	// Saves the scroll position first, because the expanded list rebinds the adapter.
        	saveListState();
            // expandPlaylist also shows the spinner until the manager replies.
            expandPlaylist();
            handled = true;
        	break;
        	
        case R.id.share:
            // Built fresh from the current track at the time of the press.
            startActivity(createShareIntent());
            handled = true;
        	break;
         
        case R.id.shuffle_mode_on: {
        	ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
        	break;
        }

        case R.id.shuffle_mode_off: {
        	ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        	break;
        }
        	
        // With no playlist, the repeat items stay unhandled and fall through to the theme handler
        // and super.
        case R.id.repeat_mode_off:
	        // A null message makes setRepeatMode change the mode without a toast.
	        if (playlist != null) {
	        	setRepeatMode(RepeatMode.OFF, null);
	        	handled = true;
	        }
	        break;
        
        case R.id.repeat_mode_single:
	        if (playlist != null) {
	        	setRepeatMode(RepeatMode.ONE_TRACK, null);
	        	handled = true;
	        }
	        break;
        
        case R.id.repeat_mode_all:
	        if (playlist != null) {
	        	setRepeatMode(RepeatMode.ALL_TRACKS, null);
	        	handled = true;
	        }
	        break;
        
        case R.id.goto_current_track:
        	// Issue an intent to open the player activity
        	if (playlist != null && audioService != null) {
        		// The player opens only when the service holds this list and a track is selected.
        		boolean fromPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            	int currentIndex = playlist.getCurrentIndex();
            	// A current index of -1 means no track is selected, so the player is not opened.
            	if (fromPlaylist && currentIndex != -1) {
            		// CLEAR_TOP reuses an existing episode screen instead of stacking another.
            		Intent intent = new Intent(this, Podcast12526_Episode.class);
            		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            		intent.putExtra("TRACK_INDEX", currentIndex);
            		Podcast12526_PlaylistManager.setCurrentPlaylist(playlist);
            		startActivity(intent);
            	} else {
            		Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            	}
        	} else {
        		Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        	}
	        // Handled in every outcome, because a toast is the reply when there is no current
	        // track.
	        handled = true;
	        break;
        }
        
        // Own items first, then the theme's extra items, then super.
        return handled || ActionBarHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
    }
    
    /** {@inheritDoc} */
	@Override
    protected void onPause() {
    	ActivityHooks.onPause(this);
        super.onPause();
        
        // The scroll position goes to preferences here so it survives even when no instance state
        // is saved.
        saveListState();
        retainingInstance = false;
    }

    /** {@inheritDoc} */
	@Override
    protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
        
		switch (id) {
        case TRACK_INFO_DIALOG:
        	// Each field's heading, divider line and text are shown together and hidden (GONE)
        	// together whenever the value is null or empty.
        	if (showingTrackInfo && trackInfoView != null) {
                // An empty title falls back to the track_has_no_title text instead of hiding the
                // row.
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                	if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                		titleView.setText(trackInfoTitle);
                	} else {
                		titleView.setText(getString(R.string.track_has_no_title));
                	}
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // For example, an artist of "" hides its heading, line and text, while an artist
                // "X" shows all three with X.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                	if (artistHeading != null) {
                		artistHeading.setVisibility(View.VISIBLE);
                	}
                	if (artistLine != null) {
                		artistLine.setVisibility(View.VISIBLE);
                	}
                	if (artistView != null) {
                		artistView.setText(trackInfoArtist);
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
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                	if (albumHeading != null) {
                		albumHeading.setVisibility(View.VISIBLE);
                	}
                	if (albumLine != null) {
                		albumLine.setVisibility(View.VISIBLE);
                	}
                	if (albumView != null) {
                		albumView.setText(trackInfoAlbum);
                		albumView.setVisibility(View.VISIBLE);
                	}
                } else {
                	if (albumHeading != null) {
                		albumHeading.setVisibility(View.GONE);
                	}
                	if (albumLine != null) {
                		albumLine.setVisibility(View.GONE);
                	}
                	if (albumView != null) {
                		albumView.setVisibility(View.GONE);
                	}
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                	if (yearHeading != null) {
                		yearHeading.setVisibility(View.VISIBLE);
                	}
                	if (yearLine != null) {
                		yearLine.setVisibility(View.VISIBLE);
                	}
                	if (yearView != null) {
                		yearView.setText(trackInfoYear);
                		yearView.setVisibility(View.VISIBLE);
                	}
                } else {
                	if (yearHeading != null) {
                		yearHeading.setVisibility(View.GONE);
                	}
                	if (yearLine != null) {
                		yearLine.setVisibility(View.GONE);
                	}
                	if (yearView != null) {
                		yearView.setVisibility(View.GONE);
                	}
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                	if (shoutcastHeading != null) {
                		shoutcastHeading.setVisibility(View.VISIBLE);
                	}
                	if (shoutcastLine != null) {
                		shoutcastLine.setVisibility(View.VISIBLE);
                	}
                	if (shoutcastView != null) {
                		shoutcastView.setText(trackInfoShoutcast);
                		shoutcastView.setVisibility(View.VISIBLE);
                	}
                } else {
                	if (shoutcastHeading != null) {
                		shoutcastHeading.setVisibility(View.GONE);
                	}
                	if (shoutcastLine != null) {
                		shoutcastLine.setVisibility(View.GONE);
                	}
                	if (shoutcastView != null) {
                		shoutcastView.setVisibility(View.GONE);
                	}
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                	if (descriptionHeading != null) {
                		descriptionHeading.setVisibility(View.VISIBLE);
                	}
                	if (descriptionLine != null) {
                		descriptionLine.setVisibility(View.VISIBLE);
                	}
                	if (descriptionView != null) {
                		descriptionView.setText(trackInfoDescription);
                		descriptionView.setVisibility(View.VISIBLE);
                        // Only a non-empty description posts the scroll restore; otherwise the
                        // offset is left as it was.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
	                    if (scrollView != null) {
		                    // Posted to the view's queue, so the scroll runs after this method has
		                    // put the new text in place.
		                    scrollView.post(new ScrollToPositionTask2(this, scrollView));
	                    }
                	}
                } else {
                	if (descriptionHeading != null) {
                		descriptionHeading.setVisibility(View.GONE);
                	}
                	if (descriptionLine != null) {
                		descriptionLine.setVisibility(View.GONE);
                	}
                	if (descriptionView != null) {
                		descriptionView.setVisibility(View.GONE);
                	}
                }
        	}
        	break;
        	
        // Showing the progress dialog starts the load. Live streams use ProgressTask with the
        // metadata callback; every other track uses TrackInfoCallback5.
        case TRACK_INFO_PROGRESS_DIALOG:
        	// The item is read once into a local; the same item is written back before the load
        	// starts.
        	AudioItem selectedItem = trackInfoItem;
        	if (selectedItem != null) {
        		if (selectedItem.getSource().isLiveStream()) {
	                trackInfoItem = selectedItem;
			        StreamInfoCallback3 callback = new StreamInfoCallback3(this, selectedItem);
			        ProgressTask progressTask = new ProgressTask(callback);
			        // Stored in infoTask so onDestroy can cancel it.
			        infoTask = progressTask;
			        progressTask.execute(selectedItem.getUri());
        		} else {
	                trackInfoItem = selectedItem;
			        TrackInfoCallback5 callback = new TrackInfoCallback5(this, selectedItem);
			        // Assets are opened by file descriptor, with the playlist folder prefixed when
			        // it is non-empty. For example, folder "audio" and URI "a.mp3" give
			        // "audio/a.mp3".
			        if (selectedItem.isAsset()) {
			            MetadataLoadTask loadTask = new MetadataLoadTask(callback);
			            infoTask = loadTask;
			            try {
			            	String fileName = selectedItem.getUri();
			            	String folder = playlist != null ? playlist.getFolder() : null;
			            	if (folder != null && !"".equals(folder)) {
			            		fileName = folder + "/" + fileName;
			            	}
				            // openFd throws IOException when the asset is missing, which leads to
				            // the catch below.
				            loadTask.execute(getAssets().openFd(fileName));
			            } catch (IOException e) {
			            	e.printStackTrace();
			            	// The task and item are cleared before posting, so a later save
			            	// records no pending request for the failed item.
			            	infoTask = null;
			            	trackInfoItem = null;
			                if (handler != null) {
			                	// Posted rather than run at once, so the follow-up runs after
			                	// onPrepareDialog has returned.
			                	handler.post(new TrackInfoRunnable3(this, selectedItem));
			                }
			            }
			        } else {
				        // Non-asset items are loaded by passing their URI string to
				        // MetadataLoader.
				        MetadataLoader loader = new MetadataLoader(callback);
				        infoTask = loader;
				        loader.execute(selectedItem.getUri());
			        }
        		}
        	} else if (handler != null) {
        		// A progress dialog with no item reports failure through the handler.
        		handler.post(new UnableToGetTrackInfoTask(this));
        	}
        	break;
        }
    }
	
	/** {@inheritDoc} */
	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
		// Enable the Goto Current Track item only if a track is playing
        final MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
        	// Same condition as the click handler, so the item is never shown when a click would
        	// only toast.
        	if (playlist != null && audioService != null) {
        		boolean fromPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            	int currentIndex = playlist.getCurrentIndex();
            	// Shown only while the service is playing this list and a track is selected, which
            	// matches the check in onOptionsItemSelected.
            	item.setVisible(fromPlaylist && currentIndex != -1);
        	} else {
        		item.setVisible(false);
        	}
        }
        
		return super.onPrepareOptionsMenu(menu);
	}

	/** {@inheritDoc} */
	@Override
	protected void onRestart() {
		super.onRestart();
        // Only expandable playlists are re-synced with the manager. An EXPANDED list is expanded
        // again; a SAVED one is reloaded with a one-day max age.
        if (playlistExpandable) {
	        // ActivityHooks.onRestart runs only for expandable playlists.
	        ActivityHooks.onRestart();
	    	// Only EXPANDED and SAVED trigger work; any other status leaves the list as it is.
	    	PlaylistStatus listState = Podcast12526_PlaylistManager.readStatus(this);
	    	if (listState == PlaylistStatus.EXPANDED) {
	        	expandPlaylist();
	    	} else if (listState == PlaylistStatus.SAVED) {
		        loadPlaylist(DateUtils.DAY_IN_MILLIS);
	    	}
        }
	}

    /** {@inheritDoc} */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    	// Runs after onStart, so savedListState is set before onResume applies it.
    	super.onRestoreInstanceState(savedInstanceState);
    	
    	// Retrieve the saved list state
        savedListState = savedInstanceState.getParcelable(LIST_STATE);
    }

    /** {@inheritDoc} */
    @Override
    protected void onResume() {
	    super.onResume();
	    // Applied once, after the adapter exists, then cleared so a later resume does not jump
	    // back.
	    if (savedListState != null) {
        	// Restores the ListView's own state, on top of the position bindListView read from
        	// preferences.
        	getListView().onRestoreInstanceState(savedListState); // Restore the list state
        	savedListState = null;
	    }
	    
        ActivityHooks.onResume(this);
	}
	
	/** {@inheritDoc} */
	@Override
	public Object onRetainNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change.
        retainingInstance = true;
        // The flag is the only effect; the retained object is whatever super returns.
        return super.onRetainNonConfigurationInstance();
	}
	
	/** {@inheritDoc} */
	@Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState); // Save the standard activity state
        
        // Save the ListView's settings
    	savedListState = getListView().onSaveInstanceState();
        // Also kept in the field so that a later onResume can apply it.
        outState.putParcelable(LIST_STATE, savedListState);
        
        if (trackInfoItem != null) {
    	    // Written only while a load is pending. onCreate treats its presence as a scheduled
    	    // info request.
    	    outState.putParcelable(GETTING_TRACK_INFO, trackInfoItem);
        }
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is refreshed only while the dialog is visible; otherwise the last
        // value is not saved.
        if (showingTrackInfo && trackInfoView != null) {
	        View trackScrollView = trackInfoView.findViewById(R.id.scrollview);
	        if (trackScrollView != null) {
	            // Reading getScrollY also updates the field, so a later show in this instance
	            // starts from the same place.
	            trackInfoScrollY = trackScrollView.getScrollY();
	            outState.putInt(TRACK_INFO_SCROLLY, trackInfoScrollY);
	        }
        }
	    // The strings are written even when null; Bundle accepts null values and getString returns
	    // them as null.
	    outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
	    outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
	    outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
	    outState.putString(TRACK_INFO_YEAR, trackInfoYear);
	    outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
	    outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        
        // Saved under the START_PROGGRESS key, which onCreate reads back into refreshInProgress.
        outState.putBoolean(START_PROGGRESS_WHEN_ACTION_READY, refreshInProgress);
        // Without this, the refresh item would be removed after recreation until the next
        // expandability check.
        outState.putBoolean(NEED_REFRESH_ACTION, needsRefresh);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        
        // Save the contents of the track title view
        outState.putString(STATUS_TEXT, statusText);
    }

    /** {@inheritDoc} */
	@Override
	protected void onStart() {
		// Hooks and the action bar update run before any binding, so the theme is in place early.
		super.onStart();
        ActivityHooks.onStart(this);
	    ActionBarHelper.updateActionBar(getSupportActionBar(), themeIndex);

	    // The play mode is reread on every start, so preference changes take effect on return.
	    streamMode = PodcastPreferences.getPlayMode(this);
		
        // bindAudioService checks its own bound and binding flags, so repeated starts bind once.
        bindAudioService();

    	// Both flags are cleared in onStop, so every start binds once.
    	if (!audioCacheBound && !cacheServiceBinding) {
        	cacheServiceBinding = true;
        	// BIND_AUTO_CREATE creates the cache service if needed; the START action travels in
        	// the bind intent.
        	bindService(new Intent("com.stream.alquran.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    	}
    	
    	// Each receiver is registered once per start and unregistered in onStop; the null field is
    	// what allows the next registration.
    	if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.stream.alquran.AudioCache.broadcast.DOWNLOADED");
	        filter.addAction("com.stream.alquran.AudioCache.broadcast.STATUS_CHANGE");
	        filter.addAction("com.stream.alquran.AudioCache.broadcast.ALREADY_IN_CACHE");
	        filter.addAction("com.stream.alquran.AudioCache.broadcast.DELETED");
	        filter.addAction("com.stream.alquran.AudioCache.broadcast.LOADED");
	        filter.addAction("com.stream.alquran.AudioCache.broadcast.CANCELLED");
	        filter.addAction("com.stream.alquran.AudioCache.broadcast.ERROR");
	        // Adding CATEGORY_DEFAULT still lets broadcasts without categories match, because
	        // matching only requires each of the intent's categories to be in the filter.
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        
	        cacheReceiver = new Podcast12526$AudioCacheServiceReceiver(this);
	        if (cacheReceiver != null) {
	        	registerReceiver(cacheReceiver, filter);
	        }
    	}
    	
    	if (audioServiceReceiver == null) {
            // The audio receiver itself ignores everything unless the service holds this screen's
            // playlist.
            IntentFilter filter = new IntentFilter("com.stream.alquran.broadcast.STATE_CHANGED");
            filter.addAction("com.stream.alquran.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.stream.alquran.broadcast.POSITION_CHANGED");
            filter.addAction("com.stream.alquran.broadcast.TRACK_CHANGED");
            filter.addAction("com.stream.alquran.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Podcast12526$AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
    	}
    	
		if (ringtoneReceiver == null) {
            // Registered like the others, although its handler acts on neither action.
            IntentFilter filter = new IntentFilter("com.stream.alquran.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.stream.alquran.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new Podcast12526$SetRingtoneReceiver(this);
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}
		
		if (playlistReceiver == null) {
	        // Manager actions carry the Podcast12526 prefix, so this receiver ignores broadcasts
	        // meant for other screens' managers.
	        IntentFilter filter = new IntentFilter("com.stream.alquran.Podcast12526.PlaylistManager.broadcast.PLAYLIST_LOADED");
	        filter.addAction("com.stream.alquran.Podcast12526.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	        filter.addAction("com.stream.alquran.Podcast12526.PlaylistManager.broadcast.PLAYLIST_SAVED");
	        filter.addAction("com.stream.alquran.Podcast12526.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	        filter.addAction("com.stream.alquran.Podcast12526.PlaylistManager.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        
	        playlistReceiver = new Podcast12526$PlaylistManagerReceiver(this);
	        if (playlistReceiver != null) {
	        	registerReceiver(playlistReceiver, filter);
	        }
        }
	}
    
	/** {@inheritDoc} */
	@Override
	protected void onStop() {
		// The save runs before the services are unbound.
		super.onStop();
		
		// The expandable playlist is saved unless the manager is already saving or expanding it.
		if (playlistExpandable) {
			// If there is a playlist to manage, save it
			if (!Podcast12526_PlaylistManager.isSavingOrExpanding(this)) {
	            // savePlaylist puts the playlist in the manager's shared slot before starting the
	            // save.
	            savePlaylist();
			}
		}
		
		// The refresh task is cancelled so it does not outlive the cache binding that is released
		// below.
		if (cacheLoadTask != null) {
			// Cancelled with interruption allowed, then dropped so a later LOADED broadcast can
			// start a new one.
			cacheLoadTask.cancel(true);
			cacheLoadTask = null;
		}
		
		if (audioServiceBound) {
			unbindService(audioConnection);
			audioServiceBound = false;
			// Both flags are reset, so onStart binds again.
			audioServiceBinding = false;
		}
		
    	PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
		// The adapter may not exist yet if no playlist was ever bound.
		if (adapter != null) {
			// The adapter is detached from the cache service before the unbind, so rows stop
			// reading an unbound service.
			adapter.setStatusSource(null);
		}
		if (audioCacheBound) {
			unbindService(cacheConnection);
			// Both cache flags are reset together, so the next onStart binds again.
			audioCacheBound = false;
			cacheServiceBinding = false;
		}
		
		if (cacheReceiver != null) {
			// unregisterReceiver throws IllegalArgumentException for a receiver that is not
			// registered, so the null field guards each call.
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		
		if (audioServiceReceiver != null) {
	    	unregisterReceiver(audioServiceReceiver);
	    	audioServiceReceiver = null;
		}
		
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		// These views are looked up again on demand after the next start.
		trackTitleView = null;
		// A null seekBar makes the service receiver skip position updates until it is set again.
		seekBar = null;
		
		// Clears the spinner and the pending flag, so a stale spinner is not restored.
		hideRefreshing();
		// The hooks run last, after every binding and receiver is released.
		ActivityHooks.onStop(this);
	}
	
	/** {@inheritDoc} */
	@Override
	protected void onUserLeaveHint() {
	}

    /** Asks the playlist manager to expand the playlist resources and save the result. */
	final void expandPlaylist() {
        // The reply comes back as PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING, through the
        // playlist receiver.
        Intent expandIntent = new Intent("com.stream.alquran.Podcast12526.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast12526_PlaylistManager.class);
        // An empty playlist carrying only its name and modes. The manager fills it from the
        // resource ids in the intent.
        Playlist expansionPlaylist = new PlaylistExpander(this).setName(PLAYLIST_PATH).setExpandMode(ExpandMode.MANUAL).setShuffleMode(getPlaybackOrder())
        	.setRepeatMode(RepeatMode.OFF).setDetailActivity("com.stream.alquran.Podcast12526_Episode").build();
        // If no playlist can be built, the list is bound with whatever playlist already exists.
        if (expansionPlaylist == null) {
        	Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
        	bindListView(getListView());
        } else {
        	// Published through setCurrentPlaylist before the service starts; the receiver later
        	// reads the expanded result from the same slot.
        	Podcast12526_PlaylistManager.setCurrentPlaylist(expansionPlaylist);
	        // Only resource ids travel in the intent, not the array contents.
	        expandIntent.putExtra("com.stream.alquran.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast12526_track_files);
	        expandIntent.putExtra("com.stream.alquran.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast12526_track_titles);
	        expandIntent.putExtra("com.stream.alquran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast12526_track_descriptions);
	        expandIntent.putExtra("com.stream.alquran.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast12526_track_types);
	        // The same file name that loadPlaylist and savePlaylist use.
	        expandIntent.putExtra("com.stream.alquran.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
	        // The manager saves the list after expanding it, so the next start can load it without
	        // expanding.
	        expandIntent.putExtra("com.stream.alquran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
	        // Started as a service request, so the work goes on even if this screen stops.
	        startService(expandIntent);
	        // The spinner stays until a PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING error
	        // arrives.
	        showRefreshing();
        }
    }
	
	/** Returns the current playback order. */
	final ShuffleMode getPlaybackOrder() {
        ShuffleMode order = ShuffleMode.SEQUENTIAL;
        if (order == null) {
    		if (playlist != null) {
    			order = playlist.getShuffleMode();
    		} else if (audioService != null) {
            	order = audioService.getShuffleMode();
            } else {
            	order = ShuffleMode.SEQUENTIAL;
            }
        }

        return order;
	}
	
    /** Asks the playlist manager to load the saved playlist if it is not older than the given age. */
	private void loadPlaylist(long maxAge) {
        // The reply arrives as a broadcast that the playlist receiver handles.
        Intent loadIntent = new Intent("com.stream.alquran.Podcast12526.PlaylistManager.action.LOAD", null, this, Podcast12526_PlaylistManager.class);
        loadIntent.putExtra("com.stream.alquran.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        // Maximum age of the saved file in milliseconds. If it is too old or missing, the manager
        // replies PLAYLIST_NOT_LOADED, which triggers an expansion.
        loadIntent.putExtra("com.stream.alquran.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }
	
	/** Binds the indicated list view to the selected list adapter. */
	void bindListView(ListView listView) {
		// A null list view makes the whole call do nothing.
		if (listView != null) {
            // Create the list adapter, or update the existing one with the playlist and cache service
            if (getListAdapter() == null) {
                // The first bind creates the adapter; later binds only swap the playlist into the
                // existing one.
                setListAdapter(new PlaylistAdapter(this, playlist, audioCacheService, R.layout.podcast_list_row_podcast12526));
            } else {
            	// Later binds keep the adapter object, so its rows and scroll position carry over.
            	PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
    			if (adapter != null) {
    				adapter.setPlaylist(playlist);
    				// The adapter gets a status source only while the cache service is bound.
    				if (audioCacheService != null) {
    					// Without a bound cache service the adapter keeps its previous status
    					// source.
    					adapter.setStatusSource(audioCacheService);
    				}
    			}
            }
            
            // Restore the list state
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
            	// Reads the values written by saveListState. The 0 defaults put the list at its
            	// top.
            	int listIndex = prefs.getInt("listIndex", 0);
            	int listTop = prefs.getInt("listTop", 0);
            	// Restores the position saved by saveListState; for example, index 5 and top -30
            	// put row 5 thirty pixels above the top edge.
            	getListView().setSelectionFromTop(listIndex, listTop);
            }
		
			// The sync needs both a playlist and a bound service; if either is missing, the flag
			// stays set for a later bind.
			if (playlistSyncPending && playlist != null && audioService != null) {
				boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
				// Playback restarts at track 0 only while the service is playing or preparing a
				// different list.
				if ((audioService.isPlaying() || audioService.isPreparing()) && !sameList) {
					// playTrack(0) hands this list to the service and starts its first track.
					playTrack(0);
				}
				// Cleared once handled, so the sync runs only once per request.
				playlistSyncPending = false;
			}
		}
    }
	
	/** Sets the repeat mode to the specified value. */
	private void setRepeatMode(RepeatMode repeatMode, String message) {
    	if (audioService != null) {
    		// The service, the playlist and the saved preference each get the new mode, in that
    		// order.
    		audioService.setRepeatMode(repeatMode);
    	}
		if (playlist != null) {
			playlist.setRepeatMode(repeatMode);
		}
		// The mode is stored by its enum name; renaming a RepeatMode constant leaves the stored
		// value unreadable.
		SharedPreferences prefs = getSharedPreferences("com.stream.alquran.SoundBoardActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				// commit writes at once; the next repeat-button press reads this value back.
				editor.commit();
			}
		}
    	// A null or empty message, as the options menu passes, sets the mode without a toast.
    	if (message != null && message.length() > 0) {
    		if (message != null && message.length() > 0) {
		    	// One toast is reused, so quick changes replace its text instead of queueing
		    	// several toasts.
		    	if (toast == null) {
		    		// An empty text placeholder; setText fills in the real message before each
		    		// show.
		    		toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		    	}
		    	if (toast != null) {
		    		toast.setText(message);
		    		toast.show();
		    	}
    		}
    	}
	}
	
	/** Saves the playlist state to the activity's preferences. */
	private void saveListState() {
        // Save the list state
        int listIndex = getListView().getFirstVisiblePosition();
        // Saves the first visible row and its pixel offset. Row 5 scrolled up by 30 px is saved as
        // listIndex 5 and listTop -30, which setSelectionFromTop restores.
        View v = getListView().getChildAt(0);
        // An empty list has no child, so the offset is saved as 0.
        int listTop = (v == null) ? 0 : v.getTop();
        
        // Preferences private to this activity, read back by bindListView.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
	        SharedPreferences.Editor editor = prefs.edit();
	        if (editor != null) {
	        	// Written under the same keys that bindListView reads.
	        	editor.putInt("listIndex", listIndex);
	        	editor.putInt("listTop", listTop);
	        	if (playlist != null) {
	        		// The playback state is stored by its enum name, the same way as the repeat
	        		// mode.
	        		editor.putString("playerState", playlist.getState().name());
	        		// currentTrack is -1 when no track is selected.
	        		editor.putInt("currentTrack", playlist.getCurrentIndex());
	        	}
	        	editor.commit();
	        }
        }
	}
	
	/** Updates the text in the player activity's title view. */
	void setTrackTitle(String title) {
		// Kept so that onSaveInstanceState can restore the text after a restart.
		statusText = title; // Save a copy of the track title
	    // The view is looked up lazily, because onStop and playTrack reset the field.
	    if (trackTitleView == null) {
	        // The lookup is repeated until the view is found; a missing view leaves only
	        // statusText updated.
	        trackTitleView = (TextView) findViewById(R.id.track_title);
	    }
	    if (trackTitleView != null) {
	        trackTitleView.setText(title);
	    }
	}

	/** Returns whether the cache service holds a downloaded file for the given URI. */
	boolean isCachedFile(String uri) {
		// True only with a bound cache service, a non-empty URI, and a file present at the cache
		// path.
		return audioCacheService != null && uri != null && uri.length() > 0
			&& new File(audioCacheService.getFilePath(uri)).exists();
	}

	/** Hands the given playlist to the audio service, keeping the service's current track selected. */
	void syncPlaylist(Playlist newPlaylist) {
		// With no service or a null new list, nothing changes.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// When the service's list differs from this one but includes the new one, the
				// service's current track is carried over to the new list.
				if (!servicePlaylist.sameAs(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						// If the service is playing an unrelated list, it is left untouched.
						return;
					}
					// For example, if the service list's index 4 still points at the playing item,
					// index 4 is applied to the new list when it is valid there.
					int currentIndex = servicePlaylist.getCurrentIndex();
					// The service's own index is used only if it still points at the item being
					// played. Otherwise the item is looked up in the new list, first by item and
					// then by URI.
					if (currentIndex == -1 || !AudioItem.isSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							// indexOf matches the item itself; indexOfUri falls back to the
							// address, so an item rebuilt with the same URI is still found.
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUri(currentItem.getUri());
							}
						} else {
							currentIndex = -1;
						}
					}
					// An index of -1 or one out of range leaves the new list's current index as it
					// was.
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The service's playback state is copied whenever the service holds a playlist.
				newPlaylist.setPlayerState(audioService.getState());
			}
			// Reached when the service holds no list, holds this screen's list, or holds one
			// matching the new list.
			audioService.setPlaylist(newPlaylist);
			audioService.refresh();
		}
	}
		
    /** Plays the selected track in the list. */
	final void playTrack(int index) {
		// A null playlist still lets the adapter be asked for the item below.
		if (playlist != null) {
			// The index is set before setPlaylist, so the service receives the list with this
			// track selected.
			playlist.setCurrentIndex(index);
		}
		// The same index serves as both adapter position and playlist index.
		AudioItem audioItem = (AudioItem) getListAdapter().getItem(index);
		// getItem is called on the adapter with no null check, so the adapter must already be
		// bound; a null item stops here without contacting the service.
		if (audioItem != null) {
	        if (audioService != null) {
	        	// The playlist goes to the service with its current index already set to this
	        	// track.
	        	audioService.setPlaylist(playlist);
	        	audioService.refresh();
	        	audioService.setActive(true);
		        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		        // The index in the PLAY intent matches the one just set as current.
		        intent.putExtra("com.stream.alquran.extra.TRACK_INDEX", index);
		        if (audioCacheService != null) {
		            // The saved seek position for the URI; the rewind action stores 0 there.
		            int seekPosition = audioCacheService.getInt(audioItem.getUri());
		            // A saved position of 0 or more is sent as SEEK_TO, so a track resumes where
		            // it was left.
		            if (seekPosition >= 0) {
		            	// For example, a saved 0 starts the track at the beginning, and 90000
		            	// resumes it 90000 ms in.
		            	intent.putExtra("com.stream.alquran.extra.SEEK_TO", seekPosition);
		            }
		        }
		        startService(intent);
		        // Forces setTrackTitle to look the view up again.
		        trackTitleView = null;
		        // Binding with the play intent also delivers its extras to the service as it is
		        // created.
		        if (!audioServiceBound) {
		        	audioServiceBinding = true;
		            // Binds with the play intent only when no connection is established yet.
		            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		        }
	        }
		}
	}
	
    /** Returns the name of the specified ringtone type. */
    private String ringtoneTypeName(int ringtoneType) {
    	String name;
    	
    	// Maps the three RingtoneManager types to their display names for the toasts.
    	switch (ringtoneType) {
	    case RingtoneManager.TYPE_RINGTONE:
	    	name = getString(R.string.ringtone);
	    	break;
	    	
	    case RingtoneManager.TYPE_NOTIFICATION:
	    	name = getString(R.string.notification_sound);
	    	break;
	    	
	    case RingtoneManager.TYPE_ALARM:
	    	name = getString(R.string.alarm_sound);
	    	break;
	    	
		default:
			// Only the three RingtoneManager types are accepted; any other type throws.
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    	}
    	
    	return name;
    }

	/** Returns whether the audio service is playing this activity's playlist. */
    final boolean isPlayingPlaylist() {
        // Both references must exist, and isSamePlaylist must match this list with the service's.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }
    
	private Intent createShareIntent() {
        // Get the description of the currently playing track (if any), or the current track
        String title = "";
        // With an active service, the text names the playing track and adds its URI. The no_track
        // placeholder is not treated as a name.
        if (audioService != null && audioService.isActive()) {
        	// Only an active service is asked for its now-playing text.
        	String trackName = audioService.getNowPlayingText();
        	if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
        		title = getString(R.string.listening_to, trackName);
        	}
        	AudioItem selectedItem = audioService.getCurrentItem();
        	if (selectedItem != null) {
        		if (title.length() > 0) {
        			title += " ";
        		}
        		// For example, now-playing text "S" and URI "u" give the listening_to text for S,
        		// a space, then u.
        		title += selectedItem.getUri();
        	}
        } else {
        	if (playlist != null && playlist.getCurrentIndex() != -1) {
            	AudioItem selectedItem = playlist.getCurrentItem();
            	// describeItem already wraps its text in listening_to, so nothing is added here.
            	title = describeItem(selectedItem);
        	}
        }
        // With nothing to describe, the text falls back to "listening to" with the theme label.
        if (title.length() == 0) {
        	// Reached when the service gave neither text nor item, or no track is selected.
        	title = getString(R.string.listening_to, ActionBarHelper.getTitle(this, themeIndex));
        }

        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("text/plain");
        // The text goes in EXTRA_TEXT as plain text; no subject is set.
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, title);

        return emailIntent;
	}

	private void showRefreshing() {
        // Replace the refresh button with an indeterminate ProgressBar
        if (refreshMenuItem != null) {
 	       // The layout replaces the refresh button with an indeterminate spinner in the action
 	       // bar.
 	       refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
 	       // The menu item already exists, so the spinner shows now and nothing remains pending.
 	       refreshInProgress = false;
        } else {
        	// No menu item yet, so the request is remembered for onCreateOptionsMenu.
        	refreshInProgress = true;
        }		
	}
	
	final void hideRefreshing() {
        if (refreshMenuItem != null) {
            // A null action view gives the refresh button back.
            refreshMenuItem.setActionView(null);
        }
        // Always cleared, whether or not a spinner was showing.
        refreshInProgress = false;
	}

    /** Saves the playlist. */
	final void savePlaylist() {
        // The reply comes as PLAYLIST_SAVED, which the receiver ignores.
        Intent saveIntent = new Intent("com.stream.alquran.Podcast12526.PlaylistManager.action.SAVE", null, this, Podcast12526_PlaylistManager.class);
        saveIntent.putExtra("com.stream.alquran.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        // The manager reads the playlist from its shared slot, so the slot must be set before the
        // service starts.
        Podcast12526_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }
	
	/** Binds this activity to the {@link AudioService}. */
	final void bindAudioService() {
        // Connect to the audio playback service
		if (!audioServiceBound && !audioServiceBinding) {
			// Set before bindService, so a second call before the connection reports does not bind
			// twice.
			audioServiceBinding = true;
			Intent intent = new Intent("com.stream.alquran.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.stream.alquran.extra.PLAYER_TYPE", 2);
			// PLAYER_TYPE 2 also travels with the bind intent, as it does with PLAY intents.
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
	}
	
	
	/** Sets the playlist item at the given index as the ringtone, notification or alarm sound. */
	private void setAsRingtone(int index, int ringtoneType) {
		// Needs mounted external storage; otherwise the user gets a toast naming the sound type.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				// An invalid index leaves the item null and leads to the could-not-get-item toast.
				AudioItem selectedItem = null;
				if (playlist.isValidIndex(index)) {
					selectedItem = playlist.getItem(index);
				}
				if (selectedItem != null) {
					// Refuse to set live streams as the ringtone
					if (selectedItem.getSource().isLiveStream()) {
						// The toast names the requested sound type through ringtoneTypeName.
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else {
						// Refuse to set the ringtone on devices without telephony
						boolean validRingtoneOptions = true;
				        // A null telephony manager leaves the ringtone allowed.
				        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
				        // A device with no phone radio cannot take a ringtone, but notification
				        // and alarm sounds are still allowed.
				        if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
							validRingtoneOptions = false;
				        }

				        // For example, a notification sound on a device with no phone radio
				        // passes, while a ringtone there gets the refusal toast.
				        if (validRingtoneOptions || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							// AudioItem travels as a parcelable extra, as it does in the saved
							// instance state.
							intent.putExtra("com.stream.alquran.SetRingtoneService.AUDIO_ITEM", selectedItem);
							// The playlist folder is passed along with the item, so the service
							// can locate the file.
							intent.putExtra("com.stream.alquran.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
							// The type passed here is always one of the three that
							// ringtoneTypeName accepts.
							intent.putExtra("com.stream.alquran.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						} else {
							// Only ringtones reach this toast; notification and alarm sounds pass
							// the check above.
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
				} else {
					// A null item here means an invalid index or a missing entry.
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			// Storage is checked first, so no item or telephony check runs without mounted
			// storage.
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
				ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}
	
	/** Returns a description of the item for use in a {@link android.content.Intent#ACTION_SEND} intent. */
	private String describeItem(AudioItem selectedItem) {
		// Stays empty for a null item, which yields the listening_to text with an empty name.
		String title = "";
		if (selectedItem != null) {
			String itemTitle = selectedItem.getTitle();
			if (itemTitle != null && itemTitle.length() > 0) {
        		title += itemTitle;
        		String artist = selectedItem.getArtist();
        		String album = selectedItem.getAlbum();
        		String year = selectedItem.getYear();
        		// A value counts as present only when it is non-null and non-empty.
        		boolean hasArtist = artist != null && artist.length() > 0;
        		boolean hasAlbum = album != null && album.length() > 0;
        		boolean hasYear = year != null && year.length() > 0;
        		// Title "T", artist "A" and album "B" with no year give "T (A, B) <uri>". Any year
        		// present is parsed and shown as an abbreviated date.
        		if (hasArtist || hasAlbum || hasYear) {
        			// With an artist and a year but no album, the text reads "T (A, date)".
        			title += " (";
        			if (hasArtist) {
        				title += artist;
        				if (hasAlbum) {
        					title += ", " + album;
        				}
        				if (hasYear) {
        					title += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(),
        						DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
            			}
        			} else if (hasAlbum) {
    					title += album;
        				if (hasYear) {
        					title += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(),
        						DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
            			}
        			} else if (hasYear) {
    					title += DateUtils.formatDateTime(this, DateParser.parse(year).getTime(),
    						DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
        			}
        			title += ")";
        		}
				if (title.length() > 0) {
					title += " ";
				}
				// The URI always follows the title, separated by one space.
				title += selectedItem.getUri();
			} else {
				// Without a title only the URI is used. With neither, the "listening to" text gets
				// an empty name.
				String uri = selectedItem.getUri();
				if (uri != null && uri.length() > 0) {
					// An item with neither a title nor a URI keeps the empty text.
					title = selectedItem.getUri();
				}
			}
		}
		// Every path returns the text wrapped in listening_to, so callers do not add it again.
		return getString(R.string.listening_to, title);
	}
}
