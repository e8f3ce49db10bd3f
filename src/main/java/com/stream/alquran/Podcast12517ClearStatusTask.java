/*
 * Reads the episode from the receiver that posted the task and picks one status for updateStatus,
 * in priority order.
 */
package com.stream.alquran;

/**
 * Runs 4.5 s after a "deleted" status on the Podcast12517 episode screen: shows the playing or
 * paused state, else the cache state of the current file, then refreshes the download items.
 */
final class Podcast12517ClearStatusTask implements Runnable {
	final Podcast12517_Episode$AudioCacheServiceReceiver receiver;

	Podcast12517ClearStatusTask( Podcast12517_Episode$AudioCacheServiceReceiver receiver ) {
		this.receiver = receiver;
	}

	public final void run() {
		Podcast12517_Episode episode = receiver.episode;
		// Example: a paused service gives PAUSED. With no audio service, the cache entry for the
		// current file is used. With neither service, only the menu items are refreshed.
		if ( episode.audioService != null && episode.audioService.isPlaying() )
			Podcast12517_Episode.updateStatus( episode, CacheState.PLAYING );
		else if ( episode.audioService != null && episode.audioService.isPaused() )
			Podcast12517_Episode.updateStatus( episode, CacheState.PAUSED );
		else if ( episode.cacheService != null )
			Podcast12517_Episode.updateStatus( episode, episode.cacheService.loadItem( episode.getCurrentFileUri() ) );
		episode.refreshMenuItems();
	}
}
