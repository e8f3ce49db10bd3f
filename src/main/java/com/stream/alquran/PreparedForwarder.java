/*
 * Receives the platform's prepared callback, sets the wrapper to PREPARED first, then passes the
 * event to the wrapper's own prepared listener if present.
 */
package com.stream.alquran;

import android.media.MediaPlayer;

final class PreparedForwarder implements MediaPlayer.OnPreparedListener {

    @Override
    public final void onPrepared(MediaPlayer mp) {
        owner.setState(PlayerState.PREPARED);
        if(owner.preparedListener != null) owner.preparedListener.onPrepared(mp);
    }

    final MediaPlayerWrapper owner;

    PreparedForwarder(MediaPlayerWrapper ownr) {
        owner = ownr;
    }
}
