package com.stream.alquran;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Handles connection to the playback service.
 */
final class EpisodeServiceConnection6 implements ServiceConnection {

    /**
     * Instance of the parent activity.
     */
    final Podcast12522_Episode episode;

    /**
     * Initializes parent activity.
     */
    EpisodeServiceConnection6(Podcast12522_Episode episode) {
        this.episode = episode;
    }

    /**
     * Assumes a local binding whose binder is a ServiceBinder.
     */
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        // Get playback service object.
        ServiceBinder binder = (ServiceBinder) service;
        episode.audioService = (AudioService) binder.getService();

        if (episode.audioService != null) {
            // Set service state to bound.
            episode.audioBound = true;
            episode.refreshProgress();

            // If the episode has a playlist, sync it with the service.
            if (episode.playlist != null) {
                // Update the media playlist with the service playlist.
                Playlist communicatorPlaylist = episode.audioService.getPlaylist();
                // An empty or missing service playlist is replaced by this episode's playlist,
                // which then plays from its current index.
                if (communicatorPlaylist == null || communicatorPlaylist.size() == 0) {
                    // The service has no media items or playlist not initialized yet.
                    // Replace playlists with the locally loaded media playlist.
                    episode.audioService.setPlaylist(episode.playlist);

                    // Start audio playback, play current index by default.
                    episode.audioService.refresh();
                } else {
                    // Same contents: the service's instance is adopted so that both sides share
                    // one index and state.
                    if (episode.playlist.sameAs(communicatorPlaylist)) {

                        // A different playlist that is preparing, playing or paused is left alone;
                        // only an idle service is taken over.
                        episode.playlist = communicatorPlaylist;
                    } else if (communicatorPlaylist.getState() != PlaybackState.Preparing
                            && communicatorPlaylist.getState() != PlaybackState.Playing
                            && communicatorPlaylist.getState() != PlaybackState.Paused) {
                        // Service is idle: replace playlists with the locally loaded media playlist.
                        episode.audioService.setPlaylist(episode.playlist);
                        episode.audioService.refresh();
                    }
                }

                // Rebuilt here because the menu depends on the service and playlist just
                // reconciled.
                episode.invalidateOptionsMenu();

                // If the paused service item is the selected track, stop blinking.
                if (episode.audioService != null && episode.playlist.getCurrentIndex() == episode.trackIndex &&
                        episode.audioService.state == PlaybackState.Paused) {
                    AudioItem item = episode.playlist.getCurrentItem();
                    if (item != null && item.isSameAs(episode.audioService.getCurrentItem())) {
                        episode.stopBlink();
                    }
                }
            } else {
                Playlist communicatorPlaylist = episode.audioService.getPlaylist();
                // With no local playlist, the service playlist is adopted only if it is non-empty,
                // the player state is 2 and its owner matches this activity's class name.
                if (communicatorPlaylist != null && communicatorPlaylist.size() > 0 &&
                        episode.audioService.getMode() == 2) {
                    String episodeClass = episode.getClass().getName();
                    if (episodeClass.equals(communicatorPlaylist.getOwnerClass()) ||
                            episodeClass.contains(communicatorPlaylist.getOwnerTag())) {
                        episode.playlist = communicatorPlaylist;
                        episode.showTrack(episode.playlist.getCurrentIndex());
                    }
                }
            }
        }
    } // onServiceConnected method end

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        // Set service state to unbound.
        episode.audioBound = false;
        // Cleared so that later callbacks see null and skip calls to the service.
        episode.audioService = null;
    }
}
