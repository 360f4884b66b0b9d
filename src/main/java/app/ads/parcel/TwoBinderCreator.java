/*
 * Decodes a TwoBinderParcelable from a safe-parcel stream by walking tagged fields up to the
 * object's end offset. Id 1 is the flag, id 2 the callback binder and id 3 the second binder; any
 * other id is skipped. Absent values stay false or null. Both binders are passed raw to the
 * constructor, which does the callback wrapping.
 */
package app.ads.parcel;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class TwoBinderCreator implements Parcelable.Creator<TwoBinderParcelable> {
    @Override
    public final TwoBinderParcelable createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        IBinder callback = null;
        IBinder secondBinder = null;
        boolean enabled = false;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            int fieldId = SafeParcelReader.getFieldId(header);
            if (fieldId == 1) {
                enabled = SafeParcelReader.readBoolean(parcel, header);
            } else if (fieldId == 2) {
                callback = SafeParcelReader.readIBinder(parcel, header);
            } else if (fieldId != 3) {
                SafeParcelReader.skipUnknownField(parcel, header);
            } else {
                secondBinder = SafeParcelReader.readIBinder(parcel, header);
            }
        }
        // This checks that the loop consumed exactly the bytes the header declared before the
        // object is built.
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new TwoBinderParcelable(enabled, callback, secondBinder);
    }

    @Override
    public final TwoBinderParcelable[] newArray(int size) {
        return new TwoBinderParcelable[size];
    }
}
