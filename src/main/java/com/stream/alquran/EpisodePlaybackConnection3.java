/*
 * On binding, reconciles the episode's playlist with the one the playback service holds. An
 * episode playlist matching the service's is replaced by the service's instance. Otherwise it is
 * handed to the service, unless the service's playlist is preparing, playing or paused. The menu
 * is then rebuilt, and the spinner shows when the paused service item is the track on screen. With
 * no episode playlist, the service's playlist is adopted only in mode 2 when its owner matches
 * this class. Disconnect clears the service reference and bound flag.
 */
package com.stream.alquran;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Manages the connection to the audio playback service and coordinates
 * playlist synchronization when the service becomes available.
 */
class EpisodePlaybackConnection3 implements ServiceConnection {

    final Podcast12528_Episode episode;

    EpisodePlaybackConnection3(Podcast12528_Episode episode) {
        this.episode = episode;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        episode.audioService = (AudioService) ((ServiceBinder) service).getService();
        if (episode.audioService != null) {
            episode.audioBound = true;
            // The progress UI is updated before the playlists are reconciled.
            episode.updateProgressUi();

            Playlist servicePlaylist;
            AudioItem currentItem;

            if (episode.playlist != null) {
                servicePlaylist = episode.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Binding to an existing playlist
                    if (episode.playlist.isSamePlaylist(servicePlaylist)) {
                        // Adopting the service's instance makes later state changes from the
                        // service visible through the episode's playlist.
                        episode.playlist = servicePlaylist;
                    } else {
                        PlaybackState serviceState = servicePlaylist.getState();
                        // A different playlist that is preparing, playing or paused is left in the
                        // service, and the episode keeps its own playlist unsynced.
                        if (serviceState != PlaybackState.Preparing &&
                            serviceState != PlaybackState.Playing &&
                            serviceState != PlaybackState.Paused) {
                            episode.audioService.setPlaylist(episode.playlist);
                            episode.audioService.refresh();
                        }
                    }
                } else {
                    // A missing or empty service playlist is always replaced by the episode's.
                    episode.audioService.setPlaylist(episode.playlist);
                    episode.audioService.refresh();
                }

                episode.invalidateOptionsMenu();

                // The spinner needs three things: the playlist's current index equals the shown
                // track, the service is paused, and both sides report the same item.
                if (episode.audioService != null &&
                    episode.playlist.getCurrentIndex() == episode.currentTrackIndex &&
                    episode.audioService.state == PlaybackState.Paused) {

                    currentItem = episode.playlist.getCurrentItem();
                    if (currentItem != null && currentItem.isSameAs(episode.audioService.getCurrentItem())) {
                        episode.showSpinner();
                    }
                }
            } else {
                servicePlaylist = episode.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() > 0 &&
                    episode.audioService.getMode() == 2) {

                    String episodeName = episode.getClass().getName();
                    // The owner matches either by exact class name or when the class name contains
                    // the playlist's owner tag.
                    if (episodeName.equals(servicePlaylist.getOwnerClass()) ||
                        episodeName.contains(servicePlaylist.getOwnerTag())) {
                        episode.playlist = servicePlaylist;
                        // The episode jumps to the service playlist's current track rather than
                        // keeping its own index.
                        episode.showTrack(episode.playlist.getCurrentIndex());
                    }
                }
            }
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        episode.audioBound = false;
        episode.audioService = null;
    }
}
