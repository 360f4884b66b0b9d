/*
 * Sleeps the running thread for delayMs, then posts a DelayedPostRunner wrapping this object to
 * handler, which does the overlay and marker work using the fields kept here.
 */
package app.tracks;

import android.os.Handler;

import com.google.android.gms.maps.model.TileOverlay;

class DelayedPost implements Runnable {
    final TileOverlay listener;
    final int requestId;
    final long delayMs;
    final Handler handler;
    final MapFragment mapFragment;

    DelayedPost(MapFragment mapFragment, long delayMs, Handler handler, TileOverlay listener, int requestId) {
        this.mapFragment = mapFragment;
        this.delayMs = delayMs;
        this.handler = handler;
        this.listener = listener;
        this.requestId = requestId;
    }

    @Override
    public void run() {
        try {
            Thread.sleep(delayMs);
        } catch (InterruptedException e) {
            // If interrupted, tileThread is cleared and nothing is posted.
            mapFragment.tileThread = null;
            return;
        }
        handler.post(new DelayedPostRunner(this));
    }
}
