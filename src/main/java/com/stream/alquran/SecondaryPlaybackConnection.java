package com.stream.alquran;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds Podcast12527 to the playback service and reconciles the two playlists once connected.
 */
final class SecondaryPlaybackConnection implements ServiceConnection
{
    final Podcast12527 podcast;

    SecondaryPlaybackConnection( Podcast12527 inPodcast )
    {
        this.podcast = inPodcast;
    }

    @Override
    public final void onServiceConnected( ComponentName name, IBinder service )
    {
        this.podcast.audioService = (AudioService) ((ServiceBinder) service).getService();
        this.podcast.audioServiceBound = true;
        Podcast12527.access$3000();

        if( ( this.podcast.playlist != null ) && ( this.podcast.audioService != null ) )
        {
            Playlist serviceList = this.podcast.audioService.getPlaylist();
            // A service with no playlist, or an empty one, takes this screen's playlist and starts
            // playing it.
            if( ( serviceList == null ) || ( serviceList.size() == 0 ) )
            {
                this.podcast.audioService.setPlaylist( this.podcast.playlist );
                this.podcast.audioService.refresh();
                this.podcast.audioService.setPlayOnLoad( Podcast12527.access$4000() );
            }
            else if( this.podcast.playlist.differsFrom( serviceList ) )
            {
                this.podcast.playlist = serviceList;
                this.podcast.audioService.refresh();
                this.podcast.audioService.setPlayOnLoad( Podcast12527.access$4000() );
                Podcast12527.access$4000();
                PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.podcast.getListAdapter();
                if( playlistAdapter != null )
                { playlistAdapter.setPlaylist( serviceList ); }
            }

            Podcast12527.access$4000();
            Podcast12527.access$5900( this.podcast );

            // Sync work that was pending until the bind runs here.
            if( this.podcast.playlistSyncPending )
            {
                Podcast12527.access$6500( this.podcast );
                Podcast12527.access$6600( this.podcast );
            }
        }

        // The menu is rebuilt after every connect, including when no reconciliation ran.
        this.podcast.invalidateOptionsMenu();
    }

    @Override
    public final void onServiceDisconnected( ComponentName name )
    {
        // Only the flag is cleared. audioService keeps its last reference.
        this.podcast.audioServiceBound = false;
    }
}
