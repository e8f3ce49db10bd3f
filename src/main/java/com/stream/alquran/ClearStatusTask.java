/*
 * Runnable owned by a Podcast12536_Episode cache receiver; it reaches the episode screen through
 * that receiver.
 */
package com.stream.alquran;

/**
 * Replaces a deleted/cancelled status 4.5 s later: the player's state when it plays or is paused,
 * else the cache state of the shown track; then refreshes the download menu items.
 */
final class ClearStatusTask implements Runnable {
    final Podcast12536_Episode$AudioCacheServiceReceiver receiver;

    ClearStatusTask(Podcast12536_Episode$AudioCacheServiceReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public final void run() {
        Podcast12536_Episode episode = receiver.episode;
        // Playing is tested before paused. A bound but idle service, or no service at all, falls
        // back to the cache entry for getCurrentUri. With neither service bound, the shown status
        // is left as it is.
        if (episode.audioService != null && episode.audioService.isPlaying())
            Podcast12536_Episode.displayStatus(episode, CacheState.PLAYING);
        else if (episode.audioService != null && episode.audioService.isPaused())
            Podcast12536_Episode.displayStatus(episode, CacheState.PAUSED);
        else if (episode.audioCache != null)
            Podcast12536_Episode.displayStatus(episode, episode.audioCache.loadItem(episode.getCurrentUri()));
        // Runs in every case, even when no status was displayed.
        episode.updateMenuItems();
    }
}
