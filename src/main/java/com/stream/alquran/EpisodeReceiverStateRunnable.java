/*
 * Refreshes the episode's status display and download menu items, reaching the episode through the
 * receiver's field. Live playback state wins: PLAYING or PAUSED comes from the audio service, and
 * otherwise the cache's state for the current uri is used. With neither service, only the menu
 * items are updated.
 */
package com.stream.alquran;

final class EpisodeReceiverStateRunnable implements Runnable {

    final Podcast12534_Episode$AudioCacheServiceReceiver receiver;

    EpisodeReceiverStateRunnable(Podcast12534_Episode$AudioCacheServiceReceiver receiver) {
        this.receiver = receiver;
    }

    public final void run() {

        if (this.receiver.episode.audioService != null) {

            if (this.receiver.episode.audioService.isPlaying())
                this.receiver.episode.showStatus(CacheState.PLAYING);
            else if (this.receiver.episode.audioService.isPaused())
                this.receiver.episode.showStatus(CacheState.PAUSED);

            else if (this.receiver.episode.audioCacheService != null)
                this.receiver.episode.showStatus(this.receiver.episode.audioCacheService.loadItem(this.receiver.episode.getCurrentUri()));

        } else
            if (this.receiver.episode.audioCacheService != null)
                this.receiver.episode.showStatus(this.receiver.episode.audioCacheService.loadItem(this.receiver.episode.getCurrentUri()));

        this.receiver.episode.updateDownloadMenuItems();
    }
}
