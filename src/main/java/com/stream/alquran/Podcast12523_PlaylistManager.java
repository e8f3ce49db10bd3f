/*
 * An IntentService that handles load, expand and save requests for a single static current
 * playlist on its worker thread and reports the outcome of each by broadcast. LOAD reads a
 * playlist file through PlaylistFileStore, refuses it as STALE past a maximum age, and makes it
 * current. EXPAND builds a larger playlist by adding tracks from four string-array resources
 * through PlaylistExpander, optionally followed by a save. SAVE writes the current playlist to a
 * named file. Status is mirrored into a private SharedPreferences file for the static query
 * methods, and CANCEL is handled early in onStartCommand through a volatile flag.
 */
package com.stream.alquran;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast12523_PlaylistManager extends IntentService {

	/**
	 * Written by setStatus on the worker thread and read by onDestroy on the main thread, hence
	 * volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives a service instance; LOAD and a successful EXPAND replace it, and
	 * EXPAND and SAVE take it as their input.
	 */
	private static Playlist currentPlaylist;

	/**
	 * The store of the most recent load or save, kept so CANCEL and onDestroy can set its state to
	 * CANCELLED.
	 */
	private volatile PlaylistFileStore playlistStore;
	/**
	 * Assigned only by EXPAND and not cleared afterwards, so a later LOAD still checks whether it
	 * was cancelled.
	 */
	private volatile PlaylistExpander playlistExpander;

	/**
	 * Set by a CANCEL intent in onStartCommand; it stays true for this instance, so each EXPAND or
	 * LOAD handled afterwards is reported as cancelled.
	 */
	private volatile boolean cancelled;

	public Podcast12523_PlaylistManager() {
		super("Podcast12523_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	// Loads Playlist from a file
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		// Gives back a playlist only when the file loaded, was not cancelled and is young enough;
		// every other path returns null with status STALE, NOT_FOUND or ERROR_LOADING.
		Playlist playlist = null;
		long fileTimestamp;

		// Assigned before load starts so a concurrent CANCEL can reach this store.
		playlistStore = new PlaylistFileStore();

		if (null != playlistStore) {
			try {
				// Sampled before the load so the file's age is measured from the start of the
				// request.
				final long nowTimestamp = System.currentTimeMillis();

				playlistStore.load(this, filename);

				if (!playlistStore.isCancelled() && !playlistStore.isFailed()) {
					// Set fileTimestamp from the file store
					fileTimestamp = playlistStore.timestamp;

					long fileAge = nowTimestamp - fileTimestamp;

					// Zero or a negative max age skips the check. For example, with a limit of
					// 86400000 ms and a file written 100000000 ms ago, fileAge is 100000000, so
					// the file is STALE and no playlist is returned; a future timestamp gives a
					// negative age and is STALE as well.
					if ((0 < maxAgeMilliseconds) && ((maxAgeMilliseconds < fileAge) || (0 > fileAge))) {
						// File timestamp is > maxAgeMilliseconds ago, or is
						// in the future. 
						setStatus(PlaylistStatus.STALE);
					} else {
						// Load the playlist
						playlist = playlistStore.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (playlistStore.isFailed()) {
					// A cancelled, non-failed load leaves status unchanged here; the caller
					// detects it through isCancelled.
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// Caught ahead of IOException, its superclass, so a missing file reports
				// NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	// Get status of PlaylistManager from SharedPreferences
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		// Reads the stored status so other components can poll progress without binding to the
		// service; UNKNOWN when no status has been stored.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences statusPreferences = contextWrapper.getSharedPreferences("com.stream.alquran.Podcast12523.PlaylistManager", Context.MODE_PRIVATE);
		if (null != statusPreferences) {
			if (statusPreferences.contains("STATUS")) {
				// setStatus stores the enum name, so valueOf turns it back into the constant.
				result = PlaylistStatus.valueOf(statusPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}

		return result;
	}

	/**
	 * Gives later EXPAND and SAVE intents the playlist they act on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	// Saves Playlist to file
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename gives ERROR_SAVING plus an error broadcast
		// with the filename as given.
		if ((null == playlist) || (null == filename) || "".equals(filename)) {
			// Playlist or filename not supplied 
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);

			// Replaces any earlier store so cancellation applies to this save.
			playlistStore = new PlaylistFileStore(playlist);

			if (null != playlistStore) {
				boolean saved = false;

				try {
					playlistStore.save(this, filename);

					// Only reached when save did not throw; setting saved keeps the error branch
					// below from running.
					setStatus(PlaylistStatus.SAVED);
					saved = true;

					Intent intent = new Intent();
					intent.setAction("com.stream.alquran.Podcast12523.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.stream.alquran.PlaylistManager.extra.FILENAME", filename);

					sendBroadcast(intent);
				} catch (IOException ioException) {
					ioException.printStackTrace();
				}

				// An IOException from save leaves saved false and produces ERROR_SAVING and an
				// error broadcast.
				if (!saved) {
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	// Sets status of PlaylistManager and saves it to SharedPreferences
	private void setStatus(PlaylistStatus status) {
		// The single place status changes, keeping the field and the stored preference the same.
		this.status = status;

		SharedPreferences statusPreferences = getSharedPreferences("com.stream.alquran.Podcast12523.PlaylistManager", Context.MODE_PRIVATE);
		if (null != statusPreferences) {
			SharedPreferences.Editor preferencesEditor = statusPreferences.edit();

			if (null != preferencesEditor) {
				preferencesEditor.putString("STATUS", status.name());
				// commit is synchronous, so the status is written before processing continues.
				preferencesEditor.commit();
			}
		}
	}

	/**
	 * Broadcasts ERROR with the current status; filename and playlist id are added only when
	 * non-null, so receivers must allow either to be absent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent playlistError = new Intent();
		playlistError.setAction("com.stream.alquran.Podcast12523.PlaylistManager.broadcast.ERROR");
		playlistError.addCategory(Intent.CATEGORY_DEFAULT);
		playlistError.putExtra("com.stream.alquran.PlaylistManager.extra.STATUS", status.name());
		if (null != filename) {
			playlistError.putExtra("com.stream.alquran.PlaylistManager.extra.FILENAME", filename);
		}
		if (null != playlistId) {
			playlistError.putExtra("com.stream.alquran.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(playlistError);
	}

	// Is the PlaylistManager in the EXPANDING state (based on SharedPreferences value)
	static boolean isExpanding(ContextWrapper contextWrapper) {
		// Uses the stored status, not the field, so no service instance is needed.
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	// Is the PlaylistManager in the LOADING or EXPANDING state?
	// (based on SharedPreferences value)
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);

		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	// Is the PlaylistManager in the SAVING or EXPANDING state?
	// (based on SharedPreferences value)
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);

		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A save in progress is not marked cancelled when the service is destroyed, while a
		// pending or running load is.
		if (PlaylistStatus.SAVING != status) {
			if ((null != playlistStore) && (playlistStore.isPending() || playlistStore.isRunning())) {
				playlistStore.state = TaskState.CANCELLED;
			}
		}

		// Only a pending or running expander is cancelled.
		if ((null != playlistExpander) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Called on the worker thread for each queued intent in turn; the action picks the branch,
		// and CANCEL or an unknown action does nothing.
		if (null != intent) {
			final String action = intent.getAction();

			if ("com.stream.alquran.Podcast12523.PlaylistManager.action.EXPAND".equals(action)) {
				// Stored at once so isExpanding and isLoadingOrExpanding report true during the
				// work.
				setStatus(PlaylistStatus.EXPANDING);

				// Initialise Playlist before expanding
				Playlist playlist = null;

				if (null != currentPlaylist) {
					// Check for a valid Playlist ready for expanding
					playlist = currentPlaylist;
				}

				if (null != playlist) {
					// Saved early because playlist may become null, and the broadcasts still need
					// the id.
					final String playlistId = playlist.getId(); 

					// Get Resource IDs from Intent
					final int filesResourceId = intent.getIntExtra("com.stream.alquran.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResourceId = intent.getIntExtra("com.stream.alquran.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResourceId = intent.getIntExtra("com.stream.alquran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResourceId = intent.getIntExtra("com.stream.alquran.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.stream.alquran.PlaylistManager.extra.FILENAME");
					// True only with the extra set and a non-empty filename; a null filename still
					// passes here and then ends as ERROR_SAVING in savePlaylist.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.stream.alquran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					// A CANCEL received earlier ends the request before any resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.getId());
						playlist = null;
						return;
					} else if (null != playlist) {
						// Initialise expanding Playlist
						Resources resource = getResources();
						if (null != resource) {
							// A fresh expander per request, kept in the field so CANCEL and
							// onDestroy can reach it.
							playlistExpander = new PlaylistExpander(playlist.getId(), playlist.getTitle());

							if (null != playlistExpander) {
								// Load String arrays into playlist
								try {
									String[] filesStrings = resource.getStringArray(filesResourceId);
									String[] titlesStrings = resource.getStringArray(titlesResourceId);
									String[] descriptionsStrings = resource.getStringArray(descriptionsResourceId);
									String[] trackTypesStrings = resource.getStringArray(trackTypesResourceId);

									// Copies the current tracks, shuffle mode, repeat mode and
									// current index into the expander, adds the four resource
									// arrays, then builds the new playlist.
									playlist = playlistExpander.withTracks(playlist.getTracks()).setShuffleMode(playlist.getShuffleMode()).setRepeatMode(playlist.getRepeatMode()).setCurrentIndex(playlist.getCurrentIndex()).addTracks(filesStrings, titlesStrings, descriptionsStrings, trackTypesStrings).build();
								} catch (Resources.NotFoundException e) {
									playlist = null;
								}
							} else {
								// Failed to instantiate PlaylistExpander
								playlist = null;
							}
						} else {
							// Failed to get Resources
							playlist = null;
						}
					}

					// A cancelled expander wins over a built playlist, which is then dropped.
					if ((null != playlistExpander) && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (null != playlist) {
						setStatus(PlaylistStatus.EXPANDED);

						if (null != playlist) {
							Intent intent1 = new Intent();
							intent1.setAction("com.stream.alquran.Podcast12523.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							intent1.addCategory(Intent.CATEGORY_DEFAULT);
							// Made current before the broadcast so receivers reading
							// getCurrentPlaylist get the expanded playlist.
							currentPlaylist = playlist;
							intent1.putExtra("com.stream.alquran.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());

							sendBroadcast(intent1);
						}

						// Saves right after the EXPANDED broadcast on the same thread; status then
						// moves to SAVING and on to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// No Playlist to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.stream.alquran.Podcast12523.PlaylistManager.action.LOAD".equals(action)) {
				// Stored before the filename is checked, so callers see LOADING for the whole
				// request.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra("com.stream.alquran.PlaylistManager.extra.FILENAME");
				// Zero or less means any file age is accepted by loadPlaylist.
				final long maxAgeMilliseconds = intent.getLongExtra("com.stream.alquran.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L); // Default 
				// = 1 day

				if ((null == filename) || "".equals(filename)) {
					// No filename supplied in intent 
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					// Afterwards status is FRESH, STALE, NOT_FOUND or ERROR_LOADING, or still
					// LOADING when the store was cancelled.
					Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);

					// Checked before the result: the flag, the store, or an expander left from an
					// earlier EXPAND can each mark the load cancelled, and any loaded playlist is
					// then discarded.
					if (cancelled || ((null != playlistStore) && playlistStore.isCancelled()) || ((null != playlistExpander) && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (null != playlist) {
						Intent intent1 = new Intent();
						intent1.setAction("com.stream.alquran.Podcast12523.PlaylistManager.broadcast.PLAYLIST_LOADED");
						intent1.addCategory(Intent.CATEGORY_DEFAULT);
						// Only a fresh playlist gets here; it becomes current before the
						// broadcast.
						currentPlaylist = playlist;
						intent1.putExtra("com.stream.alquran.PlaylistManager.extra.FILENAME", filename);

						sendBroadcast(intent1);
					} else	{
						// Load failed
						Intent intent1 = new Intent();
						// This failure broadcast always includes the filename, which is non-empty
						// on this path.
						intent1.setAction("com.stream.alquran.Podcast12523.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						intent1.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is STALE, NOT_FOUND or ERROR_LOADING.
						intent1.putExtra("com.stream.alquran.PlaylistManager.extra.STATUS", status.name());
						intent1.putExtra("com.stream.alquran.PlaylistManager.extra.FILENAME", filename);

						sendBroadcast(intent1);
					}
				}
			} else if ("com.stream.alquran.Podcast12523.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist stores SAVING again on its normal path, or ERROR_SAVING if the
				// current playlist or the filename is missing.
				setStatus(PlaylistStatus.SAVING);

				savePlaylist(currentPlaylist, intent.getStringExtra("com.stream.alquran.PlaylistManager.extra.FILENAME"));
			} else if ("com.stream.alquran.Podcast12523.PlaylistManager.action.CANCEL".equals(action)) {
				// Nothing to do here; action gets actioned in onStartCommand()
			}
		}
	}

	// onStartCommand() gets called before onHandleIntent() queues the 
	// Intents. So, need to set the volatile cancelled flag to true here
	// if a CANCEL intent comes through. This is then checked before 
	// acting upon any other intent in onHandleIntent()
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Handles only CANCEL, on the main thread, setting the store's state and cancelling the
		// expander directly so work already running on the worker thread can notice.
		if ((null != intent) && "com.stream.alquran.Podcast12523.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;

			if (null != playlistStore) {
				playlistStore.state = TaskState.CANCELLED;
			}

			if (null != playlistExpander) {
				playlistExpander.cancel();
			}

			// Requests that the service stop, which results in onDestroy.
			stopSelf();
		}

		// All intents, CANCEL included, still go to the superclass, which queues them for
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

}
