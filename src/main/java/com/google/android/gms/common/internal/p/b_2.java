/*
 * Binder interface with a single call, b, taking one zaaa value; a_2 is its remote proxy.
 */
package com.google.android.gms.common.internal.p;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.common.internal.zaaa;

public interface b_2 extends IInterface {
    void b(zaaa data) throws RemoteException;

}
