/*
 * Binds the podcast list screen to the audio service. On connect it installs this screen's
 * playlist in an empty service, or adopts the service's matching playlist and points the adapter
 * at it. It then starts a cache refresh, plays track 0 if a sync was pending, and rebuilds the
 * options menu.
 */
package com.stream.alquran;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

// Anonymous callback implementation
final class PlaylistServiceConnection implements ServiceConnection
{
	final Podcast12515 podcast;
	
	PlaylistServiceConnection(Podcast12515 podcast)
	{
		this.podcast = podcast;
	}
	
	@Override
	public final void onServiceConnected(ComponentName name, IBinder service)
	{
		this.podcast.audioService = ((AudioService)((ServiceBinder)service).getService());
		
		this.podcast.serviceBound = true;
		
		
		if ((this.podcast.playlist != null) && (this.podcast.audioService != null))
		{
			Playlist temp = this.podcast.audioService.getPlaylist();
			// When the service holds a different, non-empty playlist, neither branch runs: both
			// playlists stay as they are, though the cache refresh below still starts.
			if ((temp == null) || (temp.size() == 0))
			{
				this.podcast.audioService.setPlaylist(this.podcast.playlist);
				this.podcast.audioService.refresh();
				this.podcast.audioService.setPlayOnLoad(Podcast12515.downloadEnabled);
			}
			else if (this.podcast.playlist.isSamePlaylist(temp))
			{
				this.podcast.playlist = temp;
				this.podcast.audioService.refresh();
				this.podcast.audioService.setPlayOnLoad(Podcast12515.downloadEnabled);
				
				
				PlaylistAdapter adapter = ((PlaylistAdapter)this.podcast.getListAdapter());
				if (adapter != null)
					adapter.setPlaylist(temp);
			}
			
			
			this.podcast.cacheLoadTask = new CacheRefreshTask2(this.podcast);
			this.podcast.cacheLoadTask.execute();
			
			if (this.podcast.pendingPlaybackSync)
			{
				this.podcast.playTrack(0);
				this.podcast.pendingPlaybackSync = false;
			}
		}
		
		this.podcast.invalidateOptionsMenu();
	}

	@Override
	public final void onServiceDisconnected(ComponentName name)
	{
		this.podcast.serviceBound = false;
	}
}
