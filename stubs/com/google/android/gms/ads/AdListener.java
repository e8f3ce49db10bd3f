/*
 * Only three callbacks are declared; the library's AdListener also has onAdOpened.
 */
package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads' AdListener (no jar of it is served, and ad services are not part
 * of this build): the callbacks an ad listener overrides; nothing here ever calls them.
 */
public abstract class AdListener {

    public AdListener() {
    }

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLoaded() {
    }
}
