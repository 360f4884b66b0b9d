/*
 * Draws recorded location cells as a tile overlay on a Google map and runs the main screen around
 * it: a date filter, two colour modes, following the user's position, a quiz, log import, and
 * backup and restore. Lifecycle calls set up state in order. onCreate builds the palette, the
 * camera holder and the helpers, onMapReady stores the map, and onStart wires the views through
 * initViews, retrying until the map exists. refreshTrack is the common redraw path: it asks
 * startTileLoad for a new TileRenderer overlay, whose getTile queries trackStore and reads
 * rangeStart, rangeEnd, rangeEnabled, rangeFunc2 and colorMode from the fragment. Import, backup
 * and stats jobs run on plain threads that report back through handler, with importing, workThread
 * and areaThread as busy flags. In backup mode onCreate, onPause and onResume return early, and
 * onStart starts the recording service and then only exports a backup.
 */
package app.tracks;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Region;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.DocumentsContract;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.data.AppUtils;
import app.data.BoundingBox;
import app.data.CellIndex;
import app.data.EventLogger;
import app.data.FileUtil;
import app.data.HeatmapStore;
import app.data.MarkerManager;
import app.data.PhotoMarkerController;
import app.data.PrefsStore;
import app.data.RegionTable;
import app.data.TileProjection;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.TileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.talravo.mat2.MainActivity;
import org.talravo.mat2.MyService;
import org.talravo.mat2.R;

/**
 * Registers itself with GoogleMap for camera, click and my-location events and receives the map
 * through onMapReady; most state lives in fields shared by these callbacks, the view listeners
 * wired in initViews, the worker threads and the tile renderer.
 */
public class MapFragment extends Fragment implements GoogleMap.OnCameraChangeListener,
        GoogleMap.OnMapClickListener, GoogleMap.OnMyLocationChangeListener,
        LocationListener, OnMapReadyCallback, ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Cell store that drawTile queries; created in initViews, and drawTile holds its monitor
     * during each query because TileProvider.getTile is called on background threads of the map
     * library.
     */
    private CellIndex trackStore;
    /**
     * Camera target used by updateCamera; location callbacks and restoreCamera fill latitude,
     * longitude and zoom, with zoom -1 meaning the current zoom is kept.
     */
    private CoordinateBounds camera;
    /**
     * Screen density from onCreate, passed to the watermark drawing in shareMap.
     */
    private float density;
    private OrientationSensorHelper sensorHelper;
    /**
     * Overlay currently showing this fragment's tiles; startTileLoad replaces it and passes the
     * previous one to DelayedPost.
     */
    private TileOverlay tileOverlay;
    private PhotoMarkerController mapHelper;
    /**
     * Created in onStart and emptied by releaseMemory on every pause.
     */
    Map markerCache, overlayCache;
    /**
     * Colour ramps keyed by zoom level, 15 entries for keys 16 down to 2, built in onCreate and
     * used by drawTile's fill mode when no date filter is active.
     */
    Map palette;
    /**
     * Start day of the range as set by setStartDate, with the month counted from 1.
     */
    int startYear, startMonth, startDay;
    /**
     * End day of the range; drawTile and isInTrackRange compare it with today's date to cut the
     * range at the current time.
     */
    int endYear, endMonth, endDay;
    private FragmentManager fragmentManager = null;
    private ProgressDialog progressDialog = null;
    private boolean ready = true;
    private boolean reloadAfterImport = false;
    /**
     * Tile edge in pixels for new renderers; onCreate sets it to 512 before any renderer is
     * created.
     */
    private int tileSize = 320;
    /**
     * Set by detachMap; from then on getTile returns NO_TILE for every request.
     */
    private boolean mapDetached = false;
    private boolean locationUpdates = false;
    static final String[] PERMISSIONS = {
            "android.permission.ACCESS_BACKGROUND_LOCATION"};

    /**
     * Spinner dialog for recalcStats; the user cannot cancel it, and dismissCalcDialog is where it
     * is closed.
     */
    private ProgressDialog createCalcDialog() {
        ProgressDialog a = new ProgressDialog(getActivity());
        a.setTitle("Calc");
        a.setMessage("");
        a.setIndeterminate(false);
        a.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        a.setMax(100);
        a.incrementProgressBy(30);
        a.incrementSecondaryProgressBy(70);
        a.setCancelable(false);
        a.show();
        return a;
    }

    /**
     * Sets the start to 00:00:00 local time of the given day and updates the label. When refresh
     * is true and the new start lies after rangeEnd, the end is first moved to the same day,
     * called with refresh false so only one redraw happens. Example: end on the 5th and start
     * picked on the 8th puts both on the 8th. With refresh false the order of the two ends is not
     * adjusted.
     */
    private void setStartDate(int year, int month, int day, boolean refresh) {
        long start = toTimeMillis(year, month, day, 0, 0, 0);
        if (rangeEnd < start) {
            if (refresh)
                setEndDate(year, month, day, false);
        }
        TextView v1 = (TextView) getView().findViewById(R.id.range_value1);
        // Label shows the year on one line and month/day below it, with the month from 1 to 12.
        String l1 = year + "\n" + month + "/" + day;
        v1.setText(l1);
        startYear = year;
        startMonth = month;
        startDay = day;
        rangeStart = start;
        if (refresh)
            refreshTrack(0);
    }

    /**
     * Creates a new SupportMapFragment inside fragmentContainerView through the activity's
     * fragment manager and requests the map; getMap() returns null until onMapReady stores it.
     */
    private void initMap() {
        GoogleMapOptions opt = new GoogleMapOptions();
        opt.useViewLifecycleInFragment(true);
        opt.zOrderOnTop(false);
        mapFragment = SupportMapFragment.newInstance(opt);
        FragmentManager fm = getHostFragmentManager();
        FragmentTransaction tr = fm.beginTransaction();
        tr.add(R.id.fragmentContainerView, mapFragment, "map");
        tr.commit();
        mapFragment.getMapAsync(this);
    }

    private ProgressDialog calcDialog = null;
    /**
     * Non-null while recalcStats computes; the location callbacks skip their automatic refresh
     * meanwhile.
     */
    private Thread areaThread = null;
    SupportMapFragment mapFragment = null;
    /**
     * 0 draws colour-filled cells and 1 draws a black mask with the visited cells cut out; the
     * heat-mode button cycles it, and restoreCamera clamps stored values above 1.
     */
    private int colorMode = 0;
    private boolean mapInitialized = false;
    int initRetries = 0;
    /**
     * Created in onStart on the main thread; worker threads and timers post UI work through it.
     */
    public Handler handler = null;
    /**
     * Wanted my-location layer state, kept even when the map is not available yet.
     */
    private boolean gpsOn = true;

    /**
     * Whether the side menus are shown; the menu button flips it.
     */
    boolean menuOpen = true;
    /**
     * Whether the date filter applies; stored as check_range.
     */
    boolean rangeEnabled = false;
    /**
     * When true, cells outside the date range stay visible in a reduced form instead of
     * disappearing; stored as range_func2 with default true.
     */
    boolean rangeFunc2 = false;
    /**
     * Set when this fragment hands over to the summary or restore screen, so the next onPause
     * leaves tmp1 alone.
     */
    private boolean summaryShown = false;
    /**
     * Index into the map-type cycle, 0 to 3, saved as mode_map.
     */
    private int mapType = 0;
    private GoogleMap googleMap = null;
    private boolean pendingLocation = false;
    /**
     * logv value seen at the last refresh; when a location callback reads a different value, new
     * data exists and a refresh is scheduled.
     */
    long logVersion = -1L;
    /**
     * Camera moves started by onLocationUpdated that onCameraChange has not reported yet; never
     * below 0.
     */
    int pendingMoves = 0;
    /**
     * Last position the camera was moved to in follow mode, so repeated fixes at the same point
     * cause no move.
     */
    private double lastLat = 0, lastLng = 0;
    private boolean forceUpdate = false;
    /**
     * User position snapped to the zoom-16 cell grid, updated while follow mode is off.
     */
    private double roundedLat = 0, roundedLng = 0;
    /**
     * True until the first camera change after creation.
     */
    boolean firstCamera = true;
    double prevLat = 0, prevLng = 0;
    float lastZoom = 0;
    private Toast toast = null;
    private double savedLat = 0, savedLng = 0;
    private float savedZoom = 0;
    private List trackList = new ArrayList();
    private MapFragment.TrackCache trackCache = new MapFragment.TrackCache();
    /**
     * Range bounds in epoch milliseconds: 00:00:00 of the start day and 23:59:59 of the end day,
     * local time.
     */
    long rangeStart = 0, rangeEnd = 0;
    private Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private Bitmap overlayBitmap = null;
    /**
     * Monitor that guards overlayBitmap while releaseMemory recycles it.
     */
    private Object bitmapLock = new Object();
    private ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

    /**
     * Thread started by startTileLoad; while it is non-null, further startTileLoad calls only
     * count the request.
     */
    Thread tileThread = null;
    /**
     * Counts refresh requests; startTileLoad hands the count at that moment to DelayedPost.
     */
    int requestCounter = 0;
    /**
     * Raised for every new TileRenderer; a renderer whose saved value no longer matches returns
     * NO_TILE.
     */
    private int tileSession = 0;
    /**
     * When true, location updates move the camera; when false, only the grid-snapped position is
     * updated. Quiz mode and unchecking the GPS button turn it off.
     */
    private boolean gpsAuto = true;

    /**
     * Set only by saveBackupToFile; when non-null, runBackup shares the file instead of showing
     * the result dialog.
     */
    private String backupPath = null;
    /**
     * The create-document result from startBackupExport goes to exportBackup. All launchers are
     * registered as field initialisers, because registerForActivityResult must be called before
     * the fragment is created.
     */
    private final ActivityResultLauncher<Intent> backupLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> this.exportBackup((ActivityResult) result)
    );

    /**
     * True between onResume and onPause; it gates the screen-log chain and the import progress
     * updates.
     */
    boolean inForeground = false;
    /**
     * True between onStart and onPause; initViews does nothing while it is false.
     */
    private boolean started = false;
    Timer screenLogTimer = null;
    /**
     * 240000 ms, four minutes between screen-name reports.
     */
    private long screenLogDelay = 240000L;
    /**
     * Thread of the running import or backup; finishTask clears it.
     */
    private Thread workThread = null;
    /**
     * True from showProgress until finishTask runs on the main thread; showImportDialog refuses a
     * second import, and the location callbacks skip refreshing, while it is set.
     */
    private boolean importing = false;

    /**
     * The folder picked in pickImportFolderIntent arrives in importSelectedFolder.
     */
    private final ActivityResultLauncher<Intent> importFolderLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> this.importSelectedFolder((ActivityResult) result)
    );

    /**
     * The backup file picked in pickRestoreFile arrives in restorePickedFile, which opens the
     * restore screen.
     */
    private final ActivityResultLauncher<Intent> restoreFileLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> this.restorePickedFile((ActivityResult) result)
    );

    /**
     * The log file picked in pickImportFile arrives in importPickedFile.
     */
    private final ActivityResultLauncher<Intent> importFileLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> this.importPickedFile((ActivityResult) result)
    );

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Dialog fragment that onPause dismisses; confirmImport clears the reference.
     */
    DialogFragment pendingDialog = null;

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Stops foreground work. It saves the camera, stops the screen-log timer and sensor, and frees
     * tiles and caches. "tmp1" is cleared unless the summary screen was just opened.
     */
    @Override
    public void onPause() {
        // Cleared first, in backup mode too, so a pending initViews retry stops.
        started = false;
        if (AppConstants.backupMode) {
            super.onPause();
            return;
        }
        inForeground = false;
        getMap();
        // Runs before releaseMemory and while the map is still stored, because saveCamera reads
        // the live camera position.
        saveCamera();
        cancelScreenLogTimer();
        if (pendingDialog != null) {
            pendingDialog.dismiss();
            pendingDialog = null;
        }
        // Sensor listening stops while paused; onResume starts it again.
        sensorHelper.stopListening();
        // tmp1 survives only a pause caused by opening the summary or restore screen; summaryShown
        // is then reset for the next pause.
        if (!summaryShown) {
            PrefsStore.putBoolean("tmp1", false);
        }
        summaryShown = false;
        releaseMemory();
        super.onPause();
    }

    /**
     * Restores the camera and resumes the sensor and screen-log timer. A hint is shown until the
     * summary has been viewed once. Then it reloads the track.
     */
    @Override
    public void onResume() {
        if (AppConstants.backupMode) {
            super.onResume();
            return;
        }
        // Reads colorMode and mapType from the activity preferences before refreshTrack below
        // draws with them.
        restoreCamera();
        getMap();
        sensorHelper.startListening();
        super.onResume();
        inForeground = true;
        scheduleScreenLog();
        PrefsStore.putBoolean("app_active", true);
        // The tv_info hint stays visible until summary_info_check is set, which happens when the
        // summary or restore screen is opened.
        if (!PrefsStore.getBoolean("summary_info_check", false)) {
            View v = getView().findViewById(R.id.tv_info);
            v.setVisibility(View.VISIBLE);
        }
        refreshTrack(0);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Backup mode never creates mapHelper.
        if (mapHelper != null) {
            outState.putDouble("mk_lat", mapHelper.getLatitude());
            outState.putDouble("mk_lng", mapHelper.getLongitude());
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Cancels the previous toast so quick successive messages replace each other instead of
     * queueing, and centres the new one.
     */
    public void showToast(String text) {
        Activity activity = getActivity();
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(activity, text, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
        toast.show();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The recording service is started on every start, backup mode included.
        startRecordService();
        started = true;
        // A new Handler on each start, bound to the main looper because onStart runs on the main
        // thread.
        handler = new Handler();
        if (AppConstants.backupMode) {
            // Backup mode only exports and skips the whole map setup.
            startBackupExport();
            return;
        }
        markerCache = new HashMap();
        overlayCache = new HashMap();
        // initViews may return early and then retry by itself until the map is ready.
        initViews();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    public CellIndex getTrackStore() {
        return trackStore;
    }

    /**
     * Stores the current logv value, then asks startTileLoad for a new overlay and refreshes the
     * area labels. Without a map, before onMapReady or after replaceWith, only logVersion changes.
     * delayMillis is passed through startTileLoad to DelayedPost.
     */
    public void refreshTrack(long delayMillis) {
        logVersion = PrefsStore.getLong("logv", 0L);
        GoogleMap map = getMap();
        if (map != null) {
            startTileLoad(map, delayMillis);
            updateAreaLabels();
        }
    }

    /**
     * Camera-change callback. Persists the position for onMapReady() and counts down pendingMoves, the
     * camera moves onLocationUpdated triggered itself.
     */
    @Override
    public void onCameraChange(CameraPosition arg0) {
        LatLng li = arg0.target;
        if (null == li)
            return;
        if (getView() == null)
            return;
        double lat = li.latitude;
        double lng = li.longitude;
        if (pendingMoves == 0 && !firstCamera && prevLat != lat && prevLng != lng) {
            ToggleButton b = (ToggleButton) getView().findViewById(R.id.btn_gps);
        }
        prevLat = lat;
        prevLng = lng;
        firstCamera = false;
        // Each reported change uses up one pending programmatic move; the count is floored at 0
        // for changes caused by user gestures.
        pendingMoves--;
        if (pendingMoves < 0)
            pendingMoves = 0;
        float zoom = arg0.zoom;
        if (zoom != lastZoom) {
            lastZoom = zoom;
        }
        PrefsStore.putDouble("last_lat", lat);
        PrefsStore.putDouble("last_lng", prevLng);
        PrefsStore.putDouble("last_zoom", lastZoom);
    }

    /**
     * Map-ready callback. When isDetached() reports true, the map is not stored. Otherwise the camera
     * returns to the last persisted position, with zoom 14 if none was saved.
     */
    @Override
    public void onMapReady(final GoogleMap googleMap) {
        boolean b = isDetached();
        if (b)
            return;
        this.googleMap = googleMap;
        double lat = PrefsStore.getDouble("last_lat", 0.0);
        double lng = PrefsStore.getDouble("last_lng", 0.0);
        float zoom = (float) PrefsStore.getDouble("last_zoom", 14.0);
        // moveCamera, not animateCamera, so the map opens directly on the stored position.
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), zoom));
        View mapView = getMapFragment().getView();
        if (mapView != null) {
            // Move the map's own location button to the top right corner.
            try {
                // The views are looked up by ids parsed from strings; any exception in this chain,
                // such as a missing view or a layout that is not a RelativeLayout, is caught and
                // the layout stays unchanged.
                if (mapView.findViewById(Integer.parseInt("1")) != null) {
                    RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams)
                            ((View) mapView.findViewById(Integer.parseInt("1")).getParent())
                                    .findViewById(Integer.parseInt("5"))
                                    .getLayoutParams();
                    rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP, -1);
                    // Margins in pixels: 160 from the top and 30 from the right.
                    rlp.setMargins(0, 160, 30, 0);
                }
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * Turns the map's my-location layer and this fragment's listener on or off together, so
     * onMyLocationChange fires only while updates are on. Requires googleMap to be set.
     */
    void setLocationUpdates(boolean enable) {
        locationUpdates = enable;
        googleMap.setMyLocationEnabled(enable);
        if (enable)
            googleMap.setOnMyLocationChangeListener(this);
        else
            googleMap.setOnMyLocationChangeListener(null);
    }

    @Override
    public void onMyLocationChange(Location loc) {
        GoogleMap map = googleMap;
        if (map == null) return;
        CameraPosition cp = map.getCameraPosition();
        float zoom = cp.zoom;
        camera.latitude = loc.getLatitude();
        camera.longitude = loc.getLongitude();
        long logVer = PrefsStore.getLong("logv", 0L);
        // A changed logv means new recorded data; the refresh waits 5000 ms and is skipped while
        // an import, backup or stats calculation is running.
        if (logVersion != logVer && !importing && areaThread == null) {
            refreshTrack(5000);
        }
        // The current zoom is passed on, so a follow move keeps the user's zoom.
        onLocationUpdated(loc.getLatitude(), loc.getLongitude(), zoom, false);
    }

    @Override
    public void onMapClick(LatLng arg0) {
        // isInTrackRange is false for unvisited or filtered cells and whenever a marker is already
        // shown, so a tap while a marker is open only removes it.
        if (!isInTrackRange(arg0)) {
            mapHelper.removeMarker();
            return;
        }
        GoogleMap map = getMap();
        mapHelper.onMapTap(map, arg0);
    }

    /**
     * Same handling as onMyLocationChange(Location) for the other location source. This version reads googleMap
     * without a null check.
     */
    @Override
    public void onLocationChanged(Location location) {
        float zoom = googleMap.getCameraPosition().zoom;
        camera.latitude = location.getLatitude();
        camera.longitude = location.getLongitude();
        long logVer = PrefsStore.getLong("logv", 0L);
        if (logVersion != logVer && !importing && areaThread == null) {
            refreshTrack(5000);
        }
        onLocationUpdated(location.getLatitude(), location.getLongitude(), zoom, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mapInitialized = false;
        if (null != savedInstanceState) {
            double lat = savedInstanceState.getDouble("mk_lat", 0.0);
            double lng = savedInstanceState.getDouble("mk_lng", 0.0);
            mapHelper.setPosition(lat, lng);
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mapHelper.handlePhotoResult(requestCode, resultCode, data);
    }

    /**
     * The tapped point is not read; the whole track is redrawn.
     */
    public void refreshOnTap(LatLng p) {
        refreshTrack(0);
    }

    /**
     * Two maps, views and pending, always cleared together when the colour mode changes or a quiz
     * starts.
     */
    private class TrackCache {
        Map views = new HashMap();
        Map pending = new HashMap();

        TrackCache() {
        }

        public void clear() {
            pending.clear();
            views.clear();
        }
    }

    /**
     * Setup before views exist. In backup mode it stops early, so sensorHelper, camera and palette
     * stay null. The early returns in onPause and onResume depend on that.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (AppConstants.backupMode)
            return;
        // May show the GPS settings dialog before any view exists.
        checkGps();
        tileSize = 512;
        density = getActivity().getResources().getDisplayMetrics().density;
        palette = new HashMap();
        // The ramp parameter doubles as the zoom key falls: key 16 gets 16, key 15 gets 32, and
        // key 2 gets 16·2^14 = 262144.
        int base = 16;
        for (int i = 16; i >= 2; i--) {
            palette.put(Integer.valueOf(i), new ColorRamp(base));
            base *= 2;
        }
        // Zoom 0 and scaleY 0 until a location fix or restoreCamera fills them.
        camera = new CoordinateBounds();
        camera.latitude = 0;
        camera.longitude = 0;
        camera.zoom = 0;
        camera.scaleY = 0;
        // PhotoMarkerController receives this fragment and handles taps, markers and photo results
        // for it.
        mapHelper = new PhotoMarkerController(this);
        sensorHelper = new OrientationSensorHelper(getActivity());
        sensorHelper.setListener(new OrientationSensorHelper.OrientationListener() {
            private long lastUpdate = 0;

            @Override
            public void onAzimuthChanged(float azimuth) {
            }
        });
    }

    /**
     * Adds a new overlay whose TileRenderer carries the next tileSession, so renderers of older
     * overlays answer NO_TILE from then on. The previous overlay goes with delayMillis and the
     * current requestCounter to a DelayedPost on its own thread. The first call, with no previous
     * overlay, starts no thread. Without a map nothing happens.
     */
    final void startTileLoad(GoogleMap map, long delayMillis) {
        if (map == null) return;
        requestCounter++;
        // While an earlier thread is recorded, the request is only counted and no overlay is
        // added.
        if (null != tileThread) return;
        tileSession++;
        TileRenderer tileProvider = new TileRenderer(getActivity(), tileSession);
        TileOverlay newOverlay =
                map.addTileOverlay(new TileOverlayOptions().tileProvider(tileProvider));
        TileOverlay oldOverlay = tileOverlay;
        if (null != oldOverlay) {
            int rc = requestCounter;
            // Handler created on the calling thread and handed to DelayedPost together with the
            // old overlay.
            Handler handler = new Handler();
            DelayedPost head = new DelayedPost(this, delayMillis, handler, oldOverlay, rc);
            Thread t = new Thread(head);
            try {
                t.start();
                tileThread = t;
            } catch (OutOfMemoryError e) {
                System.gc();
                tileThread = null;
            }
        }
        tileOverlay = newOverlay;
    }

    /**
     * Narrows the range to the local day containing epoch time t: any t in that day gives start
     * 00:00:00 and end 23:59:59 of it. setChecked fires the listener wired in initViews when the
     * box was unchecked, which also stores check_range and redraws. setStartDate and setEndDate
     * run with refresh false, so the order check is skipped.
     */
    public void setDateRange(long t) {
        CheckBox c = (CheckBox) getView().findViewById(R.id.checkRange);
        rangeEnabled = true;
        c.setChecked(true);
        Date d = new Date();
        d.setTime(t);
        Calendar ca = Calendar.getInstance();
        ca.setTime(d);
        int y = ca.get(Calendar.YEAR);
        int m = ca.get(Calendar.MONTH) + 1;
        int dy = ca.get(Calendar.DAY_OF_MONTH);
        setStartDate(y, m, dy, false);
        setEndDate(y, m, dy, false);
        rangeEnabled = true;
        updateRangeControls();
        refreshTrack(0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Each new view creates its own SupportMapFragment through initMap.
        View v = inflater.inflate(R.layout.fragment_main, container, false);
        initMap();
        return v;
    }

    /**
     * Checks only the GPS provider. When it is off, a dialog that back presses and outside taps
     * cannot dismiss offers the location settings; Cancel triggers the cancel listener, which logs
     * the choice. Both branches log an event.
     */
    private void checkGps() {
        LocationManager loc = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        boolean e = loc.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (!e) {
            EventLogger.logEvent("ERROR", "Error", "!isProviderEnabled", 1L);
            AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
            b.setMessage(getString(R.string.gps_settings)).setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int id) {
                            Intent in = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivity(in);
                            EventLogger.logEvent("ERROR", "Error", "isProviderEnabled OK", 1L);
                        }
                    });
            b.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int id) {
                    dialog.cancel();
                }
            });
            b.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(final DialogInterface dialog) {
                    EventLogger.logEvent("ERROR", "Error", "isProviderEnabled Cancel", 1L);
                }
            });
            b.create().show();
        } else {
            EventLogger.logEvent("ERROR", "Error", "isProviderEnabled", 1L);
        }
    }

    /**
     * Clears all map content, the tile overlay included, empties the caches and recycles
     * overlayBitmap under bitmapLock, then asks for garbage collection.
     */
    private void releaseMemory() {
        GoogleMap map = getMap();
        if (map != null)
            map.clear();
        markerCache.clear();
        overlayCache.clear();
        synchronized (bitmapLock) {
            if (null != overlayBitmap) {
                overlayBitmap.recycle();
                overlayBitmap = null;
            }
        }
        // Keep collecting until a fresh weak reference has been cleared.
        Object o = new Object();
        WeakReference ref = new WeakReference(o);
        o = null;
        int nCount = 0;
        // Stops after 10000 GC calls, so a reference that is never cleared cannot spin forever.
        while (null != ref.get() && nCount < 10000) {
            nCount++;
            System.gc();
        }
    }

    /**
     * Mirror of setStartDate: the end is 23:59:59 of the day, and with refresh true an end before
     * rangeStart first pulls the start to the same day.
     */
    private void setEndDate(int year, int month, int day, boolean refresh) {
        long end = toTimeMillis(year, month, day, 23, 59, 59);
        if (end < rangeStart) {
            if (refresh)
                setStartDate(year, month, day, false);
        }
        TextView v2 = (TextView) getView().findViewById(R.id.range_value2);
        String l2 = year + "\n" + month + "/" + day;
        v2.setText(l2);
        endYear = year;
        endMonth = month;
        endDay = day;
        rangeEnd = end;
        if (refresh)
            refreshTrack(0);
    }

    /**
     * Produces PNG tiles from trackStore cells for one overlay. It reads the fragment's range
     * fields and colorMode on each tile, so tiles drawn after a change use the new values, while
     * the session check stops old renderers.
     */
    private class TileRenderer implements TileProvider {
        Paint redPaint = new Paint();
        Paint blackPaint = new Paint();
        private FragmentActivity context;
        /**
         * Holds the tileSession value at creation, not a map zoom. It is compared against
         * tileSession in getTile().
         */
        private int session;
        /**
         * Factor applied to tileSize for the bitmap and the tile; fixed at 1.
         */
        private float scale;

        public TileRenderer(FragmentActivity activity, int session) {
            this.context = activity;
            this.session = session;
            scale = 1f;
            // strokePaint is a fragment field; each new renderer sets it to stroke style again.
            strokePaint.setStyle(Paint.Style.STROKE);
            redPaint.setColor(0xFFFF0000);
            redPaint.setStyle(Paint.Style.STROKE);
            redPaint.setStrokeWidth(2);
            blackPaint.setColor(0xFF000000);
            blackPaint.setStyle(Paint.Style.STROKE);
            blackPaint.setStrokeWidth(1);
        }

        /**
         * Draws the cells overlapping tile x,y at zoom z into the given bitmap, in mask mode when
         * colorMode is 1 and in fill mode otherwise.
         */
        private boolean drawTile(int x, int y, int z, Bitmap bitmap) {
            TileProjection.Point temp1 = new TileProjection.Point(0.0, 0.0);
            TileProjection.Point temp2 = new TileProjection.Point(0.0, 0.0);
            // The tile projection maps latitude and longitude to pixels within this tile.
            int tileSize0 = (int) (tileSize * scale);
            TileProjection mapTile = new TileProjection(tileSize0, x, y, z);
            LatLngBounds b = mapTile.getBounds();
            LatLng hi = b.northeast;
            double hi_lat = hi.latitude, hi_lon = hi.longitude;
            LatLng lo = b.southwest;
            double lo_lat = lo.latitude, lo_lon = lo.longitude;
            Canvas canvas = new Canvas(bitmap);
            // The bitmap is cleared to transparent, so areas without cells show the map
            // underneath.
            canvas.drawColor(0, PorterDuff.Mode.CLEAR);
            BoundingBox bnd = new BoundingBox();
            bnd.minX = lo_lon;
            bnd.maxX = hi_lon;
            // The query box reaches 0.0002 degrees past the tile's north and south edges; minY
            // holds the northern latitude, as in getBounds.
            double delta = 0.0002;
            bnd.minY = hi_lat + delta;
            bnd.maxY = lo_lat - delta;
            CellIndex store = getTrackStore();
            List tracks = null;
            // The store monitor is held while querying, since getTile calls arrive on background
            // threads.
            synchronized (store) {
                tracks = store.getCellsInBounds(
                        bnd, (float) z, false);
            }
            // colorMode is read once; the whole tile uses that value even if the button changes it
            // meanwhile.
            int cm = colorMode;
            MapFragment frag = MapFragment.this;
            long sp1 = frag.rangeStart;
            long sp2 = frag.rangeEnd;
            // When the end day is today, the end becomes the current second instead of 23:59:59,
            // so both the range test and fill mode's colour scale use only the elapsed part of
            // today.
            if (frag.rangeEnabled) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(new Date());
                int year = calendar.get(Calendar.YEAR);
                int month = calendar.get(Calendar.MONTH) + 1;
                int day = calendar.get(Calendar.DAY_OF_MONTH);
                if (frag.endYear == year && frag.endMonth == month && frag.endDay == day) {
                    int hour = calendar.get(Calendar.HOUR_OF_DAY);
                    int minute = calendar.get(Calendar.MINUTE);
                    int second = calendar.get(Calendar.SECOND);
                    sp2 = toTimeMillis(year, month, day, hour, minute, second);
                }
            }
            Paint imagePaint = new Paint();
            Rect srcRect = new Rect(), dstRect = new Rect();
            boolean advMode = cm == 1;
            if (advMode) {
                // A null result leaves the tile transparent.
                if (tracks == null) return true;
                // Paint everything black except the cells that were visited.
                canvas.drawColor(0, PorterDuff.Mode.CLEAR);
                // save and restore bracket the clip changes, so they do not outlive the black
                // fill.
                canvas.save();
                Rect cr = new Rect();
                for (int k = 0; k < tracks.size(); k++) {
                    TrackPoint p = (TrackPoint) tracks.get(k);
                    int b2 = 0;
                    // Unvisited cells keep the black mask.
                    if ((int) p.visitCount == 0)
                        continue;
                    mapTile.projectToTile(p.latitude, p.longitude, temp1);
                    // The opposite corner is latitude and longitude each plus the cell size in degrees.
                    mapTile.projectToTile(p.latitude + p.cellSize, p.cellSize + p.longitude, temp2);
                    // A cell is in range when either its timestamp or its firstVisitTime falls within
                    // [sp1, sp2]. rangeFunc2 keeps out-of-range cells visible in a marked form.
                    if (frag.rangeEnabled) {
                        // b2 becomes 1 when the last or the first visit time is inside [sp1, sp2];
                        // an out-of-range cell gets 2 with rangeFunc2 and 0 without it. With no
                        // filter every visited cell gets 1.
                        if (p.timestamp < sp1 || p.timestamp > sp2) {
                            if (p.firstVisitTime < sp1 || p.firstVisitTime > sp2)
                                b2 = frag.rangeFunc2 ? 2 : 0;
                            else
                                b2 = 1;
                        } else
                            b2 = 1;
                    } else {
                        b2 = 1;
                    }
                    // 1 cuts the whole cell out of the black fill, 2 cuts only a 1-pixel hole at
                    // its centre, and 0 leaves it black.
                    if (b2 == 1) {
                        // Rect order is left, top, right, bottom; temp2, from the north-east
                        // corner, supplies top and right, since the northern edge has the smaller
                        // pixel y.
                        cr.set((int) temp1.x, (int) temp2.y, (int) temp2.x, (int) temp1.y);
                        canvas.clipRect(cr, Region.Op.DIFFERENCE);
                    } else if (b2 == 2) {
                        double dx = (temp1.x + temp2.x) / 2;
                        double dy = (temp1.y + temp2.y) / 2;
                        cr.set((int) dx, (int) dy, (int) (dx + 1), (int) (dy + 1));
                        canvas.clipRect(cr, Region.Op.DIFFERENCE);
                    }
                }
                // Everything still inside the clip, that is every part not cut out above, becomes
                // opaque black.
                canvas.drawColor(0xFF000000);
                canvas.restore();
                // The second pass draws outlines, photos and red marks only over the cells the
                // first pass left visible.
                for (int k = 0; k < tracks.size(); k++) {
                    TrackPoint p = (TrackPoint) tracks.get(k);
                    if ((int) p.visitCount == 0)
                        continue;
                    if (frag.rangeEnabled) {
                        if (p.timestamp < sp1 || p.timestamp > sp2) {
                            if (p.firstVisitTime < sp1 || p.firstVisitTime > sp2)
                                if (!frag.rangeFunc2)
                                    continue;
                        }
                    }
                    mapTile.projectToTile(p.latitude, p.longitude, temp1);
                    mapTile.projectToTile(p.latitude + p.cellSize, p.cellSize + p.longitude, temp2);
                    double x1 = temp1.x, y1 = temp1.y, x2 = temp2.x, y2 = temp2.y;
                    cr.set((int) x1, (int) y2, (int) x2, (int) y1);
                    // A 1-pixel black outline around each shown cell.
                    canvas.drawRect(cr, blackPaint);
                    // A non-zero duration is used as the photo id passed to photoPath. Zero
                    // means the cell has no photo.
                    long pid = p.duration;
                    if (pid != 0) {
                        // Inset of 2 px from the left and top and 1 px from the right and bottom,
                        // so the photo or mark sits inside the outline.
                        double x1prime = x1 + 2.0;
                        double y1prime = y2 + 2.0;
                        double x2prime = x2 - 1.0;
                        double y2prime = y1 - 1.0;
                        // Photos are drawn from zoom 15 up when the inset cell is wider than 14
                        // px; smaller cells, or cells at lower zoom, get the red X below.
                        if (z >= 15) {
                            double width = x2prime - x1prime;
                            if (width > 14) {
                                Bitmap bitmap2;
                                double w;
                                int h2;
                                String name = PhotoMarkerController.photoPath(context, pid);
                                try {
                                    // decodeFile returns null for a missing or unreadable file, so
                                    // getWidth throws and the cell is skipped without a red X.
                                    bitmap2 = BitmapFactory.decodeFile(name);
                                    w = bitmap2.getWidth();
                                    h2 = bitmap2.getHeight();
                                } catch (Exception ignore) {
                                    continue;
                                }
                                double h = h2;
                                double height = y2prime - y1prime;
                                // Crop the photo to the aspect ratio of the cell.
                                if (width / w * h > height) {
                                    // The photo is relatively taller than the cell, so top and
                                    // bottom are cropped equally. Example: a 300×400 photo in a
                                    // 100×100 cell gives 100/300·400 ≈ 133 > 100 and offset (400 −
                                    // 100·3)/2 = 50, so source rows 50 to 350 are used.
                                    int offset = (int) ((h - height * (w / width)) / 2.0);
                                    try {
                                        srcRect.set(0, offset, (int) w, (int) h - offset);
                                    } catch (Exception ignore) {
                                        continue;
                                    }
                                } else {
                                    // The photo is relatively wider or equal, so left and right
                                    // are cropped. Example: a 400×300 photo in a 100×100 cell
                                    // gives 75 ≤ 100 and offset (400 − 100·3)/2 = 50, so source
                                    // columns 50 to 350 are used, a 300×300 square.
                                    int offset = (int) ((w - width * (h / height)) / 2.0);
                                    try {
                                        srcRect.set(offset, 0, (int) w - offset, (int) h);
                                    } catch (Exception ignore) {
                                        continue;
                                    }
                                }
                                try {
                                    dstRect.set((int) x1prime, (int) y1prime, (int) x2prime, (int) y2prime);
                                } catch (Exception ignore) {
                                    continue;
                                }
                                try {
                                    canvas.drawBitmap(bitmap2, srcRect, dstRect, imagePaint);
                                    // Recycled right after drawing, since each cell decodes its
                                    // own copy.
                                    bitmap2.recycle();
                                } catch (Exception ignore) {
                                }
                                // Skips the red X below once a photo has been handled.
                                continue;
                            }
                        }
                        // Red X across the inset cell for a photo cell that is too small or at too
                        // low a zoom to show the image.
                        canvas.drawLine((int) x1prime, (int) y1prime, (int) x2prime, (int) y2prime, redPaint);
                        canvas.drawLine((int) x2prime, (int) y1prime, (int) x1prime, (int) y2prime, redPaint);
                    }
                }
            } else {
                if (tracks == null) return true;
                Paint cellPaint = new Paint();
                // Range length in 2-second steps. Example: a full day from 00:00:00 to 23:59:59 is
                // 86399000 ms, which gives 43199.
                int colorBase = (int) ((sp2 - sp1) / 2000L);
                // With the filter on, a fresh ramp from 0 to colorBase is built; otherwise the
                // palette ramp for HeatmapStore.zoomLevel(z) is used.
                ColorRamp colorRamp = frag.rangeEnabled ?
                        new ColorRamp(0, colorBase, false) :
                        (ColorRamp) frag.palette.get(Integer.valueOf(HeatmapStore.zoomLevel((float) z, false)));
                Rect cr = new Rect();
                for (int k = 0; k < tracks.size(); k++) {
                    int baseColor = 0;
                    TrackPoint p = (TrackPoint) tracks.get(k);
                    MapFragment frag2 = MapFragment.this;
                    if (frag2.rangeEnabled) {
                        if (p.timestamp < sp1 || p.timestamp > sp2) {
                            if (p.firstVisitTime < sp1 || p.firstVisitTime > sp2) {
                                // Visited cells outside the range get value 1 when rangeFunc2 is
                                // on; otherwise they stay 0 and are not drawn.
                                if (p.visitCount > 0 && frag2.rangeFunc2)
                                    baseColor = 1;
                            } else {
                                // In-range values weight the cell's time at 30% and the range
                                // length at 70%. Example with colorBase 43199: a first visit 12
                                // hours after sp1 gives 21600, then 21600·0.3 + 43199·0.7 ≈ 36719.
                                baseColor = (int) ((p.firstVisitTime - sp1) / 2000L);
                                baseColor = (int) (baseColor * 0.3 + colorBase * 0.7);
                            }
                        } else {
                            // Same weighting using the last visit time, which takes precedence
                            // when it lies inside the range.
                            baseColor = (int) ((p.timestamp - sp1) / 2000L);
                            baseColor = (int) (baseColor * 0.3 + colorBase * 0.7);
                        }
                    } else {
                        // With no filter the colour index is the visit count, so unvisited cells
                        // (0) are skipped.
                        baseColor = (int) p.visitCount;
                    }
                    if (baseColor != 0) {
                        int color = colorRamp.colorAt(baseColor);
                        mapTile.projectToTile(p.latitude, p.longitude, temp1);
                        mapTile.projectToTile(p.latitude + p.cellSize, p.cellSize + p.longitude, temp2);
                        double x1 = temp1.x, y1 = temp1.y, x2 = temp2.x, y2 = temp2.y;
                        cellPaint.setColor(color);
                        cr.set((int) x1, (int) y2, (int) x2, (int) y1);
                        canvas.drawRect(cr, cellPaint);
                        // Black outline only on cells wider than 3 px, so small cells are drawn as
                        // plain colour.
                        boolean bordered = cr.right - cr.left > 3;
                        if (bordered) {
                            canvas.drawRect(cr, blackPaint);
                        }
                        // Same photo crop or red X as in mask mode, here on top of the coloured
                        // cell.
                        long pid = p.duration;
                        if (pid != 0) {
                            double x1prime = x1 + 2.0;
                            double y1prime = y2 + 2.0;
                            double x2prime = x2 - 1.0;
                            double y2prime = y1 - 1.0;
                            if (z >= 15) {
                                double width = x2prime - x1prime;
                                if (width > 14) {
                                    Bitmap photo;
                                    double w;
                                    String path = PhotoMarkerController.photoPath(context, pid);
                                    try {
                                        // A null decode result makes getWidth throw, which skips
                                        // the cell.
                                        photo = BitmapFactory.decodeFile(path);
                                        w = photo.getWidth();
                                    } catch (Exception ignore) {
                                        continue;
                                    }
                                    int h2;
                                    try {
                                        h2 = photo.getHeight();
                                    } catch (Exception ignore) {
                                        continue;
                                    }
                                    double h = h2;
                                    double height = y2prime - y1prime;
                                    if (width / w * h > height) {
                                        int offset = (int) ((h - height * (w / width)) / 2.0);
                                        try {
                                            srcRect.set(0, offset, (int) w, (int) h - offset);
                                        } catch (Exception ignore) {
                                            continue;
                                        }
                                    } else {
                                        int offset = (int) ((w - width * (h / height)) / 2.0);
                                        try {
                                            srcRect.set(offset, 0, (int) w - offset, (int) h);
                                        } catch (Exception ignore) {
                                            continue;
                                        }
                                    }
                                    try {
                                        dstRect.set((int) x1prime, (int) y1prime, (int) x2prime, (int) y2prime);
                                    } catch (Exception ignore) {
                                        continue;
                                    }
                                    try {
                                        canvas.drawBitmap(photo, srcRect, dstRect, imagePaint);
                                        photo.recycle();
                                    } catch (Exception ignore) {
                                    }
                                    continue;
                                }
                            }
                            canvas.drawLine((int) x1prime, (int) y1prime, (int) x2prime, (int) y2prime, redPaint);
                            canvas.drawLine((int) x2prime, (int) y1prime, (int) x1prime, (int) y2prime, redPaint);
                        }
                    }
                }
            }
            return true;
        }

        /**
         * Called per tile with tile coordinates. Returns TileProvider.NO_TILE once the map is detached or when
         * this renderer's session is no longer current. Returns null if drawing or encoding fails.
         */
        @Override
        public Tile getTile(int x, int y, int z) {
            boolean b = mapDetached;
            if (b) return TileProvider.NO_TILE;
            if (tileSession != session) return TileProvider.NO_TILE;
            if (tileSession != session) return TileProvider.NO_TILE;
            // ARGB_4444 uses 2 bytes per pixel: a 512 px tile needs 512·512·2 = 524288 bytes
            // before compression.
            Bitmap bitmap = Bitmap.createBitmap((int) (tileSize * scale), (int) (tileSize * scale), Bitmap.Config.ARGB_4444);
            boolean status = drawTile(x, y, z, bitmap);
            if (!status) {
                return null;
            }
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            stream.reset();
            // PNG is lossless, so quality 0 is ignored and transparency is kept.
            boolean compressed = bitmap.compress(Bitmap.CompressFormat.PNG, 0, stream);
            if (!compressed) {
                return null;
            }
            byte[] bytes = stream.toByteArray();
            return new Tile((int) (tileSize * scale), (int) (tileSize * scale), bytes);
        }
    }

    /**
     * Null before onMapReady and after replaceWith clears googleMap; callers check for null.
     */
    final GoogleMap getMap() {
        return googleMap;
    }

    private void updateRangeButton() {
        Button b1 = (Button) getView().findViewById(R.id.rangeFunc2);
        // The button is at half alpha while rangeFunc2 is on.
        float alpha = rangeFunc2 ? 0.5f : 1.0f;
        b1.setAlpha(alpha);
    }

    /**
     * Visible region as a BoundingBox with minX west, maxX east, minY north and maxY south; null
     * without a map.
     */
    private BoundingBox getBounds() {
        GoogleMap map = getMap();
        if (null == map)
            return null;
        LatLngBounds bounds = map.getProjection().getVisibleRegion().latLngBounds;
        LatLng ne = bounds.northeast;
        double north = ne.latitude;
        LatLng sw = bounds.southwest;
        double south = sw.latitude;
        double west = sw.longitude;
        double east = ne.longitude;
        BoundingBox map_rect = new BoundingBox();
        map_rect.minX = west;
        map_rect.minY = north;
        map_rect.maxX = east;
        map_rect.maxY = south;
        return map_rect;
    }

    /**
     * Shows the recording state from key_rec, default true: the icon is opaque when on and at 30%
     * alpha when off.
     */
    private void updateRecState() {
        boolean rec = PrefsStore.getBoolean("key_rec", true);
        TextView status = (TextView) getView().findViewById(R.id.rec_name);
        ImageView rectang = (ImageView) getView().findViewById(R.id.rec_icon);
        int tid = 0;
        if (rec) {
            rectang.setAlpha(1f);
            tid = R.string.rec_true;
        } else {
            rectang.setAlpha(0.3f);
            tid = R.string.rec_false;
        }
        status.setText(tid);
    }

    /**
     * Folder name that the photo restore looks for, directly or one level down, and that
     * pickRestoreFolder suggests next to Downloads.
     */
    private static final String FILE_NAME = "MyAllTracks";

    private SupportMapFragment getMapFragment() {
        return mapFragment;
    }

    private FragmentManager getHostFragmentManager() {
        return getActivity().getSupportFragmentManager();
    }

    /**
     * Dims the range row to 0.4 alpha and disables both date labels and the rangeFunc2 button
     * while the filter is off.
     */
    private void updateRangeControls() {
        View v1 = getView().findViewById(R.id.checkRangeBase);
        float alpha = rangeEnabled ? 1.0f : 0.4f;
        v1.setAlpha(alpha);
        TextView t1 = (TextView) getView().findViewById(R.id.range_value1);
        TextView t2 = (TextView) getView().findViewById(R.id.range_value2);
        t1.setEnabled(rangeEnabled);
        t2.setEnabled(rangeEnabled);
        Button b1 = (Button) getView().findViewById(R.id.rangeFunc2);
        b1.setEnabled(rangeEnabled);
    }

    /**
     * Any failure starting the share activity, such as no matching app, is ignored.
     */
    private void shareApp() {
        String msg = getString(R.string.share_msg);
        try {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
            startActivity(shareIntent);
        } catch (Exception e) {
        }
    }

    /**
     * The tree picked in pickRestoreFolder arrives in pickRestoreFolderDispatch.
     */
    private final ActivityResultLauncher<Intent> restoreFolderLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> this.pickRestoreFolderDispatch((ActivityResult) result)
    );

    private void startBackupExport() {
        // On API levels 26 and 27 the backup is written straight to the app's share folder and
        // shared afterwards; other levels let the user create the target document.
        if (Build.VERSION.SDK_INT == 27 ||
                Build.VERSION.SDK_INT == 26) {
            saveBackupToFile();
        } else {
            String fileName = BackupManager.timestampName();
            Intent fileIntent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            // MIME type and timestamped title for the document the picker creates.
            fileIntent.setType("application/x-mapping");
            fileIntent.putExtra(Intent.EXTRA_TITLE, fileName);
            fileIntent.addCategory(Intent.CATEGORY_OPENABLE);
            backupLauncher.launch(fileIntent);
        }
    }

    /**
     * Creates the share folder and an empty file named by timestamp, stores its path in backupPath
     * and runs the backup into it. The Uri is parsed from the plain path. An IOException is
     * printed and no backup starts.
     */
    private void saveBackupToFile() {
        FragmentActivity a = getActivity();
        String fileName = BackupManager.timestampName();
        BackupManager bp = new BackupManager(a);
        String path = bp.getSharePath();
        File sp = new File(path);
        sp.mkdirs();
        String fullPath = path + fileName;
        backupPath = fullPath;
        Uri uri = Uri.parse(fullPath);
        File f = new File(fullPath);
        try {
            f.createNewFile();
            runBackup(uri, new FileOutputStream(fullPath));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes persistable read and write access to the created document and backs up into it. If the
     * stream cannot be opened, runBackup receives null.
     */
    private void exportBackup(final ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            Uri exportDirectoryUri = result.getData().getData();
            ContentResolver resolver = getActivity().getContentResolver();
            resolver.takePersistableUriPermission(exportDirectoryUri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            OutputStream stream;
            try {
                stream = resolver.openOutputStream(exportDirectoryUri);
            } catch (IOException e) {
                e.printStackTrace();
                stream = null;
            }
            runBackup(exportDirectoryUri, stream);
        }
    }

    /**
     * Shows or hides the two animated menu panels, and the rec and quiz views without animation.
     */
    private void setMenuVisible(boolean v) {
        LinearLayout vgb = (LinearLayout) getView().findViewById(R.id.menuBase1);
        LinearLayout vg = (LinearLayout) getView().findViewById(R.id.menuBase2);
        LinearLayout vga = (LinearLayout) getView().findViewById(R.id.menuBase3);
        LinearLayout rec = (LinearLayout) getView().findViewById(R.id.rec);
        int h = 0;
        Animation inAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.in_animation);
        Animation outAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.out_animation);
        View quiz = getView().findViewById(R.id.quiz_menu);
        if (v) {
            h = View.VISIBLE;
            vg.startAnimation(inAnim);
            vgb.startAnimation(inAnim);
            vg.setVisibility(h);
            vgb.setVisibility(h);
        } else {
            h = View.GONE;
            vgb.startAnimation(outAnim);
            vg.startAnimation(outAnim);
            vgb.setVisibility(h);
            vg.setVisibility(h);
        }
        rec.setVisibility(h);
        quiz.setVisibility(h);
    }

    /**
     * Shares the file at backupPath through FileProvider; the authority must match the provider
     * declared for the app. The argument is not read.
     */
    private void shareBackupFile(String result) {
        FragmentActivity a = getActivity();
        File file = new File(backupPath);
        Uri contentUri = FileProvider.getUriForFile(a, "org.talravo.mat2.fileprovider", file);
        String fileName = file.getName();
        ShareHelper.shareWithChooser(a, fileName, contentUri);
    }

    /**
     * Inflates the given menu onto the button and routes each item to its action.
     */
    private void showPopupMenu(int menu, int button) {
        Button btn = (Button) getView().findViewById(button);
        PopupMenu popup = new PopupMenu(getActivity(), btn);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(menu, popup.getMenu());
        // Items 6 and 7 of the main popup reflect auto_start and eco_mode, both default true; the
        // indices depend on the item order in that menu resource.
        if (menu == R.menu.popup) {
            MenuItem item = popup.getMenu().getItem(7);
            item.setCheckable(true);
            item.setChecked(PrefsStore.getBoolean("eco_mode", true));
            item = popup.getMenu().getItem(6);
            item.setCheckable(true);
            item.setChecked(PrefsStore.getBoolean("auto_start", true));
        }
        popup.show();
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.menu_store:
                        EventLogger.logEvent("Func", "Exec", "menu store", 1L);
                        openStorePage();
                        break;
                    case R.id.menu_open_twitter:
                        ShareHelper.openWebsite(getActivity());
                        break;
                    case R.id.menu_pp:
                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://www.app.example/pp.html"));
                        startActivity(intent);
                        break;
                    case R.id.menu_import:
                        showImportDialog();
                        break;
                    case R.id.menu_import_dir:
                        pickImportFolder();
                        break;
                    case R.id.menu_backup:
                        EventLogger.logEvent("Func", "Exec", "menu backup", 1L);
                        showBackupDialog();
                        break;
                    case R.id.menu_restore:
                        EventLogger.logEvent("Func", "Exec", "menu restore", 1L);
                        pickRestoreFile();
                        break;
                    case R.id.menu_vup:
                        confirmRestorePhoto();
                        break;
                    case R.id.menu_share:
                        EventLogger.logEvent("Func", "Exec", "menu share app", 1L);
                        shareApp();
                        break;
                    case R.id.menu_share_ss:
                        EventLogger.logEvent("Func", "Exec", "menu twitter", 1L);
                        shareMap("twitter", true);
                        break;
                    case R.id.menu_share_ss_other:
                        EventLogger.logEvent("Func", "Exec", "menu other", 1L);
                        shareMap("other", false);
                        break;
                    case R.id.menu_toggle_myloc:
                        toggleLocation();
                        break;
                    case R.id.menu_toggle_eco:
                    {
                        boolean set = !PrefsStore.getBoolean("eco_mode", true);
                        PrefsStore.putBoolean("eco_mode", set);
                        // Restarts the recording service after eco_mode changes.
                        onEcoModeChanged();
                        break;
                    }
                    case R.id.menu_toggle_autostart:
                    {
                        boolean set = !PrefsStore.getBoolean("auto_start", true);
                        PrefsStore.putBoolean("auto_start", set);
                        // auto_start only changes the preference here.
                        break;
                    }
                    default:
                        break;
                }
                // Every click is reported as handled, whether the item is known or not.
                return true;
            }
        });
    }

    /**
     * Asks before importing one log; OK starts importSingleFile, and the dialog cannot be
     * dismissed any other way.
     */
    private void confirmImport(final Uri file) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("GPS log import");
        String warn = getString(R.string.msg_import_confirm);
        builder.setMessage(warn);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int id) {
                importSingleFile(file);
            }
        });
        builder.setCancelable(false);
        builder.create().show();
        pendingDialog = null;
    }

    /**
     * Stops the recording service and detaches the map, so all later tile requests of this
     * fragment answer NO_TILE.
     */
    private void stopRecording() {
        FragmentActivity ac = getActivity();
        Intent svc = new Intent(ac.getBaseContext(), MyService.class);
        ac.stopService(svc);
        detachMap();
    }

    private void toggleLocation() {
        setLocationEnabled(!gpsOn);
    }

    /**
     * Takes a map snapshot, stamps the watermark on it and hands it to the share helper; if no
     * matching app is found, a toast says so. Without a map only an error event is logged.
     */
    private void shareMap(final String target, final boolean tag) {
        GoogleMap mp = getMap();
        if (null == mp) {
            EventLogger.logEvent("Func", "Exec", "share error 0", 1L);
            return;
        }
        mp.snapshot(new GoogleMap.SnapshotReadyCallback() {
            @Override
            public void onSnapshotReady(Bitmap bitmap) {
                FragmentActivity activity = getActivity();
                ShareHelper.drawWatermark(activity, density, bitmap);
                boolean found = ShareHelper.saveAndShareScreenshot(activity, target, tag, bitmap);
                if (!found) {
                    showToast(getString(R.string.err_app_client_not_found));
                }
            }
        });
    }

    /**
     * Stores the wanted state first, so it is kept when the map is not ready. Turning it off also
     * unchecks the GPS button and runs toggleGpsButton, which then turns follow mode off.
     */
    private void setLocationEnabled(boolean on) {
        gpsOn = on;
        GoogleMap map = getMap();
        if (map == null) return;
        if (gpsOn) {
            setLocationUpdates(true);
        } else {
            ToggleButton b = (ToggleButton) getView().findViewById(R.id.btn_gps);
            if (null != b) {
                setLocationUpdates(false);
                b.setChecked(false);
                toggleGpsButton();
            }
        }
    }

    /**
     * Builds markers for the visible bounds and draws them on the map.
     */
    private void updateVisibleTrack() {
        GoogleMap map = getMap();
        BoundingBox bounds = getBounds();
        markerManager.generateMarkers(bounds);
        markerManager.redrawMarkers(map);
    }

    /**
     * Posts the end of an import or backup to the main thread: it clears the busy flags and closes
     * the progress dialog, then either recalculates stats, which lifts the orientation lock when
     * done, or lifts the lock itself unless preventOrientation is set.
     */
    private void finishTask(final boolean restart, final boolean preventOrientation) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                workThread = null;
                importing = false;
                progressDialog.dismiss();
                progressDialog = null;
                if (restart) {
                    recalcStats();
                } else {
                    if (!preventOrientation) {
                        lockOrientation(false);
                    }
                }
            }
        });
    }

    /**
     * Does nothing when no timer exists.
     */
    private void cancelScreenLogTimer() {
        if (null != screenLogTimer) {
            screenLogTimer.cancel();
            screenLogTimer = null;
        }
    }

    MarkerManager markerManager = new MarkerManager();

    /**
     * One-shot task: it reports the screen name, then, while in foreground, schedules the next
     * run, which replaces this task's timer.
     */
    private class ScreenLogTask extends TimerTask {
        @Override
        public void run() {
            EventLogger.setScreen("MapView");
            if (inForeground)
                scheduleScreenLog();
        }
    }

    /**
     * Cancels any earlier timer first, so at most one screen-log chain runs.
     */
    private void scheduleScreenLog() {
        cancelScreenLogTimer();
        screenLogTimer = new Timer();
        // A single-delay schedule runs the task once; the chain continues only through
        // ScreenLogTask.
        screenLogTimer.schedule(new MapFragment.ScreenLogTask(), screenLogDelay);
        EventLogger.setScreen("MapView");
    }

    /**
     * OK starts the backup export; Cancel does nothing.
     */
    private void showBackupDialog() {
        getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.menu_backup));
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int id) {
                startBackupExport();
            }
        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int id) {
            }
        });
        builder.create().show();
    }

    /**
     * Takes persistable read access to the picked tree and restores from it.
     */
    private void pickRestoreFolderDispatch(final ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            Uri dirUri = result.getData().getData();
            getActivity().getContentResolver().takePersistableUriPermission(
                    dirUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            restoreFromFolder(dirUri);
        }
    }

    /**
     * Copies the MyAllTracks folder, found directly or one level down, into BackupManager's backup
     * path; any other folder is ignored.
     */
    private void restoreFromFolder(final Uri uri) {
        DocumentFile bf = findTrackFolder(uri);
        boolean isFolder = isTrackFolder(bf);
        if (!isFolder) return;
        FileUtil.copyRecursively(FileUtil.resolveFilePath(bf, getContext()), new BackupManager(getActivity()).getBackupPath());
    }

    /**
     * Quiz state: the hint step count and the hidden target position.
     */
    private int quizStep = 0;
    private double quizLat = 0, quizLng = 0;

    /**
     * Each press gives a stronger hint: step 1 zooms to 14 on the target, step 2 taps it, step 3
     * zooms out to 10 with the hybrid map type, and step 4 zooms to 8. Steps after 4 do nothing.
     */
    private void cycleQuizHint() {
        quizStep++;
        GoogleMap map = getMap();
        CameraUpdate upd1;
        switch (quizStep) {
            case 1:
                upd1 = CameraUpdateFactory.newLatLngZoom(new LatLng(quizLat, quizLng), 14.0F);
                getMap().moveCamera(upd1);
                break;
            case 2:
                mapHelper.onMapTap(map, new LatLng(quizLat, quizLng));
                break;
            case 3:
                upd1 = CameraUpdateFactory.newLatLngZoom(new LatLng(quizLat, quizLng), 10.0F);
                getMap().moveCamera(upd1);
                map.setMapType(4);
                break;
            case 4:
                upd1 = CameraUpdateFactory.newLatLngZoom(new LatLng(quizLat, quizLng), 8.0F);
                getMap().moveCamera(upd1);
                break;
        }
    }

    /**
     * Picks a random database and a random location in it, shows the spot at zoom 16 on satellite
     * imagery (type 2) in fill mode, and returns true. Without any database it shows a notice and
     * returns false. A null location leaves the camera where it is.
     */
    private boolean startQuiz() {
        quizStep = 0;
        BackupManager bm = new BackupManager(getActivity());
        String path = bm.pickRandomDatabase();
        if (null != path) {
            double[] pos = getTrackStore().getRandomLocation(path);
            if (null != pos) {
                quizLat = pos[0];
                quizLng = pos[1];
                CameraUpdate upd1 = CameraUpdateFactory.newLatLngZoom(new LatLng(quizLat, quizLng), 16.0F);
                getMap().moveCamera(upd1);
            }
            colorMode = 0;
            trackCache.clear();
            GoogleMap map = getMap();
            if (map != null) {
                map.clear();
            }
            refreshTrack(100);
            map.setMapType(2);
        } else {
            AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
            b.setMessage(getString(R.string.quiz_none));
            b.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int id) {
                }
            });
            b.setCancelable(false);
            b.create().show();
            return false;
        }
        return true;
    }

    private void showQuizSuccess() {
        AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
        b.setTitle(getString(R.string.quiz_success));
        b.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int id) {
            }
        });
        b.setCancelable(false);
        b.create().show();
    }

    /**
     * Leaving quiz mode restores the normal controls. Entering it starts a quiz first, and if none
     * starts nothing changes. Entering also turns off follow mode and unchecks the GPS button
     * without running its click handler.
     */
    private void toggleQuizMenu() {
        View nav1 = getView().findViewById(R.id.quiz_base);
        if (nav1.getVisibility() == View.VISIBLE) {
            getView().findViewById(R.id.quiz_base).setVisibility(View.INVISIBLE);
            getView().findViewById(R.id.menu_menu).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.rec).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.area).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.menuBase1).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.menuBase2).setVisibility(View.VISIBLE);
        } else {
            if (!startQuiz()) return;
            gpsAuto = false;
            ToggleButton btn = (ToggleButton) getView().findViewById(R.id.btn_gps);
            btn.setChecked(false);
            getView().findViewById(R.id.quiz_base).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.menu_menu).setVisibility(View.INVISIBLE);
            getView().findViewById(R.id.rec).setVisibility(View.INVISIBLE);
            getView().findViewById(R.id.area).setVisibility(View.INVISIBLE);
            getView().findViewById(R.id.menuBase1).setVisibility(View.INVISIBLE);
            getView().findViewById(R.id.menuBase2).setVisibility(View.INVISIBLE);
        }
    }

    private void pickRestoreFolder() {
        Intent dir = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        File dl = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS);
        String path = dl.getPath();
        // Replaces the Downloads folder name with FILE_NAME, so …/Download becomes …/MyAllTracks,
        // and offers that as the picker's starting point.
        String at = path.substring(0, path.length() - dl.getName().length()) + FILE_NAME;
        dir.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.fromFile(new File(at)));
        restoreFolderLauncher.launch(dir);
    }

    /**
     * Shows the import warning; OK opens the folder picker.
     */
    private void pickImportFolder() {
        AlertDialog.Builder warn = new AlertDialog.Builder(getActivity());
        warn.setTitle("GPS log import");
        String msg = getString(R.string.msg_import_warn);
        warn.setMessage(msg);
        warn.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int id) {
                pickImportFolderIntent();
            }
        });
        warn.setCancelable(false);
        warn.create().show();
    }

    /**
     * While an import runs, the dialog only says to wait; otherwise OK opens the file picker.
     */
    private void showImportDialog() {
        AlertDialog.Builder builder;
        DialogInterface.OnClickListener listener;
        if (importing) {
            builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("GPS log import");
            builder.setMessage(getString(R.string.msg_import_wait));
            listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int id) {
                }
            };
        } else {
            builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("GPS log import");
            builder.setMessage(getString(R.string.msg_import_warn));
            listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int id) {
                    pickImportFile();
                }
            };
        }
        builder.setPositiveButton("OK", listener);
        builder.setCancelable(false);
        builder.create().show();
    }

    /**
     * Wires the map and all controls once per view. It returns early if that is already done, if
     * the fragment is not started or if it is hidden. When the map is not ready yet, it retries
     * through a one-shot Timer every 10 ms, up to 1000 times, posting back to the main thread.
     */
    private void initViews() {
        if (mapInitialized)
            return;
        if (!started)
            return;
        getHostFragmentManager();
        boolean b1 = isHidden();
        if (b1)
            return;
        onSetup();
        trackStore = new CellIndex(getActivity());
        GoogleMap map = getMap();
        if (map == null) {
            // The map is not ready yet; try again shortly.
            Timer t = new Timer();
            t.schedule(new TimerTask() {
                @Override
                public void run() {
                    // One run per Timer, so its thread ends here.
                    t.cancel();
                    initRetries++;
                    // After 1000 tries, about 10 seconds plus scheduling time, retries stop and
                    // the controls stay unwired.
                    if (initRetries < 1000) {
                        if (null != handler)
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    initViews();
                                }
                            });
                    }
                }
            }, 10);
            return;
        }
        // Reset so a later initialisation gets its own 1000 tries.
        initRetries = 0;
        map.setBuildingsEnabled(false);
        map.getUiSettings().setCompassEnabled(false);
        // Camera changes feed onCameraChange, which stores the position and counts down
        // pendingMoves.
        map.setOnCameraChangeListener(this);
        // Marked here, so any later initViews call returns at once.
        mapInitialized = true;
        map.getUiSettings().setMyLocationButtonEnabled(true);
        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker arg0) {
                // Returning true consumes the click, so the map does not run its default marker
                // handling.
                markerManager.findMarkerIndex(camera, arg0);
                return true;
            }
        });
        map.setOnMapClickListener(this);
        map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                showTrackDetail(marker);
            }
        });
        // The badge opens the summary screen: it removes the map fragment and replaces this
        // screen, keeping it on the back stack.
        getView().findViewById(R.id.ac).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                PrefsStore.putBoolean("summary_info_check", true);
                if (null != mapFragment)
                    getHostFragmentManager().beginTransaction().remove(mapFragment).commit();
                summaryShown = true;
                getHostFragmentManager().beginTransaction();
                SummaryFragment fragment = new SummaryFragment();
                replaceWith(fragment);
            }
        });
        ((LinearLayout) getView().findViewById(R.id.area)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The area panel does the same, saving the camera first.
                saveCamera();
                PrefsStore.putBoolean("summary_info_check", true);
                if (null != mapFragment)
                    getHostFragmentManager().beginTransaction().remove(mapFragment).commit();
                summaryShown = true;
                getHostFragmentManager().beginTransaction();
                SummaryFragment fragment = new SummaryFragment();
                replaceWith(fragment);
            }
        });
        ((LinearLayout) getView().findViewById(R.id.rec)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Turning recording on happens at once; turning it off asks for confirmation
                // first. key_rec stores the state and updateRecState shows it.
                final Context ctx = getContext();
                boolean rec = PrefsStore.getBoolean("key_rec", true);
                if (!rec) {
                    PrefsStore.putBoolean("key_rec", true);
                    startRecordService();
                    updateRecState();
                } else {
                    String title = getString(R.string.msg_warn);
                    String msg = getString(R.string.msg_rec_stop);
                    new AlertDialog.Builder(ctx)
                            .setTitle(title)
                            .setMessage(msg)
                            .setPositiveButton("OK",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog2,
                                                            int which) {
                                            PrefsStore.putBoolean("key_rec", false);
                                            stopRecordService();
                                            updateRecState();
                                        }
                                    }
                            ).setNegativeButton(getString(R.string.msg_cancel), null)
                            .show();
                }
            }
        });

        Button btnNew = (Button) getView().findViewById(R.id.btn_adv_new);
        btnNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateVisibleTrack();
            }
        });

        View btnQuiz = getView().findViewById(R.id.btn_quiz_menu);
        btnQuiz.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleQuizMenu();
            }
        });

        Button btnQuizOk = (Button) getView().findViewById(R.id.btn_quiz_ok);
        btnQuizOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showQuizSuccess();
            }
        });

        Button btnQuizHint = (Button) getView().findViewById(R.id.btn_quiz_hint);
        btnQuizHint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cycleQuizHint();
            }
        });

        Button btnQuizRetry = (Button) getView().findViewById(R.id.btn_quiz_next);
        btnQuizRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startQuiz();
            }
        });

        Button btnMenu = (Button) getView().findViewById(R.id.menuButton);
        btnMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menuOpen = !menuOpen;
                setMenuVisible(menuOpen);
            }
        });
        // Applies the initial menu state, which is open by default.
        setMenuVisible(menuOpen);
        CheckBox cr = (CheckBox) getView().findViewById(R.id.checkRange);
        // The stored state is applied before the listener is attached, so this setChecked triggers
        // no redraw.
        rangeEnabled = PrefsStore.getBoolean("check_range", false);
        cr.setChecked(rangeEnabled);
        updateRangeControls();
        cr.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
                rangeEnabled = arg1;
                PrefsStore.putBoolean("check_range", arg1);
                updateRangeControls();
                refreshTrack(0);
            }
        });
        Button rangeFunc2Button = (Button) getView().findViewById(R.id.rangeFunc2);
        // rangeFunc2 defaults to true.
        rangeFunc2 = PrefsStore.getBoolean("range_func2", true);
        updateRangeButton();
        rangeFunc2Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                rangeFunc2 = !rangeFunc2;
                PrefsStore.putBoolean("range_func2", rangeFunc2);
                updateRangeButton();
                refreshTrack(0);
            }
        });
        ToggleButton btnGps = (ToggleButton) getView().findViewById(R.id.btn_gps);
        // btn_gps restores the last toggle state; toggleGpsButton near the end applies it to the
        // map.
        boolean b = PrefsStore.getBoolean("btn_gps", true);
        btnGps.setChecked(b);
        btnGps.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleGpsButton();
            }
        });
        Button btnRank = (Button) getView().findViewById(R.id.btn_heatmode);
        btnRank.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cycles colorMode between 0 and 1, shows a tip, clears the map and caches, and
                // redraws after 5000 ms.
                colorMode++;
                if (colorMode > 1) {
                    colorMode = 0;
                }

                String tip = "";
                switch (colorMode) {
                    case 0:
                        tip = getString(R.string.ts_cm_sum);
                        break;
                    case 1:
                        tip = getString(R.string.ts_cm_adv);
                        break;
                }
                showToast(tip);
                trackCache.clear();
                final GoogleMap map =
                        getMap();
                if (map != null) {
                    map.clear();
                    trackList.clear();
                }
                refreshTrack(5000);
            }
        });
        Button btnRefresh = (Button) getView().findViewById(R.id.btn_conf);
        btnRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopupMenu(R.menu.popup, R.id.btn_conf);
            }
        });
        Button btnRefresh2 = (Button) getView().findViewById(R.id.btn_share_ss);
        btnRefresh2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopupMenu(R.menu.popup_share_ss, R.id.btn_share_ss);
                EventLogger.logEvent("GUI", "Button_Click", "onShareButton", 1L);
            }
        });
        // Both ends of the range default to today, with no redraw yet.
        Calendar ca = Calendar.getInstance();
        ca.setTime(new Date());
        setStartDate(
                ca.get(Calendar.YEAR),
                ca.get(Calendar.MONTH) + 1,
                ca.get(Calendar.DAY_OF_MONTH),
                false);
        ca.setTime(new Date());
        setEndDate(
                ca.get(Calendar.YEAR),
                ca.get(Calendar.MONTH) + 1,
                ca.get(Calendar.DAY_OF_MONTH),
                false);
        final TextView tv1 = (TextView) getView().findViewById(R.id.range_value1);
        final TextView tv2 = (TextView) getView().findViewById(R.id.range_value2);
        tv1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // DatePicker months run 0 to 11, so the stored month is lowered by one here and
                // raised again in onDateSet.
                DatePickerDialog d = new DatePickerDialog(getActivity(),
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year,
                                                  int month, int dayOfMonth) {
                                // Years outside 1970 to 2100 are ignored.
                                if (year >= 1970 && year <= 2100)
                                    setStartDate(year, month + 1, dayOfMonth, true);
                            }
                        }, startYear, startMonth - 1, startDay);
                d.show();
            }
        });
        tv2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePickerDialog d = new DatePickerDialog(getActivity(),
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year,
                                                  int month, int dayOfMonth) {
                                if (year >= 1970 && year <= 2100)
                                    setEndDate(year, month + 1, dayOfMonth, true);
                            }
                        }, endYear, endMonth - 1, endDay);
                d.show();
            }
        });
        ((Button) getView().findViewById(R.id.btn_maptype)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                GoogleMap map = getMap();
                // The switch below issues the final setMapType() call. mapType cycles 0→1→2→3→0 and calls
                // setMapType(1), setMapType(2), setMapType(4), setMapType(0) in turn.
                if (map.getMapType() == 4) {
                    map.setMapType(1);
                } else {
                    map.setMapType(4);
                }
                mapType++;
                if (mapType == 4)
                    mapType = 0;
                switch (mapType) {
                    case 0:
                        map.setMapType(1);
                        break;
                    case 1:
                        map.setMapType(2);
                        break;
                    case 2:
                        map.setMapType(4);
                        break;
                    case 3:
                        map.setMapType(0);
                        break;
                }
            }
        });
        // Static listener on LogImporter, replaced by each initViews call, that reports import
        // progress to this fragment.
        LogImporter.listener = new LogImporter.ImportListener() {
            @Override
            public void onProgress(final String l, final int c) {
                importing = true;
                // Progress is shown only in foreground and only for the first point and every
                // 100th: c = 1, 100 or 200 updates the dialog, c = 250 does not.
                if (inForeground &&
                        ((c == (c / 100) * 100) || c == 1)) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.setTitle(l);
                            progressDialog.setMessage(c + " points");
                        }
                    });
                }
            }

            @Override
            public void onDone() {

            }
        };
        // Applies the restored GPS button state to the map.
        toggleGpsButton();
        // cell1 of -1 means the stats were never computed, so recalcStats runs; otherwise the
        // track is drawn after 5000 ms.
        if (-1 == PrefsStore.getLong("cell1", -1L)) {
            recalcStats();
        } else {
            refreshTrack(5000);
        }
        // On the very first run the app restarts itself once; otherwise a pending photo update
        // asks for a restore.
        if (PrefsStore.getBoolean("map_is_firstrun", true)) {
            PrefsStore.putBoolean("map_is_firstrun", false);
            restartApp();
        } else if (AppUtils.isPhotoUpdateNeeded()) {
            AppUtils.clearPhotoUpdateFlag();
            confirmRestorePhoto();
        }
        updateRecState();
    }

    /**
     * Opens the store listing through a market URI; if no app handles it, nothing happens.
     */
    private void openStorePage() {
        try {
            Uri uri = Uri.parse("market://details?id=" + getActivity().getPackageName());
            Intent gotoMarket = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(gotoMarket);
        } catch (Exception e) {
        }
    }

    /**
     * OK opens the folder picker for the restore; Cancel clears app_update.
     */
    private void confirmRestorePhoto() {
        getActivity();
        AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
        b.setTitle(getString(R.string.restore_photo_title));
        b.setMessage(getString(R.string.restore_photo_desc));
        b.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                pickRestoreFolder();
            }
        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int id) {
                PrefsStore.putBoolean("app_update", false);
            }
        });
        b.create().show();
    }

    /**
     * Stops recording, finishes this activity and starts MainActivity again by its explicit class
     * name.
     */
    private void restartApp() {
        stopRecording();
        Activity ac = getActivity();
        ac.finish();
        ac.moveTaskToBack(true);
        Intent a = new Intent(Intent.ACTION_VIEW);
        a.setClassName("org.talravo.mat2", MainActivity.class.getName());
        ac.startActivity(a);
    }

    /**
     * Turns off location updates, removes the map listeners and the map fragment, and sets
     * mapDetached. Without a map nothing changes.
     */
    private void detachMap() {
        GoogleMap map = getMap();
        if (null == map) {
            return;
        }
        setLocationUpdates(false);
        map.setOnCameraChangeListener(null);
        map.setOnMapClickListener(null);
        map.setOnMyLocationChangeListener(null);
        SupportMapFragment frag = getMapFragment();
        if (frag != null) {
            FragmentManager fm = getHostFragmentManager();
            FragmentTransaction tr = fm.beginTransaction();
            tr.remove(frag);
            tr.commit();
        }
        mapDetached = true;
    }

    private void onSetup() {
    }

    private void onEcoModeChanged() {
        stopRecordService();
        startRecordService();
    }

    private void startRecordService() {
        AppUtils.startRecordingService(getActivity());
    }

    private void stopRecordService() {
        // Requires the host activity to be MainActivity.
        AppUtils.stopRecordingService(((MainActivity) getActivity()).getBaseContext());
    }

    /**
     * Loads colorMode, clamped to 1, and mapType from the activity preferences. The saved camera
     * is applied only when the map currently points at exactly 0,0; the defaults are latitude
     * 51.476852, longitude 0 and zoom 16.
     */
    private void restoreCamera() {
        Activity act = getActivity();
        SharedPreferences p = act.getPreferences(Context.MODE_PRIVATE);
        colorMode = p.getInt("mode_color", 0);
        if (colorMode > 1)
            colorMode = 1;
        mapType = p.getInt("mode_map", 0);
        GoogleMap map = getMap();
        if (null == map)
            return;
        CameraPosition cp = map.getCameraPosition();
        if (null == cp)
            return;
        LatLng pos = cp.target;
        if (null == pos)
            return;
        double lat = pos.latitude, lng = pos.longitude;
        boolean b = lat == 0 && lng == 0;
        if (b) {
            double latA = p.getFloat("cam_lat", 51.476852f);
            double lngA = p.getFloat("cam_lng", 0);
            float zoom = p.getFloat("cam_zoom", 16f);
            camera.latitude = latA;
            camera.longitude = lngA;
            camera.zoom = zoom;
            updateCamera(false);
        }
    }

    /**
     * Saves the camera target and zoom when a map exists, and colorMode and mapType in every case;
     * commit writes synchronously.
     */
    private void saveCamera() {
        SharedPreferences.Editor editor = getActivity().getPreferences(Context.MODE_PRIVATE).edit();
        GoogleMap map = getMap();
        if (map != null) {
            CameraPosition cp = map.getCameraPosition();
            if (cp != null) {
                LatLng pos = cp.target;
                if (pos != null) {
                    editor.putFloat("cam_lat", (float) pos.latitude);
                    editor.putFloat("cam_lng", (float) pos.longitude);
                    editor.putFloat("cam_zoom", cp.zoom);
                }
            }
        }
        editor.putInt("mode_color", colorMode);
        editor.putInt("mode_map", mapType);
        editor.commit();
    }

    /**
     * true locks the current portrait or landscape orientation, and any other current orientation
     * leaves things unchanged; false requests -1, SCREEN_ORIENTATION_UNSPECIFIED, which lifts the
     * lock.
     */
    private void lockOrientation(final boolean preventOrientation) {
        Activity act = getActivity();
        int orientation = -1;
        if (preventOrientation) {
            int or = getResources().getConfiguration().orientation;
            switch (or) {
                case Configuration.ORIENTATION_LANDSCAPE:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case Configuration.ORIENTATION_PORTRAIT:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                default:
                    return;
            }
        }
        act.setRequestedOrientation(orientation);
    }

    /**
     * Local time for a 1-based month: M = 1 becomes Calendar month 0. Calendar.set leaves the
     * millisecond field from getInstance, so the result carries the current 0 to 999 ms.
     */
    private long toTimeMillis(final int Y, final int M, final int D, final int h, final int m, final int s) {
        Calendar c = Calendar.getInstance();
        c.set(Y, M - 1, D, h, m, s);
        Date e1 = c.getTime();
        return e1.getTime();
    }

    /**
     * Leaves for another screen: it saves the camera, hides the rank badge, sets summaryShown and
     * clears googleMap, so later getMap() calls in this instance return null and their map work is
     * skipped. The swap goes on the back stack.
     */
    private void replaceWith(Fragment fragment) {
        saveCamera();
        setRankBadge(0, false);
        PrefsStore.putBoolean("summary_info_check", true);
        getMap();
        googleMap = null;
        summaryShown = true;
        FragmentManager m = getHostFragmentManager();
        FragmentTransaction tr = m.beginTransaction();
        tr.replace(R.id.container, fragment);
        tr.addToBackStack(null);
        tr.commit();
    }

    /**
     * Opens the restore screen for the picked backup after stopping recording and saving the camera.
     */
    private void showRestoreFragment(Uri uri) {
        stopRecording();
        saveCamera();
        setRankBadge(0, false);
        PrefsStore.putBoolean("summary_info_check", true);
        if (null != mapFragment)
            getHostFragmentManager().beginTransaction().remove(mapFragment).commit();
        summaryShown = true;
        FragmentTransaction tr = getHostFragmentManager().beginTransaction();
        RestoreFragment fragment = new RestoreFragment();
        // The restore screen receives the picked backup's Uri before it is shown.
        fragment.setSelectedUri(uri);
        tr.replace(R.id.container, fragment);
        tr.addToBackStack(null);
        tr.commit();
    }

    /**
     * Opens mapHelper's action dialog for the clicked info window.
     */
    private void showTrackDetail(Marker marker) {
        GoogleMap map = getMap();
        if (map == null) return;
        mapHelper.showActionDialog(getActivity(), map, marker);
    }

    /**
     * Moves the camera to camera.latitude/longitude, animated or not. When zoom is -1, no zoom is
     * passed.
     */
    private void updateCamera(boolean animate) {
        GoogleMap map = getMap();
        if (map == null) return;
        CameraUpdate position = null;
        if (camera.zoom != -1) {
            position = CameraUpdateFactory.newLatLngZoom(
                    new LatLng(camera.latitude, camera.longitude),
                    camera.zoom);
        } else {
            position = CameraUpdateFactory.newLatLng(
                    new LatLng(camera.latitude, camera.longitude));
        }
        if (animate) {
            map.animateCamera(position);
        } else {
            map.moveCamera(position);
        }
    }

    /**
     * Moves the camera to a new fix. In follow mode (gpsAuto) or when forced, it moves only when
     * the position differs from the last followed one or force is set. Otherwise it only updates
     * the grid-snapped position, and only while the point is visible.
     */
    private void onLocationUpdated(double lat, double lng, float zoom,
                                   boolean force) {
        camera.latitude = lat;
        camera.longitude = lng;
        final GoogleMap map = getMap();
        if (map == null) return;
        // -1 in zoom tells updateCamera to move without setting a zoom.
        camera.zoom = -1.0F;
        // A zoom of -1 from callers keeps the current zoom.
        if (-1 != zoom) {
            camera.zoom = zoom;
        }
        if (!gpsAuto && !force) {
            // getBounds cannot be null here, because the map was checked above.
            boolean d = getBounds().contains(lat, lng);
            if (d) {
                Location location = map.getMyLocation();
                if (null != location) {
                    double lat2 = location.getLatitude();
                    double lng2 = location.getLongitude();
                    // Truncating to long snaps to the cell grid at zoom 16. If tileSize returned
                    // 0.001, gridRange is 1000, and 35.12345 becomes 35.123. Negative coordinates
                    // round toward zero.
                    double gridRange = 1.0 / HeatmapStore.tileSize(16.0F, false);
                    double finalLat = ((long) (lat2 * gridRange)) / gridRange;
                    double finalLng = ((long) (lng2 * gridRange)) / gridRange;
                    if (roundedLat != finalLat || roundedLng != finalLng) {
                        roundedLat = finalLat;
                        roundedLng = finalLng;
                    }
                }
            }
        } else if (lastLat != lat || lastLng != lng || force) {
            // pendingMoves is raised before the move so onCameraChange() can tell this camera change from a
            // user gesture.
            lastLat = lat;
            lastLng = lng;
            pendingMoves++;
            if (force) {
                // forceUpdate records that this move was forced.
                forceUpdate = true;
            }
            updateCamera(false);
        }
    }

    /**
     * True when the cell nearest to p was visited, no marker is open, and, with the filter on, its
     * first or last visit is in range or rangeFunc2 is set.
     */
    private boolean isInTrackRange(LatLng p) {
        LatLng[] latlng = new LatLng[1];
        GoogleMap map = getMap();
        TrackPoint pt = mapHelper.findNearbyCell(map, p, latlng);
        if (pt == null || pt.visitCount <= 0L)
            return false;
        if (mapHelper.hasMarker()) {
            return false;
        }
        long sp1 = rangeStart;
        long sp2 = rangeEnd;
        // Same end-of-today rule as drawTile: an end on today becomes the current second.
        if (rangeEnabled) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date());
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH) + 1;
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            if (endYear == year && endMonth == month && endDay == day) {
                int hour = calendar.get(Calendar.HOUR_OF_DAY);
                int minute = calendar.get(Calendar.MINUTE);
                int second = calendar.get(Calendar.SECOND);
                sp2 = toTimeMillis(year, month, day, hour, minute, second);
            }
        }
        if ((int) pt.visitCount == 0)
            return false;
        if (rangeEnabled) {
            if (pt.timestamp < sp1 || pt.timestamp > sp2) {
                if (pt.firstVisitTime < sp1 || pt.firstVisitTime > sp2)
                    if (!rangeFunc2)
                        return false;
            }
        }
        return true;
    }

    /**
     * Locks the orientation, stops recording and shows the spinner, then computes area and cell
     * totals on a worker thread. The results go to PrefsStore as area1, area2, cell1 and cell2.
     * Back on the main thread the dialog closes, recording restarts, the labels update, the lock
     * is lifted and the track redraws after 100 ms.
     */
    private void recalcStats() {
        lockOrientation(true);
        getActivity().stopService(new Intent(getActivity().getBaseContext(), MyService.class));
        calcDialog = createCalcDialog();
        areaThread = new Thread(new Runnable() {
            @Override
            public void run() {
                HistoryStatsLoader ra = new HistoryStatsLoader(getActivity(), trackStore);
                double[] area1 = new double[1];
                double[] area2 = new double[1];
                long[] cell1 = new long[1];
                long[] cell2 = new long[1];
                // One-element arrays serve as output parameters.
                ra.collectStats(area1, area2, cell1, cell2);
                PrefsStore.putDouble("area1", area1[0]);
                PrefsStore.putDouble("area2", area2[0]);
                PrefsStore.putLong("cell1", cell1[0]);
                PrefsStore.putLong("cell2", cell2[0]);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        dismissCalcDialog();
                        updateAreaLabels();
                        lockOrientation(false);
                        areaThread = null;
                        refreshTrack(100);
                        reloadAfterImport = false;
                    }
                });
            }
        });
        areaThread.start();
    }

    /**
     * Also restarts the recording service that recalcStats stopped.
     */
    private void dismissCalcDialog() {
        if (calcDialog != null) {
            calcDialog.dismiss();
            calcDialog = null;
        }
        startRecordService();
    }

    /**
     * Marks an import as running, stops recording, locks the orientation and shows a
     * non-cancelable spinner, kept in progressDialog for finishTask and the progress updates.
     */
    private void showProgress(String title) {
        importing = true;

        FragmentActivity a = getActivity();
        a.stopService(new Intent(a.getBaseContext(), MyService.class));

        lockOrientation(true);
        ProgressDialog progressDialog1 = new ProgressDialog(getActivity());
        progressDialog1.setTitle(title);
        progressDialog1.setMessage("");
        progressDialog1.setIndeterminate(false);
        progressDialog1.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog1.setMax(100);
        progressDialog1.incrementProgressBy(30);
        progressDialog1.incrementSecondaryProgressBy(70);
        progressDialog1.setCancelable(false);
        progressDialog1.show();
        progressDialog = progressDialog1;
    }

    /**
     * Opens the tree picker starting at Downloads.
     */
    private void pickImportFolderIntent() {
        Intent dir = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        File f = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS);
        dir.putExtra(DocumentsContract.EXTRA_INITIAL_URI,
                Uri.fromFile(f));
        importFolderLauncher.launch(dir);
    }

    /**
     * Imports one picked log on a worker thread. If the stream cannot be opened, importStream
     * receives null.
     */
    private void importSingleFile(final Uri f) {
        final DocumentFile bf = DocumentFile.fromSingleUri(getContext(), f);

        showProgress("Log Importer");
        if (null != progressDialog) {
            // The dialog title shows the picked file's name.
            progressDialog.setTitle(bf.getName());
        }

        workThread = new Thread(new Runnable() {
            @Override
            public void run() {
                LogImporter logImporter = new LogImporter(getActivity());
                InputStream inputStream1 = null;
                try {
                    inputStream1 = getContext().getContentResolver()
                            .openInputStream(f);
                } catch (IOException e) {
                }
                String name = bf.getName();
                // importStream's result decides the follow-up; importRecursive treats 0 as an
                // accepted file.
                int result =
                        logImporter.importStream(
                                name, inputStream1);
                // -2 from importStream is reported with the import_err_time message. Confirming it
                // recalculates the stats.
                boolean bw = result == -2;
                if (bw) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog.Builder builder3 = new AlertDialog.Builder(getActivity());
                            builder3.setTitle("GPS log import");
                            String msg = getString(R.string.import_err_time) + "\n'" + bf.getName() + "'";
                            builder3.setMessage(msg);
                            builder3.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, final int id) {
                                    reloadAfterImport = true;
                                    recalcStats();
                                }
                            });
                            builder3.setCancelable(false);
                            builder3.create().show();
                        }
                    });
                }
                // With the time error, confirming its dialog recalculates the stats.
                finishTask(!bw, false);
            }

        });
        workThread.start();
    }

    /**
     * Imports a picked tree on a worker thread, then shows the file count and the names of files
     * with the time error. The progress dialog closes first and the summary appears after it,
     * since both posts run in order on the main thread.
     */
    private void importFolder(final Uri f) {
        final DocumentFile bf = DocumentFile.fromTreeUri(getContext(), f);

        showProgress("Log Importer");

        workThread = new Thread(new Runnable() {
            @Override
            public void run() {
                final List errors = new ArrayList();
                final int count = importRecursive(bf, 4, errors);
                // finishTask only closes the progress dialog; confirming the summary recalculates
                // the stats.
                finishTask(false, false);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder builder3 = new AlertDialog.Builder(getActivity());
                        builder3.setTitle("GPS log import");
                        String msg = "Import : " + count +
                                " files.";
                        if (errors.size() > 0) {
                            msg += "\n" + getString(R.string.import_err_time);
                            for (int i = 0; i < errors.size(); i++) {
                                String z1 = (String) errors.get(i);
                                msg += "\n'" + z1 + "'";
                            }
                        }
                        builder3.setMessage(msg);
                        builder3.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int id) {
                                reloadAfterImport = true;
                                recalcStats();
                            }
                        });
                        builder3.setCancelable(false);
                        builder3.create().show();
                    }
                });
            }
        });
        workThread.start();
    }

    /**
     * Returns the number of files importStream accepted with 0. Names of files returning -2 are
     * collected in errors, and any other result is skipped silently. level counts down, and at 1
     * or below nothing is read. Starting from 4, the picked folder and two nested folder levels
     * are scanned.
     */
    private int importRecursive(DocumentFile f, int level, List errors) {
        int count = 0;
        if (level <= 1)
            return 0;
        if (null == f)
            return 0;
        DocumentFile[] files = f.listFiles();
        if (null == files) return count;
        for (int i = 0; i < files.length; i++) {
            DocumentFile f2 = files[i];
            boolean isFolder = f2.isDirectory();
            if (isFolder) {
                count += importRecursive(f2, level - 1, errors);
            } else {
                FileUtil.resolveFilePath(f2, getContext());
                // A new importer per file; a stream that cannot be opened is passed as null.
                LogImporter importer =
                        new LogImporter(getActivity());
                InputStream is = null;
                try {
                    is = getActivity().getContentResolver()
                            .openInputStream(f2.getUri());
                } catch (IOException e) {
                }
                int r = importer.importStream(f2.getName(), is);
                if (r == 0) {
                    count++;
                } else if (r == -2) {
                    String aw = f2.getName();
                    errors.add(aw);
                }
            }
        }
        return count;
    }

    /**
     * Takes persistable read access to the picked log and asks for confirmation.
     */
    private void importPickedFile(final ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            Uri uri = result.getData().getData();
            ContentResolver c = getActivity().getContentResolver();
            c.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            confirmImport(uri);
        }
    }

    private void restorePickedFile(final ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            Uri dirUri = result.getData().getData();
            ContentResolver contentResolver = getActivity().getContentResolver();
            contentResolver.takePersistableUriPermission(
                    dirUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            showRestoreFragment(dirUri);
        }
    }

    /**
     * Shows the badge for rank, with names from namesJa when the locale string is exactly ja_JP
     * and from namesEn otherwise, and stores rank; h stays 0, which is View.VISIBLE. visible false
     * only hides the badge.
     */
    private void setRankBadge(int rank, boolean visible) {
        View base = getView().findViewById(R.id.ac);
        int h = 0;
        if (visible) {
            boolean ja = "ja_JP".equals(Locale.getDefault().toString());
            PrefsStore.putLong("rank", rank);
            TextView tv = (TextView) getView().findViewById(R.id.ac_name);
            ImageView iv = (ImageView) getView().findViewById(R.id.ac_icon);
            tv.setText(ja ? RegionTable.namesJa[rank] : RegionTable.namesEn[rank]);
            iv.setImageResource(RegionTable.icons[rank]);
            Animation a = AnimationUtils.loadAnimation(getActivity(), R.anim.ac_in);
            base.startAnimation(a);
        } else {
            h = View.GONE;
        }
        base.setVisibility(h);
    }

    /**
     * Stops recording, which detaches the map, shows progress and writes the backup on a worker
     * thread. Two posts follow in order on the main thread: the result handling, then finishTask
     * with the orientation lock kept. With backupPath set the file is shared; otherwise a result
     * dialog appears whose OK finishes the activity in backup mode or restarts the app.
     */
    private void runBackup(final Uri uri, final OutputStream stream) {
        stopRecording();
        showProgress("Backup");

        workThread = new Thread(new Runnable() {
            @Override
            public void run() {
                BackupManager bm = new BackupManager(getActivity());
                final String path = bm.exportBackup(uri, stream);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (backupPath != null) {
                            shareBackupFile(path);
                        } else {
                            String msg = "";
                            long code;
                            // A null path means the export failed; the event code is then -1.
                            if (path != null) {
                                File f = new File(path);
                                String name = f.getName();
                                code = 0;
                                msg = String.format(getString(R.string.msg_bu_ok), name);
                            } else {
                                code = -1;
                                msg = getString(R.string.msg_bu_ng);
                            }
                            String action = "backup";

                            EventLogger.logEvent("GUI", "Button_Click", action, code);
                            AlertDialog.Builder builder2 = new AlertDialog.Builder(getActivity());
                            String title_bu = getString(R.string.msg_bu_title);
                            builder2.setTitle(title_bu);
                            builder2.setMessage(msg);
                            builder2.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, final int id) {
                                    if (AppConstants.backupMode) {
                                        Activity a = getActivity();
                                        a.finish();
                                        a.moveTaskToBack(true);
                                    } else {
                                        restartApp();
                                    }
                                }
                            });
                            builder2.setCancelable(false);
                            builder2.create().show();
                        }
                    }
                });
                finishTask(false, true);
            }

        });
        workThread.start();
    }

    /**
     * Returns the picked tree if it is named FILE_NAME, else its first child folder with that
     * name, else the picked tree itself, which isTrackFolder then rejects.
     */
    private DocumentFile findTrackFolder(Uri uri) {
        DocumentFile f = DocumentFile.fromTreeUri(getContext(), uri);
        String name = f.getName();
        if (name.compareTo(FILE_NAME) == 0)
            return f;
        DocumentFile[] list = f.listFiles();
        for (int i = 0; i < list.length; i++) {
            DocumentFile f2 = list[i];
            if (f2.isDirectory() && FILE_NAME.compareTo(f2.getName()) == 0) {
                return f2;
            }
        }
        return f;
    }

    /**
     * Exact, case-sensitive match against FILE_NAME.
     */
    private boolean isTrackFolder(DocumentFile f) {
        String name = f.getName();
        return (name.compareTo(FILE_NAME) == 0);
    }

    private void importSelectedFolder(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            final Uri treeUri = result.getData().getData();
            getActivity().getContentResolver().takePersistableUriPermission(
                    treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            importFolder(treeUri);
        }
    }

    /**
     * Opens the document picker at Downloads for any file type.
     */
    private void pickRestoreFile() {
        Intent dir = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        File f = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS);
        dir.putExtra(DocumentsContract.EXTRA_INITIAL_URI,
                Uri.fromFile(f));
        dir.addCategory(Intent.CATEGORY_OPENABLE);
        dir.setType("*/*");
        restoreFileLauncher.launch(dir);
    }

    private void pickImportFile() {
        Intent dir = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        File f = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS);
        dir.putExtra(DocumentsContract.EXTRA_INITIAL_URI,
                Uri.fromFile(f));

        dir.addCategory(Intent.CATEGORY_OPENABLE);
        dir.setType("*/*");
        // Requests read and persistable permission for the picked document; importPickedFile then
        // takes it.
        dir.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |
                Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        importFileLauncher.launch(dir);
    }

    /**
     * Applies the GPS toggle and stores it as btn_gps. When checked, it enables location updates
     * and follow mode and jumps to the last stored fix if both coordinates are non-zero. When
     * unchecked, only follow mode is turned off and location updates continue. Does nothing
     * without the button or the map.
     */
    private void toggleGpsButton() {
        final ToggleButton b = (ToggleButton) getView().findViewById(R.id.btn_gps);
        GoogleMap map = getMap();
        if ((b == null) || (map == null)) return;
        try {
            PrefsStore.putBoolean("btn_gps", b.isChecked());
            String msg;
            if (b.isChecked()) {
                setLocationUpdates(true);
                gpsOn = true;
                gpsAuto = true;
                double lat = PrefsStore.getDouble("last_update_lat", 0.0);
                double lng = PrefsStore.getDouble("last_update_lng", 0.0);
                // A stored 0 in either coordinate counts as no fix.
                if (lat != 0 && lng != 0) {
                    onLocationUpdated(lat, lng, -1, true);
                }
                msg = getString(R.string.ts_alu_on);
            } else {
                gpsAuto = false;
                msg = getString(R.string.ts_alu_off);
            }
            showToast(msg);
        } catch (IllegalStateException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Shows the stored totals with locale grouping and updates the rank badge when the area
     * reaches a new threshold.
     */
    private void updateAreaLabels() {
        View v = getView();
        if (v == null) return;
        TextView t = v.findViewById(R.id.tv_area1);
        if (null == t) return;
        NumberFormat f = NumberFormat.getNumberInstance();
        TextView t1 = v.findViewById(R.id.tv_area1);
        TextView t2 = v.findViewById(R.id.tv_area2);
        TextView tc1 = v.findViewById(R.id.tv_cell1);
        TextView tc2 = v.findViewById(R.id.tv_cell2);
        // Areas are truncated to whole square metres.
        long a1 = (long) PrefsStore.getDouble("area1", 0.0);
        long a2 = (long) PrefsStore.getDouble("area2", 0.0);
        long c1 = PrefsStore.getLong("cell1", 0L);
        long c2 = PrefsStore.getLong("cell2", 0L);
        t1.setText(f.format(a1) + " m\u00B2  ");
        t2.setText(f.format(a2) + " m\u00B2  ");
        tc1.setText(f.format(c1) + " cells");
        tc2.setText(f.format(c2) + " cells");
        // Find the highest rank whose area threshold has been reached.
        long rk = PrefsStore.getLong("rank", RegionTable.areaThresholds.length);
        // The loop walks down from rk - 1 and overwrites newRank at each threshold ≤ a1, ending at
        // the lowest such index. Example: rk = 3 with thresholds[2] and thresholds[1] ≤ a1 but
        // thresholds[0] > a1 gives newRank 1. The stored rank therefore only moves to smaller
        // indices.
        long newRank = rk;
        for (int i = (int) (rk - 1); i >= 0; i--) {
            long lower = RegionTable.areaThresholds[i];
            if (lower <= a1)
                newRank = i;
        }
        if (rk != newRank) {
            setRankBadge((int) newRank, true);
        }
    }
}
