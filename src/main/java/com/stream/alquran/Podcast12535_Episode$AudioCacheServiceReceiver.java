/*
 * Receives audio cache service broadcasts and mirrors them onto the episode screen it was built
 * with. onReceive matches each action in turn. All handlers except LOADED act only when the
 * broadcast's URI extra equals episode.getCurrentUri(), so events for other tracks are ignored.
 * The handlers write straight into the episode's fields (downloadProgress, cacheService, handler)
 * and call its refresh methods. When a finished download carries the autoplay flag, the handler
 * also records the state and starts playback through the episode.
 */
package com.stream.alquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

public class Podcast12535_Episode$AudioCacheServiceReceiver extends BroadcastReceiver {
    /**
     * Set once by the constructor; every handler dereferences it without a null check.
     */
    final Podcast12535_Episode episode;

    public Podcast12535_Episode$AudioCacheServiceReceiver(Podcast12535_Episode episode) {
        super();
        this.episode = episode;
    }

    /**
     * Maps a STATUS extra to a CacheState by constant name; an unknown name yields null so the
     * caller can skip it instead of throwing. valueOf throws NullPointerException on null, which
     * is not caught here, so the caller must check for null first.
     */
    private static CacheState parseCacheState(String value) {
        try {
            return CacheState.valueOf(value);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // LOADED is matched on the FILENAME extra rather than a track URI; only the name that
        // onStop saves the cache under triggers a menu refresh, because menu visibility depends on
        // what the cache reports.
        if ("com.stream.alquran.AudioCache.broadcast.LOADED".equals(action)) {
            String uri = intent.getStringExtra("com.stream.alquran.extra.FILENAME");
            if (uri != null && uri.equals("Podcast12535_cache.dat")) {
                episode.refreshMenuItems();
            }
        } else if ("com.stream.alquran.AudioCache.broadcast.DOWNLOADING".equals(action)) {
            String uri = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");
            // The length check matters because getCurrentUri returns "" when no track is shown;
            // without it an empty extra would match that empty URI.
            if (uri != null && uri.length() > 0 && uri.equals(episode.getCurrentUri())) {
                episode.refreshMenuItems();
            }
        } else if ("com.stream.alquran.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                "com.stream.alquran.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
            String uri = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");
            if (uri != null && uri.length() > 0 && uri.equals(episode.getCurrentUri())) {
                // Looked up lazily; the view may be absent, so the hide below is guarded
                // separately.
                if (episode.downloadProgress == null) {
                    episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
                }
                if (episode.downloadProgress != null) {
                    episode.downloadProgress.setVisibility(View.GONE);
                }
                
                episode.refreshMenuItems();
                
                // AUTOPLAY asks for playback once the file is cached; the two branches differ only
                // in the state shown and stored.
                boolean wasPlaying = intent.getBooleanExtra("com.stream.alquran.extra.AUTOPLAY", false);
                if (wasPlaying) {
                	Intent playIntent = new Intent("com.stream.alquran.audio.action.PLAY", null, episode.getApplicationContext(), AudioService.class);
                	
                	episode.showCacheState(CacheState.PLAYING);
                	
                	// Stores the state together with the player's current position when an audio
                	// service is bound; seekTo stays -1 otherwise, and then only the state is
                	// stored through setItem.
                	if (uri != null && episode.cacheService != null && episode.playlist != null) {
	            		int seekTo = -1;
	            		if (episode.audioService != null) {
	            			seekTo = episode.audioService.getPosition();
	            		}

	            		if (seekTo != -1) {
	            			episode.cacheService.putItem(uri, seekTo, CacheState.PLAYING);
	            		} else {
	            			episode.cacheService.setItem(uri, CacheState.PLAYING);
	            		}
                	}
                	
                	// The track index and player type 2 match what playItem sends, and
                	// AudioServiceReceiver applies state changes only for player type 2.
                	playIntent.putExtra("com.stream.alquran.extra.TRACK_INDEX", episode.currentTrack);
                	playIntent.putExtra("com.stream.alquran.extra.PLAYER_TYPE", 2);
                    episode.startAudioIntent(playIntent);
                }
                else {
                	// Without autoplay the track is only marked DOWNLOADED, with the same position
                	// handling as above.
                	episode.showCacheState(CacheState.DOWNLOADED);
                	
                	if (uri != null && episode.cacheService != null && episode.playlist != null) {
	                	int seekTo = -1;
	            		if (episode.audioService != null) {
	            			seekTo = episode.audioService.getPosition();
	            		}

	            		if (seekTo != -1) {
	            			episode.cacheService.putItem(uri, seekTo, CacheState.DOWNLOADED);
	            		} else {
	            			episode.cacheService.setItem(uri, CacheState.DOWNLOADED);
	            		}
                	}
                }
            }
        } else if ("com.stream.alquran.AudioCache.broadcast.DELETED".equals(action)) {
            final String uri = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");
            if (uri != null && uri.length() > 0 && uri.equals(episode.getCurrentUri())) {
                episode.setStatusMessage(context.getString(R.string.status_deleted));
                if (episode.handler != null) {
                    // The deleted message stays on screen for 4500 ms, until the posted
                    // EpisodeCacheStateRunnable3 runs with this receiver.
                    episode.handler.postDelayed(new EpisodeCacheStateRunnable3(this), 4500);
                }
                Toast.makeText(episode, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
            }
        } else if ("com.stream.alquran.AudioCache.broadcast.CANCELLED".equals(action)) {
            final String uri = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");
            if (uri != null && uri.length() > 0 && uri.equals(episode.getCurrentUri())) {
                episode.showCacheState(CacheState.CANCELLED);
                episode.refreshMenuItems();
            }
        } else if ("com.stream.alquran.AudioCache.broadcast.ERROR".equals(action)) {
            final String uri = intent.getStringExtra("com.stream.alquran.extra.FROM_URI");
            if (uri != null && uri.length() > 0 && uri.equals(episode.getCurrentUri())) {
                final String errorMessage = intent.getStringExtra("com.stream.alquran.extra.ERROR_MESSAGE");
                // A non-empty ERROR_MESSAGE is shown through the error_message format; otherwise
                // the generic ERROR label is used.
                if (errorMessage != null && errorMessage.length() > 0) {
                    episode.setStatusMessage(context.getString(R.string.error_message, errorMessage));
                } else {
                    episode.showCacheState(CacheState.ERROR);
                }

                episode.refreshMenuItems();
            }
        } else if ("com.stream.alquran.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
            // STATUS_CHANGE carries the track in the FILE extra, not FROM_URI, but it is still
            // compared against the current track URI.
            String filename = intent.getStringExtra("com.stream.alquran.extra.FILE");
            if (filename != null && filename.length() > 0 &&
                    filename.equals(episode.getCurrentUri())) {
                String status = intent.getStringExtra("com.stream.alquran.extra.STATUS");
                if (status != null) {
                    CacheState state = parseCacheState(status);
                    // Unknown status names are dropped silently, leaving the status text and menus
                    // unchanged.
                    if (state != null) {
                        episode.showCacheState(state);
                        episode.refreshMenuItems();
                    }
                }
            }
        }
    }
}
