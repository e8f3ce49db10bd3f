package com.stream.alquran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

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

    /** A context menu item of the first row in the given group. */
    private static RoboMenuItem rowItem(int group) {
        RoboMenuItem item = new RoboMenuItem(0);
        item.setGroupId(group);
        return item;
    }

    private static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void listsShowFeedEpisodesOpenThemAndDrivePlayback() throws Exception {
        for (int podcast : PODCASTS) {
            String name = "com.stream.alquran.Podcast" + podcast;
            Activity list = h.openSection(podcast);
            assertEquals(name, list.getClass().getName());
            ListView rows = ((ListActivity) list).getListView();
            assertEquals(name, 2, rows.getAdapter().getCount());
            AudioItem first = (AudioItem) rows.getAdapter().getItem(0);
            assertEquals(name, "Feed " + podcast + " one", first.getTitle());

            shadowOf(rows).performItemClick(1);
            Intent episodeIntent = shadowOf(list).getNextStartedActivity();
            assertEquals(name + "_Episode", episodeIntent.getComponent().getClassName());
            assertEquals(name, 1, episodeIntent.getIntExtra("TRACK_INDEX", -1));
            Activity episode = h.open(episodeIntent);
            assertTrue(name, ((TextView) episode.findViewById(R.id.title_text)).getText().toString().contains("Feed " + podcast + " two"));
            // the episode's cache receiver hears every cache broadcast it handles
            boolean filtered = false;
            for (ShadowApplication.Wrapper w : shadowOf(h.app).getRegisteredReceivers()) {
                BroadcastReceiver r = w.getBroadcastReceiver();
                if (r.getClass().getName().equals(name + "_Episode$AudioCacheServiceReceiver")) {
                    filtered = w.getIntentFilter().hasAction("com.stream.alquran.AudioCache.broadcast.LOADED")
                            && w.getIntentFilter().hasAction("com.stream.alquran.AudioCache.broadcast.DOWNLOADING");
                }
            }
            assertTrue(name, filtered);

            episode.findViewById(R.id.play).performClick();
            h.pump();
            assertTrue(name, h.audio.isPlaying());
            assertEquals(name, "Feed " + podcast + " two", h.audio.getCurrentItem().getTitle());
            assertTrue(name, shown(episode, R.id.pause) && !shown(episode, R.id.play));

            episode.findViewById(R.id.pause).performClick();
            h.pump();
            assertTrue(name, h.audio.isPaused());
            assertTrue(name, shown(episode, R.id.play) && !shown(episode, R.id.pause));
            assertEquals(name, CacheState.PAUSED.getLabel(episode),
                    ((TextView) episode.findViewById(R.id.status_text)).getText().toString());
        }
    }

    /** Context menu of a row: share names the item, track info shows it, download fetches it into the cache. */
    @Test
    public void rowMenuSharesTheItemAndShowsItsTrackInfo() throws Exception {
        for (int podcast : PODCASTS) {
            String name = "Podcast" + podcast;
            Activity list = h.openSection(podcast);
            AudioItem item = (AudioItem) ((ListActivity) list).getListView().getAdapter().getItem(0);

            list.onContextItemSelected(rowItem(4));
            Intent share = shadowOf(list).getNextStartedActivity();
            assertEquals(name, Intent.ACTION_SEND, share.getAction());
            assertEquals(name, list.getString(R.string.listening_to, item.getTitle() + " " + item.getUri()),
                    share.getStringExtra(Intent.EXTRA_TEXT));

            PodcastScreensHarness.pickRowMenu(list, 0, R.string.audio_context_menu_get_track_info);
            Dialog info = null;
            for (int i = 0; i < 100 && (info == null || info.findViewById(R.id.title_text) == null); i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
                info = ShadowDialog.getLatestDialog();
            }
            assertEquals(name, item.getTitle(), ((TextView) info.findViewById(R.id.title_text)).getText().toString());

            list.onContextItemSelected(rowItem(12));
            h.pump();
            assertTrue(name, h.cache.isLoaded(item.getUri()));
        }
    }
}
