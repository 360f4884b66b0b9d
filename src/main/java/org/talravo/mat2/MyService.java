/*
 * A foreground service turns GPS fixes into recorded visits. onCreate posts the notification, puts
 * the service in the foreground, builds the CellIndex and only then asks for updates. Each fix is
 * snapped to a grid and skipped if it falls in the same cell as the last one; otherwise it goes to
 * addVisit, and a positive result is added to the preference totals and to the day's row in
 * AreaDatabase. lastLat, lastLon and lastTime carry the previous fix from one callback to the
 * next, and onDestroy stops the updates.
 */
package org.talravo.mat2;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.IBinder;

import app.data.AreaDatabase;
import app.data.CellIndex;
import app.data.PrefsStore;

/**
 * The recording service: each GPS fix in a new grid cell is recorded as LogImporter records a
 * point, into the cell index, the running totals and today's area row.
 */
public class MyService extends Service implements LocationListener {
    private CellIndex recorder;
    private double lastLat, lastLon;
    /**
     * -1 stands for no previous fix and is passed to addVisit as it is.
     */
    private long lastTime = -1;

    @Override
    public void onCreate() {
        super.onCreate();
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            nm.createNotificationChannel(new NotificationChannel("rec", getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, "rec");
        } else {
            builder = new Notification.Builder(this);
        }
        Notification notification = builder.setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(getString(R.string.app_name)).setContentText(getString(R.string.rec_true)).build();
        // The id is the one LogImporter cancels when an import ends.
        if (Build.VERSION.SDK_INT >= 29) {
            startForeground(110, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
        } else {
            startForeground(110, notification);
        }
        // The recorder is created before the updates are requested, because onLocationChanged uses
        // it.
        recorder = new CellIndex(this);
        // Eco mode asks for a fix every 10 s and 10 m, otherwise every second.
        boolean eco = PrefsStore.getBoolean("eco_mode", true);
        ((LocationManager) getSystemService(LOCATION_SERVICE))
                .requestLocationUpdates(LocationManager.GPS_PROVIDER, eco ? 10000 : 1000, eco ? 10 : 0, this);
    }

    @Override
    public void onDestroy() {
        ((LocationManager) getSystemService(LOCATION_SERVICE)).removeUpdates(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onLocationChanged(Location location) {
        // Set after a cell was deleted: the first fix, likely in that cell, is not recorded.
        if (PrefsStore.getBoolean("rec1skip", false)) {
            // Clearing the flag before returning limits the skip to one fix, and the skipped fix
            // leaves the last cell unchanged.
            PrefsStore.putBoolean("rec1skip", false);
            return;
        }
        double lat = location.getLatitude();
        double lng = location.getLongitude();
        // Scaling by 5000 and truncating gives a grid of 0.0002 degrees: 35.00013 becomes
        // 175000.65, then 175000, then 35.0.
        double cLat = (long) (lat * 5000) / 5000.0;
        double cLon = (long) (lng * 5000) / 5000.0;
        // A fix in the same cell as the previous one returns here, so it changes neither the
        // totals, nor logv, nor the last update position.
        if (lastLat == cLat && lastLon == cLon) return;
        long time = location.getTime();
        long visitCount = recorder.addVisit(lat, lng, 1, time, true, lastTime);
        // These move on even when addVisit returned 0, so the next fix is compared against this
        // one.
        lastLat = cLat;
        lastLon = cLon;
        lastTime = time;
        if (visitCount > 0) {
            // A result of 1 is a new cell; every positive result is a visit.
            long newCell = visitCount == 1 ? 1 : 0;
            double c = recorder.getScale(lat);
            // cell1 and area1 grow only for new cells, while cell2 and area2 grow for every visit:
            // a second visit to a cell adds 1 to cell2 and c to area2 and leaves the other two
            // unchanged.
            PrefsStore.putLong("cell1", PrefsStore.getLong("cell1", 0) + newCell);
            PrefsStore.putLong("cell2", PrefsStore.getLong("cell2", 0) + 1);
            PrefsStore.putDouble("area1", PrefsStore.getDouble("area1", 0) + newCell * c);
            PrefsStore.putDouble("area2", PrefsStore.getDouble("area2", 0) + c);
            long[] cell = new long[2];
            double[] area = new double[2];
            AreaDatabase areaDatabase = new AreaDatabase(this);
            // The day's stored totals are loaded into the arrays and written back with this
            // visit's increments added.
            areaDatabase.loadAreas(time, cell, area);
            areaDatabase.insertArea(time, cell[0] + newCell, cell[1] + 1, area[0] + newCell * c, area[1] + c);
        }
        // logv counts every fix that left the previous cell, whether or not addVisit recorded a
        // visit.
        PrefsStore.putLong("logv", PrefsStore.getLong("logv", 0) + 1);
        PrefsStore.putDouble("last_update_lat", lat);
        PrefsStore.putDouble("last_update_lng", lng);
    }
}
