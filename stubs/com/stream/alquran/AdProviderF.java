package com.stream.alquran;

/**
 * Stand-in for a third-party banner ad network (fallback network F of AdManager); ad services
 * are not part of this build, so, like AdProviderA, it never shows.
 */
public final class AdProviderF extends AdProviderA {
}
