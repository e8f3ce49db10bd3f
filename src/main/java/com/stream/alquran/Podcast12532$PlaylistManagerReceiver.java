/*
 * Applies the playlist manager service's results to the activity, which registers it in onStart
 * and unregisters it in onStop. A loaded or an expanded result takes the playlist from the
 * manager's static current playlist and sets repeat OFF and the activity's shuffle mode on it. It
 * then hands the playlist to the audio service and rebuilds the list and the options menu; a
 * loaded playlist is also saved back. A failed load falls back to expandPlaylist, and an expansion
 * result or an expansion error hides the refresh spinner.
 */
package com.stream.alquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives messages from the PlaylistManager to alert us that it
 * has finished loading, expanding or saving a playlist.
 */
public class Podcast12532$PlaylistManagerReceiver extends BroadcastReceiver {
    final Podcast12532 activity;

    public Podcast12532$PlaylistManagerReceiver(Podcast12532 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        PlaylistStatus playlistStatus;
        if ("com.stream.alquran.Podcast12532.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Computed before the activity's playlist is replaced, so it compares the service with
            // the old playlist; a bound service that holds no playlist counts too. With no bound
            // service it is false and the service is left alone below.
            boolean wasPlayingThisPlaylist = this.activity.audioService != null && (this.activity.audioService.getPlaylist() == null || this.activity.audioService.getPlaylist().isSamePlaylist(this.activity.playlist));
            // Each new playlist starts with repeat OFF; the stored REPEAT_MODE preference is not
            // applied here.
            RepeatMode repeatMode = RepeatMode.OFF;
            ShuffleMode shuffleMode = this.activity.getShuffleMode();
            Playlist newPlaylist = Podcast12532_PlaylistManager.getCurrentPlaylist();
            // A null current playlist leaves the old playlist, the list and the menu as they were.
            if (newPlaylist != null) {
                this.activity.playlist = newPlaylist;
                this.activity.playlist.setRepeatMode(repeatMode);
                this.activity.playlist.setShuffleMode(shuffleMode);
                this.activity.updateServicePlaylist(this.activity.playlist);
                // updateList swaps the adapter's playlist and restores the saved scroll position;
                // the save that follows writes the loaded copy back through the manager.
                this.activity.updateList(this.activity.getListView());

                // cache the newly loaded playlist
                this.activity.savePlaylist();

                // keep the audio service on the new playlist
                if (wasPlayingThisPlaylist) {
                    this.activity.audioService.setPlaylist(this.activity.playlist);
                    this.activity.audioService.refresh();
                }

                // Rebuilding the options menu lets onPrepareOptionsMenu recheck the
                // go-to-current-track item against the new playlist.
                this.activity.invalidateOptionsMenu();
            }
        }
        else if ("com.stream.alquran.Podcast12532.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // With no usable saved copy, the playlist is built from the bundled track arrays
            // instead; that result arrives later as PLAYLIST_EXPANDED.
            this.activity.expandPlaylist();
        }
        else if ("com.stream.alquran.Podcast12532.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            boolean wasPlayingThisPlaylist = this.activity.audioService != null && (this.activity.audioService.getPlaylist() == null || this.activity.audioService.getPlaylist().isSamePlaylist(this.activity.playlist));
            RepeatMode repeatMode = RepeatMode.OFF;
            ShuffleMode shuffleMode = this.activity.getShuffleMode();
            Playlist newPlaylist = Podcast12532_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
                this.activity.playlist = newPlaylist;
                this.activity.playlist.setRepeatMode(repeatMode);
                this.activity.playlist.setShuffleMode(shuffleMode);
                this.activity.updateServicePlaylist(this.activity.playlist);
                this.activity.updateList(this.activity.getListView());

                // keep the audio service on the new playlist
                if (wasPlayingThisPlaylist) {
                    this.activity.audioService.setPlaylist(this.activity.playlist);
                    this.activity.audioService.refresh();
                }

                this.activity.invalidateOptionsMenu();
            }
            // Runs even when the manager had no playlist, so the spinner shown by expandPlaylist
            // does not stay up.
            this.activity.hideRefreshProgress();
        }
        else if ("com.stream.alquran.Podcast12532.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            // nothing to do when the playlist is saved
        }
        else if ("com.stream.alquran.Podcast12532.PlaylistManager.broadcast.ERROR".equals(action)) {
            String statusString = intent.getStringExtra("com.stream.alquran.PlaylistManager.extra.STATUS");
            if (statusString != null) {
                // valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
                // constant.
                playlistStatus = PlaylistStatus.valueOf(statusString);
                switch (playlistStatus) {
                    // Only an expansion error needs UI cleanup here; other error statuses are
                    // ignored.
                    case ERROR_EXPANDING:
                        this.activity.hideRefreshProgress();
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
