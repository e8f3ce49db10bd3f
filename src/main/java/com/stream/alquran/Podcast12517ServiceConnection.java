package com.stream.alquran;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds this screen to AudioService and reconciles the screen's playlist with the service's.
 */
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
		// Only the flag is cleared; audioService keeps its last reference.
		podcast.serviceBound = false;
	}

	private void createServicePlaylist()
	{
		Podcast12517.access$3000();

		if (podcast.playlist != null && podcast.audioService != null)
		{
			Playlist servicePlaylist = podcast.audioService.getPlaylist();
			// An absent or empty service playlist is replaced by the local one. A non-empty one
			// that does not match is left untouched.
			if (servicePlaylist == null || servicePlaylist.size() == 0)
			{
				podcast.audioService.setPlaylist(podcast.playlist);
				podcast.audioService.syncPlaylist();
				podcast.audioService.setCacheEnabled(Podcast12517.access$4000());
			}
			else
			{
				// Adopt the service's playlist when it matches the local one
				if (podcast.playlist.matches(servicePlaylist))
				{
					// Adopting the service's instance makes both sides share one playlist object.
					podcast.playlist = servicePlaylist;
					podcast.audioService.syncPlaylist();
					podcast.audioService.setCacheEnabled(Podcast12517.access$4000());
					Podcast12517.access$4000();

					PlaylistAdapter listAdapter = (PlaylistAdapter)podcast.getListAdapter();
					if (listAdapter != null)
						listAdapter.setPlaylist(servicePlaylist);
				}
			}

			Podcast12517.access$4000();
			Podcast12517.access$5900(podcast);

			// The listPending steps run only when both a local playlist and the service exist.
			if (podcast.listPending)
			{
				Podcast12517.access$6500(podcast);
				Podcast12517.access$6600(podcast);
			}
		}
	}
}
