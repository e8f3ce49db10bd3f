/*
 * Connects a Podcast12535_Episode screen to the audio cache service. On connect, it stores the
 * service and switches to the shared cache file. It then refreshes the cache state of the
 * episode's track and calls updateCachedProgress, unless the audio service already sits on this
 * playlist and index. Finally it refreshes the menu items. Disconnect only clears the binding
 * fields.
 */
package com.stream.alquran;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class EpisodeCacheServiceConnection6 implements ServiceConnection 
{
	EpisodeCacheServiceConnection6(Podcast12535_Episode episode)
	{
		this.episode = episode;
	}

	public final void onServiceConnected(ComponentName className, IBinder service)
	{
		ServiceBinder binder = (ServiceBinder) service;
		episode.cacheService = (AudioCacheService) binder.getService();
		episode.cacheBound = true;

		if (episode.cacheService != null)
		{
			// Uses the same cache file as the list screen, so both screens see the same entries.
			episode.cacheService.switchCache("Podcast12535_cache.dat");
			
			if (episode.playlist != null)
			{
				AudioItem item = episode.playlist.getItem(episode.currentTrack);
				
				// An index outside the playlist yields no item, and nothing is loaded or played.
				if (item != null)
				{
					episode.refreshCacheState(item.getUri());
					
					if (episode.audioService != null)
					{
						boolean isCurrentPlaylistAndAudioItem = episode.playlist.isSamePlaylist(episode.audioService.getPlaylist())
								&& (episode.audioService.getTrackIndex() == episode.currentTrack);
						
						// playCachedItem is skipped when the service already holds this playlist
						// at this index; with no audio service it always runs.
						if (! isCurrentPlaylistAndAudioItem)
						{
							episode.updateCachedProgress(item.getUri());
						}
					}
					else
					{
						episode.updateCachedProgress(item.getUri());
					}
				}
				
				// Runs whenever a playlist exists, even when the track index yielded no item.
				episode.refreshMenuItems();
			}
		}
	}

	public final void onServiceDisconnected(ComponentName arg0)
	{
		episode.cacheBound = false;
		episode.cacheService = null;
	}
	
	private final Podcast12535_Episode episode;
}
