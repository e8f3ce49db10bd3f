/*
 * Runs playlist requests one at a time on the IntentService worker thread: it loads a stored
 * playlist from a file, expands the current playlist with tracks from string-array resources, and
 * writes a playlist back to a file. Every step records a PlaylistStatus in a private preferences
 * file named BASE, which other components can poll through the static is...() helpers, and reports
 * its outcome in a broadcast whose action starts with BASE. The loaded or expanded playlist sits
 * in a static field for the life of the process, so expand and save requests use what the last
 * load or expand stored. Cancel requests are handled early in onStartCommand on the main thread
 * and set flags the worker checks after loading or expanding.
 */
package com.stream.alquran;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast12533_PlaylistManager extends IntentService {

    /**
     * Static, so it survives each service instance; ACTION_EXPAND and ACTION_SAVE read it, and it
     * changes only after a successful load or expand, or through setCurrentPlaylist().
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because the main thread cancels it in onStartCommand and onDestroy while the worker
     * may be using it; it keeps the last expand request's expander, which the load path also
     * checks.
     */
    private volatile PlaylistExpander expander = null;
    /**
     * Keeps the store of the latest load or save so the main thread can mark that task cancelled.
     */
    private volatile PlaylistFileStore playlistFile = null;


    static Playlist getCurrentPlaylist() {
        return Podcast12533_PlaylistManager.currentPlaylist;
    }

    // Last status written by setStatus(), also persisted to the preferences
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only a cancel request in onStartCommand sets this; the worker reads it after loading and
     * before expanding.
     */
    private volatile boolean cancelled = false;

    // Prefix for the actions, broadcasts and preferences of this service
    private static final String BASE = "com.stream.alquran.Podcast12533.PlaylistManager";

    // Prefix for the intent extras
    private static final String EXTRA_BASE = "com.stream.alquran.PlaylistManager.extra";

    public static final String ACTION_LOAD = BASE + ".action.LOAD";
    public static final String ACTION_EXPAND = BASE + ".action.EXPAND";
    public static final String ACTION_SAVE = BASE + ".action.SAVE";
    public static final String ACTION_CANCEL = BASE + ".action.CANCEL";

    // When constructing one of the above intents, store relevant extra values using any of the following
    public static final String EXTRA_STATUS = EXTRA_BASE + ".STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + ".PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = EXTRA_BASE + ".FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + ".TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + ".DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + ".TRACK_TYPES_RES_ID";
    public static final String EXTRA_FILENAME = EXTRA_BASE + ".FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + ".MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + ".SAVE_AFTER_EXPANDING";

    /**
     * Every broadcast action begins with BASE, so receivers must filter on these exact constants.
     */
    public static final String BROADCAST = BASE + ".broadcast";

    public static final String BROADCAST_ERROR = BROADCAST + ".ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST + ".PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST + ".PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST + ".PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST + ".PLAYLIST_SAVED";

    public Podcast12533_PlaylistManager() {
        super("Podcast12533_PlaylistManager");
    }


    // <editor-fold defaultstate="collapsed" desc="Load playlists">

    private Playlist loadPlaylist(String sPlaylistFilename, long lRefreshAfterMs) {

        // Returns the stored playlist only when it is fresh or no refresh window is set, otherwise
        // null. Sets FRESH, STALE, NOT_FOUND or ERROR_LOADING. If the store reports cancelled, the
        // status stays LOADING.
        Playlist p = null;
        long now;

        // FileNotFoundException is caught ahead of IOException, so a missing file gives NOT_FOUND
        // and other read errors give ERROR_LOADING.
        try {
            playlistFile = new PlaylistFileStore();
            if (playlistFile == null) {

                // Unable to initialize playlist file storage
                p = null;

            } else {

                // Get the current system time before reading the stored info
                now = System.currentTimeMillis();

                // Read the stored playlist info
                playlistFile.load(this, sPlaylistFilename);

                // On a cancelled store the status stays LOADING; onHandleIntent later sees
                // isCancelled() and records CANCELLED_LOADING.
                if (playlistFile.isCancelled() || playlistFile.isFailed()) {
                    // Loading task failed or was cancelled; only a failure
                    // changes the status

                    p = null;
                    if (playlistFile.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }

                } else {

                    // Load playlist only if refresh window not set or fresh;
                    // a timestamp in the future counts as stale

                    long age = now - playlistFile.timestamp;

                    // Worked example: with the default 86,400,000 ms window, a file stamped
                    // 7,200,000 ms ago has age 7,200,000 and loads as FRESH, while one stamped
                    // 100,000,000 ms ago is STALE; a window of 0 or less accepts any age.
                    if (lRefreshAfterMs <= 0 || (age >= 0 && age <= lRefreshAfterMs)) {

                        // Playlist not set for refresh or playlist is fresh

                        p = playlistFile.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                    } else {
                        // Playlist is available but stale
                        p = null;
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
        } catch (FileNotFoundException fnf) {
            // Playlist file not found
            p = null;
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioe) {
            // Something went wrong loading the playlist
            ioe.printStackTrace();
            p = null;
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return p;
    }
    // </editor-fold>


    // Read status from preferences and convert it to a PlaylistStatus
    static PlaylistStatus readStatus(ContextWrapper cw) {

        SharedPreferences prefs;

        PlaylistStatus prevStatus;

        prevStatus = PlaylistStatus.UNKNOWN;

        prefs = cw.getSharedPreferences(BASE, MODE_PRIVATE);
        if (prefs != null) {

            if (prefs.contains("STATUS")) {
                prevStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }

        }
        return prevStatus;
    }

    /**
     * Supplies the playlist a later ACTION_EXPAND or ACTION_SAVE will use.
     */
    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    // <editor-fold defaultstate="collapsed" desc="Save playlists">

    private void savePlaylist(Playlist p, String sPlaylistFilename) {

        if (
                p != null
                        &&
                        sPlaylistFilename != null && !"".equals(sPlaylistFilename)
                ) {

            // Write status to preferences
            setStatus(PlaylistStatus.SAVING);

            // Takes the place of the store kept from loading, so cancel and destroy now target
            // this save.
            playlistFile = new PlaylistFileStore(p);
            if (playlistFile == null) {
                return;
            }

            try {

                playlistFile.save(this, sPlaylistFilename);
                setStatus(PlaylistStatus.SAVED);

                // Playlist saved
                Intent broadcast;
                broadcast = new Intent();

                broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                broadcast.putExtra(EXTRA_FILENAME, sPlaylistFilename);

                sendBroadcast(broadcast);

                return;

            } catch (IOException ioe) {
                ioe.printStackTrace();
            }

        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(sPlaylistFilename, null);

    }

    // </editor-fold>


    private void setStatus(PlaylistStatus newStatus) {

        SharedPreferences prefs;
        SharedPreferences.Editor ed;

        status = newStatus;

        prefs = getSharedPreferences(BASE, MODE_PRIVATE);
        if (prefs != null) {
            ed = prefs.edit();
            if (ed != null) {
                ed.putString("STATUS", status.name());
                ed.commit();
            }
        }
    }


    /**
     * Puts the current status field in EXTRA_STATUS, so setStatus() must come first; null
     * arguments are simply not added.
     */
    private void broadcastError(String sFilename, String sPlaylistId) {
        Intent broadcast;

        broadcast = new Intent();

        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra(EXTRA_STATUS, status.name());

        if (sFilename != null) {
            broadcast.putExtra(EXTRA_FILENAME, sFilename);
        }

        if (sPlaylistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, sPlaylistId);
        }

        sendBroadcast(broadcast);

    }



    /**
     * These read the committed status rather than the field, so they give the last recorded value
     * even when the service is not running.
     */
    static boolean isExpanding(ContextWrapper cw) {
        PlaylistStatus prevStatus = PlaylistStatus.UNKNOWN;

        prevStatus = readStatus(cw);

        return (prevStatus == PlaylistStatus.EXPANDING);
    }


    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus prevStatus = PlaylistStatus.UNKNOWN;

        prevStatus = readStatus(cw);

        return (prevStatus == PlaylistStatus.LOADING || prevStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus prevStatus = PlaylistStatus.UNKNOWN;

        prevStatus = readStatus(cw);

        return (prevStatus == PlaylistStatus.SAVING || prevStatus == PlaylistStatus.EXPANDING);
    }


    @Override
    public void onCreate() {
        super.onCreate();
    }


    @Override
    public void onDestroy() {

        // A save in progress is not marked cancelled; only a running or pending load store is
        // stopped here.
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null) {
                if (playlistFile.isRunning() || playlistFile.isPending()) {
                    playlistFile.state = TaskState.CANCELLED;
                }
            }
        }

        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }


    // <editor-fold defaultstate="collapsed" desc="Handle Intent based requests and run in background">

    @Override
    protected void onHandleIntent(Intent intent) {

        Playlist p = null;

        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                // Write status to preferences
                setStatus(PlaylistStatus.LOADING);

                String sPlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);

                // Without the extra the window is one day; 0 or a negative value accepts a stored
                // playlist of any age.
                long lRefreshAfterMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                if (sPlaylistFilename == null || "".equals(sPlaylistFilename)) {

                    // Playlist params not valid
                    p = null;
                    // Write status to preferences
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(sPlaylistFilename, null);

                } else {

                    p = loadPlaylist(sPlaylistFilename, lRefreshAfterMs);

                    // The expander checked here is whatever an earlier expand request left on this
                    // instance, as loading never creates one.
                    if (cancelled ||
                            (playlistFile != null && playlistFile.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {

                        // Cancelled
                        p = null;
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(sPlaylistFilename, null);

                    } else {

                        if (p != null) {
                            if (p != null) {

                                // Playlist loaded
                                Intent broadcast;
                                broadcast = new Intent();

                                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                                // Stored before sending, so receivers calling getCurrentPlaylist()
                                // on this broadcast see the loaded playlist.
                                currentPlaylist = p;

                                broadcast.putExtra(EXTRA_FILENAME, sPlaylistFilename);

                                sendBroadcast(broadcast);
                            }
                        } else {

                            // Failed to load playlist
                            Intent broadcast;
                            broadcast = new Intent();

                            // Receivers learn the reason from EXTRA_STATUS: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            broadcast.putExtra(EXTRA_STATUS, status.name());

                            broadcast.putExtra(EXTRA_FILENAME, sPlaylistFilename);

                            sendBroadcast(broadcast);
                        }
                    }
                }

            } else if (
                    ACTION_EXPAND.equals(action)
                            ) {

                // Write status to preferences
                setStatus(PlaylistStatus.EXPANDING);

                String sPlaylistId;
                // Expansion starts from the static playlist, which an earlier load or expand must
                // have set; otherwise the closing else reports ERROR_EXPANDING with no id.
                Playlist inputPlaylist = Podcast12533_PlaylistManager.getCurrentPlaylist();
                if (inputPlaylist != null) {
                    // Taken before expanding so each error broadcast below names the input
                    // playlist.
                    sPlaylistId = inputPlaylist.getId();

                    // An absent resource id is 0, and getStringArray(0) throws
                    // Resources.NotFoundException below, so the request ends as ERROR_EXPANDING.
                    int iFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int iTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int iDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int iTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String sPlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename still passes this test when the flag is set, because "" does
                    // not equal null; savePlaylist then refuses it with ERROR_SAVING.
                    boolean bSave = (
                            !"".equals(sPlaylistFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)
                    );

                    // The early return skips the post-expansion checks, so a cancel here produces
                    // a single error broadcast.
                    if (cancelled) {

                        // Cancelled
                        p = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, inputPlaylist.getId());
                        return;

                    } else {

                        if (inputPlaylist == null) {

                            // Playlist params not valid
                            p = null;

                        } else {

                            Resources r = getResources();
                            if (r == null) {

                                // Playlist params ok but could not access resources to expand
                                p = null;

                            } else {

                                expander = new PlaylistExpander(inputPlaylist.getId(), inputPlaylist.getTitle());
                                if (expander == null) {

                                    // Unable to initialize expander
                                    p = null;

                                } else {

                                    // Passed initial validation, now try to expand the playlist

                                    try {
                                        String[] aFiles = r.getStringArray(iFilesResId);
                                        String[] aTitles = r.getStringArray(iTitlesResId);
                                        String[] aDescriptions = r.getStringArray(iDescriptionsResId);
                                        String[] aTrackTypes = r.getStringArray(iTrackTypesResId);

                                        // Builds from the input playlist's description, category,
                                        // author and image URL, with id and title from the
                                        // constructor, adding tracks from the arrays in the order
                                        // files, titles, descriptions, track types.
                                        p = expander.setDescription(inputPlaylist.getDescription()).withCategory(inputPlaylist.getCategory()).
                                                setAuthor(inputPlaylist.getAuthor()).setImageUrl(inputPlaylist.getImageUrl()).
                                                addTracks(aFiles, aTitles, aDescriptions, aTrackTypes).build();
                                    } catch (Resources.NotFoundException e) {
                                        p = null;
                                    }

                                }
                            }

                        }

                    }

                    // Tested even after a successful build, so a cancel arriving during expansion
                    // throws the result away.
                    if (
                            (expander != null && expander.isCancelled())
                            ) {

                        // Cancelled
                        p = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sPlaylistId);

                    } else {

                        if (p == null) {

                            // Failed to expand playlist
                            p = null;
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, sPlaylistId);

                        } else {

                            // Playlist has been expanded
                            setStatus(PlaylistStatus.EXPANDED);

                            if (p != null) {

                                // Playlist expanded
                                Intent broadcast = new Intent();

                                broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                                // Update the current playlist before broadcasting
                                currentPlaylist = p;

                                broadcast.putExtra(EXTRA_PLAYLIST_ID, p.getId());

                                sendBroadcast(broadcast);
                            }

                            // Follows the EXPANDED broadcast, so listeners get that before any
                            // SAVED or error broadcast for the file.
                            if (bSave) {

                                savePlaylist(p, sPlaylistFilename);

                            }

                        }

                    }

                } else {

                    // Playlist should be available before requesting expanding
                    p = null;
                    // Write status to preferences
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);

                }

            } else if (
                    ACTION_SAVE.equals(action)
                            ) {

                // Recorded here too so the status shows SAVING even when savePlaylist rejects its
                // input and moves straight to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(
                        getCurrentPlaylist(),
                        intent.getStringExtra(EXTRA_FILENAME));

            } else if (
                    ACTION_CANCEL.equals(action)
                            ) {
                // Cancellation is handled in onStartCommand()
            }
        }
    }
    // </editor-fold>


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread when each intent arrives, ahead of the queue, so a cancel
        // reaches a worker that is still busy.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Nudge a cancelled status
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = TaskState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // The cancel intent still goes to super below and is queued, where onHandleIntent
                // ignores it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }


}
