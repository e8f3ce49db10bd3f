/*
 * Tracks the binding from AudioService to AudioCacheService. On connect it unwraps the service
 * from the ServiceBinder and marks it bound; on disconnect it clears both fields.
 */
package com.stream.alquran;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioCacheServiceConnection implements ServiceConnection {
    final AudioService service;

    AudioCacheServiceConnection(AudioService paramAudioService) {
        service = paramAudioService;
    }

    @Override
    public final void onServiceConnected(ComponentName paramComponentName, IBinder paramIBinder) {
        // The binder must be a ServiceBinder; any other binder type throws ClassCastException
        // here.
        service.cacheService = (AudioCacheService) ((ServiceBinder) paramIBinder).getService();
        service.cacheServiceBound = true;
    }

    @Override
    public final void onServiceDisconnected(ComponentName paramComponentName) {
        service.cacheServiceBound = false;
        service.cacheService = null;
    }
}
