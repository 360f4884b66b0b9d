/*
 * Holds a flag, an ad callback and a second binder for the safe-parcel format, numbered 1 to 3 to
 * match TwoBinderCreator. The callback is converted to AdCallbackInterface once, in the
 * constructor, and turned back into a binder with asBinder when written. The second binder is
 * stored raw and wrapped each time getSecondDelegate is called.
 */
package app.ads.parcel;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.android.gms.internal.ads.t10;
import com.google.android.gms.internal.ads.u10;

import adcallback.AdCallbackInterface;
import adcallback.AdCallbackStub;

public final class TwoBinderParcelable extends AbstractSafeParcelable {
    public static final Parcelable.Creator<TwoBinderParcelable> CREATOR = new TwoBinderCreator();

    private final boolean enabled;
    private final AdCallbackInterface callback;
    private final IBinder secondBinder;

    TwoBinderParcelable(boolean enabled, IBinder callback, IBinder secondBinder) {
        this.enabled = enabled;
        // A null binder gives a null callback instead of calling asInterface, so getCallback can
        // return null.
        this.callback = callback != null ? AdCallbackStub.asInterface(callback) : null;
        this.secondBinder = secondBinder;
    }

    public final boolean getEnabled() {
        return this.enabled;
    }

    public final AdCallbackInterface getCallback() {
        return this.callback;
    }

    public final u10 getSecondDelegate() {
        IBinder iBinder = this.secondBinder;
        // A parcel without field 3 leaves this null, so the delegate is null too.
        if (iBinder == null) {
            return null;
        }
        return t10.I6(iBinder);
    }

    @Override // android.os.Parcelable
    public final void writeToParcel(Parcel parcel, int i) {
        int start = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeBoolean(parcel, 1, this.enabled);
        AdCallbackInterface adCallbackInterface = this.callback;
        // A missing callback is written as a null binder, so the reader's callback also ends up
        // null.
        SafeParcelWriter.writeIBinder(parcel, 2, adCallbackInterface == null ? null : adCallbackInterface.asBinder(), false);
        SafeParcelWriter.writeIBinder(parcel, 3, this.secondBinder, false);
        SafeParcelWriter.finishObjectHeader(parcel, start);
    }
}
