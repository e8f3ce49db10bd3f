/*
 * Runs playlist load, expand and save jobs one intent at a time on a background worker, and
 * reports each outcome by broadcast. A load fills the static currentPlaylist from a file store. An
 * expand takes that compact playlist and rebuilds it with tracks from string-array resources,
 * optionally saving it afterwards. A save writes currentPlaylist to a file. Every step records a
 * status in private preferences so other components can poll it through readStatus, while a cancel
 * intent is handled on arrival to interrupt whichever job is running.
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

public class Podcast12526_PlaylistManager extends IntentService {
	/**
	 * Preferences file and key under which setStatus persists the latest status name for
	 * readStatus to read back.
	 */
	private static final String PREFERENCES_NAME = "com.stream.alquran.Podcast12526.PlaylistManager";
	private static final String STATUS_PREFERENCE = "STATUS";

	/**
	 * Incoming command actions; each is matched in onHandleIntent, and CANCEL is also intercepted
	 * earlier in onStartCommand.
	 */
	private static final String PLAYLIST_LOAD_ACTION = "com.stream.alquran.Podcast12526.PlaylistManager.action.LOAD";
	private static final String PLAYLIST_EXPAND_ACTION = "com.stream.alquran.Podcast12526.PlaylistManager.action.EXPAND";
	private static final String PLAYLIST_SAVE_ACTION = "com.stream.alquran.Podcast12526.PlaylistManager.action.SAVE";
	private static final String PLAYLIST_CANCEL_ACTION = "com.stream.alquran.Podcast12526.PlaylistManager.action.CANCEL";

	/**
	 * Outgoing broadcast actions, all sent with CATEGORY_DEFAULT; errors go out as ERROR with the
	 * status name attached.
	 */
	private static final String PLAYLIST_LOADED_BROADCAST_ACTION = "com.stream.alquran.Podcast12526.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED_BROADCAST_ACTION = "com.stream.alquran.Podcast12526.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED_BROADCAST_ACTION = "com.stream.alquran.Podcast12526.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED_BROADCAST_ACTION = "com.stream.alquran.Podcast12526.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ERROR_BROADCAST_ACTION = "com.stream.alquran.Podcast12526.PlaylistManager.broadcast.ERROR";

	/**
	 * Extra keys shared by commands and broadcasts; the FILES/TITLES/DESCRIPTIONS/TRACK_TYPES ones
	 * carry resource IDs of string arrays, not the arrays themselves.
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
	 * Written from onStartCommand and onDestroy on the main thread and read by the worker, hence
	 * volatile; storage and expander hold the job currently in progress so it can be cancelled.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistExpander expander;
	private volatile PlaylistFileStore storage;
	
	/**
	 * Shared by every instance in the process: a load or expand replaces it, and expand and save
	 * read it as their input.
	 */
	private static Playlist currentPlaylist;
	
	public Podcast12526_PlaylistManager() {
		super("Podcast12526_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Dispatches on the intent action; intents are queued and handled one at a time, so a load,
	 * expand or save never overlaps another in the same service.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (PLAYLIST_LOAD_ACTION.equals(action)) {
				// Status is set before the work starts so a poller sees LOADING for as long as the
				// load takes.
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra(EXTRA_FILE_NAME);
				// When the extra is absent the accepted age is one day; passing zero or less
				// accepts a file of any age, see loadPlaylist.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (fileName != null && !fileName.equals("")) {
					Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
					// Cancellation is checked after the load returns, so a playlist read before a
					// cancel arrived is thrown away and reported as CANCELLED_LOADING instead.
					if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_LOADED_BROADCAST_ACTION);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The loaded playlist is published through the static field, not the
							// intent; receivers fetch it with getCurrentPlaylist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILE_NAME, fileName);
							sendBroadcast(broadcastIntent);
						}
					} else {
						// A null result without cancellation means loadPlaylist left NOT_FOUND,
						// STALE or ERROR_LOADING in status, and that name is forwarded so
						// receivers can tell the cases apart.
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
				// Takes a snapshot of the shared playlist so a later replacement of
				// currentPlaylist does not change the input part way through.
				final Playlist compactPlaylist = currentPlaylist;
				String playlistId = null;
				if (compactPlaylist != null) {
					playlistId = compactPlaylist.getId();
					// An absent resource ID extra reads as 0, which getStringArray rejects with
					// NotFoundException, so the expand ends as ERROR_EXPANDING.
					int filesArrayId = intent.getIntExtra(EXTRA_FILES_ARRAY, 0);
					int titlesArrayId = intent.getIntExtra(EXTRA_TITLES_ARRAY, 0);
					int descriptionsArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_ARRAY, 0);
					int trackTypesArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_ARRAY, 0);
					final String fileName = intent.getStringExtra(EXTRA_FILE_NAME);
					// A null file name passes this test; savePlaylist then rejects it and reports
					// ERROR_SAVING after the expanded broadcast.
					final boolean saveAfterExpanding = !"".equals(fileName)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// Returns before building anything, so no expander is created and no save
					// follows.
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
									// Copies the compact playlist's metadata onto the expander,
									// adds the four resource arrays as tracks and builds the
									// expanded playlist.
									playlist = expander.setDescription(compactPlaylist.getDescription()).setAuthor(compactPlaylist.getAuthor())
											.setImageUrl(compactPlaylist.getImageUrl()).withCategory(compactPlaylist.getCategory())
											.addTracks(files, titles, descs, types).build();
								} catch (Resources.NotFoundException e) {
									playlist = null;
								}
							}
						}
					}
					// A cancel that reached the expander while it was building wins over a built
					// result, so nothing is published or saved.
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
						// Runs after the expanded broadcast, so receivers get PLAYLIST_EXPANDED
						// before PLAYLIST_SAVED or the save error.
						if (saveAfterExpanding)
							savePlaylist(playlist, fileName);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// No compact playlist is in memory, for example because no load succeeded in
					// this process, so there is nothing to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (PLAYLIST_SAVE_ACTION.equals(action)) {
				// Saves whatever currentPlaylist holds; a null playlist or empty file name ends as
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILE_NAME));
			} else if (PLAYLIST_CANCEL_ACTION.equals(action)) {

			}
		}
	}

	/**
	 * Runs on the main thread when each intent arrives, before it is queued, so a cancel takes
	 * effect at once instead of waiting behind the job it means to stop.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (PLAYLIST_CANCEL_ACTION.equals(intent.getAction())) {
				// The flag is read by the load and expand branches; cancelling the storage and
				// expander as well lets a job already inside them stop.
				cancelled = true;
				if (storage != null)
					storage.state = TaskState.CANCELLED;
				if (expander != null)
					expander.cancel();
				// The cancel intent is still passed on to the superclass and queued, where the
				// CANCEL branch of onHandleIntent takes no action.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Stops pending or running expander and storage work when the service goes away, except that
	 * storage work is not cancelled while the status is SAVING.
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
	 * Creates a fresh store, which also becomes the cancellable storage job, and returns the
	 * playlist only when it loaded without failure and is young enough; otherwise returns null and
	 * leaves the reason in status.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist playlist = null;
		storage = new PlaylistFileStore();
		if (storage != null) {
			try {
				// The time is taken before loading, so the time spent reading does not count
				// toward the file's age.
				long now = System.currentTimeMillis();
				storage.load(this, fileName);
				if (!storage.isCancelled() && !storage.isFailed()) {
					long age = now - storage.timestamp;
					// Age is now minus the stored timestamp: with the default one day, a file
					// written 2 hours ago gives FRESH and one written 25 hours ago gives STALE,
					// and a timestamp in the future gives a negative age and counts as STALE
					// unless maxAgeMillis is zero or less.
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
						playlist = storage.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (!storage.isCancelled()) {
					// A cancelled load sets no status here; the caller reports it as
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
	 * Writes the playlist through a new store that replaces the storage field, then broadcasts
	 * PLAYLIST_SAVED, or an error carrying ERROR_SAVING on bad input or an IOException.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist == null || fileName == null || fileName.equals("")) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Assigned to the field so onDestroy can see it, though it skips cancelling while the
			// status is SAVING.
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
	 * Keeps the in-memory field and the persisted preference in step; broadcastError reads the
	 * field, so the status must be set before an error is broadcast.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
    	final SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    	if (prefs != null) {   		
    		final SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null) {
    			editor.putString(STATUS_PREFERENCE, status.name());
    			// commit writes synchronously, so a readStatus call made after this returns sees
    			// the new value.
    			editor.commit();
    		}
    	}
	}

	/**
	 * Sends the ERROR broadcast with the current status name and adds the file name and playlist
	 * ID only when they are non-null.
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
     * Lets other components read or replace the playlist the service works on; the next load or
     * expand overwrites it.
     */
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
    static PlaylistStatus readStatus(ContextWrapper context) {
    	// Reads the status persisted by setStatus, giving UNKNOWN when none has been stored yet; a
    	// stored name that matches no PlaylistStatus constant makes valueOf throw
    	// IllegalArgumentException.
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
     * These checks reflect only the last persisted status, so a job stopped before it set a final
     * status leaves LOADING, EXPANDING or SAVING stored.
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
