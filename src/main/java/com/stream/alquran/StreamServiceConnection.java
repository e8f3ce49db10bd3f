package com.stream.alquran;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the stream screen to the audio service and reconciles its playlist with the one the
 * service holds.
 */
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
		podcast.refreshPlayerUi();

		if ((podcast.playlist != null) && (podcast.audioService != null))
		{
			Playlist plist = podcast.audioService.getPlaylist();
			
			// An empty service takes over this playlist and plays it. A matching one is adopted,
			// so the screen, the service and the adapter share one object.
			if ((plist == null) || (plist.size() == 0))
			{
				podcast.audioService.setPlaylist(podcast.playlist);
				podcast.audioService.refresh();
				podcast.audioService.setPlayOnLoad(podcast.getPlaybackMode());
			}
			else if (podcast.playlist.isSamePlaylist(plist))
			{
				podcast.playlist = plist;
				podcast.audioService.refresh();
				podcast.audioService.setPlayOnLoad(podcast.getPlaybackMode());
				podcast.getPlaybackMode();
				
				PlaylistAdapter adapter = (PlaylistAdapter) podcast.getListAdapter();
				
				if (adapter != null)
				{
					adapter.setPlaylist(plist);
				}
			}

			podcast.getPlaybackMode();
			
	        podcast.refreshPlaylistState(podcast);
	        
			// Saved list and position are restored only when shouldAutoPlay is set.
			if (podcast.shouldAutoPlay)
			{
				podcast.restoreSavedList(podcast);
				podcast.restoreSavedPosition(podcast);
			}
		}
		
		podcast.invalidateOptionsMenu();
	}

	public final void onServiceDisconnected(ComponentName className)
	{
		podcast.audioServiceBound = false;
	}
	
	private final Podcast12536 podcast;
}
