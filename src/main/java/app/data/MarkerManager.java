/*
 * Holds marker options placed at random points inside a bounding box, and the Marker objects
 * currently drawn on a map from those options. generateMarkers only fills the options, so
 * redrawMarkers must then be called with a GoogleMap to show them. clearMarkers removes both
 * lists, and findMarkerIndex maps a clicked marker back to its index.
 */
package app.data;

import app.tracks.CoordinateBounds;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import java.util.ArrayList;
import org.talravo.mat2.R;

public class MarkerManager {
    private ArrayList markerOptions = new ArrayList();
    private ArrayList markers = new ArrayList();

    private boolean isNear(CoordinateBounds coordinateBounds, Marker marker) {
        double diffX = Math.abs(coordinateBounds.latitude - marker.getPosition().latitude);
        double diffY = Math.abs(coordinateBounds.longitude - marker.getPosition().longitude);
        // This is a plain Euclidean distance in degrees. Differences of 0.0006 and 0.0008 give
        // exactly 0.001, which is not less than the threshold, so the result is false.
        return Math.sqrt((diffX * diffX) + (diffY * diffY)) < 0.001d;
    }

    public void generateMarkers(BoundingBox boundingBox) {
        clearMarkers();
        double initialMinX = boundingBox.minX;
        for (int i = 0; i < 10; i++) {
            double minX = boundingBox.minX;
            double maxX = boundingBox.maxX;
            // A box that crosses the antimeridian, e.g. minX 170 and maxX -170, gets maxX 190 and
            // width 20. The change is written back into the caller's boundingBox.
            if (minX > maxX) {
                boundingBox.maxX = maxX + 360.0d;
            }
            double width = boundingBox.maxX - minX;
            // Longitude falls in the middle 80% of the width, minX + [0.1w, 0.9w). In the example
            // that is 172 up to 188, and 188 wraps to -172.
            double lng = minX + (Math.random() * width * 0.8d) + (width * 0.1d);
            if (lng > 180.0d) {
                lng -= 360.0d;
            }
            double minY = boundingBox.minY;
            double maxY = boundingBox.maxY;
            // height is minY - maxY, which is negative when maxY > minY, so latitude runs down
            // from maxY through the middle 60%. With minY 10 and maxY 20, height is -10 and the
            // latitude lies in (12, 18].
            double height = minY - maxY;
            LatLng latLng = new LatLng(maxY + (Math.random() * height * 0.6d) + (height * 0.2d), lng);
            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.position(latLng);
            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.box));
            this.markerOptions.add(markerOptions);
        }
    }

    public void clearMarkers() {
        // The markers are removed from the map before the lists are emptied, so nothing drawn
        // earlier stays visible.
        for (int i = 0; i < this.markers.size(); i++) {
            Marker marker = (Marker) this.markers.get(i);
            marker.remove();
        }
        this.markers.clear();
        this.markerOptions.clear();
    }

    public int findMarkerIndex(CoordinateBounds coordinateBounds, Marker marker) {
        for (int i = 0; i < this.markers.size(); i++) {
            Marker other = (Marker) this.markers.get(i);
            // A match needs the same id and a marker within 0.001 of the given point; anything
            // else gives -1.
            if (marker.getId().equals(other.getId()) && isNear(coordinateBounds, marker)) {
                return i;
            }
        }
        return -1;
    }

    public void redrawMarkers(GoogleMap googleMap) {
        for (int i = 0; i < this.markers.size(); i++) {
            ((Marker) this.markers.get(i)).remove();
        }
        this.markers.clear();
        // Markers are rebuilt in option order, so an index from findMarkerIndex also indexes
        // markerOptions.
        for (int j = 0; j < this.markerOptions.size(); j++) {
            this.markers.add(googleMap.addMarker((MarkerOptions) this.markerOptions.get(j)));
        }
    }
}
