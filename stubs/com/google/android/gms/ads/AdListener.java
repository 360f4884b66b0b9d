// Stand-in: the real ads SDK is not available here; a plain local replacement written from this
// app's callers.
package com.google.android.gms.ads;

/**
 * Only onAdClicked here; the SDK's AdListener also has load, open, close and impression callbacks.
 */
public abstract class AdListener {
    /**
     * Called when the ad view is tapped.
     */
    public void onAdClicked() {
    }
}
