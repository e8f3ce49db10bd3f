/*
 * Handles the playlist manager service's results for the list activity. LOADED and EXPANDED both
 * take the manager's current playlist, force repeat off, apply the activity's shuffle mode, pass
 * it to the audio service through updateServicePlaylist and rebuild the list. LOADED also saves
 * the list back, while EXPANDED always ends the refresh spinner. A failed load falls back to
 * expanding the playlist from the bundled resources, and an ERROR whose status is ERROR_EXPANDING
 * ends the spinner too.
 */
package com.stream.alquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

public class Podcast12513$PlaylistManagerReceiver extends BroadcastReceiver {

    public Podcast12513$PlaylistManagerReceiver(final Podcast12513 activity) {
        this.activity = activity;
    }
    final Podcast12513 activity;
    @Override
    public void onReceive(final Context context, final Intent intent) {
        boolean loadIt;
        String action;
        action = intent.getAction();
        if ("com.stream.alquran.Podcast12513.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Decided before the activity's playlist is replaced: the service takes the new list
            // only if it holds no playlist yet or holds the same playlist as the one about to be
            // replaced, so playback of some other list is left alone.
            loadIt = this.activity.audioService != null &&
                    (this.activity.audioService.getPlaylist() == null ||
                            this.activity.audioService.getPlaylist().isSamePlaylist(this.activity.playlist));

            RepeatMode repeatMode;
            ShuffleMode shuffleMode;
            repeatMode = RepeatMode.OFF;
            shuffleMode = this.activity.getShuffleMode();

            Playlist newPlayList;
            // The manager hands the list over through a static slot rather than in the intent; a
            // null result leaves the activity's current playlist and list untouched.
            newPlayList = Podcast12513_PlaylistManager.getCurrentPlaylist();

            if (newPlayList != null) {
                this.activity.playlist = newPlayList;
                this.activity.playlist.setRepeatMode(repeatMode);

                this.activity.playlist.setShuffleMode(shuffleMode);

                // updateServicePlaylist carries the service's current index and player state into
                // the new list before the list is redrawn, so the highlighted row matches what is
                // playing.
                this.activity.updateServicePlaylist(this.activity.playlist);

                ListView listView = this.activity.getListView();

                this.activity.populateList(listView);

                // Saving republishes the playlist through the same static slot and asks the
                // manager to write it to the JSON file.
                this.activity.savePlaylist();
                if (loadIt) {
                    this.activity.audioService.setPlaylist(this.activity.playlist);
                    this.activity.audioService.refresh();
                }
                /*
                 * Invalidate options menu, so we can update the "Go to Current
                 * Track" option.
                 */
                this.activity.invalidateOptionsMenu();
            }
        } else if ("com.stream.alquran.Podcast12513.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // No usable saved copy exists, so the playlist is rebuilt from the bundled resources;
            // the PLAYLIST_EXPANDED broadcast that follows comes back to this receiver.
            this.activity.expandPlaylist();
        } else if ("com.stream.alquran.Podcast12513.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            loadIt = this.activity.audioService != null &&
                    (this.activity.audioService.getPlaylist() == null ||
                            this.activity.audioService.getPlaylist().isSamePlaylist(this.activity.playlist));

            RepeatMode repeatMode;
            ShuffleMode shuffleMode;
            repeatMode = RepeatMode.OFF;
            shuffleMode = this.activity.getShuffleMode();

            Playlist newPlayList;
            newPlayList = Podcast12513_PlaylistManager.getCurrentPlaylist();

            if (newPlayList != null) {
                this.activity.playlist = newPlayList;
                this.activity.playlist.setRepeatMode(repeatMode);

                this.activity.playlist.setShuffleMode(shuffleMode);

                this.activity.updateServicePlaylist(this.activity.playlist);

                ListView listView = this.activity.getListView();

                this.activity.populateList(listView);

                if (loadIt) {
                    this.activity.audioService.setPlaylist(this.activity.playlist);
                    this.activity.audioService.refresh();
                }
                /*
                 * Invalidate options menu, so we can update the "Go to Current
                 * Track" option.
                 */
                this.activity.invalidateOptionsMenu();
            }
            // Runs whether or not a playlist was obtained, so the spinner that expandPlaylist
            // showed is always removed when expansion ends.
            this.activity.hideRefreshProgress();
        } else if ("com.stream.alquran.Podcast12513.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        } else if ("com.stream.alquran.Podcast12513.PlaylistManager.broadcast.ERROR".equals(action)) {
            String statusText;
            statusText =
                    intent.getStringExtra(
                            "com.stream.alquran.PlaylistManager.extra.STATUS");
            if (statusText != null) {
                PlaylistStatus status;
                // valueOf throws IllegalArgumentException when the STATUS extra is not the name of
                // a PlaylistStatus constant.
                status = PlaylistStatus.valueOf(statusText);
                switch (status) {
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
