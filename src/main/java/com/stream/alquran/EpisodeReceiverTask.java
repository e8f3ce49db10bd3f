/*
 * Sets the episode's status text. It shows PLAYING or PAUSED from the playback service, and
 * otherwise the cache service's stored state for the current URI. It then always refreshes the
 * download items.
 */
package com.stream.alquran;

/**
 * Loads and updates the UI to reflect current streaming/download state.
 */
class EpisodeReceiverTask implements Runnable {

    final Podcast12528_Episode$AudioCacheServiceReceiver receiver;

    EpisodeReceiverTask(Podcast12528_Episode$AudioCacheServiceReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public void run() {
        if (receiver.episode.audioService != null) {
            if (receiver.episode.audioService.isPlaying()) {
                receiver.episode.setStatusText(CacheState.PLAYING);
            } else if (receiver.episode.audioService.isPaused()) {
                receiver.episode.setStatusText(CacheState.PAUSED);
            } else {
                // With no cache service and an idle playback service, the status text is left
                // unchanged.
                if (receiver.episode.cacheService != null) {
                    receiver.episode.setStatusText(receiver.episode.cacheService.loadItem(receiver.episode.getCurrentUri()));
                }
            }
        } else {
            if (receiver.episode.cacheService != null) {
                receiver.episode.setStatusText(receiver.episode.cacheService.loadItem(receiver.episode.getCurrentUri()));
            }
        }

        // This runs whatever status branch was taken, including when neither service is bound.
        receiver.episode.updateDownloadItems();
    }
}
