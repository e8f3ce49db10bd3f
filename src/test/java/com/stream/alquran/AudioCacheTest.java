/*
 * Robolectric tests that drive the cache service against a local HTTP server. Each test calls a
 * service method and takes the intent it started from the shadow application. It runs the matching
 * worker's onHandleIntent by hand, then idles the main looper so queued broadcasts arrive. Finally
 * it checks the cache state, the files on disk and the recorded broadcasts. The server sends a
 * 100000-byte body in two parts and, for /slow paths, waits on a latch between them, which lets
 * the cancel test act in mid-transfer.
 */
package com.stream.alquran;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** AudioCacheService with its workers FileDownloader, DeleteFileTask, AudioCacheSaver and AudioCacheLoader. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Package prefix that every broadcast action and extra key in these tests begins with.
     */
    private static final String X = "com.stream.alquran.";
    private Application app;
    private AudioCacheService cache;
    private HttpServer server;
    /**
     * Filled in setUp with (byte) (i * 31), so a shifted or truncated copy fails
     * assertArrayEquals; index 9, for one, holds (byte) 279, which is 23.
     */
    private final byte[] body = new byte[100_000];
    /**
     * firstPartSent opens once 20000 bytes are written. release lets a /slow response send the
     * rest; if release never comes, the handler stops waiting after ten seconds and sends the rest
     * anyway.
     */
    private final CountDownLatch firstPartSent = new CountDownLatch(1), release = new CountDownLatch(1);
    /**
     * Every broadcast the receiver caught, in arrival order; heard(action) returns the first one
     * that matches.
     */
    private final List<Intent> heard = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Storage is reported as mounted and writable, so checks such as StorageChecker's report
        // it as available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app = RuntimeEnvironment.getApplication();
        for (int i = 0; i < body.length; i++) body[i] = (byte) (i * 31);
        // Port 0 lets the system pick a free port, which url() reads back from the server address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            ex.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // The announced length is the full body, so a client that stops after the first part
            // has received fewer bytes than were promised.
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body, 0, 20_000);
                out.flush();
                firstPartSent.countDown();
                if (ex.getRequestURI().getPath().startsWith("/slow")) release.await(10, TimeUnit.SECONDS);
                out.write(body, 20_000, body.length - 20_000);
            } catch (Exception ignored) {
            }
        });
        server.start();
        IntentFilter filter = new IntentFilter();
        for (String a : new String[] {"FileDownloader.broadcast.PROGRESS", "AudioCache.broadcast.DOWNLOADED",
                "AudioCache.broadcast.CANCELLED", "AudioCache.broadcast.ERROR", "AudioCache.broadcast.DELETED",
                "AudioCache.broadcast.SAVED", "AudioCache.broadcast.LOADED", "AudioCache.broadcast.ALREADY_IN_CACHE"})
            filter.addAction(X + a);
        // An intent that carries the default category matches only a filter that lists it too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) { heard.add(i); }
        }, filter);
        // A fresh service is built for every test, with onCreate already run by the builder.
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private Intent heard(String action) {
        for (Intent i : heard) if ((X + action).equals(i.getAction())) return i;
        return null;
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls up to 500 times at 10 ms each, about five seconds, idling the main looper each
        // round so posted work and broadcasts can run. It returns without failing when time runs
        // out, leaving that to the caller's asserts.
        for (int n = 0; n < 500 && !done.getAsBoolean(); n++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // One last idle, so work posted just as the condition turned true is delivered as well.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next service the cache service started, as it arrives on a device (through a Parcel). */
    private Intent nextStarted() {
        Intent sent = shadowOf(app).getNextStartedService();
        assertNotNull(sent);
        Parcel p = Parcel.obtain();
        sent.writeToParcel(p, 0);
        p.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(p);
        // Extras are unparceled with this loader, which has to find AudioCacheMap and the other
        // app classes.
        copy.setExtrasClassLoader(AudioCacheMap.class.getClassLoader());
        p.recycle();
        return copy;
    }

    private FileDownloader downloaderFor(Intent intent) {
        // Builds the downloader and runs its onCreate; the tests then call onHandleIntent
        // themselves, on the test thread or on a worker thread.
        return Robolectric.buildIntentService(FileDownloader.class, intent).create().get();
    }

    @Test
    public void downloadsIntoCacheWithProgress() throws Exception {
        String uri = url("/ep/one.mp3");
        // True means a download was queued; the entry reads QUEUED until a worker runs.
        assertTrue(cache.download(uri, false, true));
        assertEquals(CacheState.QUEUED, cache.loadItem(uri));
        Intent request = nextStarted();
        downloaderFor(request).onHandleIntent(request);
        shadowOf(Looper.getMainLooper()).idle();

        File file = new File(cache.getFilePath(uri));
        // The cached file lies under the path that getKey returns.
        assertTrue(file.getPath().startsWith(cache.getKey()));
        assertArrayEquals(body, Files.readAllBytes(file.toPath()));
        assertEquals(CacheState.DOWNLOADED, cache.loadItem(uri));
        assertTrue(cache.isLoaded(uri));
        Intent progress = heard("FileDownloader.broadcast.PROGRESS");
        // TOTAL_BYTES must equal the length the server announced, 100000.
        assertEquals(body.length, progress.getLongExtra(X + "extra.TOTAL_BYTES", 0));
        Intent done = heard("AudioCache.broadcast.DOWNLOADED");
        assertEquals(uri, done.getStringExtra(X + "extra.FROM_URI"));
        // The true passed as the third argument of download comes back as the AUTOPLAY extra.
        assertTrue(done.getBooleanExtra(X + "extra.AUTOPLAY", false));
        // a second request finds the file in the cache
        heard.clear();
        // The same URI, now DOWNLOADED, is answered with ALREADY_IN_CACHE instead of being fetched
        // again.
        cache.download(uri, false, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(heard("AudioCache.broadcast.ALREADY_IN_CACHE"));
    }

    @Test
    public void cancelStopsDownloadAndLeavesNoFile() throws Exception {
        String uri = url("/slow/two.mp3");
        cache.download(uri, false, false);
        Intent request = nextStarted();
        FileDownloader downloader = downloaderFor(request);
        // The download runs on its own thread because the /slow response blocks in mid-body until
        // release is counted down.
        Thread worker = new Thread(() -> downloader.onHandleIntent(request));
        worker.start();
        assertTrue(firstPartSent.await(10, TimeUnit.SECONDS));
        // Waits until the entry is DOWNLOADING, so the cancel hits a running transfer rather than
        // a queued one.
        await(() -> cache.loadItem(uri) == CacheState.DOWNLOADING);

        cache.cancelDownload(uri);
        Intent cancel = nextStarted();
        assertEquals(FileDownloader.ACTION_CANCEL, cancel.getAction());
        // The cancel is delivered through onStartCommand while onHandleIntent is still blocked on
        // the worker thread.
        downloader.onStartCommand(cancel, 0, 2);
        // The server is released only after the cancel has been delivered, so the worker resumes
        // into a cancelled download.
        release.countDown();
        // The join is limited to ten seconds so that a stuck worker cannot hang the run.
        worker.join(10_000);
        await(() -> heard("AudioCache.broadcast.CANCELLED") != null);

        assertEquals(CacheState.CANCELLED, cache.loadItem(uri));
        assertEquals(uri, heard("AudioCache.broadcast.CANCELLED").getStringExtra(X + "extra.FROM_URI"));
        assertFalse(new File(cache.getFilePath(uri)).exists());
        // Neither the final file nor its .part file may remain after a cancel.
        assertFalse(new File(cache.getFilePath(uri) + ".part").exists());
        assertFalse(cache.isLoaded(uri));
    }

    @Test
    public void unreachableServerGivesError() throws Exception {
        int port;
        // Binding port 0 and closing the socket at once gives a port where most likely nothing
        // listens, so the connection is refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        String uri = "http://127.0.0.1:" + port + "/three.mp3";
        cache.download(uri, false, false);
        Intent request = nextStarted();
        downloaderFor(request).onHandleIntent(request);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(CacheState.ERROR, cache.loadItem(uri));
        Intent error = heard("AudioCache.broadcast.ERROR");
        assertEquals(uri, error.getStringExtra(X + "extra.FROM_URI"));
        // The message only has to be non-empty; its wording depends on the failed connection.
        assertTrue(error.getStringExtra(X + "extra.ERROR_MESSAGE").length() > 0);
        assertFalse(new File(cache.getFilePath(uri)).exists());
    }

    @Test
    public void deleteRemovesCachedFile() throws Exception {
        String uri = url("/four.mp3");
        // The file is written by hand at the path from getName, then the entry is filled in as if
        // a download had finished.
        File file = new File(cache.getName(uri));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(body);
        }
        cache.putString(uri, file.getPath());
        cache.putItem(uri, 5000, CacheState.DOWNLOADED);
        cache.putBoolean(uri, true);

        assertTrue(cache.deleteFile(uri));
        await(() -> heard("AudioCache.broadcast.DELETED") != null);
        assertFalse(file.exists());
        assertFalse(cache.isLoaded(uri));
        // After a delete the entry falls back to READY rather than being removed.
        assertEquals(CacheState.READY, cache.loadItem(uri));
        assertEquals(uri, heard("AudioCache.broadcast.DELETED").getStringExtra(X + "extra.FROM_URI"));
        assertFalse("nothing left to delete", cache.deleteFile(uri));
    }

    @Test
    public void cacheMapSurvivesSaveAndLoad() throws Exception {
        String uri = url("/five.mp3");
        cache.putItem(uri, 61_000, CacheState.PAUSED);
        cache.putBoolean(uri, true);
        cache.putString(uri, "/cache/five.mp3");
        // saveCache only starts an AudioCacheSaver intent; the file is written when that intent's
        // onHandleIntent runs below.
        cache.saveCache("Test_cache.dat");
        Intent save = nextStarted();
        Robolectric.buildIntentService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Test_cache.dat", heard("AudioCache.broadcast.SAVED").getStringExtra(X + "extra.FILENAME"));

        // A second service starts empty, so any values it shows later can only come from the saved
        // file.
        AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
        assertFalse(fresh.contains(uri));
        // switchCache likewise only starts an AudioCacheLoader intent, which is run by hand next.
        fresh.switchCache("Test_cache.dat");
        Intent load = nextStarted();
        Robolectric.buildIntentService(AudioCacheLoader.class, load).create().get().onHandleIntent(load);
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(heard("AudioCache.broadcast.LOADED"));
        // The state, the int value 61000, the loaded flag and the path all come back as saved.
        assertEquals(CacheState.PAUSED, fresh.loadItem(uri));
        assertEquals(61_000, fresh.getInt(uri));
        assertTrue(fresh.isLoaded(uri));
        assertEquals("/cache/five.mp3", fresh.getFilePath(uri));
        assertEquals(CacheState.PAUSED, fresh.getItem(uri).getState());
    }
}
