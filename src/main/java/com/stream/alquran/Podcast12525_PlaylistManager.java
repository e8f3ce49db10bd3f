package com.stream.alquran;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for
 * handling asynchronous task requests that load, expand and save
 * {@link Playlist} objects.
 * <p>
 * Results of its tasks are broadcast to clients, and the current status
 * of the PlaylistManager is kept in shared preferences.
 * <ul>
 * <li><b>.PlaylistManager.action.LOAD</b>: load {@link Playlist} from local persistent storage.
 * <li><b>.PlaylistManager.action.EXPAND</b>: expand playlist using {@link PlaylistExpander}.
 * <li><b>.PlaylistManager.action.SAVE</b>: write {@link Playlist} object to local persistent storage.
 * <li><b>.PlaylistManager.action.CANCEL</b>: cancel all current tasks.
 * </ul>
 * @see PlaylistStatus
 * @see TaskState
 */
public class Podcast12525_PlaylistManager extends IntentService {
	/**
	 * Shared by every instance of this service in the process, so it outlives each service
	 * instance. LOAD and EXPAND replace it; EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Set on the main thread in onStartCommand and read on the worker thread, hence volatile. Once
	 * true it stays true for the rest of this service instance, so every later LOAD or EXPAND
	 * reports as cancelled.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistFileStore storage;
	private volatile PlaylistExpander expander;
	
	/** Creates a PlaylistManager. */
	public Podcast12525_PlaylistManager() {
		// Name given to the worker thread that runs onHandleIntent.
		super("Podcast12525_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Read the last stored {@link PlaylistStatus status} from shared preferences.
	 * @param location	a {@link ContextWrapper} object
	 */
	static PlaylistStatus readStatus(ContextWrapper location) {
		//	use default status if no shared-preferences or no status stored in the last session
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		// This preferences file name must match the one in updateStatus, or readStatus will always
		// return UNKNOWN.
		SharedPreferences prefs = location.getSharedPreferences(
				"com.stream.alquran.Podcast12525.PlaylistManager"
				, 
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			//	valueOf(String) will throw IllegalArgumentException if name-string is not found for enum.
			playlistStatus = PlaylistStatus.valueOf( prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()) );
		}
		//	return last playlist-manager service status after loading from shared-preferences store
		return playlistStatus;
	}

	/**
	 * Read local playlist file given by filename 'fileName'.
	 * Only load a local playlist if 'maxAge' milliseconds has not yet
	 * expired since its stored timestamp.
	 * @param fileName filename (only) of the playlist file
	 * @param maxAge	milliseconds 
	 * @return the loaded Playlist object or null if there is none
	 * available or the available one has expired
	 */
	private Playlist loadPlaylist(String fileName, final long maxAge) {
		//	load playlist from local-file storage
		Playlist playlist = null;
		storage = new PlaylistFileStore();

		if (storage != null) {
			try {
				// Taken before the load so time spent reading the file does not count toward the
				// playlist's age.
				long timeLoaded = System.currentTimeMillis();
				// If the store ends up cancelled or failed, null is returned. A cancelled store
				// leaves the stored status at LOADING, a failed one sets ERROR_LOADING.
				storage.load(this, fileName);
				
				//	check if cancel or failure flag is set, return null on either condition
				if (storage.isFailed())
					updateStatus(PlaylistStatus.ERROR_LOADING);
				if (storage.isCancelled() || storage.isFailed())
					return null;

				//	check that the stored playlist is not older than maxAge
				long age = timeLoaded - storage.timestamp;
				// A maxAge of zero or less turns expiry off. A timestamp in the future gives a
				// negative age and also counts as stale. Example: maxAge 86400000 and a file
				// stored 90000000 ms ago gives STALE and a null playlist.
				if (maxAge > 0 && (age < 0 || age > maxAge)) {
					updateStatus(PlaylistStatus.STALE);
				} else {
					playlist = storage.getPlaylist(this);
					updateStatus(PlaylistStatus.FRESH);
				}
			}
			catch(FileNotFoundException e) {
				// This catch must stay ahead of the IOException one, since FileNotFoundException
				// is a subclass of it.
				updateStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Save playlist to the file given by 'fileName' filename
	 * @param playlist
	 * @param fileName
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		// Null or empty file names are rejected before any store is created, and the error
		// broadcast then carries ERROR_SAVING.
		if (playlist == null || fileName == null || "".equals(fileName)) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			//	notify client that there was an error
			//	saving playlist to the playlist file
			broadcastError(fileName, null);
		} else {
			updateStatus(PlaylistStatus.SAVING);
			// Replacing the field lets a CANCEL arriving during the write reach this store.
			storage = new PlaylistFileStore(playlist);
			
			if (storage == null)
				return;

			try {
				storage.save(this, fileName);
				updateStatus(PlaylistStatus.SAVED);
				//	notify client that playlist was saved
				Intent completeIntent = new Intent();
				completeIntent.setAction("com.stream.alquran.Podcast12525.PlaylistManager.broadcast.PLAYLIST_SAVED");
				completeIntent.addCategory(Intent.CATEGORY_DEFAULT);
				completeIntent.putExtra("com.stream.alquran.PlaylistManager.extra.FILENAME", fileName);
				sendBroadcast(completeIntent);
			} catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_SAVING);
				//	notify client that there was an error
				//	saving playlist to the playlist file
				broadcastError(fileName, null);
			}
		}
	}

	/**
	 * Update service status in local preferences store.
	 * @param newStatus
	 */
	private void updateStatus(PlaylistStatus newStatus) {
		// The field is set first because broadcastError reads it, so callers must call
		// updateStatus before broadcasting.
		status = newStatus;
		//	commit status to shared-preferences store
		SharedPreferences prefs = getSharedPreferences(
				"com.stream.alquran.Podcast12525.PlaylistManager"
				,
				MODE_PRIVATE);
		if (prefs != null) {
		    SharedPreferences.Editor editor = prefs.edit();
		    if (editor != null) {
		        editor.putString("STATUS", status.name());
		        // commit writes synchronously, so readStatus elsewhere sees the new value once
		        // this returns. It runs on the worker thread, off the main thread.
		        editor.commit();
		    }
		}
	}

	/**
	 * Send error broadcast to all listeners in the current App context.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(
				"com.stream.alquran.Podcast12525.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries whatever status was set last, so the receiver learns which failure occurred.
		errorIntent.putExtra("com.stream.alquran.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null)
			errorIntent.putExtra("com.stream.alquran.PlaylistManager.extra.FILENAME", fileName);
		if (playlistId != null)
			errorIntent.putExtra("com.stream.alquran.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(errorIntent);
	}
	
	//	check the last stored status of the PlaylistManager
	static boolean isExpanding(ContextWrapper location) {
		return readStatus(location) == PlaylistStatus.EXPANDING;
	}
	/**
	 * EXPANDING counts as loading too.
	 */
	static boolean isLoading(ContextWrapper location) {
		PlaylistStatus playlistStatus = readStatus(location);
		return playlistStatus == PlaylistStatus.LOADING
			|| playlistStatus == PlaylistStatus.EXPANDING;
	}
	/**
	 * EXPANDING counts as saving too, since an expand may end with a save.
	 */
	static boolean isSaving(ContextWrapper location) {
		PlaylistStatus playlistStatus = readStatus(location);
		return playlistStatus == PlaylistStatus.SAVING
			|| playlistStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * When the service is first created.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		
	}

	/**
	 * When the service is finally destroyed.
	 */
	@Override
	public void onDestroy() {
		//	set the TaskState to CANCELLED
		//	in any outstanding tasks
		if (status != PlaylistStatus.SAVING && storage != null) {
			// A store whose service status is SAVING is left alone so the file write is not cut
			// off.
			if (storage.isRunning() || storage.isPending()) {
				storage.state = TaskState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				// Only a running or pending expander is cancelled; a finished one is left as is.
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	 /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
	@Override
	protected void onHandleIntent(Intent intent) {
		// Null when the system restarts the service without redelivering the intent.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.stream.alquran.Podcast12525.PlaylistManager.action.LOAD".equals(action)) {
				updateStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra("com.stream.alquran.PlaylistManager.extra.FILENAME");
				//	default maximum age: one day
				long maxAge = intent.getLongExtra("com.stream.alquran.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				
				if (fileName == null || "".equals(fileName)) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					//	notify client that there was an error
					//	loading the playlist file
					broadcastError(fileName, null);
				} else {
					Playlist playlist = loadPlaylist(fileName, maxAge);
					
					// A cancel takes precedence over a loaded playlist, so a playlist read after
					// CANCEL is dropped and not made current.
					if (cancelled || (storage != null && storage.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						//	notify client that loading was cancelled
						broadcastError(fileName, null);
					} else if (playlist != null) {
						//	notify client that playlist was loaded
						if (playlist != null) {
							Intent completeIntent = new Intent();
							completeIntent.setAction("com.stream.alquran.Podcast12525.PlaylistManager.broadcast.PLAYLIST_LOADED");
							completeIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast so receivers calling getCurrentPlaylist get
							// the new playlist.
							setCurrentPlaylist(playlist);
							completeIntent.putExtra(
									"com.stream.alquran.PlaylistManager.extra.FILENAME", fileName);
							sendBroadcast(completeIntent);
						}
					} else {
						//	broadcast playlist could not be loaded from a local file
						Intent fileNotFoundIntent = new Intent();
						// The status extra tells why: STALE, NOT_FOUND or ERROR_LOADING.
						fileNotFoundIntent.setAction("com.stream.alquran.Podcast12525.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						fileNotFoundIntent.addCategory(Intent.CATEGORY_DEFAULT);
						fileNotFoundIntent.putExtra(
								"com.stream.alquran.PlaylistManager.extra.STATUS",
								status.name());
						fileNotFoundIntent.putExtra(
								"com.stream.alquran.PlaylistManager.extra.FILENAME",
								fileName);
						sendBroadcast(fileNotFoundIntent);
					}
				}
			} else if ("com.stream.alquran.Podcast12525.PlaylistManager.action.EXPAND".equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = getCurrentPlaylist();
				
				if (playlist != null) {
					//	cache playlist id
					String playlistId = playlist.getId();
					// Each of the four ids must name a string-array resource. getStringArray
					// throws Resources.NotFoundException for 0 or any id that is not one.
					int filesResId=0, titlesResId=0, descriptionsResId=0, typesResId=0;
					filesResId = intent.getIntExtra(
							"com.stream.alquran.PlaylistManager.extra.FILES_RES_ID", 0);
					titlesResId = intent.getIntExtra(
							"com.stream.alquran.PlaylistManager.extra.TITLES_RES_ID", 0);
					descriptionsResId = intent.getIntExtra(
							"com.stream.alquran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					typesResId = intent.getIntExtra(
							"com.stream.alquran.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String fileName = intent.getStringExtra(
							"com.stream.alquran.PlaylistManager.extra.FILENAME");
					// A null file name passes the emptiness check, so the flag may be set and
					// savePlaylist then reports ERROR_SAVING.
					boolean saveExpandedPlaylist = false;
					//	must always have a fileName if saving!
					if (!"".equals(fileName))
						saveExpandedPlaylist = intent.getBooleanExtra(
							"com.stream.alquran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					// Checked before building, so no expander is created after a CANCEL.
					if (cancelled) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						//	notify client that expanding was cancelled
						broadcastError(null, playlist.getId());
						playlist = null;
						return;
					} else if (playlist != null) {
						final Resources resources = getResources();
						
						if (resources != null) {
							//	instantiate new PlaylistExpander task
							expander = new PlaylistExpander(playlist.getId(), playlist.getTitle());
							if (expander != null) {
								try {
									final String[] fileNames = resources.getStringArray(filesResId);
									final String[] titles = resources.getStringArray(titlesResId);
									final String[] descriptions = resources.getStringArray(descriptionsResId);
									final String[] trackTypes = resources.getStringArray(typesResId);

									//	build replacement playlist from the current one
									//	and the track resource arrays
									playlist = expander
										.withAnnotation(playlist.getAnnotation())
										.setAuthor(playlist.getAuthor())
										.withInfo(playlist.getInfo())
										.setImageUrl(playlist.getImageUrl())
										.addTracks(fileNames, titles, descriptions, trackTypes)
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

					// A cancel that reached the expander during the build takes precedence over a
					// built playlist.
					if (expander != null && expander.isCancelled()) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						//	notify client that expanding was cancelled
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						updateStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent completeIntent = new Intent();
							completeIntent.setAction("com.stream.alquran.Podcast12525.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							completeIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast so receivers calling getCurrentPlaylist get
							// the expanded playlist.
							setCurrentPlaylist(playlist);
							completeIntent.putExtra(
									"com.stream.alquran.PlaylistManager.extra.PLAYLIST_ID",
									playlist.getId());
							sendBroadcast(completeIntent);
						}
						//	save expanded playlist to storage file
						if (saveExpandedPlaylist) {
							// Runs after the EXPANDED broadcast, so clients see EXPANDED first and
							// then SAVED or an error.
							savePlaylist(playlist, fileName);
						}
					} else {
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						//	notify client that there was an error
						//	expanding the playlist
						broadcastError(null, playlistId);
					}
				} else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					//	notify client that there was an error
					//	expanding the playlist
					broadcastError(null, null);
				}
			} else if ("com.stream.alquran.Podcast12525.PlaylistManager.action.SAVE".equals(action)) {
				// Set here so isSaving reports true at once; savePlaylist overwrites it with its
				// own result.
				updateStatus(PlaylistStatus.SAVING);
				savePlaylist(getCurrentPlaylist(),
						intent.getStringExtra("com.stream.alquran.PlaylistManager.extra.FILENAME"));
			} else if ("com.stream.alquran.Podcast12525.PlaylistManager.action.CANCEL".equals(action)) {
				//	cancelling is handled in onStartCommand
				;
			}
		}
	}
	
	/**
	 * Handles the CANCEL action immediately, before any queued intents.
	 * @see IntentService#onStartCommand(Intent, int, int) 
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread when the intent arrives, before it is queued, so
		// the flags reach a task already running on the worker thread.
		if (intent != null && "com.stream.alquran.Podcast12525.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (storage != null)
				storage.state = TaskState.CANCELLED;
			if (expander != null)
				expander.cancel();
			
			// Stopping the service drops intents still queued behind the current one.
			stopSelf();
		}
		// The CANCEL intent is still handed on and queued, and onHandleIntent does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
	}
}
