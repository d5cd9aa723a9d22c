package com.google.android.gms.common.internal.p;

import android.os.IBinder;
import android.os.Parcel;

import b.a.a.a.c.a.c_2;

import com.google.android.gms.common.internal.zaaa;

/**
 * Client-side proxy that sends calls across the binder to the telemetry service; the descriptor
 * string must match the one the service side checks.
 */
public final class a_2 extends b.a.a.a.c.a.b_2 implements b_2 {
    a_2(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.common.internal.service.IClientTelemetryService");
    }

    @Override
    public final void b(zaaa data) {
        Parcel parcel = a();
        c_2.c(parcel, data);
        // Transaction code 1 selects the service's only method, so the order must match the
        // service's method list.
        e(1, parcel);
    }
}
