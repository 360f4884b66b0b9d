/*
 * Runs the map screen's import menu end to end. Logs are put into DocsProvider's folder, the
 * import item is chosen from the menu, the confirm dialog is accepted and the picker is answered.
 * The test then waits for the cell-count label and reads the stored days from AreaDatabase.
 * Results arrive off the main thread, so every result check waits through DocsProvider.waitFor
 * before asserting. A single file needs one more confirm after picking, while a folder import
 * shows a summary dialog with any errors.
 */
package app.tracks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.talravo.mat2.AppTestSupport;
import org.talravo.mat2.MainActivity;
import org.talravo.mat2.R;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import app.data.AreaDatabase;

/** Jobs 10 and 11: GPX and KMZ logs imported from the map screen's menu. */
@RunWith(RobolectricTestRunner.class)
public class ImportTest {
    /** Three points one cell apart at the latitude given, timed on the day given (or untimed). */
    static byte[] gpx(String lat, String day) throws Exception {
        StringBuilder s = new StringBuilder("<?xml version=\"1.0\"?>\n<gpx><trk><trkseg>\n");
        for (int i = 0; i < 3; i++) {
            // Appending 2i+1 to a prefix such as "35.000" gives 35.0001, 35.0003 and 35.0005, one
            // CELL side (0.0002) apart, so the three points land in three different cells.
            s.append("<trkpt lat=\"").append(lat).append(2 * i + 1).append("\" lon=\"139.0001\"><ele>5</ele>");
            if (day != null) {
                // Timed points fall at 12:00, 12:01 and 12:02 UTC on the day; with a null day the
                // points carry no time.
                s.append("<time>").append(day).append("T12:0").append(i).append(":00Z</time>");
            }
            s.append("</trkpt>\n");
        }
        return s.append("</trkseg></trk></gpx>").toString().getBytes("UTF-8");
    }

    /** A KMZ whose doc.kml (after another entry) holds one coordinates list of three points. */
    static byte[] kmz() throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(b)) {
            // A non-KML entry comes first, so the import is expected to find doc.kml by name
            // rather than by position.
            z.putNextEntry(new ZipEntry("files/icon.txt"));
            z.write(1);
            z.putNextEntry(new ZipEntry("doc.kml"));
            // KML coordinates run longitude, latitude, altitude, and none of them is timed. The
            // folder test names this file 20200105_1.kmz and expects that date to be used.
            z.write(("<kml><Document><Placemark><LineString><coordinates>\n\t139.0001,36.0001,0 139.0001,36.0003,0"
                    + " 139.0001,36.0005,0\n</coordinates></LineString></Placemark></Document></kml>").getBytes("UTF-8"));
        }
        return b.toByteArray();
    }

    MainActivity a;

    @Before
    public void setUp() {
        DocsProvider.register();
        // A stored cell1 total lets the screen start without recalculating.
        AppTestSupport.pref("cell1", 0);
        a = AppTestSupport.startMapScreen().get();
    }

    List<AreaDatabase.AreaRecord> days() {
        // The folder test expects these newest day first.
        return new AreaDatabase(a).queryRecent(0, 10);
    }

    void awaitCells(String text) throws Exception {
        final TextView cells = a.findViewById(R.id.tv_cell1);
        DocsProvider.waitFor(() -> text.equals(cells.getText().toString()));
        // The label only changes once the import has stored its cells, so waiting on it is waiting
        // for the import to finish.
        assertEquals(text, cells.getText().toString());
    }

    /** Confirming the result recalculates the totals once, and every progress dialog closes. */
    void assertProgressClosed() throws Exception {
        // The same condition is used to wait and then to assert, because waitFor does not fail on
        // timeout.
        Callable<Boolean> closed = () -> ShadowDialog.getShownDialogs().stream()
                .noneMatch(d -> d instanceof ProgressDialog && d.isShowing());
        DocsProvider.waitFor(closed);
        assertTrue(closed.call());
        // Exactly one dialog titled "Calc" was shown during the whole test, so the totals were
        // recalculated once.
        assertEquals(1, ShadowDialog.getShownDialogs().stream()
                .filter(d -> "Calc".equals(String.valueOf(shadowOf(d).getTitle()))).count());
    }

    @Test
    public void importOneLog() throws Exception {
        Uri uri = DocsProvider.put("track.gpx", gpx("35.000", "2020-01-02"));
        DocsProvider.menu(a, R.id.btn_conf, R.id.menu_import);
        DocsProvider.ok();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, DocsProvider.pick(a, uri).getAction());
        DocsProvider.ok();
        // Three points in three cells give "3 cells" and one day, 20200102, holding three cells in
        // cell2.
        awaitCells("3 cells");
        List<AreaDatabase.AreaRecord> days = days();
        assertEquals(1, days.size());
        assertEquals(20200102, days.get(0).date);
        assertEquals(3, days.get(0).cell2);
    }

    @Test
    public void logWithoutTimesReportsImportErrTime() throws Exception {
        // The points are untimed and the name holds no date, so the import has no time to use.
        Uri uri = DocsProvider.put("notime.gpx", gpx("35.000", null));
        DocsProvider.menu(a, R.id.btn_conf, R.id.menu_import);
        DocsProvider.ok();
        DocsProvider.pick(a, uri);
        DocsProvider.ok();
        AlertDialog error = DocsProvider.await(a.getString(R.string.import_err_time));
        String msg = shadowOf(error).getMessage().toString();
        // The error names the file in quotes at the end of its message, and nothing is stored.
        assertTrue(msg, msg.endsWith("'notime.gpx'"));
        assertEquals(0, days().size());
        DocsProvider.ok(error);
        assertProgressClosed();
    }

    @Test
    public void importFolderTwoLevelsDeep() throws Exception {
        DocsProvider.put("logs/a.gpx", gpx("35.000", "2020-01-02"));
        DocsProvider.put("logs/sub/20200105_1.kmz", kmz());
        // c.gpx has neither times nor a date in its name, so it is reported under the time error.
        DocsProvider.put("logs/sub/sub2/c.gpx", gpx("37.000", null));
        // d.gpx lies one folder below c.gpx. Its day 20200109 is never stored, so the walk stops
        // before sub3.
        DocsProvider.put("logs/sub/sub2/sub3/d.gpx", gpx("38.000", "2020-01-09"));
        DocsProvider.menu(a, R.id.btn_conf, R.id.menu_import_dir);
        DocsProvider.ok();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, DocsProvider.pick(a, DocsProvider.tree("logs")).getAction());
        AlertDialog done = DocsProvider.await("Import :");
        // "2 files" counts a.gpx and the kmz, with c.gpx listed under the time error.
        assertEquals("Import : 2 files.\n" + a.getString(R.string.import_err_time) + "\n'c.gpx'",
                shadowOf(done).getMessage().toString());
        DocsProvider.ok(done);
        // Three cells from each of the two imported logs make six.
        awaitCells("6 cells");
        assertProgressClosed();
        List<AreaDatabase.AreaRecord> days = days();
        assertEquals(2, days.size());
        assertEquals(20200105, days.get(0).date);
        assertEquals(20200102, days.get(1).date);
    }
}
