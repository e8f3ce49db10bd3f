/*
 * Central lifecycle hooks that each screen calls so the ad layer sees every activity. Create,
 * start and resume notify AdManager; the banner is shown on create and torn down on destroy;
 * launch wraps every episode start. The pause, stop, back, restart and prepare hooks do nothing.
 */
package com.stream.alquran;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * The hooks every screen calls at each step of its lifecycle. They hand the activity on to the ad
 * layer: AdManager's fallback networks and the banner. launch is the gate in front of every
 * episode start, where an interstitial ad would be shown first.
 */
public final class ActivityHooks {

    /** The banner shown in the screens; this build serves no ads. */
    private static final BannerAd banner = new DisabledAdPolicy();

    private ActivityHooks() {
    }

    /** Episode screens: the banner goes into the screen's own ad stub. */
    public static void onCreate(final Activity activity) {
        AdManager.onActivityCreate(activity);
        banner.show(activity);
    }

    /** List screens: the banner is added to the given content layout. */
    public static void onCreate(final Activity activity, final LinearLayout contentLayout) {
        AdManager.onActivityCreate(activity);
        // The banner is added to the list screen's layout and slides down when it goes away.
        banner.showAnimated(activity, contentLayout, AdContainer.DOWN);
    }

    public static void onStart(final Activity activity) {
        AdManager.onActivityStart(activity);
    }

    public static void onResume(final Activity activity) {
        AdManager.onActivityResume(activity);
    }

    public static void onPause(final Activity activity) {
    }

    public static void onStop(final Activity activity) {
    }

    public static void onDestroy(final Activity activity) {
        // This is the only teardown; AdManager gets no destroy call.
        banner.onDestroy(activity);
    }

    /** Runs before the caller finishes; it neither finishes the activity nor consumes the press. */
    public static void onBackPressed(final Activity activity) {
    }

    public static void onRestart() {
    }

    /** Runs before every start through ActivityLauncher. */
    static void prepare() {
    }

    /**
     * Starts the given starter. An interstitial ad would hold it until the ad closes; no ad
     * service exists in this build, so it runs at once.
     */
    public static void launch(final Activity activity, final Runnable starter) {
        // Runs on the caller's thread before launch returns.
        starter.run();
    }
}
