/*
 * Connects the episode screen to the playback service and reconciles playlists. If the episode has
 * a playlist, it adopts the service's copy when they match. Otherwise it hands its own playlist to
 * the service, unless the service is preparing, playing or paused. With no local playlist, it
 * takes over the service's playlist only in mode 2 and when that playlist's owner matches this
 * screen class. Disconnect clears the service reference and bound flag.
 */
package com.stream.alquran;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class EpisodePlaybackConnection4
  implements ServiceConnection
{
  final Podcast12536_Episode episode;

  EpisodePlaybackConnection4(Podcast12536_Episode episode)
  {
    this.episode = episode;
  }

  @Override
  public final void onServiceConnected(ComponentName name, IBinder binder)
  {
    this.episode.audioService = ((AudioService)((ServiceBinder)binder).getService());
    if (this.episode.audioService != null)
    {
      this.episode.serviceBound = true;
      this.episode.syncProgress();
      if (this.episode.playlist != null)
      {
        Playlist servicePlaylist = this.episode.audioService.getPlaylist();
        if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
        {
          // Assigning the service's instance makes the episode and service share one playlist
          // object, so index and state changes made by the service are visible here.
          if (this.episode.playlist.isSamePlaylist(servicePlaylist))
            this.episode.playlist = servicePlaylist;
          else if ((servicePlaylist.getState() != PlaybackState.Preparing) && (servicePlaylist.getState() != PlaybackState.Playing) && (servicePlaylist.getState() != PlaybackState.Paused))
          {
            // Reached only when the service's different playlist is not preparing, playing or
            // paused, so a busy service is never switched to this episode's playlist.
            this.episode.audioService.setPlaylist(this.episode.playlist);
            this.episode.audioService.refresh();
          }
        }
        else
        {
          // A null or empty service playlist is always replaced by the episode's, with no state
          // check.
          this.episode.audioService.setPlaylist(this.episode.playlist);
          this.episode.audioService.refresh();
        }
        this.episode.invalidateOptionsMenu();
        // When the service is paused on this episode's current track, the local progress timer is
        // stopped.
        if ((this.episode.audioService != null) && (this.episode.playlist.getCurrentIndex() == this.episode.trackIndex) && (this.episode.audioService.state == PlaybackState.Paused))
        {
          AudioItem item = this.episode.playlist.getCurrentItem();
          if ((item != null) && (item.isSameAs(this.episode.audioService.getCurrentItem())))
            this.episode.stopProgressTimer();
        }
      }
      else
      {
        Playlist servicePlaylist = this.episode.audioService.getPlaylist();
        if ((servicePlaylist != null) && (servicePlaylist.size() > 0) && (this.episode.audioService.getMode() == 2))
        {
          String className = this.episode.getClass().getName();
          // Ownership matches on the exact class name or on the stored tag appearing within it.
          if ((className.equals(servicePlaylist.getOwnerClass())) || (className.contains(servicePlaylist.getOwnerTag())))
          {
            this.episode.playlist = servicePlaylist;
            this.episode.showTrack(this.episode.playlist.getCurrentIndex());
          }
        }
      }
    }
  }

  @Override
  public final void onServiceDisconnected(ComponentName name)
  {
    this.episode.serviceBound = false;
    this.episode.audioService = null;
  }
}
