package com.stream.alquran;

import android.app.Activity;
import android.view.View;

/** Chooses fallback banner ad networks. */
public final class AdManager implements ViewActionListener {

    /** Indicating if using 'sandbox' mode. */
    private static final boolean sandboxMode;

    /** Unused debug flag. */
    private static final boolean debugMode;
    static {
        // Both flags come from this one value, so sandbox and debug mode always match.
        boolean isTest = false;
        sandboxMode = isTest;

        debugMode = isTest;
    }

    /** The fallback ad network A. */
    private static AdProviderA fallbackAd1;

    /** The fallback ad network B. */
    private static DisabledAdPolicy fallbackAd2;

    /** The fallback ad network C. */
    private static HiddenAdPolicy fallbackAd3;

    /** The fallback ad network D. */
    private static NoOpAdNetworkA fallbackAd4;

    /** The fallback ad network E. */
    private static AdProviderB fallbackAd5;

    /** The fallback ad network F. */
    private static AdProviderC fallbackAd6;

    /** The fallback ad network G. */
    private static NullActionHandler fallbackAd7;

    /** The fallback ad network H. */
    private static NoOpAdNetworkD fallbackAd8;

    /** The fallback ad network I. */
    private static AdProviderD fallbackAd9;

    /** The fallback ad network J. */
    private static NoOpAdNetworkE fallbackAd10;

    /** The fallback ad network K. */
    private static AdProviderE fallbackAd11;

    /** The fallback ad network L. */
    private static NoOpAdNetworkC fallbackAd12;

    /** The fallback ad network M. */
    private static NoOpAdNetworkB fallbackAd13;

    /** The fallback ad network N. */
    private static AdProviderF fallbackAd14;

    /** Index of the last tried fallback network. */
    private static int fallbackIndex;

    // Unused slots.
    private static int slotC = -1;

    private static int slotD = -1;

    private static int slotE = -1;

    private static int slotF = -1;

    private static int slotG = -1;

    private static int slotH = 0;

    private static int slotI = -1;

    private static int slotJ = -1;

    private static int slotK = -1;

    private static int slotL = -1;

    private static int slotM = -1;

    private static int slotN = -1;

    private static int slotO = -1;

    private static int slotP = -1;

    private static int slotQ = -1;

    private static int slotR = -1;

    private static int slotS = -1;

    private static int slotT = -1;

    private static int slotU = -1;

    private static int slotV = -1;

    private static int slotW = -1;

    private static int slotX = -1;

    private static int slotY = -1;

    private static int slotZ = -1;

    private static int slotA = -1;

    private static int slotB = -1;

    private static int slotC2 = -1;

    private static int slotD2 = -1;

    private static boolean slotE2 = false;

    /** The maximum fallback index. */
    private final static int maxFallbackIndex = Math.max(sandboxMode ? 1 : 0, 9);

    /**
     * Get the next fallback network or null, if there is none.
     *
     * @return the next fallback network or null, if there is none
     */
    private BannerAd getNextFallbackNetwork() {
        // Stays null when no index in the range matches. Callers must handle a null network.
        BannerAd result = null;

        // The index is advanced before the search. After release sets it to 0, the first search
        // starts at 1, and each later call starts one past the last.
        ++fallbackIndex;

        // The bound is inclusive: indices run from fallbackIndex through maxFallbackIndex.
        for (int i = fallbackIndex; i <= maxFallbackIndex; ++i) {
            if (sandboxMode && (i == -1)) {
                // The network is created lazily on first selection and reused on later selections.
                if (null == fallbackAd6) {
                    fallbackAd6 = new AdProviderC();
                }

                result = fallbackAd6;

                break;
            }

        }

        // A chosen network reports back to this manager and is marked visible before it is
        // returned.
        if (null != result) {
            result.view = this;
            result.visible = true;
        }

        return result;
    }

    /** Resets the fallback index. */
    @Override
    public void release() {
        // Only the index is reset; networks already created stay in their static fields.
        fallbackIndex = 0;
    }

    /**
     * Replaces the given placeholder view with the layout of the next
     * fallback ad network, if there is one.
     *
     * @param activity
     *            the parent activity
     * @param placeholder
     *            the view to replace
     */
    @Override
    public void attach(final Activity activity,
                       final View placeholder) {
        // A null placeholder does not advance the fallback index, because the search is never
        // called.
        if (null != placeholder) {
            final BannerAd bannerAd = getNextFallbackNetwork();

            if (bannerAd != null) {
                // If the layout replacement gives no root view, the network gets no inflation
                // callback.
                final View root = ViewInflater.replaceWithLayout(
                        placeholder,
                        bannerAd.getLayoutResource());

                if (null != root) {
                    bannerAd.onViewInflated(activity, root);
                }
            }
        }
    }

    /**
     * Currently has no effect.
     */
    static void reserved() {
        if (null != fallbackAd1) {
        }

        if (null != fallbackAd2) {
        }

        if (null != fallbackAd3) {
        }

        if (null != fallbackAd4) {
        }

        if (null != fallbackAd5) {
        }

        if (null != fallbackAd6) {
        }

        if (null != fallbackAd7) {
        }

        if (null != fallbackAd8) {
        }

        if (null != fallbackAd9) {
        }

        if (null != fallbackAd10) {
        }

        if (null != fallbackAd11) {
        }

        if (null != fallbackAd12) {
        }

        if (null != fallbackAd13) {
        }

        if (null != fallbackAd14) {
        }
    }

    /** Currently has no effect. */
    static void invalidateNetworks() {
    }

    /**
     * Currently has no effect.
     */
    static void refreshNetworks() {
        if (null != fallbackAd1) {
        }

        if (null != fallbackAd2) {
        }

        if (null != fallbackAd3) {
        }

        if (null != fallbackAd4) {
        }

        if (null != fallbackAd5) {
        }

        if (null != fallbackAd6) {
        }

        if (null != fallbackAd7) {
        }

        if (null != fallbackAd8) {
        }

        if (null != fallbackAd9) {
        }

        if (null != fallbackAd10) {
        }

        if (null != fallbackAd11) {
        }

        if (null != fallbackAd12) {
        }

        if (null != fallbackAd13) {
        }

        if (null != fallbackAd14) {
        }
    }

    /**
     * Passes the activity start to every created ad network.
     */
    static void onActivityStart(final Activity activity) {
        // Networks are created lazily, so only non-null ones get the lifecycle call, in field
        // order.
        if (null != fallbackAd1) {
            fallbackAd1.onStart(activity);
        }

        if (null != fallbackAd2) {
            fallbackAd2.onStart(activity);
        }

        if (null != fallbackAd3) {
            fallbackAd3.onStart(activity);
        }

        if (null != fallbackAd4) {
            fallbackAd4.onStart(activity);
        }

        if (null != fallbackAd5) {
            fallbackAd5.onStart(activity);
        }

        if (null != fallbackAd6) {
            fallbackAd6.onStart(activity);
        }

        if (null != fallbackAd7) {
            fallbackAd7.onStart(activity);
        }

        if (null != fallbackAd8) {
            fallbackAd8.onStart(activity);
        }

        if (null != fallbackAd9) {
            fallbackAd9.onStart(activity);
        }

        if (null != fallbackAd10) {
            fallbackAd10.onStart(activity);
        }

        if (null != fallbackAd11) {
            fallbackAd11.onStart(activity);
        }

        if (null != fallbackAd12) {
            fallbackAd12.onStart(activity);
        }

        if (null != fallbackAd13) {
            fallbackAd13.onStart(activity);
        }

        if (null != fallbackAd14) {
            fallbackAd14.onStart(activity);
        }
    }

    /**
     * Passes the activity creation to every created ad network.
     */
    static void onActivityCreate(final Activity activity) {
        // Same rule as onActivityStart: only networks already created are notified.
        if (null != fallbackAd1) {
            fallbackAd1.onCreate(activity);
        }

        if (null != fallbackAd2) {
            fallbackAd2.onCreate(activity);
        }

        if (null != fallbackAd3) {
            fallbackAd3.onCreate(activity);
        }

        if (null != fallbackAd4) {
            fallbackAd4.onCreate(activity);
        }

        if (null != fallbackAd5) {
            fallbackAd5.onCreate(activity);
        }

        if (null != fallbackAd6) {
            fallbackAd6.onCreate(activity);
        }

        if (null != fallbackAd7) {
            fallbackAd7.onCreate(activity);
        }

        if (null != fallbackAd8) {
            fallbackAd8.onCreate(activity);
        }

        if (null != fallbackAd9) {
            fallbackAd9.onCreate(activity);
        }

        if (null != fallbackAd10) {
            fallbackAd10.onCreate(activity);
        }

        if (null != fallbackAd11) {
            fallbackAd11.onCreate(activity);
        }

        if (null != fallbackAd12) {
            fallbackAd12.onCreate(activity);
        }

        if (null != fallbackAd13) {
            fallbackAd13.onCreate(activity);
        }

        if (null != fallbackAd14) {
            fallbackAd14.onCreate(activity);
        }
    }

    /**
     * Passes the activity resume to every created ad network.
     */
    static void onActivityResume(final Activity activity) {
        // Same rule as onActivityStart: only networks already created are notified.
        if (null != fallbackAd1) {
            fallbackAd1.onResume(activity);
        }

        if (null != fallbackAd2) {
            fallbackAd2.onResume(activity);
        }

        if (null != fallbackAd3) {
            fallbackAd3.onResume(activity);
        }

        if (null != fallbackAd4) {
            fallbackAd4.onResume(activity);
        }

        if (null != fallbackAd5) {
            fallbackAd5.onResume(activity);
        }

        if (null != fallbackAd6) {
            fallbackAd6.onResume(activity);
        }

        if (null != fallbackAd7) {
            fallbackAd7.onResume(activity);
        }

        if (null != fallbackAd8) {
            fallbackAd8.onResume(activity);
        }

        if (null != fallbackAd9) {
            fallbackAd9.onResume(activity);
        }

        if (null != fallbackAd10) {
            fallbackAd10.onResume(activity);
        }

        if (null != fallbackAd11) {
            fallbackAd11.onResume(activity);
        }

        if (null != fallbackAd12) {
            fallbackAd12.onResume(activity);
        }

        if (null != fallbackAd13) {
            fallbackAd13.onResume(activity);
        }

        if (null != fallbackAd14) {
            fallbackAd14.onResume(activity);
        }
    }

}
