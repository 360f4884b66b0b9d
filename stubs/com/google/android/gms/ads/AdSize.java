// Stand-in: the real ads SDK is not available here; a plain local replacement written from this
// app's callers.
package com.google.android.gms.ads;

/**
 * An ad slot's size in dp.
 */
public final class AdSize {
    public static final AdSize BANNER = new AdSize(320, 50);

    final int width;
    final int height;

    private AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
