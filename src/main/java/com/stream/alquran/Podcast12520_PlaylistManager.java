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

/**
 * PlaylistManager is a service that loads, expands and saves a playlist in the background.
 * Results are reported through broadcasts and through a status kept in the shared preferences.
 */
public class Podcast12520_PlaylistManager extends IntentService {

	/**
	 * Status is stored under this preferences file rather than only in the field, so the static
	 * checks below can read it without a service instance. Each manager class uses its own file,
	 * which keeps their statuses apart.
	 */
	private static final String PREFS_FILENAME = "com.stream.alquran.Podcast12520.PlaylistManager";

	private static final String ACTION_LOAD = "com.stream.alquran.Podcast12520.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.stream.alquran.Podcast12520.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.stream.alquran.Podcast12520.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.stream.alquran.Podcast12520.PlaylistManager.action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = "com.stream.alquran.Podcast12520.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.stream.alquran.Podcast12520.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.stream.alquran.Podcast12520.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.stream.alquran.Podcast12520.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.stream.alquran.Podcast12520.PlaylistManager.broadcast.ERROR";

	/**
	 * Extra keys carry no per-class part, unlike the actions and broadcasts, so receivers read the
	 * same keys from every manager.
	 */
	private static final String EXTRA_FILENAME = "com.stream.alquran.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS = "com.stream.alquran.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.stream.alquran.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.stream.alquran.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.stream.alquran.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.stream.alquran.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.stream.alquran.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.stream.alquran.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.stream.alquran.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * These fields are volatile because onStartCommand runs on the main thread while
	 * onHandleIntent runs on the IntentService worker thread.
	 */
	private volatile PlaylistExpander expander;
	private volatile PlaylistFileStore playlistFile;
	private volatile boolean cancelled;
	/**
	 * Static, so the playlist outlives this service instance and is shared with callers of
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns null when the file is missing, unreadable, cancelled, failed or too old, and the
	 * status says which. When the file task fails without throwing, the status is ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		playlistFile = new PlaylistFileStore();
		if (playlistFile != null) {
			boolean freshPlaylist = false;
			long fileTimestamp = 0;
			try {
				long currentTimestamp = System.currentTimeMillis();
				// first try to load playlist file
				playlistFile.load(this, filename);
				if (!(playlistFile.isCancelled() || playlistFile.isFailed())) {
					// we've got the playlist data
					fileTimestamp = playlistFile.timestamp; // when it was written
					// With maxAgeMillis of one day (86,400,000), a file written 25 hours ago has
					// fileAge 90,000,000 and is STALE. A zero or negative limit accepts any age. A
					// timestamp ahead of the clock gives a negative age, which counts as stale
					// under a positive limit.
					long fileAge = currentTimestamp - fileTimestamp;
					// is it recent enough to use?
					if (maxAgeMillis <= 0 || (fileAge >= 0 && fileAge <= maxAgeMillis))
						freshPlaylist = true;
					else{								// not recent enough: don't use it
						freshPlaylist = false;
						setStatus(PlaylistStatus.STALE);
					}

					if (freshPlaylist){						// recent; use it
						playlist = playlistFile.getPlaylist(this);	// returns reference to Playlist object
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (playlistFile.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Retrieves the value of the status of the {@code PlaylistManager}. This can be used
	 * to poll for the status of this service, instead of broadcasting the status.
	 *
	 * @return a {@link PlaylistStatus} representing
	 * the status of the {@code PlaylistManager}.
	 * PlaylistStatus.UNKNOWN when status not yet initialized, or when the preferences are unavailable
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		// The stored name must match a PlaylistStatus constant, since valueOf throws otherwise.
		// The value outlives the service, so these checks report whatever was last written.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			if (sharedPreferences.contains("STATUS"))
				result = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Podcast12520_PlaylistManager.currentPlaylist = playlist;
	}

	public Podcast12520_PlaylistManager() {
		super("Podcast12520_PlaylistManager");
	}

	/**
	 * A null playlist or a null or empty filename sets ERROR_SAVING and broadcasts an error
	 * without touching any file.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		playlistFile = new PlaylistFileStore(playlist);
		if (playlistFile != null) {
			try {
				playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				// Playlist saved
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(broadcast);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			return;
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so the status is stored before any broadcast sent after this
	 * call. Callers set the status first because broadcastError copies the field.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sharedPreferences = getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The playlistTitle argument is sent under EXTRA_PLAYLIST_ID, and callers pass the playlist
	 * id.
	 */
	private void broadcastError(String filename, String playlistTitle) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistTitle != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistTitle);
		sendBroadcast(broadcast);
	}

	/**
	 * Used to check if a service is currently expanding a playlist so that the service IntentService
	 * doesn't bring up a duplicate service
	 *
	 * @return true if PlaylistManager is expanding a playlist;
	 *         false otherwise
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Used to check if a service is currently loading or expanding a playlist so that the service
	 * IntentService doesn't bring up a duplicate service
	 *
	 * @return true if PlaylistManager is loading or expanding a playlist;
	 *         false otherwise
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Used to check if a service is currently saving or expanding a playlist so that the service
	 * IntentService doesn't bring up a duplicate service
	 *
	 * @return true if PlaylistManager is saving or expanding a playlist;
	 *         false otherwise
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * A pending or running file task is marked cancelled unless the status is SAVING. A pending or
	 * running expansion is always cancelled.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
			playlistFile.state = TaskState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent, the limit is one day. Zero or a negative value
				// disables the age check.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				} else {
					// Try to load playlist from file
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation arrives from the main thread, so it is checked after the load
					// returns. cancelled is never cleared, and expander may remain from an earlier
					// expand, so either one makes this instance report CANCELLED_LOADING.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							// Playlist loaded, send notification
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced only on a successful load.
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcast);
						}
					}
					else {
							// playlist with passed filename not loaded: send notification
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Here status is NOT_FOUND, STALE or ERROR_LOADING, the last also
							// when the file task failed without throwing.
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcast);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// work on a snapshot of the current playlist
				Playlist sourcePlaylist = currentPlaylist;
				// A null source means no playlist was loaded or set. It is reported as
				// ERROR_EXPANDING with no id.
				if (sourcePlaylist != null) {
					String playlistId = sourcePlaylist.getId();
					Playlist playlist = null;
					String playlistFilename = null;
					boolean savePlaylistFile = false;
					Resources resources = null;
					// Retrieve playlist attributes to be used while expanding
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					// Only an empty filename is excluded below. A missing one with the flag set
					// still reaches savePlaylist, which then reports ERROR_SAVING.
					playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
					// Default behavior is to not persist data in files (only in-memory)
					savePlaylistFile = (!"".equals(playlistFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.getId());
						return;
					} else if (sourcePlaylist != null
							&& (resources = getResources()) != null
							&& (expander = new PlaylistExpander(sourcePlaylist.getId(), sourcePlaylist.getTitle())) != null) {
						// An absent id extra gives resource id 0, for which getStringArray throws
						// Resources.NotFoundException, so all four ids are required. expander is
						// stored in the field before expanding so that a cancel from the main
						// thread can reach it.
						try {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							playlist = expander.withTracks(sourcePlaylist.getTracks())
									.setDescription(sourcePlaylist.getDescription()).withCategory(sourcePlaylist.getCategory())
									.withLanguage(sourcePlaylist.getLanguage())
									.addTracks(files, titles, descriptions, trackTypes)
									.build();
						} catch (Resources.NotFoundException e) {
							playlist = null;
						}
					}
					// Cancellation wins over a result: a cancelled expansion reports
					// CANCELLED_EXPANDING even if it returned a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						// Playlist expanded. Notify.
						setStatus(PlaylistStatus.EXPANDED);
						// EXPANDED is set before the broadcast. A requested save then moves the
						// status to SAVING, and then to SAVED or ERROR_SAVING.
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.getId());
							sendBroadcast(broadcast);
						}
						// Save the expanded playlist if requested
						if (savePlaylistFile == true) {
							savePlaylist(playlist, playlistFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets the status again, to SAVING, or to ERROR_SAVING when the
				// playlist or filename is missing.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
		// a running load or expansion instead of waiting behind it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistFile != null)
				playlistFile.state = TaskState.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		// The cancel intent is still passed on and queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
