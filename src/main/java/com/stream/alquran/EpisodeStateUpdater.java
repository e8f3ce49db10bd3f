/*
 * Sets the episode screen's status text from the audio service when it is playing or paused, or
 * else from the cache's stored entry for the current URI, and then updates the menu items. It
 * reaches the screen through the receiver's episode field.
 */
package com.stream.alquran;

final class EpisodeStateUpdater implements Runnable
{
	final Podcast12516_Episode$AudioCacheServiceReceiver receiver;

	EpisodeStateUpdater(Podcast12516_Episode$AudioCacheServiceReceiver receiver)
	{
		this.receiver = receiver;
	}

	@Override
	public final void run()
	{
		if (receiver.episode.audioService != null)
		{
			if (receiver.episode.audioService.isPlaying())
			{
				receiver.episode.updateStatusText(CacheState.PLAYING);
			}
			else if (receiver.episode.audioService.isPaused())
			{
				receiver.episode.updateStatusText(CacheState.PAUSED);
			}
			else if (receiver.episode.audioCache != null)
			{
				receiver.episode.updateStatusText(receiver.episode.audioCache.loadItem(receiver.episode.getCurrentUri()));
			}
		}
		else if (receiver.episode.audioCache != null)
		{
			receiver.episode.updateStatusText(receiver.episode.audioCache.loadItem(receiver.episode.getCurrentUri()));
		}

		receiver.episode.updateMenuItems();
	}
}
