/*
 * Runnable posted for the episode screen's cache-service receiver: it pushes a new state to
 * setStatus for the receiver's episode and then rebuilds the menu items.
 */
package com.stream.alquran;

/**
 * Pushes a cache state to setStatus. A playing or paused service wins, otherwise the stored
 * state for the current URI is used.
 */
final class EpisodeCacheStateUpdater implements Runnable
{
    final Podcast12526_Episode$AudioCacheServiceReceiver receiver;

    EpisodeCacheStateUpdater( Podcast12526_Episode$AudioCacheServiceReceiver inReceiver )
    {
        this.receiver = inReceiver;
    }

    @Override
    public final void run()
    {
        if ( this.receiver.episode.audioService != null )
        {
            if ( this.receiver.episode.audioService.isPlaying() )
            {
                this.receiver.episode.setStatus( CacheState.PLAYING );
            }
            else if ( this.receiver.episode.audioService.isPaused() )
            {
                this.receiver.episode.setStatus( CacheState.PAUSED );
            }
            else if ( this.receiver.episode.audioCache != null )
            {
                this.receiver.episode.setStatus( 
                        this.receiver.episode.audioCache.loadItem( this.receiver.episode.getCurrentUri() ) );
            }
        }
        else if ( this.receiver.episode.audioCache != null )
        {
            this.receiver.episode.setStatus( 
                    this.receiver.episode.audioCache.loadItem( this.receiver.episode.getCurrentUri() ) );
        }

        // Runs on every path, including when neither service is bound.
        this.receiver.episode.updateMenuItems();
    }
}
