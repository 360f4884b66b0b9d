// Stand-in: the real ads SDK is not available here; a plain local replacement written from this
// app's callers.
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus status);
}
