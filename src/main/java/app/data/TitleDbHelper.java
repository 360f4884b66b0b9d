/*
 * Stores one title per calendar day in title.db, keyed by an integer year*10000 + month*100 + day
 * that toDateKey builds from a millisecond time. getTitle and saveTitle convert times to that key,
 * and getAllTitles returns every key-to-title pair. Each method opens the database, does its work
 * and closes it before returning, so no connection is held between calls.
 */
package app.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class TitleDbHelper extends SQLiteOpenHelper {
    /**
     * The column order, title then date, matches getString(0) and getLong(1) in getAllTitles.
     */
    final String allTitlesQuery = String.format("select %s,%s from %s", new Object[]{"title", "date", "title_table"});
    final String titleQuery = String.format("select %s from %s where %s = ?", new Object[]{"title", "title_table", "date"});

    public TitleDbHelper(Context context) {
        super(context, "title.db", null, 1);
    }

    private void createTitleTable(SQLiteDatabase db) {
        db.execSQL(String.format("create table %s(%s integer,%s text, primary key(%s));", new Object[]{"title_table", "date", "title", "date"}));
    }

    private void migrateTitleToV2(SQLiteDatabase db) {
    }

    public static long toDateKey(long tm) {
        Calendar ca = Calendar.getInstance();
        ca.setTimeInMillis(tm);
        // Calendar fields 1, 2 and 5 are YEAR, zero-based MONTH (hence +1) and DAY_OF_MONTH, read
        // in the default time zone. Two times on the same local day therefore map to the same key.
        return (long) ((ca.get(1) * 10000) + ((ca.get(2) + 1) * 100)) + ((long) ca.get(5));
    }

    public String getTitle(long tm) {
        tm = toDateKey(tm);
        String ret = null;
        SQLiteDatabase database = null;
        Cursor c = null;
        String title;
        try {
            database = getReadableDatabase();
            // The key is bound as text, and the column's integer affinity makes the comparison
            // numeric.
            c = database.rawQuery(titleQuery, new String[]{"" + tm});
            // Only the first row is read; because date is the primary key there is at most one.
            if (c.moveToFirst()) {
                title = c.getString(0);
                // Close failures are logged and ignored, so the title found is still returned.
                try {
                    c.close();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
                try {
                    database.close();
                    return title;
                } catch (IllegalStateException e2) {
                    e2.printStackTrace();
                    return title;
                }
            }
            try {
                c.close();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            try {
                database.close();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            // A day with no row returns null.
            return null;
        } catch (IllegalStateException e) {
            e.printStackTrace();
            if (c != null) {
                try {
                    c.close();
                } catch (IllegalStateException e2) {
                    e2.printStackTrace();
                }
            }
            if (database != null) {
                try {
                    database.close();
                    return null;
                } catch (IllegalStateException e2) {
                    e2.printStackTrace();
                    return null;
                }
            }
            return ret;
        } catch (SQLException e1) {
            e1.printStackTrace();
            if (c != null) {
                try {
                    c.close();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
            if (database != null) {
                try {
                    database.close();
                    return null;
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    return null;
                }
            }
            return ret;
        } catch (Throwable th) {
            if (c != null) {
                try {
                    c.close();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
            if (database != null) {
                try {
                    database.close();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
            throw th;
        }
    }

    public Map getAllTitles() {
        SQLiteDatabase database = null;
        Cursor c = null;
        Map ret = new HashMap();
        try {
            database = getReadableDatabase();
            c = database.rawQuery(allTitlesQuery, null);
            // Iteration starts before the first row, so an empty table gives an empty map.
            while (c.moveToNext()) {
                String title = c.getString(0);
                ret.put(Long.valueOf(c.getLong(1)), title);
            }
            try {
                c.close();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            try {
                database.close();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
            if (c != null) {
                try {
                    c.close();
                } catch (IllegalStateException e2) {
                    e2.printStackTrace();
                }
            }
            if (database != null) {
                try {
                    database.close();
                } catch (IllegalStateException e2) {
                    e2.printStackTrace();
                }
            }
        } catch (SQLException e3) {
            e3.printStackTrace();
            if (c != null) {
                try {
                    c.close();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
            if (database != null) {
                try {
                    database.close();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
        } catch (Throwable th) {
            if (c != null) {
                try {
                    c.close();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
            if (database != null) {
                try {
                    database.close();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
            throw th;
        }
        return ret;
    }

    public void saveTitle(String title, long date, boolean isDateKey) {
        // With isDateKey true, date is taken as an already built day key and stored unchanged.
        if (!isDateKey) {
            date = toDateKey(date);
        }
        SQLiteDatabase database = null;
        try {
            database = getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("date", Long.valueOf(date));
            cv.put("title", title);
            // Saving again for the same day overwrites the earlier title.
            database.insertWithOnConflict("title_table", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (Throwable th) {
            if (database != null) {
                database.close();
            }
            throw th;
        }
        database.close();
    }

    public void onCreate(SQLiteDatabase db) {
        createTitleTable(db);
    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        for (int version = oldVersion + 1; version <= newVersion; version++) {
            if (version == 2) {
                migrateTitleToV2(db);
            }
        }
    }
}
