/*
 * Refreshes the episode's cache status display from the player when one is bound, or otherwise
 * from the cache entry of the current file, then updates the download items.
 */
package com.stream.alquran;

final class EpisodeStateUpdater2 implements Runnable {
    final Podcast12525_Episode.AudioCacheServiceReceiver receiver;

    EpisodeStateUpdater2(Podcast12525_Episode.AudioCacheServiceReceiver receiver) {
        this.receiver = receiver;
    }

    public final void run() {
        if (receiver.episode.audioService != null) {
            if (receiver.episode.audioService.isPlaying()) {
                receiver.episode.showCacheStatus(CacheState.PLAYING);
            } else if (receiver.episode.audioService.isPaused()) {
                receiver.episode.showCacheStatus(CacheState.PAUSED);
            } else if (receiver.episode.audioCache != null) {
                receiver.episode.showCacheStatus(receiver.episode.audioCache.loadItem(receiver.episode.getCurrentFileUri()));
            }
        } else if (receiver.episode.audioCache != null) {
            receiver.episode.showCacheStatus(receiver.episode.audioCache.loadItem(receiver.episode.getCurrentFileUri()));
        }
        receiver.episode.updateDownloadItems();
    }
}
