/*
 * Shows the podcast settings screen from an XML preference resource and keeps the default play
 * mode's summary showing the chosen entry. The static getPlayMode reads the same DEFAULT_PLAY_MODE
 * value from the default shared preferences for other code, falling back to STREAM. onResume fills
 * in the summary and registers this activity as a change listener, and onSharedPreferenceChanged
 * then refreshes the summary of whichever list preference changed.
 */
package com.stream.alquran;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockPreferenceActivity;

public class PodcastPreferences extends SherlockPreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener
{
    // ------------------------------------------------------------------------
    // LOCAL VARIABLES
    // ------------------------------------------------------------------------

    private ListPreference playModePreference;

    // ------------------------------------------------------------------------
    // STATIC METHODS
    // ------------------------------------------------------------------------

    public static PlayMode getPlayMode(Context context)
    {
        PlayMode result = PlayMode.STREAM;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs != null)
        {
            // STREAM is also the default when the key has never been written; the stored string
            // must be a PlayMode name, since valueOf converts it.
            result = PlayMode.valueOf(prefs.getString("DEFAULT_PLAY_MODE", PlayMode.STREAM.name()));
        }

        return result;
    }

    // ------------------------------------------------------------------------
    // OVERRIDDEN METHODS
    // ------------------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.podcast_prefs);

        // Set up the action bar and its title.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            ActionBarHelper.setupActionBar(actionBar, true, false);
            ActionBarHelper.setTitle(actionBar, getString(R.string.app_name));
            // The home button is switched off after the helper setup, so the title shows but the
            // app icon does not act as a button.
            actionBar.setHomeButtonEnabled(false);
        }

        // Process the various preferences.
        playModePreference = (ListPreference)getPreferenceScreen().findPreference("DEFAULT_PLAY_MODE");
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Set the summary of the various preferences.
        playModePreference.setSummary(playModePreference.getEntry().toString());

        // The listener is registered on the same default preferences this screen edits, so each
        // change reaches onSharedPreferenceChanged below.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (prefs != null)
        {
            // Register a listener for shared preference changes.
            prefs.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPrefs, String key)
    {
        // findPreference gives null for a key not on this screen, which fails the instanceof test
        // and is ignored; only list preferences get their summary set to the newly selected entry.
        Preference pref = findPreference(key);
        if (pref instanceof ListPreference)
        {
            ListPreference listPref = (ListPreference)pref;
            pref.setSummary(listPref.getEntry());
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // ActivityHooks is notified only after the superclass has handled the stop.
        ActivityHooks.onStop(this);
    }
}
