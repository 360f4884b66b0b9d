/*
 * Provides shared steps for starting MainActivity under Robolectric. Permissions are granted and
 * the FileProvider cache is cleared for each test. Preferences are written to the app's preference
 * file before launch. The map screen is then launched with the first run marked as done. Tests
 * call pref before startMapScreen so the activity reads those values when it is created.
 */
package org.talravo.mat2;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.tracks.MapFragment;

/** Starts the app as its user does, past the permission gate and the first run's restart. */
public final class AppTestSupport {
    private AppTestSupport() {
    }

    public static void grantLocation() {
        // Each test has its own files folder, while FileProvider keeps the first one it saw.
        ((java.util.Map<?, ?>) org.robolectric.util.ReflectionHelpers.getStaticField(
                androidx.core.content.FileProvider.class, "sCache")).clear();
        // Grants fine, coarse and background location plus notifications, so the permission gate
        // does not stop the start.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                Manifest.permission.POST_NOTIFICATIONS);
    }

    /** Sets a stored preference before the app starts (PrefsStore keeps longs and doubles as text). */
    public static void pref(String key, Object value) {
        Application app = RuntimeEnvironment.getApplication();
        // Writes to the preference file named MappingPref, the one the app reads.
        android.content.SharedPreferences.Editor e = app.getSharedPreferences("MappingPref", Context.MODE_PRIVATE).edit();
        if (value instanceof Boolean) {
            e.putBoolean(key, (Boolean) value);
        } else {
            // Any other value is stored as its String.valueOf text: 3 becomes "3", and 21e6
            // becomes "2.1E7".
            e.putString(key, String.valueOf(value));
        }
        // commit writes synchronously, so the value is in place before the activity is built.
        e.commit();
    }

    public static ActivityController<MainActivity> startMapScreen() {
        grantLocation();
        // Marks the first run as done, so no first-run restart happens.
        pref("map_is_firstrun", false);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return c;
    }

    public static MapFragment mapFragment(MainActivity activity) {
        // Null when no fragment has that tag; a fragment of another type makes the cast throw.
        return (MapFragment) activity.getSupportFragmentManager().findFragmentByTag("MainFragment");
    }

    public static void idle() {
        // Runs every task already queued on the main looper, including posted UI updates.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
