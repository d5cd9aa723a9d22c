/*
 * GmsClient that binds to the telemetry service. It supplies the start action, descriptor, feature
 * list and minimum version the connection uses. It turns the returned IBinder into a b_2,
 * preferring an in-process implementation and falling back to the a_2 proxy.
 */
package com.google.android.gms.common.internal.p;

import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import com.google.android.gms.common.Feature;

public final class e_2 extends com.google.android.gms.common.internal.GmsClient<IInterface> {
    public e_2(Context context, Looper looper, com.google.android.gms.common.internal.ClientSettings clientSettings,
            com.google.android.gms.common.api.internal.ConnectionCallbacks connectionCallbacks,
            com.google.android.gms.common.api.internal.OnConnectionFailedListener connectionFailedListener) {
        // The value 270 and all callbacks are passed unchanged to GmsClient.
        super(context, looper, 270, clientSettings, connectionCallbacks, connectionFailedListener);
    }

    @Override
    protected final IInterface createServiceInterface(IBinder iBinder) {
        // A null binder yields a null interface rather than a proxy.
        if (iBinder == null) {
            return null;
        }

        // queryLocalInterface returns the service object itself when it lives in this process, so
        // calls skip Binder marshalling; otherwise the instanceof check fails and a proxy is
        // built.
        IInterface intrfc = iBinder.queryLocalInterface("com.google.android.gms.common.internal.service.IClientTelemetryService");
        if (intrfc instanceof b_2) {
            return (b_2) intrfc;
        }

        return new a_2(iBinder);
    }

    @Override
    public final Feature[] getApiFeatures() {
        return com.google.android.gms.internal.base.zae.zab;
    }

    @Override
    protected final String getServiceDescriptor() {
        // This must match the descriptor used in a_2 and in createServiceInterface, or the local
        // lookup would never find the service.
        return "com.google.android.gms.common.internal.service.IClientTelemetryService";
    }

    @Override
    protected final String getStartServiceAction() {
        return "com.google.android.gms.common.telemetry.service.START";
    }

    @Override
    protected final boolean getUseDynamicLookup() {
        return true;
    }

    @Override
    public final int getMinApkVersion() {
        return 203390000;
    }
}
