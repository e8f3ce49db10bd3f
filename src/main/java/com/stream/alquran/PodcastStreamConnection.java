package com.stream.alquran;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Manages the connection to the audio service and coordinates
 * playlist synchronization when the service becomes available.
 * 
 * This connection handles binding to the AudioService and ensures
 * the UI is synchronized with the current streaming state.
 */
class PodcastStreamConnection implements ServiceConnection {

	final Podcast12529 podcast;

	PodcastStreamConnection(Podcast12529 podcast) {
		this.podcast = podcast;
	}

	/**
	 * Called when the audio service has connected.
	 * Syncs the current streaming state with the UI.
	 * 
	 * @param name     Component name of the service
	 * @param service  Binder for the AudioService
	 */
	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		// The binder is cast to ServiceBinder, so binding this connection to any other service
		// throws ClassCastException.
		podcast.audioService = (AudioService) ((ServiceBinder) service).getService();
		podcast.audioServiceBound = true;
		
		
		if (podcast.playlist != null && podcast.audioService != null) {
			Playlist activePlaylist = podcast.audioService.getPlaylist();
			
			// A missing or empty service playlist counts as idle: ours is handed over and
			// streaming starts.
			if (activePlaylist != null && activePlaylist.size() != 0) {
				// If service is playing our playlist, update UI to match
				if (podcast.playlist.isSamePlaylist(activePlaylist)) {
					// The service's instance is adopted, so podcast.playlist and the service refer
					// to the same object. play() is still called in this branch.
					podcast.playlist = activePlaylist;
					podcast.audioService.refresh();
					podcast.audioService.setPlayOnLoad(Podcast12529.showDownloadOptions);
					
					PlaylistAdapter adapter = (PlaylistAdapter)podcast.getListAdapter();
					if (adapter != null) {
						adapter.setPlaylist(activePlaylist);
					}
				}
			} else {
				// Service is not playing anything, start streaming with our playlist
				podcast.audioService.setPlaylist(podcast.playlist);
				podcast.audioService.refresh();
				podcast.audioService.setPlayOnLoad(Podcast12529.showDownloadOptions);
			}
			
			podcast.cacheLoadTask = new CacheRefreshTask7(podcast);
			podcast.cacheLoadTask.execute();
			
			// Only reached with a non-null local playlist; otherwise needsPlaylistSync is never
			// checked here.
			if (podcast.needsPlaylistSync) {
				Podcast12529.refreshList(podcast, podcast.getListView());
			}
		}
		
		// Update UI
		podcast.invalidateOptionsMenu();
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		// Only the flag is cleared; audioService keeps its last reference.
		podcast.audioServiceBound = false;
	}
}
