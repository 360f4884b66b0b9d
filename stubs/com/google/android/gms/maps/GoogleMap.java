// Stand-in for the Google Maps Android API: a plain local replacement, because the real map needs
// Google Play services. Written from this app's callers, with only the members they use.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.TileProvider;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The map behind one map view: camera, markers, tile overlays, info window, my-location and the
 * listeners. Web Mercator with 256 dp tiles: at zoom z the world is 256 * 2^z dp wide, and the
 * camera's target sits at the view's centre. No base map: a flat background under the overlays.
 */
public class GoogleMap {
    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap snapshot);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    // Flat background per map type: none, normal, satellite, terrain, hybrid.
    private static final int[] BACKGROUNDS = {0xFFDDDDDD, 0xFFF2EFE9, 0xFF3E4A3A, 0xFFE4E0CC, 0xFF4A5640};

    private final View view;
    private final float tileSize;
    private final UiSettings uiSettings = new UiSettings();
    private final List<MapMarker> markers = new ArrayList<>();
    private final List<MapTileOverlay> overlays = new ArrayList<>();
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint shapePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private CameraPosition camera = CameraPosition.fromLatLngZoom(new LatLng(0, 0), 2f);
    private int mapType = 1;
    private boolean buildingsEnabled = true;
    private int markerCount = 0;
    private MapMarker infoMarker = null;
    private View infoView = null;
    private Location myLocation = null;
    private LocationListener locationListener = null;
    private InfoWindowAdapter infoWindowAdapter = null;
    private OnCameraChangeListener cameraChangeListener = null;
    private OnMapClickListener mapClickListener = null;
    private OnMyLocationChangeListener myLocationChangeListener = null;
    private OnMarkerClickListener markerClickListener = null;
    private OnInfoWindowClickListener infoWindowClickListener = null;

    GoogleMap(View view) {
        this.view = view;
        tileSize = 256 * view.getResources().getDisplayMetrics().density;
        shapePaint.setColor(0xFFD32F2F);
    }

    public Marker addMarker(MarkerOptions options) {
        // Only the options' position and icon resource are read; the Maps API also applies title,
        // snippet, anchor, z-index, visibility and the rest, and stacks markers by z-index rather
        // than by the order added here.
        MapMarker marker = new MapMarker("m" + markerCount++, options);
        markers.add(marker);
        view.invalidate();
        return marker;
    }

    public TileOverlay addTileOverlay(TileOverlayOptions options) {
        // Only the tile provider is read; the Maps API also honours the options' z-index,
        // transparency, visibility and fade-in, so here overlays simply stack in the order they
        // were added.
        MapTileOverlay overlay = new MapTileOverlay(options.getTileProvider());
        overlays.add(overlay);
        view.invalidate();
        return overlay;
    }

    /** Moves at once, as moveCamera does. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    /** Removes every marker, tile overlay and the info window. */
    public void clear() {
        markers.clear();
        overlays.clear();
        hideInfoWindow();
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public int getMapType() {
        return mapType;
    }

    /** The last GPS fix since setMyLocationEnabled(true), or null. */
    public Location getMyLocation() {
        return myLocation;
    }

    public Projection getProjection() {
        LatLngBounds bounds = new LatLngBounds(fromScreen(0, view.getHeight()),
                fromScreen(view.getWidth(), 0));
        return new Projection(new VisibleRegion(bounds));
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /** Sets target (and zoom, kept within 0..21) and calls the camera-change listener. */
    public void moveCamera(CameraUpdate update) {
        float zoom = Float.isNaN(update.zoom) ? camera.zoom
                : Math.max(0f, Math.min(21f, update.zoom));
        camera = CameraPosition.fromLatLngZoom(update.target, zoom);
        view.invalidate();
        if (cameraChangeListener != null) {
            cameraChangeListener.onCameraChange(camera);
        }
    }

    /** Kept as given: the flat map has no buildings. */
    public void setBuildingsEnabled(boolean enabled) {
        buildingsEnabled = enabled;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    /** 0 none, 1 normal, 2 satellite, 3 terrain, 4 hybrid: each only changes the background. */
    public void setMapType(int type) {
        mapType = type;
        view.invalidate();
    }

    /** true listens to the GPS provider on the main looper; false stops and forgets the fix. */
    public void setMyLocationEnabled(boolean enabled) {
        LocationManager manager =
                (LocationManager) view.getContext().getSystemService(Context.LOCATION_SERVICE);
        // Only the fix and the listener are kept: no my-location dot or button is drawn, unlike
        // the Maps API's my-location layer.
        if (enabled && locationListener == null) {
            locationListener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    myLocation = location;
                    if (myLocationChangeListener != null) {
                        myLocationChangeListener.onMyLocationChange(location);
                    }
                }
            };
            manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0f, locationListener,
                    Looper.getMainLooper());
        } else if (!enabled && locationListener != null) {
            manager.removeUpdates(locationListener);
            locationListener = null;
            myLocation = null;
        }
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        myLocationChangeListener = listener;
    }

    /** Draws the map view into a bitmap and hands it over. */
    public void snapshot(SnapshotReadyCallback callback) {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
                Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The callback runs before snapshot returns; the Maps API hands the snapshot over later,
        // once it has been taken.
        callback.onSnapshotReady(bitmap);
    }

    // ---- the map view's side: drawing and taps ----

    void draw(Canvas canvas) {
        canvas.drawColor(BACKGROUNDS[mapType >= 0 && mapType < BACKGROUNDS.length ? mapType : 1]);
        int z = (int) camera.zoom;
        int n = 1 << z;
        double tile = worldSize() / n;
        double left = worldX(camera.target.longitude) - view.getWidth() / 2.0;
        double top = worldY(camera.target.latitude) - view.getHeight() / 2.0;
        int lastX = (int) Math.floor((left + view.getWidth()) / tile);
        int lastY = Math.min(n - 1, (int) Math.floor((top + view.getHeight()) / tile));
        for (MapTileOverlay overlay : new ArrayList<>(overlays)) {
            for (int ty = Math.max(0, (int) Math.floor(top / tile)); ty <= lastY; ty++) {
                for (int tx = (int) Math.floor(left / tile); tx <= lastX; tx++) {
                    Bitmap bitmap = overlay.tile(((tx % n) + n) % n, ty, z);
                    if (bitmap != null) {
                        float x = (float) (tx * tile - left);
                        float y = (float) (ty * tile - top);
                        RectF dst = new RectF(x, y, x + (float) tile, y + (float) tile);
                        canvas.drawBitmap(bitmap, null, dst, bitmapPaint);
                    }
                }
            }
        }
        for (MapMarker marker : markers) {
            RectF r = marker.bounds();
            if (marker.bitmap != null) {
                canvas.drawBitmap(marker.bitmap, null, r, bitmapPaint);
            } else {
                // A marker without a decodable icon is a red dot here, not the Maps API's default
                // red pin.
                canvas.drawOval(r, shapePaint);
            }
        }
        RectF info = infoBounds();
        if (info != null) {
            canvas.save();
            canvas.translate(info.left, info.top);
            infoView.draw(canvas);
            canvas.restore();
        }
    }

    /** A tap at view pixels (x, y): the info window, else the topmost marker, else the map. */
    void tap(float x, float y) {
        RectF info = infoBounds();
        if (info != null && info.contains(x, y)) {
            if (infoWindowClickListener != null) {
                infoWindowClickListener.onInfoWindowClick(infoMarker);
            }
            return;
        }
        for (int i = markers.size() - 1; i >= 0; i--) {
            MapMarker marker = markers.get(i);
            if (marker.bounds().contains(x, y)) {
                if (markerClickListener != null) {
                    // The listener's return value is ignored: on false the Maps API centres the
                    // camera on the marker and shows its info window, which never happens here.
                    markerClickListener.onMarkerClick(marker);
                }
                return;
            }
        }
        hideInfoWindow();
        if (mapClickListener != null) {
            mapClickListener.onMapClick(fromScreen(x, y));
        }
    }

    private double worldSize() {
        return tileSize * Math.pow(2, camera.zoom);
    }

    private double worldX(double longitude) {
        return (longitude + 180.0) / 360.0 * worldSize();
    }

    private double worldY(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.0511, Math.min(85.0511, latitude))));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize();
    }

    private LatLng fromScreen(float x, float y) {
        double size = worldSize();
        double wx = worldX(camera.target.longitude) + x - view.getWidth() / 2.0;
        double wy = worldY(camera.target.latitude) + y - view.getHeight() / 2.0;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy / size))));
        return new LatLng(latitude, wx / size * 360.0 - 180.0);
    }

    private PointF toScreen(LatLng point) {
        double size = worldSize();
        double dx = worldX(point.longitude) - worldX(camera.target.longitude);
        // The nearest copy of the world.
        if (dx > size / 2) {
            dx -= size;
        } else if (dx < -size / 2) {
            dx += size;
        }
        double dy = worldY(point.latitude) - worldY(camera.target.latitude);
        return new PointF((float) (view.getWidth() / 2.0 + dx), (float) (view.getHeight() / 2.0 + dy));
    }

    /** Where the shown info window sits: centred above its marker; null when none is shown. */
    private RectF infoBounds() {
        if (infoMarker == null) {
            return null;
        }
        RectF m = infoMarker.bounds();
        float w = infoView.getMeasuredWidth();
        float h = infoView.getMeasuredHeight();
        return new RectF(m.centerX() - w / 2, m.top - h, m.centerX() + w / 2, m.top);
    }

    private void hideInfoWindow() {
        infoMarker = null;
        infoView = null;
        view.invalidate();
    }

    private final class MapMarker extends Marker {
        final Bitmap bitmap;

        MapMarker(String id, MarkerOptions options) {
            super(id, options.getPosition());
            BitmapDescriptor icon = options.getIcon();
            bitmap = icon == null ? null
                    : BitmapFactory.decodeResource(view.getResources(), icon.resourceId);
        }

        /** The icon's place: its bottom centre on the position; a 12 dp shape when undecodable. */
        RectF bounds() {
            PointF p = toScreen(getPosition());
            float half = bitmap != null ? bitmap.getWidth() / 2f : 6 * tileSize / 256;
            float height = bitmap != null ? bitmap.getHeight() : 2 * half;
            return new RectF(p.x - half, p.y - height, p.x + half, p.y);
        }

        @Override
        public void setPosition(LatLng latLng) {
            super.setPosition(latLng);
            view.invalidate();
        }

        @Override
        public void remove() {
            markers.remove(this);
            if (infoMarker == this) {
                hideInfoWindow();
            }
            view.invalidate();
        }

        /** Shows the adapter's getInfoWindow view, else its getInfoContents view, above the marker. */
        @Override
        public void showInfoWindow() {
            View v = null;
            if (infoWindowAdapter != null) {
                v = infoWindowAdapter.getInfoWindow(this);
                if (v == null) {
                    v = infoWindowAdapter.getInfoContents(this);
                }
            }
            // With no adapter, or both adapter methods null, nothing shows here; the Maps API
            // would instead draw its default window with the marker's title and snippet.
            if (v == null) {
                hideInfoWindow();
                return;
            }
            int width = view.getWidth() > 0
                    ? View.MeasureSpec.makeMeasureSpec(view.getWidth(), View.MeasureSpec.AT_MOST)
                    : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            v.measure(width, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
            infoMarker = this;
            infoView = v;
            view.invalidate();
        }
    }

    private final class MapTileOverlay extends TileOverlay {
        private final TileProvider provider;
        // Decoded tiles of one zoom level by "x/y"; a null value is a tile with nothing to draw.
        private final Map<String, Bitmap> cache = new HashMap<>();
        private int cacheZoom = -1;

        MapTileOverlay(TileProvider provider) {
            this.provider = provider;
        }

        Bitmap tile(int x, int y, int z) {
            if (z != cacheZoom) {
                cache.clear();
                cacheZoom = z;
            }
            String key = x + "/" + y;
            if (cache.containsKey(key)) {
                return cache.get(key);
            }
            Tile tile = provider.getTile(x, y, z);
            if (tile == null) {
                return null;    // not ready: asked again on the next draw
            }
            Bitmap bitmap = tile.data == null ? null
                    : BitmapFactory.decodeByteArray(tile.data, 0, tile.data.length);
            cache.put(key, bitmap);
            return bitmap;
        }

        @Override
        public void clearTileCache() {
            cache.clear();
            view.invalidate();
        }

        @Override
        public void remove() {
            overlays.remove(this);
            view.invalidate();
        }
    }
}
