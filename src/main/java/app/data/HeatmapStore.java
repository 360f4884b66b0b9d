/*
 * Stores heatmap cells in many small SQLite files, one per block of cells at each zoom level, and
 * reads them back as single values, points or bounding-box lists. A coordinate becomes an integer
 * cell index by dividing it by the zoom's cell size, and databaseName picks the file from the same
 * coordinate. addVisits writes a visit into the zoom-16 cell and then into each coarser cell up to
 * zoom 2, carrying the time range upward. Outside batch mode each call opens and closes its
 * database through a capped helper cache. Between startBatch and endBatch, writable connections
 * stay open, each inside one transaction, and are committed together.
 */
package app.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseLockedException;

import app.tracks.TrackPoint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Holds no database connection of its own; every read or write resolves a file name and opens it
 * through openDatabase or openWritableDatabase, so batchMode decides whether the connection is
 * closed afterwards.
 */
public class HeatmapStore {
    final static String table_name = "heatmap_table";

    /**
     * Set by startBatch and cleared by endBatch. While it is true, connections live in openDbs, no
     * finally block closes them, and the helper cache is not trimmed.
     */
    private boolean batchMode;

    private Context context;

    /** max number of opened helpers */
    private int maxCacheSize = 64;

    /** helper lookup table  */
    private Map helpers;

    /** database names in the order their helpers were created */
    private List helperKeys;

    /** open databases */
    private Map openDbs;

    /**
     * The four placeholders take, in order, the lowest and highest latitude index and then the
     * lowest and highest longitude index; all bounds are inclusive.
     */
    final String boundsQuery = String.format("select * from %s where %s >= ? and %s <= ? and %s >= ? and %s <= ?", table_name, "lat", "lat", "lng", "lng");
    /**
     * Used when a box crosses the antimeridian: after getPoints swaps the longitudes, a cell
     * matches if it lies at or below the smaller index or at or above the larger one.
     */
    final String boundsWrapQuery = String.format("select * from %s where %s >= ? and %s <= ? and (%s <= ? or %s >= ?)", table_name, "lat", "lat", "lng", "lng");
    final String pointQuery = String.format("select * from %s where %s = ? and %s = ?", table_name, "lat", "lng");
    final String allQuery = String.format("select * from %s", table_name);
    /**
     * Returns only the two index columns of one random row; readRandomLocation turns them back
     * into degrees.
     */
    final String randomQuery = String.format("select %s,%s from %s order by random() limit 1", "lat", "lng", table_name);

    public HeatmapStore(Context context)
    {
        this.context = context;
        helpers = new HashMap();
        helperKeys = new ArrayList();
        openDbs = new HashMap();
        batchMode = false;
    }

    /** 
    * @return size of one cell in degrees for the zoom level
    */
    public static double tileSize(float zoom, boolean intPercision)
    {
        // Each level halves the cell, from 3.2768 degrees at level 2 down to 0.0002 at level 16,
        // so level z gives 3.2768 / 2^(z-2).
        switch(zoomLevel(zoom, intPercision)){
        case 3: return 1.6384;
        case 4: return 0.8192;
        case 5: return 0.4096;
        case 6: return 0.2048;
        case 7: return 0.1024;
        case 8: return 0.0512;
        case 9: return 0.0256;
        case 10: return 0.0128;
        case 11: return 0.0064;
        case 12: return 0.0032;
        case 13: return 0.0016;
        case 14: return 0.0008;
        case 15: return 0.0004;
        case 16: return 0.0002;
        case 2:
        default: return 3.2768;
        }
    }

    /** clamps the zoom to 2..16; without intPercision the zoom is raised by two */
    public static int zoomLevel(float zoom, boolean intPercision)
    {
        // The cast truncates, so 10.7 becomes 10, and with intPercision false it then becomes 12;
        // a zoom of 20 clamps to 16 and a zoom of 0 clamps to 2.
        int z = (int)zoom;
        if(intPercision == false) z += 2;
        if(z < 2) z = 2;
        else if(z > 16) z = 16;
        return z;
    }

    /** will walk up the hierarchy aggregating the statistics */
    public long addVisits(double _lat, double _lng, int _val, long _time, boolean fastest, long lastPropagate)
    {
        // stat is reused at every level; readValue clears it before filling it, so a missing cell
        // reads as zeros.
        long stat[] = new long[3];
        // p1 carries the earliest time written at the previous, finer level; zero marks the first
        // pass.
        long p1 = 0, retval = 0;
        for(float curZoom = 16; curZoom >= 2; curZoom -= 1){
            long p2 = readValue(_lat, _lng, curZoom, stat, fastest);
            // The duplicate guard runs at the finest level only. A time already stored as the
            // cell's last or first time, or a lastPropagate matching either, stops the whole walk
            // and returns 0 with nothing written.
            if(curZoom == 16){
                if(_time == stat[0]) return 0;
                if(_time == stat[1]) return 0;
                // no propagation when:
                if(lastPropagate != -1){
                    if(lastPropagate == stat[0]) return 0;
                    if(lastPropagate == stat[1]) return 0;
                }
            }
            long low;
            // At the first level the earliest time is the stored first time, or the stored last
            // time when no first time is set. If the new time is earlier, it becomes the earliest
            // and the stored last time is kept as the candidate latest.
            if(p1 == 0){
                low = stat[1] != 0 ? stat[1] : stat[0];
                if(low > _time){
                    // swap
                    long newTime = stat[0];
                    low = _time;
                    _time = newTime;
                }
            }else{
                // At coarser levels the earliest time is the smaller of this cell's first time and
                // the finer level's result, so the range only widens going up.
                low = stat[1];
                if(p1 <= low) low = p1;
            }
            // Example at zoom 16 with stored last 100, first 50 and new time 120: low stays 50,
            // high becomes 120, and the cell is rewritten with tm 120 and p1 50. The next level
            // then compares its own first time with 50.
            long high = stat[0];
            if(_time >= high) high = _time;
            stat[1] = low;
            // The value grows by _val at every level and is capped at one billion; a result of
            // zero or less makes insertValue delete the cell.
            p2 += _val;
            if(p2 > 1000000000) p2 = 1000000000;
            insertValue(_lat, _lng, curZoom, p2, high, stat, fastest);
            // Only the zoom-16 value is returned.
            if(curZoom == 16) retval = p2;
            // Hands the time range to the next coarser level.
            p1 = low;
            _time = high;
        }
        return retval;
    }

    /** 
    * use batch insert mode.
    */
    public void startBatch()
    {
        // Only sets the flag. Connections are opened lazily by openWritableDatabase, each with its
        // own transaction, and stay open until endBatch.
        batchMode = true;
    }

    /** sums the cell values of a database */
    public void loadStatistics(String dbName, long[] count, long[] sum, double[] area, double[] visitArea)
    {
        // Results go into element 0 of each caller array and are written only after the whole
        // cursor has been read, so on an error the arrays keep their old contents.
        long _sum = 0; long _count = 0;
        double _area = 0.0, _visitArea = 0.0;

        // precalculate GPS coordinates
        double tileSize = 1.0 / tileSize(16, false);

        Cursor cur = null;
        SQLiteDatabase hdb = null;
        try{
            hdb = openDatabase(dbName);
            cur = hdb.rawQuery(allQuery, new String[]{});
            if(cur.moveToFirst()){
                do {
                    // Column 2 is the cell value; cells at zero or below are skipped, and continue
                    // inside a do-while still advances through moveToNext.
                    long _p2 = cur.getLong(2);
                    if(_p2 <= 0) continue;

                    // count the cells
                    _count += _p2 > 0 ? 1 : 0;
                    // sum the visits
                    _sum += _p2;

                    // Dividing the latitude index by 5000 gives degrees; subtracting 90 matches
                    // the offset that readPoint and getPoints remove when they convert indexes
                    // back.
                    double _x = cur.getLong(0) / tileSize;
                    _x = latitudeScale(_x - 90); // scale at the cell's latitude

                    _area += _x;
                    // area sums the scale of each counted cell, and visitArea sums the scale
                    // weighted by the cell's value.
                    _visitArea += _x * _p2;

                }while(cur.moveToNext());
            }
            count[0] = _count;
            sum[0] = _sum;
            area[0] = _area;
            visitArea[0] = _visitArea;
        }catch(IllegalStateException e){
            e.printStackTrace();
        }catch(SQLException e){
            // ignored
        }finally{
            if(cur!= null){
                try{ 
                    cur.close(); 
                }catch(IllegalStateException e){
                    e.printStackTrace();
                }
            }
            // In batch mode the connection belongs to openDbs and is closed by endBatch instead.
            if(hdb!= null && !batchMode){
                try{ 
                    hdb.close(); 
                }catch(IllegalStateException e){
                    e.printStackTrace();
                }
            }
        }
    }

    /** 
    * commits and closes the batch transactions
    */
    public void endBatch()
    {
        // Each batch connection had beginTransaction called once in openWritableDatabase, so
        // marking success and ending it here commits everything written since startBatch.
        Iterator iter = openDbs.keySet().iterator();
        while(iter.hasNext())
        {
            String key = (String)iter.next();
            SQLiteDatabase db = (SQLiteDatabase)openDbs.get(key);
            db.setTransactionSuccessful();
            db.endTransaction();
            db.close();
        }
        // Cleared so the next batch opens fresh connections.
        openDbs.clear();

        // Locks are taken in the same order as in getHelper, helpers first and then helperKeys.
        synchronized(helpers){
            synchronized(helperKeys){
                // Closes every cached helper, not only those the batch used, so later reads create
                // them again.
                for(int i = 0; i < helperKeys.size(); i++){
                    String key = (String)helperKeys.get(i);
                    HeatmapDbHelper helper = (HeatmapDbHelper)helpers.remove(key);
                    if(helper != null)
                        helper.close();
                }
                helpers.clear();
                helperKeys.clear();
            }
        }

        // Reset last, because until here openDatabase would still hand out batch connections.
        batchMode = false;
    }

    /**
     * Returns the cached helper for a file name, or creates one and caches it.
     */
    HeatmapDbHelper getHelper(String dbName)
    {
        HeatmapDbHelper helper = null;
        synchronized(helpers){
            synchronized(helperKeys){
                helper = (HeatmapDbHelper)helpers.get(dbName);
                if(helper == null){
                    helper = new HeatmapDbHelper(context, dbName);
                    helpers.put(dbName, helper);
                    helperKeys.add(dbName);
                    // check for max cache size:
                    if(batchMode == false && helperKeys.size() > maxCacheSize){
                        String oldestKey = (String)helperKeys.remove(0);
                        HeatmapDbHelper oldestHelper = (HeatmapDbHelper)helpers.remove(oldestKey);
                        if(oldestHelper != null)
                            oldestHelper.close();
                    }
                }
            }
        }
        return helper;
    }

    /** will return all database filenames for this bounding box */
    List listDatabaseNames(double minLat, double maxLat, double minLng, double maxLng, float zoomLevel, boolean fastest)
    {
        // to make sure we get all databases intersecting the bounds we need to request all four corners
        Map dbs = new HashMap(); 
        // The map keys remove duplicates: a box inside one database file yields one name, and a
        // box crossing one file edge yields two.
        dbs.put(databaseName(minLat, minLng, zoomLevel, fastest), Boolean.TRUE); 
        dbs.put(databaseName(minLat, maxLng, zoomLevel, fastest), Boolean.TRUE);
        dbs.put(databaseName(maxLat, maxLng, zoomLevel, fastest), Boolean.TRUE);
        dbs.put(databaseName(maxLat, minLng, zoomLevel, fastest), Boolean.TRUE);

        // The order of the names follows HashMap iteration and is not sorted.
        List dbNames = new ArrayList();
        Iterator iter = dbs.keySet().iterator();
        while(iter.hasNext()){
            dbNames.add((String)iter.next());
        }

        return dbNames;
    }

    /** will return the database name as a string given by latitude, longitude, zoom, fastest */
    String databaseName(double latitude, double longitude, float zoomLevel, boolean fastest)
    {
        // Each file covers dbSize * 1000 degrees per side. Example at zoom 16 with fastest true:
        // the cell is 0.0002 and the file 0.2 degrees, so latitude 48.3 gives index 241 and the
        // name starts with hm_16_241_.
        int zl = zoomLevel(zoomLevel, fastest);
        double dbSize = tileSize(zoomLevel, fastest);
        double tileSizePercentile = 1.0 / (dbSize * 1000.0);
        // The cast truncates toward zero, so at a 0.2-degree spacing both -0.1 and 0.1 give index
        // 0.
        long lat = (long)(latitude * tileSizePercentile), lng = (long)(longitude * tileSizePercentile);
        return String.format("hm_%d_%d_%d.db", zl, lat, lng);
    }

    public double latitudeScale(double latitude)
    {
        // Converts degrees to radians and multiplies the cosine by the circumference over 360.
        // This gives about 111,320 metres per degree at the equator and half that at 60 degrees.
        double radLat = latitude / 180.0 * Math.PI; double EARTH_RADIUS = 6378150.0;
		double latitudeScale = Math.cos(radLat) * EARTH_RADIUS * 2 * Math.PI /360; // m / degree at latitude
        double trackWidth = 0.0002;
        return latitudeScale * trackWidth * 22.263943537215265;
    }

    /** 
    * read the value at gps coordinate and zoom level;
    * stats receives the remaining columns of the cell
    */
    public long readValue(double _lat, double _lng, float zoomLevel, long[] stats, boolean fastest)
    {
        // Zeroing stats first means a missing cell or an error leaves the caller with zeros and a
        // return of 0.
        long retval = 0;
        if(stats != null){
            stats[0] = stats[1] = stats[2] = 0;
        }
        // precalculate GPS coordinates
        double tileSize = 1.0 / tileSize(zoomLevel, fastest);

        Cursor cur = null;
        SQLiteDatabase hdb = null;
        try{
            hdb = openDatabaseAt(_lat, _lng, zoomLevel, fastest);
            // The cell index is the coordinate times cells per degree, truncated; insertValue uses
            // the same formula, so reads find the row that was written.
            cur = hdb.rawQuery(pointQuery, new String[]{
                                    "" + (long)(tileSize * _lat),
                                    "" + (long)(tileSize * _lng) 
                                });
            if(cur.moveToFirst()){
                long value = cur.getLong(2);
                // read the statistics value
                long s1 = cur.getLong(3);
                long s2 = cur.getLong(4);
                long s3 = cur.getLong(5);
                if(stats != null){
                    stats[0] = s1;
                    stats[1] = s2;
                    stats[2] = s3;
                }
                retval = value;
            }
        }catch(IllegalStateException e){
            e.printStackTrace();
        }catch(SQLException e){
            e.printStackTrace();
        }finally{
            if(cur!= null){
                try{ 
                    cur.close(); 
                }catch(IllegalStateException e){
                    e.printStackTrace();
                }
            }
            if(hdb!= null && !batchMode){
                try{ 
                    hdb.close(); 
                }catch(IllegalStateException e){
                    e.printStackTrace();
                }
            }
        }
        return retval;
    }

    /**
     * Looks up one cell like readValue but returns it as a TrackPoint, with the indexes turned
     * back into degrees by subtracting 90 and 180. It returns null when the cell is absent or the
     * query fails.
     */
    public TrackPoint readPoint(double _lat, double _lng, float zoomLevel, boolean fastest)
    {
        TrackPoint retval = null;
        Cursor cur = null;
        SQLiteDatabase hdb = null;
        try{
            hdb = openDatabaseAt(_lat, _lng, zoomLevel, fastest);
            double dblSizeQuotient = 1.0 / tileSize(zoomLevel, fastest);
            cur = hdb.rawQuery(pointQuery, new String[]{
                                    "" + (long)(_lat * dblSizeQuotient),
                                    "" + (long)(_lng * dblSizeQuotient) 
                                });
            if(cur.moveToFirst()){
                TrackPoint point = new TrackPoint();
                point.latitude = cur.getLong(0) / dblSizeQuotient - 90;
                point.longitude = cur.getLong(1) / dblSizeQuotient - 180;
                point.visitCount = cur.getLong(2);
                point.timestamp = cur.getLong(3);
                point.firstVisitTime = cur.getLong(4);
                point.duration = cur.getLong(5);
                retval = point;
            }
        }catch(IllegalStateException e){
            e.printStackTrace();
        }catch(SQLException e){
            // ignored
        }finally{
            if(cur!= null){
                try{ 
                    cur.close(); 
                }catch(IllegalStateException e){
                    e.printStackTrace();
                }
            }
            if(hdb!= null && !batchMode){
                try{ 
                    hdb.close(); 
                }catch(IllegalStateException e){
                    e.printStackTrace();
                }
            }
        }
        return retval;
    }

    /** 
    * returns all points for this bounding box
    */
    public List getPoints(double minLat, double maxLat, double minLng, double maxLng, float zoomLevel, boolean fastest)
    {
        // correct latitude
        if(minLat > maxLat){
            // Latitude bounds are simply swapped, since latitude cannot wrap.
            double tmpDbl = maxLat;
            maxLat = minLat;
            minLat = tmpDbl;
        }
        
        // correct longitude
        boolean wrapMode = false;
        // A reversed longitude range is read as a box crossing the antimeridian: the values are
        // swapped and the wrap query selects the two outer strips.
        if(minLng > maxLng)
        {
            double tmpDbl = maxLng;
            maxLng = minLng;
            minLng = tmpDbl;
            wrapMode = true;
        }

        List items = new ArrayList();

        // Each candidate file is queried with the same index bounds; a failure in one file is
        // printed and the loop goes on with the next.
        List dbNames = listDatabaseNames(minLat, maxLat, minLng, maxLng, zoomLevel, fastest);
        for(int k = 0; k < dbNames.size(); k++){
            String dbName = (String)dbNames.get(k);
            Cursor cur = null;
            SQLiteDatabase hdb = null;
            try{
                hdb = openDatabase(dbName);
                String query;
                if(!wrapMode){
                    query = boundsQuery;
                }else{
                    // Cross meridian query
                    query = boundsWrapQuery;
                }

                double cellSize = tileSize(zoomLevel, fastest);
                double dblSizeQuotient = 1.0 / cellSize;
                // Bounds are truncated to indexes the same way cells are written, so a cell whose
                // index equals a bound is included.
                long lat1 = (long)(minLat * dblSizeQuotient),
                     lng1 = (long)(minLng * dblSizeQuotient),
                     lat2 = (long)(maxLat * dblSizeQuotient),
                     lng2 = (long)(maxLng * dblSizeQuotient);
                cur = hdb.rawQuery(query, new String[]{
                    "" + lat1, "" + lat2, "" + lng1, "" + lng2 
                });
                if(cur.moveToFirst()){
                    do {
                        TrackPoint mkpn = new TrackPoint();
                        mkpn.latitude = cur.getLong(0) / dblSizeQuotient - 90.0;
                        mkpn.longitude = cur.getLong(1) / dblSizeQuotient - 180.0;
                        mkpn.visitCount = cur.getLong(2);
                        mkpn.timestamp = cur.getLong(3);
                        mkpn.firstVisitTime = cur.getLong(4);
                        mkpn.duration = cur.getLong(5);
                        mkpn.cellSize = cellSize;
                        items.add(mkpn);
                    }while(cur.moveToNext());
                }
            }catch(IllegalStateException e){
                e.printStackTrace();
            }catch(SQLException e){
                e.printStackTrace();
            }finally{
                if(cur!= null) {
                    try{ 
                        cur.close(); 
                    }catch(IllegalStateException e){
                        e.printStackTrace();
                    }
                }
                if(hdb!= null && !batchMode){
                    try{ 
                        hdb.close(); 
                    }catch(IllegalStateException e){
                        e.printStackTrace();
                    }
                }
            }
        }

        // Points from all files are appended to one list in file order, without sorting.
        return items;
    }

    /** reads the last column of the cell */
    public long readP2(double _lat, double _lng, float zoomLevel, boolean fastest)
    {
        // Column 5 is the stored p2 value; an absent cell returns 0, which propagateValue treats
        // as having no previous value.
        long retval = 0;
        Cursor cur = null;
        SQLiteDatabase hdb = null;
        try{
            hdb = openDatabaseAt(_lat, _lng, zoomLevel, fastest);
            double dblSizeQuotient = 1.0 / tileSize(zoomLevel, true);
            cur = hdb.rawQuery(pointQuery, new String[]{
                                    "" + (long)(_lat * dblSizeQuotient),
                                    "" + (long)(_lng * dblSizeQuotient) 
                                });
            if(cur.moveToFirst()){
                retval = cur.getLong(5);
            }
        }catch(IllegalStateException e){
            e.printStackTrace();
        }catch(SQLException e){
            e.printStackTrace();
        }finally{
            if(cur!= null){
                try{ 
                    cur.close(); 
                }catch(IllegalStateException e){
                    e.printStackTrace();
                }
            }
            if(hdb!= null && !batchMode){
                try{ 
                    hdb.close(); 
                }catch(IllegalStateException e){
                    e.printStackTrace();
                }
            }
        }
        return retval;
    }

    /** reads a random location from tile */
    public double[] readRandomLocation(String db_name)
    {
        // Returns null when the file has no rows or the query fails.
        double[] result = null;
        Cursor cur = null;
        SQLiteDatabase hdb = null;
        try{
            hdb = openDatabase(db_name);
            cur = hdb.rawQuery(randomQuery, new String[]{});
            if(cur.moveToFirst()){
                // 5000 is the number of zoom-16 cells per degree (1 / 0.0002), and 90 and 180 are
                // removed as in readPoint.
                result = new double[]{
                    (double)cur.getInt(0) /5000.0 - 90.0,
                    (double)cur.getInt(1) /5000.0 - 180.0
                };
            }
        }catch(IllegalStateException e){
            e.printStackTrace();
        }catch(SQLException e){
            // ignored
        }finally{
            if(cur!= null){
                try{ 
                    cur.close(); 
                }catch(IllegalStateException e){
                    e.printStackTrace();
                }
            }
            if(hdb!= null && !batchMode){
                try{ 
                    hdb.close(); 
                }catch(IllegalStateException e){
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * Resolves the file for a coordinate and opens it in the mode that openDatabase picks.
     */
    SQLiteDatabase openDatabaseAt(double latitude, double longitude, float zoomLevel, boolean fastest)
    {
        String dbName = databaseName(latitude, longitude, zoomLevel, fastest);
        return openDatabase(dbName);
    }

    SQLiteDatabase openDatabase(String dbName)
    {
        // Outside a batch, reads go through a readable connection that the caller closes. Inside a
        // batch they share the writable connection, so they see the transaction's uncommitted
        // writes.
        if(!batchMode){
            HeatmapDbHelper helper = getHelper(dbName);
            return helper.getReadableDatabase();
        }else{
            return openWritableDatabase(dbName);
        }
    }

    SQLiteDatabase openWritableDatabaseAt(double latitude, double longitude, float zoomLevel, boolean fastest)
    {
        String dbName = databaseName(latitude, longitude, zoomLevel, fastest);
        return openWritableDatabase(dbName);
    }

    SQLiteDatabase openWritableDatabase(String dbName)
    {
        if(!batchMode){
            HeatmapDbHelper helper = getHelper(dbName);
            return helper.getWritableDatabase();
        }else{
            // One connection per file serves the whole batch. Its transaction begins only when it
            // is first opened, matching the single endTransaction in endBatch.
            SQLiteDatabase wdb = (SQLiteDatabase)openDbs.get(dbName);
            if(wdb == null){
                HeatmapDbHelper helper = getHelper(dbName);
                wdb = helper.getWritableDatabase();
                openDbs.put(dbName, wdb);
                wdb.beginTransaction();
            }
            return wdb;
        }
    }

    /**
     * Sets the zoom-16 cell's p2 to val, using fastest cell sizes throughout.
     */
    public void propagateValue(double latitude, double longitude, long val)
    {
        long sourceP2 = readP2(latitude, longitude, 16, true);
        updateP2(latitude, longitude, 16, val);
        // only propagate when no previous value
        if(sourceP2 == 0){
            for(float curZoom = 15; curZoom >= 2; curZoom -= 1)
            {
                long p2 = readP2(latitude, longitude, curZoom, true);
                p2++;
                if(p2 > 1000000000) p2 = 1000000000;
                updateP2(latitude, longitude, curZoom, p2);
            }
        }
    }

    /** 
    * writes the value and statistics of a cell; a value of zero or less deletes the cell.
    * @return the row id of the written cell or the number of deleted rows
    */
    public long insertValue(double latitude, double longitude, float zoomLevel, long val, long tm, long[] stats, boolean fastest)
    {
        // The cell index uses the fastest flag for the cell size, matching the file chosen by
        // openWritableDatabaseAt.
        double dblSizeQuotient = 1.0 / tileSize(zoomLevel, fastest);
        long lat = (long)(latitude * dblSizeQuotient), lng = (long)(longitude * dblSizeQuotient);
        long retval = 0;
        SQLiteDatabase hdb = null;
        try{
            hdb = openWritableDatabaseAt(latitude, longitude, zoomLevel, fastest);
            // A value of zero or less deletes the cell instead of storing it.
            if(val <= 0){
                retval = hdb.delete(table_name, "lat=? and lng=?", new String[]{
                            "" + lat,
                            "" + lng
                        });
            }else{
                ContentValues vals = new ContentValues();
                vals.put("lat", lat);
                vals.put("lng", lng);
                vals.put("val", val);
                vals.put("tm", tm);
                long v1 = stats[0];
                long v2 = stats[1];
                long v3 = stats[2];
                // p1 takes the earliest time from stats[1], falling back to stats[0] when none is
                // set; p2 is copied from stats[2].
                vals.put("p1", v2 == 0 ? v1 : v2);
                if(v3 == 0){
                    vals.put("p2", 0);
                }else{
                    vals.put("p2", v3);                }
                // update existing record or create new one
                retval = hdb.insertWithOnConflict(table_name, null, vals, SQLiteDatabase.CONFLICT_REPLACE);
            }
        }catch(SQLiteDatabaseLockedException e){
            // database busy, nothing written
        }finally{
            // A locked database is swallowed and 0 is returned; any other exception still
            // propagates after the connection is closed here.
            if(hdb!= null && !batchMode)
                hdb.close();
        }
        return retval;
    }

    /**
    * @return the number of updated rows
    */
    public long updateP2(double latitude, double longitude, float zoomLevel, long p2)
    {
        // Always uses fastest cell sizes, so it addresses the same rows as readP2.
        double dblSizeQuotient = 1.0 / tileSize(zoomLevel, true);
        long lat = (long)(latitude * dblSizeQuotient), lng = (long)(longitude * dblSizeQuotient);
        long retval = 0;

        SQLiteDatabase hdb = null;
        try{
            hdb = openWritableDatabaseAt(latitude, longitude, zoomLevel, true);

            ContentValues vals = new ContentValues();
            vals.put("p2", p2);
            // The update only touches an existing row; if the cell is absent, nothing is written
            // and 0 is returned.
            retval = hdb.update(table_name, vals, "lat = ? and lng = ?", new String[]{
                            "" + lat,
                            "" + lng
                        });
            
        }finally{
            if(hdb!= null && !batchMode)
                hdb.close();
        }

        return retval;
    }

}
