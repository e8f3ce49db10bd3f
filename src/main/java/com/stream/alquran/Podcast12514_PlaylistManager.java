/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a broadcast. The working playlist lives in the static
 * currentPlaylist: a successful LOAD or EXPAND replaces it, and EXPAND and SAVE read it, so they
 * have nothing to work on until a playlist has been loaded or set through setCurrentPlaylist.
 * Every step writes its PlaylistStatus to the status field and to a private SharedPreferences
 * file, which the static status checks read from other components. A CANCEL request is caught in
 * onStartCommand on the main thread, before it is queued, so it can reach a load or expansion that
 * is already running.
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

public class Podcast12514_PlaylistManager extends IntentService {
	
	/**
	 * Static, so it outlives any one instance of the service within the process; a later EXPAND or
	 * SAVE can use a playlist loaded by an earlier instance.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Written on the main thread in onStartCommand and read on the worker thread, hence volatile;
	 * nothing here clears it, so once set it affects every later request in the same instance.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Holds the most recent load or save task so onStartCommand and onDestroy, on the main thread,
	 * can mark it cancelled; each load and save replaces it.
	 */
	private volatile PlaylistFileStore playlistStore;
	/**
	 * Keeps the last expansion for cancellation and is not cleared after use, so the LOAD branch's
	 * cancel check also sees an expander left by an earlier EXPAND in this instance.
	 */
	private volatile PlaylistExpander expander;
	
	/**
	 * The STATUS extra of the error and not-loaded broadcasts is taken from this copy, and
	 * onDestroy checks it for SAVING.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
     * A constructor is required, and must call the super
     * constructor with a name for the worker thread.
     */
    public Podcast12514_PlaylistManager() {
        super("Podcast12514_PlaylistManager");
    }
	
	/**
	 * The field is assigned before PLAYLIST_LOADED and PLAYLIST_EXPANDED are sent, so a caller
	 * reacting to either broadcast gets the new playlist here.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns null unless the stored playlist loaded cleanly and is young enough, leaving the
	 * reason in status. A cancelled load leaves status at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		playlistStore = new PlaylistFileStore();
		if (playlistStore != null) {
			try {
				// The clock is read before the load, so time spent reading the file does not count
				// toward the playlist's age.
				long loadStartMillis = System.currentTimeMillis();
				playlistStore.load(this, filename);
				
				if (!playlistStore.isCancelled() && !playlistStore.isFailed()) {
					// With the default limit of 86,400,000 ms, a timestamp two hours old gives
					// 7,200,000 ms and is FRESH; a timestamp later than the load start gives a
					// negative age and is STALE; a limit of zero or less skips the check.
					long elapsedMillis = loadStartMillis - playlistStore.timestamp;
					if (maxAgeMillis <= 0 || (elapsedMillis >= 0 && elapsedMillis <= maxAgeMillis)) {
						playlist = playlistStore.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}									
				}
				else if (playlistStore.isFailed()) {
					// A load cancelled without failing sets no status, leaving the outcome to the
					// caller's cancel checks.
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is an IOException, so it must be caught first to be
				// reported as NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			} 			
		} 
		return playlist;
	}
	
	/*package-private*/ 
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		// Reads what setStatus persisted, so any component can query the state without binding;
		// UNKNOWN when nothing was written yet. valueOf needs the stored text to be an exact
		// PlaylistStatus name.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.stream.alquran.Podcast12514.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", 
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/*package-private*/ 
	static void setCurrentPlaylist(Playlist playlist) {
		Podcast12514_PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist, a null or empty filename, or an IOException from the write all fall through
	 * to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			// Set here too because the EXPAND path arrives with status EXPANDED; while SAVING,
			// onDestroy leaves the store alone.
			setStatus(PlaylistStatus.SAVING);
			
			playlistStore = new PlaylistFileStore(playlist);
			if (playlistStore == null) {
				return;
			}
			try {
				playlistStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction("com.stream.alquran.Podcast12514.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.stream.alquran.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(intent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}			
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	
	/**
	 * The field is set first, then commit writes synchronously, so readStatus elsewhere sees the
	 * new value once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.stream.alquran.Podcast12514.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}		
	}

	/**
	 * Filename and playlist id are added only when non-null, so receivers must tolerate their
	 * absence.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.stream.alquran.Podcast12514.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.stream.alquran.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) 
			intent.putExtra("com.stream.alquran.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null) 
			intent.putExtra("com.stream.alquran.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(intent);
	}
	
	/*package-private*/
	static boolean isExpanding(ContextWrapper contextWrapper) {
		// These checks read preferences, so they report the last persisted state even when the
		// service is not running; EXPANDING counts toward both combined checks.
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	/*package-private*/
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus saved = readStatus(contextWrapper);		
		return (saved == PlaylistStatus.LOADING || 
				saved == PlaylistStatus.EXPANDING);
	}
	
	/*package-private*/
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus saved = readStatus(contextWrapper);		
		return (saved == PlaylistStatus.SAVING ||
				saved == PlaylistStatus.EXPANDING);
	}
	
	@Override
    public void onCreate() {
        super.onCreate();
    }
	
	@Override
    public void onDestroy() {
		
		// A store that is saving is not marked cancelled on destroy; a pending or running load is.
		if (status != PlaylistStatus.SAVING) {
			if (playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning())) {
				playlistStore.state = TaskState.CANCELLED;
			}
		}		
		
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
        super.onDestroy();
    }
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// Requests are handled one at a time, so a LOAD, EXPAND or SAVE never overlaps another in
		// the same instance.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.stream.alquran.Podcast12514.PlaylistManager.action.LOAD".equals(action)) {
				
				setStatus(PlaylistStatus.LOADING);	
				
				String filename = intent.getStringExtra("com.stream.alquran.PlaylistManager.extra.FILENAME");
				// Without the extra the limit is one day; zero or a negative value disables the
				// age check in loadPlaylist.
				long maxAgeMillis = intent.getLongExtra("com.stream.alquran.PlaylistManager.extra.MAX_AGE_MILLISECS", 
						DateUtils.DAY_IN_MILLIS);
				
				if (filename != null && !"".equals(filename)) {

					Playlist playlist = loadPlaylist(filename, maxAgeMillis);			
					// Cancellation outranks the result: even a loaded playlist is discarded and
					// CANCELLED_LOADING is reported.
					if (cancelled || 
							(playlistStore != null && playlistStore.isCancelled()) ||
							(expander != null && expander.isCancelled())) {						
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						if (playlist != null) {
							Intent broadcast = new Intent();
				            broadcast.setAction("com.stream.alquran.Podcast12514.PlaylistManager.broadcast.PLAYLIST_LOADED");				
				            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				            
				            // Assigned before sending so getCurrentPlaylist already returns the
				            // new playlist when the broadcast arrives.
				            Podcast12514_PlaylistManager.currentPlaylist = playlist;
				            
				            broadcast.putExtra("com.stream.alquran.PlaylistManager.extra.FILENAME", filename);			
				            sendBroadcast(broadcast);
						}
					}
					else {
						// The status extra gives the reason: NOT_FOUND, STALE or ERROR_LOADING.
						Intent broadcast = new Intent();
			            broadcast.setAction("com.stream.alquran.Podcast12514.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");				
			            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			            broadcast.putExtra("com.stream.alquran.PlaylistManager.extra.STATUS", status.name());
			            broadcast.putExtra("com.stream.alquran.PlaylistManager.extra.FILENAME", filename);
			            sendBroadcast(broadcast);
					}												
				}
				else {
					// A null or empty filename never reaches the store.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}				
			}
			else if ("com.stream.alquran.Podcast12514.PlaylistManager.action.EXPAND".equals(action)) {
				
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = Podcast12514_PlaylistManager.currentPlaylist;
				if (playlist != null) {
					// Captured before playlist is replaced or nulled, so the error broadcasts
					// below still name the playlist being expanded.
					String unexpandedId = (playlist != null ? playlist.getId() : null);
					
					// For expanding names and descriptions 
					int filesResId = intent.getIntExtra("com.stream.alquran.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.stream.alquran.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.stream.alquran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.stream.alquran.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					
					String filename = intent.getStringExtra("com.stream.alquran.PlaylistManager.extra.FILENAME");
					// A null filename passes the empty-string test, so saving is still attempted
					// and savePlaylist reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && 
							intent.getBooleanExtra("com.stream.alquran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					// Only a cancel seen before building stops here, leaving currentPlaylist
					// untouched.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.getId());
						playlist = null;
						return;
					}
					else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							
							expander = new PlaylistExpander(playlist.getId(), playlist.getTitle());
							if (expander != null) {
								try {
									// A resource id missing from the intent is 0, which
									// getStringArray rejects with Resources.NotFoundException,
									// ending in ERROR_EXPANDING.
									final String[] files = resources.getStringArray(filesResId);
									final String[] titles = resources.getStringArray(titlesResId);
									final String[] descriptions = resources.getStringArray(descriptionsResId);
									final String[] trackTypes = resources.getStringArray(trackTypesResId);		
								
									// Starts from the current playlist's tracks, category,
									// ordering and track type, then appends tracks from the four
									// parallel resource arrays.
									playlist = expander
											.withTracks(playlist.getTracks())
											.withCategory(playlist.getCategory())
											.withOrdering(playlist.getOrdering())
											.withTrackType(playlist.getTrackType())
											.addTracks(files, titles, descriptions, trackTypes)
											.build();
								}
								catch (Resources.NotFoundException e) {
									playlist = null;
								}
							}
							else {
								playlist = null;
							}
						}
						else {
							playlist = null;
						}
					}
					else { // playlist == null
						playlist = null;
					}
					
					// A cancel during the build wins even if build returned a playlist;
					// currentPlaylist keeps the unexpanded one.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedId);
					}
					else if (playlist != null) {
						
						setStatus(PlaylistStatus.EXPANDED);
						
						if (playlist != null) {
							
							Intent broadcast = new Intent();
				            broadcast.setAction("com.stream.alquran.Podcast12514.PlaylistManager.broadcast.PLAYLIST_EXPANDED");				
				            broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
				            
				            Podcast12514_PlaylistManager.currentPlaylist = playlist;
				            
				            broadcast.putExtra("com.stream.alquran.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());			
				            sendBroadcast(broadcast);
						}
						
						// Saving follows the EXPANDED broadcast, so status moves on to SAVING and
						// then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, unexpandedId);
					}
				}
				else {
					// With no current playlist there is no id, so the error broadcast carries only
					// the status.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.stream.alquran.Podcast12514.PlaylistManager.action.SAVE".equals(action)) {

				// Saves currentPlaylist as it stands, expanded or not.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = Podcast12514_PlaylistManager.currentPlaylist;
				String filename = intent.getStringExtra("com.stream.alquran.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			}
			else if ("com.stream.alquran.Podcast12514.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
		
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.stream.alquran.Podcast12514.PlaylistManager.action.CANCEL".equals(action)) {
				// Runs on the main thread as the intent is delivered, ahead of the queue, so it
				// can reach work onHandleIntent is still doing.
				cancelled = true;
				if (playlistStore != null) {
					playlistStore.state = TaskState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				
				stopSelf();
			}
		}
		// The CANCEL intent is still queued, and its branch in onHandleIntent does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

}
