/*
 * Sets the episode's displayed status when run, then refreshes its menu. A player that is playing
 * or paused decides the status; otherwise the cache entry for the current URI decides it.
 */
package com.stream.alquran;

final class AudioCacheReceiverTask implements Runnable {

	final Podcast12523_Episode.AudioCacheServiceReceiver receiver;


	AudioCacheReceiverTask( final Podcast12523_Episode.AudioCacheServiceReceiver receiver ) {
		super();

		this.receiver = receiver;
	}


	@Override
	public final void run() {
		if ( receiver.episode.audioService != null ) {
			if ( receiver.episode.audioService.isPlaying() ) {
				receiver.episode.setStatus( CacheState.PLAYING );
			} else if ( receiver.episode.audioService.isPaused() ) {
				receiver.episode.setStatus( CacheState.PAUSED );
			} else if ( receiver.episode.audioCache != null ) {
				final CacheState state = receiver.episode.audioCache.loadItem( receiver.episode.getCurrentUri() );

				receiver.episode.setStatus( state );
			}
		} else if ( receiver.episode.audioCache != null ) {
			// With no player bound, only the cache decides the status. If no cache is bound
			// either, the status stays as it was.
			final CacheState state = receiver.episode.audioCache.loadItem( receiver.episode.getCurrentUri() );

			receiver.episode.setStatus( state );
		}

		// Refresh the menu indicators
		receiver.episode.updateMenuVisibility();
	}
}
