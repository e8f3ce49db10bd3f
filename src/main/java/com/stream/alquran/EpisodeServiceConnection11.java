/*
 * Connects the episode screen to the audio service and reconciles playlists when it binds. With an
 * episode playlist, the service takes that list over if its own is empty or idle, and the screen
 * adopts the service's list when both are the same. Without one, the screen adopts the service's
 * list and shows its current track when the mode is 2 and the list belongs to this screen's class.
 * Disconnect clears the bound flag and the service reference.
 */
package com.stream.alquran;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class EpisodeServiceConnection11 implements ServiceConnection {

    final Podcast12534_Episode episode;

    EpisodeServiceConnection11 (Podcast12534_Episode episode) {
        this.episode = episode;
    }

    public final void onServiceConnected (ComponentName component, IBinder binder) {

        this.episode.audioService = ((ServiceBinder<AudioService>) binder).getService();

        if (this.episode.audioService != null) {

            this.episode.audioServiceBound = true;
            this.episode.updateSeekBar();

            if (this.episode.playlist != null) {

                Playlist mediaList = this.episode.audioService.getPlaylist();

                // A null or empty service list is replaced; a non-empty, different list is
                // replaced only when its state is not Preparing, Playing or Paused, so active
                // playback of another list is not cut off here.
                if (mediaList == null || mediaList.size() == 0) {
                    this.episode.audioService.setPlaylist(this.episode.playlist);
                    this.episode.audioService.refresh();

                } else if (this.episode.playlist.isSamePlaylist(mediaList))
                    this.episode.playlist = mediaList;
                else if (mediaList.getState() != PlaybackState.Preparing && mediaList.getState() != PlaybackState.Playing && mediaList.getState() != PlaybackState.Paused) {
                    this.episode.audioService.setPlaylist(this.episode.playlist);
                    this.episode.audioService.refresh();
                }

                this.episode.invalidateOptionsMenu();

                // Stops the progress timer when the service is paused on this screen's track; the
                // isSameAs check also requires the service's current item to be the playlist's
                // current item.
                if (this.episode.audioService != null && this.episode.playlist.getCurrentIndex() == this.episode.trackIndex && this.episode.audioService.state == PlaybackState.Paused) {

                    AudioItem item = this.episode.playlist.getCurrentItem();

                    if (item != null && item.isSameAs(this.episode.audioService.getCurrentItem()))
                        this.episode.stopProgressTimer();
                }

            } else {

                Playlist mediaList = this.episode.audioService.getPlaylist();

                // Adoption needs a non-empty service list and mode 2.
                if (mediaList != null && mediaList.size() > 0 &&  this.episode.audioService.getMode() == 2) {

                    String className = this.episode.getClass().getName();

                    // Ownership is accepted by an exact class-name match or by the class name
                    // containing the list's owner tag; showTrack then displays the list's current
                    // index.
                    if (className.equals(mediaList.getOwnerClass()) || className.contains(mediaList.getOwnerTag())) {
                        this.episode.playlist = mediaList;
                        Podcast12534_Episode.showTrack(this.episode, this.episode.playlist.getCurrentIndex());
                    }
                }
            }
        }
    }

    public final void onServiceDisconnected (ComponentName component) {

        this.episode.audioServiceBound = false;
        this.episode.audioService = null;
    }
}
