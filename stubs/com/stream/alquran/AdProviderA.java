package com.stream.alquran;

import android.app.Activity;
import android.view.View;

/**
 * Stand-in for a third-party banner ad network (fallback network A of AdManager, and the base
 * of B-F); ad services are not part of this build, so it never shows.
 */
public class AdProviderA extends BannerAd {

    @Override
    protected int getLayoutResource() {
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
    protected boolean onViewInflated(final Activity activity, final View view) {
        return false;
    }
}
