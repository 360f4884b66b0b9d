// Stand-in: the real ad service is not available here; a plain local replacement written from
// this app's callers.
package adcallback;

import android.os.IBinder;

/**
 * Wraps a binder as an AdCallbackInterface; asBinder() gives the binder back.
 */
public final class AdCallbackStub implements AdCallbackInterface {
    private final IBinder binder;

    private AdCallbackStub(IBinder binder) {
        this.binder = binder;
    }

    public static AdCallbackInterface asInterface(IBinder binder) {
        return new AdCallbackStub(binder);
    }

    @Override
    public IBinder asBinder() {
        return binder;
    }
}
