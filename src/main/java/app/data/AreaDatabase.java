/*
 * Stores one row per calendar day in a SQLite table, keyed by a yyyyMMdd number, holding two
 * integer cell values and two real area values. Every public method opens the helper's database,
 * runs one statement and closes it again before returning. insertArea writes a day's row and
 * replaces any earlier row for that day. loadAreas reads one day back into caller arrays, and
 * queryRecent and hasRecords page through the days newest first.
 */
package app.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class AreaDatabase extends SQLiteOpenHelper {

    private final static String AREA_TABLE = "area_table";
    private final static String DATE = "date";

    /**
     * Column names in the order insertArea fills them, so indexes 0 to 3 map to cell1, cell2,
     * area1 and area2.
     */
    private final static String[] FIELD_AREA_1 = new String[]{
            "cell1",
            "cell2",
            "area1",
            "area2",
    };

    /**
     * The two parameters are bound in SQLite's "LIMIT offset,count" form, and rows are sorted
     * newest day first. Columns come back in the order queryRecent reads them by index.
     */
    final String recentQuery = String.format("select date,cell1,cell2,area1,area2 from %s order by date desc limit ?,?", AREA_TABLE, DATE);
    /**
     * Matches at most one row, since date is the table's primary key.
     */
    final String dateQuery = String.format("select cell1,cell2,area1,area2 from %s where %s = ?", AREA_TABLE, DATE);

    // Day of the timestamp as a yyyyMMdd number.
    public static long toDateKey(final long timestamp) {
        final Calendar day = Calendar.getInstance();
        day.setTimeInMillis(timestamp);
        // Calendar months run from 0, hence the +1: day 7 of the third month of year Y gives
        // Y*10000 + 300 + 7. The day is taken in the device's default time zone, because
        // Calendar.getInstance uses it.
        return day.get(Calendar.YEAR) * 10000 + (day.get(Calendar.MONTH) + 1) * 100 + day.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Reads at most one row through LIMIT 0,1, so count ends as 0 or 1. Any IllegalStateException
     * or SQLException is printed and reported as no records.
     */
    public boolean hasRecords() {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        int count = 0;
        try {
            db = getReadableDatabase();
            cursor = db.rawQuery(recentQuery, new String[]{"0", "1"});
            while (cursor.moveToNext()) count++;
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            // Cursor and database are closed in separate try blocks, so a failure while closing
            // one still lets the other close.
            try {
                if (cursor != null) cursor.close();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            try {
                if (db != null) db.close();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
        return count != 0;
    }

    /**
     * Fills cell[0..1] and area[0..1] from the day containing timestamp and returns 0, so both
     * arrays need at least two slots. A missing day or a caught database error zeroes all four
     * slots and returns -1.
     */
    public int loadAreas(final long timestamp, long[] cell, double[] area) {
        final long dateKey = toDateKey(timestamp);
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = getReadableDatabase();
            cursor = db.rawQuery(dateQuery, new String[]{"" + dateKey});
            if (cursor.moveToFirst()) {
                cell[0] = cursor.getLong(0);
                cell[1] = cursor.getLong(1);
                area[0] = cursor.getDouble(2);
                area[1] = cursor.getDouble(3);
                // The finally block still closes the cursor and the database after this return.
                return 0;
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            try {
                if (cursor != null) cursor.close();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            try {
                if (db != null) db.close();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
        cell[0] = 0;
        cell[1] = 0;
        area[0] = 0;
        area[1] = 0;
        return -1;
    }

    /**
     * Returns up to count days after skipping the first offset, newest first; offset 10 with count
     * 5 gives the 11th to 15th most recent days. A caught error returns the rows read before it,
     * which may be none.
     */
    public List<AreaRecord> queryRecent(final int offset, final int count) {
        final List<AreaRecord> areaRecords = new ArrayList<>();
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = getReadableDatabase();
            cursor = db.rawQuery(recentQuery, new String[]{"" + offset, "" + count});
            while (cursor.moveToNext()) {
                final AreaRecord record = new AreaRecord();
                record.date = cursor.getLong(0);
                record.cell1 = cursor.getLong(1);
                record.cell2 = cursor.getLong(2);
                record.area1 = cursor.getDouble(3);
                record.area2 = cursor.getDouble(4);
                areaRecords.add(record);
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            try {
                if (cursor != null) cursor.close();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            try {
                if (db != null) db.close();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
        return areaRecords;
    }

    /**
     * Unlike the readers, this catches nothing, so database errors reach the caller; the database
     * is still closed.
     */
    public void insertArea(final long timestamp, final long cell1, final long cell2, final double area1, final double area2) {
        final long dateKey = toDateKey(timestamp);

        SQLiteDatabase db = null;
        try {
            db = getWritableDatabase();
            final ContentValues fields = new ContentValues();
            fields.put(AreaDatabase.DATE, dateKey);
            fields.put(AreaDatabase.FIELD_AREA_1[0], cell1);
            fields.put(AreaDatabase.FIELD_AREA_1[1], cell2);
            fields.put(AreaDatabase.FIELD_AREA_1[2], area1);
            fields.put(AreaDatabase.FIELD_AREA_1[3], area2);
            // With date as the primary key, CONFLICT_REPLACE deletes any row for the same day and
            // inserts this one, so the event columns of that row end up null.
            db.insertWithOnConflict(AreaDatabase.AREA_TABLE, null, fields, SQLiteDatabase.CONFLICT_REPLACE);
        } finally {
            if (db != null) db.close();
        }
    }

    public AreaDatabase(final Context context) {
        // Sets the database file name and schema version 1. Raising the version makes existing
        // installs run onUpgrade.
        super(context, "area3.db", null, 1);
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {
        createTable(db);
    }

    private void createTable(final SQLiteDatabase db) {
        // Making date the primary key gives the one-row-per-day rule that insertArea relies on.
        db.execSQL(
                "create table " + AREA_TABLE + "(" +
                        DATE + " integer" +
                        ",cell1 integer" +
                        ",cell2 integer" +
                        ",area1 real" +
                        ",area2 real" +
                        ",event1 integer" +
                        ",event2 integer" +
                        ",event3 integer" +
                        ",event4 integer" +
                        ", primary key(" + DATE + "));"
        );
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, int oldVersion, final int newVersion) {
        // Runs each step between the old and new version in order, so a device that skips versions
        // still passes through every upgrade.
        for (int version = oldVersion + 1; version <= newVersion; version++) {
            switch (version) {
                case 2:
                    upgradeToV2(db);
                    break;
            }
        }
    }

    private void upgradeToV2(final SQLiteDatabase db) {
    }

    /**
     * Plain holder for one row from queryRecent. As a non-static inner class, each instance needs
     * an enclosing AreaDatabase.
     */
    public class AreaRecord {
        public long date;
        public long cell1;
        public long cell2;
        public double area1;
        public double area2;
    }
}
