/*
 * Connects the Podcast12533 list screen to the audio service. On connect it reconciles playlists:
 * it adopts a matching service playlist and points the adapter at it, or it pushes the screen's
 * own playlist to an empty service. In both cases it sets play-on-load from the static
 * showDownloadItems. It then starts a CacheRefreshTask9 and handles a pending autoplay. The
 * options menu is invalidated in every case.
 */
package com.stream.alquran;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PodcastAudioConnection implements ServiceConnection {
   final Podcast12533 podcast;

   PodcastAudioConnection(Podcast12533 podcast) {
      this.podcast = podcast;
   }

   @Override
   public final void onServiceConnected(ComponentName name, IBinder binder) {
      this.podcast.audioService = (AudioService)((ServiceBinder)binder).getService();
      this.podcast.serviceBound = true;
      if(this.podcast.playlist != null && this.podcast.audioService != null) {
         Playlist playlist = this.podcast.audioService.getPlaylist();
         if(playlist != null && playlist.size() != 0) {
            // A different non-empty service playlist is left untouched, so nothing is pushed and
            // play-on-load is not changed.
            if(this.podcast.playlist.isSamePlaylist(playlist)) {
               this.podcast.playlist = playlist;
               this.podcast.audioService.refresh();
               this.podcast.audioService.setPlayOnLoad(Podcast12533.showDownloadItems);
               PlaylistAdapter adapter = (PlaylistAdapter)this.podcast.getListAdapter();
               if(adapter != null) {
                  adapter.setPlaylist(playlist);
               }
            }
         } else {
            this.podcast.audioService.setPlaylist(this.podcast.playlist);
            this.podcast.audioService.refresh();
            this.podcast.audioService.setPlayOnLoad(Podcast12533.showDownloadItems);
         }

         // Each connect creates a new refresh task, so the list states reflect the newly bound
         // service.
         this.podcast.cacheRefreshTask = new CacheRefreshTask9(this.podcast);
         this.podcast.cacheRefreshTask.execute();
         // pendingAutoPlay carries a play request made before the service was bound.
         if(this.podcast.pendingAutoPlay) {
            this.podcast.bindListAdapter(this.podcast.getListView());
         }
      }

      // This runs even when the service or the playlist is null.
      this.podcast.invalidateOptionsMenu();
   }

   @Override
   public final void onServiceDisconnected(ComponentName name) {
      // Only the flag is cleared; audioService keeps its reference, so CacheRefreshTask9 still
      // sees a non-null service.
      this.podcast.serviceBound = false;
   }
}
