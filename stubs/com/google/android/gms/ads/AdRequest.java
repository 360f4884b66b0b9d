// Stand-in: the real ads SDK is not available here; a plain local replacement written from this
// app's callers.
package com.google.android.gms.ads;

public class AdRequest {
    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            // Always empty; the SDK's builder also takes keywords and extras.
            return new AdRequest();
        }
    }
}
