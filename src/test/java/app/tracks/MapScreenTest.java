/*
 * Checks what the map screen draws and how its controls act, using MapScreen: start the screen, do
 * a user step, then read the centre pixel of a map snapshot or the camera, markers and views.
 * Recorded data comes from visit before start, or from location updates fed to a running
 * MyService. settle must follow anything that reloads tiles before a pixel is read. Colours are
 * compared with the ground colour of an unvisited spot instead of fixed values; the one fixed
 * value is opaque black, where cells show as holes.
 */
package app.tracks;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.ToggleButton;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.talravo.mat2.MyService;
import org.talravo.mat2.R;

import java.io.FileOutputStream;

import app.data.CellIndex;
import app.data.PhotoMarkerController;

public class MapScreenTest extends MapScreen {
    static final int BLACK = 0xFF000000;
    /**
     * Noon on 10 May 2024 local time, the day the date pickers below choose.
     */
    final long day = time(2024, 5, 10, 12);

    @Test
    public void tilesColourRecordedCellsByVisitsOrShowThemAsHolesInBlack() {
        start();
        // With the service set up, the simulated locations are recorded into cells.
        Robolectric.setupService(MyService.class);
        // Walked through one cell twice; each new log version reloads the tiles
        fix(LAT);
        fix(LAT + 3 * CELL);
        fix(LAT);
        settle();
        // ground is three sides south and never visited; once is the cell visited by the second
        // update only. LAT was visited by the first and third updates.
        int ground = pixelAt(LAT - 3 * CELL, LNG), once = pixelAt(LAT + 3 * CELL, LNG);
        assertNotEquals(ground, once);
        assertTrue(Color.blue(pixelAt(LAT, LNG)) > Color.blue(once));
        // Heat mode turns visited cells into holes showing the ground, and unvisited places into
        // black.
        click(R.id.btn_heatmode);
        assertEquals(ground, pixelAt(LAT, LNG));
        assertEquals(BLACK, pixelAt(LAT - 3 * CELL, LNG));
    }

    @Test
    public void cellWithAPhotoShowsItOrARedCrossWhenSmall() throws Exception {
        // The photo time is one hour after the visit.
        long shot = day + 3600000L;
        visit(LAT, LNG, day);
        new CellIndex(app).setPhotoTime(LAT, LNG, shot);
        start();
        Bitmap green = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        green.eraseColor(0xFF00C000);
        // The file is written at the path photoPath gives for the shot time that setPhotoTime
        // stored for the cell.
        try (FileOutputStream out = new FileOutputStream(PhotoMarkerController.photoPath(activity, shot))) {
            green.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // At zoom 17 the centre shows the green photo; at zoom 15 it shows a red mark instead.
        moveTo(LAT, LNG, 17f);
        int photo = pixelAt(LAT, LNG);
        assertTrue(Color.green(photo) > 150 && Color.red(photo) < 80);
        moveTo(LAT, LNG, 15f);
        int cross = pixelAt(LAT, LNG);
        assertTrue(Color.red(cross) > 150 && Color.green(cross) < 100);
    }

    void pickDate(int label) {
        click(label);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months are 0-based, so 4 means May and the chosen day is 10 May 2024,
        // the day of day.
        picker.updateDate(2024, 4, 10);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    @Test
    public void dateRangeColoursTheChosenDaysAndMarksOrHidesTheRest() {
        // The visit at old is on 7 May, outside the chosen range.
        double old = LAT + 3 * CELL;
        visit(LAT, LNG, day);
        visit(old, LNG, time(2024, 5, 7, 12));
        start();
        int ground = pixelAt(LAT - 3 * CELL, LNG);
        pickDate(R.id.range_value1);
        pickDate(R.id.range_value2);
        click(R.id.checkRange);
        settle();
        int inRange = pixelAt(LAT, LNG);
        // Inside the range the cell is drawn with red well above blue. The cell outside the range
        // is still drawn, until rangeFunc2 makes it show the ground.
        assertTrue(Color.red(inRange) > Color.blue(inRange) + 50);
        assertNotEquals(ground, pixelAt(old, LNG));
        click(R.id.rangeFunc2);
        settle();
        assertEquals(ground, pixelAt(old, LNG));
        assertEquals(inRange, pixelAt(LAT, LNG));
    }

    void menu(int item) {
        click(R.id.btn_conf);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
    }

    double cameraLat() {
        return map.getCameraPosition().target.latitude;
    }

    @Test
    public void controlsFollowGpsToggleMyLocationCycleMapTypesAndHideTheMenu() {
        start();
        // Following GPS starts on, so the camera moves to the first update; after the toggle it
        // stays at 35.01.
        assertTrue(((ToggleButton) activity.findViewById(R.id.btn_gps)).isChecked());
        fix(35.01);
        assertEquals(35.01, cameraLat(), 1e-9);
        click(R.id.btn_gps);
        fix(35.02);
        assertEquals(35.01, cameraLat(), 1e-9);
        menu(R.id.menu_toggle_myloc);
        fix(35.03);
        // With the my-location layer off, the map reports no location after the next update.
        assertNull(map.getMyLocation());
        int[] types = new int[4];
        for (int i = 0; i < 4; i++) {
            click(R.id.btn_maptype);
            types[i] = map.getMapType();
        }
        // Four presses give these map types in order; the restore test expects 4 after one saved
        // press.
        assertArrayEquals(new int[] {2, 4, 0, 1}, types);
        click(R.id.menuButton);
        assertEquals(View.GONE, activity.findViewById(R.id.menuBase1).getVisibility());
        click(R.id.menuButton);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.menuBase1).getVisibility());
    }

    @Test
    public void cameraAndModesAreSavedOnPauseAndRestored() {
        start();
        click(R.id.btn_heatmode);
        click(R.id.btn_maptype);
        moveTo(36.0, 140.0, 15f);
        // Destroying after pause saves the camera and modes. The second start finds last_lat and
        // so leaves the saved camera in place.
        controller.pause().stop().destroy();
        start();
        assertEquals(36.0, cameraLat(), 1e-9);
        assertEquals(15f, map.getCameraPosition().zoom, 0f);
        // Colour mode 1: no cells, all black. The map type cycle goes on from the saved step.
        assertEquals(BLACK, pixelAt(36.0, 140.0));
        click(R.id.btn_maptype);
        assertEquals(4, map.getMapType());
    }

    @Test
    public void quizShowsARecordedPlaceAndHintsStepOut() {
        start();
        click(R.id.btn_quiz_menu);
        assertEquals(app.getString(R.string.quiz_none), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.quiz_base).getVisibility());
        // A place: one database holding enough cells (25 x 40)
        CellIndex index = new CellIndex(app);
        index.startBatch();
        // i / 40 gives 25 rows and i % 40 gives 40 columns of cells, 1000 in all, with visits one
        // second apart.
        for (int i = 0; i < 1000; i++) {
            index.addVisit(LAT + (i / 40) * CELL, LNG + (i % 40) * CELL, 1, day + i * 1000L, true, -1);
        }
        index.endBatch();
        // The camera is far from the place, so the quiz itself must move it there.
        moveTo(0, 0, 3f);
        click(R.id.btn_quiz_menu);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.quiz_base).getVisibility());
        LatLng place = map.getCameraPosition().target;
        assertTrue(place.latitude > LAT - CELL && place.latitude < LAT + 25 * CELL);
        assertTrue(place.longitude > LNG - CELL && place.longitude < LNG + 40 * CELL);
        assertEquals(16f, map.getCameraPosition().zoom, 0f);
        float[] zooms = new float[4];
        // The first hint zooms out to 14 with no info window; each later hint shows the window and
        // zooms out further, to 14, 10 and 8.
        for (int i = 0; i < 4; i++) {
            click(R.id.btn_quiz_hint);
            zooms[i] = map.getCameraPosition().zoom;
            assertEquals(i >= 1, infoWindow() != null);
        }
        assertArrayEquals(new float[] {14f, 14f, 10f, 8f}, zooms, 0f);
        // Confirming the place shows the success title; the next quiz goes back to zoom 16.
        click(R.id.btn_quiz_ok);
        assertEquals(app.getString(R.string.quiz_success), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        click(R.id.btn_quiz_next);
        assertEquals(16f, map.getCameraPosition().zoom, 0f);
    }

    void assertMarkersInView() {
        LatLngBounds view = map.getProjection().getVisibleRegion().latLngBounds;
        double west = view.southwest.longitude, east = view.northeast.longitude;
        // A new adventure places ten markers.
        assertEquals(10, markers().size());
        for (Object m : markers()) {
            LatLng p = ((Marker) m).getPosition();
            assertTrue(p.latitude > view.southwest.latitude && p.latitude < view.northeast.latitude);
            // When the view spans the 180th meridian, west is greater than east, so a longitude is
            // inside if it lies east of west or west of east.
            assertTrue(west < east ? p.longitude > west && p.longitude < east : p.longitude > west || p.longitude < east);
        }
    }

    @Test
    public void randomMarkersFillTheViewAndComeBackAfterATileLoad() {
        start();
        click(R.id.btn_adv_new);
        assertMarkersInView();
        controller.pause();
        // Pausing removes the markers; they return after resume and one tile load.
        assertEquals(0, markers().size());
        controller.resume();
        settle();
        assertEquals(10, markers().size());
        // A view across the 180th meridian
        moveTo(0, 179.9, 8f);
        click(R.id.btn_adv_new);
        assertMarkersInView();
    }
}
