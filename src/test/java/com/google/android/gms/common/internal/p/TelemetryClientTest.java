/*
 * Robolectric tests of the telemetry classes e_2 and d_2 that run without a Play Services
 * connection. The first test passes e_2.createServiceInterface three binders: null, a Binder that
 * has attached the service interface to itself, and a plain Binder whose onTransact records the
 * transaction code, flags and parcelled zaaa value, so the proxy's wire format can be read back.
 * The second test replaces GoogleApi.doBestEffortWrite with a shadow that stores the TaskApiCall
 * it is given, then checks that call's declared features and retry flag.
 */
package com.google.android.gms.common.internal.p;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Parcel;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.google.android.gms.common.api.internal.OnConnectionFailedListener;
import com.google.android.gms.common.api.internal.TaskApiCall;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.zaaa;
import com.google.android.gms.internal.base.zae;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * L2: the telemetry client. Its remote call needs a client connected to Play Services, which this
 * machine does not have, so the call is checked as built and the proxy against a binder here.
 */
@RunWith(RobolectricTestRunner.class)
public class TelemetryClientTest {
    /**
     * Interface token under which the local binder registers and which the remote binder demands
     * through enforceInterface; a mismatch makes enforceInterface throw, so the proxy must write
     * exactly this token.
     */
    private static final String DESCRIPTOR = "com.google.android.gms.common.internal.service.IClientTelemetryService";

    /** Keeps the call that d_2 hands to GoogleApi instead of sending it to Play Services. */
    @Implements(GoogleApi.class)
    public static class KeepWrittenCall {
        /**
         * Static so that the test can read the call after the shadowed method returns; it holds
         * only the most recent call and nothing resets it between tests.
         */
        static TaskApiCall<?, ?> written;

        /**
         * Replaces the real write for tests that install this shadow, so nothing leaves the
         * process; an already-completed task with a null result lets the caller go on as if the
         * write had finished.
         */
        @Implementation
        protected <TResult, A extends com.google.android.gms.common.api.Api.AnyClient> Task<TResult> doBestEffortWrite(
                TaskApiCall<A, TResult> call) {
            written = call;
            return Tasks.forResult(null);
        }
    }

    /**
     * Registers itself with attachInterface, so a lookup of DESCRIPTOR on this binder finds this
     * object; the test expects this same object back, not a wrapper.
     */
    private static final class LocalService extends Binder implements b_2 {
        LocalService() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Left empty because the test checks only identity and never calls it.
         */
        @Override
        public void b(zaaa data) {
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    /**
     * Has no attached interface, so a caller can reach it only through transact; it stores what
     * arrives instead of doing any work.
     */
    private static final class RemoteService extends Binder {
        int code;
        int flags;
        /**
         * Starts at -1 so that a transaction without a zaaa stays distinguishable from one that
         * carried a value.
         */
        int telemetry = -1;

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            this.code = code;
            this.flags = flags;
            // Consumes the interface token the proxy wrote first, and throws if it is not
            // DESCRIPTOR.
            data.enforceInterface(DESCRIPTOR);
            // A zero int marks a null argument; a non-zero one is followed by the zaaa's own
            // fields, which CREATOR reads.
            if (data.readInt() != 0) {
                telemetry = zaaa.CREATOR.createFromParcel(data).zaa();
            }
            // Returning true reports the transaction code as handled.
            return true;
        }
    }

    /**
     * Builds e_2 with the Robolectric application, the main looper, default ClientSettings and
     * no-op callbacks, since these tests never connect.
     */
    private static e_2 client() {
        Context context = RuntimeEnvironment.getApplication();
        return new e_2(context, Looper.getMainLooper(), ClientSettings.createDefault(context),
                new ConnectionCallbacks() {
                    @Override
                    public void onConnected(Bundle bundle) {
                    }

                    @Override
                    public void onConnectionSuspended(int cause) {
                    }
                },
                new OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(ConnectionResult result) {
                    }
                });
    }

    @Test
    public void serviceInterfaceIsTheLocalObjectOrAProxyThatSendsOneWayTransactionOne() throws Exception {
        e_2 client = client();
        // A null binder is expected to give a null interface.
        assertNull(client.createServiceInterface(null));
        LocalService local = new LocalService();
        // assertSame requires the very binder back, unwrapped.
        assertSame(local, client.createServiceInterface(local));

        RemoteService remote = new RemoteService();
        IInterface proxy = client.createServiceInterface(remote);
        // For a binder without the interface the result must be an a_2 that also implements b_2,
        // as the cast on the next line needs.
        assertTrue(proxy instanceof a_2);
        ((b_2) proxy).b(new zaaa(7, null));
        // Sending a zaaa holding 7 must produce transaction code 1, with only the one-way flag
        // set, and 7 read back on the receiving side.
        assertEquals(1, remote.code);
        assertEquals(IBinder.FLAG_ONEWAY, remote.flags);
        assertEquals(7, remote.telemetry);
    }

    /**
     * Config installs the shadow and has Robolectric instrument GoogleApi so the shadow can take
     * over its method for this test only.
     */
    @Test
    @Config(shadows = KeepWrittenCall.class, instrumentedPackages = "com.google.android.gms.common.api.GoogleApi")
    public void callIsBuiltWithTheTelemetryFeatureAndNoAutomaticRetry() {
        // The shadow captures the call built for this zaaa instead of running it.
        new d_2(RuntimeEnvironment.getApplication()).zaa(new zaaa(7, null));
        // The call must declare exactly one feature, zae.zaa.
        assertArrayEquals(new Feature[]{zae.zaa}, KeepWrittenCall.written.zaa());
        // It must also not ask for missing features to be resolved automatically.
        assertFalse(KeepWrittenCall.written.shouldAutoResolveMissingFeatures());
    }
}
