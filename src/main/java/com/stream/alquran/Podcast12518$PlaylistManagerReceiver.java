package com.stream.alquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Processes broadcasts sent from the playlist manager. */
public class Podcast12518$PlaylistManagerReceiver extends BroadcastReceiver
{
    final Podcast12518 activity;
    
    public Podcast12518$PlaylistManagerReceiver(Podcast12518 podcast)
    {
        activity = podcast;
    }
    
    /**
     * Takes over the playlist loaded or expanded by the playlist manager.
     * 
     * @param context A Context object
     * @param intent An Intent telling what the playlist manager did
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
        boolean shouldStopPlayback = false;

        // Get the intent information.
        String action = intent.getAction();

        if ("com.stream.alquran.Podcast12518.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
        {
            // Whether the audio service should be switched to the new playlist.
            shouldStopPlayback = (this.activity.audioService != null) &&
                                        ((this.activity.audioService.getPlaylist() == null) ||
                                         (this.activity.audioService.getPlaylist().isSamePlaylist(this.activity.playlist)));

            // A newly loaded playlist always starts with repeat off.
            RepeatMode repeatMode = RepeatMode.OFF;
            ShuffleMode shuffleMode = this.activity.getShuffleMode();

            Playlist newPlaylist = Podcast12518_PlaylistManager.getCurrentPlaylist();
            if(newPlaylist != null)
            {
                this.activity.playlist = newPlaylist;
                newPlaylist.setRepeatMode(repeatMode);
                newPlaylist.setShuffleMode(shuffleMode);

                this.activity.syncServicePlaylist(this.activity.playlist);

                // Rebuild playlist entries on screen and save the refreshed playlist.
                this.activity.updateListView(this.activity.getListView());
                // A loaded playlist is saved again. An expanded one is not, because expansion
                // saves itself.
                this.activity.savePlaylist();

                if (shouldStopPlayback)
                {
                    this.activity.audioService.setPlaylist(this.activity.playlist);
                    this.activity.audioService.refresh();
                }

                // Update the toolbar.
                this.activity.invalidateOptionsMenu();
            }
        }
        else if ("com.stream.alquran.Podcast12518.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
        {
            // The playlist could not be loaded, so expand it.
            this.activity.expandPlaylist();
        }
        else if ("com.stream.alquran.Podcast12518.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
        {
            // Whether the audio service should be switched to the new playlist.
            shouldStopPlayback = (this.activity.audioService != null) &&
                                        ((this.activity.audioService.getPlaylist() == null) ||
                                         (this.activity.audioService.getPlaylist().isSamePlaylist(this.activity.playlist)));

            RepeatMode repeatMode = RepeatMode.OFF;
            ShuffleMode shuffleMode = this.activity.getShuffleMode();

            Playlist newPlaylist = Podcast12518_PlaylistManager.getCurrentPlaylist();
            if(newPlaylist != null)
            {
                this.activity.playlist = newPlaylist;
                newPlaylist.setRepeatMode(repeatMode);
                newPlaylist.setShuffleMode(shuffleMode);

                this.activity.syncServicePlaylist(this.activity.playlist);

                // Rebuild playlist entries on screen.
                this.activity.updateListView(this.activity.getListView());

                if (shouldStopPlayback)
                {
                    this.activity.audioService.setPlaylist(this.activity.playlist);
                    this.activity.audioService.refresh();
                }

                // Update the toolbar.
                this.activity.invalidateOptionsMenu();
            }
            
            // The spinner is hidden even when no playlist came back.
            this.activity.hideRefreshProgress();
        }
        else if ("com.stream.alquran.Podcast12518.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
        {
            // Nothing we need to do at this point.
        }
        else if ("com.stream.alquran.Podcast12518.PlaylistManager.broadcast.ERROR".equals(action))
        {
            String existingStatus = intent.getStringExtra("com.stream.alquran.PlaylistManager.extra.STATUS");
            if(existingStatus != null)
            {
                // valueOf throws IllegalArgumentException when the status is not a PlaylistStatus
                // name.
                PlaylistStatus playlistStatus = PlaylistStatus.valueOf(existingStatus);
                switch (playlistStatus)
                {
                    // Only an expansion error hides the spinner. Other errors leave the UI
                    // unchanged.
                    case ERROR_EXPANDING:
                        // Hide refresh progress on error expanding.
                        this.activity.hideRefreshProgress();
                        break;
                        
                    default:
                        break;
                }
            }
        }
    }
}
