// Stand-in: the real ad service is not available here; a plain local replacement written from
// this app's callers.
package com.google.android.gms.internal.ads;

import android.os.IBinder;

/**
 * Wraps a binder as a u10; asBinder() gives the binder back.
 */
public final class t10 implements u10 {
    private final IBinder binder;

    private t10(IBinder binder) {
        this.binder = binder;
    }

    public static u10 I6(IBinder binder) {
        return new t10(binder);
    }

    @Override
    public IBinder asBinder() {
        return binder;
    }
}
