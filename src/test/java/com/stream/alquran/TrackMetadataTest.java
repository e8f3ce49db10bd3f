/*
 * Runs the two background loaders the screens use, MetadataLoader for a file's tags and
 * ProgressTask for a live stream's server status, and checks what each hands to its callback. Each
 * task is started with execute, and run() waits for it and then delivers its result. Tags come
 * from Robolectric's MediaMetadataRetriever shadow keyed by URL; the status page comes from a
 * local HttpServer whose text the test swaps between runs.
 */
package com.stream.alquran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** Track info of a file (MetadataLoader) and server status of a live stream (ProgressTask). */
@RunWith(RobolectricTestRunner.class)
public class TrackMetadataTest {

    /**
     * get blocks up to 20 seconds for doInBackground, then idling runs the posted onPostExecute
     * that feeds the callback; an empty list, as after a cancel, gives null.
     */
    private static <T> T run(AsyncTask<?, ?, ?> task, List<T> results) throws Exception {
        task.get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        return results.isEmpty() ? null : results.get(0);
    }

    @Test
    public void remoteFileTagsAreReadIntoTrackInfo() throws Exception {
        String url = "http://127.0.0.1:8080/audio/001.mp3";
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_TITLE, "Al-Fatiha");
        // no artist tag: the album artist stands in
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, "Reciter");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Juz 1");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        List<TrackInfo> results = new ArrayList<>();
        MetadataLoader loader = new MetadataLoader(results::add);
        // as the list screens call it: a raw task given the item's URI
        loader.execute(url);
        TrackInfo info = run(loader, results);
        assertEquals("Al-Fatiha", info.getTitle());
        assertEquals("Reciter", info.getArtist());
        assertEquals("Juz 1", info.getAlbum());
        assertEquals("2001", info.getYear());

        // a file without tags gives no values; an unreadable one the shared empty result
        results.clear();
        loader = new MetadataLoader(results::add);
        // Nothing is registered for this URL, yet a TrackInfo still comes back, only with null
        // fields.
        loader.execute("http://127.0.0.1:8080/audio/untagged.mp3");
        info = run(loader, results);
        assertNull(info.getTitle());
        assertNull(info.getArtist());
        assertNull(info.getYear());
        String broken = "http://127.0.0.1:8080/audio/broken.mp3";
        // When the data source throws, the loader returns the TrackInfo.empty() instance itself.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken), new IllegalArgumentException());
        results.clear();
        loader = new MetadataLoader(results::add);
        loader.execute(broken);
        assertSame(TrackInfo.empty(), run(loader, results));
    }

    @Test
    public void liveStreamStatusIsFetchedAndCancelDropsIt() throws Exception {
        // This is a one-element array so that the handler lambda reads whatever page the test put
        // in last.
        final String[] page = {"<html><body>12,1,30,100,9,128,Surah Al-Kahf, part 2</body></html>"};
        // Port 0 lets the system pick a free port, which is read back below for the stream URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only /7.html is served and other paths get 404, so the asserts below pass only if
        // ProgressTask requests that page at the stream's host and port.
        server.createContext("/7.html", exchange -> {
            byte[] body = page[0].getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
            List<ShoutcastMetadata> results = new ArrayList<>();
            ProgressTask task = new ProgressTask(results::add);
            task.execute(stream);
            ShoutcastMetadata status = run(task, results);
            // Once the tags are stripped, 12,1,30,100,9,128 gives current 12, status 1, peak 30,
            // max 100, unique 9 and bitrate 128, and the title keeps its own comma.
            assertEquals(1, status.getStatus());
            assertEquals("Surah Al-Kahf, part 2", status.getSongTitle());
            assertEquals(12, status.getCurrentListeners());
            assertEquals(30, status.getPeakListeners());
            assertEquals(100, status.getMaxListeners());
            assertEquals(9, status.getUniqueListeners());
            assertEquals(128, status.getBitrate());

            // A bare line without HTML parses too, and its empty last field gives "" as the title.
            page[0] = "0,0,30,100,0,128,";
            results.clear();
            task = new ProgressTask(results::add);
            task.execute(stream);
            status = run(task, results);
            assertEquals(0, status.getStatus());
            assertEquals("", status.getSongTitle());

            // a page that is no status line gives the shared empty result
            page[0] = "<html><body>Not found</body></html>";
            results.clear();
            task = new ProgressTask(results::add);
            task.execute(stream);
            assertSame(ShoutcastMetadata.empty(), run(task, results));

            // the progress dialog's cancel: no result reaches the screen
            results.clear();
            task = new ProgressTask(results::add);
            task.execute(stream);
            // Once a task is cancelled, AsyncTask calls onCancelled instead of onPostExecute, even
            // if the fetch had finished.
            task.cancel(true);
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(results.isEmpty());
        } finally {
            // Stopping the server in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }
}
