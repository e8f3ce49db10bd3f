/*
 * Connects the podcast list screen to the playback service. On connect it fills an empty service
 * playlist with the screen's own. If the service's playlist matches, it adopts that playlist and
 * passes it to the adapter. With a local playlist it then starts a CacheRefreshTask6 and rebinds
 * the list view if playlistSyncPending is set. It always refreshes the options menu. Disconnect
 * only clears the bound flag.
 */
package com.stream.alquran;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlaybackServiceConnection implements ServiceConnection
{
    final Podcast12526 podcast;

    PlaybackServiceConnection( Podcast12526 inPodcast )
    {
        this.podcast = inPodcast;
    }

    @Override
    public final void onServiceConnected( ComponentName name, IBinder service )
    {
        this.podcast.audioService = (AudioService) ((ServiceBinder) service).getService();
        this.podcast.audioServiceBound = true;

        if( ( this.podcast.playlist != null ) && ( this.podcast.audioService != null ) )
        {
            Playlist serviceList = this.podcast.audioService.getPlaylist();
            if( ( serviceList == null ) || ( serviceList.size() == 0 ) )
            {
                this.podcast.audioService.setPlaylist( this.podcast.playlist );
                this.podcast.audioService.refresh();
                // In both branches, play-on-load follows the static cacheActionsEnabled.
                this.podcast.audioService.setPlayOnLoad( Podcast12526.cacheActionsEnabled );
            }
            else if( this.podcast.playlist.isSamePlaylist( serviceList ) )
            {
                this.podcast.playlist = serviceList;
                this.podcast.audioService.refresh();
                this.podcast.audioService.setPlayOnLoad( Podcast12526.cacheActionsEnabled );
                PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.podcast.getListAdapter();
                if( playlistAdapter != null )
                { playlistAdapter.setPlaylist( serviceList ); }
            }

            this.podcast.cacheLoadTask = new CacheRefreshTask6( this.podcast );
            this.podcast.cacheLoadTask.execute();

            if( this.podcast.playlistSyncPending )
            {
                this.podcast.bindListView( this.podcast.getListView() );
            }
        }

        this.podcast.invalidateOptionsMenu();
    }

    @Override
    public final void onServiceDisconnected( ComponentName name )
    {
        // audioService keeps its last reference here; only the flag records the disconnect.
        this.podcast.audioServiceBound = false;
    }
}
