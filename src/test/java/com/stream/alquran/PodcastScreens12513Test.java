package com.stream.alquran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/** The list and episode screens of podcasts 12513-12518, joined to the services as a user drives them. */
@RunWith(RobolectricTestRunner.class)
public class PodcastScreens12513Test {
    private static final int[] PODCASTS = {12513, 12514, 12515, 12516, 12517, 12518};
    /** Rows each list shows: its resource tracks, or the two items of its feed. */
    private static final int[] ROWS = {3, 2, 2, 2, 2, 2};
    /** The row opened and played: 12514's play button only downloads a remote episode, so its live stream. */
    private static final int[] PLAYED = {0, 1, 0, 0, 0, 0};
    private PodcastScreensHarness h;

    @Before
    public void setUp() throws Exception {
        h = new PodcastScreensHarness();
        // a live stream starts once its Shoutcast status page answers; 12517's feed dates its first item
        serve("/7.html", "<html><body>3,1,10,100,5,128,Live song</body></html>");
        serve("/feeds/12517.xml", "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>P</title><item>"
                + "<title>Feed 12517 one</title><pubDate>Tue, 02 Jan 2024 12:00:00 GMT</pubDate>"
                + "<enclosure url=\"http://localhost:8642/audio/12517-1.mp3\" type=\"audio/mpeg\"/></item><item>"
                + "<title>Feed 12517 two</title><enclosure url=\"http://localhost:8642/audio/12517-2.mp3\"/></item>"
                + "</channel></rss>");
    }

    @After
    public void tearDown() {
        h.stop();
    }

    private void serve(String path, String text) {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        h.server.createContext(path, ex -> {
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        });
    }

    /** Runs what the screens started, letting background tasks finish, until the condition holds (5 s at most). */
    private void await(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 50 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
            h.pump();
        }
        assertTrue(condition.getAsBoolean());
    }

    private static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void listsShowEpisodesOpenThemAndDrivePlayback() throws Exception {
        for (int p = 0; p < PODCASTS.length; p++) {
            String name = "com.stream.alquran.Podcast" + PODCASTS[p];
            Activity list = h.openSection(PODCASTS[p]);
            assertEquals(name, list.getClass().getName());
            ListView rows = ((ListActivity) list).getListView();
            assertEquals(name, ROWS[p], rows.getAdapter().getCount());

            shadowOf(rows).performItemClick(PLAYED[p]);
            Intent episodeIntent = shadowOf(list).getNextStartedActivity();
            assertEquals(name + "_Episode", episodeIntent.getComponent().getClassName());
            assertEquals(PLAYED[p], episodeIntent.getIntExtra("TRACK_INDEX", -1));
            Activity episode = h.open(episodeIntent);
            String title = ((AudioItem) rows.getAdapter().getItem(PLAYED[p])).getTitle();
            if (p >= 2) {
                assertEquals("Feed " + PODCASTS[p] + " one", title);
            }
            assertTrue(name, ((TextView) episode.findViewById(R.id.title_text)).getText().toString().contains(title));

            episode.findViewById(R.id.play).performClick();
            await(h.audio::isPlaying);
            assertEquals(name, title, h.audio.getCurrentItem().getTitle());
            assertTrue(name, shown(episode, R.id.pause) && !shown(episode, R.id.play));

            episode.findViewById(R.id.pause).performClick();
            await(h.audio::isPaused);
            assertTrue(name, shown(episode, R.id.play) && !shown(episode, R.id.pause));
            assertEquals(name, CacheState.PAUSED.getLabel(episode),
                    ((TextView) episode.findViewById(R.id.status_text)).getText().toString());
        }
    }

    /** Picks "share" in a row's context menu and returns the text handed to the share intent. */
    private static String shareRow(Activity list, int row) {
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(4);
        list.onContextItemSelected(item);
        Intent share = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void shareTextNamesTheRowOrWhatPlays() throws Exception {
        Activity list = h.open(new Intent(h.app, Podcast12513.class));
        assertEquals("Listening to Episode 1 http://localhost:8642/audio/12513-1.wav", shareRow(list, 0));
        // a feed row carries its publication date
        Activity feed = h.open(new Intent(h.app, Podcast12517.class));
        assertEquals("Listening to Feed 12517 one (Jan 2, 2024) http://localhost:8642/audio/12517-1.mp3", shareRow(feed, 0));

        // "play" from a row's context menu, then the bar's share names what the player plays
        RoboMenuItem play = new RoboMenuItem(1);
        play.setGroupId(15);
        list.onContextItemSelected(play);
        await(h.audio::isPlaying);
        shadowOf(list).clickMenuItem(R.id.share);
        assertEquals("Listening to Episode 2 http://localhost:8642/audio/12513-2.wav",
                shadowOf(list).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }
}
