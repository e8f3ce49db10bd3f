/*
 * Runs playlist load, expand and save jobs as a queued background service, handling one intent at
 * a time on the IntentService worker thread and reporting each outcome by broadcast. LOAD reads a
 * file through PlaylistFileStore and publishes the result in the static currentPlaylist; EXPAND
 * rebuilds that playlist with tracks from string-array resources and can chain into a save; SAVE
 * writes currentPlaylist to a file. Every phase change goes through setStatus, which also stores
 * the status in private shared preferences so the static readers can query it without a service
 * reference. A CANCEL intent is acted on in onStartCommand on the main thread, by flagging the
 * instance and cancelling the live file store or expander.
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

public class Podcast12537_PlaylistManager extends IntentService
{
    // ------------------------------------------------------------------------
    // LOCAL VARIABLES
    // ------------------------------------------------------------------------
    
    private volatile PlaylistFileStore fileStore;
    /**
     * Holds the expander built by the latest EXPAND. Like the file store above, it is volatile
     * because the worker thread writes it while onStartCommand and onDestroy read it on the main
     * thread to cancel it.
     */
    private volatile PlaylistExpander expander;
    /**
     * Set by a CANCEL intent and never cleared. Every later LOAD with a filename on this instance
     * reports CANCELLED_LOADING, and every later EXPAND of an existing playlist stops early; a new
     * service instance starts with false.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status passed to setStatus, read when building broadcasts. Starts
     * as UNKNOWN, which readStatus also returns before anything was stored.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    // ------------------------------------------------------------------------
    // GLOBAL VARIABLES
    // ------------------------------------------------------------------------
    
    private static Playlist currentPlaylist;
    
    // ------------------------------------------------------------------------
    // STATIC METHODS
    // ------------------------------------------------------------------------
    
    static Playlist getCurrentPlaylist()
    {
        // Returns the playlist published by the last successful LOAD or EXPAND, or by
        // setCurrentPlaylist; null until one of them has run. The field is static, so every
        // instance and caller shares it.
        return currentPlaylist;
    }
    
    static boolean isExpanding(ContextWrapper context)
    {
        // Reads the persisted status rather than the status field, so any component holding a
        // context can ask without a reference to the running service.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus retrievedStatus = readStatus(context);
        // True for LOADING or EXPANDING, the two phases that can end by replacing currentPlaylist.
        return (retrievedStatus == PlaylistStatus.LOADING) || (retrievedStatus == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus retrievedStatus = readStatus(context);
        // True for SAVING or EXPANDING; an expand can end in a save when SAVE_AFTER_EXPANDING was
        // set.
        return (retrievedStatus == PlaylistStatus.SAVING) || (retrievedStatus == PlaylistStatus.EXPANDING);
    }
    
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        // UNKNOWN is returned when no STATUS key has been stored yet; otherwise the stored
        // PlaylistStatus name written by setStatus is turned back into the enum with valueOf.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        
        // Same private preferences name and key that setStatus writes; the name is specific to
        // this class, so this manager keeps its own status.
        SharedPreferences prefs = context.getSharedPreferences("com.stream.alquran.Podcast12537.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            if (prefs.contains("STATUS"))
            {
                result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        
        return result;
    }
    
    static void setCurrentPlaylist(Playlist newPlaylist)
    {
        // Lets other code install the playlist that a later EXPAND or SAVE works on, since both
        // read this static field.
        Podcast12537_PlaylistManager.currentPlaylist = newPlaylist;
    }
    
    // ------------------------------------------------------------------------
    // CONSTRUCTOR(S)
    // ------------------------------------------------------------------------
    
    public Podcast12537_PlaylistManager()
    {
        // The name is passed to IntentService, which uses it for its worker thread.
        super("Podcast12537_PlaylistManager");
    }
    
    // ------------------------------------------------------------------------
    // OVERRIDDEN METHODS
    // ------------------------------------------------------------------------
    
    @Override
    public void onCreate()
    {
        super.onCreate();
    }
    
    @Override
    public void onDestroy()
    {
        // Only allow cancellation if a save is not in progress!
        if (status != PlaylistStatus.SAVING)
        {
            // While the status is SAVING the file store is left alone, so shutting the service
            // down does not mark a write in progress as cancelled; in any other status a pending
            // or running store is marked CANCELLED.
            if ((fileStore != null) && (fileStore.isPending() || fileStore.isRunning()))
            {
                fileStore.state = TaskState.CANCELLED;
            }
        }
        
        // The expander is cancelled whatever the status, as long as it is still pending or
        // running.
        if ((expander != null) && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }
        
        super.onDestroy();
    }
    
    // Handles the intent to:
    // * Handle the LOAD intent.
    // * Handle the EXPAND intent.
    // * Handle the SAVE intent.
    // * Handle the CANCEL intent.
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            // Action strings carry this class's number, while the extra keys below are shared; an
            // action matching none of the branches does nothing.
            final String action = intent.getAction();
            if ("com.stream.alquran.Podcast12537.PlaylistManager.action.LOAD".equals(action))
            {
                // Status is set first so isLoadingOrExpanding reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                
                // Extract any additional information from the intent.
                String filename = intent.getStringExtra("com.stream.alquran.PlaylistManager.extra.FILENAME");
                // Without the extra the max age is 86400000 ms, that is 24 × 60 × 60 × 1000, one
                // day; a value of 0 or less turns the age check off in loadPlaylist.
                long maxAgeMillis = intent.getLongExtra("com.stream.alquran.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                
                // Attempt to load the playlist from the specified file.
                Playlist playlist = null;
                
                // A null or empty filename skips loading entirely and is reported as ERROR_LOADING
                // through the ERROR broadcast.
                if ((filename != null) && !"".equals(filename))
                {
                    // loadPlaylist replaces the fileStore field, which the check below reads, and
                    // may leave FRESH, STALE, NOT_FOUND or ERROR_LOADING as the status.
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    
                    // Check cancellation flag, or the loader with which we're associated.
                    if (cancelled || ((fileStore != null) && fileStore.isCancelled()) || ((expander != null) && expander.isCancelled()))
                    {
                        // Cancellation wins over any result: even a loaded playlist is dropped and
                        // currentPlaylist keeps its old value. The expander tested above can only
                        // be one left from an earlier EXPAND on this instance.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        
                        // Broadcast cancellation intent.
                        broadcastError(filename, null);
                    }
                    else if (playlist != null)
                    {
                        // Broadcast a successful load intent.
                        if (playlist != null)
                        {
                            // Broadcast loaded intent.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.stream.alquran.Podcast12537.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the broadcast is sent, so a
                            // receiver calling getCurrentPlaylist sees the new playlist; the
                            // status stays FRESH as loadPlaylist set it.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.stream.alquran.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcastIntent);
                        }
                    }
                    else
                    {
                        // Broadcast a not-loaded intent.
                        Intent broadcastIntent = new Intent();
                        // Reached when loadPlaylist returned null without any cancellation; this
                        // differs from the ERROR broadcast, which is used for cancellation and for
                        // a missing filename.
                        broadcastIntent.setAction("com.stream.alquran.Podcast12537.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status loadPlaylist left behind: NOT_FOUND, STALE or
                        // ERROR_LOADING.
                        broadcastIntent.putExtra("com.stream.alquran.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.stream.alquran.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcastIntent);
                    }
                }
                else
                {
                    // Update status and broadcast load error.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    
                    // Broadcast loading error.
                    broadcastError(filename, null);
                }
            }
            else if ("com.stream.alquran.Podcast12537.PlaylistManager.action.EXPAND".equals(action))
            {
                // EXPANDING is stored first so isExpanding and the combined queries report the
                // expand while it runs.
                setStatus(PlaylistStatus.EXPANDING);
                
                // Attempt to expand the current playlist with information obtained from the resources.
                Playlist playlist = null;
                
                // A local copy of the static field, so the whole expand works on one playlist even
                // if setCurrentPlaylist replaces the field meanwhile.
                Playlist currentPlaylist = Podcast12537_PlaylistManager.currentPlaylist;
                // Without a current playlist there is nothing to expand, and the else branch
                // reports ERROR_EXPANDING with neither filename nor id.
                if (currentPlaylist != null)
                {
                    // The id is taken up front so error broadcasts can name the playlist even when
                    // no new playlist is produced.
                    String playlistId = currentPlaylist.getId();
                    
                    // Extract further needed information from the intent.
                    int filesResId = intent.getIntExtra("com.stream.alquran.PlaylistManager.extra.FILES_RES_ID", 0);
                    // A missing resource-id extra defaults to 0, which is never a valid resource
                    // id, so getStringArray below throws NotFoundException and the expand ends as
                    // ERROR_EXPANDING.
                    int titlesResId = intent.getIntExtra("com.stream.alquran.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.stream.alquran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.stream.alquran.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.stream.alquran.PlaylistManager.extra.FILENAME");
                    // A save is requested only when SAVE_AFTER_EXPANDING is true and the filename
                    // is not empty. A null filename still passes the "".equals test, so the flag
                    // is read, and savePlaylist then rejects the null name with ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename) ? intent.getBooleanExtra("com.stream.alquran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) : false);
                    
                    // Skip expanding if cancelled.
                    if (cancelled)
                    {
                        // A CANCEL handled before this intent ran stops the expand before any
                        // resource is read; the return also skips the result checks below.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        
                        // Broadcast cancellation intent.
                        broadcastError(null, currentPlaylist.getId());
                        return;
                    }
                    
                    else if (currentPlaylist != null)
                    {
                        // Obtain a references to the remaining required objects.
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            // The expander goes into the field before the build starts, so a
                            // CANCEL on the main thread can call cancel() on it mid-build. It
                            // starts from the current id and title; the chain below copies
                            // description, link, image URL and language and adds the resource
                            // tracks.
                            expander = new PlaylistExpander(currentPlaylist.getId(), currentPlaylist.getTitle());
                            if (expander != null)
                            {
                                try
                                {
                                    // All four arrays are fetched before the build; if any id is
                                    // unknown the catch sets playlist to null and nothing is
                                    // published.
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                
                                    playlist = expander.setDescription(currentPlaylist.getDescription())
                                    .setLink(currentPlaylist.getLink())
                                    .setImageUrl(currentPlaylist.getImageUrl())
                                    .withLanguage(currentPlaylist.getLanguage())
                                    .addTracks(files, titles, descriptions, trackTypes)
                                    .build();
                                }
                                catch (Resources.NotFoundException e)
                                {
                                    playlist = null;
                                }
                            }
                        }
                    }
                    
                    // Check the expander with which we're associated.
                    if ((expander != null) && expander.isCancelled())
                    {
                        // Checked before the result, so a cancelled expander reports
                        // CANCELLED_EXPANDING even if build returned a playlist; that playlist is
                        // dropped and currentPlaylist stays unchanged.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        
                        // Broadcast cancellation intent.
                        broadcastError(null, playlistId);
                    }
                    else if (playlist != null)
                    {
                        // EXPANDED is set before the optional save, so with a save the status
                        // moves EXPANDED, SAVING, then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        
                        // Broadcast a successful expand intent.
                        if (playlist != null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.stream.alquran.Podcast12537.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is swapped before the broadcast so receivers read
                            // the expanded playlist; this broadcast carries the playlist id rather
                            // than a filename.
                            Podcast12537_PlaylistManager.currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.stream.alquran.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
                            sendBroadcast(broadcastIntent);
                        }
                        
                        // Save after expanding if requested.
                        if (saveAfterExpanding)
                        {
                            // The save runs inline on the worker thread, so the next queued intent
                            // waits until it finishes; it writes the expanded playlist just built.
                            savePlaylist(playlist, filename);
                        }
                    }
                    else
                    {
                        // Reached when no playlist came back and the expander was not cancelled,
                        // for example when a resource array id was not found.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        
                        // Broadcast expanding error.
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    // Update status and broadcast expand error.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    
                    // Broadcast expanding error.
                    broadcastError(null, null);
                }
                
            }
            else if ("com.stream.alquran.Podcast12537.PlaylistManager.action.SAVE".equals(action))
            {
                // Setting SAVING here, before savePlaylist sets it again, means onDestroy already
                // skips the file store and isSavingOrExpanding reports true even if the arguments
                // are then rejected.
                setStatus(PlaylistStatus.SAVING);
                
                final String filename = intent.getStringExtra("com.stream.alquran.PlaylistManager.extra.FILENAME");
                // Saves the static currentPlaylist; if nothing has been loaded, expanded or set
                // yet it is null and the save is reported as ERROR_SAVING with the given filename.
                savePlaylist(currentPlaylist, filename);
            }
            else if ("com.stream.alquran.Podcast12537.PlaylistManager.action.CANCEL".equals(action))
            {
                // Cancellation is handled in onStartCommand.
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread as each intent arrives, before IntentService
            // queues it, so a CANCEL acts at once instead of waiting behind the job in progress.
            if ("com.stream.alquran.Podcast12537.PlaylistManager.action.CANCEL".equals(action))
            {
                // Set flag.
                cancelled = true;
                
                // If necessary, cancel the one (and only one!) file store operation.
                if (fileStore != null)
                {
                    // Unlike onDestroy, this marks the file store cancelled whatever the status;
                    // the store is whichever one the latest load or save created.
                    fileStore.state = TaskState.CANCELLED;
                }
                
                // If necessary, cancel the one (and only one!) expander operation.
                if (expander != null)
                {
                    expander.cancel();
                }
                
                // Stop the service.
                stopSelf();
            }
        }
        
        // The CANCEL intent is still handed to IntentService and queued, which is why
        // onHandleIntent has an empty CANCEL branch.
        return super.onStartCommand(intent, flags, startId);
    }
    
    // ------------------------------------------------------------------------
    // METHODS
    // ------------------------------------------------------------------------
    
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;
        // Each load creates a new store and puts it in the field before loading, so a CANCEL or
        // onDestroy during the load reaches this store.
        fileStore = new PlaylistFileStore();
        
        if (fileStore != null)
        {
            try
            {
                // The clock is read before the load, so time spent loading does not count toward
                // the playlist's age.
                long currentTimeMillis = System.currentTimeMillis();
                
                // Loading the playlist may throw any of several IO exceptions.
                fileStore.load(this, filename);
                
                // Handle a cancelled or failed load first.
                if (fileStore.isCancelled() || fileStore.isFailed())
                {
                    // Only a failed load reports a status here.
                    if (fileStore.isFailed())
                    {
                        // A cancelled load sets no status here and returns null; the caller then
                        // finds the store cancelled and reports CANCELLED_LOADING.
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
                // There are two final cases to handle:
                // * In which the loaded playlist is deemed too old (i.e., stale).
                // * In which the load operation succeeded.
                else
                {
                    // Age is now minus the store's timestamp. With the one-day default of
                    // 86400000: a timestamp 90000000 ms old gives 90000000 > 86400000, so STALE;
                    // one 3600000 ms old is fresh; a timestamp in the future gives a negative age,
                    // also STALE.
                    long age = (currentTimeMillis - fileStore.timestamp);
                    
                    // Check the max age of the playlist (if necessary).
                    if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis)))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else // Saved playlist is "fresh"!
                    {
                        // The playlist is taken from the store only after the age test passes, so
                        // a stale file never reaches the caller.
                        playlist = fileStore.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                // FileNotFoundException is caught before the general IOException, so a missing
                // file is reported as NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        // Only the fresh path assigns a playlist; on every other path null comes back and the
        // status set above tells the caller why.
        return playlist;
    }
    
    private void savePlaylist(Playlist playlist, String filename)
    {
        // error starts true and is cleared only after save returns without throwing, so rejected
        // arguments and IO failures both reach the single error report at the end.
        boolean error = true;
        
        // Attempt to save the playlist to the specified file.
        if ((playlist != null) && (filename != null) && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            
            // A new store wrapping the playlist replaces the field, so a CANCEL during the write
            // reaches it; onDestroy leaves it alone while the status is SAVING.
            fileStore = new PlaylistFileStore(playlist);
            if (fileStore != null)
            {
                try
                {
                    // Saving may throw several IO exceptions.
                    fileStore.save(this, filename);
                    
                    // Success!
                    setStatus(PlaylistStatus.SAVED);
                    error = false;
                    
                    // Broadcast a successful save intent.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.stream.alquran.Podcast12537.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.stream.alquran.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcastIntent);
                }
                catch (IOException e)
                {
                    // The exception is only printed; error stays true, so the failure is reported
                    // below.
                    e.printStackTrace();
                }
            }
        }
        
        if (error)
        {
            // Update status and broadcast save error.
            setStatus(PlaylistStatus.ERROR_SAVING);
            
            // Broadcast saving error.
            broadcastError(filename, null);
        }
    }

    private void setStatus(PlaylistStatus newStatus)
    {
        // The field serves broadcasts built on this thread; the preferences copy serves readStatus
        // in other components.
        status = newStatus;
        
        SharedPreferences prefs = getSharedPreferences("com.stream.alquran.Podcast12537.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("STATUS", newStatus.name());
                // commit writes synchronously, so the new status is stored before the next step
                // runs or any broadcast goes out.
                editor.commit();
            }
        }
    }
    
    private void broadcastError(String filename, String playlistId)
    {
        // Broadcast an error intent.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.stream.alquran.Podcast12537.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // STATUS always carries the current field, so callers set the status they want reported
        // before calling; filename and playlist id are added only when non-null.
        broadcastIntent.putExtra("com.stream.alquran.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
        {
            broadcastIntent.putExtra("com.stream.alquran.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null)
        {
            broadcastIntent.putExtra("com.stream.alquran.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(broadcastIntent);
    }
}
