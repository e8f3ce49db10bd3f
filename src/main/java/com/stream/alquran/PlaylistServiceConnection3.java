package com.stream.alquran;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Connects to the playback service.
 */
final class PlaylistServiceConnection3 implements ServiceConnection {

    /**
     * Instance of the parent activity.
     */
    final Podcast12523 podcast;

    /**
     * Keeps reference to the parent activity.
     */
    PlaylistServiceConnection3(Podcast12523 podcast) {
        this.podcast = podcast;
    }

    /**
     * An empty service playlist is replaced by the local one and played; an equal one is adopted,
     * played and passed to the adapter. A different non-empty one is left alone.
     */
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        // Get the local service instance.
        ServiceBinder binder = (ServiceBinder) service;
        podcast.audioService = (AudioService) binder.getService();
        // Set before the null check below, so it is true even if the binder returned no service.
        podcast.serviceBound = true;

        // Without a playlist or service, only the menu is refreshed.
        if (podcast.playlist != null && podcast.audioService != null) {
            // Update the media playlist with the service playlist.
            Playlist communicatorPlaylist = podcast.audioService.getPlaylist();
            // If service playlist contains no items.
            if (communicatorPlaylist == null || communicatorPlaylist.size() == 0) {
                // Replace playlists with the locally loaded media playlist.
                podcast.audioService.setPlaylist(podcast.playlist);

                // Start audio playback, play current index by default.
                podcast.audioService.refresh();

                // Copy the download setting to the service.
                podcast.audioService.setPlayOnLoad(Podcast12523.showDownloadActions);
            } else if (podcast.playlist.sameAs(communicatorPlaylist)) {
                // Using same instance of playlist.
                podcast.playlist = communicatorPlaylist;

                // Start playback.
                podcast.audioService.refresh();
                // Copy the download setting to the service.
                podcast.audioService.setPlayOnLoad(Podcast12523.showDownloadActions);

                // Pass the service playlist to the adapter.
                PlaylistAdapter adapter = (PlaylistAdapter) podcast.getListAdapter();
                if (adapter != null) {
                    // Update the adapter.
                    adapter.setPlaylist(communicatorPlaylist);
                }
            }
            // Runs after any playlist swap, so the cache marks follow the playlist now in use.
            (podcast.cacheLoadTask = new CacheSyncTask(podcast)).execute();

            // Run the pending playlist sync if requested.
            if (podcast.pendingPlaylistSync) {
                // A pending sync runs only once the service is known.
                podcast.playTrack(0);
                podcast.pendingPlaylistSync = false;
            }
        }
        podcast.invalidateOptionsMenu();
    }

    /**
     * Only the flag is cleared; audioService keeps its last reference, so code testing it for null
     * still sees it.
     */
    @Override
    public final void onServiceDisconnected(ComponentName name) {
        // Set service state to unbound.
        podcast.serviceBound = false;
    }

}
