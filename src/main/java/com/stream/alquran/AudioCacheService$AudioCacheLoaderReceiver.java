/*
 * Reacts to the results of a cache-map load started by AudioCacheService.loadCache, reading and
 * writing the service's load fields directly. Each broadcast is acted on only when its FILENAME
 * equals the service's loadingFile, so a result for a file that is no longer being loaded is
 * dropped. On success the loaded map becomes the service's cache. Success, cancel and error all
 * rebroadcast the outcome and clear loading and loadingFile.
 */
package com.stream.alquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$AudioCacheLoaderReceiver extends BroadcastReceiver
{
	final AudioCacheService service;
	
	public AudioCacheService$AudioCacheLoaderReceiver(AudioCacheService service)
	{
		super();
		
		this.service = service;
	}
	
	@Override
    public void onReceive(Context context, Intent intent)
    {
        final String action = intent.getAction();
        if("com.stream.alquran.AudioCacheLoader.broadcast.LOADED".equals(action))
        {
        	final String filename = intent.getStringExtra("com.stream.alquran.extra.FILENAME");
        	if(filename != null && filename.equals(service.loadingFile))
        	{
        		service.loadedFile = filename;
        		// The map arrives as a Parcelable extra and replaces the service's whole cache;
        		// from here on every CacheManager call on the service is forwarded to it.
        		service.cache = (AudioCacheMap)intent.getParcelableExtra("com.stream.alquran.extra.AUDIO_CACHE");
	    		if(filename.equals(service.pendingFile))
	    			service.pendingFile = "";
        		// The new map gets a listener built on this receiver, not the
        		// AudioCacheServiceListener that onCreate attached to the map it replaces.
        		service.cache.addListener(new AudioCacheLoaderListener(this));
	            service.sendLoaded(filename); // отсылаем сообщение об успешной загрузке файла
	            service.loading = false;
	        	service.loadingFile = "";
        	}
        }
        else if("com.stream.alquran.AudioCacheLoader.broadcast.CANCELLED".equals(action)) // загрузка отменена
        {
        	final String filename = intent.getStringExtra("com.stream.alquran.extra.FILENAME");
        	if(filename != null && filename.equals(service.loadingFile))
        	{
	            service.sendCancelled(filename); // отсылаем сообщение об отмене
	            service.loading = false;
	        	service.loadingFile = "";
        	}
        }
        else if("com.stream.alquran.AudioCacheLoader.broadcast.ERROR".equals(action)) // а это соответственно ошибка
        {
        	final String filename = intent.getStringExtra("com.stream.alquran.extra.FILENAME");
        	if(filename != null && filename.equals(service.loadingFile))
        	{
	        	service.sendError();
	            service.loading = false;
	        	service.loadingFile = "";
        	}
        }
	}
}
