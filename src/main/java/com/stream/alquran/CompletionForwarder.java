/*
 * Receives the platform player's completion callback, marks the wrapper PLAYBACK_COMPLETED, then
 * passes the event on to the wrapper's completion listener if one is set.
 */
package com.stream.alquran;

import android.media.MediaPlayer;

final class CompletionForwarder implements MediaPlayer.OnCompletionListener {

    @Override
    public final void onCompletion(MediaPlayer mp) {
        owner.setState(PlayerState.PLAYBACK_COMPLETED);
        if(owner.completionListener != null) owner.completionListener.onCompletion(mp);
    }

    final MediaPlayerWrapper owner;

    CompletionForwarder(MediaPlayerWrapper mplayer) {
        owner = mplayer;
    }
}
