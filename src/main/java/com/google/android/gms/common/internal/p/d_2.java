/*
 * Sends zaaa telemetry records through the GoogleApi framework. Static key k, builder f and Api m
 * describe the API, and the constructor registers m with default settings. zaa wraps the send in a
 * TaskApiCall that declares required features and disables auto-resolution. Once the framework has
 * connected the e_2 client that f builds, the lambda casts the client's service to b_2, forwards
 * the record and completes the task with null.
 */
package com.google.android.gms.common.internal.p;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import com.google.android.gms.common.api.internal.RemoteCall;
import com.google.android.gms.common.api.internal.TaskApiCall;
import com.google.android.gms.common.internal.zaac;
import com.google.android.gms.common.internal.zaaa;

public final class d_2 extends com.google.android.gms.common.api.GoogleApi<com.google.android.gms.common.api.Api.ApiOptions.NoOptions>
        implements zaac {
    private static final com.google.android.gms.common.api.Api.ClientKey<e_2> k = new com.google.android.gms.common.api.Api.ClientKey<>();
    private static final com.google.android.gms.common.api.Api.AbstractClientBuilder<e_2, com.google.android.gms.common.api.Api.ApiOptions.NoOptions> l = new f();
    /**
     * k and l are declared first because static fields initialize in textual order; m reads both,
     * and moving it above them would pass nulls into the Api.
     */
    private static final com.google.android.gms.common.api.Api<com.google.android.gms.common.api.Api.ApiOptions.NoOptions> m = new com.google.android.gms.common.api.Api<>("ClientTelemetry.API", l, k);

    public d_2(Context context) {
        super(context, m, com.google.android.gms.common.api.Api.ApiOptions.NO_OPTIONS, com.google.android.gms.common.api.GoogleApi.Settings.DEFAULT_SETTINGS);
    }

    @Override
    public final Task<Void> zaa(final zaaa data) {
        TaskApiCall.Builder<e_2, Void> builder = TaskApiCall.builder();
        // The call declares the feature set held in zae.zaa, which e_2 reports through zae.zab.
        builder.setFeatures(com.google.android.gms.internal.base.zae.zaa);
        // Passing false keeps this call from being retried automatically.
        builder.setAutoResolveMissingFeatures(false);
        builder.run((RemoteCall<e_2, TaskCompletionSource<Void>>) (client, taskSource) -> {
            ((b_2) client.getService()).b(data);
            taskSource.setResult(null);
        });
        // The returned Task succeeds only after b returns without throwing and setResult(null)
        // runs.
        return doBestEffortWrite(builder.build());
    }
}
