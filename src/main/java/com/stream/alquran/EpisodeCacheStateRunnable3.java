/*
 * Runnable owned by a Podcast12535_Episode cache receiver. It shows PLAYING or PAUSED from a bound
 * audio service, otherwise the cache state of getCurrentUri.
 */
package com.stream.alquran;

final class EpisodeCacheStateRunnable3 implements Runnable
{
	/**
	 * Initialize the EpisodeCacheStateRunnable3 object.
	 */
	EpisodeCacheStateRunnable3(Podcast12535_Episode$AudioCacheServiceReceiver receiver)
	{
		this.receiver = receiver;
	}
	
	/**
	 * Refresh the screen after receiving the cache broadcast.
	 */
	public final void run()
	{
		// Both branches fall back to cacheService.loadItem. When neither service can supply a
		// state, nothing is shown, but refreshMenuItems still runs after the branches.
		if (receiver.episode.audioService != null)
		{
			if (receiver.episode.audioService.isPlaying())
			{
				receiver.episode.showCacheState(CacheState.PLAYING);
			}
			else if (receiver.episode.audioService.isPaused())
			{
				receiver.episode.showCacheState(CacheState.PAUSED);
			}
			else if (receiver.episode.cacheService != null)
			{
				receiver.episode.showCacheState(receiver.episode.cacheService.loadItem(receiver.episode.getCurrentUri()));
			}
		}
		else if (receiver.episode.cacheService != null)
		{
			receiver.episode.showCacheState(receiver.episode.cacheService.loadItem(receiver.episode.getCurrentUri()));
		}
		
		receiver.episode.refreshMenuItems();
	}
	
	private final Podcast12535_Episode$AudioCacheServiceReceiver receiver;
}
