/*
 * Runs a background service that loads a playlist from a file, expands it with tracks taken from
 * string-array resources, and saves it back, handling one queued intent at a time on the
 * IntentService worker thread. Each step's progress is written as a PlaylistStatus name into a
 * private SharedPreferences file, so readStatus and the is... helpers can report it to other
 * components without binding to the service. Results go out as broadcasts whose action names carry
 * this class's prefix, with extras for the filename, playlist id or status. The loaded or expanded
 * playlist lives in a static field that EXPAND and SAVE read, so either one needs a prior
 * successful LOAD or a setCurrentPlaylist call. A CANCEL intent takes effect in onStartCommand on
 * the main thread, by flagging the running work rather than waiting its turn in the queue.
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

public class Podcast12517_PlaylistManager extends IntentService {
    public Podcast12517_PlaylistManager() {
        // The name passed up labels the IntentService worker thread.
        super("Podcast12517_PlaylistManager");
    }

    /**
     * Holds the last value given to setStatus; it is volatile because onDestroy reads it on the
     * main thread while the worker writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives any one service instance in the process: LOAD and EXPAND replace it
     * on success, EXPAND and SAVE read it, and other package classes reach it through the
     * accessors.
     */
    private static Playlist currentPlaylist = null;

    /*package*/ static Playlist getCurrentPlaylist() { return currentPlaylist; }

    /**
     * Set by a CANCEL intent in onStartCommand and never cleared in this instance; the worker
     * checks it after loading and before and after expanding.
     */
    private volatile boolean cancelled;

    /**
     * The store and expander of the latest job are kept in fields so that CANCEL or onDestroy on
     * the main thread can reach the work the worker thread is doing.
     */
    private volatile PlaylistFileStore fileStore;
    private volatile PlaylistExpander expander;

    /**
     * Private preferences file that holds the persisted status under the key STATUS; the name is
     * specific to this class.
     */
    private static final String STATE_PREFERENCES = "com.stream.alquran.Podcast12517.PlaylistManager";

    /**
     * Returns null when the file is stale, missing, unreadable, cancelled or failed. For a
     * cancelled store, the status stays LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        this.fileStore = new PlaylistFileStore();
        if (this.fileStore != null) {
            try {
                // The clock is read before load, so the time spent reading does not count toward
                // the file's age.
                long now = System.currentTimeMillis();
                this.fileStore.load(this, filename);
                if (!this.fileStore.isCancelled() && !this.fileStore.isFailed()) {
                    long fileAge = now - this.fileStore.timestamp;
                    // A non-positive maxAgeMillis turns the age check off. Otherwise a future
                    // timestamp (negative age) or one past the limit counts as stale: with the
                    // default of one day, 86,400,000 ms, a file written 25 hours ago has an age of
                    // 90,000,000 and yields STALE and no playlist.
                    if (maxAgeMillis > 0 && (fileAge < 0 || fileAge > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = this.fileStore.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (this.fileStore.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioex) {
                ioex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; valueOf throws IllegalArgumentException if
     * the stored string is not a PlaylistStatus constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(STATE_PREFERENCES, Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /*package*/ static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, a null filename or an empty filename skips the save and falls through
        // to the ERROR_SAVING broadcast at the end.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            this.fileStore = new PlaylistFileStore(playlist);
            if (this.fileStore == null) {
                return;   // error initializing fileStore
            } else {
                try {
                    this.fileStore.save(this, filename);
                    // SAVED and PLAYLIST_SAVED are reached only when save returns without an
                    // IOException; the return that follows keeps them off the error path.
                    setStatus(PlaylistStatus.SAVED);
                    Intent receiverIntent = new Intent();
                    receiverIntent.setAction("com.stream.alquran.Podcast12517.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    receiverIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    receiverIntent.putExtra("com.stream.alquran.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(receiverIntent);
                    return;
                } catch (IOException e) {
                    // The exception is logged, then control leaves the try and takes the same
                    // ERROR_SAVING path as bad arguments.
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the in-memory status and persists it with commit, which writes synchronously, so
     * readStatus sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(STATE_PREFERENCES, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }
    /**
     * Sends ERROR carrying whatever status is current, so every caller sets the specific failure
     * status first; the filename and playlist id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent receiverIntent = new Intent();
        receiverIntent.setAction("com.stream.alquran.Podcast12517.PlaylistManager.broadcast.ERROR");
        receiverIntent.addCategory(Intent.CATEGORY_DEFAULT);
        receiverIntent.putExtra("com.stream.alquran.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            receiverIntent.putExtra("com.stream.alquran.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            receiverIntent.putExtra("com.stream.alquran.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(receiverIntent);
    }

    /*package*/ static boolean isExpanding(ContextWrapper context) {
        // These helpers read the persisted status, so they report the last state written even
        // after the service instance is gone.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /*package*/ static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /*package*/ static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A pending or running load is marked cancelled by setting its state directly, except
        // while the status is SAVING, so a save in progress is not marked cancelled.
        if (this.status != PlaylistStatus.SAVING && this.fileStore != null && (this.fileStore.isPending() || this.fileStore.isRunning())) {
            this.fileStore.state = TaskState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        // Each intent arrives here on the worker thread, one at a time in arrival order; an action
        // matching none of the four branches does nothing.
        if (intent != null) {
            String fileToUse = null;
            final String action = intent.getAction();

            if ("com.stream.alquran.Podcast12517.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is written before the filename is checked, so a missing name briefly
                // shows LOADING before ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                fileToUse = intent.getStringExtra("com.stream.alquran.PlaylistManager.extra.FILENAME");
                // Without the extra, the age limit defaults to one day; a caller passes 0 or less
                // to accept a file of any age.
                long maxAgeMillis = intent.getLongExtra("com.stream.alquran.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (fileToUse == null || "".equals(fileToUse)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileToUse, null);
                } else {
                    Playlist playlist = loadPlaylist(fileToUse, maxAgeMillis);
                    // Cancellation takes priority over the load result: even a playlist that was
                    // read successfully is dropped, and CANCELLED_LOADING is broadcast.
                    if (this.cancelled || (this.fileStore != null && this.fileStore.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileToUse, null);
                    } else if (playlist == null) {
                        Intent receiverIntent = new Intent();
                        receiverIntent.setAction("com.stream.alquran.Podcast12517.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        receiverIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status explains the miss: STALE, NOT_FOUND or ERROR_LOADING.
                        receiverIntent.putExtra("com.stream.alquran.PlaylistManager.extra.STATUS", this.status.name());
                        receiverIntent.putExtra("com.stream.alquran.PlaylistManager.extra.FILENAME", fileToUse);
                        sendBroadcast(receiverIntent);
                    } else if (playlist != null) {
                        Intent receiverIntent = new Intent();
                        receiverIntent.setAction("com.stream.alquran.Podcast12517.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        receiverIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Only a successful load replaces the shared playlist; a failed one leaves
                        // the previous playlist in place.
                        currentPlaylist = playlist;
                        receiverIntent.putExtra("com.stream.alquran.PlaylistManager.extra.FILENAME", fileToUse);
                        sendBroadcast(receiverIntent);
                    }
                }
            } else if ("com.stream.alquran.Podcast12517.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;

                // Expansion starts from the shared playlist, so with none loaded the request ends
                // at once with ERROR_EXPANDING and no filename or id.
                Playlist originalPlaylist = currentPlaylist;
                if (originalPlaylist != null) {
                    String originalPlaylistId = originalPlaylist.getId();

                    // Each resource id defaults to 0, which names no resource, so a missing extra
                    // makes getStringArray throw Resources.NotFoundException and the run end as
                    // ERROR_EXPANDING.
                    int masterResId = intent.getIntExtra("com.stream.alquran.PlaylistManager.extra.FILES_RES_ID", 0);
                    int resTitleId = intent.getIntExtra("com.stream.alquran.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int resDescriptionId = intent.getIntExtra("com.stream.alquran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int resPlaylistAttrId = intent.getIntExtra("com.stream.alquran.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    fileToUse = intent.getStringExtra("com.stream.alquran.PlaylistManager.extra.FILENAME");
                    // Saving afterwards needs SAVE_AFTER_EXPANDING set to true and a filename
                    // other than the empty string; a null filename passes this test and then ends
                    // as ERROR_SAVING inside savePlaylist.
                    boolean saveAfterExpanding = !("".equals(fileToUse)) && intent.getBooleanExtra("com.stream.alquran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    if (this.cancelled) {
                        playlist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.getId());
                    } else if (originalPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander is stored in the field before it runs, so a CANCEL on
                            // the main thread can call cancel on it during the build.
                            this.expander = new PlaylistExpander(originalPlaylist.getId(), originalPlaylist.getTitle());
                            if (this.expander != null) {
                                try {
                                    String[] files = res.getStringArray(masterResId);
                                    String[] titles = res.getStringArray(resTitleId);
                                    String[] descriptions = res.getStringArray(resDescriptionId);
                                    String[] trackTypes = res.getStringArray(resPlaylistAttrId);
                                    // The result keeps the original id, title, tracks,
                                    // description, image and creation time, then appends tracks
                                    // built from the four arrays.
                                    playlist = this.expander.withTracks(originalPlaylist.getTracks()).setDescription(originalPlaylist.getDescription()).setImageUrl(originalPlaylist.getImageUrl()).setCreatedTime(originalPlaylist.getCreatedTime()).addTracks(files, titles, descriptions, trackTypes).build();
                                } catch (Resources.NotFoundException e) {
                                    playlist = null;
                                }
                            }
                        }
                    }

                    // A cancel seen after the build discards any result; the status test stops the
                    // early-cancel branch above from broadcasting the same error twice.
                    if (this.cancelled || (this.expander != null && this.expander.isCancelled())) {
                        if (this.status != PlaylistStatus.CANCELLED_EXPANDING) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, originalPlaylistId);
                        }
                    } else {
                        if (playlist == null) {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, originalPlaylistId);
                        } else {
                            // EXPANDED is persisted and broadcast and the shared playlist is
                            // replaced before any save, so a failed save still leaves the expanded
                            // playlist in memory, with status ERROR_SAVING.
                            setStatus(PlaylistStatus.EXPANDED);
                            if (playlist != null) {
                                Intent receiverIntent = new Intent();
                                receiverIntent.setAction("com.stream.alquran.Podcast12517.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                receiverIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                receiverIntent.putExtra("com.stream.alquran.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
                                sendBroadcast(receiverIntent);
                            }
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, fileToUse);
                            }
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.stream.alquran.Podcast12517.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                fileToUse = intent.getStringExtra("com.stream.alquran.PlaylistManager.extra.FILENAME");
                // The save uses whatever playlist is shared at this moment, so a SAVE queued
                // behind a successful EXPAND writes the expanded playlist.
                savePlaylist(currentPlaylist, fileToUse);
            } else if ("com.stream.alquran.Podcast12517.PlaylistManager.action.CANCEL".equals(action)) {
                // CANCEL did its work in onStartCommand when it arrived; by the time it leaves the
                // queue, nothing is left to do.
                ;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, before it is queued, which is how CANCEL
        // can reach a job the worker is still running.
        if (intent != null && "com.stream.alquran.Podcast12517.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.fileStore != null) {
                this.fileStore.state = TaskState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // After the flags are set, stopSelf asks the system to stop the service, which leads
            // to onDestroy.
            stopSelf();
        }
        // Every intent, CANCEL included, is still passed to the superclass, which queues it for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

}
