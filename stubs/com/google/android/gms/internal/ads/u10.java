// Stand-in: the real ad service is not available here; a plain local replacement written from
// this app's callers.
package com.google.android.gms.internal.ads;

import android.os.IInterface;

/**
 * The ad-service interface that t10.I6 gives for a binder.
 */
public interface u10 extends IInterface {
}
