/*
 * Shows the progress, cancellation and failure of file downloads on the episode screen. Like the
 * other receivers, it compares the FROM_URI extra with the current URI, so only the displayed
 * track is affected. Progress turns byte counts into status text and progress-bar units.
 * Cancellation and errors hide the progress bar, and each handled case ends by refreshing the
 * download menu items.
 */
package com.stream.alquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast12533_Episode$FileDownloaderReceiver extends BroadcastReceiver
{
	
	/**
	 * The activity whose status text, progress bar and menu items are updated.
	 */
	final Podcast12533_Episode episode;
	
	public Podcast12533_Episode$FileDownloaderReceiver(Podcast12533_Episode episode)
	{
		super();
		this.episode = episode;		   
	}
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		final String action = intent.getAction();

		if ("com.stream.alquran.FileDownloader.broadcast.PROGRESS".equals(action))
		{
			String currentUri = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");
			if (currentUri != null && currentUri.length() > 0 && currentUri.equals(episode.getCurrentUri()))
			{
				long bytesDownloaded = intent.getLongExtra("com.stream.alquran.extra.PROGRESS_BYTES", 0);
				long bytesTotal = intent.getLongExtra("com.stream.alquran.extra.TOTAL_BYTES", 0);

				// A total of 0 means the size is not known; only the downloaded count is then
				// shown, and the progress bar is left unchanged.
				if (bytesTotal > 0)
				{
					episode.showStatusText(TimeFormatter.formatByteProgress(context, bytesDownloaded, bytesTotal,
							context.getString(R.string.downloading_x_of_y_bytesize)));

					// Value and max go through the same conversion so they stay in proportion;
					// updateDownloadProgress hides the bar once value reaches max.
					int downloadProgressValue = TimeFormatter.toProgressUnits(bytesDownloaded);
					int downloadProgressMax = TimeFormatter.toProgressUnits(bytesTotal);

					Podcast12533_Episode.updateDownloadProgress(episode, downloadProgressValue, downloadProgressMax);
				}
				else
				{
					episode.showStatusText(TimeFormatter.formatBytes(context, bytesDownloaded,
							context.getString(R.string.downloading_x_bytesize)));
				}

				episode.updateDownloadMenuItems();
			}
		}
		else if ("com.stream.alquran.FileDownloader.broadcast.CANCELLED".equals(action))
		{
			String currentUri = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");
			if (currentUri != null && currentUri.length() > 0 && currentUri.equals(episode.getCurrentUri()))
			{
				Podcast12533_Episode.displayStatus(episode, CacheState.CANCELLED);

				Podcast12533_Episode.hideDownloadProgress(episode);

				episode.updateDownloadMenuItems();
			}
		}
		else if ("com.stream.alquran.FileDownloader.broadcast.ERROR".equals(action))
		{
			String currentUri = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");
			if (currentUri != null && currentUri.length() > 0 && currentUri.equals(episode.getCurrentUri()))
			{

				final String errorMessage = intent.getStringExtra("com.stream.alquran.extra.ERROR_MESSAGE");

				// A non-empty message from the downloader is shown through the error_message
				// format; otherwise the generic ERROR label is used.
				if (errorMessage != null && errorMessage.length() > 0)
				{
					episode.showStatusText(context.getString(R.string.error_message, errorMessage));
				}
				else
				{
					Podcast12533_Episode.displayStatus(episode, CacheState.ERROR);
				}

				// The progress bar is hidden after the status is set, so a failed download leaves
				// no partial bar behind.
				Podcast12533_Episode.hideDownloadProgress(episode);

				episode.updateDownloadMenuItems();
			}
		}
	}
}
