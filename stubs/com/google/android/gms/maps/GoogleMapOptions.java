// Stand-in for the Google Maps Android API: a plain local replacement, because the real map needs
// Google Play services. Written from this app's callers, with only the members they use.
package com.google.android.gms.maps;

/**
 * Kept as given. The stand-in's map always lives with the fragment's view and draws in the
 * view's own layer, which is what useViewLifecycleInFragment(true) and zOrderOnTop(false) ask.
 */
public final class GoogleMapOptions {
    private boolean useViewLifecycleInFragment;
    private boolean zOrderOnTop;

    public GoogleMapOptions useViewLifecycleInFragment(boolean useViewLifecycleInFragment) {
        this.useViewLifecycleInFragment = useViewLifecycleInFragment;
        return this;
    }

    public GoogleMapOptions zOrderOnTop(boolean zOrderOnTop) {
        this.zOrderOnTop = zOrderOnTop;
        return this;
    }
}
