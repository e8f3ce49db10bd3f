/*
 * Binds the Podcast12537 list screen to AudioService and reconciles the two playlists. An empty
 * service takes the screen's list. A matching service playlist replaces the screen's own and the
 * adapter's, and any other playlist is left alone. Afterwards the playlist load starts, a pending
 * selection is shown, and the options menu is rebuilt.
 */
package com.stream.alquran;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the list screen to the audio service. An empty service takes over this playlist; a
 * matching one is adopted, so the screen, the service and the adapter share one object.
 */
final class Podcast12537ServiceConnection implements ServiceConnection {
	private final Podcast12537 podcast;

	Podcast12537ServiceConnection(Podcast12537 podcast) {
		this.podcast = podcast;
	}

	public final void onServiceConnected(ComponentName className, IBinder service) {
		podcast.audioService = (AudioService) ((ServiceBinder) service).getService();
		podcast.serviceBound = true;

		if (podcast.playlist != null && podcast.audioService != null) {
			Playlist plist = podcast.audioService.getPlaylist();
			// A null or zero-size service playlist counts as empty.
			if (plist == null || plist.size() == 0) {
				podcast.audioService.setPlaylist(podcast.playlist);
				podcast.audioService.refresh();
				podcast.audioService.setPlayOnLoad(Podcast12537.downloadMenuEnabled);
			} else if (podcast.playlist.isSamePlaylist(plist)) {
				// The service's instance replaces the screen's, so changes made by the service
				// show in the screen and in the adapter.
				podcast.playlist = plist;
				podcast.audioService.refresh();
				podcast.audioService.setPlayOnLoad(Podcast12537.downloadMenuEnabled);
				PlaylistAdapter adapter = (PlaylistAdapter) podcast.getListAdapter();
				if (adapter != null)
					adapter.setPlaylist(plist);
			}
			// This runs in all three cases, including when the service keeps a different playlist.
			Podcast12537.startPlaylistLoadTask(podcast);
			// A selection flagged before the service was bound is applied now.
			if (podcast.selectionPending)
				Podcast12537.showPlaylist(podcast, podcast.getListView());
		}
		// The menu is rebuilt even when the screen has no playlist yet.
		podcast.invalidateOptionsMenu();
	}

	public final void onServiceDisconnected(ComponentName className) {
		podcast.serviceBound = false;
	}
}
