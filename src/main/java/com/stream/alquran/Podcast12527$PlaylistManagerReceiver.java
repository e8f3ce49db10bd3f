/*
 * Reacts to the playlist manager service's broadcasts about loading, expanding and saving this
 * screen's playlist. When a load or an expansion finishes, it takes the manager's current playlist
 * and applies repeat off and the screen's shuffle mode. It then hands the list to the audio
 * service and rebinds the list adapter. If the service was on this screen's list, it is switched
 * to the new one. A failed load starts an expansion, and an expansion ends in PLAYLIST_EXPANDED or
 * in an ERROR that hides the refresh spinner.
 */
package com.stream.alquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast12527$PlaylistManagerReceiver extends BroadcastReceiver
{
   final Podcast12527 activity;

   public Podcast12527$PlaylistManagerReceiver(Podcast12527 activity)
   {
      super();
      this.activity = activity;
   }

   @Override
   public void onReceive(Context context, Intent intent)
   {
      String action = intent.getAction();
      if ("com.stream.alquran.Podcast12527.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
         // Computed before the playlist field is replaced, because it compares the service against
         // the old list; a service with no playlist also counts, so it adopts the new one.
         boolean wasPlaying = ((this.activity.audioService != null) &&
                               ((this.activity.audioService.getPlaylist() == null) ||
                                   (this.activity.audioService.getPlaylist().isSamePlaylist(this.activity.playlist))));
         RepeatMode repeat = RepeatMode.OFF;
         ShuffleMode shuffle = this.activity.getShuffleMode();
         // The manager keeps the resulting list in a static slot; when it is null the screen keeps
         // its current playlist and adapter.
         Playlist newPlaylist = Podcast12527_PlaylistManager.getCurrentPlaylist();
         if (newPlaylist != null)
         {
            this.activity.playlist = newPlaylist;
            this.activity.playlist.setRepeatMode(repeat);
            this.activity.playlist.setShuffleMode(shuffle);
            // When the service holds a list with the same identity, its playing track is carried
            // over into the new list.
            this.activity.syncServicePlaylist(this.activity.playlist);
            this.activity.bindListAdapter(this.activity.getListView());
            // Written back to disk only after a load; the expansion branch leaves this out because
            // the expand request already carries SAVE_AFTER_EXPANDING.
            this.activity.savePlaylist();
            if (wasPlaying)
            {
               this.activity.audioService.setPlaylist(this.activity.playlist);
               this.activity.audioService.refresh();
            }
            // Rebuilds the options menu so items such as goto-current-track match the new list.
            this.activity.invalidateOptionsMenu();
         }
      }
      else if ("com.stream.alquran.Podcast12527.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
         this.activity.expandPlaylist();
      else if ("com.stream.alquran.Podcast12527.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
         boolean wasPlaying = ((this.activity.audioService != null) &&
                               ((this.activity.audioService.getPlaylist() == null) || 
                                (this.activity.audioService.getPlaylist().isSamePlaylist(this.activity.playlist))));
         RepeatMode repeat = RepeatMode.OFF;
         ShuffleMode shuffle = this.activity.getShuffleMode();
         Playlist newPlaylist = Podcast12527_PlaylistManager.getCurrentPlaylist();
         if (newPlaylist != null)
         {
            this.activity.playlist = newPlaylist;
            this.activity.playlist.setRepeatMode(repeat);
            this.activity.playlist.setShuffleMode(shuffle);
            this.activity.syncServicePlaylist(this.activity.playlist);
            this.activity.bindListAdapter(this.activity.getListView());
            if (wasPlaying)
            {
               this.activity.audioService.setPlaylist(this.activity.playlist);
               this.activity.audioService.refresh();
            }
            this.activity.invalidateOptionsMenu();
         }
         // Runs whether or not a playlist came back, so the spinner started by expandPlaylist is
         // always turned off after an expansion.
         this.activity.hideRefreshProgress();
      }
      else if ("com.stream.alquran.Podcast12527.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
      {
      }
      else if ("com.stream.alquran.Podcast12527.PlaylistManager.broadcast.ERROR".equals(action))
      {
         String stat = intent.getStringExtra("com.stream.alquran.PlaylistManager.extra.STATUS");
         if (stat != null)
         {
            // valueOf throws IllegalArgumentException for a status string that is not a
            // PlaylistStatus name.
            PlaylistStatus status = PlaylistStatus.valueOf(stat);
            switch (status)
            {
               // Only an expansion failure needs cleanup here: the refresh spinner is turned off.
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
