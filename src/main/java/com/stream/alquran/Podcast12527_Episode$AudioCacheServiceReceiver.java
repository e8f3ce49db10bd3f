/*
 * Mirrors broadcasts from the audio cache service onto the episode screen it was built with. Apart
 * from LOADED, every event is handled only when its URI equals the episode's current track, so
 * events for other tracks in the playlist are dropped. Completed or already-cached downloads hide
 * the download bar and record the new cache state, with the player's position when one is known.
 * When the broadcast asks for auto-play, they also start playback through the audio service. Other
 * events set the status text, show a delayed reset or a toast, and refresh the episode's menu
 * items.
 */
package com.stream.alquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

public class Podcast12527_Episode$AudioCacheServiceReceiver extends BroadcastReceiver
{
	/**
	 * The episode whose views, services and fields this receiver reads and changes; set once at
	 * construction.
	 */
	final Podcast12527_Episode episode;

	public Podcast12527_Episode$AudioCacheServiceReceiver(Podcast12527_Episode episode)
	{
		this.episode = episode;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		
		// LOADED reports a whole cache file rather than one track, so it is matched by file name;
		// only the file that the episode saves in onStop counts.
		if ("com.stream.alquran.AudioCache.broadcast.LOADED".equals(action)) {

			String filename = intent.getStringExtra("com.stream.alquran.extra.FILENAME");

			if (filename != null && filename.equals("Podcast12527_cache.dat")) {

				episode.updateMenuItems();
			}
		}					

		else if ("com.stream.alquran.AudioCache.broadcast.DOWNLOADING".equals(action)) {

			String uri = 
				intent.getStringExtra("com.stream.alquran.extra.FROM_URI");

			// Only the track now shown on screen is updated; broadcasts for any other URI are
			// ignored.
			if (uri != null && uri.length() > 0 && 
					uri.equals(episode.getCurrentUri())) {

				episode.updateMenuItems();
			}							
		}

		else {

			// DOWNLOADED and ALREADY_IN_CACHE take the same path, because in both cases the file
			// is now local.
			boolean isDownloadedAction = 
				"com.stream.alquran.AudioCache.broadcast.DOWNLOADED".equals(action);
			
			boolean isAlreadyInCacheAction = 
				"com.stream.alquran.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action);
			
			if (isDownloadedAction || isAlreadyInCacheAction) {
				
				String uri = 
					intent.getStringExtra("com.stream.alquran.extra.FROM_URI");

				if (uri != null && uri.length() > 0 && 
						uri.equals(episode.getCurrentUri())) {

					// The bar is looked up once and cached on the episode; it stays null if the
					// layout has no such view, hence the second null check.
					if (episode.downloadProgress == null)
						episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);

					if (episode.downloadProgress != null)
						episode.downloadProgress.setVisibility(View.GONE);

					episode.updateMenuItems();
					
					// A missing extra counts as false, so such a broadcast only marks the item as
					// downloaded.
					boolean autoPlay = intent.getBooleanExtra("com.stream.alquran.extra.AUTOPLAY", false);
					
					CacheState state;
					
					if (autoPlay) {

						Intent playIntent = new Intent("com.stream.alquran.audio.action.PLAY", null,
								episode.getApplicationContext(), AudioService.class);
						
						episode.setStatus(state = CacheState.PLAYING);
						
						if (uri != null && episode.audioCache != null && episode.playlist != null) {

							// -1 stands for no known position, either because the audio service is
							// unbound or because it reports -1; setItem then stores the state
							// alone, and putItem stores the state together with the position.
							int position = -1;

							if (episode.audioService != null)
								position = episode.audioService.getPosition();

							if (position != -1) {

								episode.audioCache.putItem(uri, position, CacheState.PLAYING);

							} else {

								episode.audioCache.setItem(uri, CacheState.PLAYING);
							}
						}
						
						// Player type 2 is the same value the audio receiver requires before it
						// treats a state change as this screen's playback.
						playIntent.putExtra("com.stream.alquran.extra.TRACK_INDEX", episode.currentTrack);
						
						playIntent.putExtra("com.stream.alquran.extra.PLAYER_TYPE", 2);
						
						// Starts the service, and binds it if it is not yet bound; if it is
						// already bound, this only refreshes the seek bar.
						episode.startAudioService(playIntent);
						
					} else {
						
						episode.setStatus(state = CacheState.DOWNLOADED);

						if (uri != null && episode.audioCache != null && episode.playlist != null) {

							int position = -1;

							if (episode.audioService != null)
								position = episode.audioService.getPosition();

							if (position != -1) {

								episode.audioCache.putItem(uri, position, CacheState.DOWNLOADED);

							} else {

								episode.audioCache.setItem(uri, CacheState.DOWNLOADED);
							}
						}
					}													
				}				
			}

			else if ("com.stream.alquran.AudioCache.broadcast.DELETED".equals(action)) {

				String uri = 
					intent.getStringExtra("com.stream.alquran.extra.FROM_URI");

				if (uri != null && uri.length() > 0 && 
						uri.equals(episode.getCurrentUri())) {

					episode.setStatusText(context.getString(R.string.status_deleted));					
					
					if (episode.handler != null) {
					
						final long delayMS = 4500;
					
						// The deleted message stays for 4500 ms, and then StatusResetTask, given
						// this receiver, runs on the episode's handler.
						episode.handler.postDelayed(new StatusResetTask(this), delayMS);
					}
					
					Toast.makeText(episode, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();

				}

			}

			else if ("com.stream.alquran.AudioCache.broadcast.CANCELLED".equals(action)) {

				String uri = 
					intent.getStringExtra("com.stream.alquran.extra.FROM_URI");

				if (uri != null && uri.length() > 0 && 
						uri.equals(episode.getCurrentUri())) {

					episode.setStatus(CacheState.CANCELLED);
					episode.updateMenuItems();
				}							
			}

			else if ("com.stream.alquran.AudioCache.broadcast.ERROR".equals(action)) {

				String uri = 
					intent.getStringExtra("com.stream.alquran.extra.FROM_URI");

				if (uri != null && uri.length() > 0 && 
						uri.equals(episode.getCurrentUri())) {

					String message = 
						intent.getStringExtra("com.stream.alquran.extra.ERROR_MESSAGE");

					// A non-empty message from the service is shown instead of the generic ERROR
					// label.
					if (message != null && message.length() > 0) {

						episode.setStatusText(context.getString(R.string.error_message, message));

					} else {

						episode.setStatus(CacheState.ERROR);
					}

					episode.updateMenuItems();
				}							

			}

			else if ("com.stream.alquran.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {

				// STATUS_CHANGE names its item in the FILE extra, not in FROM_URI.
				String uri = 
					intent.getStringExtra("com.stream.alquran.extra.FILE");

				if (uri != null && uri.length() > 0 && 
						uri.equals(episode.getCurrentUri())) {

					String statusName = 
						intent.getStringExtra("com.stream.alquran.extra.STATUS");

					if (statusName != null) {

						// valueOf throws IllegalArgumentException unless the status string is
						// exactly the name of a CacheState constant.
						CacheState state = CacheState.valueOf(statusName);

						episode.setStatus(state);
						episode.updateMenuItems();
					}
				}							
			}
			
		} // end else
		
	}
	
}
