/*
 * Binds the episode screen to the audio service and reconciles playlists. On connect it starts
 * progress updates, then hands the screen's playlist to the player, adopts the player's equal
 * playlist object, or leaves a differing busy list alone. With no screen playlist, it takes over
 * the service's list when this class owns it and shows that list's current track. On disconnect it
 * clears the service reference and the bound flag.
 */
package com.stream.alquran;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class EpisodeServiceConnection10 implements ServiceConnection  
{
    EpisodeServiceConnection10 ( Podcast12531_Episode _podcast ) 
    {	
		this.episode = _podcast;
    }

    public final void onServiceConnected ( ComponentName className, IBinder service ) 
    {
        ServiceBinder binder = (ServiceBinder) service;
        this.episode.audioService = (AudioService) binder.getService();
        
        if ( this.episode.audioService != null )
        {     	
        	this.episode.audioBound = true;
        	
        	this.episode.startProgressUpdates();
        	
			if ( this.episode.playlist != null ) 
			{
				Playlist player_playlist = this.episode.audioService.getPlaylist();

				// The screen's list goes to the player when the player has no list or an empty
				// one, or when it holds a different list that is not preparing, playing or paused.
				// A different list in one of those three states is left untouched.
				if  ( player_playlist == null || player_playlist.size() == 0 ) 
				{	
					this.episode.audioService.setPlaylist( this.episode.playlist );
					this.episode.audioService.refresh();
				}
				else if ( this.episode.playlist.isSamePlaylist( player_playlist ) ) 
				{	
					// Sharing the player's object means both sides see the same current index and
					// state.
					this.episode.playlist = player_playlist;
				}
				else if ( player_playlist.getState() == PlaybackState.Preparing || player_playlist.getState() == PlaybackState.Playing || player_playlist.getState() == PlaybackState.Paused )
				{
				}	
				else
				{
					this.episode.audioService.setPlaylist( this.episode.playlist );
					this.episode.audioService.refresh();
				}

				this.episode.invalidateOptionsMenu();	

				if ( this.episode.audioService != null )
				{
					// Progress updates stop only if the screen's track is the list's current
					// index, the player is paused, and the list's current item is the one the
					// player has loaded.
					if ( this.episode.playlist.getCurrentIndex() != this.episode.trackIndex ||  this.episode.audioService.state != PlaybackState.Paused ) {}
					else 
					{	
						final AudioItem playingItem = this.episode.playlist.getCurrentItem();
						
						if ( playingItem != null && playingItem.isSameAs( this.episode.audioService.getCurrentItem() ) == true )
						{
							// The episode shows the item the player has loaded, but the player is paused.
							this.episode.stopProgressTimer();
						}
					}	
				}
			}	
			else 
			{	
				// Take the service's playlist if it was started by this screen, and show its current track.
				Playlist svcList = this.episode.audioService.getPlaylist();
				// The list is adopted only when the service is in mode 2 and its list is
				// non-empty.
				if ( svcList != null && svcList.size() > 0 && this.episode.audioService.getMode() == 2 ) 
				{
					String fileName = this.episode.getClass().getName();
					// Ownership matches when this class's name equals the list's owner class or
					// contains its owner tag.
					if( fileName.equals( svcList.getOwnerClass() ) == true || fileName.contains( svcList.getOwnerTag() ) == true )
					{
						this.episode.playlist = svcList;
						Podcast12531_Episode.showTrack( this.episode, this.episode.playlist.getCurrentIndex() );
					}
				}
			}	
        }
    }

    public final void onServiceDisconnected ( ComponentName className ) 
    {
        this.episode.audioBound = false;
        this.episode.audioService = null;
    }
    
    final Podcast12531_Episode episode;
}
