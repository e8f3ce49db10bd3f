package com.stream.alquran;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.ads.AdListener;

/**
 * An {@link AdListener} for the interstitial ad.
 */
final class InterstitialAdListener extends AdListener {

    /** The interstitial ad controller this listener listens for. */
    private final InterstitialAdController owner;

    /**
     * Construct this listener for the given controller.
     *
     * @param controller the controller containing the interstitial ad
     *                   this listener listens to
     */
    InterstitialAdListener(final InterstitialAdController controller) {
        // Only the controller is kept. The shared ad and audio state lives in static fields of
        // InterstitialHelperBase.
        super();
        owner = controller;
    }

    /**
     * Closing clears the ad first, so onClosed at the end never sees the closed ad. Audio is
     * resumed only if it was paused for this ad.
     */
    @Override
    public void onAdClosed() {
        // Remove the interstitial ad reference.
        owner.interstitial = null;

        final Context context = InterstitialHelperBase.adContext;

        if ((null != context) && InterstitialHelperBase.audioPausedForAd) {
            InterstitialHelperBase.resumeAfterAd(context);

            // A queued item goes to AudioService and is then cleared, so it is sent once. Without
            // one, the paused flag is simply reset.
            if (null != InterstitialHelperBase.pendingAudioItem) {
                final Intent playIfPausedIntent = new Intent(
                                "com.stream.alquran.audio.action.PLAY_IF_PAUSED",
                                null,
                                context,
                                AudioService.class);
                playIfPausedIntent.putExtra("com.stream.alquran.extra.AUDIO_ITEM",
                        InterstitialHelperBase.pendingAudioItem);
                context.startService(playIfPausedIntent);
                InterstitialHelperBase.pendingAudioItem = null;
            } else {
                InterstitialHelperBase.audioPaused = false;
            }
        }

        // The context is dropped after use so the static field does not hold it past the ad.
        InterstitialHelperBase.adContext = null;

        owner.onClosed();
    }

    /**
     * onLoadFinished runs before the reference is cleared. onLoadFailed runs after, so it sees no
     * ad.
     */
    @Override
    public void onAdFailedToLoad(int errorCode) {
        owner.onLoadFinished();

        // Remove the interstitial ad reference.
        owner.interstitial = null;

        owner.onLoadFailed();
    }

    @Override
    public void onAdLoaded() {
        owner.onLoadFinished();
    }
}
