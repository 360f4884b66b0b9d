/*
 * SQLite helper at schema version 2 for a heatmap table with one row per lat/lng pair, holding a
 * value, a time and four extra integer columns, plus an index on the time column. An upgrade walks
 * through each version step in turn.
 */
package app.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class HeatmapDbHelper extends SQLiteOpenHelper {
    public HeatmapDbHelper(Context context, String name) {
        super(context, name, null, 2);
    }

    private void createTables(SQLiteDatabase db) {
        db.execSQL("create table heatmap_table(lat integer,lng integer,val integer,tm integer,p1 integer,p2 integer,p3 integer,p4 integer, primary key(lat,lng));");
        db.execSQL("create index latlng on heatmap_table(tm);");
    }

    private void migrateToV2(SQLiteDatabase db) {
    }

    public void onCreate(SQLiteDatabase db) {
        createTables(db);
    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each step after oldVersion up to newVersion runs once, so an upgrade from 1 to 2 calls
        // migrateToV2 a single time.
        for (int version = oldVersion + 1; version <= newVersion; version++) {
            if (version == 2) {
                migrateToV2(db);
            }
        }
    }
}
