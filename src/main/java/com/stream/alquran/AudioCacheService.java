/*
 * Keeps the app's audio cache: a map from remote uris to local files and their download states,
 * and the file that map is saved to and loaded from. The CacheManager methods are forwarded to the
 * current map, with fixed fallback values once onDestroy has dropped it. Work is handed to
 * AudioCacheSaver, AudioCacheLoader and FileDownloader through startService. Their result
 * broadcasts come back through the three receivers registered in onCreate, which update the fields
 * here and rebroadcast under AudioCache actions. switchCache chains a save and a load through
 * pendingFile.
 */
package com.stream.alquran;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheManager
{
	private AudioCacheService$AudioCacheSaverReceiver saverReceiver;
	private AudioCacheService$AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheService$FileDownloaderReceiver downloaderReceiver;
	
	private final Handler handler = new Handler();
	
	// это файл сохранения-загрузки карты
	String loadedFile = "";
	// файл, который будет загружен после сохранения текущего
	String pendingFile = "";
	
	/**
	 * Set when a save or load is started and cleared by the matching receiver when its result
	 * arrives. savingFile and loadingFile hold the name in flight, or an empty string when none,
	 * and a repeat request for that same name is skipped.
	 */
	boolean saving, loading;
	// сохраняемый и загружаемый файлы хранятся тут
	String savingFile, loadingFile;
	
	/**
	 * Replaced whole by the map delivered on a successful load and set to null in onDestroy, which
	 * is why each forwarding method below checks for null.
	 */
	CacheManager cache = new AudioCacheMap();
	
	/**
	 * Only one listener is kept; addListener replaces any earlier one. It is stored here and not
	 * passed on to the map.
	 */
	CacheListener listener;
	
	@Override
	final public CacheItem getItem(String uri)
	{
		return cache != null ? cache.getItem(uri) : CacheItem.empty();
	}
	
	final public boolean contains(String uri)
	{
		return cache != null ? cache.contains(uri) : false;
	}
	
	final public CacheState loadItem(String uri)
	{
		return cache != null ? cache.loadItem(uri) : CacheState.NONE;
	}
	
	final public void setItem(String uri, CacheState state)
	{
		if(cache != null)
			cache.setItem(uri, state);
	}
	
	@Override
	final public void putItem(String uri, int index, CacheState state)
	{
		if(cache != null)
			cache.putItem(uri, index, state);
	}
	
	final public void putInt(String key, int value)
	{
		if(cache != null)
			cache.putInt(key, value);
	}
	
	final public int getInt(String key)
	{
		// With no map, callers get -1 for every key.
		return cache != null ? cache.getInt(key) : -1;
	}
	
	final public void putString(String uri, String value)
	{
		if(cache != null)
			cache.putString(uri, value);
	}
	
	final public String getFilePath(String uri)
	{
		return cache != null ? cache.getFilePath(uri) : "";
	}
	
	final public String getName(String uri)
	{
		return cache != null ? cache.getName(uri) : "";
	}
	
	final public String getKey()
	{
		return cache != null ? cache.getKey() : "";
	}
	
	final public String getPath(String uri)
	{
		return cache != null ? cache.getPath(uri) : "";
	}
	
	final public void putBoolean(String key, boolean value)
	{
		if(cache != null)
			cache.putBoolean(key, value);
	}
	
	final public boolean isLoaded(String uri)
	{
		return cache != null ? cache.isLoaded(uri) : false;
	}

	@Override
	final public void addListener(CacheListener listener)
	{
		this.listener = listener;
	}
	
	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder(this);
	}
    
    @Override
    public void onCreate()
    {
        // A null map or the AudioCacheMap.EMPTY constant is replaced by a new map before the
        // service's listener is attached.
        if(cache == null || cache == AudioCacheMap.EMPTY)
        	cache = new AudioCacheMap();
        cache.addListener(new AudioCacheServiceListener(this));
        
        // register downloaded file broadcast receiver
        if(downloaderReceiver == null)
        {
        	IntentFilter downloadedFilter = new IntentFilter("com.stream.alquran.FileDownloader.broadcast.DOWNLOADED");
            downloadedFilter.addAction("com.stream.alquran.FileDownloader.broadcast.DOWNLOADING");
            downloadedFilter.addAction("com.stream.alquran.FileDownloader.broadcast.CANCELLED");
            downloadedFilter.addAction("com.stream.alquran.FileDownloader.broadcast.ERROR");
            downloadedFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new AudioCacheService$FileDownloaderReceiver(this);
            if(downloaderReceiver != null)
            	registerAppReceiver(downloaderReceiver,downloadedFilter);
        }
        
        if(saverReceiver == null)
        {
        	IntentFilter savedFilter = new IntentFilter("com.stream.alquran.AudioCacheSaver.broadcast.SAVED");
        	savedFilter.addAction("com.stream.alquran.AudioCacheSaver.broadcast.CANCELLED");
        	savedFilter.addAction("com.stream.alquran.AudioCacheSaver.broadcast.ERROR");
        	savedFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheService$AudioCacheSaverReceiver(this);
            if(saverReceiver != null)
            {
            	registerAppReceiver(saverReceiver, savedFilter);
	        	saving = false;
	        	savingFile = "";
            }
        }
        
        if(loaderReceiver == null)
        {
        	IntentFilter loaderFilter = new IntentFilter("com.stream.alquran.AudioCacheLoader.broadcast.LOADED");
        	loaderFilter.addAction("com.stream.alquran.AudioCacheLoader.broadcast.CANCELLED");
        	loaderFilter.addAction("com.stream.alquran.AudioCacheLoader.broadcast.ERROR");
        	loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheService$AudioCacheLoaderReceiver(this);
            if(loaderReceiver != null)
            {
            	registerAppReceiver(loaderReceiver,loaderFilter);
	        	loading = false;
	        	loadingFile = "";
            }
        }
    }
    
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter)
    {
        // From Android 13 (TIRAMISU) the receivers are registered as not exported, so only
        // broadcasts sent from within the app reach them; older versions take no flag.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(receiver, filter);
    }
    
    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true makes the system call onRebind when a client binds again after all
        // clients have unbound.
        return true;
    }
    
    @Override
    public void onDestroy()
    {
        
    	if(downloaderReceiver != null)
    	{
    		unregisterReceiver(downloaderReceiver);
    		downloaderReceiver = null;
    	}
    	if(saverReceiver != null)
    	{
    		unregisterReceiver(saverReceiver);
    		saverReceiver = null;
	    	saving = false;
	    	savingFile = "";
    	}
    	if(loaderReceiver != null)
    	{
    		unregisterReceiver(loaderReceiver);
    		loaderReceiver = null;
	    	loading = false;
	    	loadingFile = "";
    	}
    	
    	// This save starts after the receivers are unregistered, so its result is not handled by
    	// this instance. It must come before cache is nulled below, since saveCache does nothing
    	// without a map. With nothing ever loaded, loadedFile is empty and nothing is saved.
    	saveCache(loadedFile);
    	
    	if(cache != null)
    		cache.addListener(null);
    	cache = null;
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        final String action = intent.getAction();

        // START and SET_ITEM are accepted but do nothing beyond starting the service.
        if(!action.equals("com.stream.alquran.AudioCache.action.START"))
        {
        	if(action.equals("com.stream.alquran.AudioCache.action.SAVE_CACHE"))
            {
            	String filename = intent.getStringExtra("com.stream.alquran.extra.FILENAME");
            	// A missing or empty FILENAME falls back to the default cache file name.
            	if(filename == null || filename.length() == 0)
            		filename = "com.stream.alquran_cache.dat";
            	saveCache(filename);
            }
            else if(action.equals("com.stream.alquran.AudioCache.action.LOAD_CACHE"))
            {
            	String filename = intent.getStringExtra("com.stream.alquran.extra.FILENAME");
            	if(filename == null || filename.length() == 0)
            		filename = "com.stream.alquran_cache.dat";
            	loadCache(filename);
            }
            else if(!action.equals("com.stream.alquran.AudioCache.action.SET_ITEM"))
            {
	            if(action.equals("com.stream.alquran.AudioCache.action.DOWNLOAD"))
	            {
	            	// Missing OVERWRITE and AUTOPLAY extras count as false.
	            	download
	            	(
	            		intent.getStringExtra("com.stream.alquran.extra.FROM_URI"),
	            		intent.getBooleanExtra("com.stream.alquran.extra.OVERWRITE", false),
	            		intent.getBooleanExtra("com.stream.alquran.extra.AUTOPLAY", false)
	            	);
	            }
	            else if(action.equals("com.stream.alquran.AudioCache.action.DELETE"))
	            {
	            	deleteFile(intent.getStringExtra("com.stream.alquran.extra.FROM_URI"));
	            }
            }
        }
        
        // The system does not recreate the service to redeliver these commands if it is killed.
        return START_NOT_STICKY;
    }
    
    final void saveCache(String filename)
    {
    	if(filename != null && filename.length() > 0)
    	{
    		if(cache != null)
	    		if(!filename.equals(savingFile))
	    		{
	    			Intent saverIntent = new Intent(this, AudioCacheSaver.class);
	    			// The map goes to AudioCacheSaver as a Parcelable extra, so cache must be an
	    			// AudioCacheMap at this point.
	    			saverIntent.putExtra("com.stream.alquran.extra.AUDIO_CACHE", (AudioCacheMap)cache);
	    			saverIntent.putExtra("com.stream.alquran.extra.FILENAME", filename);
	    			saving = true;
	    			savingFile = filename;
					startService(saverIntent);
	    		}
    	}
    }
    
    final void loadCache(String filename)
    {
    	if(filename != null && filename.length() > 0)
    	{
    		if(cache != null)
	    		if(!filename.equals(loadingFile))
	    		{
	    			Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
					loaderIntent.putExtra("com.stream.alquran.extra.FILENAME", filename);
					loading = true;
	    			loadingFile = filename;
					startService(loaderIntent);
					// A load of the pending file settles the pending switch, so pendingFile is
					// emptied.
					if(filename.equals(pendingFile))
						pendingFile = "";
	    		}
    	}
    }
    
    final public void switchCache(String newFile)
    {
    	if(newFile != null && newFile.length() > 0)
    	{
    		// With nothing loaded yet there is nothing to save, so the new file is loaded at once.
    		// Otherwise the current file is saved first, and the saver receiver loads pendingFile
    		// when the save reports back. Asking for the file already loaded drops any pending
    		// switch.
    		if(loadedFile == null || loadedFile.length() == 0)
    			loadCache(newFile);
    		else
    		{
    			if(!newFile.equals(loadedFile))
    			{
    				pendingFile = newFile;
    				saveCache(loadedFile);
    			}
    			else
    				pendingFile = "";
    		}
    	}
    }
    
    final public void cancelDownload(String uri)
    {
    	if(cache != null && uri != null && uri.length() > 0)
    	{
	    	final CacheState state = cache.loadItem(uri);
	    	
	    	// Only the DOWNLOADING state sends a CANCEL to FileDownloader; QUEUED and every other
	    	// state leave the item as it is.
	    	if(state != CacheState.QUEUED)
	    		if(state == CacheState.DOWNLOADING)
	    		{
			        final Intent intent = new Intent("com.stream.alquran.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
			        intent.putExtra("com.stream.alquran.extra.FROM_URI", uri);
			        startService(intent);
	    		}
    	}
    }
    
    /**
     * Returns false when there is no cache, the uri is empty, storage is not writable, or the item
     * is not loaded. Otherwise it returns true, even when deletion has only been started on
     * DeleteFileTask and has not finished yet. Here the name is the uri of a cached file, not a
     * private file of the app.
     */
    @Override
    final public boolean deleteFile(String uri)
    {
    	if(cache != null && uri != null && uri.length() > 0 && StorageChecker.isExternalStorageAvailable())
    	{
	    	if(cache.isLoaded(uri))
	    	{
	    		String path = cache.getFilePath(uri);
	    		// An item marked loaded but with no recorded path counts as already deleted, and
	    		// its state is left unchanged.
	    		if(path == null || path.length() == 0)
	    			return true;
	    		else
	    		{
	    			File file = new File(path);
	    			if(file.exists())
	    			{
	    				DeleteFileTask task = new DeleteFileTask(new DeleteFileCallback(this, uri, path) );
	    				task.execute(path);
	    			}
	    			else
	    			{
	    				// A loaded item whose file is gone is reset at once, as not loaded and
	    				// READY, without starting a delete task.
	    				cache.putBoolean(uri, false);
						cache.setItem(uri, CacheState.READY);
	    				return true;
	    			}    		
	    		}
	    	}
	    	else
	    		return false;
    	}
    	else
    		return false;
    	
    	return true;
    }
    
    final public boolean download(String uri, boolean overwrite, boolean autoplay)
    {
    	if(cache != null && uri != null && uri.length() > 0)
    	{
	    	// With overwrite false, a loaded item whose file still exists is reported as
	    	// ALREADY_IN_CACHE and not downloaded. If the file is missing, control falls through
	    	// to a fresh download.
	    	if(!overwrite && cache.isLoaded(uri))
	    	{
	    		String path = cache.getFilePath(uri);
	    		
	    		File file = new File(path);
				if(file.exists())
				{
					cache.setItem(uri, CacheState.READY);
					// файл уже есть в кэше, скачивать не нужно
					Intent inCache = new Intent();
					inCache.setAction("com.stream.alquran.AudioCache.broadcast.ALREADY_IN_CACHE");
					inCache.addCategory(Intent.CATEGORY_DEFAULT);
					inCache.putExtra("com.stream.alquran.extra.FROM_URI", uri);
					inCache.putExtra("com.stream.alquran.extra.TO_PATH", path);
					inCache.putExtra("com.stream.alquran.extra.AUTOPLAY", autoplay);
					sendBroadcast(inCache);
    				return true;
				}
	    	}
	    	
    		// Without writable external storage nothing is queued and false is returned.
    		if(StorageChecker.isExternalStorageAvailable())
			{
				cache.setItem(uri, CacheState.QUEUED);
				
				// getKey is used as the cache directory, created with any missing parents before
				// the target path is recorded.
				new File(cache.getKey()).mkdirs();
				
	    		// getName's result is stored for the uri before TO_PATH is read back with
	    		// getFilePath.
	    		String path = cache.getName(uri);
	    		cache.putString(uri, path);
	
				// Создание Intent для запуска службы с параметрами
		        final Intent intent = new Intent(this, FileDownloader.class);
		        intent.putExtra("com.stream.alquran.extra.FROM_URI", uri);
		        intent.putExtra("com.stream.alquran.extra.TO_PATH", cache.getFilePath(uri));
		        intent.putExtra("com.stream.alquran.extra.ACCEPT_HEADER", "audio/*");
		        intent.putExtra("com.stream.alquran.extra.AUTOPLAY", autoplay);
		        // The downloader is always asked not to overwrite; the overwrite argument only
		        // decides whether the cached copy is checked above.
		        intent.putExtra("com.stream.alquran.extra.OVERWRITE", false);
		        ArrayList<String> unacceptables = new ArrayList<String>();
		        // Responses typed text/html are listed as unacceptable, alongside an Accept header
		        // asking for audio.
		        unacceptables.add("text/html");
		        intent.putStringArrayListExtra("com.stream.alquran.extra.UNACCEPTABLE_MIME_TYPES", unacceptables);
		        
		        // запустить скачивание файла в фоновом режиме
		        startService(intent);
		        return true;
		    }
    	}

    	return false;
    }
    
    /**
     * Each send method builds a fresh broadcast with CATEGORY_DEFAULT and the AudioCache action
     * for its outcome.
     */
    final void sendLoaded(String filename)
    {
    	Intent load = new Intent();
    	load.setAction("com.stream.alquran.AudioCache.broadcast.LOADED");
    	load.addCategory(Intent.CATEGORY_DEFAULT);
		load.putExtra("com.stream.alquran.extra.FILENAME", filename);
		sendBroadcast(load);
    }
    
    final void sendCancelled(String filename)
    {
    	Intent cancl = new Intent();
    	cancl.setAction("com.stream.alquran.AudioCache.broadcast.CANCELLED");
    	cancl.addCategory(Intent.CATEGORY_DEFAULT);
		cancl.putExtra("com.stream.alquran.extra.FILENAME", filename);
		// Receivers of a cancelled download read the uri as FROM_URI.
		cancl.putExtra("com.stream.alquran.extra.FROM_URI", filename);
		sendBroadcast(cancl);
    }
    
    final void sendSaved(String filename)
    {
		Intent save = new Intent();
		save.setAction("com.stream.alquran.AudioCache.broadcast.SAVED");
		save.addCategory(Intent.CATEGORY_DEFAULT);
		save.putExtra("com.stream.alquran.extra.FILENAME", filename);
		sendBroadcast(save);
    }
    
    final void sendDownloaded(String uri, String path, boolean autoplay)
    {
    	Intent download = new Intent();
    	download.setAction("com.stream.alquran.AudioCache.broadcast.DOWNLOADED");
    	download.addCategory(Intent.CATEGORY_DEFAULT);
		download.putExtra("com.stream.alquran.extra.FROM_URI", uri);
		download.putExtra("com.stream.alquran.extra.TO_PATH", path);
		download.putExtra("com.stream.alquran.extra.AUTOPLAY", autoplay);
		sendBroadcast(download);
    }
    
    final void sendDownloading(String uri, String path)
    {
    	Intent downloading = new Intent();
    	downloading.setAction("com.stream.alquran.AudioCache.broadcast.DOWNLOADING");
    	downloading.addCategory(Intent.CATEGORY_DEFAULT);
		downloading.putExtra("com.stream.alquran.extra.FROM_URI", uri);
		downloading.putExtra("com.stream.alquran.extra.TO_PATH", path);
		sendBroadcast(downloading);
    }
    
    final void sendDeleted(String uri, String filename)
    {
    	Intent delete = new Intent();
    	delete.setAction("com.stream.alquran.AudioCache.broadcast.DELETED");
    	delete.addCategory(Intent.CATEGORY_DEFAULT);
    	delete.putExtra("com.stream.alquran.extra.FROM_URI", uri);
		delete.putExtra("com.stream.alquran.extra.TO_PATH", filename);
		sendBroadcast(delete);
    }
    
    /**
     * Error broadcasts carry the uri in both FILE and FROM_URI. sendErrorMessage adds the message,
     * sendFileError has no message, and sendError sends FILE as an empty string with no FROM_URI.
     */
    final void sendErrorMessage(String uri, String message)
    {
    	Intent error = new Intent();
    	error.setAction("com.stream.alquran.AudioCache.broadcast.ERROR");
    	error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra("com.stream.alquran.extra.ERROR_MESSAGE", message);
        error.putExtra("com.stream.alquran.extra.FILE", uri);
        error.putExtra("com.stream.alquran.extra.FROM_URI", uri);
		sendBroadcast(error);
    }
    
    final void sendFileError(String uri)
    {
    	Intent error = new Intent();
    	error.setAction("com.stream.alquran.AudioCache.broadcast.ERROR");
    	error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra("com.stream.alquran.extra.FILE", uri);
        error.putExtra("com.stream.alquran.extra.FROM_URI", uri);
		sendBroadcast(error);
    }
    
    final void sendError()
    {
    	Intent error = new Intent();
    	error.setAction("com.stream.alquran.AudioCache.broadcast.ERROR");
    	error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra("com.stream.alquran.extra.FILE", "");
		sendBroadcast(error);
    }
    
    final void sendStatusChange(String uri, CacheState state)
    {
    	Intent status = new Intent();
    	status.setAction("com.stream.alquran.AudioCache.broadcast.STATUS_CHANGE");
    	status.addCategory(Intent.CATEGORY_DEFAULT);
		// The state goes out by its enum name, so a receiver can turn it back into the constant
		// with CacheState.valueOf.
		status.putExtra("com.stream.alquran.extra.STATUS", state.name());
		status.putExtra("com.stream.alquran.extra.FILE", uri);
    	sendBroadcast(status);
    }
}
