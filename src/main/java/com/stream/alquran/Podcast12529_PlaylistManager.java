package com.stream.alquran;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/*
 * An IntentService, so it executes on a background worker thread and runs controlled by a work queue.
 * Its lifecycle is:
 * 1) Start: Some Activity creates an intent to load, expand, save or cancel the current playlist
 * 2) Load: Read a playlist file and parse it into a Playlist
 * 3) Expand: Add track files, titles, descriptions and track types from string-array resources
 * 4) Save: Write the playlist to a file
 * 5) Report: Each result is sent as a broadcast, and the status is kept in SharedPreferences
 */
public class Podcast12529_PlaylistManager extends IntentService {

	/*
	 * State
	 */
	private volatile PlaylistStatus status; 
	/**
	 * Volatile because onStartCommand and onDestroy write these on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile PlaylistFileStore store;
	private volatile PlaylistExpander expander;
	private volatile boolean cancelled;

	/*
	 * Data values
	 */
	private static Playlist playlist = null;

	/**
	 * The playlist is static, so every instance and every caller of getPlaylist and setPlaylist
	 * share it, and it outlives a destroyed service in the same process.
	 */
	static Playlist getPlaylist() {
		return playlist;
	}
	
	public Podcast12529_PlaylistManager() {
		super("Podcast12529_PlaylistManager");	// Naming the thread
		// Only the in-memory status starts as UNKNOWN; SharedPreferences keeps whatever the
		// previous instance wrote until the first setStatus.
		status = PlaylistStatus.UNKNOWN;
	}

	/*
	 * Load the playlist file, or else report the reason why not
	 * @param filename        -- name of the playlist file
	 * @param maxAgeMillisecs -- oldest age of the file that is still trusted; 0 or less means any age
	 * @return				  -- the loaded playlist, or null
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		
    	Playlist playlist = null; 								// one fresh playlist
    	
    	long currentMillisecs;									// current time in millisecs
    	long fileLastModified;									// time the file was last modified
    	long fileAgeMillisecs;									// difference between the two values

    	/*
    	 * Load the playlist file and parse it into the Playlist data object
    	 */
    	store = new PlaylistFileStore();
    	if (store == null) { return null; }
    	
    	try {
        	// Taken before the load, so the time spent reading the file does not add to its age.
        	currentMillisecs = System.currentTimeMillis();		// now!
    		try {
    			
    	    	/*
    	    	 * Load the playlist file
    	    	 */
    			store.load(this, filename);
    			// The cancel return leaves the status at LOADING; the caller tells a cancel from
    			// an error through store.isCancelled().
    			if (store.isCancelled()) { return null; }		// user cancelled this task
    			if (store.isFailed()) { setStatus(PlaylistStatus.ERROR_LOADING); return null; }			// error loading this file
        		
    			// Example with the default one-day limit: a file modified 25 hours ago has age
    			// 90000000 ms, above 86400000, so it is STALE and not parsed. A last-modified time
    			// later than now gives a negative age, which is also STALE while a limit is set.
    			fileLastModified = store.timestamp;
        		fileAgeMillisecs = currentMillisecs - fileLastModified;
        		
        		// if "STALE" age is defined and exceeded, then do not load
        		if ((maxAgeMillisecs > 0L) && ((fileAgeMillisecs < 0) || (fileAgeMillisecs > maxAgeMillisecs))) {
        			setStatus(PlaylistStatus.STALE);	// file is too old to reuse
        		} else {
        			
        	    	/*
        	    	 * Parse the loaded file into a playlist
        	    	 */
        			playlist = store.getPlaylist(this);
        			setStatus(PlaylistStatus.FRESH);	// file has been loaded
        		}
        		
    		} catch (FileNotFoundException e) {
    			setStatus(PlaylistStatus.NOT_FOUND);	// could not find the target file
    		} catch (IOException e) {
    			e.printStackTrace();
        		setStatus(PlaylistStatus.ERROR_LOADING);// load aborted by an exception
    		}
    		
    	} finally {
    		
    	}
		return playlist;
	}
	
	/*
	 * Read current state from SharedPreferences for GUI activities
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Must use the same file name and key as setStatus, or readers never see the service's
		// status.
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.stream.alquran.Podcast12529.PlaylistManager", MODE_PRIVATE);
		if (sharedPreferences != null) {
			if (sharedPreferences.contains(("STATUS"))) {
				// valueOf throws IllegalArgumentException if the stored text is not a
				// PlaylistStatus name.
				status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	/*
	 * Replace the playlist held in memory
	 */
	static void setPlaylist(Playlist playlist) {
		Podcast12529_PlaylistManager.playlist = playlist;
	}
	
	/*
	 * Write a playlist file, or else report the reason why not.
	 * @param playlist           -- playlist to write
	 * @param filename           -- name of the playlist file 
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		
		// A missing playlist or a null or empty filename fails before any store is created.
		if((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
    	store = new PlaylistFileStore(playlist);				// hand the playlist to the file store
    	if (store == null) { 	
			return;
		}
    	
    	try {
    		
		    	/*
		    	 * Save the playlist file
		    	 */
    			store.save(this, filename);
    			setStatus(PlaylistStatus.SAVED);				// playlist file was written
        		
    			/*
        		 * Report to sender that save succeeded with an intent containing the filename
        		 */
        		Intent broadcastIntent = new Intent();				// intent to broadcast
        		broadcastIntent.setAction("com.stream.alquran.Podcast12529.PlaylistManager.broadcast.PLAYLIST_SAVED");
        		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        		broadcastIntent.putExtra("com.stream.alquran.PlaylistManager.extra.FILENAME", filename);
        		sendBroadcast(broadcastIntent);
    			
    			return;
    			
    	} catch (IOException e) {
    		
    		e.printStackTrace();

    	} finally {
    		
    	}
    	
    	/*
		 * Report to sender that save failed with intent containing the filename
		 */
    	setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(filename, null);
	}
	
	/*
	 * Set current state. Write to both the field and SharedPreferences
	 * @param newStatus -- PlaylistStatus new state
	 */
	private void setStatus(PlaylistStatus newStatus) {
		
		status = newStatus;
		// This class keeps its own preferences file, separate from the other manager's; mode 0 is
		// MODE_PRIVATE. commit writes synchronously, so the value is stored before any following
		// broadcast.
		SharedPreferences sharedPreferences = getSharedPreferences("com.stream.alquran.Podcast12529.PlaylistManager", MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
			if (sharedPreferencesEditor != null) {
				sharedPreferencesEditor.putString("STATUS", newStatus.name());
				sharedPreferencesEditor.commit();
			}
		}
	}
	
	/*
	 * Broadcast an intent containing the status name
	 * @param filename    -- name of file which was the subject of the load or save
	 * @param playlistId  -- cached in-memory playlist which was the subject of the expansion
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();					// intent to broadcast
		broadcastIntent.setAction("com.stream.alquran.Podcast12529.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name is read from the field here, so callers must call setStatus before
		// broadcastError.
		broadcastIntent.putExtra("com.stream.alquran.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra("com.stream.alquran.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.stream.alquran.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Reads SharedPreferences rather than the field, so a caller needs only a context, not the
	 * running service.
	 */
	static boolean isExpanding(ContextWrapper config) {
		boolean isExpanding;
		PlaylistStatus status = readStatus(config);
		isExpanding = (status == PlaylistStatus.EXPANDING);
		return isExpanding;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper config) {
		boolean isActive;
		PlaylistStatus status = readStatus(config);
		isActive = ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
		return isActive;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper config) {
		boolean isActive;
		PlaylistStatus status = readStatus(config);
		isActive = ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
		return isActive;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * A save in progress is left to finish when the service is destroyed; a load or an expansion
	 * is flagged as cancelled.
	 */
	@Override
	public void onDestroy() {
		
		// store: cancel any processing, unless saving
		if (status != PlaylistStatus.SAVING) {
			if (store != null) {
				if (store.isPending() || store.isRunning()) {
					store.state = TaskState.CANCELLED; // flag to interrupt load or save in onHandleIntent below
				}
			}
		}
		
		// expander: cancel any processing
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel(); // flag to interrupt expansion in onHandleIntent below
			}
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		/*
		 *  Unwrap intent
		 */
		if (intent != null) {
			Playlist playlist = null;
			final String action = intent.getAction();
			
			/*
			 * Load playlist
			 */
			if ("com.stream.alquran.Podcast12529.PlaylistManager.action.LOAD".equals(action)) {
				
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.stream.alquran.PlaylistManager.extra.FILENAME");
				// The default is 86400000 ms = 24 × 60 × 60 × 1000, one day. A value of 0 or less
				// accepts a file of any age.
				long ageMillisecs = intent.getLongExtra("com.stream.alquran.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				
				/*
				 * A filename is required
				 */
				if ((filename == null) || ("".equals(filename))) {
		        	setStatus(PlaylistStatus.ERROR_LOADING);
		        	broadcastError(filename, null);
		        	return;
		        }
		        
				playlist = loadPlaylist(filename, ageMillisecs);
				// Cancellation is checked before the null result, so a cancelled load reports
				// CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED.
				if (cancelled || ((store != null) && (store.isCancelled())) || ((expander!= null) && (expander.isCancelled()))) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				} else
				
				if (playlist == null) {
					/*
					 * Report that no playlist was loaded
					 */
	        		Intent broadcastIntent = new Intent();
	        		broadcastIntent.setAction("com.stream.alquran.Podcast12529.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	        		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        		// STATUS tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
	        		broadcastIntent.putExtra("com.stream.alquran.PlaylistManager.extra.STATUS", status.name());
	        		broadcastIntent.putExtra("com.stream.alquran.PlaylistManager.extra.FILENAME", filename);
	        		sendBroadcast(broadcastIntent);
				} else {
	
					/*
					 * Keep the loaded playlist and report it
					 */
					if (playlist != null) {
		        		Intent broadcastIntent = new Intent();
		        		broadcastIntent.setAction("com.stream.alquran.Podcast12529.PlaylistManager.broadcast.PLAYLIST_LOADED");
		        		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        		// Replaced before the broadcast, so a receiver calling getPlaylist sees
		        		// the new playlist.
		        		Podcast12529_PlaylistManager.playlist = playlist;
						broadcastIntent.putExtra("com.stream.alquran.PlaylistManager.extra.FILENAME", filename);
		        		sendBroadcast(broadcastIntent);
					}
				}
			} else
			
			/*
			 * Expand loaded playlist
			 */
			if ("com.stream.alquran.Podcast12529.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expand state which must be present ...
				playlist = Podcast12529_PlaylistManager.playlist;// current loaded playlist
				if (playlist == null) {
		        	setStatus(PlaylistStatus.ERROR_EXPANDING);
		        	broadcastError(null, null);
		        	return;
				}
				// Kept here because playlist may be set to null below, and the error broadcasts
				// still need the id.
				String playlistId = playlist.getId();			// from current playlist
				
				int filesResId = 0;
				int titlesResId = 0;
				int descriptionsResId = 0;
				int trackTypesResId = 0;
				String filename = null;
				boolean saveAfterExpanding = false;

			/*
			 * String-array resource ids holding the track metadata
			 */
				filesResId = intent.getIntExtra("com.stream.alquran.PlaylistManager.extra.FILES_RES_ID", 0);
				titlesResId = intent.getIntExtra("com.stream.alquran.PlaylistManager.extra.TITLES_RES_ID", 0);
				descriptionsResId = intent.getIntExtra("com.stream.alquran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				trackTypesResId = intent.getIntExtra("com.stream.alquran.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

			/*
			 * Optional expand playlist arguments
			 */
			    // save after expanding, unless the filename is empty
				filename = intent.getStringExtra("com.stream.alquran.PlaylistManager.extra.FILENAME");
				// A null filename still reads the flag; savePlaylist then rejects it with
				// ERROR_SAVING.
				if ( ! "".equals(filename) ) {
					saveAfterExpanding = intent.getBooleanExtra("com.stream.alquran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				}
			    
			    /*
			     * Expand unless cancelled
			     */
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.getId());
					playlist = null;
					return;
				} else
				
				if (playlist != null) {
					Resources resources = getResources(); 
					if (resources != null) { 
						expander = new PlaylistExpander(playlist.getId(), playlist.getTitle());	// create the expander
						if (expander != null) {
						
							try {
								String [] filenames = resources.getStringArray(filesResId);
								String [] titles = resources.getStringArray(titlesResId);
								String [] descriptions = resources.getStringArray(descriptionsResId);
								String [] trackTypes = resources.getStringArray(trackTypesResId);
							
						    	/* Build the expanded playlist from the loaded playlist and the track metadata
								 */
						    	playlist = 
						    	expander.setDescription(playlist.getDescription())
						    	.setImageUrl(playlist.getImageUrl())
						    	.setLink(playlist.getLink())
						    	.withLanguage(playlist.getLanguage())
						    	.addTracks(filenames, titles, descriptions, trackTypes)
						    	.build();
							} catch (Resources.NotFoundException e) {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					} else {
						playlist = null;
					}
				}
				
				// Checked before the result, so a build that finished after a cancel still reports
				// CANCELLED_EXPANDING and the static playlist is not replaced.
				if ((expander != null) && (expander.isCancelled())){ 	// expansion was cancelled
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				} else					
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					
					/*
	        		 * Broadcast completed playlist to intent receiver
	        		 */
					if (playlist != null) {
		        		Intent broadcastIntent = new Intent();
		        		broadcastIntent.setAction("com.stream.alquran.Podcast12529.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		        		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        		// Stored before the broadcast, so receivers calling getPlaylist get the
		        		// expanded playlist.
		        		Podcast12529_PlaylistManager.playlist = playlist;
						broadcastIntent.putExtra("com.stream.alquran.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
		        		sendBroadcast(broadcastIntent);
					}
					// Saving runs after the EXPANDED broadcast; its SAVING, SAVED or ERROR_SAVING
					// status replaces EXPANDED.
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
				}else{											// notify error!
					setStatus(PlaylistStatus.ERROR_EXPANDING);						
					broadcastError(null, playlistId);
					return;
				}
			} else 
			
			/*
			 * Save the playlist held in memory to a playlist file
			 */
			if ("com.stream.alquran.Podcast12529.PlaylistManager.action.SAVE".equals(action)) { 
				// SAVING is set before savePlaylist checks its arguments, so readers see SAVING
				// until the save fails or succeeds.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.stream.alquran.PlaylistManager.extra.FILENAME");

				savePlaylist(Podcast12529_PlaylistManager.playlist, filename);
			} else
			{
				/*
				 * Cancel is handled in onStartCommand()
				 */
				if ("com.stream.alquran.Podcast12529.PlaylistManager.action.CANCEL".equals(action)) {
					// Nothing to do; the flags were already set in onStartCommand.
					;
				}
			}

		}
		
	}

	/*
	 * Service has been started by an intent. A cancel request is handled here, before queued work runs.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.stream.alquran.Podcast12529.PlaylistManager.action.CANCEL".equals(action)) {
				// Runs on the caller's thread as soon as the intent arrives, not in the work
				// queue. An EXPAND or LOAD already running on the worker thread therefore sees
				// these flags instead of waiting behind the CANCEL intent.
				cancelled = true;
				if (store != null) {
					store.state = TaskState.CANCELLED;	// interrupt the store in onHandleIntent()
				}
				if (expander != null) {
					expander.cancel();					// interrupt the expander in onHandleIntent()
				}
				stopSelf();
			}
		}
		// The CANCEL intent is still queued here; when onHandleIntent reaches it, it does nothing.
		int sapResult = super.onStartCommand(intent, flags, startId);
		return sapResult;
	}

}
