package com.google.android.gms.common.internal.p;

import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import com.google.android.gms.common.Feature;

/**
 * Binds to the telemetry service with service id 270; B and C must name the same service as the
 * proxy.
 */
public final class e_2 extends com.google.android.gms.common.internal.f {
    public e_2(Context context, Looper looper, com.google.android.gms.common.internal.e_2 clientSettings,
            com.google.android.gms.common.api.internal.f connectionCallbacks,
            com.google.android.gms.common.api.internal.l connectionFailedListener) {
        super(context, looper, 270, clientSettings, connectionCallbacks, connectionFailedListener);
    }

    @Override
    protected final IInterface r(IBinder iBinder) {
        // A null binder means no connection, so no interface is returned.
        if (iBinder == null) {
            return null;
        }

        // In the same process the local object is used directly; otherwise calls go through the
        // proxy.
        IInterface intrfc = iBinder.queryLocalInterface("com.google.android.gms.common.internal.service.IClientTelemetryService");
        if (intrfc instanceof b_2) {
            return (b_2) intrfc;
        }

        return new a_2(iBinder);
    }

    @Override
    public final Feature[] u() {
        return b.a.a.a.c.a.d_2.b;
    }

    @Override
    protected final String B() {
        return "com.google.android.gms.common.internal.service.IClientTelemetryService";
    }

    @Override
    protected final String C() {
        return "com.google.android.gms.common.telemetry.service.START";
    }

    @Override
    protected final boolean F() {
        return true;
    }

    @Override
    public final int p() {
        // Minimum service version the connection requires.
        return 203390000;
    }
}
