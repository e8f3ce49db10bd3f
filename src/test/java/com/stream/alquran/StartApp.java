/*
 * Starts the launcher activity under Robolectric as a launcher would and records what it shows.
 * start() takes the launch intent from the package manager, checks that its class is an Activity
 * in the build, and opens it through PodcastScreensHarness. dump() then prints the decor's view
 * tree depth first, and the same decor is drawn into a PNG. The @Config qualifiers make the decor
 * 720x1280 pixels: 360x640 dp times the xhdpi factor of 2.
 */
package com.stream.alquran;

import static org.junit.Assert.assertNotNull;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: launches the manifest's MAIN / LAUNCHER activity as the host does, prints the visible
 * view tree and writes target/screen.png. Start stubs/feed-server first for the feeds. Run with `mvn -B test -Dtest=StartApp`; its name keeps it
 * out of the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // getLaunchIntentForPackage gives null when no manifest activity has MAIN and LAUNCHER, so
        // this check must come before getComponent is called.
        assertNotNull("the manifest names no MAIN / LAUNCHER activity yet", launch);
        Class<? extends Activity> cls;
        try {
            // Loading the class first turns an activity that is absent from the build into a clear
            // failure; asSubclass throws ClassCastException if the named class is not an Activity.
            cls = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError("the launcher activity " + launch.getComponent().getClassName()
                    + " is not in the build yet (see the excludes in pom.xml)", e);
        }
        // the host runs the services the screen binds and starts; the feeds come from stubs/feed-server
        Activity activity = new PodcastScreensHarness(false).open(launch);
        View decor = activity.getWindow().getDecorView();
        dump(decor, "");
        // Bitmap.createBitmap throws for a zero width or height, so the decor must already be laid
        // out when open returns.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void dump(View v, String indent) {
        // A hidden or zero-width view is left out together with its whole subtree, because the
        // return comes before the recursion.
        if (v.getVisibility() != View.VISIBLE || v.getWidth() == 0) return;
        int[] at = new int[2];
        v.getLocationInWindow(at);
        // View.NO_ID is -1, so a view without an id prints no name.
        String id = v.getId() > 0 ? " #" + v.getResources().getResourceEntryName(v.getId()) : "";
        String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        String items = v instanceof AdapterView && ((AdapterView<?>) v).getAdapter() != null
                ? " items=" + ((AdapterView<?>) v).getAdapter().getCount() : "";
        System.out.println(indent + v.getClass().getSimpleName() + id + " @" + at[0] + "," + at[1]
                + " " + v.getWidth() + "x" + v.getHeight() + text + items);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), indent + "  ");
    }
}
