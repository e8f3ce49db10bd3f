/*
 * Tests, under Robolectric, the helpers every screen leans on: the section table and bar
 * navigation in ActionBarHelper, the common menu items and about dialog, the play mode preference,
 * the network and storage checks, and colour parsing. The nested Host activity wires
 * ActionBarHelper into its lifecycle and menu callbacks in the way a screen does, so the bar and
 * menu tests can drive real clicks through it. Each test that reads shadowed system state, such as
 * storage state or the active network, sets that state itself before asserting.
 */
package com.stream.alquran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.preference.ListPreference;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The rules the screens rest on: sections, common menu items, storage checks, colours. */
@RunWith(RobolectricTestRunner.class)
public class SupportRulesTest {

    /** A child screen in the shape of the app's screens: common items, about dialog 0. */
    public static class Host extends SherlockActivity {
        /**
         * A negative section means no section: onCreate passes true to setupActionBar and skips
         * applyTheme. Tests must set it on the controller's activity before setup, because
         * onCreate reads it.
         */
        int section = -1;

        @Override
        protected void onCreate(Bundle state) {
            super.onCreate(state);
            ActionBarHelper.setupActionBar(getSupportActionBar(), section < 0, true);
            if (section >= 0) ActionBarHelper.applyTheme(this, getSupportActionBar(), section);
        }

        @Override
        public boolean onCreateOptionsMenu(Menu menu) {
            ActionBarHelper.addCommonItems(getSupportMenuInflater(), menu, true);
            return true;
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            // ActionBarHelper gets the first chance at each item, and the call falls through to
            // the superclass only when it returns false.
            return ActionBarHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
        }

        @Override
        protected Dialog onCreateDialog(int id) {
            // Only id 0 is built here. The about menu item is expected to bring this dialog up, as
            // aboutItemShowsAboutDialogAndUpReturnsToTheList checks.
            return id == 0 ? AboutDialog.createAboutDialog(this) : super.onCreateDialog(id);
        }
    }

    @Test
    public void sectionTableFindsListScreensByNameAndTitlesThem() {
        Application app = RuntimeEnvironment.getApplication();
        String[] titles = app.getResources().getStringArray(R.array.activity_000_titles);
        // Index 1 in the section table is Podcast12514. Episode screens are not in the table, so
        // they get -1, and asking for the title of -1 falls back to the app name.
        int i = ActionBarHelper.getSectionIndex(app, "com.stream.alquran.Podcast12514");
        assertEquals(1, i);
        assertEquals(titles[i], ActionBarHelper.getTitle(app, i));
        assertEquals(-1, ActionBarHelper.getSectionIndex(app, "com.stream.alquran.Podcast12514_Episode"));
        assertEquals(app.getString(R.string.app_name), ActionBarHelper.getTitle(app, -1));
    }

    @Test
    public void barListsEverySectionAndChoosingOneStartsItsScreen() throws Exception {
        ActivityController<Host> controller = Robolectric.buildActivity(Host.class);
        // This is set before setup() so that onCreate themes the bar for section 0 and puts it
        // into list navigation.
        controller.get().section = 0;
        Host host = controller.setup().get();
        ActionBar bar = host.getSupportActionBar();
        assertEquals(ActionBar.NAVIGATION_MODE_LIST, bar.getNavigationMode());
        assertEquals(RuntimeEnvironment.getApplication().getResources()
                .getStringArray(R.array.activity_000_classes).length, bar.getNavigationItemCount());
        assertEquals(0, bar.getSelectedNavigationIndex());
        View decor = host.getWindow().getDecorView();
        assertEquals(ActionBarHelper.getTitle(host, 0), ((TextView) decor.findViewById(R.id.abs__title)).getText());
        ImageView icon = (ImageView) decor.findViewById(R.id.abs__icon);
        // The icon arrives asynchronously, so the loop sleeps 10 ms and idles the main looper, up
        // to 200 times (about two seconds), until a drawable appears.
        for (int i = 0; i < 200 && icon.getDrawable() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull("the section icon arrives through IconLoader", icon.getDrawable());

        // Choosing section 1 must start exactly one activity, that section's list screen with
        // FLAG_ACTIVITY_CLEAR_TOP. The null check that follows proves no second start was queued.
        bar.setSelectedNavigationItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals("com.stream.alquran.Podcast12514", started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertNull(shadowOf(host).getNextStartedActivity());
    }

    @Test
    public void aboutItemShowsAboutDialogAndUpReturnsToTheList() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        shadowOf(host).clickMenuItem(R.id.about);
        AlertDialog about = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        assertEquals(host.getString(R.string.about_dialog_title, host.getString(R.string.app_name)),
                shadowOf(about).getTitle().toString());
        // Showing the about dialog leaves the host running. Only the home (up) item finishes it.
        assertFalse(host.isFinishing());

        assertTrue(host.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertTrue(host.isFinishing());
    }

    @Test
    public void playModeChosenInPreferencesIsWhatScreensRead() {
        PodcastPreferences prefs = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        // With nothing stored yet, the mode read back is STREAM. Setting the ListPreference value
        // changes what getPlayMode returns, and the summary follows the chosen entry.
        assertEquals(PlayMode.STREAM, PodcastPreferences.getPlayMode(prefs));
        ListPreference mode = (ListPreference) prefs.findPreference("DEFAULT_PLAY_MODE");
        mode.setValue(PlayMode.DOWNLOAD.name());
        assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getPlayMode(prefs));
        assertEquals(mode.getEntry(), mode.getSummary());
    }

    @Test
    public void networkCountsAsAvailableOnWifiAndNotWithoutOne() {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // A connected Wi-Fi network makes the network available and the app not offline. With no
        // active network at all, both helpers flip, so the two must always give opposite answers.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(NetworkUtils.isNetworkAvailable(app));
        assertFalse(ConnectionUtils.isOffline(app));
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(NetworkUtils.isNetworkAvailable(app));
        assertTrue(ConnectionUtils.isOffline(app));
    }

    @Test
    public void storageChecksTellReadableFromWritable() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertTrue(StorageChecker.isExternalStorageAvailable());
        assertTrue(StorageChecker.isMounted());
        // Read-only media counts as mounted but not as available, so availability here means
        // writable.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        assertFalse(StorageChecker.isExternalStorageAvailable());
        assertTrue(StorageChecker.isMounted());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertFalse(StorageChecker.isExternalStorageAvailable());
        assertFalse(StorageChecker.isMounted());
    }

    @Test
    public void colourParsingAcceptsHexAndRejectsTheRest() {
        // Six hex digits after '#' give an opaque colour with alpha 0xff. The same digits without
        // '#' must throw IllegalArgumentException, and fail() is reached only if no exception is
        // thrown.
        assertEquals(0xffbebebe, ColorParser.parseColor("#bebebe"));
        try {
            ColorParser.parseColor("bebebe");
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
