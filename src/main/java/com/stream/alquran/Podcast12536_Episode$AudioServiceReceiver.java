/*
 * Receives audio-service broadcasts and applies them to one episode screen. A state change goes
 * through applyPlaybackState only when it comes from player type 2 and the playlist's current item
 * is the track this screen shows. Any other state change resets the seek bar, shows the play
 * button and shows the current time. Position broadcasts for the current uri move the seek bar and
 * also store the position in the cache, so showing the track later can restore it. A track change
 * redraws the screen only when the index differs from the shown one.
 */
package com.stream.alquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast12536_Episode$AudioServiceReceiver extends BroadcastReceiver
{
    /**
     * The screen this receiver updates, fixed at construction.
     */
    final Podcast12536_Episode episode;

    public Podcast12536_Episode$AudioServiceReceiver(Podcast12536_Episode episode) {
        this.episode = episode;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();

        if ("com.stream.alquran.broadcast.STATE_CHANGED".equals(action)) {
            String stateText = intent.getStringExtra("com.stream.alquran.extra.STATE");
            int playerType = intent.getIntExtra("com.stream.alquran.extra.PLAYER_TYPE", 0);
            AudioItem currentAudioItem = intent.getParcelableExtra("com.stream.alquran.extra.CURRENT_ITEM");

            // only respond to the state if it was broadcast by this player type and is about this track
            if (playerType == 2
                    && episode.playlist != null 
                    && currentAudioItem != null
                    && episode.playlist.getCurrentIndex() == episode.trackIndex  
                    && currentAudioItem.isSameAs(episode.playlist.getCurrentItem()))
            {
                // PlaybackState.valueOf throws if STATE is missing or names no constant, so the
                // service must send an exact constant name.
                Podcast12536_Episode.applyPlaybackState(episode, PlaybackState.valueOf(stateText));

                if ((PlaybackState.valueOf(stateText) == PlaybackState.Playing)) {
                    // In this branch the playlist's current index equals trackIndex. Once playing,
                    // the goto-current-track item can therefore be re-evaluated and hidden.
                    episode.updateGotoItem();
                }
            }
            else {
                // The broadcast concerns another player type or another track, so this screen's
                // track is shown as idle at position 0.
                episode.resetProgress();

                Podcast12536_Episode.showPlayButton(episode);
                episode.startProgressTimer();
            }
        }
        else if ("com.stream.alquran.broadcast.POSITION_CHANGED".equals(action)) {
            String fileName = intent.getStringExtra("com.stream.alquran.extra.FILE");

            // isCurrentUri rejects a null or empty name, so a broadcast without FILE is ignored.
            if (episode.isCurrentUri(fileName)) {
                int position = intent.getIntExtra("com.stream.alquran.extra.SEEK_POSITION", 0);

                // adjust the seek bar
                if (episode.getSeekBar() != null) {
                    episode.seekBar.setProgress(position);
                    episode.setCurrentTime(com.stream.alquran.TimeFormatter.formatMillis(position));
                }
                
                // update the cache item
                if (episode.audioCache != null) {
                    // Storing the position per uri lets refreshProgress and syncProgress restore
                    // it the next time this track is shown.
                    episode.audioCache.putInt(fileName, position);
                }
            }
        }
        else if ("com.stream.alquran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            // the now playing text is not shown here
        }
        else if ("com.stream.alquran.broadcast.TRACK_CHANGED".equals(action)) {
            int playlistIndex = intent.getIntExtra("com.stream.alquran.extra.TRACK_INDEX", -1);

            // An equal index skips the full redraw that showTrack performs.
            if (playlistIndex != episode.trackIndex) {
                Podcast12536_Episode.displayTrack(episode, playlistIndex);
            }
        }
        else if ("com.stream.alquran.broadcast.ERROR".equals(action)) {
            if (episode.audioService != null) {
                // The error status is shown only while the screen is bound; onStop sets
                // audioService to null.
                Podcast12536_Episode.displayStatus(episode, CacheState.ERROR);
            }
        }
    }
}
