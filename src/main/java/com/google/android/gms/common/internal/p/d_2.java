package com.google.android.gms.common.internal.p;

import android.content.Context;

import b.a.a.a.e.g;
import b.a.a.a.e.h;

import com.google.android.gms.common.api.internal.n;
import com.google.android.gms.common.api.internal.p;
import com.google.android.gms.common.internal.r;
import com.google.android.gms.common.internal.zaaa;

/**
 * Entry point for sending client telemetry; each call is queued as a task against the bound
 * service.
 */
public final class d_2 extends com.google.android.gms.common.api.e_2<com.google.android.gms.common.api.a_2.d_2.c_2>
        implements r {
    private static final com.google.android.gms.common.api.a_2.g<e_2> k = new com.google.android.gms.common.api.a_2.g<>();
    private static final com.google.android.gms.common.api.a_2.a_3<e_2, com.google.android.gms.common.api.a_2.d_2.c_2> l = new f();
    /**
     * The API name, builder and key tie this API to the client class e_2; changing any one alone
     * breaks client lookup.
     */
    private static final com.google.android.gms.common.api.a_2<com.google.android.gms.common.api.a_2.d_2.c_2> m = new com.google.android.gms.common.api.a_2<>("ClientTelemetry.API", l, k);

    public d_2(Context context) {
        super(context, m, com.google.android.gms.common.api.a_2.d_2.a, com.google.android.gms.common.api.e_2.a_2.c);
    }

    @Override
    public final g<Void> b(final zaaa data) {
        p.a_2 builder = p.a();
        builder.d(b.a.a.a.c.a.d_2.a);
        // Passing false to c keeps this call from being retried automatically.
        builder.c(false);
        // The task completes with null as soon as the one-way call is handed to the binder; it
        // does not wait for the service to process the data.
        builder.b((n<e_2, h>) (client, taskSource) -> {
            ((b_2) client.A()).b(data);
            taskSource.c(null);
        });
        return d(builder.a());
    }
}
