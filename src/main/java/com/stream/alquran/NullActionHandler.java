/*
 * BannerAd subclass that never displays anything. Every show method returns false, shouldShow
 * reports false, and the layout resource and stub id are both 0.
 */
package com.stream.alquran;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public final class NullActionHandler extends BannerAd
{
    @Override
    protected final boolean onViewInflated(Activity activity, View adView) { return false; }
    @Override
    public final boolean show(Activity activity) { return false; }
    @Override
    public final boolean showAnimated(Activity activity, ViewGroup adLayout, AdContainer adContainer) { return false; }
    @Override
    protected final boolean shouldShow() { return false; }
    @Override
    protected final int getLayoutResource() { return 0; }
    @Override
    protected final int getStubId() { return 0; }
}
