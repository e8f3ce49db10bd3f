/*
 * Connects the episode screen to the audio cache service. On connect it stores the service on the
 * episode and switches to a per-podcast cache file. It then refreshes the current track's status
 * and restores its saved progress, unless the playback service is already on that same track.
 * Finally it updates the menu. On disconnect it clears the reference and the bound flag.
 */
package com.stream.alquran;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class EpisodeCacheConnection11
  implements ServiceConnection
{
  final Podcast12536_Episode episode;

  EpisodeCacheConnection11(Podcast12536_Episode episode)
  {
    this.episode = episode;
  }

  @Override
  public final void onServiceConnected(ComponentName name, IBinder binder)
  {
    this.episode.audioCache = ((AudioCacheService)((ServiceBinder)binder).getService());
    // The bound flag is set before the null check, so it stays true even when the binder yields no
    // service.
    this.episode.audioCacheBound = true;
    if (this.episode.audioCache != null)
    {
      this.episode.audioCache.switchCache("Podcast12536_cache.dat");
      // Without a playlist only the cache file is switched; the menu update below is skipped too.
      if (this.episode.playlist == null)
        return;
      AudioItem item = this.episode.playlist.getItem(this.episode.trackIndex);
      if (item != null)
      {
        this.episode.refreshStatus(item.getUri());
        if (this.episode.audioService != null)
        {
          // the service reports progress itself while it plays this track
          boolean playingThisTrack = (this.episode.playlist.isSamePlaylist(this.episode.audioService.getPlaylist()))
              && (this.episode.audioService.getTrackIndex() == this.episode.trackIndex);
          if (!playingThisTrack)
            this.episode.refreshProgress(item.getUri());
        }
        else
        {
          this.episode.refreshProgress(item.getUri());
        }
      }
      this.episode.updateMenuItems();
    }
  }

  @Override
  public final void onServiceDisconnected(ComponentName name)
  {
    this.episode.audioCacheBound = false;
    this.episode.audioCache = null;
  }
}
