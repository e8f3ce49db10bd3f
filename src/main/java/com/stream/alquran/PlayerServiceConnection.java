/*
 * Connects the audio service to this screen. It stores the service and reconciles playlists: a
 * service with no playlist, or an empty one, receives this screen's playlist, and a service
 * holding the same playlist hands its own instance back to the screen and the adapter. A
 * CacheCleanupTask then brings the row states up to date, and the options menu is rebuilt in every
 * case.
 */
package com.stream.alquran;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlayerServiceConnection implements ServiceConnection
{
	PlayerServiceConnection(Podcast12535 podcast)
	{
		this.podcast = podcast;
	}

	public final void onServiceConnected(ComponentName className, IBinder service)
	{
		ServiceBinder binder = (ServiceBinder) service;
		podcast.audioService = (AudioService) binder.getService();
		
		podcast.audioBound = true;

		if ((podcast.playlist != null) && (podcast.audioService != null))
		{
			Playlist plist = podcast.audioService.getPlaylist();
			
			if ((plist == null) || (plist.size() == 0))
			{
				// Only an empty service playlist is replaced; a different, non-empty playlist is
				// left in the service, and only the cleanup runs.
				podcast.audioService.setPlaylist(podcast.playlist);
				podcast.audioService.refresh();
				podcast.audioService.setPlayOnLoad(Podcast12535.downloadOptionsEnabled);
			}
			else if (podcast.playlist.isSamePlaylist(plist))
			{
				// The service's instance is adopted, so the screen, the adapter and the service
				// all work on one Playlist object.
				podcast.playlist = plist;
				podcast.audioService.refresh();
				podcast.audioService.setPlayOnLoad(Podcast12535.downloadOptionsEnabled);
				
				PlaylistAdapter adapter = (PlaylistAdapter) podcast.getListAdapter();
				
				if (adapter != null)
				{
					adapter.setPlaylist(plist);
				}
			}
			
			// Started after the handoff, so the cleanup compares the items against the playlist
			// the service now holds.
			podcast.refreshTask = new CacheCleanupTask(podcast);
			podcast.refreshTask.execute();
			
			if (podcast.needsSync)
			{
				podcast.updateListAdapter(podcast.getListView());
			}
		}

		podcast.invalidateOptionsMenu();
	}

	public final void onServiceDisconnected(ComponentName arg0)
	{
		// Only the bound flag is cleared; audioService keeps its last reference.
		podcast.audioBound = false;
	}
	
	private final Podcast12535 podcast;
}
