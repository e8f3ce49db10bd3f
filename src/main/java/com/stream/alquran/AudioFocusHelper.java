/*
 * Requests and abandons music-stream audio focus through AudioManager, and turns the system's
 * focus-change codes into AudioFocusCallback calls.
 */
package com.stream.alquran;

import android.content.Context;
import android.media.AudioManager;

public final class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
    AudioManager audioManager;
    AudioFocusCallback listener;

    public AudioFocusHelper(Context paramContext, AudioFocusCallback paramAudioFocusCallback) {
        audioManager = ((AudioManager) paramContext.getSystemService(Context.AUDIO_SERVICE));
        listener = paramAudioFocusCallback;
    }

    /**
     * True only when the system answers AUDIOFOCUS_REQUEST_GRANTED; any other result gives false.
     */
    public final boolean abandonFocus() {
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.abandonAudioFocus(this);
    }

    /**
     * The hint is passed through unchanged, for example AudioManager.AUDIOFOCUS_GAIN for lasting
     * focus, and focus is requested for STREAM_MUSIC.
     */
    public final boolean requestFocus(int durationHint) {
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, durationHint);
    }

    @Override
    public final void onAudioFocusChange(int focusChange) {
        // With no callback set, every change is ignored. A duckable transient loss reports true, a
        // transient or permanent loss reports false, and other codes apart from AUDIOFOCUS_GAIN,
        // such as a transient gain, are dropped.
        if (listener != null) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    listener.onFocusLost(true);
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                case AudioManager.AUDIOFOCUS_LOSS:
                    listener.onFocusLost(false);
                    break;
                case AudioManager.AUDIOFOCUS_GAIN:
                    listener.onFocusGained();
                    break;
                default:
                    break;
            }
        }
    }
}
