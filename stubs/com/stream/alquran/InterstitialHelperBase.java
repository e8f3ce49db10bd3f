package com.stream.alquran;

import android.content.Context;

/**
 * Stand-in for the shared state of the interstitial ad (Google Mobile Ads): the context it was
 * shown in and the audio it paused. No ad is shown in this build, so nothing is ever paused.
 */
class InterstitialHelperBase {

    static Context adContext;

    static boolean audioPausedForAd;

    static boolean audioPaused;

    static AudioItem pendingAudioItem;

    /** The ad has closed: the audio is no longer held for it. */
    static void resumeAfterAd(final Context context) {
        audioPausedForAd = false;
    }
}
