/*
 * Runs the podcast's playlist manager, an IntentService, against an RSS feed served by a local
 * HttpServer. It checks the broadcasts, stored status, JSON file and static last playlist the
 * manager leaves. A subclass overrides getResources so the podcast's track files array yields the
 * test server's feed URL, while every other resource is read as shipped. setUp publishes a
 * skeleton playlist with no tracks; EXPAND fills it from the feed, saves it to a file, and LOAD
 * reads that file back unless it is missing or too old. Cancel paths use a hook run inside the
 * server handler, so CANCEL arrives while the fetch is under way, and the last two tests build and
 * step playlists without the manager.
 */
package com.stream.alquran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.res.Resources;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** LOAD / EXPAND / SAVE of a playlist manager against a feed served here, and the in-place build. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix of the manager's actions and broadcasts: action.EXPAND, action.LOAD, action.CANCEL
     * and broadcast followed by a name.
     */
    private static final String P = "com.stream.alquran.Podcast12515.PlaylistManager.";
    /**
     * Prefix of the extras the manager reads and sends, such as FILENAME, STATUS and PLAYLIST_ID.
     */
    private static final String X = "com.stream.alquran.PlaylistManager.extra.";
    /**
     * Name of the JSON file under getFilesDir() that EXPAND with SAVE_AFTER_EXPANDING writes and
     * LOAD reads.
     */
    private static final String FILE = "Podcast12515_playlist.json";
    /**
     * Three items: the first has a description, date, enclosure and an h:mm:ss duration, the
     * second an enclosure and a plain seconds duration, and the third no enclosure, which the
     * expanded playlist leaves out.
     */
    private static final String FEED = "<?xml version=\"1.0\"?><rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\">"
            + "<channel><title>Feed</title><description>About the feed</description><language>ar</language>"
            + "<item><title>Second</title><description>Part 2</description><pubDate>Tue, 08 Dec 2026 10:00:00 GMT</pubDate>"
            + "<enclosure url=\"http://localhost/2.mp3\" type=\"audio/mpeg\"/><itunes:duration>1:02:03</itunes:duration></item>"
            + "<item><title>First</title><pubDate>Tue, 01 Dec 2026 10:00:00 GMT</pubDate>"
            + "<enclosure url=\"http://localhost/1.mp3\" type=\"audio/mpeg\"/><itunes:duration>95</itunes:duration></item>"
            + "<item><title>No enclosure</title></item></channel></rss>";

    /** The feed URL that the manager's track_files array gives. */
    static String feedUrl;

    /** The manager, reading the podcast's files array from feedUrl instead of the fixed port. */
    public static class Manager extends Podcast12515_PlaylistManager {
        /**
         * Returns a fresh Resources over the same assets, metrics and configuration that answers
         * only the track files array with feedUrl; feedUrl is read at each call, so a test may
         * change it before running the manager.
         */
        @Override
        public Resources getResources() {
            Resources r = super.getResources();
            return new Resources(r.getAssets(), r.getDisplayMetrics(), r.getConfiguration()) {
                @Override
                public String[] getStringArray(int id) {
                    return id == R.array.Podcast12515_track_files ? new String[] { feedUrl } : super.getStringArray(id);
                }
            };
        }
    }

    private Application app;
    private HttpServer server;
    /**
     * Run on the server's handler thread at each feed request, before the body is sent; null means
     * no hook.
     */
    private Runnable onRequest = null;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port, which is then written into feedUrl.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/feed.xml", exchange -> {
            if (onRequest != null) {
                onRequest.run();
            }
            byte[] body = FEED.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            } catch (java.io.IOException closed) {
                // the client went away (cancelled)
            }
        });
        server.start();
        feedUrl = "http://localhost:" + server.getAddress().getPort() + "/feed.xml";
        // Every test starts with this skeleton as the last playlist; it carries the name, modes
        // and detail activity but no tracks.
        Podcast12515_PlaylistManager.setLastPlaylist(skeleton());
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private Playlist skeleton() {
        // The part of the name before the slash becomes the folder, Podcast12515, as the expand
        // test checks.
        return new PlaylistExpander(app).setName("Podcast12515/podcast_playlist_477679_495624_12515")
                .setExpandMode(ExpandMode.MANUAL).setShuffleMode(ShuffleMode.SEQUENTIAL).setRepeatMode(RepeatMode.OFF)
                .setDetailActivity("com.stream.alquran.Podcast12515_Episode").build();
    }

    private void run(Intent intent) {
        // onHandleIntent is called on the test thread, so the whole command, network fetch
        // included, finishes before run returns.
        Robolectric.buildIntentService(Manager.class, intent).create().get().onHandleIntent(intent);
    }

    private Intent expand() {
        // EXPAND carries the resource ids of the four track arrays, the file to write and
        // SAVE_AFTER_EXPANDING, so the expanded playlist is saved in the same command.
        return new Intent(P + "action.EXPAND").putExtra(X + "FILES_RES_ID", R.array.Podcast12515_track_files)
                .putExtra(X + "TITLES_RES_ID", R.array.Podcast12515_track_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Podcast12515_track_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.Podcast12515_track_types)
                .putExtra(X + "FILENAME", FILE).putExtra(X + "SAVE_AFTER_EXPANDING", true);
    }

    private Intent load() {
        return new Intent(P + "action.LOAD").putExtra(X + "FILENAME", FILE);
    }

    /** The last broadcast, which must have the given action. */
    private Intent last(String action) {
        // Only the newest broadcast is checked, so an expected action followed by any other
        // broadcast fails the assertion.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent broadcast = sent.get(sent.size() - 1);
        assertEquals(P + "broadcast." + action, broadcast.getAction());
        return broadcast;
    }

    @Test
    public void expandFetchesTheFeedSavesItAndLoadsItBack() throws Exception {
        // One EXPAND command sends PLAYLIST_EXPANDED first and PLAYLIST_SAVED last, and leaves the
        // status SAVED.
        run(expand());
        assertEquals(P + "broadcast.PLAYLIST_EXPANDED", shadowOf(app).getBroadcastIntents().get(0).getAction());
        last("PLAYLIST_SAVED");
        assertEquals(PlaylistStatus.SAVED, Podcast12515_PlaylistManager.readStatus(app));
        Playlist expanded = Podcast12515_PlaylistManager.getLastPlaylist();
        // Two tracks, as the item without an enclosure is dropped; the playlist description comes
        // from the channel.
        assertEquals(2, expanded.size());
        assertEquals("About the feed", expanded.getDescription());
        assertEquals("Podcast12515", expanded.getFolder());

        // Clearing the last playlist makes sure the following checks see what came from the file,
        // not what is in memory.
        Podcast12515_PlaylistManager.setLastPlaylist(null);
        run(load());
        last("PLAYLIST_LOADED");
        // A file just written loads as FRESH and describes the same playlist; the owner tag is
        // part of the detail activity's class name.
        assertEquals(PlaylistStatus.FRESH, Podcast12515_PlaylistManager.readStatus(app));
        Playlist loaded = Podcast12515_PlaylistManager.getLastPlaylist();
        assertTrue(loaded.isSamePlaylist(expanded));
        assertTrue("com.stream.alquran.Podcast12515_Episode".contains(loaded.getOwnerTag()));
        // Feed order is kept, so index 0 is the item titled Second; 1:02:03 becomes 3723 seconds
        // (3600 + 120 + 3), 95 stays 95, and the date string is kept as written.
        AudioItem second = loaded.getItem(0), first = loaded.getItem(1);
        assertEquals("http://localhost/2.mp3", second.getUri());
        assertEquals("Part 2", second.getDescription());
        assertEquals("Tue, 08 Dec 2026 10:00:00 GMT", second.getDate());
        assertEquals(3723, second.getDuration());
        assertEquals("First", first.getTitle());
        assertEquals(95, first.getDuration());
        assertTrue(first.isRemote());
    }

    @Test
    public void loadReportsMissingAndStaleFiles() throws Exception {
        // Before any EXPAND there is no file, so LOAD reports NOT_FOUND in the STATUS extra.
        run(load());
        assertEquals("NOT_FOUND", last("PLAYLIST_NOT_LOADED").getStringExtra(X + "STATUS"));

        run(expand());
        File file = new File(app.getFilesDir(), FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        // The saved timestamp is moved 25 hours back (25 × 3600 × 1000 ms); LOAD then reports
        // STALE and leaves the playlist in memory as the same object.
        json.put("timestamp", System.currentTimeMillis() - 25L * 3600L * 1000L);
        Files.write(file.toPath(), json.toString().getBytes("UTF-8"));
        Playlist expanded = Podcast12515_PlaylistManager.getLastPlaylist();
        run(load());
        assertEquals("STALE", last("PLAYLIST_NOT_LOADED").getStringExtra(X + "STATUS"));
        assertSame(expanded, Podcast12515_PlaylistManager.getLastPlaylist());
    }

    @Test
    public void unreachableFeedGivesErrorExpanding() throws Exception {
        // Binding a ServerSocket to port 0 and closing it yields a port with nothing listening, so
        // the fetch fails at connect.
        ServerSocket closed = new ServerSocket(0);
        feedUrl = "http://localhost:" + closed.getLocalPort() + "/feed.xml";
        closed.close();
        Playlist before = Podcast12515_PlaylistManager.getLastPlaylist();
        run(expand());
        // The failure goes out as ERROR with ERROR_EXPANDING and the id of the playlist being
        // expanded; the last playlist stays the same object and no file is written.
        Intent error = last("ERROR");
        assertEquals("ERROR_EXPANDING", error.getStringExtra(X + "STATUS"));
        assertEquals(before.getId(), error.getStringExtra(X + "PLAYLIST_ID"));
        assertSame(before, Podcast12515_PlaylistManager.getLastPlaylist());
        assertFalse(new File(app.getFilesDir(), FILE).exists());
    }

    @Test
    public void cancelDuringTheFetchStopsTheExpansion() {
        // A one-element array lets the hook lambda reach the manager.
        Manager[] manager = new Manager[1];
        Intent expand = expand();
        manager[0] = Robolectric.buildIntentService(Manager.class, expand).create().get();
        // The hook runs on the server thread while onHandleIntent waits on the fetch, delivering
        // CANCEL with start id 2 in the middle of the request.
        onRequest = () -> manager[0].onStartCommand(new Intent(P + "action.CANCEL"), 0, 2);
        manager[0].onHandleIntent(expand);
        // The expansion ends as CANCELLED_EXPANDING: the last playlist still has no tracks and
        // nothing is saved.
        assertEquals("CANCELLED_EXPANDING", last("ERROR").getStringExtra(X + "STATUS"));
        assertEquals(0, Podcast12515_PlaylistManager.getLastPlaylist().size());
        assertFalse(new File(app.getFilesDir(), FILE).exists());
    }

    @Test
    public void cancelBeforeTheExpandIsReportedOnce() {
        Intent expand = expand();
        Manager manager = Robolectric.buildIntentService(Manager.class, expand).create().get();
        // CANCEL is delivered before the EXPAND is handled; the expansion is still refused,
        // exactly one ERROR is broadcast and the cancelled status is stored.
        manager.onStartCommand(new Intent(P + "action.CANCEL"), 0, 1);
        manager.onHandleIntent(expand);
        assertEquals("CANCELLED_EXPANDING", last("ERROR").getStringExtra(X + "STATUS"));
        assertEquals(1, shadowOf(app).getBroadcastIntents().stream().filter(b -> b.getAction().equals(P + "broadcast.ERROR")).count());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Podcast12515_PlaylistManager.readStatus(app));
    }

    @Test
    public void buildsInPlaceFromTheResourceArrays() {
        // isExpandable reads a types array and a files array; it is false for podcast 12513's
        // arrays, which are built in place below, and true for 12515's.
        assertFalse(Playlist.isExpandable(app, R.array.Podcast12513_track_types, R.array.Podcast12513_track_files));
        assertTrue(Playlist.isExpandable(app, R.array.Podcast12515_track_types, R.array.Podcast12515_track_files));
        // setTracks reads the four resource arrays directly, giving one item per file entry, with
        // item 0 remote and item 2 an asset in the shipped arrays.
        Playlist playlist = new PlaylistExpander(app).setName("Podcast12513/podcast_playlist_477679_495624_12513")
                .setTracks(app, R.array.Podcast12513_track_files, R.array.Podcast12513_track_titles,
                        R.array.Podcast12513_track_descriptions, R.array.Podcast12513_track_types)
                .setExpandMode(ExpandMode.MANUAL).setRepeatMode(RepeatMode.OFF).build();
        String[] files = app.getResources().getStringArray(R.array.Podcast12513_track_files);
        assertEquals(files.length, playlist.size());
        assertEquals(app.getResources().getStringArray(R.array.Podcast12513_track_titles)[2], playlist.getItem(2).getTitle());
        assertTrue(playlist.getItem(0).isRemote());
        assertTrue(playlist.getItem(2).isAsset());
        assertEquals(2, playlist.indexOfUri(files[2]));
        // A fresh playlist has no current track: index -1 and a null current item until a move.
        assertEquals(-1, playlist.getCurrentIndex());
        assertNull(playlist.getCurrentItem());
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        // Titles and descriptions may be shorter than the files; empty arrays are accepted for two
        // asset tracks.
        Playlist playlist = new PlaylistExpander("id", "t").addTracks(new String[] { "a", "b" }, new String[0],
                new String[0], new String[] { "asset", "asset" }).build();
        // From -1 the first two moves reach 0 and 1; with no repeat mode set, the third stays on
        // the last index.
        playlist.moveToNext(AdvanceMode.MANUAL);
        playlist.moveToNext(AdvanceMode.MANUAL);
        playlist.moveToNext(AdvanceMode.MANUAL);
        assertEquals(1, playlist.getCurrentIndex());
        playlist.setRepeatMode(RepeatMode.ALL_TRACKS);
        // ALL_TRACKS wraps next from 1 to 0 and previous from 0 back to 1; under OFF, previous at
        // 0 stays at 0.
        playlist.moveToNext(AdvanceMode.MANUAL);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(1, playlist.getCurrentIndex());
        playlist.setRepeatMode(RepeatMode.OFF);
        playlist.setCurrentIndex(0);
        playlist.previous();
        assertEquals(0, playlist.getCurrentIndex());
    }
}
