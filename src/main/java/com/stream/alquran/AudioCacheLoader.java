/*
 * Runs on the IntentService worker thread, one request at a time. It answers each request with
 * exactly one broadcast that carries the requested file name back, so a receiver can tell which
 * load it hears of. The file format is AudioCacheMap's own write/read pair.
 */
package com.stream.alquran;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's private files and broadcasts LOADED with the map
 * (extra AUDIO_CACHE), or ERROR when the file cannot be read. A file that does not exist yet
 * loads as an empty map, so a first run starts with an empty cache that is saved later.
 */
public class AudioCacheLoader extends IntentService
{
	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent == null)
			return;
		final String filename = intent.getStringExtra("com.stream.alquran.extra.FILENAME");
		AudioCacheMap cache = null;
		// A missing or empty name leaves cache null, which becomes the ERROR broadcast.
		if(filename != null && filename.length() > 0)
		{
			File file = new File(getFilesDir(), filename);
			if(!file.exists())
				cache = new AudioCacheMap();
			else
			{
				try
				{
					DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
					try
					{
						cache = AudioCacheMap.read(in);
					}
					finally
					{
						// Closed in finally so a read that throws part-way does not leave the file
						// open; the IOException still reaches the catch below.
						in.close();
					}
				}
				catch(IOException e)
				{
					cache = null;
				}
			}
		}
		Intent done = new Intent(cache != null ? "com.stream.alquran.AudioCacheLoader.broadcast.LOADED"
				: "com.stream.alquran.AudioCacheLoader.broadcast.ERROR");
		done.addCategory(Intent.CATEGORY_DEFAULT);
		// The name is sent back even when it is null, so an ERROR for a bad request still carries
		// it.
		done.putExtra("com.stream.alquran.extra.FILENAME", filename);
		if(cache != null)
			done.putExtra("com.stream.alquran.extra.AUDIO_CACHE", cache);
		sendBroadcast(done);
	}
}
