/*
 * Connects Podcast12516_Episode to the audio cache service. On connect it stores the service,
 * switches it to Podcast12516_cache.dat, shows the status of the episode's track, restores saved
 * progress when needed and updates the menu. On disconnect it drops the reference.
 */
package com.stream.alquran;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class EpisodeCacheServiceConnection2 implements ServiceConnection
{
	final Podcast12516_Episode episode;

	EpisodeCacheServiceConnection2(Podcast12516_Episode episode)
	{
		this.episode = episode;
	}

	@Override
	public final void onServiceConnected(ComponentName name, IBinder service)
	{
		episode.audioCache = (AudioCacheService)((ServiceBinder)service).getService();
		episode.cacheBound = true;

		if (episode.audioCache != null)
		{
			episode.audioCache.switchCache("Podcast12516_cache.dat");

			if (episode.playlist != null)
			{
				AudioItem item = episode.playlist.getItem(episode.trackIndex);
				if (item != null)
				{
					episode.refreshStatus(item.getUri());

					if (episode.audioService != null)
					{
						boolean samePlaylist = (episode.playlist.isSamePlaylist(episode.audioService.getPlaylist()));
						// Saved progress is restored only when the audio service is not on this
						// track. For example, trackIndex 3 while the service plays index 3 of the
						// same playlist skips the restore.
						boolean sameTrack = (samePlaylist && episode.audioService.getTrackIndex() == episode.trackIndex);

						if (!sameTrack)
							episode.restoreProgress(item.getUri());
					}
					else
					{
						episode.restoreProgress(item.getUri());
					}
				}

				episode.updateMenuItems();
			}
		}
	}

	@Override
	public final void onServiceDisconnected(ComponentName name)
	{
		episode.cacheBound = false;
		episode.audioCache = null;
	}
}
