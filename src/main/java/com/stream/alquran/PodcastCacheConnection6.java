/*
 * Connects the Podcast12533 list screen to the audio cache service. It selects this podcast's
 * cache file, enables play-on-load when the audio service holds the same playlist, gives the list
 * adapter the cache service as its status source and starts a CacheRefreshTask9. On disconnect it
 * clears the flag, the reference and the adapter's status source.
 */
package com.stream.alquran;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PodcastCacheConnection6 implements ServiceConnection {
   final Podcast12533 podcast;

   PodcastCacheConnection6(Podcast12533 podcast) {
      this.podcast = podcast;
   }

   @Override
   public final void onServiceConnected(ComponentName name, IBinder binder) {
      this.podcast.audioCacheService = (AudioCacheService)((ServiceBinder)binder).getService();
      this.podcast.cacheBound = true;
      this.podcast.audioCacheService.switchCache("Podcast12533_cache.dat");
      // Play-on-load is forced on only when both services are present and the playlists match.
      if(this.podcast.audioService != null && this.podcast.playlist != null && this.podcast.playlist.isSamePlaylist(this.podcast.audioService.getPlaylist())) {
         this.podcast.audioService.setPlayOnLoad(true);
      }

      PlaylistAdapter adapter = (PlaylistAdapter)this.podcast.getListAdapter();
      if(adapter != null) {
         adapter.setStatusSource(this.podcast.audioCacheService);
      }

      // A refresh runs once the cache is available, and the audio connection starts another, so
      // reconciliation also happens after whichever service connects second.
      this.podcast.cacheRefreshTask = new CacheRefreshTask9(this.podcast);
      this.podcast.cacheRefreshTask.execute();
   }

   @Override
   public final void onServiceDisconnected(ComponentName name) {
      this.podcast.cacheBound = false;
      this.podcast.audioCacheService = null;
      PlaylistAdapter adapter = (PlaylistAdapter)this.podcast.getListAdapter();
      if(adapter != null) {
         // The adapter stops reading statuses from the disconnected service.
         adapter.setStatusSource(null);
      }
   }
}
