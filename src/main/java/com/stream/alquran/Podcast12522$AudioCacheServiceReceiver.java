/*
 * Reacts to broadcasts from the audio cache service on behalf of the podcast list screen that
 * created it. Status changes and a finished load of this screen's cache file redraw the list. A
 * finished or already cached download starts playback of the matching track when the broadcast
 * asked for autoplay. A deleted file that belongs to the current playlist, and any error message,
 * are shown as long toasts. Everything it reads and changes lives on the shared activity, which
 * registers it in onStart and removes it in onStop.
 */
package com.stream.alquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.Toast;

public class Podcast12522$AudioCacheServiceReceiver extends BroadcastReceiver {
	/**
	 * Screen whose playlist, services, list adapter and info task this receiver reads and updates;
	 * set once in the constructor.
	 */
	final Podcast12522 podcast;

	public Podcast12522$AudioCacheServiceReceiver(Podcast12522 podcast) {
		super();
		this.podcast = podcast;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.stream.alquran.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
	    	// Rows show per-track cache status, so they are redrawn; the adapter is null until
	    	// bindListAdapter has run, and then nothing happens.
	    	BaseAdapter adapter = (BaseAdapter)podcast.getListAdapter();
	    	if (adapter != null) {
	    		adapter.notifyDataSetChanged();
	    	}
		}
		else if ("com.stream.alquran.AudioCache.broadcast.DOWNLOADED".equals(action)  ||
				 "com.stream.alquran.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
	    	String uri = intent.getStringExtra("com.stream.alquran.extra.FROM_URI"); 
	    	if (uri != null && uri.length() > 0) {
	    		// Maps the URI back to a position in the screen's playlist. It yields -1 when no
	    		// playlist is loaded or the URI is not in it, and then nothing plays.
	    		int trackIndex = podcast.playlist == null ? -1 : podcast.playlist.indexOfUri(uri);
	    		if (trackIndex != -1) {
		        	boolean autoplay = intent.getBooleanExtra("com.stream.alquran.extra.AUTOPLAY", false);
		    		if (autoplay) {
		        		// A bound service is pointed at this playlist first, so TRACK_INDEX refers
		        		// to the right list; when unbound, the intent starts the service and
		        		// bindAudioService connects afterwards.
		        		if (podcast.audioService != null) {
		        			podcast.audioService.setPlaylist(podcast.playlist);
		        			podcast.audioService.refresh();
		        			podcast.audioService.setActive(true);
		        		}
				    	Intent playIntent = new Intent("com.stream.alquran.audio.action.PLAY", null, podcast, AudioService.class);
		        		playIntent.putExtra("com.stream.alquran.extra.TRACK_INDEX", trackIndex);
		        		playIntent.putExtra("com.stream.alquran.extra.PLAYER_TYPE", 2);
		        		podcast.startService(playIntent);
						podcast.bindAudioService();
		    		}
	    		}
	    	}
		}
		else if ("com.stream.alquran.AudioCache.broadcast.DELETED".equals(action)) {
			String filename = intent.getStringExtra("com.stream.alquran.extra.FROM_URI"); 
	    	if (filename != null && filename.length() > 0) {
		    	// The toast appears only for files in this playlist, so deletions of other lists'
		    	// files stay silent.
		    	if (podcast.playlist != null && podcast.playlist.indexOfUri(filename) != -1) {
			    	Toast.makeText(podcast, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
		    	}
	    	}
		}
		else if ("com.stream.alquran.AudioCache.broadcast.LOADED".equals(action)) {
			String filename = intent.getStringExtra("com.stream.alquran.extra.FILENAME");
			// Only the load of this screen's own cache file starts a refresh task; loads of other
			// files are ignored.
			if (filename != null && filename.equals("Podcast12522_cache.dat")) {
		    	// Overwrites any earlier task reference without cancelling it; onStop cancels
		    	// whichever task is stored here.
		    	podcast.infoTask = new CacheRefreshTask5(podcast);
				if (podcast.infoTask != null) {
					podcast.infoTask.execute(new Void[0]);
				}
		    	BaseAdapter adapter = (BaseAdapter)podcast.getListAdapter();
		    	if (adapter != null) {
		    		adapter.notifyDataSetChanged();
		    	}
			}
		}
		else if ("com.stream.alquran.AudioCache.broadcast.CANCELLED".equals(action)) {
		}
		else if ("com.stream.alquran.AudioCache.broadcast.ERROR".equals(action)) {
			// Empty or missing messages are not shown.
			String error = intent.getStringExtra("com.stream.alquran.extra.ERROR_MESSAGE");
			if (error != null && error.length() > 0) {
		    	Toast.makeText(podcast, error, Toast.LENGTH_LONG).show();
			}
		}
	}
}
