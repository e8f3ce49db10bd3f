/*
 * Connects Podcast12516 to the audio service. On connect it stores the service, sets
 * audioServiceBound, reconciles playlists, starts a CacheRefreshTask3 pass and rebuilds the
 * options menu. On disconnect only audioServiceBound is cleared, and audioService stays set.
 */
package com.stream.alquran;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PodcastServiceConnection implements ServiceConnection
{
	final Podcast12516 podcast;

	PodcastServiceConnection(Podcast12516 podcast)
	{
		this.podcast = podcast;
	}

	@Override
	public final void onServiceConnected(ComponentName name, IBinder service)
	{
		podcast.audioService = (AudioService)((ServiceBinder)service).getService();
		podcast.audioServiceBound = true;

		createServicePlaylist();

		podcast.invalidateOptionsMenu();
	}

	@Override
	public final void onServiceDisconnected(ComponentName name)
	{
		podcast.audioServiceBound = false;
	}

	private void createServicePlaylist()
	{

		if (podcast.playlist != null && podcast.audioService != null)
		{
			Playlist servicePlaylist = podcast.audioService.getPlaylist();
			// When the service playlist is missing or empty, the local one is installed and
			// setPlayOnLoad receives cacheActionsEnabled; a different non-empty playlist is left
			// in place untouched.
			if (servicePlaylist == null || servicePlaylist.size() == 0)
			{
				podcast.audioService.setPlaylist(podcast.playlist);
				podcast.audioService.refresh();
				podcast.audioService.setPlayOnLoad(Podcast12516.cacheActionsEnabled);
			}
			else
			{
				// Adopt the service's playlist when it matches the local one
				if (podcast.playlist.isSamePlaylist(servicePlaylist))
				{
					podcast.playlist = servicePlaylist;
					podcast.audioService.refresh();
					podcast.audioService.setPlayOnLoad(Podcast12516.cacheActionsEnabled);

					PlaylistAdapter listAdapter = (PlaylistAdapter)podcast.getListAdapter();
					if (listAdapter != null)
						listAdapter.setPlaylist(servicePlaylist);
				}
			}

			podcast.cacheLoadTask = new CacheRefreshTask3(podcast);
			podcast.cacheLoadTask.execute();

			// Without a local playlist or service none of this runs, so pendingPlaybackSync stays
			// set; when it is true here, track 0 starts and the flag is cleared.
			if (podcast.pendingPlaybackSync)
			{
				podcast.playTrack(0);
				podcast.pendingPlaybackSync = false;
			}
		}
	}
}
