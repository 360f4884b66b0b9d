/*
 * Runs on the handler's thread after a DelayedPost's delay: it clears tileThread, clears and
 * removes the TileOverlay, and redraws markers.
 */
package app.tracks;

import com.google.android.gms.maps.GoogleMap;

class DelayedPostRunner implements Runnable {
    final DelayedPost delayedPost;

    DelayedPostRunner(DelayedPost delayedPost) {
        this.delayedPost = delayedPost;
    }

    @Override
    public void run() {
        delayedPost.mapFragment.tileThread = null;
        try {
            delayedPost.listener.clearTileCache();
            delayedPost.listener.remove();
            delayedPost.mapFragment.markerManager.redrawMarkers(delayedPost.mapFragment.getMap());
            // If requestCounter no longer equals the id captured when the DelayedPost was built,
            // it has changed since then, so startTileLoad runs again with 5000L.
            if (delayedPost.requestId != delayedPost.mapFragment.requestCounter) {
                final GoogleMap map = delayedPost.mapFragment.getMap();
                delayedPost.mapFragment.startTileLoad(map, 5000L);
            }
        } catch (RuntimeException rt) {
        }
    }
}
