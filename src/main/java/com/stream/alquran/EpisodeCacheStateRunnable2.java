/*
 * Sets the episode screen's status for the current track from the playback service when it is
 * playing or paused, otherwise from the cache entry for the current URI, then refreshes the
 * download menu.
 */
package com.stream.alquran;

/**
 * Updates current item's cache status.
 */
final class EpisodeCacheStateRunnable2 implements Runnable {

    /**
     * Instance of the parent receiver object.
     */
    final Podcast12522_Episode$AudioCacheServiceReceiver receiver;

    /**
     * Passes parent receiver object.
     */
    EpisodeCacheStateRunnable2(Podcast12522_Episode$AudioCacheServiceReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public final void run() {
        // Playing is checked before paused, so playing wins; the cache entry is used only when
        // neither holds.
        if (receiver.episode.audioService != null) {
            // Check playback state.
            if (receiver.episode.audioService.isPlaying()) {
                receiver.episode.setStatus(CacheState.PLAYING);
            } else if (receiver.episode.audioService.isPaused()) {
                // Playback is paused.
                receiver.episode.setStatus(CacheState.PAUSED);
            } else if (receiver.episode.audioCache != null) {
                receiver.episode.setStatus(receiver.episode.audioCache.loadItem(receiver.episode.getCurrentUri()));
            }
        } else if (receiver.episode.audioCache != null) {
            receiver.episode.setStatus(receiver.episode.audioCache.loadItem(receiver.episode.getCurrentUri()));
        }

        // Runs even when no status was set, e.g. with both services null.
        receiver.episode.updateDownloadMenu();
    }

}
