/*
 * Runnable owned by a Podcast12521_Episode cache receiver. It reads audioService once into a
 * local, so both state checks see the same instance.
 */
package com.stream.alquran;

/**
 * Replaces a passing message on the Podcast12521 episode's status line: the live playing or
 * paused state first, else the cache state of the shown track; then refreshes the menu items.
 */
final class DelayedStatusReset implements Runnable {
    final Podcast12521_Episode$AudioCacheServiceReceiver receiver;

    DelayedStatusReset(Podcast12521_Episode$AudioCacheServiceReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public final void run() {
        Podcast12521_Episode episode = receiver.episode;
        AudioService service = episode.audioService;
        // A bound but idle service, or none at all, falls back to the cache entry for
        // getCurrentUri. If cacheService is also null, the status line is untouched, but
        // updateMenuItems still runs.
        if (service != null && service.isPlaying())
            Podcast12521_Episode.displayStatus(episode, CacheState.PLAYING);
        else if (service != null && service.isPaused())
            Podcast12521_Episode.displayStatus(episode, CacheState.PAUSED);
        else if (episode.cacheService != null)
            Podcast12521_Episode.displayStatus(episode, episode.cacheService.loadItem(episode.getCurrentUri()));
        episode.updateMenuItems();
    }
}
