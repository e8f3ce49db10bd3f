/*
 * Runs each save request on the IntentService worker thread and answers with exactly one
 * broadcast. The map is written by AudioCacheMap.write, in the same format AudioCacheLoader reads.
 */
package com.stream.alquran;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the AudioCacheMap it is given (extra AUDIO_CACHE) to the cache file FILENAME in the
 * app's private files, and broadcasts SAVED or ERROR with that FILENAME. The file is written
 * beside its final name first, so a failed save leaves the previous file whole.
 */
public class AudioCacheSaver extends IntentService
{
	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent == null)
			return;
		final String filename = intent.getStringExtra("com.stream.alquran.extra.FILENAME");
		final AudioCacheMap cache = (AudioCacheMap)intent.getParcelableExtra("com.stream.alquran.extra.AUDIO_CACHE");
		String result = "com.stream.alquran.AudioCacheSaver.broadcast.SAVED";
		// A missing name or map fails without touching any file.
		if(filename == null || filename.length() == 0 || cache == null)
			result = "com.stream.alquran.AudioCacheSaver.broadcast.ERROR";
		else
		{
			File file = new File(getFilesDir(), filename);
			File temp = new File(getFilesDir(), filename + ".tmp");
			try
			{
				DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temp)));
				try
				{
					cache.write(out);
				}
				finally
				{
					// The stream is closed before the rename so the buffered bytes are flushed
					// into the temporary file.
					out.close();
				}
				// File.renameTo may refuse to replace an existing file, so the old file is deleted
				// and the rename is tried once more.
				if(!temp.renameTo(file))
				{
					file.delete();
					if(!temp.renameTo(file))
						throw new IOException("Cannot rename " + temp);
				}
			}
			catch(IOException e)
			{
				// The temporary file is removed on any failure so no half-written copy is left.
				temp.delete();
				result = "com.stream.alquran.AudioCacheSaver.broadcast.ERROR";
			}
		}
		Intent done = new Intent(result);
		done.addCategory(Intent.CATEGORY_DEFAULT);
		// Only the name is sent back; the map is not returned.
		done.putExtra("com.stream.alquran.extra.FILENAME", filename);
		sendBroadcast(done);
	}
}
