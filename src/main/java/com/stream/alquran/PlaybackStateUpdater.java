/*
 * Sets the Podcast12513_Episode status from the playback service when it is playing or paused,
 * otherwise from the cache record for the current file URL, then refreshes the action items.
 */
package com.stream.alquran;

final class PlaybackStateUpdater implements Runnable {

    PlaybackStateUpdater(Podcast12513_Episode.AudioCacheServiceReceiver audiocacheservicereceiver) {
        receiver = audiocacheservicereceiver;
    }

    public final void run() {
        // Playing and paused take priority over the cache record; with neither service bound, no
        // status is set.
        if (receiver.episode.audioService != null) {
            if (receiver.episode.audioService.isPlaying())
                receiver.episode.updateStatus(CacheState.PLAYING);
            else
            if (receiver.episode.audioService.isPaused())
                receiver.episode.updateStatus(CacheState.PAUSED);
            else
            if (receiver.episode.audioCache != null)
                receiver.episode.updateStatus(receiver.episode.audioCache.loadItem(receiver.episode.getCurrentFileUrl()));
        } else
        if (receiver.episode.audioCache != null)
            receiver.episode.updateStatus(receiver.episode.audioCache.loadItem(receiver.episode.getCurrentFileUrl()));
        // Runs in every case, even when no status was set.
        receiver.episode.refreshActionItems();
    }

    final Podcast12513_Episode.AudioCacheServiceReceiver receiver;
}
