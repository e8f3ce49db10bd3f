package com.stream.alquran;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Manages the connection to the audio cache service and keeps
 * download/streaming status information synchronized with the UI.
 */
class PodcastCacheConnection3 implements ServiceConnection {

	final Podcast12528 podcast;

	PodcastCacheConnection3(Podcast12528 podcast) {
		this.podcast = podcast;
	}

	/**
	 * Called when cache service connects.
	 * Loads cached item information.
	 */
	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		podcast.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
		podcast.audioCacheBound = true;
		// EpisodeCacheConnection6 switches to the same file name, so both screens read and write
		// one cache store.
		podcast.audioCacheService.switchCache("Podcast12528_cache.dat");
		
		
		if (podcast.audioService != null && podcast.playlist != null) {
			if (podcast.playlist.isSamePlaylist(podcast.audioService.getPlaylist())) {
				// Playback mode is forced to true only when the service holds this screen's
				// playlist.
				podcast.audioService.setPlayOnLoad(true);
			}
		}
		
		// Pass cache service to adapter
		PlaylistAdapter adapter = (PlaylistAdapter)podcast.getListAdapter();
		if (adapter != null) {
			// The adapter reads item status from the cache service until disconnect sets it back
			// to null.
			adapter.setStatusSource(podcast.audioCacheService);
		}
		
		podcast.cacheLoadTask = new CacheStatusTask(podcast);
		podcast.cacheLoadTask.execute();
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		podcast.audioCacheBound = false;
		// The bound flag is cleared before the calls below and the adapter reset.
		podcast.audioCacheService = null;
		
		PlaylistAdapter adapter = (PlaylistAdapter)podcast.getListAdapter();
		if (adapter != null) {
			adapter.setStatusSource(null);
		}
	}
}
