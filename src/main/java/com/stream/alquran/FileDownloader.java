/*
 * IntentService whose onStartCommand runs on the main thread while onHandleIntent runs on one
 * worker thread. The two share the volatile currentUri and cancelRequested, and the queued and
 * cancelled lists, which are guarded by queued's monitor. Start intents are recorded in queued. A
 * cancel either flags the running download or moves a waiting URI into cancelled, and
 * onHandleIntent skips such requests before any HTTP transfer. Each result is broadcast with the
 * class prefix plus the event name as its action.
 */
package com.stream.alquran;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads one remote file per request (extra FROM_URI) over HTTP to TO_PATH, one request after
 * another. It broadcasts DOWNLOADING when the data starts, PROGRESS with the bytes received so far
 * (PROGRESS_BYTES) and the expected size (TOTAL_BYTES, 0 when the server gives none), then
 * DOWNLOADED (with AUTOPLAY echoed), CANCELLED or ERROR (with ERROR_MESSAGE). The data goes to a
 * ".part" file that only becomes TO_PATH once complete, so TO_PATH never holds a partial file.
 * The CANCEL action stops the download of its FROM_URI.
 */
public class FileDownloader extends IntentService
{
	static final String ACTION_CANCEL = "com.stream.alquran.FileDownloader.action.CANCEL";
	
	/**
	 * Timeouts are in milliseconds: 15 s to connect and 30 s for each read.
	 */
	private static final int CONNECT_TIMEOUT = 15000;
	private static final int READ_TIMEOUT = 30000;
	/** At most one PROGRESS broadcast per this many milliseconds, besides the last one. */
	private static final long PROGRESS_INTERVAL = 250;
	
	/** The URI being downloaded, or null. */
	private volatile String currentUri;
	private volatile boolean cancelRequested;
	/** The URIs of the requests waiting for the worker thread, one entry per request. */
	private final ArrayList<String> queued = new ArrayList<String>();
	/** The queued requests cancelled before the worker thread reached them. */
	private final ArrayList<String> cancelled = new ArrayList<String>();
	
	public FileDownloader()
	{
		super("FileDownloader");
	}
	
	/**
	 * A cancel has to reach the download running on the worker thread, so it is taken here on
	 * the main thread. A cancel for a URI that is not downloading is answered with CANCELLED at
	 * once, which clears a DOWNLOADING state left over from an earlier run.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if(intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			String uri = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");
			// Matching currentUri means the worker is on this URI; the flag makes the read loop
			// stop once the pending read returns.
			if(uri != null && uri.equals(currentUri))
				cancelRequested = true;
			else if(uri != null)
			{
				synchronized(queued)
				{
					// Only one entry is removed per cancel, so when the same URI was queued twice,
					// the later request still runs.
					if(queued.remove(uri))
						cancelled.add(uri);
				}
				sendCancelled(uri);
			}
		}
		else if(intent != null)
		{
			synchronized(queued)
			{
				// A null FROM_URI is stored as well; onHandleIntent removes it again.
				queued.add(intent.getStringExtra("com.stream.alquran.extra.FROM_URI"));
			}
		}
		// super queues every intent, cancels included, for onHandleIntent, which drops the
		// cancels.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent == null || ACTION_CANCEL.equals(intent.getAction()))
			return;
		final String uri = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");
		synchronized(queued)
		{
			queued.remove(uri);
			// A request cancelled while waiting ends here without another broadcast, because
			// onStartCommand already sent CANCELLED.
			if(cancelled.remove(uri))
				return;
		}
		final String path = intent.getStringExtra("com.stream.alquran.extra.TO_PATH");
		// A request without a URI ends silently, since no broadcast could name it.
		if(uri == null || uri.length() == 0)
			return;
		if(path == null || path.length() == 0)
		{
			sendError(uri, "No target file");
			return;
		}
		final boolean autoplay = intent.getBooleanExtra("com.stream.alquran.extra.AUTOPLAY", false);
		final File target = new File(path);
		// Without OVERWRITE, an existing target counts as done, and DOWNLOADED is sent without any
		// network access.
		if(!intent.getBooleanExtra("com.stream.alquran.extra.OVERWRITE", false) && target.exists())
		{
			sendDownloaded(uri, path, autoplay);
			return;
		}
		
		// From here on, a cancel for this URI sets cancelRequested instead of being answered at
		// once.
		currentUri = uri;
		cancelRequested = false;
		final File part = new File(path + ".part");
		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection)new URL(uri).openConnection();
			connection.setConnectTimeout(CONNECT_TIMEOUT);
			connection.setReadTimeout(READ_TIMEOUT);
			String accept = intent.getStringExtra("com.stream.alquran.extra.ACCEPT_HEADER");
			if(accept != null)
				connection.setRequestProperty("Accept", accept);
			int code = connection.getResponseCode();
			// Any status other than 200, such as 404, ends in ERROR with a message like "HTTP 404
			// Not Found".
			if(code != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
			String type = connection.getContentType();
			ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.stream.alquran.extra.UNACCEPTABLE_MIME_TYPES");
			if(type != null && unacceptable != null)
			{
				// Parameters after ';' are dropped and case is ignored, so "Text/HTML;
				// charset=utf-8" matches an entry "text/html".
				String mime = type.split(";")[0].trim().toLowerCase(Locale.US);
				for(String u : unacceptable)
					if(mime.equals(u.toLowerCase(Locale.US)))
						throw new IOException("Unacceptable content type " + mime);
			}
			// total stays 0 when Content-Length is missing or not a number, which also switches
			// off the size check below.
			long total = 0;
			String length = connection.getHeaderField("Content-Length");
			if(length != null)
			{
				try
				{
					total = Long.parseLong(length.trim());
				}
				catch(NumberFormatException e)
				{
					total = 0;
				}
			}
			
			File dir = target.getParentFile();
			// If the folder cannot be made, opening the .part file throws FileNotFoundException,
			// which is reported as ERROR.
			if(dir != null)
				dir.mkdirs();
			// DOWNLOADING is sent only after the response has passed the status and type checks.
			sendDownloading(uri, path);
			long received = 0;
			InputStream in = connection.getInputStream();
			// Opened without append, so a .part file left by an earlier attempt is truncated.
			OutputStream out = new FileOutputStream(part);
			try
			{
				byte[] buffer = new byte[16384];
				long lastProgress = 0;
				int n;
				// cancelRequested is checked before each read, so a cancel takes effect only once
				// the read in progress returns.
				while(!cancelRequested && (n = in.read(buffer)) != -1)
				{
					out.write(buffer, 0, n);
					received += n;
					long now = System.currentTimeMillis();
					// Since lastProgress starts at 0, the first chunk always sends PROGRESS. For
					// chunks arriving 0, 100 and 300 ms after the first, PROGRESS goes out at 0
					// and at 300.
					if(now - lastProgress >= PROGRESS_INTERVAL)
					{
						lastProgress = now;
						sendProgress(uri, received, total);
					}
				}
			}
			finally
			{
				out.close();
				in.close();
			}
			// Both streams are closed before the .part file is deleted or renamed.
			if(cancelRequested)
			{
				part.delete();
				sendCancelled(uri);
				return;
			}
			// A short body, for example 900 of 1000 announced bytes, is an error, and the catch
			// deletes the .part file.
			if(total > 0 && received != total)
				throw new IOException("Received " + received + " of " + total + " bytes");
			// This last PROGRESS reports the full count even when the interval held back the final
			// update.
			sendProgress(uri, received, total);
			// Any existing target is deleted before the .part file is renamed onto it.
			if(target.exists())
				target.delete();
			if(!part.renameTo(target))
				throw new IOException("Cannot write " + path);
			sendDownloaded(uri, path, autoplay);
		}
		catch(IOException e)
		{
			part.delete();
			// An IOException raised after a cancel was requested is reported as CANCELLED, not
			// ERROR.
			if(cancelRequested)
				sendCancelled(uri);
			else
				sendError(uri, e.getMessage() != null ? e.getMessage() : e.toString());
		}
		catch(RuntimeException e)
		{
			// e.g. a malformed URI
			part.delete();
			// Failures that are not IOExceptions are always reported as ERROR with the exception's
			// toString, even after a cancel.
			sendError(uri, e.toString());
		}
		finally
		{
			if(connection != null)
				connection.disconnect();
			// Clearing both lets a later cancel for this URI be answered at once instead of
			// flagging a download that has finished.
			currentUri = null;
			cancelRequested = false;
		}
	}
	
	private Intent broadcast(String action, String uri)
	{
		// For example, "PROGRESS" gives the action
		// "com.stream.alquran.FileDownloader.broadcast.PROGRESS". Every event carries FROM_URI, so
		// receivers can tell downloads apart.
		Intent intent = new Intent("com.stream.alquran.FileDownloader.broadcast." + action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.stream.alquran.extra.FROM_URI", uri);
		return intent;
	}
	
	private void sendDownloading(String uri, String path)
	{
		Intent intent = broadcast("DOWNLOADING", uri);
		intent.putExtra("com.stream.alquran.extra.TO_PATH", path);
		sendBroadcast(intent);
	}
	
	private void sendProgress(String uri, long received, long total)
	{
		Intent intent = broadcast("PROGRESS", uri);
		// Both counts are put as long extras, so receivers must read them with getLongExtra.
		intent.putExtra("com.stream.alquran.extra.PROGRESS_BYTES", received);
		intent.putExtra("com.stream.alquran.extra.TOTAL_BYTES", total);
		sendBroadcast(intent);
	}
	
	private void sendDownloaded(String uri, String path, boolean autoplay)
	{
		Intent intent = broadcast("DOWNLOADED", uri);
		intent.putExtra("com.stream.alquran.extra.TO_PATH", path);
		intent.putExtra("com.stream.alquran.extra.AUTOPLAY", autoplay);
		sendBroadcast(intent);
	}
	
	private void sendCancelled(String uri)
	{
		sendBroadcast(broadcast("CANCELLED", uri));
	}
	
	private void sendError(String uri, String message)
	{
		Intent intent = broadcast("ERROR", uri);
		intent.putExtra("com.stream.alquran.extra.ERROR_MESSAGE", message);
		sendBroadcast(intent);
	}
}
