/*
 * Parcelable.Creator that rebuilds zzgg objects from a SafeParcel-formatted Parcel. It reads the
 * object header to find the end position and loops over field headers until it reaches that end.
 * Field 1 is read as an int, field 2 as an IBinder, and any other id is skipped. After the loop it
 * checks that reading stopped at the end position.
 */
package com.google.android.gms.wearable.internal;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

public final class l1 implements Parcelable.Creator {
    @Override
    public final Object[] newArray(int size) {
        // Returns a zzgg array of the requested size, as Parcelable.Creator requires.
        return new zzgg[size];
    }

    @Override
    public final Object createFromParcel(Parcel parcel) {
        // Fields absent from the parcel keep these defaults, 0 and null, in the built zzgg.
        int intValue = 0;
        int end = com.google.android.gms.common.internal.safeparcel.SafeParcelReader.validateObjectHeader(parcel);
        IBinder iBinder = null;
        while (parcel.dataPosition() < end) {
            int header = com.google.android.gms.common.internal.safeparcel.SafeParcelReader.readHeader(parcel);
            int fieldId = com.google.android.gms.common.internal.safeparcel.SafeParcelReader.getFieldId(header);
            if (fieldId == 1) {
                intValue = com.google.android.gms.common.internal.safeparcel.SafeParcelReader.readInt(parcel, header);
            } else if (fieldId != 2) {
                // Skipping by the header's size lets a parcel with extra fields still parse.
                com.google.android.gms.common.internal.safeparcel.SafeParcelReader.skipUnknownField(parcel, header);
            } else {
                iBinder = com.google.android.gms.common.internal.safeparcel.SafeParcelReader.readIBinder(parcel, header);
            }
        }
        // ensureAtEnd checks that the position landed exactly on end, so a field overrunning the
        // object is not silently accepted.
        com.google.android.gms.common.internal.safeparcel.SafeParcelReader.ensureAtEnd(parcel, end);
        return new zzgg(intValue, iBinder);
    }
}
