/*
 * On connect it stores the audio service, reconciles playlists, starts a cache sync task, calls
 * updateList when autoPlayPending is set, and invalidates the options menu. An empty player gets
 * the screen's list; an equal list is adopted and handed to the adapter; a different non-empty
 * list is left as it is. On disconnect only the bound flag is cleared, and the service reference
 * stays set.
 */
package com.stream.alquran;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PodcastServiceConnection5 implements ServiceConnection  
{
    PodcastServiceConnection5 ( Podcast12532 _podcast ) 
    {	
		this.podcast = _podcast;
    }

    public final void onServiceConnected ( ComponentName className, IBinder service ) 
    {
        // Cast the IBinder and get the AudioService instance
        ServiceBinder binder = (ServiceBinder) service;
        this.podcast.audioService = (AudioService) binder.getService();
        this.podcast.serviceBound = true;
        
		if ( this.podcast.playlist != null && this.podcast.audioService != null )
		{
			Playlist player_playlist = this.podcast.audioService.getPlaylist();
			
			if ( player_playlist == null || player_playlist.size() == 0 )
			{	
				this.podcast.audioService.setPlaylist( this.podcast.playlist );
				this.podcast.audioService.refresh();
		
				// In both the empty and the same-list case, play-on-load follows the static
				// downloadOptionsEnabled flag.
				this.podcast.audioService.setPlayOnLoad( Podcast12532.downloadOptionsEnabled );
			}
			else if ( this.podcast.playlist.isSamePlaylist( player_playlist ) ) 
			{
				this.podcast.playlist = player_playlist;
				this.podcast.audioService.refresh();
				this.podcast.audioService.setPlayOnLoad( Podcast12532.downloadOptionsEnabled );
				
				PlaylistAdapter listAdapter = (PlaylistAdapter) this.podcast.getListAdapter();
				
				if ( listAdapter != null ) 
				{	
				listAdapter.setPlaylist( player_playlist );
				
				}
			}
			
			// The sync task also runs when the player's list differs, so cache entries are still
			// reconciled.
			this.podcast.trackInfoTask = new PodcastCacheSyncTask( this.podcast );
			this.podcast.trackInfoTask.execute();
			
			if ( this.podcast.autoPlayPending == true ) 
			{	
				this.podcast.updateList( this.podcast.getListView() );
			}	

		}

		this.podcast.invalidateOptionsMenu();
    } 

    public final void onServiceDisconnected ( ComponentName className ) 
    {
        this.podcast.serviceBound = false;
    }
    
    final Podcast12532 podcast;
}
