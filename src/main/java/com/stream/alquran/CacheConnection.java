/*
 * Connects a Podcast12527 screen to the audio cache service. All the state it writes lives on the
 * podcast object, where the screen's other callbacks read it. On connect, the service is stored,
 * pointed at this screen's cache file, handed to the list adapter as its status source, and a
 * status refresh task is started. On disconnect, the same fields and the adapter link are reset.
 */
package com.stream.alquran;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheConnection implements ServiceConnection {
   final Podcast12527 podcast;

   CacheConnection(Podcast12527 client) {
      this.podcast = client;
   }

   /**
    * Runs when the cache service binds. audioCache and cacheBound are set first because every
    * later step reads them.
    */
   public final void onServiceConnected(ComponentName name, IBinder service) {
      this.podcast.audioCacheService = (AudioCacheService)((ServiceBinder)service).getService();
      this.podcast.cacheBound = true;
      // switchCache runs before the adapter and the refresh task receive the service, so both
      // start from this screen's cache file.
      this.podcast.audioCacheService.switchCache("Podcast12527_cache.dat");
      // Cache status goes to the audio service only when this screen's playlist is the one the
      // service is playing.
      if(this.podcast.audioService != null && this.podcast.playlist != null && this.podcast.playlist.isSamePlaylist(this.podcast.audioService.getPlaylist())) {
         this.podcast.audioService.setPlayOnLoad(true);
      }

      PlaylistAdapter adapter = (PlaylistAdapter)this.podcast.getListAdapter();
      if(adapter != null) {
         adapter.setStatusSource(this.podcast.audioCacheService);
      }

      // A new task is built on every connect because an AsyncTask instance can be executed only
      // once.
      this.podcast.cacheLoadTask = new StatusRefreshTask(this.podcast);
      this.podcast.cacheLoadTask.execute();
   }

   /**
    * The adapter's status source is cleared so the list stops reading from the lost cache service.
    */
   public final void onServiceDisconnected(ComponentName name) {
      this.podcast.cacheBound = false;
      this.podcast.audioCacheService = null;
      PlaylistAdapter adapter = (PlaylistAdapter)this.podcast.getListAdapter();
      if(adapter != null) {
         adapter.setStatusSource(null);
      }

   }
}
