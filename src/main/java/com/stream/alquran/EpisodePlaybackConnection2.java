/*
 * Connects the episode screen to the playback service and reconciles the two playlists. With a
 * local playlist, it adopts the service's matching one. It instead hands its own playlist to the
 * service when the service's is empty or idle. It then refreshes the menu and stops the progress
 * timer if the service is paused on this same track. Without a local playlist, it takes over a
 * non-empty mode-2 service playlist whose owner class or tag matches this class and plays that
 * playlist's current track. Disconnect clears the service reference and the bound flag.
 */
package com.stream.alquran;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class EpisodePlaybackConnection2 implements ServiceConnection
{
    final Podcast12526_Episode episode;

    EpisodePlaybackConnection2( Podcast12526_Episode inEpisode )
    {
        this.episode = inEpisode;
    }

    @Override
    public final void onServiceConnected( ComponentName name, IBinder service )
    {
        this.episode.audioService = (AudioService) ( (ServiceBinder)service ).getService();
        // If the binder yields no service, serviceBound stays unchanged and no reconciliation
        // runs.
        if ( this.episode.audioService != null )
        {
            this.episode.serviceBound = true;
            this.episode.updateSeekBar();

            if ( this.episode.playlist != null )
            {
                Playlist servicePlaylist = this.episode.audioService.getPlaylist();
                // The same non-empty service playlist replaces the episode's. A different one is
                // replaced by the episode's only when the service is not preparing, playing or
                // paused, so active playback is never interrupted.
                if ( servicePlaylist != null && servicePlaylist.size() != 0 )
                {
                    if ( this.episode.playlist.isSamePlaylist( servicePlaylist ) )
                    {
                        this.episode.playlist = servicePlaylist;
                    }
                    else
                    {
                        PlaybackState serviceState = servicePlaylist.getState();
                        if ( serviceState != PlaybackState.Preparing &&
                             serviceState != PlaybackState.Playing &&
                             serviceState != PlaybackState.Paused )
                        {
                            this.episode.audioService.setPlaylist( this.episode.playlist );
                            this.episode.audioService.refresh();
                        }
                    }
                }
                else
                {
                    // An absent or empty service playlist is always replaced, and refresh follows
                    // setPlaylist.
                    this.episode.audioService.setPlaylist( this.episode.playlist );
                    this.episode.audioService.refresh();
                }

                this.episode.invalidateOptionsMenu();

                if ( this.episode.audioService != null )
                {
                    // These checks use the playlist as it stands after the possible swap above.
                    if ( ( this.episode.playlist.getCurrentIndex() == this.episode.trackIndex )
                        && ( this.episode.audioService.state == PlaybackState.Paused ) )
                    {
                        AudioItem playlistItem = this.episode.playlist.getCurrentItem();
                        if ( playlistItem != null )
                        {
                            // Guards against the indexes matching while the items differ; only a
                            // true match stops the progress timer.
                            if ( playlistItem.isSameAs( this.episode.audioService.getCurrentItem() ) )
                                this.episode.stopProgressTimer();
                        }
                    }
                }
            }
            else
            {
                Playlist servicePlaylist = this.episode.audioService.getPlaylist();
                // Ownership matches either by the exact class name or by the owner tag appearing
                // anywhere within the class name.
                if ( servicePlaylist != null && servicePlaylist.size() > 0
                    && ( this.episode.audioService.getMode() == 2 ) )
                {
                    String className = this.episode.getClass().getName();
                    if ( className.equals( servicePlaylist.getOwnerClass() )
                        || className.contains( servicePlaylist.getOwnerTag() ) )
                    {
                        this.episode.playlist = servicePlaylist;
                        // Playback starts at the service playlist's current index rather than at
                        // trackIndex.
                        this.episode.playTrack( this.episode.playlist.getCurrentIndex() );
                    }
                }
            }
        }
    }

    @Override
    public final void onServiceDisconnected( ComponentName name )
    {
        this.episode.serviceBound = false;
        this.episode.audioService = null;
    }
}
