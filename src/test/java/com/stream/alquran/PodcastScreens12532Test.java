/*
 * Drives podcasts 12532 to 12537 through the shared harness flows. It adds two screen-level
 * checks: the list's own next and previous buttons, and the episode screen's status line after a
 * downloaded file is deleted. One harness per test is reused across the podcast loop, so the
 * player and cache state from one podcast is still there for the next.
 */
package com.stream.alquran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.os.Looper;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/** The list and episode screens of podcasts 12532-12537, joined to the services as a user drives them. */
@RunWith(RobolectricTestRunner.class)
public class PodcastScreens12532Test {
    private static final int[] PODCASTS = {12532, 12533, 12534, 12535, 12536, 12537};
    private PodcastScreensHarness h;

    @Before
    public void setUp() throws Exception {
        h = new PodcastScreensHarness();
    }

    @After
    public void tearDown() {
        h.stop();
    }

    /**
     * Reads the episode screen's status line as plain text. Both status assertions in the delete
     * test compare against it.
     */
    private static String status(Activity episode) {
        return ((TextView) episode.findViewById(R.id.status_text)).getText().toString();
    }

    @Test
    public void listsShowFeedEpisodesOpenThemAndDrivePlayback() throws Exception {
        for (int podcast : PODCASTS) {
            h.listOpensEpisodeThatPlaysAndPauses(podcast);
        }
    }

    /** With a row playing from the list, the list's own next button plays the following row and prev the first again. */
    @Test
    public void listTransportBarMovesPlaybackBetweenRows() throws Exception {
        // Only podcast 12532 is used here; its feed gives the rows the titles Feed 12532 one and
        // Feed 12532 two.
        Activity list = h.openSection(12532);
        // Streaming row 0 from its context menu starts services. pump() runs their commands, so
        // the player's current item is set before the first assertion.
        PodcastScreensHarness.pickRowMenu(list, 0, R.string.audio_context_menu_stream);
        h.pump();
        assertEquals("Feed 12532 one", h.audio.getCurrentItem().getTitle());

        // Each click is followed by pump() so the service command the button sends has reached
        // AudioService before its state is checked.
        list.findViewById(R.id.next).performClick();
        h.pump();
        assertTrue(h.audio.isPlaying());
        assertEquals("Feed 12532 two", h.audio.getCurrentItem().getTitle());

        list.findViewById(R.id.prev).performClick();
        h.pump();
        assertTrue(h.audio.isPlaying());
        assertEquals("Feed 12532 one", h.audio.getCurrentItem().getTitle());
    }

    /** Deleting the shown episode's download shows "deleted" and a toast; 4.5 s later the player's state is shown again. */
    @Test
    public void deletedStatusGivesWayToThePlayerState() throws Exception {
        for (int podcast : PODCASTS) {
            String name = "Podcast" + podcast;
            Activity list = h.openSection(podcast);
            // Clicking row 0 records the episode screen's start intent, which open() then builds
            // and resumes.
            shadowOf(((ListActivity) list).getListView()).performItemClick(0);
            Activity episode = h.open(shadowOf(list).getNextStartedActivity());
            // Play then pause gives the player a current item whose URI keys the cache checks
            // below, and leaves it paused, which is the state the status line must return to.
            episode.findViewById(R.id.play).performClick();
            h.pump();
            episode.findViewById(R.id.pause).performClick();
            h.pump();
            String uri = h.audio.getCurrentItem().getUri();

            // The download menu item starts the downloader, and pump() runs it to completion, so
            // the cache reports the URI as loaded.
            episode.onOptionsItemSelected(new RoboMenuItem(R.id.download));
            h.pump();
            assertTrue(name, h.cache.isLoaded(uri));
            episode.onOptionsItemSelected(new RoboMenuItem(R.id.delete));
            // This polls up to 100 times at 20 ms, about 2 s of real time, until the cache no
            // longer reports the file. Without the wait, the status assertion could run before the
            // delete finished.
            for (int i = 0; i < 100 && h.cache.isLoaded(uri); i++) {
                Thread.sleep(20); // the file is deleted off the main thread
            }
            // Runs the UI work the delete posted back to the main looper, which sets the status
            // line and raises the toast.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(name, episode.getString(R.string.status_deleted), status(episode));
            assertEquals(name, episode.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());

            // Advancing the main looper's clock by 4500 ms lets the delayed update run without
            // waiting in real time. The paused player then shows the PAUSED label again.
            shadowOf(Looper.getMainLooper()).idleFor(4500, TimeUnit.MILLISECONDS);
            assertEquals(name, CacheState.PAUSED.getLabel(episode), status(episode));
        }
    }

    @Test
    public void repeatBoxCyclesRepeatModes() throws Exception {
        for (int podcast : PODCASTS) {
            h.repeatBoxCyclesRepeatModes(podcast);
        }
    }

    @Test
    public void episodeMenuOffersDeleteForDownloadedRow() throws Exception {
        for (int podcast : PODCASTS) {
            h.episodeMenuOffersDeleteForDownloadedRow(podcast);
        }
    }
}
