package com.stream.alquran;

/**
 * Stand-in for the controller of an interstitial ad (Google Mobile Ads); ad services are not part
 * of this build, so no ad is ever loaded and nothing waits for one.
 */
final class InterstitialAdController {

    /** The loaded interstitial ad; stays null here. */
    Object interstitial;

    void onLoadFinished() {
    }

    void onLoadFailed() {
    }

    void onClosed() {
    }
}
