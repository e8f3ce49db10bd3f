/*
 * Mirrors FileDownloader's progress broadcasts into the per-uri states of the service's cache and
 * rebroadcasts them as AudioCache broadcasts. Each action is acted on only for a non-empty
 * FROM_URI that the cache already contains, so downloads of uris unknown to the cache are ignored.
 * The downloading, downloaded, cancelled and error actions each set the CacheState of the same
 * name. Only a finished download also stores true under the uri's key.
 */
package com.stream.alquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$FileDownloaderReceiver extends BroadcastReceiver
{
	final AudioCacheService service;
	
	public AudioCacheService$FileDownloaderReceiver(AudioCacheService service)
	{
		super();
		
		this.service = service;
	}
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
	    final String action = intent.getAction();
	    
	    if ("com.stream.alquran.FileDownloader.broadcast.DOWNLOADING".equals(action))
	    {
	    	final String from_uri = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");
	    	if
	    	(
	    		from_uri != null && from_uri.length() > 0 &&
	    		service.cache.contains(from_uri)
	    	)
	    	{
		    	final String path = intent.getStringExtra("com.stream.alquran.extra.TO_PATH");
		    	// TO_PATH is passed on as received, even when the broadcast lacks it.
		    	service.cache.setItem(from_uri, CacheState.DOWNLOADING);
		        
		        service.sendDownloading(from_uri, path);
	    	}
    	}
	    if ("com.stream.alquran.FileDownloader.broadcast.DOWNLOADED".equals(action)) // получили сообщение об удачном скачивании файла
	    {
	    	final String from_uri = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");
	    	if
	    	(
	    		from_uri != null && from_uri.length() > 0 &&
	    		service.cache.contains(from_uri)
	    	)
	    	{
		    	final String path = intent.getStringExtra("com.stream.alquran.extra.TO_PATH");
		    	// deleteFile stores false under this same key, together with READY, when it finds
		    	// the file missing.
		    	service.cache.putBoolean(from_uri, true);
		    	service.cache.setItem(from_uri, CacheState.DOWNLOADED);
		        
		        // A missing AUTOPLAY extra counts as false; the value is passed on unchanged with
		        // the uri and path.
		        final boolean autoplay = intent.getBooleanExtra("com.stream.alquran.extra.AUTOPLAY", false);
		        service.sendDownloaded(from_uri, path, autoplay); // отсылаем сообщение об успешном скачивании файла
	    	}
	    }
	    else if ("com.stream.alquran.FileDownloader.broadcast.CANCELLED".equals(action)) // скачивание отменено
	    {
	    	final String from_uri = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");
	    	if
	    	(
	    		from_uri != null && from_uri.length() > 0 &&
	    		service.cache.contains(from_uri)
	    	)
	    	{
	    		service.cache.setItem(from_uri, CacheState.CANCELLED);
	    		service.sendCancelled(from_uri);
	    	}
	    }
	    else if ("com.stream.alquran.FileDownloader.broadcast.ERROR".equals(action)) // а это соответственно ошибка
	    {
	    	final String from_uri = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");
	    	if
	    	(
	    		from_uri != null && from_uri.length() > 0 &&
	    		service.cache.contains(from_uri)
	    	)
	    	{
	    		service.cache.setItem(from_uri, CacheState.ERROR);
	            // With a message, the error names the uri and carries the message. Without one, a
	            // generic error with an empty FILE extra is sent.
	            final String message = intent.getStringExtra("com.stream.alquran.extra.ERROR_MESSAGE");
	            if(message != null && message.length() > 0)
	                service.sendErrorMessage(from_uri, message);
	            else
	            	service.sendError();
	    	}
	    }
	}
}
