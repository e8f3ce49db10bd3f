/*
 * Loads, expands and saves a playlist as background work queued one intent at a time, publishing
 * each result as a broadcast and as a status name in its own private preference file. A load reads
 * a file through PlaylistFileStore and keeps the playlist only when the file is recent enough; an
 * expansion builds a new playlist from the last one plus tracks named by string-array resources; a
 * save writes the last playlist to a file. These steps pass playlists to each other through the
 * static lastPlaylist, so expanding or saving needs a playlist stored there first. Actions,
 * broadcasts and the preference file carry this class's own prefix, while the extra keys are plain
 * strings with no class prefix.
 */
package com.stream.alquran;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast12516_PlaylistManager extends IntentService {

    /**
     * readStatus opens this file by the same name, which is how components outside the service see
     * the status written by persistStatus.
     */
    private static final String PREFS_NAME = "com.stream.alquran.Podcast12516.PlaylistManager";
    private static final String PREFS_ID_STATUS = "STATUS";

    // Actions for IntentService
    private static final String ACTION_LOAD = "com.stream.alquran.Podcast12516.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.stream.alquran.Podcast12516.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.stream.alquran.Podcast12516.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.stream.alquran.Podcast12516.PlaylistManager.action.CANCEL";

    // Extras
    private static final String EXTRA_MAX_AGE = "com.stream.alquran.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.stream.alquran.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.stream.alquran.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.stream.alquran.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.stream.alquran.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "com.stream.alquran.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_FILENAME = "com.stream.alquran.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.stream.alquran.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_STATUS = "com.stream.alquran.PlaylistManager.extra.STATUS";

    // Broadcast intent actions
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.stream.alquran.Podcast12516.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /**
     * PLAYLIST_NOT_LOADED carries the status that explains why no playlist came back, such as
     * STALE or NOT_FOUND; ERROR carries a failure or cancellation status.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.stream.alquran.Podcast12516.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.stream.alquran.Podcast12516.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.stream.alquran.Podcast12516.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.stream.alquran.Podcast12516.PlaylistManager.broadcast.ERROR";

    // Static variables
    private static Playlist lastPlaylist = null;

    // Instance variables
    private volatile PlaylistFileStore fileStore = null;
    /**
     * Shared between the worker thread, which creates these tasks, and the main thread, which
     * cancels them; volatile makes each write visible across the two.
     */
    private volatile PlaylistExpander expander = null;
    /**
     * Set only by a cancel request and never reset here, so once it is true, later LOAD and EXPAND
     * intents on this instance end as cancelled.
     */
    private volatile boolean cancelled = false;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


    public Podcast12516_PlaylistManager() {
        super("Podcast12516_PlaylistManager");
    }

    // Static methods
    static Playlist getLastPlaylist() {
        // Held in a static field, so it survives the service stopping and restarting within one
        // process.
        return lastPlaylist;
    }

    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    /**
     * Gives UNKNOWN when nothing has been stored; a stored value is the enum name written by
     * persistStatus and is converted back with valueOf.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null && settings.contains(PREFS_ID_STATUS)) {
            status = PlaylistStatus.valueOf(settings.getString(PREFS_ID_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * These checks read only the persisted value, which stays EXPANDING, for example, until the
     * next persistStatus call writes another.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * A store is cancelled on destroy only when the status is not SAVING, so a save that is
     * pending or running is left to complete; an unfinished expander is always cancelled.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (fileStore != null && (fileStore.isPending() || fileStore.isRunning())) {
                fileStore.state = TaskState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Each intent is handled to completion on the worker thread before the next begins;
     * ACTION_CANCEL needs no work here because onStartCommand already acted on it.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String filename;
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                persistStatus(PlaylistStatus.LOADING);

                filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
                // Missing extra means 86,400,000 ms (24 hours); passing 0 or a negative value
                // accepts a file of any age.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 24L * 3600L * 1000L);  // Default is 24 hours
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Any of the three cancellation signals turns the result into
                    // CANCELLED_LOADING, replacing whatever status loadPlaylist persisted.
                    if (cancelled || (fileStore != null && fileStore.isCancelled()) || (expander != null && expander.isCancelled())) {
                        persistStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            lastPlaylist = playlist;
                            broadcast.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
                            sendBroadcast(broadcast);
                        }
                    }
                    else {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Under the default limit, a file 25 hours old is rejected and this extra
                        // reads STALE; a missing file gives NOT_FOUND.
                        broadcast.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
                        broadcast.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
                        sendBroadcast(broadcast);
                    }
                }
                else {
                    // A null or empty filename skips loading entirely and reports ERROR_LOADING.
                    persistStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                persistStatus(PlaylistStatus.EXPANDING);

                // Uses the playlist from the last load or expansion; with none stored, the action
                // fails as ERROR_EXPANDING.
                Playlist playlist = lastPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.getId();

                    final int resIdFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int resIdTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int resIdDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int resIdTrackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
                    // A null filename passes this test, since it is not equal to "", and the later
                    // save then ends as ERROR_SAVING.
                    boolean saveAfter = (!"".equals(filename) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false);

                    // A cancel that arrived before expansion began ends the action here, skipping
                    // the resource reads and the status handling further down.
                    if (cancelled) {
                        persistStatus(PlaylistStatus.CANCELLED_EXPANDING);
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
                                    // An id of 0 from a missing extra, or any id not naming a
                                    // string array, throws NotFoundException; the catch turns that
                                    // into a null playlist and ERROR_EXPANDING.
                                    String[] files = resources.getStringArray(resIdFiles);
                                    String[] titles = resources.getStringArray(resIdTitles);
                                    String[] descriptions = resources.getStringArray(resIdDescriptions);
                                    String[] trackTypes = resources.getStringArray(resIdTrackTypes);

                                    // The builder starts from the old playlist's tracks, current
                                    // index, last-modified time and play mode, then appends the
                                    // resource tracks before build produces the new playlist.
                                    playlist = expander.withTracks(playlist.getTracks()).setCurrentIndex(playlist.getCurrentIndex()).setLastModified(playlist.getLastModified()).
                                            setPlayMode(playlist.getPlayMode()).addTracks(files, titles, descriptions, trackTypes).build();
                                }
                                catch (Resources.NotFoundException e) {
                                    playlist = null;
                                }
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }

                    // A cancelled expander gives CANCELLED_EXPANDING whatever build returned;
                    // otherwise a null playlist gives ERROR_EXPANDING.
                    if (expander == null || !expander.isCancelled()) {
                        if (playlist != null) {
                            persistStatus(PlaylistStatus.EXPANDED);
                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // Publishing the expanded playlist in lastPlaylist means a later
                                // ACTION_SAVE writes this version.
                                lastPlaylist = playlist;
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.getId());
                                sendBroadcast(broadcast);
                            }

                            // The save runs right after the broadcast, and its status replaces
                            // EXPANDED.
                            if (saveAfter) {
                                savePlaylist(playlist, filename);
                            }
                        }
                        else {
                            persistStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                    else {
                        persistStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    persistStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Saves whatever lastPlaylist holds when this intent reaches the worker;
                // savePlaylist reports its own outcome.
                persistStatus(PlaylistStatus.SAVING);
                savePlaylist(lastPlaylist, intent.getStringExtra(EXTRA_PLAYLIST_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Start requests arrive here on the main thread before queueing, so a cancel is acted on at
     * once rather than waiting behind earlier intents.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Marking the store cancelled is what loadPlaylist and the LOAD branch check once
                // the load call returns.
                cancelled = true;
                if (fileStore != null) {
                    fileStore.state = TaskState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                    // Result status will be set when ACTION_EXPAND is processed by onHandleIntent.
                }
                // Stops the service, which runs onDestroy and its own cancellation of any
                // unfinished store or expander.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Every path other than a fresh, uncancelled, successful read returns null, leaving a
     * persisted status that says why.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;

        fileStore = new PlaylistFileStore();
        if (fileStore != null) {

            try {
                // Taken before the load so that the time spent reading does not count toward the
                // file's age.
                long currentTime = System.currentTimeMillis();

                fileStore.load(this, filename);
                // If open leaves the store cancelled or failed, null is returned; a failed store
                // is reported as ERROR_LOADING.
                if (!fileStore.isCancelled() && !fileStore.isFailed()) {

                    // Age of the file; may be negative value.
                    long fileAge = currentTime - fileStore.timestamp;
                    // With maxAge 86,400,000, a file 30 hours old (108,000,000 ms) is STALE and
                    // one 2 hours old (7,200,000 ms) is FRESH; a negative age from a timestamp
                    // later than now is also STALE.
                    if (maxAge > 0L && (fileAge < 0L || fileAge > maxAge)) {
                        // Considered too old - recommend refreshing the playlist.
                        persistStatus(PlaylistStatus.STALE);
                    }
                    else {
                        // File exists and has been considered as valid as well as recent.
                        playlist = fileStore.getPlaylist(this);
                        persistStatus(PlaylistStatus.FRESH);
                    }
                }
                else if (fileStore.isFailed()) {
                    // A store left cancelled but not failed persists nothing here; the status
                    // stays LOADING until the caller writes CANCELLED_LOADING.
                    persistStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch(FileNotFoundException fnfe) {
                // Must precede the IOException catch because FileNotFoundException is its
                // subclass; this keeps a missing file apart from a read error.
                persistStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
                persistStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException from save all end at
     * ERROR_SAVING and an error broadcast; only a completed save returns early.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            persistStatus(PlaylistStatus.SAVING);
            // The new store replaces the field, so onDestroy sees it and, while the status is
            // SAVING, does not cancel it.
            fileStore = new PlaylistFileStore(playlist);
            if (fileStore == null) {
                return;
            }
            try {
                fileStore.save(this, filename);
                persistStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
                sendBroadcast(broadcast);
                return;
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        persistStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Keeps the field and the preference in step; commit writes synchronously, so readers see the
     * new status by the time the following broadcast is sent.
     */
    private void persistStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREFS_ID_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the status from the field, so callers persist the error status before calling; null
     * filename or id is simply omitted from the broadcast.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcast);
    }
}
