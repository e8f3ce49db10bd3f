/*
 * Binds the episode screen to the audio service and reconciles their playlists. With a local
 * playlist, it hands that playlist to an empty service, adopts the service's copy when they match,
 * or replaces the service's playlist only when it is not preparing, playing or paused. Without a
 * local playlist, it takes over the service's playlist when the service is in mode 2 and the owner
 * matches this activity, then plays that playlist's current track.
 */
package com.stream.alquran;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

// Anonymous callback implementation
final class EpisodeServiceConnection2 implements ServiceConnection 
{
	final Podcast12515_Episode episode;

	EpisodeServiceConnection2(Podcast12515_Episode episode)
	{
		this.episode = episode;
	}

	@Override
	public final void onServiceConnected(ComponentName name, IBinder binder)
	{
		this.episode.audioService = ((AudioService)((ServiceBinder)binder).getService());
		if (this.episode.audioService != null)
		{
			this.episode.serviceBound = true;
			this.episode.syncSeekBar();
			
			if (this.episode.playlist != null)
			{
				Playlist temp = this.episode.audioService.getPlaylist();
				// A null or empty service playlist counts as free, so this screen's playlist is
				// installed and the service refreshed.
				if ((temp == null) || (temp.size() == 0))
				{
					this.episode.audioService.setPlaylist(this.episode.playlist);
					this.episode.audioService.refresh();
				}
				else if (this.episode.playlist.isSamePlaylist(temp))
					this.episode.playlist = temp;
				else if ((temp.getState() != PlaybackState.Preparing) && (temp.getState() != PlaybackState.Playing) && (temp.getState() != PlaybackState.Paused))
				{
					this.episode.audioService.setPlaylist(this.episode.playlist);
					this.episode.audioService.refresh();
				}
				
				this.episode.invalidateOptionsMenu();
				
				// Progress updates stop when the service is paused, the local playlist's current
				// index equals this screen's track, and that item matches the service's current
				// item.
				boolean playlistCurrent = (this.episode.audioService != null) && (this.episode.playlist.getCurrentIndex() == this.episode.currentTrack) && (this.episode.audioService.state == PlaybackState.Paused);
				if (playlistCurrent)
				{
					AudioItem item = this.episode.playlist.getCurrentItem();
					if ((item != null) && (item.isSameAs(this.episode.audioService.getCurrentItem())))
						this.episode.stopProgressUpdates();
				}
			}
			else
			{
				Playlist temp = this.episode.audioService.getPlaylist();
				if ((temp != null) && (temp.size() > 0) && (this.episode.audioService.getMode() == 2))
				{
					String thisActivityName = this.episode.getClass().getName();
					// Ownership matches either by exact class name or when the activity name
					// contains the playlist's owner tag.
					if ((thisActivityName.equals(temp.getOwnerClass())) || (thisActivityName.contains(temp.getOwnerTag())))
					{
						this.episode.playlist = temp;
						this.episode.playTrack(this.episode.playlist.getCurrentIndex());
					}
				}
			}
		}
	}

	@Override
	public final void onServiceDisconnected(ComponentName name)
	{
		this.episode.serviceBound = false;
		this.episode.audioService = null;
	}
}
