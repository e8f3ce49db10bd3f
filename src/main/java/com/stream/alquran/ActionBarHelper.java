/*
 * Builds the section navigation that every list screen shows in its action bar, and handles the
 * menu items all screens share. A screen's section index comes from matching its class name
 * against the classes array, with both sides expanded to full names. applyTheme turns that index
 * into list navigation: SectionAdapter supplies the rows, and SectionListener receives the choices
 * and starts the chosen screen through ActivityLauncher. updateActionBar selects the index again
 * when the screen returns. handleMenuItem answers about and home/up, and it finds the parent
 * screen through the manifest.
 */
package com.stream.alquran;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

/**
 * The action bar of every screen. The sections are the podcast list screens, one row each in
 * R.array.activity_000_classes, activity_000_titles and activity_000_icons; a list screen shows
 * them as the bar's list navigation, and choosing another section starts its screen.
 */
public final class ActionBarHelper {

    /**
     * Holds only static helpers and is never instantiated.
     */
    private ActionBarHelper() {
    }

    /** The section index of the given list screen, or -1 when it is no section. */
    public static int getThemeId(final Context context) {
        // Uses the runtime class of the context, so it must get the activity itself; an
        // application context or any other class gives -1.
        return getSectionIndex(context, context.getClass().getName());
    }

    /** The section index of the list screen with the given class name, or -1 when none. */
    public static int getSectionIndex(final Context context, final String className) {
        final String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        for (int i = 0; i < classes.length; i++) {
            // Both sides go through fullName, so a table entry written as ".Foo", "Foo" or the
            // full name matches the same class; the first match wins.
            if (fullName(context, classes[i]).equals(fullName(context, className))) {
                return i;
            }
        }
        return -1;
    }

    /** The title of the given section, or the app name for an index outside the table. */
    public static String getTitle(final Context context, final int index) {
        final String[] titles = context.getResources().getStringArray(R.array.activity_000_titles);
        // A negative index, as given for a screen that is no section, falls back to the app name.
        return index >= 0 && index < titles.length ? titles[index] : context.getString(R.string.app_name);
    }

    /** Up is shown only on a child screen that asks for it. */
    public static void setupActionBar(final ActionBar actionBar, final boolean isChild, final boolean homeAsUp) {
        // Home is enabled only together with the up arrow, so a top-level screen's icon does
        // nothing when pressed.
        final boolean up = isChild && homeAsUp;
        actionBar.setDisplayHomeAsUpEnabled(up);
        actionBar.setHomeButtonEnabled(up);
    }

    public static void setTitle(final ActionBar actionBar, final String title) {
        actionBar.setTitle(title);
    }

    /** Shows the sections as the bar's list navigation, the given one selected. */
    public static void applyTheme(final Activity activity, final ActionBar actionBar, final int index) {
        // A screen that is no section keeps the standard title mode and shows the app name,
        // because getTitle gets a negative index.
        if (index < 0) {
            actionBar.setTitle(getTitle(activity, index));
            return;
        }
        // The title is hidden because the selected list row already shows the section's title.
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        // The adapter uses the bar's themed context so that its rows follow the bar's style.
        actionBar.setListNavigationCallbacks(new SectionAdapter(actionBar.getThemedContext()),
                new SectionListener(activity, index));
        // Selecting the screen's own row reports it to SectionListener, which ignores it because
        // it equals current.
        actionBar.setSelectedNavigationItem(index);
    }

    /** Selects the screen's own section again when the screen comes back. */
    public static void updateActionBar(final ActionBar actionBar, final int index) {
        // Does nothing unless applyTheme put the bar in list mode and the index names one of its
        // rows.
        if (actionBar.getNavigationMode() == ActionBar.NAVIGATION_MODE_LIST
                && index >= 0 && index < actionBar.getNavigationItemCount()) {
            actionBar.setSelectedNavigationItem(index);
        }
    }

    /** Adds the items every screen has (about) after the screen's own ones. */
    public static void addCommonItems(final MenuInflater inflater, final Menu menu, final boolean addAbout) {
        if (addAbout) {
            inflater.inflate(R.menu.common_options_menu, menu);
        }
    }

    /**
     * Handles the common items: about shows dialog 0, which every screen builds with AboutDialog;
     * home / up on a child screen returns to its parent list. False for any other item.
     */
    public static boolean handleMenuItem(final Activity activity, final MenuItem item) {
        final int id = item.getItemId();
        if (id == R.id.about) {
            activity.showDialog(0);
            return true;
        }
        if (id == android.R.id.home) {
            final String parent = findParent(activity);
            if (parent != null) {
                // CLEAR_TOP brings back an existing parent instance from the back stack instead of
                // stacking a new one, and finishing this screen removes it.
                final Intent intent = new Intent().setClassName(activity, parent);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activity.startActivity(intent);
                activity.finish();
                return true;
            }
            // With no declared parent, a section screen returns false so the caller handles its
            // home press; only a screen that is no section finishes.
            if (getThemeId(activity) < 0) {
                // a child screen started from its list: finishing shows the list again
                activity.finish();
                return true;
            }
        }
        return false;
    }

    /** The parent activity the manifest names for the given activity, or null. */
    static String findParent(final Activity activity) {
        try {
            final ActivityInfo info = activity.getPackageManager()
                    .getActivityInfo(activity.getComponentName(), PackageManager.GET_META_DATA);
            // The platform attribute is read first; the support meta-data key is the fallback for
            // manifests that declare the parent that way.
            if (info.parentActivityName != null) {
                return info.parentActivityName;
            }
            if (info.metaData != null && info.metaData.getString("android.support.PARENT_ACTIVITY") != null) {
                // The meta-data value may be relative, so it is expanded in the same way as the
                // section table's names.
                return fullName(activity, info.metaData.getString("android.support.PARENT_ACTIVITY"));
            }
        } catch (PackageManager.NameNotFoundException e) {
            // not in the manifest: no parent
        }
        return null;
    }

    /**
     * Expands a class name against the app's package: with package p, ".Foo" and "Foo" both become
     * p.Foo, while a name with a dot inside, such as x.y.Foo, is kept as it is.
     */
    private static String fullName(final Context context, final String className) {
        if (className.startsWith(".")) {
            return context.getPackageName() + className;
        }
        return className.indexOf('.') < 0 ? context.getPackageName() + "." + className : className;
    }

    /** The section rows: icon and title. */
    static final class SectionAdapter extends BaseAdapter {
        private final Context context;
        private final String[] titles;
        private final IconLoader iconLoader;

        SectionAdapter(final Context context) {
            this.context = context;
            titles = context.getResources().getStringArray(R.array.activity_000_titles);
            // Each adapter, that is each applyTheme call, gets its own icon loader and cache.
            iconLoader = new IconLoader(new BitmapDrawableCache(context), context);
        }

        @Override
        public int getCount() {
            return titles.length;
        }

        @Override
        public Object getItem(final int position) {
            return titles[position];
        }

        @Override
        public long getItemId(final int position) {
            return position;
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            // Reuses the row the list hands back and inflates the library's chooser row layout
            // only when there is none.
            final View row = convertView != null ? convertView : LayoutInflater.from(context)
                    .inflate(R.layout.abs__activity_chooser_view_list_item, parent, false);
            ((TextView) row.findViewById(R.id.abs__title)).setText(titles[position]);
            final ImageView icon = (ImageView) row.findViewById(R.id.abs__icon);
            // A recycled row still holds the icon of the section it showed before; clearing it and
            // tagging the view with its new position keeps that old icon from showing while this
            // one loads.
            icon.setImageDrawable(null);
            icon.setTag(Integer.valueOf(position));
            iconLoader.loadIcon(position, new ImageViewDrawableCallback(icon, position));
            return row;
        }

        @Override
        public View getDropDownView(final int position, final View convertView, final ViewGroup parent) {
            // The closed bar and the open dropdown use the same row.
            return getView(position, convertView, parent);
        }
    }

    /** Starts the chosen section unless it is the current one. */
    static final class SectionListener implements ActionBar.OnNavigationListener {
        /**
         * current is the screen's own section and never changes; selected is the last position the
         * bar reported.
         */
        private final Activity activity;
        private final int current;
        private int selected;

        SectionListener(final Activity activity, final int current) {
            this.activity = activity;
            this.current = current;
            selected = current;
        }

        @Override
        public boolean onNavigationItemSelected(final int position, final long itemId) {
            // the bar may report one choice more than once; it starts its section once
            if (position != selected && position != current) {
                // Only the simple class name after the last dot is passed on, so ".Foo", "Foo" and
                // "x.y.Foo" all pass Foo.
                final String name = activity.getResources().getStringArray(R.array.activity_000_classes)[position];
                ActivityLauncher.launchActivityByName(activity, name.substring(name.lastIndexOf('.') + 1),
                        getTitle(activity, position));
            }
            // Recorded even for ignored positions, so a repeated report of the same choice starts
            // nothing.
            selected = position;
            // True tells the bar that the selection was handled.
            return true;
        }
    }
}
