/*
 * Feeds GPX and KMZ bytes straight to LogImporter.importStream, with a bare activity and no map
 * screen. It then reads back what was stored: a cell's visit time from CellIndex at zoom 16 and
 * the day's count of new cells from AreaDatabase. importStream returns 0 for an imported log and
 * -1 for one it rejects, and a static listener counts completed imports.
 */
package app.tracks;

import static org.junit.Assert.*;

import androidx.fragment.app.FragmentActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import app.data.AreaDatabase;
import app.data.CellIndex;

@RunWith(RobolectricTestRunner.class)
public class LogImporterFormatsTest {
    private FragmentActivity activity;
    private int done;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // The listener is static, so each setUp replaces it; only onDone is counted.
        LogImporter.listener = new LogImporter.ImportListener() {
            public void onProgress(String logName, int progress) {
            }

            public void onDone() {
                done++;
            }
        };
    }

    private int load(String name, byte[] data) {
        return new LogImporter(activity).importStream(name, new ByteArrayInputStream(data));
    }

    /**
     * Arguments are latitude/time pairs, and a null time leaves that point untimed.
     */
    private static byte[] gpx(String... latAndTime) {
        StringBuilder s = new StringBuilder("<gpx><trk><trkseg>");
        for (int i = 0; i < latAndTime.length; i += 2) {
            s.append("<trkpt lat=\"").append(latAndTime[i]).append("\" lon=\"139.0001\"><ele>12</ele>")
                    .append(latAndTime[i + 1] == null ? "" : "<time>" + latAndTime[i + 1] + "</time>").append("</trkpt>");
        }
        return s.append("</trkseg></trk></gpx>").toString().getBytes();
    }

    private long visited(double lat, double lng) {
        // getCell gives null for an unrecorded cell, as the check below shows, so only call this
        // for cells expected to be recorded.
        return new CellIndex(activity).getCell(lat, lng, 16f, true).timestamp;
    }

    private long newCellsOn(long time) {
        long[] cell = new long[2];
        // loadAreas fills cell[0] with the number of new cells for the day of the given time.
        new AreaDatabase(activity).loadAreas(time, cell, new double[2]);
        return cell[0];
    }

    @Test
    public void gpxPointsAndTheirTimeRules() {
        long t1 = 1709773200000L; // 2024-03-07T01:00:00Z
        // The points are 35.0001 at t1, 35.0007 ten seconds later (three CELL sides north) and
        // 35.1001 thirty minutes later (500 sides north).
        assertEquals(0, load("walk.gpx", gpx("35.0001", "2024-03-07T01:00:00Z",
                "35.0007", "2024-03-07T01:00:10Z", "35.1001", "2024-03-07T01:30:00Z")));
        assertEquals(1, done);
        assertEquals(t1, visited(35.0001, 139.0001));
        // Three cells on: the cells between are recorded too; 500 cells on: only the point itself.
        assertEquals(t1 + 10000, visited(35.0003, 139.0001));
        assertNull(new CellIndex(activity).getCell(35.0501, 139.0001, 16f, true));
        // 35.0001, 35.0003, 35.0005 and 35.0007 plus 35.1001 make five new cells on that day.
        assertEquals(5, newCellsOn(t1));

        // No time: the date in the name.
        assertEquals(0, load("2024-03-09_a.gpx", gpx("36.0001", null)));
        // The untimed point is dated by the name's 2024-03-09 prefix.
        assertEquals(20240309, AreaDatabase.toDateKey(visited(36.0001, 139.0001)));
        assertEquals(1, newCellsOn(visited(36.0001, 139.0001)));
        // A .txt name is rejected even though its content is valid GPX.
        assertEquals(-1, load("walk.txt", gpx("35.2001", "2024-03-07T01:00:00Z")));
    }

    @Test
    public void kmzTrackWithTimes() throws Exception {
        // gx:coord lists longitude then latitude, and the two when values differ by five minutes,
        // one with milliseconds and one without.
        String kml = "<kml xmlns=\"http://www.opengis.net/kml/2.2\" xmlns:gx=\"http://www.google.com/kml/ext/2.2\"><Placemark>"
                + "<gx:Track><when>2024-03-10T00:00:00.000Z</when><gx:coord>139.2001 35.2001 0</gx:coord>"
                + "<when>2024-03-10T00:05:00Z</when><gx:coord>139.2001 35.2101 0</gx:coord></gx:Track></Placemark></kml>";
        ByteArrayOutputStream kmz = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(kmz)) {
            z.putNextEntry(new ZipEntry("doc.kml"));
            z.write(kml.getBytes("UTF-8"));
        }
        // The upper-case .KMZ extension is accepted.
        assertEquals(0, load("track.KMZ", kmz.toByteArray()));
        // Each coord takes the time of the when before it, so the second is 300000 ms after the
        // first.
        assertEquals(1710028800000L, visited(35.2001, 139.2001));
        assertEquals(1710028800000L + 300000, visited(35.2101, 139.2001));
        // Empty bytes hold no zip entry and are rejected.
        assertEquals(-1, load("empty.kmz", new byte[0]));
    }
}
