/*
 * Sums cell counts, visit counts and two area values over every hm_16_*.db file in the app's
 * database directory. It asks CellIndex.queryAreas about each file through one-element arrays and
 * hands the totals back through the caller's arrays.
 */
package app.tracks;

import androidx.fragment.app.FragmentActivity;

import java.io.File;

import app.data.CellIndex;

public class HistoryStatsLoader {

    private FragmentActivity activity;
    private CellIndex cellIndex;

    public HistoryStatsLoader(FragmentActivity activity, CellIndex cellIndex) {
        this.activity = activity;
        this.cellIndex = cellIndex;
    }

    private String getDatabaseDirectory() {

        // Strip the trailing "/test" to get the database directory
        String dbPath = activity.getDatabasePath("test").getAbsolutePath();
        dbPath = dbPath.substring(0, dbPath.length() - 5);

        return dbPath;
    }


    public int collectStats(double[] reg, double[] yt, long[] cel, long[] cy) {

        final String dbPath = getDatabaseDirectory();
        final String[] list = new File(dbPath).list();
        // File.list gives null when the path is not a directory or an I/O error occurs; the output
        // arrays are then left untouched.
        if ((list == null)) {
            return -10;
        }

        long[] cellCount = new long[1];
        long[] visitCount = new long[1];
        double[] xL = new double[1];
        double[] xR = new double[1];

        double xRegion = 0;
        double xYou = 0;
        long xCells = 0;
        long xVisits = 0;

        for (int ix = 0; ix < list.length; ix++) {
            String lst = list[ix];
            // Skips names whose first ".db" is not at the very end, or that do not start with
            // hm_16_, so "hm_16_a.db.db" is skipped too.
            if ((lst.indexOf(".db") != (lst.length() - 3))
                    || !(lst.indexOf("hm_16_") == 0)) {
                continue;
            }
            String fullPath = dbPath + "/" + lst;

            // Reset for each file, so a file that reports nothing adds zero instead of the
            // previous file's values.
            cellCount[0] = 0;
            visitCount[0] = 0;
            xL[0] = 0;
            xR[0] = 0;
            cellIndex.queryAreas(fullPath, cellCount, visitCount, xL, xR);
            xCells += cellCount[0];
            xVisits += visitCount[0];
            xRegion += xL[0];
            xYou += xR[0];
        }

        reg[0] = xRegion;
        yt[0] = xYou;
        cel[0] = xCells;
        cy[0] = xVisits;

        return -10;
    }

}
