/*
 * Applies results from the playlist manager service to the podcast list activity. A loaded or
 * expanded playlist is taken from the manager's static slot and given repeat OFF and the
 * activity's shuffle mode. It is then passed to syncServicePlaylist and bound to the list. A
 * playlist that could not be loaded is expanded afresh, and expansion results or expansion errors
 * stop the refresh spinner. PLAYLIST_SAVED needs no action.
 */
package com.stream.alquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast12529$PlaylistManagerReceiver extends BroadcastReceiver {

    final Podcast12529 podcast;

    public Podcast12529$PlaylistManagerReceiver(Podcast12529 podcast) {
        this.podcast = podcast;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String intentAction = intent.getAction();
        boolean matchingPlaylistFound;
        Playlist loadedPlaylist;
        if("com.stream.alquran.Podcast12529.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
            // The service gets the new playlist only if it has none yet or already plays this one
            matchingPlaylistFound = true;
            // The test reads podcast.playlist before it is replaced below, so it compares the
            // service against the playlist the screen showed until now.
            if(podcast.audioService == null || podcast.audioService.getPlaylist() != null && !podcast.audioService.getPlaylist().isSamePlaylist(podcast.playlist)) {
                matchingPlaylistFound = false;
            }

            RepeatMode repeatMode = RepeatMode.OFF;
            ShuffleMode shuffleMode = podcast.getShuffleMode();
            // A null result from the manager leaves the screen's playlist and menu untouched.
            loadedPlaylist = Podcast12529_PlaylistManager.getPlaylist();
            if(loadedPlaylist != null) {
                podcast.playlist = loadedPlaylist;
                // syncServicePlaylist then copies the service's repeat mode over this OFF value
                // whenever the service already holds a playlist.
                podcast.playlist.setRepeatMode(repeatMode);
                podcast.playlist.setShuffleMode(shuffleMode);
                Podcast12529.syncServicePlaylist(podcast, podcast.playlist);
                Podcast12529.refreshList(podcast, podcast.getListView());
                // Only the loaded case saves here; the expanded case relies on the
                // SAVE_AFTER_EXPANDING extra that expandPlaylist sends.
                podcast.savePlaylist();
                if(matchingPlaylistFound) {
                    // The flag can only be true when audioService was non-null at the test above.
                    podcast.audioService.setPlaylist(podcast.playlist);
                    podcast.audioService.refresh();
                }

                podcast.invalidateOptionsMenu();
            }
        } else if("com.stream.alquran.Podcast12529.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
            // Nothing usable was loaded, so the manager rebuilds the playlist from the resource
            // arrays and later answers with PLAYLIST_EXPANDED or ERROR.
            podcast.expandPlaylist();
        } else if("com.stream.alquran.Podcast12529.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
            matchingPlaylistFound = true;
            if(podcast.audioService == null || podcast.audioService.getPlaylist() != null && !podcast.audioService.getPlaylist().isSamePlaylist(podcast.playlist)) {
                matchingPlaylistFound = false;
            }

            RepeatMode repeatMode = RepeatMode.OFF;
            ShuffleMode shuffleMode = podcast.getShuffleMode();
            loadedPlaylist = Podcast12529_PlaylistManager.getPlaylist();
            if(loadedPlaylist != null) {
                podcast.playlist = loadedPlaylist;
                podcast.playlist.setRepeatMode(repeatMode);
                podcast.playlist.setShuffleMode(shuffleMode);
                Podcast12529.syncServicePlaylist(podcast, podcast.playlist);
                Podcast12529.refreshList(podcast, podcast.getListView());
                if(matchingPlaylistFound) {
                    podcast.audioService.setPlaylist(podcast.playlist);
                    podcast.audioService.refresh();
                }

                podcast.invalidateOptionsMenu();
            }

            // This runs even when the manager returned no playlist, so the spinner started by
            // expandPlaylist stops in either case.
            podcast.hideRefreshProgress();
        } else if(!"com.stream.alquran.Podcast12529.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)) {
            if("com.stream.alquran.Podcast12529.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
                String statusName = intent.getStringExtra("com.stream.alquran.PlaylistManager.extra.STATUS");
                if(statusName != null) {
                    // valueOf throws IllegalArgumentException if the extra names no PlaylistStatus
                    // constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch(status) {
                        // Only a failed expansion stops the spinner; other error statuses leave
                        // the screen as it is.
                        case ERROR_EXPANDING:
                            podcast.hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

    }
}
