/*
 * Receives playback broadcasts from the audio service and keeps the episode screen's buttons, seek
 * bar, status line and blinking time indicator in step. A STATE_CHANGED broadcast is applied only
 * when it comes from player type 2 and describes the track this screen shows. Any other state
 * change resets the controls to idle. Position updates are both shown and stored in the cache
 * service under the track URI, where updateCachedProgress and syncPlaybackUi read them back.
 */
package com.stream.alquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast12535_Episode$AudioServiceReceiver extends BroadcastReceiver {
    final Podcast12535_Episode episode;

    public Podcast12535_Episode$AudioServiceReceiver(Podcast12535_Episode episode) {
        super();
        this.episode = episode;
    }

    /**
     * Null-safe conversion from a STATE name; null or an unknown name returns null, and onReceive
     * then ignores the broadcast.
     */
    private static PlaybackState parseState(String value) {
        if (value == null) {
            return null;
        }
        try {
            return PlaybackState.valueOf(value);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    	
    	String action = intent.getAction();
        if ("com.stream.alquran.broadcast.STATE_CHANGED".equals(action)) {
            String receivedState = intent.getStringExtra("com.stream.alquran.extra.STATE");
            int playerType = intent.getIntExtra("com.stream.alquran.extra.PLAYER_TYPE", 0);
            AudioItem audioItem = (AudioItem) intent.getParcelableExtra("com.stream.alquran.extra.CURRENT_ITEM");
            PlaybackState state = parseState(receivedState);
            if (state == null) {
                return;
            }
           
            // All checks must pass: player type 2, a playlist, a broadcast item equal to the
            // playlist's current item, and that current index equal to the shown track. Example:
            // the service plays track 3 while the user views track 5, so the else branch resets
            // this screen's controls.
            if ((playerType == 2) &&
                    (episode.playlist != null) &&
                    audioItem != null && episode.playlist.getCurrentIndex() == episode.currentTrack &&
                    audioItem.isSameAs(episode.playlist.getCurrentItem())) {
                episode.updateButtons(state == PlaybackState.Playing);

                if (state == PlaybackState.Playing) {
                    episode.syncPlaybackUi();
                    episode.stopIndicator();

                    // A stored cache state such as DOWNLOADED takes precedence; PLAYING is shown
                    // only when the cache reports NONE or no cache service is bound.
                    CacheState cacheState = episode.resolveCacheState(episode.getCurrentUri(), CacheState.PLAYING);
                    episode.showCacheState(cacheState);
                }
                else if (state == PlaybackState.Paused) {
                    // Paused starts the blinking of the current-time text, driven by the episode's
                    // indicator task.
                    episode.startIndicator();
                    episode.showCacheState(CacheState.PAUSED);
                }
                else if (state == PlaybackState.Stopped) {
                    episode.resetProgress();
                    episode.stopIndicator();
                    CacheState cacheState = episode.resolveCacheState(episode.getCurrentUri(), CacheState.STOPPED);
                    episode.showCacheState(cacheState);
                }
                else if (state == PlaybackState.Preparing)
                {
                    episode.stopIndicator();

                    if (episode.playlist != null) {
                    	AudioItem audioPlaylistItem = episode.playlist.getItem(episode.currentTrack);
                    	// Buffering is shown only for remote items not yet in the cache; with no
                    	// cache service, every remote item counts as not loaded.
                    	if (audioPlaylistItem != null && audioPlaylistItem.isRemote() &&
                    			(episode.cacheService == null || !episode.cacheService.isLoaded(audioPlaylistItem.getUri()))) {
                    		episode.setStatusMessage(episode.getString(R.string.buffering));
                    	}

                    }
                }

                // Playing can change whether the playlist's current index differs from the shown
                // track, which decides the goto entry's visibility.
                if (state == PlaybackState.Playing) {
                    episode.updateGotoMenu();
                }
            } else {
                episode.resetProgress();
                episode.updateButtons(false);
                episode.stopIndicator();
            }
        }
        else if ("com.stream.alquran.broadcast.POSITION_CHANGED".equals(action)) {
            String fileUri = intent.getStringExtra("com.stream.alquran.extra.FILE");
            // isCurrentTrack rejects null and empty FILE extras, so untagged updates are ignored.
            if (episode.isCurrentTrack(fileUri)) {
                int seekPosition = intent.getIntExtra("com.stream.alquran.extra.SEEK_POSITION", 0);

                // getSeekBar looks the view up lazily; when it is absent, the position is still
                // stored below.
                if (episode.getSeekBar() != null) {
                	episode.seekBar.setProgress(seekPosition);
                    String formattedTime = TimeFormatter.formatMillis(seekPosition);
                    episode.setCurrentTime(formattedTime);
                }

                if (episode.cacheService != null) {
                	// The stored position is what playItem and showTrack restore when the user
                	// comes back to this track.
                	episode.cacheService.putInt(fileUri, seekPosition);
                }
            }
        }
        else if ("com.stream.alquran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            // Now-playing text is not shown on this screen.
        }
        else if ("com.stream.alquran.broadcast.TRACK_CHANGED".equals(action)) {
            int trackIndex = intent.getIntExtra("com.stream.alquran.extra.TRACK_INDEX", -1);
            // The displayed track switches only when the index differs and the playlist accepts
            // it; showTrack repeats the validity check itself.
            if (trackIndex != episode.currentTrack && episode.playlist != null &&
                    episode.playlist.isValidIndex(trackIndex)) {
                episode.showTrack(trackIndex);
            }
        }
        else if ("com.stream.alquran.broadcast.ERROR".equals(action)) {
            // Errors are shown only while an audio service is bound.
            if (episode.audioService != null) {
                episode.showCacheState(CacheState.ERROR);
            }
        }
    }
}
