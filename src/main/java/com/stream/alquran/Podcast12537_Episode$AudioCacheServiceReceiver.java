/*
 * Receives the cache service's broadcasts and shows them on the episode screen it was built with.
 * Each action is matched by its string. LOADED only checks for the Podcast12537_cache.dat
 * filename. Every other branch reads a uri extra and acts only when it equals the screen's current
 * uri, so events for other tracks are ignored. A finished or already-cached download hides the
 * download bar, sets the status and records the new state in the cache; with the autoplay extra
 * set, it also starts playback through the activity's startAudioService. The activity registers
 * this receiver in onStart and unregisters it in onStop.
 */
package com.stream.alquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

public class Podcast12537_Episode$AudioCacheServiceReceiver extends BroadcastReceiver {
	/**
	 * The screen whose package-private fields and methods every branch reads and changes directly;
	 * the receiver keeps no state of its own.
	 */
	final Podcast12537_Episode activity;

	public Podcast12537_Episode$AudioCacheServiceReceiver(Podcast12537_Episode context) {
		super();
		activity = context;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		
		if ("com.stream.alquran.AudioCache.broadcast.LOADED".equals(action)) {
			String filename = intent.getStringExtra("com.stream.alquran.extra.FILENAME");
			// Only the cache file this screen saves in onStop triggers a menu refresh; loads of
			// other cache files are ignored.
			if (filename != null && filename.equals("Podcast12537_cache.dat")) {
				activity.updateMenuItems();
			}	
		} else if ("com.stream.alquran.AudioCache.broadcast.DOWNLOADING".equals(action)) {
			String uri = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");
			if (uri != null && uri.length() > 0) {
				if (uri.equals(activity.getCurrentUri())) {
					activity.updateMenuItems();
				}
			}
		} else if ("com.stream.alquran.AudioCache.broadcast.DOWNLOADED".equals(action)
				|| "com.stream.alquran.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
			String uri = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");
			if (uri != null && uri.length() > 0) {
				if (uri.equals(activity.getCurrentUri())) {
					if (activity.downloadProgress == null) {
						// The bar is looked up on first use and kept on the activity, where the
						// download receiver finds it too, so whichever event comes first does the
						// lookup.
						activity.downloadProgress = (ProgressBar) activity.findViewById(R.id.download_progress);
					}
					
					if (activity.downloadProgress != null) {
						activity.downloadProgress.setVisibility(View.GONE);
					}
					
					activity.updateMenuItems();

					// A missing autoplay extra reads as false, which takes the branch that only
					// marks the file DOWNLOADED.
					boolean autoplay = intent.getBooleanExtra("com.stream.alquran.extra.AUTOPLAY", false);

					if (autoplay) {
						Intent playServiceIntent = new Intent("com.stream.alquran.audio.action.PLAY", null, activity.getApplicationContext(), AudioService.class);
						
						activity.updateStatusText(CacheState.PLAYING);
						
						// The new state is recorded only while the cache service is bound and a
						// playlist is loaded.
						if (uri != null && activity.audioCache != null && activity.playlist != null) {
							int position = -1;

							if (activity.audioService != null) {
								position = activity.audioService.getPosition();
							}

							// position stays -1 when no audio service is bound, and then setItem
							// stores only the state; otherwise putItem stores the service's
							// playback position with it.
							if (position != -1) {
								activity.audioCache.putItem(uri, position, CacheState.PLAYING);
							} else {
								activity.audioCache.setItem(uri, CacheState.PLAYING);
							}
						}
						
						// trackIndex is the shown episode, whose uri matched above, so the service
						// plays the file that just finished downloading.
						playServiceIntent.putExtra("com.stream.alquran.extra.TRACK_INDEX", activity.trackIndex);
						playServiceIntent.putExtra("com.stream.alquran.extra.PLAYER_TYPE", 2);
						
						activity.startAudioService(playServiceIntent);
					} else {
						activity.updateStatusText(CacheState.DOWNLOADED);
						
						if (uri != null && activity.audioCache != null && activity.playlist != null) {
							int position = -1;

							if (activity.audioService != null) {
								position = activity.audioService.getPosition();
							}
							
							if (position != -1) {
								activity.audioCache.putItem(uri, position, CacheState.DOWNLOADED);
							} else {
								activity.audioCache.setItem(uri, CacheState.DOWNLOADED);
							}
						}
					}
				}
			}
		} else if ("com.stream.alquran.AudioCache.broadcast.DELETED".equals(action)) {
			String uri = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");
			if (uri != null && uri.length() > 0) {
				if (uri.equals(activity.getCurrentUri())) {
					activity.setStatusMessage(context.getString(R.string.status_deleted));
					
					if (activity.handler != null) {
						// The deleted message is left on screen for 4.5 seconds before the posted
						// runnable runs; without a handler nothing is scheduled.
						activity.handler.postDelayed(new ReceiverStateUpdateRunnable(this), 4500);
					}

					Toast.makeText(activity, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			}
		} else if ("com.stream.alquran.AudioCache.broadcast.CANCELLED".equals(action)) {
			String uri = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");
			if (uri != null && uri.length() > 0) {
				if (uri.equals(activity.getCurrentUri())) {
					activity.updateStatusText(CacheState.CANCELLED);
					activity.updateMenuItems();
				}
			}
		} else if ("com.stream.alquran.AudioCache.broadcast.ERROR".equals(action)) {
			String uri = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");
			if (uri != null && uri.length() > 0) {
				if (uri.equals(activity.getCurrentUri())) {
					String errorMessage = intent.getStringExtra("com.stream.alquran.extra.ERROR_MESSAGE");

					// A non-empty message from the service is shown inside the error_message
					// string; a null or empty one falls back to the generic ERROR label.
					if (errorMessage != null && errorMessage.length() > 0) {
						activity.setStatusMessage(context.getString(R.string.error_message, errorMessage));
					} else {
						activity.updateStatusText(CacheState.ERROR);
					}
					
					activity.updateMenuItems();
				}
			}
		} else if ("com.stream.alquran.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
			// This action carries its uri in the FILE extra rather than FROM_URI.
			String uri = intent.getStringExtra("com.stream.alquran.extra.FILE");
			if (uri != null && uri.length() > 0) {
				if (uri.equals(activity.getCurrentUri())) {
					String statusText = intent.getStringExtra("com.stream.alquran.extra.STATUS");
					if (statusText != null) {
						// statusText must be the exact name of a CacheState constant, because
						// valueOf rejects any other string.
						CacheState status = CacheState.valueOf(statusText);
						activity.updateStatusText(status);
						activity.updateMenuItems();
					}
				}
			}
		}
	}
}
