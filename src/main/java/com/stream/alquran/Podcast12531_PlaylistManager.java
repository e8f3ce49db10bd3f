/*
 * Handles playlist load, expand and save requests in sequence on the IntentService worker thread
 * and announces each result as a broadcast. LOAD reads a file through PlaylistFileStore and, when
 * it is not stale, publishes it as the static currentPlaylist. EXPAND builds a fuller playlist
 * from that one plus four string-array resources through PlaylistExpander. SAVE writes
 * currentPlaylist to a file. Status changes go through setStatus into a field and a private
 * preferences file read by the static helpers, and a CANCEL takes effect from onStartCommand on
 * the main thread.
 */
package com.stream.alquran;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast12531_PlaylistManager extends IntentService {
	
	/**
	 * One playlist for the whole process, read by EXPAND and SAVE and overwritten only when a load
	 * or expand succeeds.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * These volatile fields are shared between the worker thread and the main-thread callbacks
	 * onStartCommand and onDestroy.
	 */
	private volatile PlaylistFileStore storage = null;
	private volatile PlaylistExpander expander = null;
	/**
	 * Holds the status last written by setStatus; the broadcasts that report a status read this
	 * field, so setStatus must run first.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Once a CANCEL sets this, it stays set for the rest of this instance's life.
	 */
	private volatile boolean cancelled = false;
	
	public Podcast12531_PlaylistManager() {
		super("Podcast12531_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Absent key yields UNKNOWN; a stored string that is not an enum constant name makes valueOf
	 * throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences("com.stream.alquran.Podcast12531.PlaylistManager", Context.MODE_PRIVATE);
    	if (sharedPrefs != null) {
       		if (sharedPrefs.contains("STATUS")) {
           		status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
       		}
    	}
		
		return status;
	}
	
	static void setCurrentPlaylist(Playlist p) {
		Podcast12531_PlaylistManager.currentPlaylist = p;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Counts EXPANDING as loading too.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Counts EXPANDING as saving too, even when no save follows the expand.
	 */
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	/**
	 * Only a fresh file yields a playlist. Cancellation, failure, staleness or a missing file
	 * return null. A cancelled load leaves the status unchanged.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		
		Playlist playlist = null;
		storage = new PlaylistFileStore();
		if (storage == null) return playlist;
		
		try {
			// Read before loading, so time spent reading the file does not add to its age.
			long now = System.currentTimeMillis();

			storage.load(this, filename);
				
			if (storage.isCancelled() || storage.isFailed()) {
				if (storage.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				return playlist;
			}
			
			// A non-positive max age disables the staleness check
			long fileAge = now - storage.timestamp;
			// Example: maxAge 3,600,000 ms (one hour) and a file written 30 minutes ago gives
			// fileAge 1,800,000, so it is FRESH; a file written two hours ago gives 7,200,000 and
			// is STALE.
			if ((maxAge > 0) && ((fileAge < 0) || (fileAge > maxAge))) {
				setStatus(PlaylistStatus.STALE);
			}
			else {
				playlist = storage.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
			}
		}
		catch (FileNotFoundException ex) {
			// Must precede the IOException catch, its superclass, so a missing file reports
			// NOT_FOUND.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// Any invalid input skips the write and goes straight to ERROR_SAVING below.
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			storage = new PlaylistFileStore(playlist);
			if (storage == null) {
				return;
			}
			try {
				storage.save(this, filename);
				// Persisted before broadcasting, so a receiver that checks readStatus sees SAVED.
				setStatus(PlaylistStatus.SAVED);
				Intent saved = new Intent();
				saved.setAction("com.stream.alquran.Podcast12531.PlaylistManager.broadcast.PLAYLIST_SAVED");
				saved.addCategory(Intent.CATEGORY_DEFAULT);
				saved.putExtra("com.stream.alquran.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(saved);
				return;
			}
			catch (IOException ex) {
				// The exception ends the try, and control reaches the ERROR_SAVING status and
				// error broadcast.
				ex.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit writes synchronously, so the persisted status is current by the time this returns and
	 * any later broadcast is sent.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sharedPrefs = getSharedPreferences(
				"com.stream.alquran.Podcast12531.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor prefs = sharedPrefs.edit();
			if (prefs != null) {
				prefs.putString("STATUS", status.name());
				prefs.commit();
			}
		}
	}
	
	/**
	 * Only non-null identifiers are attached, so receivers must treat the FILENAME and PLAYLIST_ID
	 * extras as optional.
	 */
	private void broadcastError(String sourceFilename, String sourcePlaylistId) {
		Intent error = new Intent();
		error.setAction("com.stream.alquran.Podcast12531.PlaylistManager.broadcast.ERROR");
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra("com.stream.alquran.PlaylistManager.extra.STATUS", status.name());
		if (sourceFilename != null) {
			error.putExtra("com.stream.alquran.PlaylistManager.extra.FILENAME", sourceFilename);
		}
		if (sourcePlaylistId != null) {
			error.putExtra("com.stream.alquran.PlaylistManager.extra.PLAYLIST_ID", sourcePlaylistId);
		}
		sendBroadcast(error);
	}
	
	
    @Override
    public void onCreate() {
        super.onCreate();
    }
	
    @Override
    public void onDestroy() {
    	// An active store is marked cancelled on destroy unless a save is under way.
    	if ((status != PlaylistStatus.SAVING) && (storage != null) && (storage.isPending() || storage.isRunning())) {
    		storage.state = TaskState.CANCELLED;
    	}
    	if ((expander != null) && (expander.isPending() || expander.isRunning())) {
    		expander.cancel();
    	}
        super.onDestroy();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// Handled here rather than in onHandleIntent because the worker thread may be busy with
    	// the very request being cancelled.
    	if (intent != null) {
    		String action = intent.getAction();
    		if ("com.stream.alquran.Podcast12531.PlaylistManager.action.CANCEL".equals(action)) {
    	   		cancelled = true;
        		if (storage != null) storage.state = TaskState.CANCELLED;
    			if (expander != null) expander.cancel();
    			stopSelf();
    		}
    	}
    	return super.onStartCommand(intent, flags, startId);
    }
    
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.stream.alquran.Podcast12531.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				// Extra keys use the shared "com.stream.alquran.PlaylistManager.extra." prefix,
				// while actions and the preferences name carry the 12531 prefix.
				String filename = intent.getStringExtra("com.stream.alquran.PlaylistManager.extra.FILENAME");
				// The default is one day; a value of zero or less disables the staleness check in
				// loadPlaylist.
				long maxAge = intent.getLongExtra("com.stream.alquran.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				// An empty or missing filename fails at once without touching storage.
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
					// Any cancellation source wins over the loaded result, so a cancelled request
					// never publishes a playlist.
					if (cancelled || ((storage != null) && storage.isCancelled()) || ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (loadedPlaylist != null) {
						if (loadedPlaylist != null) {
							Intent loaded = new Intent();
							loaded.setAction("com.stream.alquran.Podcast12531.PlaylistManager.broadcast.PLAYLIST_LOADED");
							loaded.addCategory(Intent.CATEGORY_DEFAULT);
							Podcast12531_PlaylistManager.currentPlaylist = loadedPlaylist;
							loaded.putExtra("com.stream.alquran.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(loaded);
						}
					}
					else {
						// Covers STALE, NOT_FOUND and ERROR_LOADING. The STATUS extra tells them
						// apart.
						Intent notloaded = new Intent();
						notloaded.setAction("com.stream.alquran.Podcast12531.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						notloaded.addCategory(Intent.CATEGORY_DEFAULT);
						notloaded.putExtra("com.stream.alquran.PlaylistManager.extra.STATUS", status.name());
						notloaded.putExtra("com.stream.alquran.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(notloaded);
					}
				}
			}
			else if ("com.stream.alquran.Podcast12531.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				String playlistId = null;
				// Without a loaded playlist there is nothing to expand, and the request ends in
				// ERROR_EXPANDING.
				Playlist truncated = Podcast12531_PlaylistManager.currentPlaylist;
				if (truncated != null) {
					playlistId = truncated.getId();
					// An absent resource ID extra reads as 0, which names no resource, so
					// getStringArray throws and the expand reports ERROR_EXPANDING.
					int audioResId = intent.getIntExtra("com.stream.alquran.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.stream.alquran.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descrsResId = intent.getIntExtra("com.stream.alquran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int typesResId = intent.getIntExtra("com.stream.alquran.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.stream.alquran.PlaylistManager.extra.FILENAME");
					boolean saveAfterExpanded = 
							(!"".equals(filename) &&
							intent.getBooleanExtra("com.stream.alquran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					Playlist expanded = null;
					// A CANCEL seen here returns early without building an expander.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, truncated.getId());
						return;
					}
					else if (truncated != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new PlaylistExpander(truncated.getId(), truncated.getTitle());
							if (expander != null) {
								try {
									String[] files = resources.getStringArray(audioResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descrs = resources.getStringArray(descrsResId);
									String[] types = resources.getStringArray(typesResId);
								    expanded = expander.setDescription(truncated.getDescription()).setImageUrl(truncated.getImageUrl()).setCreatedTime(truncated.getCreatedTime())
								    		.withTrackType(truncated.getTrackType()).addTracks(files, titles, descrs, types)
								    		.build();
								}
								catch (Resources.NotFoundException ex) {
									ex.printStackTrace();
								}
							}
						}
					}
					// Checked first so that a cancelled expand reports CANCELLED_EXPANDING even
					// when build returned nothing.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expanded == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					else {
						setStatus(PlaylistStatus.EXPANDED);
						if (expanded != null) {
							Intent notify = new Intent();
							notify.setAction("com.stream.alquran.Podcast12531.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							notify.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast, so receivers of PLAYLIST_EXPANDED can
							// fetch the new playlist with getCurrentPlaylist.
							Podcast12531_PlaylistManager.currentPlaylist = expanded;
							notify.putExtra("com.stream.alquran.PlaylistManager.extra.PLAYLIST_ID", expanded.getId());
							sendBroadcast(notify);
						}
						if (saveAfterExpanded) {
							// The save runs on this same worker thread, and its SAVED or
							// ERROR_SAVING status replaces EXPANDED.
							savePlaylist(expanded, filename);
						}
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.stream.alquran.Podcast12531.PlaylistManager.action.SAVE".equals(action)) {
				// The playlist saved is whatever currentPlaylist holds now, possibly null.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = Podcast12531_PlaylistManager.currentPlaylist;
				String filename = intent.getStringExtra("com.stream.alquran.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			}
			else if ("com.stream.alquran.Podcast12531.PlaylistManager.action.CANCEL".equals(action)) {
			}
		}
	}

}
