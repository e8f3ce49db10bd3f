/*
 * Another banner-ad variant with every hook returning false or 0, so nothing is ever shown,
 * inflated or attached to a container.
 */
package com.stream.alquran;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public final class HiddenAdPolicy extends BannerAd {

    @Override
    protected final boolean shouldShow() {
        return false;
    }

    @Override
    public final boolean showAnimated(Activity activity, ViewGroup container, AdContainer listener) {
        return false;
    }

    @Override
    public final boolean show(Activity container) {
        return false;
    }

    @Override
    protected final int getStubId() {
        // Returning 0 here and in getLayoutResource means no resource, since Android never assigns
        // id 0.
        return 0;
    }

    @Override
    protected final int getLayoutResource() {
        return 0;
    }

    @Override
    protected final boolean onViewInflated(Activity container, View adView) {
        return false;
    }

    public HiddenAdPolicy() {
    }
}
