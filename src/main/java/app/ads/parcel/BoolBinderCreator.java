/*
 * Rebuilds a BoolBinderParcelable from a safe-parcel stream. It reads tagged fields up to the
 * object's end offset, takes field 1 as the flag and field 2 as the binder, and skips every other
 * field id.
 */
package app.ads.parcel;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class BoolBinderCreator implements Parcelable.Creator<BoolBinderParcelable> {
    @Override
    public final BoolBinderParcelable createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        IBinder binder = null;
        boolean enabled = false;
        // A field missing from the parcel keeps its default, false or null, so a parcel that omits
        // one still decodes.
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            int fieldId = SafeParcelReader.getFieldId(header);
            if (fieldId == 1) {
                enabled = SafeParcelReader.readBoolean(parcel, header);
            } else if (fieldId != 2) {
                SafeParcelReader.skipUnknownField(parcel, header);
            } else {
                binder = SafeParcelReader.readIBinder(parcel, header);
            }
        }
        // The check runs after the loop, so it confirms that reading stopped exactly at the end
        // offset the header announced.
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new BoolBinderParcelable(enabled, binder);
    }

    @Override
    public final BoolBinderParcelable[] newArray(int size) {
        return new BoolBinderParcelable[size];
    }
}
