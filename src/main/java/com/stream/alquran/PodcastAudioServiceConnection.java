/*
 * Binds Podcast12534 to AudioService. When the screen already has a playlist, it either hands that
 * list to an empty service or adopts the service's matching instance, then starts a CacheSyncTask4
 * and runs a pending list sync. The options menu is rebuilt on every connect.
 * PodcastAudioCacheConnection shares these screen fields and also starts a CacheSyncTask4.
 */
package com.stream.alquran;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the podcast list screen to AudioService and reconciles the screen's playlist with the one
 * the service holds.
 */
final class PodcastAudioServiceConnection implements ServiceConnection {

    final Podcast12534 podcast;

    PodcastAudioServiceConnection (Podcast12534 podcast) {
        this.podcast = podcast;
    }

    // following function is called once the activity is bound to the service
    public final void onServiceConnected (ComponentName component, IBinder binder) {

        // The cast assumes a ServiceBinder<AudioService>. Any other binder throws
        // ClassCastException.
        this.podcast.audioService = ((ServiceBinder<AudioService>) binder).getService();
        this.podcast.serviceBound = true;

        // Without a screen playlist, reconciliation, the cache task and the pending sync are all
        // skipped.
        if (this.podcast.playlist != null && this.podcast.audioService != null) {

            Playlist mediaList = this.podcast.audioService.getPlaylist();

            // An absent or empty service playlist is replaced by this screen's list. A matching
            // one is adopted so screen and service share one instance. Any other playlist is left
            // untouched.
            if (mediaList == null || mediaList.size() == 0) {
                this.podcast.audioService.setPlaylist(this.podcast.playlist);
                this.podcast.audioService.refresh();
                // In both branches play-on-load follows the static showDownloadOptions flag.
                this.podcast.audioService.setPlayOnLoad(Podcast12534.showDownloadOptions);

            } else if (this.podcast.playlist.isSamePlaylist(mediaList)) {

                this.podcast.playlist = mediaList;
                this.podcast.audioService.refresh();
                this.podcast.audioService.setPlayOnLoad(Podcast12534.showDownloadOptions);

                // The adapter is pointed at the adopted instance so the rows reflect the service's
                // state.
                PlaylistAdapter adapter = (PlaylistAdapter) this.podcast.getListAdapter();

                if (adapter != null)
                    adapter.setPlaylist(mediaList);
            }

            // This runs for all three playlist outcomes, and each connect replaces the earlier
            // cacheLoadTask reference.
            this.podcast.cacheLoadTask = new CacheSyncTask4(this.podcast);
            this.podcast.cacheLoadTask.execute();

            // The pending sync runs only once both the service and a playlist are present.
            if (this.podcast.pendingListSync) {
                // updateListAdapter is given the screen's current list view.
                this.podcast.updateListAdapter(this.podcast.getListView());
            }
        }

        // The menu is rebuilt even when no playlist was reconciled.
        this.podcast.invalidateOptionsMenu();
    }

    // following function is called when the connection to the service is lost
    public final void onServiceDisconnected (ComponentName component) {
        // Only the flag is cleared; audioService keeps its reference, so code should check
        // serviceBound.
        this.podcast.serviceBound = false;
    }
}
