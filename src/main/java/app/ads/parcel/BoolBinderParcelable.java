/*
 * Carries a flag and an optional binder through the safe-parcel format. writeToParcel writes field
 * ids 1 and 2, and BoolBinderCreator reads them back by the same ids. The binder is stored raw and
 * is wrapped into a u10 only when getDelegate is called.
 */
package app.ads.parcel;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.android.gms.internal.ads.t10;
import com.google.android.gms.internal.ads.u10;

public final class BoolBinderParcelable extends AbstractSafeParcelable {
    public static final Parcelable.Creator<BoolBinderParcelable> CREATOR = new BoolBinderCreator();

    private final IBinder binder;

    private final boolean enabled;

    BoolBinderParcelable(boolean enabled, IBinder binder) {
        this.enabled = enabled;
        this.binder = binder;
    }

    public boolean getEnabled() {
        return this.enabled;
    }

    public final u10 getDelegate() {
        IBinder iBinder = this.binder;
        // If the parcel had no field 2, the binder stays null, so callers must allow a null
        // delegate.
        if (iBinder == null) {
            return null;
        }
        return t10.I6(iBinder);
    }

    @Override // android.os.Parcelable
    public final void writeToParcel(Parcel parcel, int i) {
        int start = SafeParcelWriter.beginObjectHeader(parcel);
        // These ids must match the creator's checks. If an id changes on one side only, the value
        // is skipped on read and left at its default.
        SafeParcelWriter.writeBoolean(parcel, 1, getEnabled());
        SafeParcelWriter.writeIBinder(parcel, 2, this.binder, false);
        SafeParcelWriter.finishObjectHeader(parcel, start);
    }
}
