/*
 * Applies the playlist manager service's results to the activity. Loaded and expanded playlists
 * are taken from Podcast12534_PlaylistManager.getCurrentPlaylist and given repeat mode OFF and the
 * activity's shuffle mode. They are then pushed to the audio service, the list adapter and the
 * options menu. A failed load falls back to expanding from resources, and the expand and
 * ERROR_EXPANDING paths turn off the refresh spinner that expandPlaylist started.
 */
package com.stream.alquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast12534$PlaylistManagerReceiver extends BroadcastReceiver {
        final Podcast12534 activity;

        public Podcast12534$PlaylistManagerReceiver(Podcast12534 activity) {
            super();
            this.activity = activity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Podcast12534 activity = this.activity;
            String action = intent.getAction();
            if ("com.stream.alquran.Podcast12534.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the activity's playlist is replaced: true when the service is
                // bound and either has no playlist or still holds the playlist being replaced, so
                // the service is moved onto the new one after syncServicePlaylist. A service
                // playing some other playlist is left alone.
                boolean recreate =
                        this.activity.audioService != null &&
                                (this.activity.audioService.getPlaylist() == null ||
                                this.activity.audioService.getPlaylist().isSamePlaylist(this.activity.playlist));
                RepeatMode repeatMode = RepeatMode.OFF;
                ShuffleMode shuffleMode = this.activity.getShuffleMode();
                Playlist newPlaylist = Podcast12534_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    this.activity.playlist = newPlaylist;
                    this.activity.playlist.setRepeatMode(repeatMode);
                    this.activity.playlist.setShuffleMode(shuffleMode);
                    this.activity.syncServicePlaylist(this.activity.playlist);
                    this.activity.updateListAdapter(this.activity.getListView());
                    // Only the load path saves here; expandPlaylist asks the manager to save after
                    // expanding.
                    this.activity.savePlaylist();
                    if (recreate) {
                        this.activity.audioService.setPlaylist(this.activity.playlist);
                        this.activity.audioService.refresh();
                    }
                    this.activity.invalidateOptionsMenu();
                }
            } else if ("com.stream.alquran.Podcast12534.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A load that found nothing usable leads to a full expand, whose result arrives
                // later as PLAYLIST_EXPANDED or ERROR.
                this.activity.expandPlaylist();
            } else if ("com.stream.alquran.Podcast12534.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean recreate =
                        this.activity.audioService != null &&
                                (this.activity.audioService.getPlaylist() == null ||
                                this.activity.audioService.getPlaylist().isSamePlaylist(this.activity.playlist));
                RepeatMode repeatMode = RepeatMode.OFF;
                ShuffleMode shuffleMode = this.activity.getShuffleMode();
                Playlist newPlaylist = Podcast12534_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    this.activity.playlist = newPlaylist;
                    this.activity.playlist.setRepeatMode(repeatMode);
                    this.activity.playlist.setShuffleMode(shuffleMode);
                    this.activity.syncServicePlaylist(this.activity.playlist);
                    this.activity.updateListAdapter(this.activity.getListView());
                    if (recreate) {
                        this.activity.audioService.setPlaylist(this.activity.playlist);
                        this.activity.audioService.refresh();
                    }
                    this.activity.invalidateOptionsMenu();
                }
                // Runs even when no playlist came back, so the spinner stops on every expand
                // result.
                this.activity.hideRefreshing();
            } else if ("com.stream.alquran.Podcast12534.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.stream.alquran.Podcast12534.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.stream.alquran.PlaylistManager.extra.STATUS");
                PlaylistStatus playlistStatus;
                if (status != null) {
                    // valueOf throws IllegalArgumentException when the extra is not the name of a
                    // PlaylistStatus constant; only ERROR_EXPANDING gets a reaction, and other
                    // statuses are ignored.
                    playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING: {
                            this.activity.hideRefreshing();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }
