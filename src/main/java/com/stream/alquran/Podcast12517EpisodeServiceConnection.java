/*
 * Stores the bound AudioService on Podcast12517_Episode and settles which playlist both sides use.
 * With a screen playlist, it decides whether the service adopts it or the screen adopts the
 * service's, then updates progress and the menu. Without one, it may take over the service's
 * playlist and jump to its current track.
 */
package com.stream.alquran;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the Podcast12517 episode screen to AudioService and reconciles the screen's playlist with
 * the one the service already holds.
 */
final class Podcast12517EpisodeServiceConnection implements ServiceConnection {
	final Podcast12517_Episode episode;

	Podcast12517EpisodeServiceConnection( Podcast12517_Episode episode ) {
		this.episode = episode;
	}

	public final void onServiceConnected( ComponentName name, IBinder service ) {
		episode.audioService = (AudioService) ( (ServiceBinder) service ).getService();
		episode.serviceBound = true;
		episode.serviceBinding = false;
		if ( episode.audioService == null )
			return;
		if ( episode.playlist != null ) {
			Playlist servicePlaylist = episode.audioService.getPlaylist();
			// An empty service playlist is replaced; a different one only when it is not running,
			// so playback of another list is never cut off.
			if ( servicePlaylist == null || servicePlaylist.size() == 0 ) {
				episode.audioService.setPlaylist( episode.playlist );
				episode.audioService.refresh();
			} else if ( episode.playlist.isSamePlaylist( servicePlaylist ) ) {
				// The screen switches to the service's instance, so both share one object and one
				// current index.
				episode.playlist = servicePlaylist;
			} else if ( ! episode.audioService.isPlaying() && ! episode.audioService.isPaused() ) {
				episode.audioService.setPlaylist( episode.playlist );
				episode.audioService.refresh();
			}
			// Progress and the menu update in every case that has a playlist, even when the
			// service keeps its own unrelated list.
			episode.updateProgress();
			episode.invalidateOptionsMenu();
		} else {
			// Without its own playlist, the screen adopts the service's one when it was started by
			// this kind of player and belongs to this screen.
			Playlist servicePlaylist = episode.audioService.getPlaylist();
			if ( servicePlaylist != null && servicePlaylist.size() > 0 && episode.audioService.getMode() == 2 ) {
				String name2 = episode.getClass().getName();
				// Either an exact owner class name or the owner tag appearing in this class name
				// counts as a match.
				if ( name2.equals( servicePlaylist.getOwnerClass() ) || name2.contains( servicePlaylist.getOwnerTag() ) ) {
					episode.playlist = servicePlaylist;
					// Moves the screen to the track the service is currently on.
					Podcast12517_Episode.changeTrack( episode, episode.playlist.getCurrentIndex() );
				}
			}
		}
	}

	public final void onServiceDisconnected( ComponentName name ) {
		episode.serviceBound = false;
		episode.audioService = null;
	}
}
