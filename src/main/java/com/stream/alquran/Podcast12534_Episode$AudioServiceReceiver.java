/*
 * Keeps the episode screen in step with playback-service broadcasts: state changes, position
 * ticks, track changes and errors. A state change is applied only when it describes this screen's
 * track; any other state change resets the screen to a not-playing look. Position ticks for the
 * current file move the seek bar and time text, and the position is also written into the cache
 * service.
 */
package com.stream.alquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Listens for broadcasts from AudioService and updates the view as needed.
 */
public class Podcast12534_Episode$AudioServiceReceiver extends BroadcastReceiver {
    final Podcast12534_Episode episode;

    public Podcast12534_Episode$AudioServiceReceiver(Podcast12534_Episode episode) {
        this.episode = episode;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.stream.alquran.broadcast.STATE_CHANGED".equals(action)) {
            String state = intent.getStringExtra("com.stream.alquran.extra.STATE");
            int playerType = intent.getIntExtra("com.stream.alquran.extra.PLAYER_TYPE", 0);
            AudioItem currentItem = (AudioItem) intent.getParcelableExtra("com.stream.alquran.extra.CURRENT_ITEM");
            // The state is applied only for player type 2, the type this activity sends. The
            // playlist's current index must equal the shown track, and the broadcast item must
            // match the playlist's current item. Any other broadcast, such as another track
            // starting, zeroes the progress and shows Play.
            if ((playerType == 2) && (this.episode.playlist != null) && (currentItem != null)
                    && (this.episode.playlist.getCurrentIndex() == this.episode.trackIndex)
                    && currentItem.isSameAs(this.episode.playlist.getCurrentItem())) {
                Podcast12534_Episode.applyPlaybackState(this.episode, PlaybackState.valueOf(state));
                // valueOf throws on a null or unknown state name.
                if (PlaybackState.valueOf(state) == PlaybackState.Playing) {
                    this.episode.updateGotoItemVisibility();
                }
            } else {
                this.episode.resetProgress();
                Podcast12534_Episode.showPlayButton(this.episode);
                // startProgressTimer stops the paused blink and leaves the time text visible.
                this.episode.startProgressTimer();
            }
        } else if ("com.stream.alquran.broadcast.POSITION_CHANGED".equals(action)) {
            String file = intent.getStringExtra("com.stream.alquran.extra.FILE");
            if (this.episode.isCurrentFile(file)) {
                int position = intent.getIntExtra("com.stream.alquran.extra.SEEK_POSITION", 0);
                // getSeekBar finds the view again if onStop cleared the seekBar field.
                if (this.episode.getSeekBar() != null) {
                    this.episode.seekBar.setProgress(position);
                    this.episode.setCurrentTimeText(TimeFormatter.formatMillis(position));
                }
                if (this.episode.audioCacheService != null) {
                    // Stores the position in milliseconds under the file's URI;
                    // updateProgressFromCache and updateSeekBar read it back later.
                    this.episode.audioCacheService.putInt(file, position);
                }
            }
        } else if ("com.stream.alquran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            // The now playing text is not shown on this screen.
        } else if ("com.stream.alquran.broadcast.TRACK_CHANGED".equals(action)) {
            int trackIndex = intent.getIntExtra("com.stream.alquran.extra.TRACK_INDEX", -1);
            // Only a different index reloads the screen, so repeated broadcasts for the shown
            // track don't redraw it.
            if (trackIndex != this.episode.trackIndex) {
                Podcast12534_Episode.showTrack(this.episode, trackIndex);
            }
        } else if ("com.stream.alquran.broadcast.ERROR".equals(action)) {
            // The error status is shown only while the playback service is bound.
            if (this.episode.audioService != null) {
                Podcast12534_Episode.displayStatus(this.episode, CacheState.ERROR);
            }
        }
        return;
    }
}
