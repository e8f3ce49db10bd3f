/*
 * Enum whose constants each carry a string resource id for their label; getLabel resolves that id
 * through the given Context.
 */
package com.stream.alquran;

import android.content.Context;

/**
 * Cache and playback status of one URI. The names travel in broadcasts (extra.STATUS) and are
 * read back with valueOf. NONE means nothing is known and has no label.
 */
public enum CacheState {
    /**
     * Its labelId of 0 makes getLabel return an empty string instead of calling getString.
     */
    NONE(0),
    READY(R.string.cache_state_ready),
    QUEUED(R.string.cache_state_queued),
    DOWNLOADING(R.string.cache_state_downloading),
    DOWNLOADED(R.string.cache_state_downloaded),
    CANCELLED(R.string.cache_state_cancelled),
    ERROR(R.string.cache_state_error),
    PLAYING(R.string.cache_state_playing),
    PAUSED(R.string.cache_state_paused),
    STOPPED(R.string.cache_state_stopped),
    STREAMING(R.string.cache_state_streaming);

    private final int labelId;

    CacheState(int labelId) {
        this.labelId = labelId;
    }

    /** The status text shown for this state; empty for NONE. */
    public String getLabel(Context context) {
        return labelId == 0 ? "" : context.getString(labelId);
    }
}
