/*
 * Sets the wrapper to ERROR on any platform error, and reports the error handled only when the
 * wrapper's own error listener exists and returns true.
 */
package com.stream.alquran;

import android.media.MediaPlayer;

final class ErrorForwarder implements MediaPlayer.OnErrorListener {

    @Override
    public final boolean onError(MediaPlayer mp, int what, int extra) {
        owner.setState(PlayerState.ERROR);
        return owner.errorListener != null && owner.errorListener.onError(mp, what, extra);
    }

    final MediaPlayerWrapper owner;

    ErrorForwarder(MediaPlayerWrapper plyr) {
        owner = plyr;
    }
}
