/*
 * Exercises CellIndex visit counting, first and last visit times, the spread of visits and photo
 * times to a coarser level, and cell deletion, then AreaDatabase's day rows and TitleDbHelper's
 * per-day titles. Each test gets a fresh application, so its databases start empty.
 */
package app.data;

import static org.junit.Assert.*;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.List;

import app.tracks.TrackPoint;

@RunWith(RobolectricTestRunner.class)
public class CellStoreTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final CellIndex cells = new CellIndex(app);

    /**
     * clear() zeroes the minutes, seconds and milliseconds, so each result is an exact hour of a
     * fixed year in the default time zone.
     */
    static long at(int m, int d, int h) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2024, m - 1, d, h, 0);
        return c.getTimeInMillis();
    }

    /**
     * The box spans both test points, with minY as its north edge; at level 10f they must fall
     * into exactly one coarser cell.
     */
    private TrackPoint coarse() {
        BoundingBox b = new BoundingBox();
        b.minX = 139.0;
        b.maxX = 139.01;
        b.minY = 35.01;
        b.maxY = 35.0;
        List<TrackPoint> found = cells.getCellsInBounds(b, 10f, false);
        assertEquals(1, found.size());
        return found.get(0);
    }

    @Test
    public void visitsKeepFirstAndLastTimes() {
        long t1 = at(3, 1, 9), t2 = at(3, 5, 9), t3 = at(3, 9, 9);
        // A new cell gives 1 and repeating the same time gives 0; a later time then gives 2 and an
        // earlier one 3, so the order of visits does not limit the count.
        assertEquals(1, cells.addVisit(35.0001, 139.0001, 1, t2, true, -1));
        assertEquals(0, cells.addVisit(35.0001, 139.0001, 1, t2, true, -1));
        assertEquals(2, cells.addVisit(35.0001, 139.0001, 1, t3, true, -1));
        assertEquals(3, cells.addVisit(35.0001, 139.0001, 1, t1, true, -1));
        // A point whose previous point already set this cell's time adds nothing.
        assertEquals(0, cells.addVisit(35.0001, 139.0001, 1, at(4, 1, 0), true, t3));
        // The cell ends with a count of 3, the latest time as its timestamp and the earliest as
        // its first visit, whatever order the visits came in.
        TrackPoint p = cells.getCell(35.0001, 139.0001, 16f, true);
        // The cell's south-west corner, in degrees.
        assertEquals(35.0, p.latitude, 1e-6);
        assertEquals(139.0, p.longitude, 1e-6);
        assertEquals(3, p.visitCount);
        assertEquals(t3, p.timestamp);
        assertEquals(t1, p.firstVisitTime);
        // An earlier visit after a single later one becomes the first time.
        cells.addVisit(35.1001, 139.0001, 1, t2, true, -1);
        cells.addVisit(35.1001, 139.0001, 1, t1, true, -1);
        assertEquals(t1, cells.getCell(35.1001, 139.0001, 16f, true).firstVisitTime);
    }

    @Test
    public void visitsAndPhotosPropagateToCoarserLevels() {
        long t = at(3, 1, 9);
        cells.addVisit(35.0001, 139.0001, 1, t, true, -1);
        // 35.0005 is a different fine cell inside the same coarse cell, so the coarse count is 2.
        cells.addVisit(35.0005, 139.0001, 1, t + 1000, true, -1);
        assertEquals(2, coarse().visitCount);
        cells.setPhotoTime(35.0001, 139.0001, t + 5);
        cells.setPhotoTime(35.0001, 139.0001, t + 6);
        // The fine cell's duration holds its latest photo time; the coarse duration counts the
        // cells that have a photo, so two photos in one cell still give 1.
        assertEquals(t + 6, cells.getCell(35.0001, 139.0001, 16f, true).duration);
        assertEquals(1, coarse().duration);
        cells.setPhotoTime(35.0005, 139.0001, t + 7);
        assertEquals(2, coarse().duration);
        // Taking a cell's visits away deletes it and lowers the coarser cells.
        cells.addVisitNow(35.0001, 139.0001, -1, true, -1);
        assertNull(cells.getCell(35.0001, 139.0001, 16f, true));
        assertEquals(1, coarse().visitCount);
    }

    @Test
    public void dayKeyedAreasAndTitles() {
        AreaDatabase areas = new AreaDatabase(app);
        assertEquals(20240307, AreaDatabase.toDateKey(at(3, 7, 23)));
        // The second row for the same day replaces the first; loadAreas returns 0 for a day that
        // has a row and -1 for one that does not.
        areas.insertArea(at(3, 7, 8), 1, 2, 3.0, 4.0);
        areas.insertArea(at(3, 7, 20), 5, 6, 7.5, 8.5);
        areas.insertArea(at(3, 9, 1), 9, 9, 9.0, 9.0);
        long[] cell = new long[2];
        double[] area = new double[2];
        assertEquals(0, areas.loadAreas(at(3, 7, 0), cell, area));
        assertEquals(7.5, area[0], 0);
        assertEquals(-1, areas.loadAreas(at(3, 8, 12), cell, area));
        // Days come newest first, and a first argument of 1 skips the newest day.
        assertEquals(20240309, areas.queryRecent(0, 5).get(0).date);
        assertEquals(20240307, areas.queryRecent(1, 1).get(0).date);

        TitleDbHelper titles = new TitleDbHelper(app);
        // A time is passed with false and a ready date key with true; the later save for a day
        // wins, and any time on that day finds it.
        titles.saveTitle("Hike", at(3, 7, 8), false);
        titles.saveTitle("Trip", 20240309, true);
        titles.saveTitle("Walk", at(3, 7, 22), false);
        assertEquals("Walk", titles.getTitle(at(3, 7, 12)));
        assertNull(titles.getTitle(at(3, 8, 0)));
        assertEquals("Trip", titles.getTitle(at(3, 9, 23)));
    }
}
