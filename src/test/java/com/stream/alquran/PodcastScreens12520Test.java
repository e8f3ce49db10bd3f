/*
 * Runs the harness's four user flows for podcasts 12520 to 12525, one podcast after another inside
 * each test. A new harness is built before each test and stopped after it, so all six podcasts in
 * a test share one feed server, one AudioService and one AudioCacheService, and state left by one
 * podcast carries into the next.
 */
package com.stream.alquran;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/** The list and episode screens of podcasts 12520-12525, joined to the services as a user drives them. */
@RunWith(RobolectricTestRunner.class)
public class PodcastScreens12520Test {
    /**
     * Each number names a PodcastNNNNN list screen and its PodcastNNNNN_Episode screen in
     * com.stream.alquran.
     */
    private static final int[] PODCASTS = {12520, 12521, 12522, 12523, 12524, 12525};
    private PodcastScreensHarness h;

    @Before
    public void setUp() throws Exception {
        h = new PodcastScreensHarness();
    }

    @After
    public void tearDown() {
        h.stop();
    }

    @Test
    public void listsShowFeedEpisodesOpenThemAndDrivePlayback() throws Exception {
        for (int podcast : PODCASTS) {
            // Index 0 of the returned pair is the list screen. By this point the second row, track
            // index 1, has been played and then paused from its episode screen.
            Activity list = h.listOpensEpisodeThatPlaysAndPauses(podcast)[0];
            // back on the list, "go to current track" reopens the episode the player is on
            list.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
            Intent current = shadowOf(list).getNextStartedActivity();
            // The episode screen's class is the list's class name plus _Episode, for example
            // com.stream.alquran.Podcast12520_Episode.
            assertEquals(list.getClass().getName() + "_Episode", current.getComponent().getClassName());
            // The reopened episode must be the one the player is on, the second row, index 1, and
            // not row 0.
            assertEquals(1, current.getIntExtra("TRACK_INDEX", -1));
        }
    }

    @Test
    public void rowMenuSharesShowsTrackInfoAndDownloads() throws Exception {
        for (int podcast : PODCASTS) {
            h.rowMenuSharesShowsTrackInfoAndDownloads(podcast);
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
