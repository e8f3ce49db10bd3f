/*
 * Forwards each cache item change to the owning AudioCacheService: it broadcasts the status
 * change, then notifies the service's listener when one is set.
 */
package com.stream.alquran;

final class AudioCacheServiceListener implements CacheListener {
    final AudioCacheService service;

    AudioCacheServiceListener(AudioCacheService paramAudioCacheService) {
        service = paramAudioCacheService;
    }

    @Override
    public final void onItemChanged(String paramString, CacheState paramCacheState) {
        service.sendStatusChange(paramString, paramCacheState);
        if (service.listener != null)
            service.listener.onItemChanged(paramString, paramCacheState);
    }
}
