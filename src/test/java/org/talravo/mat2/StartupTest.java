/*
 * Robolectric tests that drive MainActivity through its start-up routes: the permission gate, the
 * background-location screen, the map screen with its banner slot, and the one-time first-run
 * restart. Each test first seeds preferences or granted permissions, then builds the activity,
 * clicks views or pauses and resumes it through the controller, and checks which fragment the
 * container holds. Permission grants live on the shadow application, so within a test they hold
 * for every activity built afterwards. AppTestSupport supplies preference seeding, idling and a
 * ready map screen.
 */
package org.talravo.mat2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.provider.Settings;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.Calendar;

import app.data.PrefsStore;
import app.tracks.BackgroundPermissionFragment;
import app.tracks.MapFragment;
import app.tracks.PermissionCheckFragment;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {
    private static final String FINE = Manifest.permission.ACCESS_FINE_LOCATION;
    private static final String COARSE = Manifest.permission.ACCESS_COARSE_LOCATION;
    private static final String BACKGROUND = Manifest.permission.ACCESS_BACKGROUND_LOCATION;

    /**
     * Grants only change what later permission checks see; no permission-result callback fires,
     * which is why the tests pause and resume the activity afterwards to make it route again.
     */
    private static void grant(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    /**
     * The fragment now in R.id.container, or null when none is attached there.
     */
    private static Fragment shown(MainActivity a) {
        return a.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * Pausing and then resuming runs the activity's resume path again, which is where these tests
     * expect it to re-check permissions and swap fragments.
     */
    private static ActivityController<MainActivity> resume(ActivityController<MainActivity> c) {
        c.pause().resume();
        AppTestSupport.idle();
        return c;
    }

    /**
     * Only the day of the month, 1 to 31, which is the form in which the tests expect the "maped"
     * preference to be stored.
     */
    private static long today() {
        return Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
    }

    /** Job 1: the gate asks for location, then background location, then opens the map screen. */
    @Test
    public void permissionGateLeadsToMapScreen() {
        // A false first-run flag skips the restart checked in firstRunRestartsOnce, so this
        // activity stays up.
        AppTestSupport.pref("map_is_firstrun", false);
        // setup() runs create, start and resume; with nothing granted yet the gate fragment is
        // shown.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        ShadowActivity sa = shadowOf(a);
        assertTrue(shown(a) instanceof PermissionCheckFragment);
        // Robolectric records the permission request instead of showing a dialog, so the last
        // request can be read back below.
        a.findViewById(R.id.button2).performClick();
        ShadowActivity.PermissionsRequest asked = sa.getLastRequestedPermission();
        // Compared as ordered lists, so the test also fails if the same permissions are asked in
        // another order.
        assertEquals(Arrays.asList(FINE, COARSE, Manifest.permission.POST_NOTIFICATIONS),
                Arrays.asList(asked.requestedPermissions));

        // Granting alone leaves the gate on screen; only the resume makes the activity move on.
        grant(FINE, COARSE, Manifest.permission.POST_NOTIFICATIONS);
        resume(c);
        assertTrue(shown(a) instanceof BackgroundPermissionFragment);
        // The background screen reuses the button2 id, and there it asks for background location
        // alone.
        a.findViewById(R.id.button2).performClick();
        assertEquals(Arrays.asList(BACKGROUND), Arrays.asList(sa.getLastRequestedPermission().requestedPermissions));
        // button4 starts the system app-details settings page for this package instead, read back
        // as the next started intent.
        a.findViewById(R.id.button4).performClick();
        Intent settings = sa.getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:org.talravo.mat2", settings.getDataString());

        // With background location now granted too, the next resume lands on the map.
        grant(BACKGROUND);
        resume(c);
        assertTrue(shown(a) instanceof MapFragment);
        assertNotNull(a.findViewById(R.id.fragmentContainerView));
        assertNotNull(a.getSupportFragmentManager().findFragmentByTag("map"));
    }

    /** Start and resume each route by what is granted: foreground only stops at the background screen. */
    @Test
    public void routesByGrantedPermissions() {
        AppTestSupport.pref("map_is_firstrun", false);
        // Foreground location granted before start: the gate is skipped and the background screen
        // shows first.
        grant(FINE, COARSE);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(shown(a) instanceof BackgroundPermissionFragment);

        // All granted while the first screen shows: its resume goes straight to the map.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(FINE, COARSE);
        // With the foreground grants denied again, a fresh activity falls back to the gate.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(shown(c.get()) instanceof PermissionCheckFragment);
        grant(FINE, COARSE, BACKGROUND);
        resume(c);
        assertTrue(shown(c.get()) instanceof MapFragment);
    }

    /** Job 2: the map screen with the banner image; a tap stores today and removes the slot. */
    @Test
    public void mapScreenBannerImageTapRemovesSlot() {
        // No cell1 is seeded here, so the count stays under the 5000 of the next test and the
        // slot's first child is a plain ImageView.
        MainActivity a = AppTestSupport.startMapScreen().get();
        MapFragment map = AppTestSupport.mapFragment(a);
        // Identity check: the map fragment returned by the helper is the very one in the
        // container.
        assertTrue(shown(a) == map);
        assertNotNull(map.getView().findViewById(R.id.fragmentContainerView));
        assertNotNull(map.getView().findViewById(R.id.tv_cell1));
        assertNotNull(a.getSupportFragmentManager().findFragmentByTag("map").getView());
        FrameLayout ads = a.findViewById(R.id.ads);
        ImageView banner = (ImageView) ads.getChildAt(0);
        assertNotNull(banner.getDrawable());

        // A tap on the image stores today's day and removes the ads view at once, unlike the ad
        // tap below.
        banner.performClick();
        assertEquals(today(), PrefsStore.getLong("maped", 0));
        assertNull(a.findViewById(R.id.ads));
    }

    /** From 5000 cells the slot shows the ad; a tap stores today and the next resume drops the slot. */
    @Test
    public void adTapRemovesSlotOnNextResume() {
        // 5000 cells is the count from which the slot shows an AdView instead of the image.
        AppTestSupport.pref("cell1", 5000L);
        ActivityController<MainActivity> c = AppTestSupport.startMapScreen();
        MainActivity a = c.get();
        FrameLayout ads = a.findViewById(R.id.ads);
        assertTrue(ads.getChildAt(0) instanceof AdView);

        // The AdView forwards this click to its AdListener as onAdClicked.
        ads.getChildAt(0).performClick();
        assertEquals(today(), PrefsStore.getLong("maped", 0));
        // Right after the ad tap the slot is still there: it is removed on the next resume, not in
        // the click handler.
        assertNotNull(a.findViewById(R.id.ads));
        resume(c);
        assertNull(a.findViewById(R.id.ads));

        // Dismissed today: a new start shows the map without the slot.
        MainActivity b = AppTestSupport.startMapScreen().get();
        // The stored day equals today, so a new start leaves the slot out.
        assertNull(b.findViewById(R.id.ads));
        assertTrue(shown(b) instanceof MapFragment);
    }

    /** The first run restarts the app once; the next start stays. */
    @Test
    public void firstRunRestartsOnce() {
        // The first-run flag is not seeded here, so this start counts as the first run.
        AppTestSupport.grantLocation();
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppTestSupport.idle();
        // The first activity finishes itself, starts a new MainActivity and clears the first-run
        // flag.
        assertTrue(first.isFinishing());
        Intent restart = shadowOf(first).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertFalse(PrefsStore.getBoolean("map_is_firstrun", true));

        // Built from the restart intent; with the flag now false, this one stays running.
        MainActivity second = Robolectric.buildActivity(MainActivity.class, restart)
                .setup().get();
        AppTestSupport.idle();
        assertFalse(second.isFinishing());
        // Nothing further is started, so the restart happens only once.
        assertNull(shadowOf(second).getNextStartedActivity());
    }
}
