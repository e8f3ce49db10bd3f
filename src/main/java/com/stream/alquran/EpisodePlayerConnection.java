/*
 * Connects the episode screen to the playback service and reconciles playlists. With a local
 * playlist, the service's list is adopted if it is the same one, the local list is pushed to the
 * service when the service's list is empty or idle, and progress updates restart when the current
 * track is paused in the service. Without a local playlist, the screen adopts the service's list
 * when the service mode is 2 and the list's owner matches this class, then loads its current
 * track.
 */
package com.stream.alquran;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class EpisodePlayerConnection implements ServiceConnection {
   final Podcast12530_Episode episode;

   EpisodePlayerConnection(Podcast12530_Episode episode){
      this.episode=episode;
   }

   public final void onServiceConnected(ComponentName className, IBinder service) {
       episode.audioService = (AudioService)((ServiceBinder)service).getService();
       if (episode.audioService != null) {
          episode.audioBound = true;
          episode.updateSeekBar();
          if (episode.playlist != null) {
             Playlist serviceList = episode.audioService.getPlaylist();
             // A missing or empty service list is always replaced with the local one.
             if ((serviceList != null) && (serviceList.size() != 0)) {
                if (episode.playlist.isSamePlaylist(serviceList))
                   episode.playlist = serviceList;
                else if ((serviceList.getState() != PlaybackState.Preparing) && (serviceList.getState() != PlaybackState.Playing) && (serviceList.getState() != PlaybackState.Paused)) {
                   episode.audioService.setPlaylist(episode.playlist);
                   episode.audioService.refresh();
                }
             }
             else {
                episode.audioService.setPlaylist(episode.playlist);
                episode.audioService.refresh();
             }
             episode.invalidateOptionsMenu();
             // Progress updates restart only for the paused current track that the service also
             // holds, so the seek bar shows where it was paused.
             if ((episode.audioService != null) && (episode.playlist.getCurrentIndex() == episode.currentTrack) && (episode.audioService.state == PlaybackState.Paused)) {
                AudioItem item = episode.playlist.getCurrentItem();
                if ((item != null) && (item.isSameAs(episode.audioService.getCurrentItem())))
                   episode.startProgressUpdates();
             }
          }
          else {
             Playlist playlist = episode.audioService.getPlaylist();
             if ((playlist != null) && (playlist.size() > 0) && (episode.audioService.getMode() == 2)) {
                String listHash = episode.getClass().getName();
                // Ownership matches if the owner class equals this class's full name or the name
                // contains the owner tag.
                if ((listHash.equals(playlist.getOwnerClass())) || (listHash.contains(playlist.getOwnerTag()))) {
                   episode.playlist = playlist;
                   episode.loadTrack(episode.playlist.getCurrentIndex());
                }
             }
          }
          return;
       }
   }

   public final void onServiceDisconnected(ComponentName className) {
      episode.audioBound = false;
      episode.audioService = null;
   }
}
