package com.stream.alquran;

/**
 * Stand-in for a third-party banner ad network (fallback network B of AdManager); ad services
 * are not part of this build, so, like AdProviderA, it never shows.
 */
public final class AdProviderB extends AdProviderA {
}
