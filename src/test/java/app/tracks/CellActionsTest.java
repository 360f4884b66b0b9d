/*
 * Drives the info window of a recorded cell and the actions dialog it opens. Cells are recorded
 * directly with visit, the screen is started, and a cell is tapped to open its window. Tapping the
 * window opens the actions list, whose items are then picked by index: 0 edits a day's title, 2
 * starts the camera, 3 opens the album, 4 filters the date range and 6 deletes the cell. Every
 * step idles the main looper, so the app's posted work has run before views, preferences or
 * service records are read.
 */
package app.tracks;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.talravo.mat2.AppTestSupport;
import org.talravo.mat2.MyService;
import org.talravo.mat2.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import app.data.CellIndex;
import app.data.PhotoMarkerController;
import app.data.PrefsStore;
import app.data.TitleDbHelper;

public class CellActionsTest extends MapScreen {
    /**
     * Both times come from time() in the default zone and fall three days apart, so the cell at
     * LAT gets two distinct days.
     */
    final long first = time(2024, 5, 7, 9), last = time(2024, 5, 10, 12);
    /**
     * Ten cell sides north of LAT, far enough to fall in a cell of its own.
     */
    final double farLat = LAT + 10 * CELL;

    /** Two days in the cell at LAT, LNG, one in the cell at farLat. */
    void record() {
        visit(LAT, LNG, first);
        visit(LAT, LNG, last);
        // This visit is on the same day as last, so the two cells share that day.
        visit(farLat, LNG, last);
    }

    String text(int id) {
        // Reads from the window that is open now; infoWindow() is null when none is shown, so
        // callers must have tapped a recorded cell first.
        return ((TextView) infoWindow().findViewById(id)).getText().toString();
    }

    /** Taps the info window, which sits above its marker at the view's centre, for the actions. */
    AlertDialog actions() {
        // Sends a lone ACTION_UP at the horizontal centre and 20 px above the vertical centre,
        // which lands on the window rather than on its marker at the centre.
        mapView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP,
                mapView.getWidth() / 2f, mapView.getHeight() / 2f - 20, 0));
        AppTestSupport.idle();
        // Gives the newest dialog, so if the tap opens nothing the caller gets whatever dialog was
        // shown before.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    void pick(AlertDialog dialog, int item) {
        // clickOnItem runs the item listener as a tap would; idling lets any dialog or activity
        // launch it causes take effect before the caller looks.
        shadowOf(dialog).clickOnItem(item);
        AppTestSupport.idle();
    }

    void ok() {
        // Confirms whichever dialog is newest, so call it right after the dialog to be confirmed
        // has opened.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle();
    }

    @Test
    public void tapOnAVisitedCellShowsItsInfoAndATapElsewhereHidesIt() {
        record();
        // Only the day of first gets a title, so the first row shows it and the last row shows the
        // no-title text.
        new TitleDbHelper(app).saveTitle("Lake", first, false);
        start();
        tap(LAT, LNG);
        assertEquals(app.getString(R.string.msg_marker_first) + new Date(first).toLocaleString(), text(R.id.date_first));
        assertEquals("Lake", text(R.id.title_first));
        assertEquals(app.getString(R.string.msg_marker_last) + new Date(last).toLocaleString(), text(R.id.date_last));
        assertEquals(app.getString(R.string.info_notitle), text(R.id.title_last));
        // The count reads 2 because the cell at LAT holds two recorded days.
        assertEquals(app.getString(R.string.msg_marker_times) + 2, text(R.id.date_times));
        assertEquals(View.VISIBLE, infoWindow().findViewById(R.id.img_add).getVisibility());
        // Ten sides south nothing is recorded, so this tap closes the window and clears the
        // markers.
        tap(LAT - 10 * CELL, LNG);
        assertNull(infoWindow());
        assertTrue(markers().isEmpty());
    }

    @Test
    public void actionsEditADaysTitleAndFilterTheRangeToIt() {
        record();
        start();
        tap(LAT, LNG);
        pick(actions(), 0);
        AlertDialog title = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(title).getView()).setText("Harbour");
        ok();
        // Advances the looper clock by 200 ms, so work posted with a delay up to that runs before
        // the window is reopened.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        show(LAT, LNG);
        assertEquals("Harbour", text(R.id.title_last));
        // Filtering sets both range ends to the day of last (2024, 5/10), the day the window's
        // last row showed, and turns the range check on.
        pick(actions(), 4);
        assertTrue(((CheckBox) activity.findViewById(R.id.checkRange)).isChecked());
        assertEquals("2024\n5/10", ((TextView) activity.findViewById(R.id.range_value1)).getText().toString());
        assertEquals("2024\n5/10", ((TextView) activity.findViewById(R.id.range_value2)).getText().toString());
    }

    @Test
    public void photoFromCameraOrAlbumIsSavedAndShownInItsCell() throws Exception {
        record();
        start();
        tap(LAT, LNG);
        pick(actions(), 2);
        // The camera action starts an activity for result; the test answers it with a 300 x 200
        // bitmap in the "data" extra.
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Bitmap photo = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        photo.eraseColor(0xFF00C000);
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        AppTestSupport.idle();
        show(LAT, LNG);
        assertEquals(View.VISIBLE, infoWindow().findViewById(R.id.img_photo).getVisibility());
        // From the album: the photo's EXIF date names the file and is shown
        File jpeg = new File(app.getCacheDir(), "album.jpg");
        try (FileOutputStream out = new FileOutputStream(jpeg)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(jpeg.getPath());
        // The EXIF value has no zone, and taken builds the same wall-clock hour in the default
        // zone; the photo path and the shown date are expected to follow it.
        exif.setAttribute(ExifInterface.TAG_DATETIME, "2024:05:12 08:00:00");
        exif.saveAttributes();
        long taken = time(2024, 5, 12, 8);
        show(farLat, LNG);
        pick(actions(), 3);
        Intent album = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, album.getAction());
        shadowOf(activity).receiveResult(album, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpeg)));
        AppTestSupport.idle();
        // The album photo is stored under the path that photoPath derives from its EXIF time.
        assertTrue(new File(PhotoMarkerController.photoPath(activity, taken)).exists());
        show(farLat, LNG);
        assertEquals(new Date(taken).toLocaleString(), text(R.id.date_photo_date));
    }

    @Test
    public void deleteRemovesTheCellAdjustsTotalsAndRestartsRecording() {
        record();
        // The area totals are set as multiples of the cell scale at LAT, so removing this one cell
        // leaves exactly one scale in area1.
        double scale = new CellIndex(app).getScale(LAT);
        // cell1 = 2 and cell2 = 3 go to 1 and 1 after the delete: drops of one and two.
        AppTestSupport.pref("cell1", 2);
        AppTestSupport.pref("cell2", 3);
        AppTestSupport.pref("area1", 2 * scale);
        AppTestSupport.pref("area2", 3 * scale);
        start();
        // Below zoom 14 the photo and delete entries do nothing
        moveTo(LAT, LNG, 13f);
        tap(LAT, LNG);
        AlertDialog actions = actions();
        // At zoom 13 item 6 reads "---", and picking it opens no dialog, so the newest dialog is
        // still the actions list.
        assertEquals("---", shadowOf(actions).getItems()[6].toString());
        pick(actions, 6);
        assertSame(actions, ShadowAlertDialog.getLatestAlertDialog());
        moveTo(LAT, LNG, 16f);
        show(LAT, LNG);
        pick(actions(), 6);
        // Clears the record of services started so far, so the next started service read below is
        // the one the delete causes.
        shadowOf(app).clearStartedServices();
        ok();
        show(LAT, LNG);
        assertNull(infoWindow());
        assertEquals(1, PrefsStore.getLong("cell1", 0));
        assertEquals(1, PrefsStore.getLong("cell2", 0));
        assertEquals(scale, PrefsStore.getDouble("area1", 0), 1e-6);
        // Deleting sets rec1skip.
        assertTrue(PrefsStore.getBoolean("rec1skip", false));
        // Recording is stopped and then started again, both through MyService.
        assertEquals(MyService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(MyService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
