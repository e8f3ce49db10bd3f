/*
 * Connects the audio service to the Podcast12536 screen. It stores the service, gives it this
 * screen's playlist if it holds none, or adopts the service's instance when the playlists match.
 * It then starts a CacheCleanupTask2 and reloads the list when shouldAutoPlay is set. The options
 * menu is rebuilt whether or not a playlist exists.
 */
package com.stream.alquran;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class StreamServiceConnection implements ServiceConnection 
{
	StreamServiceConnection(Podcast12536 podcast)
	{
		this.podcast = podcast;
	}

	public final void onServiceConnected(ComponentName className, IBinder service)
	{
		ServiceBinder binder = (ServiceBinder) service;
		podcast.audioService = (AudioService) binder.getService();
		
		podcast.audioServiceBound = true;

		if ((podcast.playlist != null) && (podcast.audioService != null))
		{
			Playlist plist = podcast.audioService.getPlaylist();
			
			if ((plist == null) || (plist.size() == 0))
			{
				// Only an empty service playlist is replaced; a different, non-empty one keeps
				// playing, and only the cleanup runs.
				podcast.audioService.setPlaylist(podcast.playlist);
				podcast.audioService.refresh();
				podcast.audioService.setPlayOnLoad(Podcast12536.downloadEnabled);
			}
			else if (podcast.playlist.isSamePlaylist(plist))
			{
				// Adopting the service's instance keeps the screen, the adapter and the service on
				// one Playlist object.
				podcast.playlist = plist;
				podcast.audioService.refresh();
				podcast.audioService.setPlayOnLoad(Podcast12536.downloadEnabled);
				
				PlaylistAdapter adapter = (PlaylistAdapter) podcast.getListAdapter();
				
				if (adapter != null)
				{
					adapter.setPlaylist(plist);
				}
			}

			podcast.cacheLoadTask = new CacheCleanupTask2(podcast);
			podcast.cacheLoadTask.execute();
	        
			// The list refresh waits for the service, so it already sees the reconciled playlist.
			if (podcast.shouldAutoPlay)
			{
				podcast.refreshList(podcast.getListView());
			}
		}
		
		podcast.invalidateOptionsMenu();
	}

	public final void onServiceDisconnected(ComponentName className)
	{
		// Only the flag is cleared; audioService keeps its last reference.
		podcast.audioServiceBound = false;
	}
	
	private final Podcast12536 podcast;
}
