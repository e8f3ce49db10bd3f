/*
 * Reads title, artist, album, year, duration and genre for one path or URL on an AsyncTask
 * background thread, then hands the TrackInfo to a listener on the main thread. Cancelling drops
 * the listener, so a cancelled load reports nothing.
 */
package com.stream.alquran;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Build;

import java.util.HashMap;

public final class MetadataLoader extends AsyncTask implements Loadable {


    private MetadataListener3 listener;

    public MetadataLoader(MetadataListener3 listener) {
        this.listener = listener;
    }

    @Override
    protected final Object doInBackground(Object earg0[]) {
        // Arguments arrive as Object[]; the copy throws ArrayStoreException if any of them is not
        // a String, and only the first is used.
        String args[] = java.util.Arrays.copyOf(earg0, earg0.length, String[].class);
        return loadMetadata(args);
    }

    @Override
    protected final void onPostExecute(Object earg0) {
        TrackInfo result = (TrackInfo)earg0;
        if(!isCancelled() && listener != null)
            listener.onMetadataLoaded(result);
    }

    @Override
    protected final void onCancelled() {
        listener = null;
    }

    /**
     * A null or empty path, or a runtime failure while reading, yields TrackInfo.empty(). Artist
     * falls back to album artist when no artist tag exists. On API 14 and later the header-map
     * overload is called with an empty map, and the retriever is released after each read attempt,
     * whether it worked or failed.
     */
    private static TrackInfo loadMetadata(String args[]) {
        MediaMetadataRetriever retriever;
        retriever = new MediaMetadataRetriever();
        if(args[0] != null && args[0].length() > 0) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    retriever.setDataSource(args[0], new HashMap());
                } else {
                    retriever.setDataSource(args[0]);
                }
                return new MediaMetadataBuilder().setTitle(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE)).setArtist(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) != null ? retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) : retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST)).setAlbum(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM)).setYear(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)).setDuration(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)).setGenre(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE)).build();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (RuntimeException e) {
                e.printStackTrace();
            } finally {
                try { retriever.release(); } catch (java.io.IOException e) { e.printStackTrace(); }
            }
        }
        return TrackInfo.empty();
    }
}
