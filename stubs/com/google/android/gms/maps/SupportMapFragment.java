// Stand-in for the Google Maps Android API: a plain local replacement, because the real map needs
// Google Play services. Written from this app's callers, with only the members they use.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

/**
 * A fragment whose view is a plain map view. Its GoogleMap is made with the view and handed to
 * every getMapAsync callback once the view exists.
 */
public class SupportMapFragment extends Fragment {
    private GoogleMapOptions options;
    private GoogleMap map;
    private final List<OnMapReadyCallback> waiting = new ArrayList<>();

    public SupportMapFragment() {
    }

    public static SupportMapFragment newInstance(GoogleMapOptions options) {
        SupportMapFragment fragment = new SupportMapFragment();
        // The options are kept but never read, so they change nothing here, unlike the real
        // fragment, which builds its map from them.
        fragment.options = options;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new MapView(inflater.getContext());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        map = new GoogleMap(view);
        ((MapView) view).map = map;
        List<OnMapReadyCallback> callbacks = new ArrayList<>(waiting);
        waiting.clear();
        for (OnMapReadyCallback callback : callbacks) {
            callback.onMapReady(map);
        }
    }

    @Override
    public void onDestroyView() {
        // The map goes with its view: its location updates stop.
        map.setMyLocationEnabled(false);
        ((MapView) getView()).map = null;
        map = null;
        super.onDestroyView();
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        if (map != null) {
            callback.onMapReady(map);
        } else {
            waiting.add(callback);
        }
    }

    /** Paints the map and turns a tap (a touch ending in ACTION_UP, or performClick) into a map tap. */
    private static final class MapView extends View {
        GoogleMap map;
        private float tapX = Float.NaN;
        private float tapY = Float.NaN;

        MapView(Context context) {
            super(context);
            setClickable(true);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (map != null) {
                map.draw(canvas);
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Only a lifted finger counts, so a drag also ends as a tap and nothing pans or zooms,
            // unlike the real map's gestures.
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                tapX = event.getX();
                tapY = event.getY();
                performClick();
            }
            return true;
        }

        /** A click without a touch taps the view's centre, which is the camera's target. */
        @Override
        public boolean performClick() {
            super.performClick();
            float x = Float.isNaN(tapX) ? getWidth() / 2f : tapX;
            float y = Float.isNaN(tapY) ? getHeight() / 2f : tapY;
            tapX = Float.NaN;
            tapY = Float.NaN;
            if (map != null) {
                map.tap(x, y);
            }
            return true;
        }
    }
}
