package com.google.android.gms.common.internal.p;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.internal.l;

/**
 * Builds the e_2 client for the telemetry API; the options are cast only to check their type and
 * are not used.
 */
final class f extends com.google.android.gms.common.api.a_2.a_3 {
    @Override
    public final com.google.android.gms.common.api.a_2.f b(Context context, Looper looper,
            com.google.android.gms.common.internal.e_2 clientSettings, Object options,
            com.google.android.gms.common.api.internal.f connectionCallbacks, l onConnectionFailedListener) {
        // Throws ClassCastException if options of another type are passed.
        com.google.android.gms.common.api.a_2.d_2.c_2 apiOptions = (com.google.android.gms.common.api.a_2.d_2.c_2) options;
        return new e_2(context, looper, clientSettings, connectionCallbacks, onConnectionFailedListener);
    }
}
