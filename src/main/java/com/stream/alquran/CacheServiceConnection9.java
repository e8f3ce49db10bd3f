/*
 * Binds Podcast12531 to the audio cache service: on connect it stores the service, switches it to
 * this screen's cache file, hands it to the list adapter as the status source and starts the cache
 * load task. On disconnect it clears the bound flag, the reference and the adapter's status
 * source.
 */
package com.stream.alquran;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection9 implements ServiceConnection {
   final Podcast12531 podcast;

   CacheServiceConnection9(Podcast12531 podcast){
      this.podcast = podcast;
   }

   public final void onServiceConnected(ComponentName className, IBinder service) {
      podcast.audioCache = (AudioCacheService)((ServiceBinder)service).getService();
      podcast.audioCacheBound = true;
      podcast.audioCache.switchCache("Podcast12531_cache.dat");
      // If the playback service already holds this playlist, play-on-load is switched on for it.
      if ((podcast.audioService != null) && (podcast.playlist != null) && (podcast.playlist.isSamePlaylist(podcast.audioService.getPlaylist())))
         podcast.audioService.setPlayOnLoad(true);
      PlaylistAdapter adapter = (PlaylistAdapter)podcast.getListAdapter();
      if (adapter != null)
         adapter.setStatusSource(podcast.audioCache);
      podcast.startCacheLoadTask();
   }

   public final void onServiceDisconnected(ComponentName className) {
      podcast.audioCacheBound = false;
      podcast.audioCache = null;
      PlaylistAdapter adapter = (PlaylistAdapter)podcast.getListAdapter();
      if (adapter != null)
         adapter.setStatusSource(null);
   }
}
