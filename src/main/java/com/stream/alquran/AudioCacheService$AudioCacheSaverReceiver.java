/*
 * Handles the outcome of a cache-map save started by AudioCacheService.saveCache, then carries on
 * with any switch that was waiting for it. A broadcast counts only if its FILENAME equals the
 * service's savingFile. On saved, cancelled or error alike, the outcome is rebroadcast, the saving
 * state is cleared, and a non-empty pendingFile is loaded next, so switchCache's save-then-load
 * goes ahead even when the save fails.
 */
package com.stream.alquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$AudioCacheSaverReceiver extends BroadcastReceiver
{
	final AudioCacheService service;
	
	public AudioCacheService$AudioCacheSaverReceiver(AudioCacheService service)
	{
		super();
		
		this.service = service;
	}
	
	@Override
    public void onReceive(Context context, Intent intent)
    {
        final String action = intent.getAction();
        if("com.stream.alquran.AudioCacheSaver.broadcast.SAVED".equals(action)) // получили сообщение об удачном сохранении файла
        {
        	final String filename = intent.getStringExtra("com.stream.alquran.extra.FILENAME");
        	if(filename != null && filename.equals(service.savingFile))
        	{
	            service.sendSaved(filename); // отсылаем сообщение об успешном сохранении файла
	            service.saving = false;
	        	service.savingFile = "";
	        	// Example: switchCache("b.dat") while "a.dat" is loaded sets pendingFile to
	        	// "b.dat" and saves "a.dat"; when that save reports back, "b.dat" is loaded here
	        	// and pendingFile is emptied.
	        	if(service.pendingFile != null && service.pendingFile.length() > 0)
	    		{
	    			service.loadCache(service.pendingFile);
	    			service.pendingFile = "";
	    		}
        	}
        }
        else if("com.stream.alquran.AudioCacheSaver.broadcast.CANCELLED".equals(action)) // сохранение отменено
        {
        	final String filename = intent.getStringExtra("com.stream.alquran.extra.FILENAME");
        	if(filename != null && filename.equals(service.savingFile))
        	{
	            service.sendCancelled(filename); // отсылаем сообщение об отмене
	            service.saving = false;
	        	service.savingFile = "";
	        	if(service.pendingFile != null && service.pendingFile.length() > 0)
	    		{
	    			service.loadCache(service.pendingFile);
	    			service.pendingFile = "";
	    		}
        	}
        }
        else if("com.stream.alquran.AudioCacheSaver.broadcast.ERROR".equals(action)) // а это соответственно ошибка
        {
        	final String filename = intent.getStringExtra("com.stream.alquran.extra.FILENAME");
        	if(filename != null && filename.equals(service.savingFile))
        	{
	        	service.sendError();
	            service.saving = false;
	        	service.savingFile = "";
	        	if(service.pendingFile != null && service.pendingFile.length() > 0)
	    		{
	    			service.loadCache(service.pendingFile);
	    			service.pendingFile = "";
	    		}
        	}
        }
	}
}
