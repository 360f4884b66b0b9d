/*
 * Base for map-screen tests. start seeds preferences, launches MainActivity, waits until the
 * screen is wired and tile loads have finished, and keeps the activity, its MapFragment, the map
 * and the map's view in fields. The helpers act as a user would: they move the camera and tap or
 * sample at the view's centre, and send location updates through the shadow LocationManager. They
 * read the map's info window and markers by reflection. visit and time build recorded data before
 * start, and most helpers idle the main looper afterwards so the app's posted work has run.
 */
package app.tracks;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.talravo.mat2.AppTestSupport;
import org.talravo.mat2.MainActivity;
import org.talravo.mat2.R;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import app.data.CellIndex;

/** The map screen with its camera on a zoom-16 cell; drives the map stand-in as a user would. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
abstract class MapScreen {
    /** The centre of a zoom-16 cell, and the cell's side in degrees. */
    static final double LAT = 35.0001, LNG = 139.0001, CELL = 0.0002;
    final Application app = RuntimeEnvironment.getApplication();
    ActivityController<MainActivity> controller;
    MainActivity activity;
    MapFragment fragment;
    GoogleMap map;
    View mapView;
    /**
     * Starts at noon in the default zone; every call to fix moves it on by 20 s.
     */
    long clock = time(2024, 6, 1, 12);

    void start() {
        // Stored totals (no recalculation) and, unless stored, the camera on the cell at LAT, LNG
        if (!app.getSharedPreferences("MappingPref", 0).contains("cell1")) {
            AppTestSupport.pref("cell1", 0);
        }
        if (!app.getSharedPreferences("MappingPref", 0).contains("last_lat")) {
            AppTestSupport.pref("last_lat", LAT);
            AppTestSupport.pref("last_lng", LNG);
            AppTestSupport.pref("last_zoom", 16.0);
        }
        controller = AppTestSupport.startMapScreen();
        activity = controller.get();
        fragment = AppTestSupport.mapFragment(activity);
        // The screen is built once the map is ready (initViews retries on a timer)
        waitFor(() -> activity.findViewById(R.id.btn_adv_new).hasOnClickListeners());
        map = fragment.getMap();
        // The fragment tagged "map" owns the view that taps and touch events are sent to.
        mapView = activity.getSupportFragmentManager().findFragmentByTag("map").getView();
        settle();
    }

    static void waitFor(BooleanSupplier done) {
        // At most 3000 parks of 10 ms, about 30 s. Unlike DocsProvider.waitFor, it asserts at the
        // end, so a timeout fails the test.
        for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) {
            LockSupport.parkNanos(10000000L);
            AppTestSupport.idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** Waits until the tile loads that refreshes started have swapped the overlays. */
    void settle() {
        // A null tileThread means no tile load is running.
        waitFor(() -> fragment.tileThread == null);
    }

    static long time(int year, int month, int day, int hour) {
        Calendar c = Calendar.getInstance();
        // clear() zeroes minutes, seconds and milliseconds. The month argument is 1-based while
        // Calendar's is 0-based, so time(2024, 5, 10, 12) is 10 May 2024 at 12:00 local time.
        c.clear();
        c.set(year, month - 1, day, hour, 0);
        return c.getTimeInMillis();
    }

    /** Records a GPS fix into the cells the way MyService does. */
    void visit(double lat, double lng, long time) {
        new CellIndex(app).addVisit(lat, lng, 1, time, true, -1);
    }

    /** A GPS fix, 20 s after the last one. */
    void fix(double lat) {
        clock += 20000;
        Location loc = new Location(LocationManager.GPS_PROVIDER);
        loc.setLatitude(lat);
        loc.setLongitude(LNG);
        loc.setTime(clock);
        // Both the wall-clock time and the elapsed-realtime nanos come from clock, so each update
        // is 20 s newer by either measure.
        loc.setElapsedRealtimeNanos(clock * 1000000L);
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(loc);
        AppTestSupport.idle();
    }

    void click(int id) {
        activity.findViewById(id).performClick();
        AppTestSupport.idle();
    }

    void moveTo(double lat, double lng, float zoom) {
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), zoom));
    }

    /** The colour the map shows at the place (moved to the view's centre). */
    int pixelAt(double lat, double lng) {
        // Keeps the zoom and centres the place, so the centre pixel shows it.
        moveTo(lat, lng, map.getCameraPosition().zoom);
        Bitmap[] shot = new Bitmap[1];
        // The pixel is read right after this call, so this relies on the snapshot callback having
        // run by then.
        map.snapshot(b -> shot[0] = b);
        return shot[0].getPixel(shot[0].getWidth() / 2, shot[0].getHeight() / 2);
    }

    /** Taps the map at the place (moved to the view's centre). */
    void tap(double lat, double lng) {
        moveTo(lat, lng, map.getCameraPosition().zoom);
        mapView.performClick();
        AppTestSupport.idle();
    }

    /** Closes any info window with a tap away from the cells, then taps the place. */
    void show(double lat, double lng) {
        // Ten cell sides south, a spot these tests never record.
        tap(lat - 10 * CELL, lng);
        tap(lat, lng);
    }

    /** The info window the map shows, or null. */
    View infoWindow() {
        return (View) mapField("infoView");
    }

    List<?> markers() {
        return (List<?>) mapField("markers");
    }

    private Object mapField(String name) {
        try {
            // A private field of the map is read by reflection; a missing field becomes an
            // AssertionError, so the test fails at once.
            Field f = GoogleMap.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(map);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
