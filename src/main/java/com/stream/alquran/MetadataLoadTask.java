/*
 * Reads the title, artist, album, year, duration and genre tags from an asset file descriptor on
 * an AsyncTask background thread, and hands the result to a listener on the main thread. Any
 * failure yields TrackInfo.empty(). Cancelling the task drops the listener, so no result is
 * delivered.
 */
package com.stream.alquran;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

public final class MetadataLoadTask extends AsyncTask<AssetFileDescriptor, Void, TrackInfo>
        implements Loadable {
    private MetadataListener3 listener;

    public MetadataLoadTask(MetadataListener3 paramTrackInfoListener) {
        listener = paramTrackInfoListener;
    }

    /**
     * Only the first descriptor is read, so the argument array must hold at least one. A null
     * first entry gives the empty result without setting a data source.
     */
    private static TrackInfo loadMetadata(AssetFileDescriptor... paramArrayOfAssetFileDescriptor) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        if (paramArrayOfAssetFileDescriptor[0] != null) {
            try {
                AssetFileDescriptor descriptor = paramArrayOfAssetFileDescriptor[0];
                // The offset and length limit reading to the asset's slice of the file, which
                // matters when the asset sits inside a larger file.
                retriever.setDataSource(descriptor.getFileDescriptor(),
                        descriptor.getStartOffset(), descriptor.getLength());
                return new MediaMetadataBuilder()
                        .setTitle(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
                        // fall back to the album artist when no artist is set
                        .setArtist(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) != null
                                ? retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST)
                                : retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST))
                        .setAlbum(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
                        .setYear(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
                        .setDuration(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))
                        .setGenre(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE))
                        .build();
            } catch (IllegalArgumentException localIllegalArgumentException) {
                localIllegalArgumentException.printStackTrace();
            } catch (RuntimeException localRuntimeException) {
                localRuntimeException.printStackTrace();
            } finally {
                // Runs after the builder has read every tag, on success and on error alike, so the
                // retriever is released on both paths.
                try { retriever.release(); } catch (java.io.IOException e) { e.printStackTrace(); }
            }
        }
        // Reached when the first descriptor is null or either catch ran.
        return TrackInfo.empty();
    }

    @Override
    protected final TrackInfo doInBackground(AssetFileDescriptor... paramArrayOfAssetFileDescriptor) {
        return loadMetadata(paramArrayOfAssetFileDescriptor);
    }

    @Override
    protected final void onCancelled() {
        // With the listener cleared, no result is delivered after cancellation.
        listener = null;
    }

    @Override
    protected final void onPostExecute(TrackInfo paramTrackInfo) {
        if (!isCancelled() && listener != null) {
            listener.onMetadataLoaded(paramTrackInfo);
        }
    }
}
