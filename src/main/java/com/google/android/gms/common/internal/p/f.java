/*
 * Builder the telemetry Api in d_2 uses to create its client. buildClient returns a new e_2 wired
 * with the given context, looper, settings and callbacks; the options play no other part.
 */
package com.google.android.gms.common.internal.p;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.internal.OnConnectionFailedListener;

final class f extends com.google.android.gms.common.api.Api.AbstractClientBuilder {
    @Override
    public final com.google.android.gms.common.api.Api.Client buildClient(Context context, Looper looper,
            com.google.android.gms.common.internal.ClientSettings clientSettings, Object options,
            com.google.android.gms.common.api.internal.ConnectionCallbacks connectionCallbacks, OnConnectionFailedListener onConnectionFailedListener) {
        // The cast fails with ClassCastException unless options is null or a NoOptions; the cast
        // value is then unused.
        com.google.android.gms.common.api.Api.ApiOptions.NoOptions apiOptions = (com.google.android.gms.common.api.Api.ApiOptions.NoOptions) options;
        return new e_2(context, looper, clientSettings, connectionCallbacks, onConnectionFailedListener);
    }
}
