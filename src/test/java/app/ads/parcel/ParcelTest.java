/*
 * Round-trips BoolBinderParcelable and TwoBinderParcelable through a Parcel with binders present,
 * absent, and mixed with unknown fields. readBack writes the object, appends a sentinel, rewinds
 * and reads the object back, so each check also proves that the creator consumed exactly the
 * object's bytes.
 */
package app.ads.parcel;

import static org.junit.Assert.*;

import android.os.Binder;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class ParcelTest {
    private static <T> T readBack(Consumer<Parcel> writer, Parcelable.Creator<T> creator) {
        Parcel p = Parcel.obtain();
        writer.accept(p);
        // If the creator reads too few or too many bytes, the next int is not 77.
        p.writeInt(77);
        p.setDataPosition(0);
        T read = creator.createFromParcel(p);
        assertEquals(77, p.readInt());
        return read;
    }

    @Test
    public void fieldsPresentAbsentAndUnknown() {
        Binder a = new Binder(), b = new Binder();
        BoolBinderParcelable one = readBack(p -> new BoolBinderParcelable(true, a).writeToParcel(p, 0), BoolBinderParcelable.CREATOR);
        assertTrue(one.getEnabled());
        // The same Binder comes back, because a parcel read in the same process returns the local
        // binder object itself.
        assertSame(a, one.getDelegate().asBinder());
        assertNull(readBack(p -> new BoolBinderParcelable(true, null).writeToParcel(p, 0), BoolBinderParcelable.CREATOR).getDelegate());

        TwoBinderParcelable two = readBack(p -> new TwoBinderParcelable(true, a, b).writeToParcel(p, 0), TwoBinderParcelable.CREATOR);
        assertSame(a, two.getCallback().asBinder());
        assertSame(b, two.getSecondDelegate().asBinder());
        TwoBinderParcelable none = readBack(p -> new TwoBinderParcelable(false, null, null).writeToParcel(p, 0), TwoBinderParcelable.CREATOR);
        assertNull(none.getCallback());
        assertNull(none.getSecondDelegate());

        // Unknown fields are skipped.
        Consumer<Parcel> withExtras = p -> {
            // The header records the object's size, which lets a reader skip fields it does not
            // read and stop exactly at the sentinel.
            int start = SafeParcelWriter.beginObjectHeader(p);
            // Fields are written out of id order (9, 3, 8, 1), so readers must match them by id
            // rather than by position.
            SafeParcelWriter.writeString(p, 9, "future", false);
            SafeParcelWriter.writeIBinder(p, 3, a, false);
            SafeParcelWriter.writeInt(p, 8, 42);
            SafeParcelWriter.writeBoolean(p, 1, true);
            SafeParcelWriter.finishObjectHeader(p, start);
        };
        one = readBack(withExtras, BoolBinderParcelable.CREATOR);
        assertTrue(one.getEnabled());
        // Field 3 is not BoolBinderParcelable's delegate, so its binder is skipped, while
        // TwoBinderParcelable reads the same field as its second delegate.
        assertNull(one.getDelegate());
        two = readBack(withExtras, TwoBinderParcelable.CREATOR);
        assertNull(two.getCallback());
        assertSame(a, two.getSecondDelegate().asBinder());
    }
}
