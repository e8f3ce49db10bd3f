/*
 * Receives the TrackInfo a MetadataLoader produces, on the main thread.
 */
package com.stream.alquran;

public interface MetadataListener3 {

    void onMetadataLoaded(TrackInfo result);

}
