/*
 * Runs the same harness flows as the other podcast tests for podcasts 12526 to 12531, one podcast
 * after another in each test. A fresh harness per test means the six podcasts in one test share
 * its server and its two bound services.
 */
package com.stream.alquran;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The list and episode screens of podcasts 12526-12531, joined to the services as a user drives them. */
@RunWith(RobolectricTestRunner.class)
public class PodcastScreens12526Test {
    private static final int[] PODCASTS = {12526, 12527, 12528, 12529, 12530, 12531};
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
            // The returned list and episode screens are not needed here. The flow's own
            // assertions, named by podcast class, carry the test.
            h.listOpensEpisodeThatPlaysAndPauses(podcast);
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
