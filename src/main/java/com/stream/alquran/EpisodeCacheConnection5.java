/*
 * Connects the episode screen to the cache service. On connect it stores the service and switches
 * it to Podcast12526_cache.dat. For the item at trackIndex it refreshes the status and, unless the
 * playback service is on that same track, the saved progress. It then rebuilds the menu items. On
 * disconnect it drops the service reference and the bound flag.
 */
package com.stream.alquran;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class EpisodeCacheConnection5 implements ServiceConnection
{
    final Podcast12526_Episode episode;

    EpisodeCacheConnection5( Podcast12526_Episode inEpisode )
    {
        this.episode = inEpisode;
    }

    @Override
    public final void onServiceConnected( ComponentName name, IBinder service )
    {
        this.episode.audioCache = (AudioCacheService) ( (ServiceBinder)service ).getService();
        this.episode.cacheServiceBound = true;
        // The bound flag is set before this check, so it stays true even if the binder returned no
        // service.
        if ( this.episode.audioCache != null )
        {
            this.episode.audioCache.switchCache( "Podcast12526_cache.dat" );
            if ( this.episode.playlist != null )
            {
                AudioItem playlistItem = this.episode.playlist.getItem( this.episode.trackIndex );
                if ( playlistItem != null )
                {
                    this.episode.updateStatusFor( playlistItem.getUri() );
                    if ( this.episode.audioService != null )
                    {
                        // perform is true only when the service holds this exact playlist and sits
                        // at this trackIndex. The stored progress is then skipped, and the
                        // position comes from the service instead.
                        boolean perform = false;
                        if ( this.episode.playlist.isSamePlaylist( this.episode.audioService.getPlaylist() ) &&
                             this.episode.audioService.getTrackIndex() == this.episode.trackIndex )
                            perform = true;

                        if ( !perform )
                        {
                            this.episode.updateProgressFor( playlistItem.getUri() );
                        }
                    }
                    else
                    {
                        // With no playback service bound, the stored progress is always loaded.
                        this.episode.updateProgressFor( playlistItem.getUri() );
                    }
                }

                // The menu is rebuilt even when no item exists at trackIndex.
                this.episode.updateMenuItems();
            }
        }
    }

    @Override
    public final void onServiceDisconnected( ComponentName name )
    {
        this.episode.cacheServiceBound = false;
        this.episode.audioCache = null;
    }
}
