package com.stream.alquran;

final class EpisodeCacheStateRunnable3 implements Runnable
{
	/**
	 * Initialize the EpisodeCacheStateRunnable3 object.
	 */
	EpisodeCacheStateRunnable3(Podcast12535_Episode.AudioCacheServiceReceiver receiver)
	{
		this.receiver = receiver;
	}
	
	/**
	 * Refresh the screen after receiving the cache broadcast.
	 */
	public final void run()
	{
		if (receiver.episode.audioService != null)
		{
			if (receiver.episode.audioService.isPlaying())
			{
				Podcast12535_Episode.setCacheState(receiver.episode, CacheState.PLAYING);
			}
			else if (receiver.episode.audioService.isPaused())
			{
				Podcast12535_Episode.setCacheState(receiver.episode, CacheState.PAUSED);
			}
			else if (receiver.episode.cacheService != null)
			{
				Podcast12535_Episode.setCacheState(receiver.episode, receiver.episode.cacheService.loadItem(receiver.episode.currentKey()));
			}
		}
		else if (receiver.episode.cacheService != null)
		{
			Podcast12535_Episode.setCacheState(receiver.episode, receiver.episode.cacheService.loadItem(receiver.episode.currentKey()));
		}
		
		receiver.episode.refreshDisplay();
	}
	
	private final Podcast12535_Episode.AudioCacheServiceReceiver receiver;
}
