/*
 * Connects the episode screen to the audio cache service: once bound it switches to this screen's
 * cache file, refreshes the current track's status and, unless the playback service is on that
 * track, its stored progress, then updates the menus. Disconnecting clears the bound flag and the
 * reference.
 */
package com.stream.alquran;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class EpisodeCacheConnection8 implements ServiceConnection {
   final Podcast12530_Episode episode;

   EpisodeCacheConnection8(Podcast12530_Episode episode){
      this.episode=episode;
   }

   public final void onServiceConnected(ComponentName className, IBinder service) {
      episode.audioCacheService = (AudioCacheService)((ServiceBinder)service).getService();
      episode.cacheBound = true;
      if (episode.audioCacheService != null) {
         episode.audioCacheService.switchCache("Podcast12530_cache.dat");
         if (episode.playlist != null) {
            AudioItem item = episode.playlist.getItem(episode.currentTrack);
            if (item != null) {
               episode.updateStatusFor(item.getUri());
               if (episode.audioService != null) {
                  // Stored progress is skipped for the track the service is playing from this
                  // playlist, so the saved value does not override its live position.
                  boolean isPlaying = (episode.playlist.isSamePlaylist(episode.audioService.getPlaylist())) && (episode.audioService.getTrackIndex() == episode.currentTrack);
                  if (!isPlaying)
                     episode.updateProgress(item.getUri());
               }
               else {
                  episode.updateProgress(item.getUri());
               }
            }
            episode.updateMenuItems();
         }
      }
   }

   public final void onServiceDisconnected(ComponentName className) {
      episode.cacheBound = false;
      episode.audioCacheService = null;
   }
}
