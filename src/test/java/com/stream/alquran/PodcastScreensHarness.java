package com.stream.alquran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.ListActivity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Drives podcast screens as a user would: serves the feeds the resource arrays name on
 * localhost:8642 (two items per feed), binds the real AudioService and AudioCacheService, and runs
 * what the screens start (playlist managers, downloads, service commands).
 */
final class PodcastScreensHarness {
    final Application app = RuntimeEnvironment.getApplication();
    private static final ProxySelector DEFAULT_PROXIES = ProxySelector.getDefault();
    final HttpServer server;
    final AudioService audio;
    final AudioCacheService cache;

    PodcastScreensHarness() throws Exception {
        this(true);
    }

    /** serveFeeds false: the feeds come from stubs/feed-server, as when the app is started. */
    PodcastScreensHarness(boolean serveFeeds) throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60_000, 0));
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // the screens bind the cache with its START intent, the player with a plain one; any other
        // bind is the player's
        for (Intent bind : new Intent[] {new Intent("com.stream.alquran.AudioCache.action.START", null, app, AudioCacheService.class),
                new Intent(app, AudioCacheService.class)}) {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                    new ComponentName(app, AudioCacheService.class), cache.onBind(new Intent()));
        }
        audio = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audio.onBind(new Intent()));
        server = serveFeeds ? HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0) : null;
        if (server == null) {
            return;
        }
        // the app's URLs name localhost:8642; they reach this server on its free port instead
        Proxy here = new Proxy(Proxy.Type.HTTP, server.getAddress());
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(uri.getPort() == 8642 ? here : Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException e) {
            }
        });
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            String n = path.replaceAll("\\D", "");
            byte[] body = (path.startsWith("/feeds/") ? "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>P</title>"
                    + item(n, "one", 1) + item(n, "two", 2) + "</channel></rss>" : "RIFF").getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    private static String item(String n, String name, int i) {
        return "<item><title>Feed " + n + " " + name + "</title><description>d" + i + "</description>"
                + "<enclosure url=\"http://localhost:8642/audio/" + n + "-" + i + ".mp3\" type=\"audio/mpeg\"/></item>";
    }

    void stop() {
        if (server != null) server.stop(0);
        ProxySelector.setDefault(DEFAULT_PROXIES);
    }

    /** Runs what the screens started until nothing is left. */
    void pump() throws Exception {
        for (int round = 0; round < 20; round++) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            for (; intent != null; intent = shadowOf(app).getNextStartedService()) {
                String name = intent.getComponent().getClassName();
                Class<?> cls = Class.forName(name);
                if (IntentService.class.isAssignableFrom(cls)) {
                    // playlist managers, the file downloader
                    Object worker = Robolectric.buildIntentService(cls.asSubclass(IntentService.class), intent).create().get();
                    Method handle = cls.getDeclaredMethod("onHandleIntent", Intent.class);
                    handle.setAccessible(true);
                    handle.invoke(worker, intent);
                } else if (intent.getAction() == null) {
                    continue; // a plain bind, recorded as a start
                } else if (cls == AudioService.class) {
                    audio.onStartCommand(intent, 0, 1);
                } else if (cls == AudioCacheService.class) {
                    cache.onStartCommand(intent, 0, 1);
                }
            }
        }
    }

    Activity open(Intent intent) throws Exception {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        pump();
        return activity;
    }

    /** Long-presses a list row and picks the entry with the given title from the context menu the screen builds. */
    static void pickRowMenu(Activity list, int row, int title) {
        ListView rows = ((ListActivity) list).getListView();
        rows.showContextMenuForChild(rows.getChildAt(row - rows.getFirstVisiblePosition()));
        ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < entries.getCount(); i++) {
            if (list.getString(title).equals(entries.getItemAtPosition(i).toString())) {
                shadowOf(entries).performItemClick(i);
                return;
            }
        }
        throw new AssertionError(list.getString(title) + " is not in the menu of row " + row);
    }

    /** Opens the app from its launcher entry, then the given podcast from the section list. */
    Activity openSection(int podcast) throws Exception {
        Activity first = open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        String name = "Podcast" + podcast;
        if (first.getClass().getSimpleName().equals(name)) {
            return first;
        }
        int section = Arrays.asList(app.getResources().getStringArray(R.array.activity_000_classes)).indexOf(name);
        ((com.actionbarsherlock.app.SherlockListActivity) first).getSupportActionBar().setSelectedNavigationItem(section);
        return open(shadowOf(first).getNextStartedActivity());
    }

    /**
     * The flow every feed podcast's screens share: its list (opened from the section list) shows the
     * two feed episodes, the second row opens its episode screen with TRACK_INDEX, whose cache
     * receiver hears LOADED and DOWNLOADING, and play then pause there reach AudioService and show.
     * Returns the list and the episode screen.
     */
    Activity[] listOpensEpisodeThatPlaysAndPauses(int podcast) throws Exception {
        String name = "com.stream.alquran.Podcast" + podcast;
        Activity list = openSection(podcast);
        assertEquals(name, list.getClass().getName());
        ListView rows = ((ListActivity) list).getListView();
        assertEquals(name, 2, rows.getAdapter().getCount());
        assertEquals(name, "Feed " + podcast + " one", ((AudioItem) rows.getAdapter().getItem(0)).getTitle());

        shadowOf(rows).performItemClick(1);
        Intent episodeIntent = shadowOf(list).getNextStartedActivity();
        assertEquals(name + "_Episode", episodeIntent.getComponent().getClassName());
        assertEquals(name, 1, episodeIntent.getIntExtra("TRACK_INDEX", -1));
        Activity episode = open(episodeIntent);
        assertTrue(name, ((TextView) episode.findViewById(R.id.title_text)).getText().toString().contains("Feed " + podcast + " two"));
        boolean filtered = false;
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            if (w.getBroadcastReceiver().getClass().getName().equals(name + "_Episode$AudioCacheServiceReceiver")) {
                filtered = w.getIntentFilter().hasAction("com.stream.alquran.AudioCache.broadcast.LOADED")
                        && w.getIntentFilter().hasAction("com.stream.alquran.AudioCache.broadcast.DOWNLOADING");
            }
        }
        assertTrue(name, filtered);

        episode.findViewById(R.id.play).performClick();
        pump();
        assertTrue(name, audio.isPlaying());
        assertEquals(name, "Feed " + podcast + " two", audio.getCurrentItem().getTitle());
        assertTrue(name, shown(episode, R.id.pause) && !shown(episode, R.id.play));
        assertFalse(name, elapsedTimeBlinks(episode));

        episode.findViewById(R.id.pause).performClick();
        pump();
        assertTrue(name, audio.isPaused());
        assertTrue(name, shown(episode, R.id.play) && !shown(episode, R.id.pause));
        assertEquals(name, CacheState.PAUSED.getLabel(episode),
                ((TextView) episode.findViewById(R.id.status_text)).getText().toString());
        assertTrue(name, elapsedTimeBlinks(episode));
        return new Activity[] {list, episode};
    }

    /** Whether the elapsed time goes out at some moment of the next second and a half, as it blinks while paused. */
    static boolean elapsedTimeBlinks(Activity episode) {
        boolean out = false;
        for (int i = 0; i < 15; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            out |= !shown(episode, R.id.time_current);
        }
        return out;
    }

    static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Three taps on the repeat box under the list step the player through one track, all tracks and off. */
    void repeatBoxCyclesRepeatModes(int podcast) throws Exception {
        Activity list = openSection(podcast);
        for (RepeatMode want : new RepeatMode[] {RepeatMode.ONE_TRACK, RepeatMode.ALL_TRACKS, RepeatMode.OFF}) {
            list.findViewById(R.id.indicator_repeat_box).performClick();
            pump();
            assertEquals("Podcast" + podcast, want, audio.getRepeatMode());
        }
    }

    /**
     * An episode screen opened with no track picked builds its options menu; once a row is
     * downloaded, its episode screen offers Delete.
     */
    void episodeMenuOffersDeleteForDownloadedRow(int podcast) throws Exception {
        String name = "Podcast" + podcast;
        Activity list = openSection(podcast);
        optionsMenu(open(new Intent().setClassName(app, "com.stream.alquran." + name + "_Episode")));
        ListView rows = ((ListActivity) list).getListView();
        String uri = ((AudioItem) rows.getAdapter().getItem(0)).getUri();
        pickRowMenu(list, 0, R.string.audio_context_menu_download);
        pump();
        assertTrue(name, cache.isLoaded(uri));
        shadowOf(rows).performItemClick(0);
        Activity episode = open(shadowOf(list).getNextStartedActivity());
        assertTrue(name, optionsMenu(episode).findItem(R.id.delete).isVisible());
    }

    /** The options menu an episode screen creates and prepares, as the action bar asks for it. */
    static com.actionbarsherlock.view.Menu optionsMenu(Activity episode) {
        com.actionbarsherlock.view.Menu menu = new com.actionbarsherlock.internal.view.menu.MenuBuilder(episode);
        ((com.actionbarsherlock.app.SherlockActivity) episode).onCreateOptionsMenu(menu);
        ((com.actionbarsherlock.app.SherlockActivity) episode).onPrepareOptionsMenu(menu);
        return menu;
    }

    /** A row's context menu: share names the item, track info shows it, download fetches it into the cache. */
    void rowMenuSharesShowsTrackInfoAndDownloads(int podcast) throws Exception {
        String name = "Podcast" + podcast;
        Activity list = openSection(podcast);
        AudioItem item = (AudioItem) ((ListActivity) list).getListView().getAdapter().getItem(0);

        pickRowMenu(list, 0, R.string.audio_context_menu_share);
        Intent share = shadowOf(list).getNextStartedActivity();
        assertEquals(name, Intent.ACTION_SEND, share.getAction());
        assertEquals(name, list.getString(R.string.listening_to, item.getTitle() + " " + item.getUri()),
                share.getStringExtra(Intent.EXTRA_TEXT));

        pickRowMenu(list, 0, R.string.audio_context_menu_get_track_info);
        Dialog info = null;
        for (int i = 0; i < 100 && (info == null || info.findViewById(R.id.title_text) == null); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            info = ShadowDialog.getLatestDialog();
        }
        assertEquals(name, item.getTitle(), ((TextView) info.findViewById(R.id.title_text)).getText().toString());

        pickRowMenu(list, 0, R.string.audio_context_menu_download);
        pump();
        assertTrue(name, cache.isLoaded(item.getUri()));
    }
}
