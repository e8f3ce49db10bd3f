/*
 * Refreshes the episode's status text and download menu items. A playing or paused audio service
 * decides the status first; otherwise the state stored in the cache service for the current URI is
 * shown.
 */
package com.stream.alquran;

// Runnable for synchronizing playback from receiver.
final class EpisodeReceiverSyncRunnable implements Runnable
{
	final Podcast12515_Episode$AudioCacheServiceReceiver receiver;
	
	EpisodeReceiverSyncRunnable(Podcast12515_Episode$AudioCacheServiceReceiver receiver)
	{
		this.receiver = receiver;
	}
	
	@Override
	public final void run()
	{
		// With neither service bound, the status text is left as it is, but the download menu
		// items are still updated.
		if (this.receiver.episode.audioService != null)
		{
			if (this.receiver.episode.audioService.isPlaying())
				this.receiver.episode.updateStatusText(CacheState.PLAYING);
			else if (this.receiver.episode.audioService.isPaused())
				this.receiver.episode.updateStatusText(CacheState.PAUSED);
			else if (this.receiver.episode.cacheService != null)
				this.receiver.episode.updateStatusText(this.receiver.episode.cacheService.loadItem(this.receiver.episode.getCurrentUri()));
		}
		else if (this.receiver.episode.cacheService != null)
			this.receiver.episode.updateStatusText(this.receiver.episode.cacheService.loadItem(this.receiver.episode.getCurrentUri()));
		
		this.receiver.episode.updateDownloadMenuItems();
	}
}
