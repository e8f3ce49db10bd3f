/*
 * Routes broadcasts from the audio cache service to the episode screen, updating its status text,
 * download progress bar and menu items. Every branch except LOADED first compares the broadcast's
 * FROM_URI (or FILE) extra with episode.getCurrentUri(), so events for other episodes are ignored.
 * On DOWNLOADED or ALREADY_IN_CACHE it records the new cache state for the URI and, when the
 * AUTOPLAY extra is set, starts local playback through episode.startAndBind. It reads and writes
 * the activity's package-private fields directly (downloadProgress, audioCache, audioService,
 * playlist, handler), which are null whenever the matching service is not bound, so each use is
 * guarded.
 */
package com.stream.alquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

/** Handles AudioCacheService broadcasts for the episode screen. */
public class Podcast12526_Episode$AudioCacheServiceReceiver extends BroadcastReceiver {
	
	/**
	 * Owning activity; every piece of state this receiver reads or changes lives on it.
	 */
	final Podcast12526_Episode episode;

	public Podcast12526_Episode$AudioCacheServiceReceiver(Podcast12526_Episode activity) {
		super();

	    this.episode = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		
		// LOADED is matched by file name, not URI: only the cache file this screen saves in onStop
		// refreshes the menu, because loading it can change which items count as cached.
		if ("com.stream.alquran.AudioCache.broadcast.LOADED".equals(action))
		{
			String filename = intent.getStringExtra("com.stream.alquran.extra.FILENAME"); 
			
			if ((filename != null) && (filename.equals("Podcast12526_cache.dat")))
			{
				episode.updateMenuItems();
			}
		}
		else if ("com.stream.alquran.AudioCache.broadcast.DOWNLOADING".equals(action))
		{
			String fromUrl = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");
			
			// The length check matters because getCurrentUri returns "" when no track is shown, so
			// an empty extra would otherwise match it.
			if ((fromUrl == null) || (fromUrl.length() <= 0) || !(fromUrl.equals((episode.getCurrentUri()))))
				return;
			
			episode.updateMenuItems();
		}
		else if ("com.stream.alquran.AudioCache.broadcast.DOWNLOADED".equals(action) ||
			"com.stream.alquran.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
		{
			String fromUrl = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");
			
			if ((fromUrl == null) || (fromUrl.length() <= 0) || !(fromUrl.equals(episode.getCurrentUri())))
				return;

			// Hide the download progress bar
			episode.downloadProgress = (episode.downloadProgress == null) ? (ProgressBar)episode.findViewById(R.id.download_progress) : episode.downloadProgress;
			
			// The bar is looked up once and kept on the activity; a layout without it leaves the
			// field null and hiding is skipped.
			if (episode.downloadProgress != null)
				episode.downloadProgress.setVisibility(View.GONE);
			
			episode.updateMenuItems();
			
			// Play the episode if the download was started for playback.
			if (intent.getBooleanExtra("com.stream.alquran.extra.AUTOPLAY", false))
			{
				// Same PLAY intent shape startPlayback builds for a cached file (track index plus
				// player type 2), but with no SEEK_TO extra; the service's position is saved into
				// the cache below instead.
				Intent fullLocalPlayIntent = new Intent("com.stream.alquran.audio.action.PLAY", null, episode.getApplicationContext(), AudioService.class);
		
				episode.setStatus(CacheState.PLAYING);
				
				if ((episode.audioCache != null) && (episode.playlist != null))
				{
					// -1 stands for "no service bound" and selects setItem (state only) over
					// putItem (state plus position). For example, a service at 42000 ms stores
					// 42000 with PLAYING, while an unbound service leaves only the PLAYING state.
					int savedProgress = (episode.audioService != null) ? episode.audioService.getPosition() : -1;
					
					if (savedProgress != -1)
						episode.audioCache.putItem(fromUrl, savedProgress, CacheState.PLAYING);
					else
						episode.audioCache.setItem(fromUrl, CacheState.PLAYING);
				}

				fullLocalPlayIntent.putExtra("com.stream.alquran.extra.TRACK_INDEX", episode.trackIndex);
				fullLocalPlayIntent.putExtra("com.stream.alquran.extra.PLAYER_TYPE", 2);
				episode.startAndBind(fullLocalPlayIntent);
			}
			else
			{
				// Plain download without autoplay: the status becomes DOWNLOADED and the same
				// position or state recording as the autoplay branch follows.
				episode.setStatus(CacheState.DOWNLOADED);
				
				if ((episode.audioCache != null) && (episode.playlist != null))
				{
					int savedProgress = (episode.audioService != null) ? episode.audioService.getPosition() : -1;
					
					if (savedProgress != -1)
						episode.audioCache.putItem(fromUrl, savedProgress, CacheState.DOWNLOADED);
					else
						episode.audioCache.setItem(fromUrl, CacheState.DOWNLOADED);
				}
			}
		}
		else if ("com.stream.alquran.AudioCache.broadcast.DELETED".equals(action))
		{
			// See if this notification is for the current file.
			String fromUri = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");

			if ((fromUri == null) || (fromUri.length() <= 0) || !(fromUri.equals(episode.getCurrentUri())))
				return;
			
			// The "deleted" text replaces whatever status was shown for this URI.
			episode.setStatusText(context.getString(R.string.status_deleted));
			
			// The text stays for 4500 ms; then EpisodeCacheStateUpdater runs on the activity's
			// handler.
			if (episode.handler != null)
				episode.handler.postDelayed(new EpisodeCacheStateUpdater(this), 4500);

			Toast.makeText(episode, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
		}
		else if ("com.stream.alquran.AudioCache.broadcast.CANCELLED".equals(action))
		{
			String fromUrl = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");
			
			// Unlike the branches above, a foreign URI does not return early; it just fails the
			// equals test below, with the same effect.
			if ((fromUrl == null) || (fromUrl.length() <= 0))
				return;

			if (fromUrl.equals(episode.getCurrentUri()))
			{
				episode.setStatus(CacheState.CANCELLED);
				episode.updateMenuItems();
			}
		}
		else if ("com.stream.alquran.AudioCache.broadcast.ERROR".equals(action))
		{
			String fromUrl = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");
			
			if ((fromUrl == null) || (fromUrl.length() <= 0))
				return;

			if (fromUrl.equals(episode.getCurrentUri()))
			{
				String errorMessage = intent.getStringExtra("com.stream.alquran.extra.ERROR_MESSAGE");
				
				// A non-empty message is formatted into the status text; a missing or empty one
				// falls back to the generic ERROR label.
				if ((errorMessage != null) && (errorMessage.length() > 0))
					episode.setStatusText(context.getString(R.string.error_message, errorMessage));
				else
					episode.setStatus(CacheState.ERROR);
				
				episode.updateMenuItems();
			}
		}
		else if ("com.stream.alquran.AudioCache.broadcast.STATUS_CHANGE".equals(action))
		{
			// STATUS_CHANGE carries the URI in the FILE extra rather than FROM_URI.
			String fileName = intent.getStringExtra("com.stream.alquran.extra.FILE");
			
			if ((fileName != null) && (fileName.length() > 0) && (fileName.equals(episode.getCurrentUri())))
			{
				String cacheState = intent.getStringExtra("com.stream.alquran.extra.STATUS");
				
				if (cacheState != null)
				{
					// The STATUS extra holds a CacheState constant name; the parsed state drives
					// both the status text and the menu items.
					CacheState newState = CacheState.valueOf(cacheState);
					episode.setStatus(newState);
					episode.updateMenuItems();
				}
			}
		}
	}
}
