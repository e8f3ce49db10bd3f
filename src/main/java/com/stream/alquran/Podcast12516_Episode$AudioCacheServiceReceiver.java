/*
 * Turns audio cache service broadcasts into updates on the episode screen that created it. The
 * updates cover the status text, the download progress bar and the options menu items, and, after
 * a finished download with autoplay, a play request to AudioService. Apart from the cache-file
 * load notice, every branch first compares the broadcast's URI extra with the screen's current
 * URI, so events for other tracks are ignored. The receiver keeps no state of its own. It reads
 * and writes the activity's package-private fields, which are null whenever a service is unbound
 * or a view has not been looked up yet, so each use is guarded.
 */
package com.stream.alquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

public class Podcast12516_Episode$AudioCacheServiceReceiver extends BroadcastReceiver
{
        /**
         * Activity whose views, playlist and service references every branch reads and updates;
         * onStart passes itself in when it creates and registers this receiver, and onStop
         * unregisters it.
         */
        final Podcast12516_Episode episode;

        public Podcast12516_Episode$AudioCacheServiceReceiver(Podcast12516_Episode act)
        {
                episode = act;
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
                String action = intent.getAction();

                // LOADED carries the name of a cache data file instead of a track URI; only this
                // screen's file matters, because menu visibility is computed from what the cache
                // has loaded.
                if ("com.stream.alquran.AudioCache.broadcast.LOADED".equals(action))
                {
                        final String filename = intent.getStringExtra("com.stream.alquran.extra.FILENAME");

                        if (filename != null && filename.equals(Podcast12516_Episode.CACHE_FILENAME)) 
                        {
                        	episode.updateMenuItems();
                        }
                }
                else if ("com.stream.alquran.AudioCache.broadcast.DOWNLOADING".equals(action))
                {
                    final String currentUri = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");

                    // The length check matters because getCurrentUri returns "" when no track is
                    // shown, so an empty URI extra would otherwise count as a match.
                    if (currentUri != null && currentUri.length() > 0 && currentUri.equals(episode.getCurrentUri())) 
                    {
		            	episode.updateMenuItems();
                    }
                }
                else if ("com.stream.alquran.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.stream.alquran.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
                {
                    final String currentUri = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");

                    if (currentUri != null && currentUri.length() > 0 && currentUri.equals(episode.getCurrentUri())) 
                    {                    	
                        // The progress bar is looked up lazily and stored in the activity field,
                        // so this receiver and the file downloader receiver share one reference
                        // and only the first of them pays for findViewById.
                        if (episode.downloadProgress == null)
                        	episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
                        
                        if (episode.downloadProgress != null)
                        	episode.downloadProgress.setVisibility(View.GONE);
                        
		            	episode.updateMenuItems();
		            	
                        // Autoplay is false unless the sender set it; it pairs with the third
                        // argument of audioCache.download in the activity, which is true for the
                        // "download and play" action.
                        boolean autoplay = intent.getBooleanExtra("com.stream.alquran.extra.AUTOPLAY", false);
                        
                        if (autoplay) 
                        {
                        	// PLAYER_TYPE 2 is the value AudioServiceReceiver requires before it
                        	// applies a state change, so this screen follows the playback started
                        	// here.
                        	Intent playIntent = new Intent("com.stream.alquran.audio.action.PLAY", null, episode.getApplicationContext(), AudioService.class);             

                        	episode.updateStatusText(CacheState.PLAYING);
                    		
                        	if (currentUri != null && episode.audioCache != null && episode.playlist != null) {
		                    	// -1 means no position is known; with the playback service bound,
		                    	// its current position is stored together with the new PLAYING
		                    	// state, otherwise only the state is recorded.
		                    	int savedSongMillis = -1;
		                        
		                        if (episode.audioService != null) 
	                        		savedSongMillis = episode.audioService.getPosition();
		                        
		                        if (savedSongMillis != -1)
		                        	episode.audioCache.putItem(currentUri, savedSongMillis, CacheState.PLAYING);
		                        else
		                        	episode.audioCache.setItem(currentUri, CacheState.PLAYING);
                        	}
                        	
                        	// Asks the service to play the screen's trackIndex; the status text
                        	// was already switched to PLAYING above, before the service reports
                        	// anything.
                        	playIntent.putExtra("com.stream.alquran.extra.TRACK_INDEX", episode.trackIndex);
                        	playIntent.putExtra("com.stream.alquran.extra.PLAYER_TYPE", 2);
                        	episode.startPlaybackService(playIntent);
                        }
                        else 
                        {
                        	// Finished without autoplay: the item is recorded as DOWNLOADED with
                        	// the same position rule as the autoplay branch, and no playback is
                        	// started.
                        	episode.updateStatusText(CacheState.DOWNLOADED);
                        	
                        	if (currentUri != null && episode.audioCache != null && episode.playlist != null) {
		                    	int savedSongMillis = -1;
		                        
		                        if (episode.audioService != null) 
	                        		savedSongMillis = episode.audioService.getPosition();
		                        
		                        if (savedSongMillis != -1) 	
		                        	episode.audioCache.putItem(currentUri, savedSongMillis, CacheState.DOWNLOADED);
                        		else
		                        	episode.audioCache.setItem(currentUri, CacheState.DOWNLOADED);
                        	}
                        }
                    }
                }
                else if ("com.stream.alquran.AudioCache.broadcast.DELETED".equals(action))
                {
                    final String currentUri = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");

                    if (currentUri != null && currentUri.length() > 0 && currentUri.equals(episode.getCurrentUri())) 
                    {
                    	// The deleted message shows at once, and a reset runnable is queued on the
                    	// activity's handler 4500 ms later so the message stays readable first.
                    	episode.setStatusMessage(context.getString(R.string.status_deleted));
                    	
                        //Reset state after short 4.5 second delay
                    	if (episode.handler != null)
                    		episode.handler.postDelayed(new EpisodeStateUpdater(this), 4500);
                    	
                    	Toast.makeText(episode, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
                else if ("com.stream.alquran.AudioCache.broadcast.CANCELLED".equals(action))
                {
                    final String currentUri = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");

                    if (currentUri != null && currentUri.length() > 0 && currentUri.equals(episode.getCurrentUri())) 
                    {
                    	// Status before menu refresh, so the download item can reappear as soon as
                    	// the cancellation is shown.
                    	episode.updateStatusText(CacheState.CANCELLED);
		            	episode.updateMenuItems();
                    }
                }
                else if ("com.stream.alquran.AudioCache.broadcast.ERROR".equals(action))
                {
                    final String currentUri = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");

                    if (currentUri != null && currentUri.length() > 0 && currentUri.equals(episode.getCurrentUri())) 
                    {
                        String message = intent.getStringExtra("com.stream.alquran.extra.ERROR_MESSAGE");
                        
                        // A non-empty error text from the service is wrapped in the error_message
                        // format; a missing or empty one falls back to the generic ERROR label of
                        // CacheState.
                        if (message != null && message.length() > 0)
                        	episode.setStatusMessage(context.getString(R.string.error_message, message));
                        else
                        	episode.updateStatusText(CacheState.ERROR);
                        
		            	episode.updateMenuItems();
                    }
                }
                else if ("com.stream.alquran.AudioCache.broadcast.STATUS_CHANGE".equals(action))
                {
                    // STATUS_CHANGE names the track with the FILE extra, not FROM_URI, and it must
                    // equal the current URI exactly.
                    final String filename = intent.getStringExtra("com.stream.alquran.extra.FILE");

                    if (filename != null && filename.length() > 0) 
                    {
                    	if (filename.equals(episode.getCurrentUri())) {
                    		String strStatus = intent.getStringExtra("com.stream.alquran.extra.STATUS");
                    		
                    		if (strStatus != null) {
                    			// The status extra must be the name of a CacheState constant; when
                    			// the extra is missing, neither status nor menus change.
                    			CacheState status = CacheState.valueOf(strStatus);
                    			episode.updateStatusText(status);
				            	episode.updateMenuItems();	
                    		}
                    	}
                    }
                }

                return;
        }
}
