package com.stream.alquran;

import android.content.Context;
import android.media.AudioManager;

public final class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
    AudioManager audioManager;
    AudioFocusCallback listener;

    public AudioFocusHelper(Context paramContext, AudioFocusCallback paramAudioFocusCallback) {
        audioManager = ((AudioManager) paramContext.getSystemService("audio"));
        listener = paramAudioFocusCallback;
    }

    public final boolean abandonFocus() {
        return 1 == audioManager.abandonAudioFocus(this);
    }

    /**
     * True only when the manager returns 1; the requested duration hint is passed through
     * unchanged.
     */
    public final boolean requestFocus(int paramInt) {
        return 1 == audioManager.requestAudioFocus(this, 3, paramInt);
    }

    /**
     * Code -3 reports a loss with true, -2 and -1 report a loss with false, and 1 reports a gain.
     * Other codes and a null listener are ignored.
     */
    @Override
    public final void onAudioFocusChange(int paramInt) {
        if (listener != null) {
            switch (paramInt) {
                case -3:
                    listener.onFocusLost(true);
                    break;
                case -2:
                case -1:
                    listener.onFocusLost(false);
                    break;
                case 1:
                    listener.onFocusGained();
                    break;
                default:
                    break;
            }
        }
    }
}
