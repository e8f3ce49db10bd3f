/*
 * Receives audio service broadcasts and applies them to the episode screen. A state change is
 * applied only when the playlist's current index equals the episode's track and the broadcast item
 * matches the playlist's current item. Any other state change resets the screen to 0:00 with the
 * play button shown. Position updates move the seek bar and store the position in the cache
 * service, and a track change reloads the episode at the new index.
 */
package com.stream.alquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast12517_Episode$AudioServiceReceiver extends BroadcastReceiver
{

	final Podcast12517_Episode episode;

	public Podcast12517_Episode$AudioServiceReceiver(Podcast12517_Episode episode)
	{
		super();
		this.episode = episode;
	}

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        if("com.stream.alquran.broadcast.STATE_CHANGED".equals(action))
        {
            String state = intent.getStringExtra("com.stream.alquran.extra.STATE");
            int playerType = intent.getIntExtra("com.stream.alquran.extra.PLAYER_TYPE", 0);
            AudioItem item = (AudioItem)intent.getParcelableExtra("com.stream.alquran.extra.CURRENT_ITEM");
            // only process updates for the media player and the track shown here
            boolean processState = playerType == 2 && episode.playlist != null;
            if(processState)
            {
                // The checks are nested so that item and playlist are known to be non-null before
                // isSameAs dereferences them.
                processState = item != null && episode.playlist.getCurrentIndex() == episode.trackIndex;
                if(processState)
                    processState = item.isSameAs(episode.playlist.getCurrentItem());
            }
            if(processState)
            {
                // Only the Playing state also re-evaluates whether the go-to-current-track menu
                // item should show.
                Podcast12517_Episode.applyPlaybackState(episode, PlaybackState.valueOf(state));
                if(PlaybackState.valueOf(state) == PlaybackState.Playing)
                    episode.refreshGotoItem();
            } else
            {
                // For a broadcast about another track or player, the seek bar and the time go back
                // to 0:00 and the play button is shown.
                episode.resetProgress();
                Podcast12517_Episode.showPlayButton(episode);
                episode.startBufferingIndicator();
            }
        } else
        if("com.stream.alquran.broadcast.POSITION_CHANGED".equals(action))
        {
            String uri = intent.getStringExtra("com.stream.alquran.extra.FILE");
            // isCurrentFile rejects null and empty URIs, so a missing FILE extra is ignored.
            if(episode.isCurrentFile(uri))
            {
                int position = intent.getIntExtra("com.stream.alquran.extra.SEEK_POSITION", 0);
                if(episode.getSeekBar() != null)
                {
                    episode.seekBar.setProgress(position);
                    episode.setCurrentTimeText(TimeFormatter.formatMillis(position));
                }
                if(episode.cacheService != null)
                {
                    // The position is stored per URI, so refreshProgress and updateProgress can
                    // restore it when this track is shown again.
                    episode.cacheService.putInt(uri, position);
                }
            }
        } else
        if("com.stream.alquran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
        {
			// Ignore for this activity
		} else
        if("com.stream.alquran.broadcast.TRACK_CHANGED".equals(action))
        {
            // The track is reloaded only when the index differs from the shown track, so repeated
            // broadcasts for the same track do nothing.
            int currentTrackIndex = intent.getIntExtra("com.stream.alquran.extra.TRACK_INDEX", -1);
            if(currentTrackIndex != episode.trackIndex)
                Podcast12517_Episode.changeTrack(episode, currentTrackIndex);
        } else
        if("com.stream.alquran.broadcast.ERROR".equals(action) && episode.audioService != null)
        {
            Podcast12517_Episode.updateStatus(episode, CacheState.ERROR);
        }
    }
	
}
