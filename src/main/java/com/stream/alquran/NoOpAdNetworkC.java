/*
 * Banner ad that does nothing: each override returns 0 or false. Callers get no layout or stub id,
 * shouldShow is always false, and onViewInflated, show and showAnimated all report failure
 * whatever arguments they receive.
 */
package com.stream.alquran;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/** No ad network - no op. */
public final class NoOpAdNetworkC extends BannerAd {

    @Override
    protected int getLayoutResource() {
        // Zero stands for no layout resource, leaving nothing to inflate.
        return 0;
    }

    @Override
    protected int getStubId() {
        return 0;
    }

    @Override
    protected boolean shouldShow() {
        return false;
    }

    @Override
    protected boolean onViewInflated(final Activity activity,
                                     final View view) {
        return false;
    }

    @Override
    public boolean show(final Activity activity) {
        return false;
    }

    @Override
    public boolean showAnimated(final Activity activity,
                                final ViewGroup container,
                                final AdContainer customAnimation) {
        return false;
    }
}
