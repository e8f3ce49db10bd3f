/*
 * Receives broadcasts from the audio cache service and shows them on the episode screen it was
 * built with. Every action except LOADED carries a URI extra, and that URI must be non-empty and
 * equal to the episode's current URI, so events for other tracks are dropped. A matching event
 * updates the status text, the download progress bar and the menu items. When a finished download
 * asked for autoplay, playback then starts through the episode.
 */
package com.stream.alquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

public class Podcast12518_Episode$AudioCacheServiceReceiver extends BroadcastReceiver {
	final Podcast12518_Episode episode;

	public Podcast12518_Episode$AudioCacheServiceReceiver(Podcast12518_Episode episode) {
		this.episode = episode;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		// LOADED is matched by file name instead of URI; the name is the one the episode saves its
		// cache under in onStop.
		if ("com.stream.alquran.AudioCache.broadcast.LOADED".equals(action)) {
			String filename = intent.getStringExtra("com.stream.alquran.extra.FILENAME");
			if (filename != null && filename.equals("Podcast12518_cache.dat")) {
				episode.updateMenuItems();
			}
		} else if ("com.stream.alquran.AudioCache.broadcast.DOWNLOADING".equals(action)) {
			String uri = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");
			if (uri != null && uri.length() > 0 && uri.equals(episode.getCurrentUri())) {
				episode.updateMenuItems();
			}
		} else if ("com.stream.alquran.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.stream.alquran.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
			String uri = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");
			if (uri != null && uri.length() > 0 && uri.equals(episode.getCurrentUri())) {
				// Hide progress bar
				episode.hideDownloadProgress();
				
				episode.updateMenuItems();
				
				// AUTOPLAY is true for downloads started with autoplay, such as context item 11 or
				// the download path of startPlayback. The PLAY intent names the shown track and
				// carries player type 2, the only type AudioServiceReceiver accepts for state
				// changes.
				boolean autoplay = intent.getBooleanExtra("com.stream.alquran.extra.AUTOPLAY", false);
				if (autoplay) {
					Intent playIntent = new Intent("com.stream.alquran.audio.action.PLAY", null,
							episode.getApplicationContext(), AudioService.class);
					
					episode.setStatusText(CacheState.PLAYING);
					episode.storeCacheState(uri, CacheState.PLAYING);
					playIntent.putExtra("com.stream.alquran.extra.TRACK_INDEX", episode.m_currentTrack);
					playIntent.putExtra("com.stream.alquran.extra.PLAYER_TYPE", 2);
					episode.startAudioService(playIntent);
				} else {
					episode.setStatusText(CacheState.DOWNLOADED);
					episode.storeCacheState(uri, CacheState.DOWNLOADED);
				}
			}
		} else if ("com.stream.alquran.AudioCache.broadcast.DELETED".equals(action)) {
			String uri = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");
			if (uri != null && uri.length() > 0 && uri.equals(episode.getCurrentUri())) {
				// The status shows the deleted message at once. If the handler exists, a runnable
				// built from this receiver is posted to run 4500 ms (4.5 s) later, and the long
				// toast appears either way.
				episode.setStatusMessage(context.getString(R.string.status_deleted));
				if (episode.handler != null) {
					episode.handler.postDelayed(new EpisodeCacheStateRunnable(this), 4500);
				}
				Toast.makeText(episode, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
			}
		} else if ("com.stream.alquran.AudioCache.broadcast.CANCELLED".equals(action)) {
			String uri = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");
			if (uri != null && uri.length() > 0 && uri.equals(episode.getCurrentUri())) {
				episode.setStatusText(CacheState.CANCELLED);
				episode.updateMenuItems();
			}
		} else if ("com.stream.alquran.AudioCache.broadcast.ERROR".equals(action)) {
			String uri = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");
			if (uri != null && uri.length() > 0 && uri.equals(episode.getCurrentUri())) {
				String errorMessage = intent.getStringExtra("com.stream.alquran.extra.ERROR_MESSAGE");
				if (errorMessage != null && errorMessage.length() > 0) {
					episode.setStatusMessage(context.getString(R.string.error_message, errorMessage));
				} else {
					episode.setStatusText(CacheState.ERROR);
				}

				episode.updateMenuItems();
			}
		} else if ("com.stream.alquran.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
			// STATUS_CHANGE names its track in the FILE extra, not in FROM_URI like the other
			// actions.
			String uri = intent.getStringExtra("com.stream.alquran.extra.FILE");
			if (uri != null && uri.length() > 0 && uri.equals(episode.getCurrentUri())) {

				String strState = intent.getStringExtra("com.stream.alquran.extra.STATUS");
				if (strState != null) {
					// Enum.valueOf needs the exact name of a CacheState constant; any other string
					// throws IllegalArgumentException.
					CacheState state = CacheState.valueOf(strState);
					episode.setStatusText(state);
					episode.updateMenuItems();
				}
			}
		}
	}
}
