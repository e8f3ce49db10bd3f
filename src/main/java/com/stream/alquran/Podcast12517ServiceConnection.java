/*
 * Connects Podcast12517 to the audio service. On connect it stores the service, reconciles
 * playlists, starts a Podcast12517CacheLoadTask and rebuilds the options menu. On disconnect it
 * only clears serviceBound and leaves audioService set.
 */
package com.stream.alquran;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Podcast12517ServiceConnection implements ServiceConnection
{
	final Podcast12517 podcast;

	Podcast12517ServiceConnection(Podcast12517 podcast)
	{
		this.podcast = podcast;
	}

	@Override
	public final void onServiceConnected(ComponentName name, IBinder service)
	{
		podcast.audioService = (AudioService)((ServiceBinder)service).getService();
		podcast.serviceBound = true;

		createServicePlaylist();
		podcast.invalidateOptionsMenu();
	}

	@Override
	public final void onServiceDisconnected(ComponentName name)
	{
		podcast.serviceBound = false;
	}

	private void createServicePlaylist()
	{

		if (podcast.playlist != null && podcast.audioService != null)
		{
			Playlist servicePlaylist = podcast.audioService.getPlaylist();
			// A missing or empty service playlist is replaced by the local one. A non-empty
			// playlist that does not match is left alone, so the screen and the service then hold
			// different playlists.
			if (servicePlaylist == null || servicePlaylist.size() == 0)
			{
				podcast.audioService.setPlaylist(podcast.playlist);
				podcast.audioService.refresh();
				podcast.audioService.setPlayOnLoad(Podcast12517.downloadsEnabled);
			}
			else
			{
				// Adopt the service's playlist when it matches the local one
				if (podcast.playlist.isSamePlaylist(servicePlaylist))
				{
					podcast.playlist = servicePlaylist;
					podcast.audioService.refresh();
					podcast.audioService.setPlayOnLoad(Podcast12517.downloadsEnabled);

					PlaylistAdapter listAdapter = (PlaylistAdapter)podcast.getListAdapter();
					if (listAdapter != null)
						listAdapter.setPlaylist(servicePlaylist);
				}
			}

			// The cache pass starts after the playlist choice above, so it runs against the
			// playlist the screen ends up holding.
			podcast.cacheLoader = new Podcast12517CacheLoadTask(podcast);
			podcast.cacheLoader.execute();

			// The playOnLoad steps run only when both a local playlist and the service exist.
			if (podcast.playOnLoad)
			{
				// playOnLoad is cleared after playTrack(0), so a later connect does not start
				// track 0 again.
				podcast.playTrack(0);
				podcast.playOnLoad = false;
			}
		}
	}
}
