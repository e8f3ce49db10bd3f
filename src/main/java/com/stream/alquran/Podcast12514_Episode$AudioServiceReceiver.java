/*
 * Keeps the episode page in step with broadcasts from AudioService about playback state, position,
 * track changes and errors. State changes are applied only when the service uses player type 2 and
 * sits on the track this page shows; otherwise the seek bar and buttons return to their idle look.
 * Position updates are both displayed and written to the audio cache keyed by file URI, which is
 * where updateSeekFromCache and updateSeekBar later read the saved position. A track change makes
 * the page follow the service by calling playTrack.
 */
package com.stream.alquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver for state, position and track messages from AudioService.
 */
public class Podcast12514_Episode$AudioServiceReceiver
extends BroadcastReceiver
{
    /**
     * Activity whose methods and fields each handler drives.
     */
    final Podcast12514_Episode activity;

    public Podcast12514_Episode$AudioServiceReceiver(Podcast12514_Episode activityIn)
    {
        super();
        activity = activityIn;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        if ("com.stream.alquran.broadcast.STATE_CHANGED".equals(action))
        {
            String stateName = intent.getStringExtra("com.stream.alquran.extra.STATE");
            // Player type defaults to 0 when missing, which never matches the type 2 this activity
            // sends, so such broadcasts take the idle branch.
            int type =
                intent.getIntExtra("com.stream.alquran.extra.PLAYER_TYPE",
                                   0);
            AudioItem currentItem = 
                (AudioItem) intent.getParcelableExtra("com.stream.alquran.extra.CURRENT_ITEM");

            // Don't bother updating the seek bar if the streaming service
            // isn't associated with this playlist.
            boolean isPlayerActive = false;
            // The service counts as active for this page only when the type is 2, the playlist's
            // current index equals the shown track and the broadcast item isSameAs the playlist's
            // current item. For example, with track 4 shown while the playlist's current index is
            // 2, the idle branch runs.
            if ((type == 2) && 
                (activity.playlist != null) && (currentItem != null))
            {
                int playingIndex = activity.playlist.getCurrentIndex();
                if (playingIndex == activity.currentTrack)
                {
                    AudioItem item = activity.playlist.getCurrentItem();
                    isPlayerActive = currentItem.isSameAs(item);
                }
            }

            if (isPlayerActive)
            {
                // The STATE extra must name a PlaybackState constant; valueOf throws for null or
                // any other name.
                PlaybackState state = PlaybackState.valueOf(stateName);
                activity.updateButtons(state == PlaybackState.Playing);
                
                // Fix the state that is displayed based on the player's state
                if (state == PlaybackState.Playing)
                {
                    // Playing: the seek bar is refreshed from the service, the time label stops
                    // blinking, and a cached state such as DOWNLOADED is shown in place of PLAYING
                    // when the cache has one.
                    activity.updateSeekBar();
                    activity.startLoading();
                    CacheState cacheState = activity.resolveState(activity.getCurrentUri(),  CacheState.PLAYING);
                    activity.showState(cacheState);
                }
                else if (state == PlaybackState.Paused)
                {
                    // Paused: stopLoading starts the blink task, so the current time label blinks.
                    activity.stopLoading();
                    activity.showState(CacheState.PAUSED);
                }
                else if (state == PlaybackState.Stopped)
                {
                    // Stopped: the bar returns to 0 and blinking stops; a cached state wins over
                    // STOPPED, which showState renders as empty text.
                    activity.resetSeekBar();
                    activity.startLoading();

                    CacheState cacheState = activity.resolveState(activity.getCurrentUri(), CacheState.STOPPED);
                    activity.showState(cacheState);
                }
                else if (state == PlaybackState.Preparing)
                {
                    // Preparing: a remote item that the bound cache has not loaded, or any remote
                    // item when no cache is bound, gets the buffering text.
                    activity.startLoading();

                    if (activity.playlist != null)
                    {
                        AudioItem shownItem = activity.playlist.getItem(activity.currentTrack);
                        if (shownItem != null)
                        {
                            if (shownItem.isRemote() && 
                                ((activity.audioCache == null) || 
                                 (!activity.audioCache.isLoaded(shownItem.getUri()))))
                            {
                                activity.setStatusText(activity.getString(R.string.buffering));
                            }
                        }
                    }
                }

                // The same name is parsed again, so this holds exactly when the Playing branch
                // ran; it refreshes the Go to Current Track item.
                if (PlaybackState.valueOf(stateName) == PlaybackState.Playing)
                {
                    activity.updateGotoItem();
                }
            }
            else
            {
                // Idle look for a service playing elsewhere: position 0, the play button, and no
                // blinking.
                activity.resetSeekBar();
                activity.updateButtons(false);
                activity.startLoading();
            }
        }
        else if ("com.stream.alquran.broadcast.POSITION_CHANGED".equals(action))
        {
            String itemUri = intent.getStringExtra("com.stream.alquran.extra.FILE");
            
            // isCurrentFile is false for a null or empty FILE extra, so such broadcasts change
            // nothing.
            if (activity.isCurrentFile(itemUri))
            {
                // Position in milliseconds, 0 when missing, the same unit as the seek bar whose
                // max playTrack sets to the duration times 1000.
                int seekPosition = intent.getIntExtra("com.stream.alquran.extra.SEEK_POSITION", 0);
                
                if (activity.getSeekBar() != null)
                {
                    activity.seekBar.setProgress(seekPosition);
                    activity.setCurrentTime(TimeFormatter.formatMillis(seekPosition));
                }
                
                if (activity.audioCache != null) 
                {
                    // Saving each reported position lets a later visit to this track show where
                    // playback stood.
                    activity.audioCache.putInt(itemUri, seekPosition);
                }
            }
        }
        else if ("com.stream.alquran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
        {
            // The audio service broadcasts this when the metadata information
            // changes, but the podcast player doesn't have any GUI spots to
            // upgrade.
        }
        else if ("com.stream.alquran.broadcast.TRACK_CHANGED".equals(action))
        {
            // The audio service moved to a different track.
            int newTrack = intent.getIntExtra("com.stream.alquran.extra.TRACK_INDEX", -1);
            // TRACK_INDEX defaults to -1; playTrack changes nothing when there is no playlist or
            // no item at that index.
            if (newTrack != activity.currentTrack)
            {
                activity.playTrack(newTrack);
            }
        }
        else if ("com.stream.alquran.broadcast.ERROR".equals(action))
        {
            // The error label is shown only while the activity holds a bound service reference.
            if (activity.audioService != null)
            {
                activity.showState(CacheState.ERROR);
            }
        }
    }
}
