/*
 * Connects the playlist screen to the audio service. An empty service receives this screen's
 * playlist, and a matching one is adopted, with the list adapter switched to it. A different
 * running playlist is left alone. A cache load task then starts, and a pending playback sync plays
 * the first track once.
 */
package com.stream.alquran;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlaylistServiceConnection2 implements ServiceConnection {

	final Podcast12521 podcast;
        
        PlaylistServiceConnection2(final Podcast12521 podcast) {
		this.podcast = podcast;
	}

	@Override
	public final void onServiceConnected(final ComponentName name,
			final IBinder service) {
		this.podcast.audioService = (AudioService) ((ServiceBinder) service)
				.getService();
		this.podcast.audioServiceConnected = true;

		if (this.podcast.playlist != null && this.podcast.audioService != null) {
			final Playlist runningPlaylist = this.podcast.audioService
					.getPlaylist();

			if (runningPlaylist == null || runningPlaylist.size() == 0) {
				this.podcast.audioService.setPlaylist(this.podcast.playlist);
				this.podcast.audioService.refresh();
				// Play-on-load follows the static downloadEnabled setting in both the empty and
				// the matching case.
				this.podcast.audioService.setPlayOnLoad(Podcast12521.downloadEnabled);
			} else if (this.podcast.playlist.isSamePlaylist(runningPlaylist)) {
				this.podcast.playlist = runningPlaylist;
				this.podcast.audioService.refresh();
				this.podcast.audioService.setPlayOnLoad(Podcast12521.downloadEnabled);

				PlaylistAdapter adapter = (PlaylistAdapter) this.podcast.getListAdapter();
				if (adapter != null) {
					// Pointing the adapter at the adopted instance keeps the list and the service
					// on one playlist object.
					adapter.setPlaylist(runningPlaylist);
				}
			}

			(this.podcast.cacheLoadTask = new CacheLoadTask(this.podcast)).execute();

			if (this.podcast.needsPlaybackSync) {
				// The first track is started and the pending sync is cleared.
				this.podcast.playTrack(0);

				this.podcast.needsPlaybackSync = false;
			}
		}

		this.podcast.invalidateOptionsMenu();
	}

	@Override
	public final void onServiceDisconnected(final ComponentName name) {
		// Only the flag is cleared; the audioService reference is kept.
		this.podcast.audioServiceConnected = false;
	}
}
