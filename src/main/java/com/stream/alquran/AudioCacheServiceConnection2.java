/*
 * Runs on the main thread when the cache service binds. It sets the episode's service fields and
 * flags before anything else, so the calls that follow see a bound service.
 */
package com.stream.alquran;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the Podcast12521 episode screen to the cache service: switches to this screen's cache
 * file, shows the track's cache status and, unless the service is on this track, its saved
 * position.
 */
final class AudioCacheServiceConnection2 implements ServiceConnection {
    final Podcast12521_Episode episode;

    AudioCacheServiceConnection2(Podcast12521_Episode episode) {
        this.episode = episode;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        // The binder is the app's own ServiceBinder, so the service object is taken from it
        // directly.
        episode.cacheService = (AudioCacheService)((ServiceBinder)service).getService();
        episode.cacheBound = true;
        episode.cacheBinding = false;
        if (episode.cacheService == null)
            return;
        // The switch comes first so that the status and position below are read from this screen's
        // cache file.
        episode.cacheService.switchCache("Podcast12521_cache.dat");
        if (episode.playlist != null) {
            String uri = episode.getCurrentUri();
            if (uri.length() > 0) {
                episode.refreshStatus(uri);
                AudioService audio = episode.audioService;
                // When the audio service already plays this playlist's same track, the player's
                // live position stands and the saved one is not restored.
                if (audio == null || !episode.playlist.isSamePlaylist(audio.getPlaylist())
                        || audio.getTrackIndex() != episode.trackIndex)
                    episode.restoreSavedPosition(uri);
            }
            episode.updateMenuItems();
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        episode.cacheBound = false;
        episode.cacheService = null;
    }
}
