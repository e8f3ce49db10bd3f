/*
 * Relays cache item changes seen by the loader receiver to its owning service. It calls
 * sendStatusChange first, then the service's listener, which is skipped while null.
 */
package com.stream.alquran;

final class AudioCacheLoaderListener implements CacheListener {
    final AudioCacheService$AudioCacheLoaderReceiver receiver;

    AudioCacheLoaderListener(AudioCacheService$AudioCacheLoaderReceiver paramAudioCacheLoaderReceiver) {
        receiver = paramAudioCacheLoaderReceiver;
    }

    @Override
    public final void onItemChanged(String paramString, CacheState paramCacheState) {
        receiver.service.sendStatusChange(paramString, paramCacheState);
        if (receiver.service.listener != null)
            receiver.service.listener.onItemChanged(paramString, paramCacheState);
    }
}
