/*
 * Applies the playlist manager service's results to the list activity. When a saved playlist loads
 * or an expansion finishes, it takes the manager's current playlist, sets repeat to OFF, applies
 * the activity's shuffle mode, syncs the playlist with the audio service, rebinds the list and
 * refreshes the options menu. A failed load triggers an expansion, and a failed expansion hides
 * the refresh spinner. It is registered in onStart and unregistered in onStop.
 */
package com.stream.alquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast12521$PlaylistManagerReceiver extends BroadcastReceiver {
    final Podcast12521 activity;

    public Podcast12521$PlaylistManagerReceiver(Podcast12521 podcast) {
        super();
        activity = podcast;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.stream.alquran.Podcast12521.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // This check must run before activity.playlist is replaced. It records whether the
            // service had no playlist or was playing the one about to be swapped out.
            boolean updateServicePlaylist = false;
            if (activity.audioService != null && (activity.audioService.getPlaylist() == null
                || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist))) {
                updateServicePlaylist = true;
            }
            RepeatMode repeatMode = RepeatMode.OFF;
            ShuffleMode shuffleMode = activity.getShuffleMode();
            // The manager hands over its result through a static holder, not the intent. If that
            // holder is null, nothing on screen changes.
            Playlist currentPlaylist = Podcast12521_PlaylistManager.getCurrentPlaylist();
            if (currentPlaylist != null) {
                activity.playlist = currentPlaylist;
                // Repeat is set to OFF on every loaded playlist, whatever the saved REPEAT_MODE
                // preference says.
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setShuffleMode(shuffleMode);
                activity.syncServicePlaylist(activity.playlist);
                activity.updateListAdapter(activity.getListView());
                activity.savePlaylist();
                
                // If the service was attached to the previous playlist, hand it the loaded one.
                if (updateServicePlaylist) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refresh();
                }
                activity.invalidateOptionsMenu();
            }
        } else if ("com.stream.alquran.Podcast12521.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // No saved playlist could be loaded, so expand it.
            activity.expandPlaylist();
        } else if ("com.stream.alquran.Podcast12521.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // This is the same handling as a load, except that no save is sent here, because
            // expandPlaylist asked the manager to save after expanding.
            boolean updateServicePlaylist = false;
            if (activity.audioService != null && (activity.audioService.getPlaylist() == null
                || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist))) {
                updateServicePlaylist = true;
            }
            RepeatMode repeatMode = RepeatMode.OFF;
            ShuffleMode shuffleMode = activity.getShuffleMode();
            Playlist currentPlaylist = Podcast12521_PlaylistManager.getCurrentPlaylist();
            if (currentPlaylist != null) {
                activity.playlist = currentPlaylist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setShuffleMode(shuffleMode);
                activity.syncServicePlaylist(activity.playlist);
                activity.updateListAdapter(activity.getListView());
                
                // If the service was attached to the previous playlist, hand it the expanded one.
                if (updateServicePlaylist) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refresh();
                }
                activity.invalidateOptionsMenu();
            }
            // The spinner started by expandPlaylist is hidden even when no playlist came back.
            activity.hideRefreshSpinner();
        } else if ("com.stream.alquran.Podcast12521.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            
        } else if ("com.stream.alquran.Podcast12521.PlaylistManager.broadcast.ERROR".equals(action)) {
            String statusBroadcast = intent.getStringExtra("com.stream.alquran.PlaylistManager.extra.STATUS");
            if (statusBroadcast != null) {
                // valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
                // constant. Only ERROR_EXPANDING changes the screen here, by stopping the spinner.
                PlaylistStatus status = PlaylistStatus.valueOf(statusBroadcast);
                switch (status) {
                    case ERROR_EXPANDING:
                        activity.hideRefreshSpinner();
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
