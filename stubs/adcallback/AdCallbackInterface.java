// Stand-in: the real ad service is not available here; a plain local replacement written from
// this app's callers.
package adcallback;

import android.os.IInterface;

/**
 * The ad callback that AdCallbackStub.asInterface gives for a binder.
 */
public interface AdCallbackInterface extends IInterface {
}
