/*
 * Connects Podcast12516_Episode to the audio service and reconciles playlists on connect. With a
 * local playlist, the screen adopts the service's playlist when they match. Otherwise it hands its
 * own playlist to the service when the service has none or is not preparing, playing or paused. It
 * then rebuilds the options menu and may call pauseTimer. Without a local playlist, it takes the
 * service's playlist in mode 2 when the owner matches this class and shows that playlist's current
 * track. Disconnect clears the service reference.
 */
package com.stream.alquran;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class EpisodeServiceConnection3 implements ServiceConnection
{
	final Podcast12516_Episode episode;

	EpisodeServiceConnection3(Podcast12516_Episode episode)
	{
		this.episode = episode;
	}

	@Override
	public final void onServiceConnected(ComponentName name, IBinder service)
	{
		episode.audioService = (AudioService)((ServiceBinder)service).getService();
		if (episode.audioService != null)
		{
			episode.serviceBound = true;
			episode.syncProgress();

			if (episode.playlist != null)
			{
				Playlist servicePlaylist = episode.audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					if (episode.playlist.isSamePlaylist(servicePlaylist))
					{
						// After this, episode.playlist is the service's own instance rather than
						// the local copy.
						episode.playlist = servicePlaylist;
					}
					else
					{
						// Replace the service playlist only while it is not in use
						if (servicePlaylist.getState() != PlaybackState.Preparing &&
								servicePlaylist.getState() != PlaybackState.Playing &&
								servicePlaylist.getState() != PlaybackState.Paused)
						{
							episode.audioService.setPlaylist(episode.playlist);
							episode.audioService.refresh();
						}
					}
				}
				else
				{
					episode.audioService.setPlaylist(episode.playlist);
					episode.audioService.refresh();
				}

				episode.invalidateOptionsMenu();
				// pauseTimer runs only when the service is paused, the playlist's current index
				// equals trackIndex and the current items match, e.g. paused on index 2 with
				// trackIndex 2.
				if (episode.audioService != null &&
						episode.playlist.getCurrentIndex() == episode.trackIndex &&
						episode.audioService.state == PlaybackState.Paused)
				{
					AudioItem item = episode.playlist.getCurrentItem();
					if (item != null)
						if (item.isSameAs(episode.audioService.getCurrentItem()))
							episode.pauseTimer();
				}
			}
			else
			{
				Playlist servicePlaylist = episode.audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() > 0)
				{
					if (episode.audioService.getMode() == 2)
					{
						String clsName = episode.getClass().getName();

						// The class name must equal the playlist's owner class or contain its
						// owner tag.
						if (clsName.equals(servicePlaylist.getOwnerClass()) || clsName.contains(servicePlaylist.getOwnerTag()))
						{
							episode.playlist = servicePlaylist;
							episode.showTrack(episode.playlist.getCurrentIndex());
						}
					}
				}
			}
		}
	}

	@Override
	public final void onServiceDisconnected(ComponentName name)
	{
		episode.serviceBound = false;
		episode.audioService = null;
	}
}
