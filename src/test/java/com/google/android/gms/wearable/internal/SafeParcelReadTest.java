/*
 * Robolectric test that writes objects by hand with SafeParcelWriter and reads them back through
 * l1.createFromParcel. It checks that field 1 is read as an int and field 2 as a binder, that an
 * unknown field 7 is skipped, that an object with no fields leaves defaults, and that newArray
 * returns the requested length.
 */
package com.google.android.gms.wearable.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.os.Binder;
import android.os.Parcel;

import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** L1: l1 reads a zzgg from a safe parcel. */
@RunWith(RobolectricTestRunner.class)
public class SafeParcelReadTest {
    /**
     * Rewinds to the start, because writing leaves the position at the end, then casts the result
     * to zzgg.
     */
    private static zzgg read(Parcel parcel) {
        parcel.setDataPosition(0);
        return (zzgg) new l1().createFromParcel(parcel);
    }

    @Test
    public void readsIntAndBinderSkipsUnknownFieldsAndLeavesAbsentOnesEmpty() {
        Binder binder = new Binder();
        Parcel parcel = Parcel.obtain();
        int header = SafeParcelWriter.beginObjectHeader(parcel);
        // Field 7 is written first and is unknown to the reader, so the reader must skip it by its
        // stored length to reach fields 2 and 1.
        SafeParcelWriter.writeString(parcel, 7, "unknown", false);
        SafeParcelWriter.writeIBinder(parcel, 2, binder, false);
        SafeParcelWriter.writeInt(parcel, 1, 42);
        SafeParcelWriter.finishObjectHeader(parcel, header);
        zzgg full = read(parcel);
        assertEquals(42, full.zza);
        assertSame(binder, full.zzb.asBinder());

        Parcel empty = Parcel.obtain();
        // An object with a header and no fields must read as zero and null.
        SafeParcelWriter.finishObjectHeader(empty, SafeParcelWriter.beginObjectHeader(empty));
        zzgg none = read(empty);
        assertEquals(0, none.zza);
        assertNull(none.zzb);
        assertEquals(3, new l1().newArray(3).length);
    }
}
