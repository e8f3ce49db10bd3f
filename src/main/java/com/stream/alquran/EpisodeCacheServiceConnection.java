/*
 * Binds the episode screen to the audio cache service. On connect it selects the cache file,
 * refreshes the status of the current track and the download menu items, and reloads progress
 * unless the audio service is already on that track. On disconnect it drops the service reference.
 */
package com.stream.alquran;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

// Anonymous callback implementation
final class EpisodeCacheServiceConnection implements ServiceConnection
{
	final Podcast12515_Episode episode;
	
	EpisodeCacheServiceConnection(Podcast12515_Episode episode)
	{
		this.episode = episode;
	}
	
	@Override
	public final void onServiceConnected(ComponentName name, IBinder binder)
	{
		this.episode.cacheService = ((AudioCacheService)((ServiceBinder)binder).getService());
		this.episode.cacheBound = true;
		
		if (this.episode.cacheService != null)
		{
			this.episode.cacheService.switchCache("Podcast12515_cache.dat");
			
			if (this.episode.playlist != null)
			{
				AudioItem item = this.episode.playlist.getItem(this.episode.currentTrack);
				if (item != null)
				{
					this.episode.updateStatus(item.getUri());
					
					if (this.episode.audioService != null)
					{
						// When the audio service holds the same playlist at the same track index,
						// updateProgress is skipped; otherwise progress is refreshed from the
						// item's URI.
						boolean serviceCurrent = (this.episode.playlist.isSamePlaylist(this.episode.audioService.getPlaylist())) && (this.episode.audioService.getTrackIndex() == this.episode.currentTrack);
						if (!serviceCurrent)
							this.episode.updateProgress(item.getUri());
					}
					else
						this.episode.updateProgress(item.getUri());
				}
				
				// Runs whenever a playlist exists, even if the current track index yields no item.
				this.episode.updateDownloadMenuItems();
			}
		}
	}
	
	@Override
	public final void onServiceDisconnected(ComponentName name)
	{
		this.episode.cacheBound = false;
		this.episode.cacheService = null;
	}
}
