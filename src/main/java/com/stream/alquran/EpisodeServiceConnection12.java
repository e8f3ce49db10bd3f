/*
 * On connect, the audio service is stored, marked bound and used to sync the playback UI, then
 * playlists are reconciled. With its own playlist, the screen hands it to the service or adopts
 * the service's matching one, invalidates the options menu and may start the indicator. Without
 * one, it may adopt the service's playlist and show its current track. Disconnect clears
 * audioBound and audioService.
 */
package com.stream.alquran;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the episode screen to the audio service and decides whether to hand this screen's playlist
 * to the service.
 */
final class EpisodeServiceConnection12 implements ServiceConnection
{
	EpisodeServiceConnection12(Podcast12535_Episode episode)
	{
		this.episode = episode;
	}

	public final void onServiceConnected(ComponentName className, IBinder service)
	{
		ServiceBinder binder = (ServiceBinder) service;
		episode.audioService = (AudioService) binder.getService();

		if (episode.audioService != null)
		{
			episode.audioBound = true;
			episode.syncPlaybackUi();
			
			if (episode.playlist != null)
			{
				Playlist plist = episode.audioService.getPlaylist();
				
				// An empty service takes this playlist and plays it, and a matching one is
				// adopted. A different one is replaced only when it is not preparing, playing or
				// paused, so active playback is not cut off.
				if ((plist == null) || (plist.size() == 0))
				{
					episode.audioService.setPlaylist(episode.playlist);
					episode.audioService.refresh();
				}
				else if (episode.playlist.isSamePlaylist(plist))
				{
					// From here on, episode.playlist is the object the service returned, not the
					// screen's earlier one.
					episode.playlist = plist;
				}
				else if ((plist.getState() != PlaybackState.Preparing)
						&& (plist.getState() != PlaybackState.Playing)
						&& (plist.getState() != PlaybackState.Paused))
				{
					episode.audioService.setPlaylist(episode.playlist);
					episode.audioService.refresh();
				}
				
				// The menu is invalidated in all three cases, including when the service keeps a
				// different active playlist.
				episode.invalidateOptionsMenu();
				
				if (episode.audioService != null)
				{
					// When the service is paused on this very episode, playback resumes as soon as
					// it connects.
					if (episode.playlist.getCurrentIndex() == episode.currentTrack)
					{
						if (episode.audioService.state == PlaybackState.Paused)
						{
							AudioItem servicePlaylistItem = episode.playlist.getCurrentItem();
							
							if (servicePlaylistItem != null)
							{
								// startIndicator runs only when the playlist is at this episode,
								// the service is Paused and the service's current item matches the
								// playlist's current item.
								if (servicePlaylistItem.isSameAs(episode.audioService.getCurrentItem()))
								{
									episode.startIndicator();
								}
							}
						}
					}
				}
			}
			else
			{
				Playlist audioPlaylist = episode.audioService.getPlaylist();
								
				if (audioPlaylist != null)
				{
					// Without its own playlist, the screen adopts the service's playlist only if
					// it is non-empty, in state 2, and named after or owned by this activity
					// class.
					if ((audioPlaylist.size() > 0) && (episode.audioService.getMode() == 2))
					{
						String activityName = episode.getClass().getName();
						
						// For example, a playlist whose title is this activity's full class name
						// passes, as does one whose owner tag appears within that name.
						if (activityName.equals(audioPlaylist.getTitle()) ||
								(activityName.contains(audioPlaylist.getOwnerTag())))
						{
							episode.playlist = audioPlaylist;
							// showTrack receives the current index of the service's playlist, so
							// the screen opens on that track.
							episode.showTrack(episode.playlist.getCurrentIndex());
						}
					}				
				}
			}
		}
	}

	public final void onServiceDisconnected(ComponentName arg0)
	{
		episode.audioBound = false;
		// The service is nulled so other callbacks treat it as unavailable.
		episode.audioService = null;
	}
	
	private final Podcast12535_Episode episode;
}
