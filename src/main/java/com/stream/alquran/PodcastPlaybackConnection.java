package com.stream.alquran;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Manages the connection to the audio playback service and coordinates
 * playlist synchronization when the service becomes available.
 * 
 * This connection handles binding to the AudioService and ensures
 * the UI is synchronized with the current playback state.
 */
class PodcastPlaybackConnection implements ServiceConnection {

	final Podcast12528 podcast;

	PodcastPlaybackConnection(Podcast12528 podcast) {
		this.podcast = podcast;
	}

	/**
	 * Called when the audio service has connected.
	 * Syncs the current playback state with the UI.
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
			
			// A missing or empty service playlist counts as idle: ours is handed over and playback
			// starts.
			if (activePlaylist != null && activePlaylist.size() != 0) {
				// If service is playing our playlist, update UI to match
				if (podcast.playlist.isSamePlaylist(activePlaylist)) {
					// The service's instance is adopted, so podcast.playlist and the service refer
					// to the same object. play() is still called in this branch.
					podcast.playlist = activePlaylist;
					podcast.audioService.refresh();
					podcast.audioService.setPlayOnLoad(Podcast12528.downloadEnabled);
					
					PlaylistAdapter adapter = (PlaylistAdapter)podcast.getListAdapter();
					if (adapter != null) {
						adapter.setPlaylist(activePlaylist);
					}
				}
			} else {
				// Service is not playing anything, start playback with our playlist
				podcast.audioService.setPlaylist(podcast.playlist);
				podcast.audioService.refresh();
				podcast.audioService.setPlayOnLoad(Podcast12528.downloadEnabled);
			}
			
			podcast.cacheLoadTask = new CacheStatusTask(podcast);
			podcast.cacheLoadTask.execute();
			
			// Only reached with a non-null local playlist; otherwise needsResume is never checked
			// here.
			if (podcast.needsResume) {
				podcast.updateListAdapter(podcast.getListView());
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
