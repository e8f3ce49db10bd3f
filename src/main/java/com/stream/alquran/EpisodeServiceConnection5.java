/*
 * Connects the episode screen to the audio service and reconciles playlists. When the episode
 * already has a playlist, an empty service receives it, a matching service playlist is adopted,
 * and a different one is replaced only if it is not preparing, playing or paused. The menu is then
 * refreshed, and the ticker is paused if this track is paused. Without a playlist, the screen
 * takes over the service's playlist when the owner matches this class, and shows that playlist's
 * current track.
 */
package com.stream.alquran;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class EpisodeServiceConnection5 implements ServiceConnection {
	final Podcast12520_Episode episode;

	EpisodeServiceConnection5(final Podcast12520_Episode episode) {
		this.episode = episode;
	}

	@Override
	public final void onServiceConnected(final ComponentName name, final IBinder service) {
            this.episode.audioService = (AudioService) ((ServiceBinder) service).getService();

            if (this.episode.audioService != null) {
        	this.episode.serviceBound = true;

                // The seek bar is refreshed as soon as the service is known, before any playlist
                // work.
                this.episode.updateSeekBar();

                if (this.episode.playlist != null) {
                    final Playlist runningPlaylist = this.episode.audioService.getPlaylist();

                    if (runningPlaylist == null || runningPlaylist.size() == 0) {
                        this.episode.audioService.setPlaylist(this.episode.playlist);
                        this.episode.audioService.refresh();
                    } else {
                        if (this.episode.playlist.isSamePlaylist(runningPlaylist)) {
                            // Adopting the running instance makes the screen and the service share
                            // one playlist object, including its current index and state.
                            this.episode.playlist = runningPlaylist; // Playlists match
                        } else if (runningPlaylist.getState() != PlaybackState.Preparing &&
                        runningPlaylist.getState() != PlaybackState.Playing &&
                        runningPlaylist.getState() != PlaybackState.Paused) {
                            // An active playlist from elsewhere is left playing; only an idle one
                            // is replaced.
                            this.episode.audioService.setPlaylist(this.episode.playlist);
                            this.episode.audioService.refresh();
                        }
                    }

                    this.episode.invalidateOptionsMenu();

                    // If this track is paused, pause the ticker
                    if (this.episode.audioService != null &&
                    this.episode.playlist.getCurrentIndex() == this.episode.trackIndex &&
                    this.episode.audioService.state == PlaybackState.Paused) {
                        final AudioItem currentTrack = this.episode.playlist.getCurrentItem();

                        // The ticker is paused only when the playlist's current item is the very
                        // item the service holds, not merely the same index.
                        if (currentTrack != null && currentTrack.isSameAs(this.episode.audioService.getCurrentItem())) {
                            this.episode.pauseTicker();
                        }
                    }
                } else { // Check if the service has a playlist
                    final Playlist runningPlaylist = this.episode.audioService.getPlaylist();

                    if (runningPlaylist != null && runningPlaylist.size() > 0 &&
                    this.episode.audioService.getMode() == 2) {
                        // Check this episode matches
                        final String className = this.episode.getClass().getName();
                        // The owner check accepts an exact class-name match, or a class name that
                        // contains the owner tag.
                        if (className.equals(runningPlaylist.getOwnerClass()) || className.contains(runningPlaylist.getOwnerTag())) {
                            this.episode.playlist = runningPlaylist;
                            Podcast12520_Episode.showTrack(this.episode, this.episode.playlist.getCurrentIndex());
                        }
                    }
                }
            }
	}

	@Override
	public final void onServiceDisconnected(final ComponentName name) {
		this.episode.serviceBound = false;
		this.episode.audioService = null;
	}
}
