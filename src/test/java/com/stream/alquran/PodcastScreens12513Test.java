package com.stream.alquran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.AdapterView;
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
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** The list and episode screens of podcasts 12513-12518, joined to the services as a user drives them. */
@RunWith(RobolectricTestRunner.class)
public class PodcastScreens12513Test {
    private static final int[] PODCASTS = {12513, 12514, 12515, 12516, 12517, 12518};
    /** Rows each list shows: its resource tracks, or the two items of its feed. */
    private static final int[] ROWS = {3, 2, 2, 2, 2, 2};
    /** The row opened and played: 12514's play button only downloads a remote episode, so its live stream. */
    private static final int[] PLAYED = {0, 1, 0, 0, 0, 0};

    private Application app;
    private HttpServer server;
    private AudioService audio;
    private AudioCacheService cache;
    private final ProxySelector proxies = ProxySelector.getDefault();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60_000, 0));
        // the resource arrays name http://localhost:8642/...: the feeds and their audio come from this
        // server, reached as the proxy of that address (port 8642 itself may be taken by a parallel run)
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            String n = path.replaceAll("\\D", "");
            // a live stream is started once its Shoutcast status page answers
            byte[] body = (path.equals("/7.html") ? "<html><body>3,1,10,100,5,128,Live song</body></html>"
                    : path.startsWith("/feeds/") ? "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>P</title>"
                    + "<item><title>Feed " + n + " one</title><description>d1</description>"
                    + "<enclosure url=\"http://localhost:8642/audio/" + n + "-1.mp3\" type=\"audio/mpeg\"/></item>"
                    + "<item><title>Feed " + n + " two</title><description>d2</description>"
                    + "<enclosure url=\"http://localhost:8642/audio/" + n + "-2.mp3\" type=\"audio/mpeg\"/></item>"
                    + "</channel></rss>" : "RIFF").getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        final Proxy proxy = new Proxy(Proxy.Type.HTTP, server.getAddress());
        ProxySelector.setDefault(new ProxySelector() {
            @Override public List<Proxy> select(URI uri) {
                return Collections.singletonList(uri.getPort() == 8642 ? proxy : Proxy.NO_PROXY);
            }
            @Override public void connectFailed(URI uri, SocketAddress sa, IOException e) {
            }
        });
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // the screens bind the cache with its START intent, the player with a plain one; any other bind is the player's
        for (String action : new String[] {"com.stream.alquran.AudioCache.action.START", null}) {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent(action, null, app, AudioCacheService.class),
                    new ComponentName(app, AudioCacheService.class), cache.onBind(new Intent()));
        }
        audio = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audio.onBind(new Intent()));
    }

    @After
    public void tearDown() {
        ProxySelector.setDefault(proxies);
        server.stop(0);
    }

    /** Runs what the screens started (playlist managers, service commands) until nothing is left. */
    private void pump() throws Exception {
        for (int round = 0; round < 20; round++) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            for (; intent != null; intent = shadowOf(app).getNextStartedService()) {
                String name = intent.getComponent().getClassName();
                if (intent.getAction() == null) {
                    continue; // a bind, not a command
                } else if (name.endsWith("_PlaylistManager")) {
                    Class<? extends android.app.IntentService> cls = Class.forName(name).asSubclass(android.app.IntentService.class);
                    Object manager = Robolectric.buildIntentService(cls, intent).create().get();
                    Method handle = cls.getDeclaredMethod("onHandleIntent", Intent.class);
                    handle.setAccessible(true);
                    handle.invoke(manager, intent);
                } else if (name.equals(AudioService.class.getName())) {
                    audio.onStartCommand(intent, 0, 1);
                } else if (name.equals(AudioCacheService.class.getName())) {
                    cache.onStartCommand(intent, 0, 1);
                }
            }
        }
    }

    /** Runs what the screens started, letting background tasks finish, until the condition holds (5 s at most). */
    private void await(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 50 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
            pump();
        }
        assertTrue(condition.getAsBoolean());
    }

    private Activity open(Intent intent) throws Exception {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        pump();
        return activity;
    }

    private static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void listsShowEpisodesOpenThemAndDrivePlayback() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity first = open(launch);
        String[] sections = app.getResources().getStringArray(R.array.activity_000_classes);
        for (int p = 0; p < PODCASTS.length; p++) {
            String name = "com.stream.alquran.Podcast" + PODCASTS[p];
            Activity list = first;
            if (p > 0) {
                // the section list of the first screen starts the others
                int section = java.util.Arrays.asList(sections).indexOf("Podcast" + PODCASTS[p]);
                ((com.actionbarsherlock.app.SherlockListActivity) first).getSupportActionBar().setSelectedNavigationItem(section);
                Intent started = shadowOf(first).getNextStartedActivity();
                assertEquals(name, started.getComponent().getClassName());
                list = open(started);
            }
            assertEquals(name, list.getClass().getName());
            ListView rows = ((android.app.ListActivity) list).getListView();
            assertEquals(name, ROWS[p], rows.getAdapter().getCount());

            shadowOf(rows).performItemClick(PLAYED[p]);
            Intent episodeIntent = shadowOf(list).getNextStartedActivity();
            assertEquals(name + "_Episode", episodeIntent.getComponent().getClassName());
            assertEquals(PLAYED[p], episodeIntent.getIntExtra("TRACK_INDEX", -1));
            Activity episode = open(episodeIntent);
            String title = ((AudioItem) rows.getAdapter().getItem(PLAYED[p])).getTitle();
            assertTrue(name, ((TextView) episode.findViewById(R.id.title_text)).getText().toString().contains(title));

            episode.findViewById(R.id.play).performClick();
            await(audio::isPlaying);
            assertEquals(name, title, audio.getCurrentItem().getTitle());
            assertTrue(name, shown(episode, R.id.pause) && !shown(episode, R.id.play));

            episode.findViewById(R.id.pause).performClick();
            await(audio::isPaused);
            assertTrue(name, shown(episode, R.id.play) && !shown(episode, R.id.pause));
            assertEquals(name, CacheState.PAUSED.getLabel(episode),
                    ((TextView) episode.findViewById(R.id.status_text)).getText().toString());
        }
    }
}
