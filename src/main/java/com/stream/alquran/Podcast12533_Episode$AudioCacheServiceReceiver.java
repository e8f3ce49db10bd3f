/*
 * Reacts to audio-cache broadcasts on behalf of the episode screen it was built with, and only for
 * the track that screen is showing. Each branch reads the file's URI (or file name) from the
 * intent and compares it with the episode's current URI before changing anything. Most handled
 * cases end by asking the episode to refresh its download menu items. A finished or already-cached
 * download also hides the progress bar, then either records DOWNLOADED or starts playback through
 * the audio service. A deletion shows a temporary status that a delayed runnable later replaces.
 */
package com.stream.alquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

public class Podcast12533_Episode$AudioCacheServiceReceiver extends BroadcastReceiver
{
	/**
	 * The activity whose views and cache state every branch reads and updates; it is fixed when
	 * the receiver is constructed.
	 */
	final Podcast12533_Episode episode;
	
	public Podcast12533_Episode$AudioCacheServiceReceiver(Podcast12533_Episode episode)
	{
		super();
		this.episode = episode;		   
	}
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		final String action = intent.getAction();

		if ("com.stream.alquran.AudioCache.broadcast.LOADED".equals(action))
		{
			final String filename = intent.getStringExtra("com.stream.alquran.extra.FILENAME");
			// LOADED names a file rather than a URI; only the load of this podcast's cache file,
			// the name onStop saves to, triggers a menu refresh.
			if ((filename != null) && filename.equals("Podcast12533_cache.dat"))
			{
				episode.updateDownloadMenuItems();
			}
		}
		else if ("com.stream.alquran.AudioCache.broadcast.DOWNLOADING".equals(action))
		{
			String currentUri = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");
			// An empty URI is rejected because getCurrentUri returns "" when no track is shown, so
			// an empty extra would otherwise match that case.
			if (currentUri != null && currentUri.length() > 0 && currentUri.equals(episode.getCurrentUri()))
			{
				episode.updateDownloadMenuItems();
			}
		}
		else if ("com.stream.alquran.AudioCache.broadcast.DOWNLOADED".equals(action)
				|| "com.stream.alquran.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
		{
			String currentUri = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");

			if (currentUri != null && currentUri.length() > 0 && currentUri.equals(episode.getCurrentUri()))
			{
				// The download is complete for the shown track, so the progress bar is hidden
				// before the status changes.
				Podcast12533_Episode.hideDownloadProgress(episode);

				episode.updateDownloadMenuItems();

				// AUTOPLAY defaults to false, so a broadcast without the extra only marks the file
				// as downloaded.
				boolean autoPlay = intent.getBooleanExtra("com.stream.alquran.extra.AUTOPLAY", false);
				if (autoPlay)
				{
					// Queue playback.
					Intent playIntent = new Intent("com.stream.alquran.audio.action.PLAY", null,
							episode.getApplicationContext(), AudioService.class);
					Podcast12533_Episode.displayStatus(episode, CacheState.PLAYING);
					// PLAYING is recorded in the cache service, with the audio service's position
					// when it is bound, before the play request is sent.
					Podcast12533_Episode.storeCacheState(episode, currentUri, CacheState.PLAYING);

					playIntent.putExtra("com.stream.alquran.extra.TRACK_INDEX", episode.currentTrack);
					// Player type 2 is the value the audio-service receiver requires before it
					// applies a state change to this screen.
					playIntent.putExtra("com.stream.alquran.extra.PLAYER_TYPE", 2);

					// Starts the service, then binds if it is not yet bound, or refreshes the seek
					// bar if it already is.
					Podcast12533_Episode.requestAudioService(episode, playIntent);
				}
				else
				{						
					Podcast12533_Episode.displayStatus(episode, CacheState.DOWNLOADED);
					Podcast12533_Episode.storeCacheState(episode, currentUri, CacheState.DOWNLOADED);
				}
			}
		}
		else if ("com.stream.alquran.AudioCache.broadcast.DELETED".equals(action))
		{
			String currentUri = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");
			if (currentUri != null && currentUri.length() > 0 && currentUri.equals(episode.getCurrentUri()))
			{
				episode.showStatusText(context.getString(R.string.status_deleted));

				// Clear the deleted status after a delay and replace it with another relevant status.
				if (episode.handler != null)
				{
					// The runnable gets this receiver; the 4500 ms delay keeps the deleted message
					// visible before another status replaces it.
					episode.handler.postDelayed(new ReceiverStateRunnable(this), 4500);
				}

				Toast.makeText(episode, context.getString(R.string.downloaded_file_deleted),
						Toast.LENGTH_LONG).show();
			}
		}
		else if ("com.stream.alquran.AudioCache.broadcast.CANCELLED".equals(action))
		{
			String currentUri = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");

			if (currentUri != null && currentUri.length() > 0 && currentUri.equals(episode.getCurrentUri()))
			{
				Podcast12533_Episode.displayStatus(episode, CacheState.CANCELLED);

				episode.updateDownloadMenuItems();
			}
		}
		else if ("com.stream.alquran.AudioCache.broadcast.ERROR".equals(action))
		{
			String currentUri = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");
			if (currentUri != null && currentUri.length() > 0 && currentUri.equals(episode.getCurrentUri()))
			{
				final String errorMessage = intent.getStringExtra("com.stream.alquran.extra.ERROR_MESSAGE");

				if (errorMessage != null && errorMessage.length() > 0)
				{
					// A non-empty service message is shown inside the error_message format;
					// without one, the generic ERROR label is used.
					episode.showStatusText(context.getString(R.string.error_message, errorMessage));
				}
				else
				{
					Podcast12533_Episode.displayStatus(episode, CacheState.ERROR);
				}

				episode.updateDownloadMenuItems();
			}
		}
		else if ("com.stream.alquran.AudioCache.broadcast.STATUS_CHANGE".equals(action))
		{
			final String currentFile = intent.getStringExtra("com.stream.alquran.extra.FILE");

			// STATUS_CHANGE identifies the track by its FILE extra, which is matched against the
			// current URI in the same way as FROM_URI.
			if (currentFile != null && currentFile.length() > 0 && currentFile.equals(episode.getCurrentUri()))
			{
				String statusString = intent.getStringExtra("com.stream.alquran.extra.STATUS");

				if (statusString != null)
				{
					// valueOf throws IllegalArgumentException for a name that is not a CacheState
					// constant; a missing status is simply skipped.
					CacheState status = CacheState.valueOf(statusString);
					Podcast12533_Episode.displayStatus(episode, status);
					episode.updateDownloadMenuItems();
				}
			}
		}
	}
}
