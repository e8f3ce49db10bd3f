/*
 * Turns file downloader broadcasts about the episode's current file into status text, a download
 * progress bar and menu refreshes. Progress events show a byte count, and they also fill the bar
 * when the total size is known. Cancel and error events hide the bar.
 */
package com.stream.alquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast12517_Episode$FileDownloaderReceiver extends BroadcastReceiver
{

	final Podcast12517_Episode episode;

	public Podcast12517_Episode$FileDownloaderReceiver(Podcast12517_Episode episode)
	{
		super();
		this.episode = episode;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		if("com.stream.alquran.FileDownloader.broadcast.PROGRESS".equals(action))
		{
			String fromUri = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");
			// getCurrentFileUri yields an empty string when no track is loaded, so the length test
			// keeps empty extras from matching it.
			if(fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentFileUri()))
			{
				long progress = intent.getLongExtra("com.stream.alquran.extra.PROGRESS_BYTES", 0L);
				long total = intent.getLongExtra("com.stream.alquran.extra.TOTAL_BYTES", 0L);
				// A total of 0, which is also the extra's default, means the size is unknown. In
				// that case only the downloaded byte count is shown and the bar is left as it was.
				if(total > 0L)
				{
					episode.setStatusText(TimeFormatter.formatByteProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));
					// Both byte counts pass through toProgressUnits because the bar takes int
					// values. updateDownloadProgress hides the bar once progress reaches the
					// maximum.
					Podcast12517_Episode.updateDownloadProgress(episode, TimeFormatter.toProgressUnits(progress), TimeFormatter.toProgressUnits(total));
				} else
				{
					episode.setStatusText(TimeFormatter.formatBytes(context, progress, context.getString(R.string.downloading_x_bytesize)));
				}
				episode.refreshMenuItems();
			}
		} else
		if("com.stream.alquran.FileDownloader.broadcast.CANCELLED".equals(action))
		{
			String fromUri = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");
			if(fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentFileUri()))
			{
				Podcast12517_Episode.updateStatus(episode, CacheState.CANCELLED);
				Podcast12517_Episode.hideDownloadProgress(episode);
				episode.refreshMenuItems();
			}
		} else
		if("com.stream.alquran.FileDownloader.broadcast.ERROR".equals(action))
		{
			String fromUri = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");
			if(fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentFileUri()))
			{
				// A non-empty message is shown in place of the status. Otherwise the ERROR label
				// is used, and in both cases the bar is hidden.
				String msg = intent.getStringExtra("com.stream.alquran.extra.ERROR_MESSAGE");
				if(msg != null && msg.length() > 0)
					episode.setStatusText(context.getString(R.string.error_message, new Object[] {
						msg
					}));
				else
					Podcast12517_Episode.updateStatus(episode, CacheState.ERROR);
				Podcast12517_Episode.hideDownloadProgress(episode);
				episode.refreshMenuItems();
			}
		}
	}
}
