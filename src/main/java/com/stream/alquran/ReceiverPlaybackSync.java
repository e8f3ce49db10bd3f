/*
 * Refreshes the Podcast12514 episode's shown state and download controls. A playing or paused
 * audio service decides the state first; otherwise the state loaded from the audio cache for the
 * current URI is shown.
 */
package com.stream.alquran;

// Runnable for synchronizing playback from receiver.
final class ReceiverPlaybackSync implements Runnable
{
	final Podcast12514_Episode$AudioCacheServiceReceiver receiver;
	
	ReceiverPlaybackSync(Podcast12514_Episode$AudioCacheServiceReceiver receiver)
	{
		this.receiver = receiver;
	}

	@Override
	public final void run()
	{
		// With neither service bound, the shown state is left as it is, but the download controls
		// are still updated.
		if (this.receiver.activity.audioService != null)
		{
			if (this.receiver.activity.audioService.isPlaying())
				this.receiver.activity.showState(CacheState.PLAYING);
			else if (this.receiver.activity.audioService.isPaused())
				this.receiver.activity.showState(CacheState.PAUSED);
			else if (this.receiver.activity.audioCache != null)
				this.receiver.activity.showState(this.receiver.activity.audioCache.loadItem(this.receiver.activity.getCurrentUri()));
		}
		else if (this.receiver.activity.audioCache != null)
			this.receiver.activity.showState(this.receiver.activity.audioCache.loadItem(this.receiver.activity.getCurrentUri()));
		
		this.receiver.activity.updateDownloadControls();
	}
}
