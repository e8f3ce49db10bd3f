/*
 * Relays cache-service broadcasts to the episode screen it was built with. onReceive branches on
 * the intent action, and every branch except LOADED first checks that the broadcast's URI
 * (FROM_URI, or FILE for STATUS_CHANGE) equals the episode's getCurrentUri(), so events for other
 * tracks are dropped. Matching events update the status text, the download progress bar and the
 * options menu through the episode's package-private fields and methods. The DOWNLOADED and
 * ALREADY_IN_CACHE branch also records the new cache state and, when AUTOPLAY is set, starts
 * playback of the episode's current track.
 */
package com.stream.alquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

public class Podcast12532_Episode$AudioCacheServiceReceiver extends BroadcastReceiver {

    /**
     * Screen whose views, cache and player fields every branch reads and updates; set once in the
     * constructor.
     */
    final Podcast12532_Episode episode;

    public Podcast12532_Episode$AudioCacheServiceReceiver(Podcast12532_Episode episode) {
        this.episode = episode;
	}

    /**
     * This method is called when the BroadcastReceiver is receiving an Intent
     * broadcast.
     */
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// LOADED is matched by file name rather than URI: only Podcast12532_cache.dat, the file
		// the episode saves in onStop, refreshes the menu, so loads of other cache files are
		// ignored.
		if ("com.stream.alquran.AudioCache.broadcast.LOADED".equals(action)) {
			String fileName = intent.getStringExtra("com.stream.alquran.extra.FILENAME");
			if (fileName != null &&
				fileName.equals("Podcast12532_cache.dat")) {
				episode.updateMenuItems();
			}
		} else if ("com.stream.alquran.AudioCache.broadcast.DOWNLOADING".equals(action)) {
			String uri = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");
			if (uri != null && uri.length() > 0) {
				if (uri.equals(episode.getCurrentUri())) {
					episode.updateMenuItems();
				}
			}
		} else if ("com.stream.alquran.AudioCache.broadcast.DOWNLOADED".equals(action) ||
				   "com.stream.alquran.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
			String uri = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");
			if (uri != null && uri.length() > 0) {
				if (uri.equals(episode.getCurrentUri())) {
					// The progress bar is looked up lazily and kept on the episode; if the layout
					// has none the field stays null and hiding is skipped.
					if (episode.downloadProgress == null)
						episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
					if (episode.downloadProgress != null)
						episode.downloadProgress.setVisibility(View.GONE);
					episode.updateMenuItems();
					// AUTOPLAY defaults to false when absent; the episode's Download-then-Play
					// fallback intent sets it to true and a plain download sets it to false, so
					// only the former starts playback here.
					boolean autoPlay = intent.getBooleanExtra("com.stream.alquran.extra.AUTOPLAY", false);
					if (autoPlay) {
						Intent playIntent = new Intent("com.stream.alquran.audio.action.PLAY", null, 
								episode.getApplicationContext(), AudioService.class);
						episode.showStatus(CacheState.PLAYING);
						if (uri != null && episode.audioCache != null && episode.playlist != null) {
							// A trackPosition of -1 means no position is known, and setItem then
							// records only the state; otherwise putItem stores the player's
							// position with it. The cache update needs a bound cache and a
							// playlist.
							int trackPosition = -1;
							if (episode.audioService != null)
								trackPosition = episode.audioService.getPosition();
							if (trackPosition != -1)
								episode.audioCache.putItem(uri, trackPosition, CacheState.PLAYING);
							else
								episode.audioCache.setItem(uri, CacheState.PLAYING);
						}
						// The PLAY intent names the track by index and tags player type 2, the
						// same value the episode puts on its own PLAY and START intents and that
						// AudioServiceReceiver requires before acting on state changes.
						playIntent.putExtra("com.stream.alquran.extra.TRACK_INDEX", episode.currentTrack);
						playIntent.putExtra("com.stream.alquran.extra.PLAYER_TYPE", 2);
						episode.startPlayerService(playIntent);
					} else {
						// Without autoplay the file is only marked DOWNLOADED, with the player's
						// position kept when one is available.
						episode.showStatus(CacheState.DOWNLOADED);
						if (uri != null && episode.audioCache != null && episode.playlist != null) {
							int trackPosition = -1;
							if (episode.audioService != null)
								trackPosition = episode.audioService.getPosition();
							if (trackPosition != -1)
								episode.audioCache.putItem(uri, trackPosition, CacheState.DOWNLOADED);
							else
								episode.audioCache.setItem(uri, CacheState.DOWNLOADED);
						}
					}
				}
			}
		} else if ("com.stream.alquran.AudioCache.broadcast.DELETED".equals(action)) {
			String uri = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");
			if (uri != null && uri.length() > 0) {
				if (uri.equals(episode.getCurrentUri())) {
					// No progress bar or menu refresh happens here; after the deleted text,
					// EpisodeStateUpdater3 is posted to run 4500 ms later, and only when the
					// handler exists.
					episode.setStatusText(context.getString(R.string.status_deleted));
					if (episode.handler != null)
						episode.handler.postDelayed(new EpisodeStateUpdater3(this), 4500);
					Toast.makeText(episode, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			}
		} else if ("com.stream.alquran.AudioCache.broadcast.CANCELLED".equals(action)) {
			String uri = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");
			if (uri != null && uri.length() > 0) {
				if (uri.equals(episode.getCurrentUri())) {
					episode.showStatus(CacheState.CANCELLED);
					episode.updateMenuItems();
				}
			}
		} else if ("com.stream.alquran.AudioCache.broadcast.ERROR".equals(action)) {
			String uri = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");
			if (uri != null && uri.length() > 0) {
				if (uri.equals(episode.getCurrentUri())) {
					String errorMessage = intent.getStringExtra("com.stream.alquran.extra.ERROR_MESSAGE");
					// A non-empty ERROR_MESSAGE is shown inside the error_message template;
					// otherwise the generic ERROR label from showStatus is used.
					if (errorMessage != null && errorMessage.length() > 0)
						episode.setStatusText(context.getString(R.string.error_message, errorMessage));
					else 
						episode.showStatus(CacheState.ERROR);
					episode.updateMenuItems();
				}
			}
		} else if ("com.stream.alquran.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
			String audioFile = intent.getStringExtra("com.stream.alquran.extra.FILE");
			// STATUS_CHANGE carries its URI in the FILE extra; a missing, empty or non-current
			// file ends handling early.
			if (audioFile == null || audioFile.length() <= 0 || 
				!audioFile.equals(episode.getCurrentUri()))
				return;
			String status = intent.getStringExtra("com.stream.alquran.extra.STATUS");
			if (status != null) {
				// STATUS must be the exact name of a CacheState constant, since Enum.valueOf
				// throws IllegalArgumentException for any other string; a null status is skipped.
				CacheState newState = CacheState.valueOf(status);
				episode.showStatus(newState);
				episode.updateMenuItems();
			}
		}
	}
}
