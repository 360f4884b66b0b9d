/*
 * Feeds simulated GPS fixes through Robolectric's location manager shadow into MyService and
 * checks what the recording stores and shows. The service is run by hand whenever the app asks to
 * start it. The tests cover totals of distinct cells and visits, the map's labels and painted
 * tiles, and skipping the first fix. They also cover stopping the service, the rec control, the
 * menu toggles and the startup photo question, and recomputing totals from the recorded cells. Fix
 * times advance 20 seconds each from around noon, so all fixes in a test fall on one day.
 */
package org.talravo.mat2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.util.Calendar;

import app.data.AppUtils;
import app.data.AreaDatabase;
import app.data.PrefsStore;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecordingTest {
    // Cell A holds A1 and A2 (about 14 m apart, so eco mode's 10 m still passes them); B is five cells north.
    static final double[] A1 = {35.00005, 139.00005}, A2 = {35.00015, 139.00015}, B = {35.00105, 139.00005};
    /**
     * The test application; its shadow records started and stopped services and location requests.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The clock for simulated fixes; fix advances it before each use.
     */
    private long time = noon();

    /**
     * Today with only the hour set to 12; minutes, seconds and milliseconds stay those of the
     * current time.
     */
    private static long noon() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 12);
        return c.getTimeInMillis();
    }

    /** Takes the service start that the app asked for and runs it, as the system would. */
    private void runStartedService() {
        // Fails unless a start was queued and it names MyService, so a missing or unexpected start
        // breaks the test.
        Intent i = shadowOf(app).getNextStartedService();
        assertEquals(MyService.class.getName(), i.getComponent().getClassName());
        // Runs create, then onStartCommand with flags 0 and start id 1, the two calls the system
        // makes for a new start.
        Robolectric.buildService(MyService.class, i).create().startCommand(0, 1);
    }

    private void fix(double[] p) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(p[0]);
        l.setLongitude(p[1]);
        // Each fix comes 20 seconds after the previous one.
        l.setTime(time += 20000);
        // Elapsed realtime is the same clock converted from milliseconds to nanoseconds, so both
        // time fields agree.
        l.setElapsedRealtimeNanos(time * 1000000L);
        // Delivered to every GPS listener, the map's and the service's alike; idling then runs the
        // work they posted.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        AppTestSupport.idle();
    }

    private static String text(MainActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Job 4: fixes in A, A, B, A while the app runs; the totals, today's row and the map show two cells, three visits. */
    @Test
    public void fixesBecomeCellsOnTheMapScreen() {
        AppTestSupport.pref("cell1", 0);
        // logv starts at 5 so that its growth is checked, not just a count from zero.
        AppTestSupport.pref("logv", 5);
        ActivityController<MainActivity> c = AppTestSupport.startMapScreen();
        MainActivity a = c.get();
        runStartedService();
        fix(A1);
        fix(A2);
        fix(B);
        fix(A1);
        // A1 and A2 share cell A, so the fixes A, A, B, A give two distinct cells and three
        // visits: A, B, A.
        assertEquals(2, PrefsStore.getLong("cell1", 0));
        assertEquals(3, PrefsStore.getLong("cell2", 0));
        // logv grows by three, one for each visit, from 5 to 8.
        assertEquals(8, PrefsStore.getLong("logv", 0));
        // The last fix, A1, is stored exactly, with zero tolerance.
        assertEquals(A1[0], PrefsStore.getDouble("last_update_lat", 0), 0);
        assertEquals(A1[1], PrefsStore.getDouble("last_update_lng", 0), 0);
        long[] cell = new long[2];
        double[] area = new double[2];
        // Today's row, looked up by the current time, holds the same cells and areas as the
        // totals, and the second area exceeds the first.
        assertEquals(0, new AreaDatabase(a).loadAreas(System.currentTimeMillis(), cell, area));
        assertEquals(2, cell[0]);
        assertEquals(3, cell[1]);
        assertEquals(PrefsStore.getDouble("area1", 0), area[0], 1e-6);
        assertEquals(PrefsStore.getDouble("area2", 0), area[1], 1e-6);
        assertTrue(area[1] > area[0] && area[0] > 0);

        // The map sees each fix before the service records it: the next fix (in cell A, not counted)
        // brings the labels and tiles up to date; they show the totals and paint cell A.
        fix(A2);
        // A2 stays in cell A, the cell of the last visit, so logv does not change.
        assertEquals(8, PrefsStore.getLong("logv", 0));
        assertEquals("2 cells", text(a, R.id.tv_cell1));
        assertEquals("3 cells", text(a, R.id.tv_cell2));
        // Whole square metres with the separators removed, compared with area1 cut to a long.
        assertEquals((long) area[0] + " m\u00B2", text(a, R.id.tv_area1).replace(",", "").trim());
        SupportMapFragment mf = (SupportMapFragment) a.getSupportFragmentManager().findFragmentByTag("map");
        // Centres the camera between A1 and A2 at zoom 16, so cell A lies in the middle of the
        // view.
        mf.getMapAsync(m -> m.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(35.0001, 139.0001), 16)));
        View mapView = mf.getView();
        Bitmap bmp = Bitmap.createBitmap(mapView.getWidth(), mapView.getHeight(), Bitmap.Config.ARGB_8888);
        mapView.draw(new Canvas(bmp));
        // The corner stays unpainted while the centre is covered by cell A, so the two pixels
        // differ.
        assertNotEquals(bmp.getPixel(2, 2), bmp.getPixel(mapView.getWidth() / 2, mapView.getHeight() / 2));
    }

    private long gpsInterval() {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        java.util.List<android.location.LocationRequest> r = shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER);
        // The interval of the latest GPS request, which is the one the running service made.
        return r.get(r.size() - 1).getIntervalMillis();
    }

    /** rec1skip drops the first fix after the start and is cleared; a stopped service counts no more fixes. */
    @Test
    public void serviceSkipsFirstFixAfterDeleteAndStopsListening() {
        AppTestSupport.grantLocation();
        // No activity starts in this test, so PrefsStore is given the application context before
        // it is used.
        PrefsStore.context = app;
        PrefsStore.putBoolean("rec1skip", true);
        AppUtils.startRecordingService(app);
        ServiceController<MyService> svc =
                Robolectric.buildService(MyService.class, shadowOf(app).getNextStartedService());
        svc.create().startCommand(0, 1);
        // 10,000 ms between fixes with the default settings.
        assertEquals(10000, gpsInterval());
        fix(A1);
        assertFalse(PrefsStore.getBoolean("rec1skip", true));
        // The skipped fix leaves logv at 0.
        assertEquals(0, PrefsStore.getLong("logv", 0));
        fix(B);
        fix(A1);
        // B and A1 are both recorded: two cells, and two visits as checked below.
        assertEquals(2, PrefsStore.getLong("cell1", 0));
        svc.destroy();
        fix(B);
        // The fix after destroy would have been a third visit; the count staying at two shows the
        // service no longer listens.
        assertEquals(2, PrefsStore.getLong("cell2", 0));
    }

    /** The rec control stops recording after a confirm and starts it again; the menu toggles eco mode
     * (restarting the service at one fix a second) and auto-start. */
    @Test
    public void recControlAndMenuToggles() {
        AppTestSupport.pref("cell1", 0);
        MainActivity a = AppTestSupport.startMapScreen().get();
        runStartedService();
        a.findViewById(R.id.rec).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Stopping asks for confirmation first, and OK confirms it.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle();
        assertFalse(PrefsStore.getBoolean("key_rec", true));
        assertEquals(MyService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals("Paused", text(a, R.id.rec_name));
        AppUtils.startRecordingService(a);
        // While recording is paused, a request to start the service starts nothing.
        assertEquals(null, shadowOf(app).getNextStartedService());
        // Starting again needs no confirmation and takes effect at once.
        a.findViewById(R.id.rec).performClick();
        assertTrue(PrefsStore.getBoolean("key_rec", false));
        assertEquals("Recording", text(a, R.id.rec_name));
        runStartedService();

        // Opens the settings menu for item 7 and then item 6; each is checked before its click,
        // and the click turns it off.
        for (int index : new int[] {7, 6}) {
            a.findViewById(R.id.btn_conf).performClick();
            PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
            assertTrue(menu.getMenu().getItem(index).isChecked());
            shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(index));
        }
        assertFalse(PrefsStore.getBoolean("eco_mode", true));
        assertFalse(PrefsStore.getBoolean("auto_start", true));
        // Changing eco mode stops the service and queues a new start, which runs next.
        assertEquals(MyService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        runStartedService();
        // One fix per second with eco mode off, against 10 seconds by default.
        assertEquals(1000, gpsInterval());
        a.findViewById(R.id.btn_conf).performClick();
        // The reopened menu shows the change.
        assertFalse(ShadowPopupMenu.getLatestPopupMenu().getMenu().getItem(7).isChecked());
    }

    /** Job 14's start-up question: asked once when the old MyAllTracks folder sits beside Downloads, never without it. */
    @Test
    public void photoQuestionOnlyWhenOldFolderExists() {
        AppTestSupport.pref("cell1", 0);
        AppTestSupport.startMapScreen();
        // Without the old folder, no dialog is shown at start.
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
        File dl = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // The old folder is created in the parent of the public Downloads folder; mkdirs must
        // succeed.
        assertTrue(new File(dl.getParentFile(), "MyAllTracks").mkdirs());
        AppTestSupport.pref("app_version", 120);
        AppTestSupport.startMapScreen();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Restore photos", shadowOf(d).getTitle().toString());
        // Clears the recorded dialogs, so any new one would be seen.
        ShadowAlertDialog.reset();
        AppTestSupport.startMapScreen();
        // A further start with the folder still present asks nothing, so the question comes only
        // once.
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
    }

    /** The totals recomputed from the recorded cells (HistoryStatsLoader, on a start without totals) match the service's. */
    @Test
    public void recomputedTotalsMatchRecorded() throws InterruptedException {
        AppTestSupport.grantLocation();
        PrefsStore.context = app;
        AppUtils.startRecordingService(app);
        runStartedService();
        fix(A1);
        fix(B);
        fix(A1);
        double area1 = PrefsStore.getDouble("area1", 0), area2 = PrefsStore.getDouble("area2", 0);
        // -1 marks the totals as missing, so the next start recomputes them from the recorded
        // cells.
        PrefsStore.putLong("cell1", -1);
        AppTestSupport.startMapScreen();
        // The dialog shown while the totals are recomputed.
        android.app.Dialog calc = ShadowDialog.getLatestDialog();
        // Polls for up to 200 rounds of 20 ms, about four seconds, idling the main looper each
        // time so work posted by the computation can run and close the dialog.
        for (int i = 0; i < 200 && calc.isShowing(); i++) {
            Thread.sleep(20);
            AppTestSupport.idle();
        }
        assertEquals(2, PrefsStore.getLong("cell1", 0));
        assertEquals(3, PrefsStore.getLong("cell2", 0));
        // Areas are compared within 0.01 m², allowing rounding differences between the service's
        // sums and the recomputed ones.
        assertEquals(area1, PrefsStore.getDouble("area1", 0), 0.01);
        assertEquals(area2, PrefsStore.getDouble("area2", 0), 0.01);
    }
}
