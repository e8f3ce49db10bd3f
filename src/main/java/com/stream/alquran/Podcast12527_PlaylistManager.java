/*
 * Loads, expands and saves a playlist on a background worker, one queued intent at a time, and
 * announces each result by broadcast. Loading reads a file store into the static currentPlaylist
 * if the file is young enough. Expanding rebuilds that compact playlist with tracks from
 * string-array resources and can save the result. Saving writes currentPlaylist to a named file.
 * Each stage persists a status name to private preferences for readStatus, and a cancel intent is
 * acted on as soon as it arrives so the running job can stop.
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

public class Podcast12527_PlaylistManager extends IntentService {
	/**
	 * Preferences file and key that hold the last status name written by setStatus.
	 */
	private static final String PREFERENCES_NAME = "com.stream.alquran.Podcast12527.PlaylistManager";
	private static final String STATUS_PREFERENCE = "STATUS";

	/**
	 * Command actions matched in onHandleIntent; CANCEL is also handled early in onStartCommand.
	 */
	private static final String PLAYLIST_LOAD_ACTION = "com.stream.alquran.Podcast12527.PlaylistManager.action.LOAD";
	private static final String PLAYLIST_EXPAND_ACTION = "com.stream.alquran.Podcast12527.PlaylistManager.action.EXPAND";
	private static final String PLAYLIST_SAVE_ACTION = "com.stream.alquran.Podcast12527.PlaylistManager.action.SAVE";
	private static final String PLAYLIST_CANCEL_ACTION = "com.stream.alquran.Podcast12527.PlaylistManager.action.CANCEL";

	/**
	 * Result broadcasts, each with CATEGORY_DEFAULT; the error broadcast carries the status name.
	 */
	private static final String PLAYLIST_LOADED_BROADCAST_ACTION = "com.stream.alquran.Podcast12527.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED_BROADCAST_ACTION = "com.stream.alquran.Podcast12527.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED_BROADCAST_ACTION = "com.stream.alquran.Podcast12527.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED_BROADCAST_ACTION = "com.stream.alquran.Podcast12527.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ERROR_BROADCAST_ACTION = "com.stream.alquran.Podcast12527.PlaylistManager.broadcast.ERROR";

	/**
	 * Extra keys used in both directions; the array extras carry resource IDs of string arrays.
	 */
	private static final String EXTRA_FILE_NAME = "com.stream.alquran.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.stream.alquran.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.stream.alquran.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.stream.alquran.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_ARRAY = "com.stream.alquran.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_ARRAY = "com.stream.alquran.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_ARRAY = "com.stream.alquran.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_ARRAY = "com.stream.alquran.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.stream.alquran.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Volatile because the main thread sets these during cancel and destroy while the worker
	 * thread reads them; storage and expander point at the job now in progress.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistExpander expander;
	private volatile PlaylistFileStore storage;
	
	/**
	 * Static, so one playlist is shared by every instance in the process; load and expand replace
	 * it and expand and save consume it.
	 */
	private static Playlist currentPlaylist;
	
	public Podcast12527_PlaylistManager() {
		super("Podcast12527_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Handles one queued intent per call on the worker thread, so load, expand and save jobs run
	 * strictly one after another.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (PLAYLIST_LOAD_ACTION.equals(action)) {
				// Persisted before the file is read so pollers see LOADING during the whole load.
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra(EXTRA_FILE_NAME);
				// The accepted age defaults to one day when the extra is missing; zero or less
				// means any age is accepted.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (fileName != null && !fileName.equals("")) {
					Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
					// Checked only after loading finishes, so a playlist read just before a cancel
					// is discarded and CANCELLED_LOADING is reported.
					if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_LOADED_BROADCAST_ACTION);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Receivers get the playlist itself from getCurrentPlaylist; the
							// broadcast carries only the file name.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILE_NAME, fileName);
							sendBroadcast(broadcastIntent);
						}
					} else {
						// Reached with status NOT_FOUND, STALE or ERROR_LOADING from loadPlaylist,
						// and that status name is sent along.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST_ACTION);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILE_NAME, fileName);
						sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if (PLAYLIST_EXPAND_ACTION.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// A local copy so the input stays fixed even if currentPlaylist is replaced during
				// the build.
				final Playlist compactPlaylist = currentPlaylist;
				String playlistId = null;
				if (compactPlaylist != null) {
					playlistId = compactPlaylist.getId();
					// A missing extra yields resource ID 0, which getStringArray rejects with
					// NotFoundException, ending in ERROR_EXPANDING.
					int filesArrayId = intent.getIntExtra(EXTRA_FILES_ARRAY, 0);
					int titlesArrayId = intent.getIntExtra(EXTRA_TITLES_ARRAY, 0);
					int descriptionsArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_ARRAY, 0);
					int trackTypesArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_ARRAY, 0);
					final String fileName = intent.getStringExtra(EXTRA_FILE_NAME);
					// Only an empty string turns saving off here; a null name still passes and
					// later fails in savePlaylist with ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(fileName)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// Leaves before any expander exists, so nothing is built or saved.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, compactPlaylist.getId());
						playlist = null;
						return;
					} else if (compactPlaylist != null) {
						final Resources res = getResources();
						if (res != null) {
							expander = new PlaylistExpander(compactPlaylist.getId(),
									compactPlaylist.getTitle());
							if (expander != null) {
								try {
									final String[] files = res.getStringArray(filesArrayId), titles = res
											.getStringArray(titlesArrayId);
									final String[] descs = res.getStringArray(descriptionsArrayId);
									final String[] types = res.getStringArray(trackTypesArrayId);
									// Carries the description, author, image URL and category over
									// from the compact playlist, then adds the four arrays as
									// tracks and builds.
									playlist = expander.setDescription(compactPlaylist.getDescription()).setAuthor(compactPlaylist.getAuthor())
											.setImageUrl(compactPlaylist.getImageUrl()).withCategory(compactPlaylist.getCategory())
											.addTracks(files, titles, descs, types).build();
								} catch (Resources.NotFoundException e) {
									playlist = null;
								}
							}
						}
					}
					// A cancel delivered to the expander during the build overrides any playlist
					// it produced.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_EXPANDED_BROADCAST_ACTION);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.getId());
							sendBroadcast(broadcastIntent);
						}
						// The save follows the expanded broadcast, so PLAYLIST_EXPANDED always
						// arrives first.
						if (saveAfterExpanding)
							savePlaylist(playlist, fileName);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// Nothing was loaded into currentPlaylist, so expansion has no input.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (PLAYLIST_SAVE_ACTION.equals(action)) {
				// Input is the shared currentPlaylist; a null playlist or empty name is reported
				// as ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILE_NAME));
			} else if (PLAYLIST_CANCEL_ACTION.equals(action)) {

			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives and before it is queued, letting a cancel
	 * reach the current job instead of waiting behind it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (PLAYLIST_CANCEL_ACTION.equals(intent.getAction())) {
				// The load and expand branches test this flag; the storage and expander are
				// cancelled too so work already inside them can stop.
				cancelled = true;
				if (storage != null)
					storage.state = TaskState.CANCELLED;
				if (expander != null)
					expander.cancel();
				// The cancel intent is still queued by the superclass, and its branch in
				// onHandleIntent takes no action.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Cancels any pending or running expander, and any storage job unless the status is SAVING.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING && storage != null
				&& (storage.isPending() || storage.isRunning()))
			storage.state = TaskState.CANCELLED;
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	/**
	 * Builds a new store, held in storage so a cancel can reach it, and returns its playlist only
	 * for a successful load within the age limit; every other outcome returns null with the reason
	 * kept in status.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist playlist = null;
		storage = new PlaylistFileStore();
		if (storage != null) {
			try {
				// Taken before the read so the load time is not added to the file's age.
				long now = System.currentTimeMillis();
				storage.load(this, fileName);
				if (!storage.isCancelled() && !storage.isFailed()) {
					long age = now - storage.timestamp;
					// Example with the default one day: a file stamped 2 hours ago is FRESH, one
					// stamped 25 hours ago is STALE, and a future stamp gives a negative age,
					// which is STALE unless maxAgeMillis is zero or less.
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
						playlist = storage.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (!storage.isCancelled()) {
					// Cancelled loads leave status alone here; onHandleIntent then sets
					// CANCELLED_LOADING.
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// We have enough information in the status field
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Saves through a new store and reports PLAYLIST_SAVED, or sends an error carrying
	 * ERROR_SAVING for a null playlist, a null or empty name, or an IOException.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist == null || fileName == null || fileName.equals("")) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the storage field so onDestroy can see the save, though it skips cancelling
			// while the status is SAVING.
			storage = new PlaylistFileStore(playlist);
			if (storage != null) {
				try {
					storage.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(PLAYLIST_SAVED_BROADCAST_ACTION);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILE_NAME, fileName);
					sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fileName, null);
				}
			}
		}
	}

	/**
	 * Updates the field and the preference together; broadcastError reports the field, so the
	 * status is always set before an error broadcast.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
    	final SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    	if (prefs != null) {   		
    		final SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null) {
    			editor.putString(STATUS_PREFERENCE, status.name());
    			// commit is synchronous, so readStatus sees the new value once this returns.
    			editor.commit();
    		}
    	}
	}

	/**
	 * Sends the ERROR broadcast with the current status, adding file name and playlist ID only
	 * when non-null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ERROR_BROADCAST_ACTION);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null)
			broadcastIntent.putExtra(EXTRA_FILE_NAME, fileName);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(broadcastIntent);
	}
    
    /**
     * Accessors for the shared playlist; any later load or expand overwrites what they set.
     */
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
    static PlaylistStatus readStatus(ContextWrapper context) {
    	// Returns UNKNOWN when no status was ever stored; an unrecognised stored name makes
    	// valueOf throw IllegalArgumentException.
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	final SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    	if (prefs != null && prefs.contains(STATUS_PREFERENCE))
    		status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREFERENCE, PlaylistStatus.UNKNOWN.name()));
    	return status;
    }

    static boolean isExpanding(ContextWrapper context) {
    	return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Reflect only the last persisted status, so a job that stopped without a final status leaves
     * LOADING, EXPANDING or SAVING in place.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	final PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
    	final PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
}
