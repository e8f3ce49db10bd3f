/*
 * Reacts to broadcasts from the audio cache service on behalf of the Podcast12520 list screen,
 * which registers it in onStart and unregisters it in onStop. Each action is matched by its full
 * string. Status changes and cache file loads redraw the list. A finished or already cached
 * download can start playback when the sender asked for autoplay. Deletions and errors are
 * reported with a long toast.
 */
package com.stream.alquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.Toast;

public class Podcast12520$AudioCacheServiceReceiver extends BroadcastReceiver
{
  /**
   * Screen whose playlist, services and list adapter every branch reads; it is fixed at
   * construction.
   */
  final Podcast12520 activity;
  
  public Podcast12520$AudioCacheServiceReceiver(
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
      Podcast12520 activity = this.activity;
  	String action = intent.getAction();
      // A download's state changed, so the rows are redrawn; the adapter may still be absent
      // before the playlist is bound.
      if ("com.stream.alquran.AudioCache.broadcast.STATUS_CHANGE".equals(action))
      {
          BaseAdapter listAdapter = (BaseAdapter)activity.getListAdapter();
          if (listAdapter != null)
              listAdapter.notifyDataSetChanged();
      }
      else if ("com.stream.alquran.AudioCache.broadcast.DOWNLOADED".equals(action) 
          || "com.stream.alquran.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
      {
          // Only URIs found in the current playlist matter; with no playlist the index stays -1
          // and the broadcast is ignored.
          String uri = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");
          if (uri != null && uri.length() > 0)
          {
              int index = -1;
              if (activity.playlist != null)
                  index = activity.playlist.indexOfUri(uri);
              if (index != -1)
              {
                  // Autoplay defaults to false, so a plain download just finishes; the context
                  // menu's download-and-play path sets it to true when it starts the cache service
                  // with an intent.
                  if (intent.getBooleanExtra("com.stream.alquran.extra.AUTOPLAY", false))
                  {
                      if (activity.audioService != null)
                      {
                          // Handing over the playlist first makes the PLAY intent's track index
                          // refer to this list, e.g. index 4 means the fifth track of
                          // activity.playlist.
                          activity.audioService.setPlaylist(activity.playlist);
                          activity.audioService.refresh();
                          activity.audioService.setActive(Podcast12520.usesManualControl());
                      }
                      // The PLAY intent is sent even when no service is bound yet;
                      // bindAudioService afterwards binds only if no bind is done or pending.
                      Intent playIntent = new Intent(
                              "com.stream.alquran.audio.action.PLAY", 
                              null,
                              activity, 
                              AudioService.class);
                      playIntent.putExtra("com.stream.alquran.extra.TRACK_INDEX", index);
                      playIntent.putExtra("com.stream.alquran.extra.PLAYER_TYPE", 2);
                      activity.startService(playIntent);
                      activity.bindAudioService();
                  }
              }
          }
      }
      else if ("com.stream.alquran.AudioCache.broadcast.DELETED".equals(action))
      {
          String uri = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");
          if (uri != null && uri.length() > 0)
          {
              int index = -1;
              if (activity.playlist != null)
                  index = activity.playlist.indexOfUri(uri);
              // The toast is shown only for tracks of this playlist, so deletions of other URIs
              // stay silent.
              if (index != -1)
              {
                  Toast toast = Toast.makeText(
                      activity, 
                      R.string.downloaded_file_deleted, 
                      Toast.LENGTH_LONG);
                  toast.show();
              }
          }
      }
      else if ("com.stream.alquran.AudioCache.broadcast.LOADED".equals(action))
      {
          String filename = intent.getStringExtra("com.stream.alquran.extra.FILENAME");
          // Only the load of this screen's own cache file restarts the cache load task; loads of
          // any other file name are ignored.
          if (filename != null && filename.equals("Podcast12520_cache.dat"))
          {
              // A new CacheRefreshTask4 takes the place of activity.cacheLoadTask, the one onStop
              // cancels.
              Podcast12520.startCacheLoadTask(activity);
              BaseAdapter listAdapter = (BaseAdapter)activity.getListAdapter();
              if (listAdapter != null)
                  listAdapter.notifyDataSetChanged();
          }
      }
      else if ("com.stream.alquran.AudioCache.broadcast.CANCELLED".equals(action))
      {
          // Nothing to do.
      }
      else if ("com.stream.alquran.AudioCache.broadcast.ERROR".equals(action))
      {
          // A missing or empty message produces no toast.
          String errorText = intent.getStringExtra("com.stream.alquran.extra.ERROR_MESSAGE");
          if (errorText != null && errorText.length() > 0)
          {
              Toast toast = Toast.makeText(
                  activity, 
                  errorText, 
                  Toast.LENGTH_LONG);
              toast.show();
          }
      }
  }
}
