/*
 * Refreshes the Podcast12524 episode's status display: playing or paused from the bound player,
 * otherwise the cache entry of the current URI. Menu items are updated afterwards in every case.
 */
package com.stream.alquran;

final class StateUpdater implements Runnable {
    final Podcast12524_Episode$AudioCacheServiceReceiver receiver;

    StateUpdater(Podcast12524_Episode$AudioCacheServiceReceiver receiver) {
        this.receiver = receiver;
    }

    public final void run() {
        if (receiver.episode.audioService != null) {
            if (receiver.episode.audioService.isPlaying()) {
                receiver.episode.showStatus(CacheState.PLAYING);
            } else if (receiver.episode.audioService.isPaused()) {
                receiver.episode.showStatus(CacheState.PAUSED);
            } else if (receiver.episode.audioCache != null) {
                receiver.episode.showStatus(receiver.episode.audioCache.loadItem(receiver.episode.getCurrentUri()));
            }
        } else if (receiver.episode.audioCache != null) {
            receiver.episode.showStatus(receiver.episode.audioCache.loadItem(receiver.episode.getCurrentUri()));
        }
        receiver.episode.updateMenuItems();
    }
}
