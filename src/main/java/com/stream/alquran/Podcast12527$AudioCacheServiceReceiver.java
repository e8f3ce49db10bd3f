/*
 * Listens for broadcasts from the audio cache service and turns them into updates on the podcast
 * list screen it was built with. A status change redraws the list. A finished or already-cached
 * download of a track in the current playlist starts playback through AudioService when the
 * broadcast asked for autoplay. Deleting a listed track and an error message each show a toast,
 * and a load of the screen's own cache file starts a status refresh task. It reads and writes the
 * activity's package-visible fields directly, and the activity registers it in onStart and removes
 * it in onStop.
 */
package com.stream.alquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.Toast;

public class Podcast12527$AudioCacheServiceReceiver extends BroadcastReceiver
{
   /**
    * Screen whose list, playlist, services and tasks every branch reads or replaces; it is set
    * once in the constructor.
    */
   final Podcast12527 activity;
   
   public Podcast12527$AudioCacheServiceReceiver(Podcast12527 activity)
   {
      super();
      this.activity = activity;
   }

   @Override
   public void onReceive(Context context, Intent intent)
   {
      String action = intent.getAction();
      if ("com.stream.alquran.AudioCache.broadcast.STATUS_CHANGE".equals(action))
      {
         // The adapter reads cache state for each row, so a redraw is enough to show the new
         // download status.
         BaseAdapter adapter = (BaseAdapter)this.activity.getListAdapter();
         if (adapter != null)
            adapter.notifyDataSetChanged();
      }
      else if ("com.stream.alquran.AudioCache.broadcast.DOWNLOADED".equals(action) ||
               "com.stream.alquran.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
      {
         // Stays -1 when the URI extra is missing or empty, when there is no playlist, or when
         // indexOfUri finds no match, so only tracks of the shown playlist can start playing.
         int position = -1;
         String uri = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");
         if ((uri != null) && (uri.length() > 0))
         {
            position = -1;
            if (this.activity.playlist != null)
               position = this.activity.playlist.indexOfUri(uri);
            if (position != -1)
            {
               // Autoplay defaults to false, so a download sent without this extra never starts
               // playback here.
               boolean autoPlay = intent.getBooleanExtra("com.stream.alquran.extra.AUTOPLAY", false);
               if (autoPlay)
               {
                  if (this.activity.audioService != null)
                  {
                     // The playlist is handed over first so that TRACK_INDEX below refers to this
                     // screen's list; a track found at position 3 plays as the fourth item of this
                     // playlist.
                     this.activity.audioService.setPlaylist(this.activity.playlist);
                     this.activity.audioService.refresh();
                     this.activity.audioService.setActive(true);
                  }
                  Intent audioIntent = new Intent("com.stream.alquran.audio.action.PLAY", null, this.activity, AudioService.class);
                  audioIntent.putExtra("com.stream.alquran.extra.TRACK_INDEX", position);
                  // Player type 2 is the same value that bindAudioService and the play button
                  // send.
                  audioIntent.putExtra("com.stream.alquran.extra.PLAYER_TYPE", 2);
                  this.activity.startService(audioIntent);
                  // Binding afterwards lets the screen reach the service if it was not connected
                  // yet; bindAudioService does nothing while a bind is already in place or
                  // pending.
                  this.activity.bindAudioService();
               }
            }
         }
      }
      else if ("com.stream.alquran.AudioCache.broadcast.DELETED".equals(action))
      {
         String fileName = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");
         if ((fileName != null) && (fileName.length() > 0) && (this.activity.playlist != null))
         {
            // Only deletions of tracks in the current list are reported; files of other lists pass
            // silently.
            int position = this.activity.playlist.indexOfUri(fileName);
            if (position != -1)
            {
               Toast.makeText(this.activity, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
            }
         }
      }
      else if ("com.stream.alquran.AudioCache.broadcast.LOADED".equals(action))
      {
         String fileName = intent.getStringExtra("com.stream.alquran.extra.FILENAME");
         // Only the cache file named for this screen triggers work; loads of other cache files are
         // ignored.
         if ((fileName != null) && fileName.equals("Podcast12527_cache.dat"))
         {
            // Replaces the field's earlier task reference; onStop cancels whichever task the field
            // holds at that moment.
            this.activity.cacheLoadTask = new StatusRefreshTask(this.activity);
            if (this.activity.cacheLoadTask != null)
               this.activity.cacheLoadTask.execute();
            BaseAdapter adapter = (BaseAdapter)this.activity.getListAdapter();
            if (adapter != null)
               adapter.notifyDataSetChanged();
         }
      }
      else if ("com.stream.alquran.AudioCache.broadcast.CANCELLED".equals(action))
      {
         // Nothing to do.
      }
      else if ("com.stream.alquran.AudioCache.broadcast.ERROR".equals(action))
      {
         String errorMessage = intent.getStringExtra("com.stream.alquran.extra.ERROR_MESSAGE");
         // Null or empty messages are dropped so no blank toast appears.
         if ((errorMessage != null) && (errorMessage.length() > 0))
            Toast.makeText(this.activity, errorMessage, Toast.LENGTH_LONG).show();
      }
   }
}
