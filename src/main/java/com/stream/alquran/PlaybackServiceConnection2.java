/*
 * Connects Podcast12531 to the playback service and syncs playlists. If the service already holds
 * the same list, the screen adopts the service's copy and points its adapter at it; if the service
 * list is missing or empty, the screen's list is pushed to the service. In both cases the cache
 * load task starts and the list is refreshed when needsListRefresh is set, and the options menu is
 * rebuilt even when nothing was synced.
 */
package com.stream.alquran;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlaybackServiceConnection2 implements ServiceConnection {
   final Podcast12531 podcast;

   PlaybackServiceConnection2(Podcast12531 podcast){
      this.podcast = podcast;
   }

   public final void onServiceConnected(ComponentName className, IBinder service) {
      podcast.audioService = (AudioService)((ServiceBinder)service).getService();
      podcast.serviceBound = true;
      if ((podcast.playlist != null) && (podcast.audioService != null)) {
         Playlist serviceList = podcast.audioService.getPlaylist();
         if ((serviceList != null) && (serviceList.size() != 0)) {
            // A different non-empty service list is left untouched, and the cache task is still
            // started below.
            boolean isSame = podcast.playlist.isSamePlaylist(serviceList);
            if (isSame) {
               podcast.playlist = serviceList;
               podcast.audioService.refresh();
               // Play-on-load follows the static showDownloadActions flag in both branches.
               podcast.audioService.setPlayOnLoad(Podcast12531.showDownloadActions);
               PlaylistAdapter adapter = (PlaylistAdapter)podcast.getListAdapter();
               if (adapter != null)
                  adapter.setPlaylist(serviceList);
            }
         }
         else {
            podcast.audioService.setPlaylist(podcast.playlist);
            podcast.audioService.refresh();
            podcast.audioService.setPlayOnLoad(Podcast12531.showDownloadActions);
         }
         podcast.startCacheLoadTask();
         if (podcast.needsListRefresh) {
            podcast.refreshListAdapter(podcast.getListView());
         }
      }
      podcast.invalidateOptionsMenu();
   }

   public final void onServiceDisconnected(ComponentName className) {
      podcast.serviceBound = false;
   }
}
