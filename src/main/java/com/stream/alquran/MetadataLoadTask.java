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
     * Reads only the first descriptor, so callers must pass at least one. A null first descriptor
     * or any runtime failure yields TrackInfo.empty(), never null.
     */
    private static TrackInfo loadMetadata(AssetFileDescriptor... paramArrayOfAssetFileDescriptor) {
        MediaMetadataRetriever localMediaMetadataRetriever = new MediaMetadataRetriever();
        if (paramArrayOfAssetFileDescriptor[0] != null) {
            try {
                AssetFileDescriptor localAssetFileDescriptor = paramArrayOfAssetFileDescriptor[0];
                localMediaMetadataRetriever.setDataSource(localAssetFileDescriptor.getFileDescriptor(),
                        localAssetFileDescriptor.getStartOffset(), localAssetFileDescriptor.getLength());
                // Each builder field takes one retriever key; a key absent from the file gives
                // null.
                String str1 = localMediaMetadataRetriever.extractMetadata(7);
                MediaMetadataBuilder localMediaMetadataBuilder = new MediaMetadataBuilder().setTitle(str1);
                // fall back to the album artist when no artist is set
                String str2 = localMediaMetadataRetriever.extractMetadata(2) != null
                        ? localMediaMetadataRetriever.extractMetadata(2)
                        : localMediaMetadataRetriever.extractMetadata(13);
                MediaMetadataBuilder localMediaMetadataBuilder2 = localMediaMetadataBuilder.setArtist(str2);
                String str4 = localMediaMetadataRetriever.extractMetadata(1);
                MediaMetadataBuilder localMediaMetadataBuilder3 = localMediaMetadataBuilder2.setAlbum(str4);
                String str5 = localMediaMetadataRetriever.extractMetadata(8);
                MediaMetadataBuilder localMediaMetadataBuilder4 = localMediaMetadataBuilder3.setYear(str5);
                String str6 = localMediaMetadataRetriever.extractMetadata(9);
                MediaMetadataBuilder localMediaMetadataBuilder5 = localMediaMetadataBuilder4.setDuration(str6);
                String str7 = localMediaMetadataRetriever.extractMetadata(6);
                MediaMetadataBuilder localMediaMetadataBuilder6 = localMediaMetadataBuilder5.setGenre(str7);
                return localMediaMetadataBuilder6.build();
            } catch (IllegalArgumentException localIllegalArgumentException) {
                localIllegalArgumentException.printStackTrace();
            } catch (RuntimeException localRuntimeException) {
                localRuntimeException.printStackTrace();
            } finally {
                // Runs on both success and failure, so the retriever is released before either
                // result is returned.
                try { localMediaMetadataRetriever.release(); } catch (java.io.IOException e) { e.printStackTrace(); }
            }
        }
        return TrackInfo.empty();
    }

    @Override
    protected final TrackInfo doInBackground(AssetFileDescriptor... paramArrayOfAssetFileDescriptor) {
        return loadMetadata(paramArrayOfAssetFileDescriptor);
    }

    /**
     * Clearing the listener means a cancelled task never calls back.
     */
    @Override
    protected final void onCancelled() {
        listener = null;
    }

    @Override
    protected final void onPostExecute(TrackInfo paramTrackInfo) {
        // Both checks guard delivery; with a null listener the result is simply discarded.
        if (!isCancelled() && listener != null) {
            listener.onMetadataLoaded(paramTrackInfo);
        }
    }
}
