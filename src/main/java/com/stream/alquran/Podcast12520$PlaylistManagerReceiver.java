/*
 * Applies the results of playlist manager work to the Podcast12520 screen. A loaded or expanded
 * playlist is taken from the manager's static current playlist, given repeat mode OFF and the
 * screen's shuffle mode, synced with the audio service and rebound to the list. A failed load
 * falls back to expanding from resources. The refresh progress indicator is hidden when an
 * expansion ends, whether it produced a playlist or failed with ERROR_EXPANDING.
 */
package com.stream.alquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast12520$PlaylistManagerReceiver extends BroadcastReceiver
{
    final Podcast12520 activity;
    
    public Podcast12520$PlaylistManagerReceiver(
            Podcast12520 activity)
    {
      super();
      this.activity = activity;
    }
    
    @Override
    public void onReceive(
            Context context, 
            Intent intent)
    {
        String action = intent.getAction();
        if ("com.stream.alquran.Podcast12520.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
        {
            // Whether the service should get the new playlist afterwards:
            boolean serviceIsPlayingThisPlaylist = activity.audioService != null
                    && (activity.audioService.getPlaylist() == null
                        || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
            RepeatMode repeatMode = RepeatMode.OFF;
            ShuffleMode shuffleMode = activity.getShuffleMode();
            // Null when the manager holds no playlist, in which case the screen keeps its current
            // list and menu.
            Playlist theList = Podcast12520_PlaylistManager.getCurrentPlaylist();
            if (theList != null)
            {
                // Copy the playlist over:
                activity.playlist = theList;
                // Repeat mode is reset to OFF on every loaded playlist, whatever mode the user
                // picked earlier.
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setShuffleMode(shuffleMode);
                Podcast12520.syncWithService(activity, activity.playlist);
                
                // Rebinding reuses an existing adapter and restores the saved scroll position.
                Podcast12520.updateList(activity, activity.getListView());

                // Writes the loaded list back through the manager; the expanded branch skips this
                // because the expansion request already asks the manager to save.
                activity.savePlaylistToFile();

                if (serviceIsPlayingThisPlaylist)
                {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refresh();
                }
                
                // Rebuilds the options menu so refresh and go-to-current-track reflect the new
                // list.
                activity.invalidateOptionsMenu();
            }
        }
        else if ("com.stream.alquran.Podcast12520.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
        {
            // No saved playlist was usable, so the playlist is built again from resources; the
            // outcome returns as PLAYLIST_EXPANDED or ERROR.
            activity.expandPlaylist();
        }
        else if ("com.stream.alquran.Podcast12520.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
        {
            // Whether the service should get the new playlist afterwards:
            boolean serviceIsPlayingThisPlaylist = activity.audioService != null
                    && (activity.audioService.getPlaylist() == null
                        || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
            RepeatMode repeatMode = RepeatMode.OFF;
            ShuffleMode shuffleMode = activity.getShuffleMode();
            Playlist theList = Podcast12520_PlaylistManager.getCurrentPlaylist();
            if (theList != null)
            {
                // Copy the playlist over:
                activity.playlist = theList;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setShuffleMode(shuffleMode);
                Podcast12520.syncWithService(activity, activity.playlist);
                
                Podcast12520.updateList(activity, activity.getListView());
                if (serviceIsPlayingThisPlaylist)
                {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refresh();
                }
                
                activity.invalidateOptionsMenu();
            }
            // Runs even when the manager returned no playlist, so the spinner is cleared after
            // each expansion result.
            activity.hideRefreshProgress();
        }
        else if ("com.stream.alquran.Podcast12520.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
        {
            // Nothing to do.
        }
        else if ("com.stream.alquran.Podcast12520.PlaylistManager.broadcast.ERROR".equals(action))
        {
            // Check the status:
            String statusName = intent.getStringExtra("com.stream.alquran.PlaylistManager.extra.STATUS");
            if (statusName != null)
            {
                // valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
                // constant.
                PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                switch (status)
                {
                    // Only a failed expansion affects this screen; other error statuses leave it
                    // unchanged.
                    case ERROR_EXPANDING:
                        activity.hideRefreshProgress();
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
