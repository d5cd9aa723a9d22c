/*
 * Client-side Binder proxy for the telemetry service descriptor. The constructor pairs the remote
 * IBinder with that descriptor string, and b writes its zaaa argument into a Parcel from zaa() and
 * hands that Parcel to zac with code 1.
 */
package com.google.android.gms.common.internal.p;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.internal.base.zad;

import com.google.android.gms.common.internal.zaaa;

public final class a_2 extends com.google.android.gms.internal.base.zab implements b_2 {
    a_2(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.common.internal.service.IClientTelemetryService");
    }

    @Override
    public final void b(zaaa data) throws RemoteException {
        Parcel parcel = zaa();
        zad.zaa(parcel, data);
        // Code 1 is the only transaction this proxy sends, so the receiving side must map it to b.
        zac(1, parcel);
    }
}
