/*
 * Handles playlist jobs on an IntentService worker thread, with intents queued one at a time. LOAD
 * accepts a stored playlist file only within an age limit, EXPAND combines the current playlist
 * with four string-array resources named by id, and SAVE writes the current playlist out. Results
 * are broadcast, and setStatus keeps every status change both in a field and in private
 * SharedPreferences, where the static helpers read it. The static currentPlaylist links jobs,
 * since LOAD and EXPAND set it and EXPAND and SAVE read it, while CANCEL acts at once in
 * onStartCommand.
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

public class Podcast12535_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives each service instance and is shared by all of them; a later EXPAND or
     * SAVE intent uses whatever an earlier LOAD or EXPAND stored here.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Holds the store used by the latest load or save; volatile because the main thread marks it
     * cancelled in onStartCommand and onDestroy while the worker may still use it.
     */
    private volatile PlaylistFileStore store = null;
    private volatile PlaylistExpander expander = null;

    /**
     * Holds the value last passed to setStatus; broadcastError and the PLAYLIST_NOT_LOADED
     * broadcast read it, so the matching status has to be set before either is sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only a CANCEL intent sets this and nothing here clears it, so within the same instance every
     * later LOAD with a filename ends as CANCELLED_LOADING and every EXPAND with a current
     * playlist as CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled = false;


    public Podcast12535_PlaylistManager() {
        super("Podcast12535_PlaylistManager");
    }


    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns the stored playlist only when its saved timestamp is within maxAgeMillisec; zero or
     * less accepts any age. Otherwise returns null with status STALE, NOT_FOUND or ERROR_LOADING;
     * on cancel the status is left as it was, on failure without an exception it is ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisec) {
        Playlist playlist = null;
        store = new PlaylistFileStore();
        if (store != null) {
            try {
                // The time is taken before load, so a slow read does not add to the computed age.
                long currTime = System.currentTimeMillis();
                store.load(this, filename);
                if (!store.isCancelled() && !store.isFailed()) {
                    long age = currTime - store.timestamp;
                    // Example with the default limit 86400000: a timestamp 2 hours old gives age
                    // 7200000 and FRESH, one 30 hours old gives 108000000 and STALE; a timestamp
                    // ahead of the clock gives a negative age and STALE unless the limit is zero
                    // or less.
                    if (maxAgeMillisec <= 0 || (age >= 0 && age <= maxAgeMillisec)) {
                        playlist = store.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                    else {
                        playlist = null;
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (store.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns the status persisted by setStatus, or UNKNOWN when none was stored; valueOf matches
     * because setStatus stores status.name().
     */
    static PlaylistStatus getStoredStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = wrapper.getSharedPreferences("com.stream.alquran.Podcast12535.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves through a new PlaylistFileStore and broadcasts PLAYLIST_SAVED with the filename; a
     * null playlist, a null or empty filename, or an IOException from save all lead to
     * ERROR_SAVING plus an ERROR broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            store = new PlaylistFileStore(playlist);
            if (store == null) {
                return;
            }
            boolean saved = false;
            try {
                store.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.stream.alquran.Podcast12535.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.stream.alquran.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(intent);
                saved = true;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
            // Returning here on success lets the IOException case fall through to the same failure
            // handling as bad arguments.
            if (saved) {
                return;
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously on the worker thread, so getStoredStatus sees the new value
     * before any broadcast that follows.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.stream.alquran.Podcast12535.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("STATUS", status.name());
                ed.commit();
            }
        }
    }

    /**
     * Always carries the current status name so receivers can tell which failure occurred; the
     * filename and playlist id extras appear only when non-null.
     */
    private void broadcastError(String filename, String id) {
        Intent intent = new Intent();
        intent.setAction("com.stream.alquran.Podcast12535.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.stream.alquran.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.stream.alquran.PlaylistManager.extra.FILENAME", filename);
        }
        if (id != null) {
            intent.putExtra("com.stream.alquran.PlaylistManager.extra.PLAYLIST_ID", id);
        }
        sendBroadcast(intent);
    }


    /**
     * These read the persisted status rather than an instance, so they work with no service
     * running; the stored value is not reset on destroy and keeps whatever was last written.
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = getStoredStatus(wrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = getStoredStatus(wrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = getStoredStatus(wrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }


    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Cancel a busy load or expansion, unless a save is in progress
        if (status != PlaylistStatus.SAVING) {
            // The store is cancelled by writing its state field, while the expander is stopped
            // with its cancel method.
            if (store != null && (store.isPending() || store.isRunning())) {
                store.state = TaskState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * IntentService runs this on a single worker thread, handling intents in arrival order, so
     * jobs never overlap within an instance; LOAD, EXPAND and SAVE each set a busy status first
     * for the static helpers.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.stream.alquran.Podcast12535.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.stream.alquran.PlaylistManager.extra.FILENAME");
                // Falls back to 86400000 ms, one day, when no extra is given; zero or a negative
                // value disables the age check.
                final long maxAge = intent.getLongExtra("com.stream.alquran.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Evaluated after loading finishes: a cancel that arrived during the load,
                    // through the flag or the store, overrides any result, a fresh playlist
                    // included, and yields CANCELLED_LOADING.
                    if (!cancelled && (store == null || !store.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        // If the playlist file was loaded and not cancelled while loading,
                        // then broadcast that it was loaded
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent intentLoaded = new Intent();
                                intentLoaded.setAction("com.stream.alquran.Podcast12535.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                intentLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                                // Only a fresh, uncancelled load replaces the shared playlist;
                                // stale, missing or failed loads keep the previous one.
                                currentPlaylist = playlist;
                                intentLoaded.putExtra("com.stream.alquran.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(intentLoaded);
                            }
                        }
                        else {
                            Intent intentNotLoaded = new Intent();
                            intentNotLoaded.setAction("com.stream.alquran.Podcast12535.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            intentNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                            intentNotLoaded.putExtra("com.stream.alquran.PlaylistManager.extra.STATUS", status.name());
                            intentNotLoaded.putExtra("com.stream.alquran.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(intentNotLoaded);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else {
                    // A null or empty filename fails here without calling loadPlaylist.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if ("com.stream.alquran.Podcast12535.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Copied once into a local so concurrent setCurrentPlaylist calls cannot swap the
                // playlist mid-expansion.
                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    final String id = playlist.getId();
                    // Missing ids default to 0, and getStringArray(0) throws
                    // Resources.NotFoundException, caught below so the job ends as
                    // ERROR_EXPANDING.
                    final int resIdFiles = intent.getIntExtra("com.stream.alquran.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int resIdTitles = intent.getIntExtra("com.stream.alquran.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int resIdDescriptions = intent.getIntExtra("com.stream.alquran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int resIdTrackTypes = intent.getIntExtra("com.stream.alquran.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.stream.alquran.PlaylistManager.extra.FILENAME");
                    // A null filename still passes, so a save request without a filename reaches
                    // savePlaylist and reports ERROR_SAVING; an empty filename skips saving with
                    // no broadcast.
                    final boolean saveAfterExpanding =
                            (!"".equals(filename) && intent.getBooleanExtra("com.stream.alquran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                    Playlist expandedPlaylist = null;
                    // A cancel already flagged before work begins returns before any expander is
                    // created.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.getId());
                        return;
                    }
                    else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new PlaylistExpander(playlist.getId(), playlist.getTitle());
                            if (expander != null) {
                                try {
                                    // The four arrays are all fetched before the builder runs, so
                                    // any bad id aborts expansion before build is reached.
                                    final String[] mediaFiles = resources.getStringArray(resIdFiles);
                                    final String[] titles = resources.getStringArray(resIdTitles);
                                    final String[] descriptions = resources.getStringArray(resIdDescriptions);
                                    final String[] trackTypes = resources.getStringArray(resIdTrackTypes);
                                    expandedPlaylist = expander.setDescription(playlist.getDescription())
                                            .setImageUrl(playlist.getImageUrl())
                                            .withCategory(playlist.getCategory())
                                            .withLanguage(playlist.getLanguage())
                                            .addTracks(mediaFiles, titles, descriptions, trackTypes)
                                            .build();
                                }
                                catch (Resources.NotFoundException e) {
                                    expandedPlaylist = null;
                                }
                            }
                        }
                    }
                    // An expander reporting isCancelled takes priority over the built result,
                    // giving CANCELLED_EXPANDING even if build returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    }
                    else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            Intent intentExpanded = new Intent();
                            intentExpanded.setAction("com.stream.alquran.Podcast12535.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            intentExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced before broadcasting, so receivers
                            // calling getCurrentPlaylist get the expanded one.
                            currentPlaylist = expandedPlaylist;
                            intentExpanded.putExtra("com.stream.alquran.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.getId());
                            sendBroadcast(intentExpanded);
                        }
                        if (saveAfterExpanding) {
                            // Runs after the EXPANDED broadcast, so listeners see
                            // PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or an ERROR with
                            // ERROR_SAVING.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.stream.alquran.Podcast12535.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist repeats SAVING for valid input; this first call also marks the job
                // busy when invalid arguments send it straight to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.stream.alquran.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            }
            else if ("com.stream.alquran.Podcast12535.PlaylistManager.action.CANCEL".equals(action)) {
            }
        }
    }

    /**
     * Called on the main thread as each intent arrives, before IntentService queues it, so CANCEL
     * reaches a running job immediately instead of waiting its turn.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.stream.alquran.Podcast12535.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (store != null) {
                store.state = TaskState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf asks the system to stop the service, after which onDestroy cancels any
            // store or expander still pending or running.
            stopSelf();
        }
        // super is called for every intent, CANCEL included, so IntentService handles it as usual.
        return super.onStartCommand(intent, flags, startId);
    }
}
