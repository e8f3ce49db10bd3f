/*
 * Applies results broadcast by the playlist manager service to the podcast list activity. A
 * successful load or expansion installs the manager's current playlist and resets its repeat and
 * shuffle modes. It then reconciles the playlist with the audio service, redraws the list and
 * refreshes the options menu. A failed load falls back to expanding the playlist from resources,
 * and an expansion error hides the refresh spinner. Only a load result saves the playlist back,
 * and only an expansion result or expansion error clears the spinner.
 */
package com.stream.alquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast12536$PlaylistManagerReceiver extends BroadcastReceiver
{
    final Podcast12536 podcast;

    public Podcast12536$PlaylistManagerReceiver(Podcast12536 activity)
    {
        podcast = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        boolean updateService = true;
        String action = intent.getAction();
        if ("com.stream.alquran.Podcast12536.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
        {
            // Decided against the playlist held before this broadcast replaces it. The service is
            // left alone when unbound or when it already plays a different playlist, while a
            // service with no playlist yet is updated.
            if (podcast.audioService == null ||
                podcast.audioService.getPlaylist() != null &&
                !podcast.audioService.getPlaylist().isSamePlaylist(podcast.playlist))
                updateService = false;
            RepeatMode repeatMode = RepeatMode.OFF;
            ShuffleMode shuffleMode = podcast.currentShuffleMode();
            Playlist playlist = Podcast12536_PlaylistManager.getCurrentPlaylist();
            if (playlist != null)
            {
                podcast.playlist = playlist;
                podcast.playlist.setRepeatMode(repeatMode);
                podcast.playlist.setShuffleMode(shuffleMode);
                // syncWithService copies the service's current track and state into the new
                // playlist before the list is rebuilt, so the highlighted row matches what is
                // playing.
                Podcast12536.syncWithService(podcast, podcast.playlist);
                podcast.refreshList(podcast.getListView());
                podcast.savePlaylist();
                if (updateService)
                {
                    podcast.audioService.setPlaylist(podcast.playlist);
                    podcast.audioService.refresh();
                }
                podcast.invalidateOptionsMenu();
            }
        }
        else if ("com.stream.alquran.Podcast12536.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
        {
            // A load miss starts an expansion, whose PLAYLIST_EXPANDED or ERROR broadcast comes
            // back to this receiver.
            podcast.expandPlaylist();
        }
        else if ("com.stream.alquran.Podcast12536.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
        {
            if (podcast.audioService == null ||
                podcast.audioService.getPlaylist() != null &&
                !podcast.audioService.getPlaylist().isSamePlaylist(podcast.playlist))
                updateService = false;
            RepeatMode repeatMode = RepeatMode.OFF;
            ShuffleMode shuffleMode = podcast.currentShuffleMode();
            Playlist playlist = Podcast12536_PlaylistManager.getCurrentPlaylist();
            if (playlist != null)
            {
                podcast.playlist = playlist;
                podcast.playlist.setRepeatMode(repeatMode);
                podcast.playlist.setShuffleMode(shuffleMode);
                Podcast12536.syncWithService(podcast, podcast.playlist);
                podcast.refreshList(podcast.getListView());
                if (updateService)
                {
                    podcast.audioService.setPlaylist(podcast.playlist);
                    podcast.audioService.refresh();
                }
                podcast.invalidateOptionsMenu();
            }
            podcast.hideRefreshProgress();
        }
        else if (!"com.stream.alquran.Podcast12536.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) &&
                 "com.stream.alquran.Podcast12536.PlaylistManager.broadcast.ERROR".equals(action))
        {
            // Only ERROR reaches this block; PLAYLIST_SAVED and any other action are ignored.
            String status = intent.getStringExtra("com.stream.alquran.PlaylistManager.extra.STATUS");
            if (status != null)
            {
                // Enum valueOf throws IllegalArgumentException for a status name that matches no
                // constant; of the known statuses only ERROR_EXPANDING clears the spinner.
                PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                switch (playlistStatus)
                {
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
