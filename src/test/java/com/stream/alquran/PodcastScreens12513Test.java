/*
 * Drives the list and episode activities of podcasts 12513 to 12518 as a user would, clicking
 * rows, menus and buttons, then checks what the audio and cache services do in response. Local
 * HTTP contexts serve a live stream's status page and an RSS feed, and the activities reach them
 * and the audio files through URLs on localhost. Work finishes on other threads and on the main
 * looper. For that reason, await and trackInfo poll with short sleeps until the expected state or
 * dialog appears or their time runs out.
 */
package com.stream.alquran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/** The list and episode screens of podcasts 12513-12518, joined to the services as a user drives them. */
@RunWith(RobolectricTestRunner.class)
public class PodcastScreens12513Test {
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

    /**
     * The body is encoded once; each request gets a 200 with its exact byte length, and the stream
     * closes after writing.
     */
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
        // The condition is checked before each sleep, so one already true returns at once; the
        // final assertTrue turns a timeout into a test failure.
        for (int i = 0; i < 50 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
            h.pump();
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void listsShowEpisodesOpenThemAndDrivePlayback() throws Exception {
        // podcast, rows its list shows, row played: 12513 lists its three resource tracks; 12514 a
        // remote episode and a live stream, and its play button only downloads a remote episode
        for (int[] p : new int[][] {{12513, 3, 0}, {12514, 2, 1}}) {
            String name = "com.stream.alquran.Podcast" + p[0];
            Activity list = h.openSection(p[0]);
            assertEquals(name, list.getClass().getName());
            ListView rows = ((ListActivity) list).getListView();
            assertEquals(name, p[1], rows.getAdapter().getCount());

            // Clicking a row starts the podcast's _Episode activity with the row index in
            // TRACK_INDEX; the test then opens that activity from the intent the list started.
            shadowOf(rows).performItemClick(p[2]);
            Intent episodeIntent = shadowOf(list).getNextStartedActivity();
            assertEquals(name + "_Episode", episodeIntent.getComponent().getClassName());
            assertEquals(p[2], episodeIntent.getIntExtra("TRACK_INDEX", -1));
            Activity episode = h.open(episodeIntent);
            String title = ((AudioItem) rows.getAdapter().getItem(p[2])).getTitle();
            // The episode's title view must contain the title of the item the adapter holds at
            // that row.
            assertTrue(name, ((TextView) episode.findViewById(R.id.title_text)).getText().toString().contains(title));

            // Play and pause swap which of the two buttons shows; after pause the status line
            // shows the PAUSED label.
            episode.findViewById(R.id.play).performClick();
            await(h.audio::isPlaying);
            assertEquals(name, title, h.audio.getCurrentItem().getTitle());
            assertTrue(name, PodcastScreensHarness.shown(episode, R.id.pause) && !PodcastScreensHarness.shown(episode, R.id.play));

            episode.findViewById(R.id.pause).performClick();
            await(h.audio::isPaused);
            assertTrue(name, PodcastScreensHarness.shown(episode, R.id.play) && !PodcastScreensHarness.shown(episode, R.id.pause));
            assertEquals(name, CacheState.PAUSED.getLabel(episode),
                    ((TextView) episode.findViewById(R.id.status_text)).getText().toString());
        }
        for (int podcast = 12515; podcast <= 12518; podcast++) {
            h.listOpensEpisodeThatPlaysAndPauses(podcast);
        }
    }

    /** Picks "share" in a row's context menu and returns the text handed to the share intent. */
    private static String shareRow(Activity list, int row) {
        // The menu item's id carries the row index and its group id selects the share entry; the
        // started intent must be ACTION_SEND with the text in EXTRA_TEXT.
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
        // A resource row shares as Listening to, the title and the URL; a feed row adds its
        // publication date in parentheses before the URL.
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

    /** The play mode chosen in the preferences decides what an episode's play button does with a remote episode. */
    @Test
    public void playModePreferenceChoosesDownloadThenPlayOrStream() throws Exception {
        Activity list = h.openSection(12513);
        // The preferences item opens PodcastPreferences; setting DEFAULT_PLAY_MODE updates its
        // summary to the chosen mode's label.
        list.onOptionsItemSelected(new RoboMenuItem(R.id.preferences));
        PreferenceActivity settings = (PreferenceActivity) h.open(shadowOf(list).getNextStartedActivity());
        assertEquals(PodcastPreferences.class, settings.getClass());
        ListPreference mode = (ListPreference) settings.findPreference("DEFAULT_PLAY_MODE");
        mode.setValue("DOWNLOAD");
        assertEquals(settings.getString(R.string.play_mode_download), mode.getSummary().toString());

        String first = "http://localhost:8642/audio/12513-1.wav";
        ListView rows = ((ListActivity) list).getListView();
        shadowOf(rows).performItemClick(0);
        Activity episode = h.open(shadowOf(list).getNextStartedActivity());
        // With DOWNLOAD, play on a remote episode first caches the file and then plays the local
        // copy.
        episode.findViewById(R.id.play).performClick();
        await(h.audio::isPlaying);
        assertTrue(h.cache.isLoaded(first));
        assertTrue(h.audio.isPlayingLocalFile());

        mode.setValue("STREAM");
        shadowOf(rows).performItemClick(1);
        episode = h.open(shadowOf(list).getNextStartedActivity());
        episode.findViewById(R.id.play).performClick();
        // The player is still playing Episode 1, so the wait also checks the title to see the
        // switch to Episode 2, which STREAM plays from the URL without caching it.
        await(() -> h.audio.isPlaying() && "Episode 2".equals(h.audio.getCurrentItem().getTitle()));
        assertTrue(h.audio.isStreaming());
        assertFalse(h.cache.isLoaded("http://localhost:8642/audio/12513-2.wav"));
    }

    /** Picks "get track info" in a row's context menu and returns the track info dialog once it shows. */
    private static Dialog trackInfo(Activity list, int row) throws Exception {
        // The dialog may appear only after several looper turns, so each round sleeps 20 ms, runs
        // the main looper and takes the latest dialog until it shows with its layout in place,
        // about 2 s at most.
        PodcastScreensHarness.pickRowMenu(list, row, R.string.audio_context_menu_get_track_info);
        Dialog info = null;
        for (int i = 0; i < 100 && (info == null || !info.isShowing() || info.findViewById(R.id.title_text) == null); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            info = ShadowDialog.getLatestDialog();
        }
        assertTrue(info.isShowing());
        return info;
    }

    private static String text(Dialog info, int id) {
        return ((TextView) info.findViewById(id)).getText().toString();
    }

    /** Track info of a row: a live stream's server status, a file's tags, or for an untagged file title and description only. */
    @Test
    public void rowTrackInfoShowsServerStatusOrTags() throws Exception {
        // The shadow retriever returns artist and album for the 12514 episode's URL; no year is
        // registered, so that row stays hidden.
        ShadowMediaMetadataRetriever.addMetadata("http://localhost:8642/audio/12514-1.wav",
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Reciter");
        ShadowMediaMetadataRetriever.addMetadata("http://localhost:8642/audio/12514-1.wav",
                MediaMetadataRetriever.METADATA_KEY_ALBUM, "Juz 1");
        Activity list = h.openSection(12514);
        String nl = System.lineSeparator();
        // Row 1 of 12514 is a live stream: the title adds the song from the status page after a
        // blank line, and the status fields give current listeners 3 of 5, peak 10, maximum 100
        // and bitrate 128.
        Dialog info = trackInfo(list, 1);
        assertEquals("Live stream" + nl + nl + "Live song", text(info, R.id.title_text));
        assertEquals(list.getString(R.string.metadata_status_online) + nl + list.getString(R.string.metadata_current_listeners, 3, 5)
                + nl + list.getString(R.string.metadata_peak_listeners, 10) + nl + list.getString(R.string.metadata_max_listeners, 100)
                + nl + list.getString(R.string.metadata_bitrate, 128), text(info, R.id.shoutcast_text));

        // Robolectric prepares a managed dialog only when it first creates it: each request gets a fresh screen
        info = trackInfo(h.openSection(12514), 0);
        assertEquals("Episode 1", text(info, R.id.title_text));
        assertEquals("Reciter", text(info, R.id.artist_text));
        assertEquals("Juz 1", text(info, R.id.album_text));
        assertEquals(View.GONE, info.findViewById(R.id.year_text).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());

        // no tags: only the title and description rows show
        info = trackInfo(h.openSection(12513), 1);
        // Title and description come from podcast 12513's resource arrays for row 1.
        assertEquals("Episode 2", text(info, R.id.title_text));
        assertEquals("The second episode of podcast 12513", text(info, R.id.description_text));
        for (int id : new int[] {R.id.artist_heading, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text}) {
            assertEquals(View.GONE, info.findViewById(id).getVisibility());
        }
    }

    @Test
    public void repeatBoxCyclesRepeatModes() throws Exception {
        // Every podcast from 12513 to 12518 is checked in turn, and the loop stops at the first
        // failing one.
        for (int podcast = 12513; podcast <= 12518; podcast++) {
            h.repeatBoxCyclesRepeatModes(podcast);
        }
    }

    @Test
    public void episodeMenuOffersDeleteForDownloadedRow() throws Exception {
        // Only podcasts 12515 to 12518 are checked here, stopping at the first failure.
        for (int podcast = 12515; podcast <= 12518; podcast++) {
            h.episodeMenuOffersDeleteForDownloadedRow(podcast);
        }
    }
}
