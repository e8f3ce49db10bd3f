/*
 * Single-method callback; the shown implementations write a screen's trackInfo fields and open its
 * dialog 2.
 */
package com.stream.alquran;

/**
 * Called on the main thread once ProgressTask has fetched a live stream's server status, unless
 * the task was cancelled. The result is ShoutcastMetadata.empty() when the status was unavailable.
 */
public interface MetadataListener {

    void onMetadataLoaded(ShoutcastMetadata metadata);

}
