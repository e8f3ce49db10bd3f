/*
 * Runnable that sets the episode screen's status text from the audio service while it is playing
 * or paused, and otherwise from the cache record of the current URI, then refreshes the menu
 * items.
 */
package com.stream.alquran;

    /**
     * Updates the episode status text from the playback or cache state.
     */
    final class CacheStateUpdateTask implements Runnable {

        final Podcast12529_Episode$AudioCacheServiceReceiver receiver;
        
        CacheStateUpdateTask(final Podcast12529_Episode$AudioCacheServiceReceiver receiver) {
            this.receiver = receiver;
        }
        
        @Override
        public final void run() {
            
            // Playing wins over paused; the cached state for the current URI decides the text only
            // when the service is neither.
            if (receiver.episode.audioService != null) {
                
                if (receiver.episode.audioService.isPlaying()) {
                    receiver.episode.setStatusText(CacheState.PLAYING);
                }
                
                else if (receiver.episode.audioService.isPaused()) {
                    receiver.episode.setStatusText(CacheState.PAUSED);
                }
                
                else if (receiver.episode.audioCache != null) {
                    receiver.episode.setStatusText(receiver.episode.audioCache.loadItem(receiver.episode.getCurrentUri()));
                }
            }
            
            else if (receiver.episode.audioCache != null) {
                // With no audio service bound, the cache record alone decides; with neither
                // service the text is unchanged, but the menu is still updated.
                receiver.episode.setStatusText(receiver.episode.audioCache.loadItem(receiver.episode.getCurrentUri()));
            }
            
            receiver.episode.updateMenuItems();
        }
    }
