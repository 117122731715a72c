/*
 * Holds six arguments in a Callable so the request runs only when call() is invoked, and any
 * RemoteException is thrown to whoever invokes it. The stored int becomes the first argument, the
 * package name comes from d_2.n(f), and b.d() is passed as the product argument.
 */
package c.a.a.a;

import android.os.Bundle;
import android.os.RemoteException;

import com.android.billingclient.api.SkuDetails;

import java.util.concurrent.Callable;

// Forwards the stored request arguments to the billing service's v3 call.
public final class w0 implements Callable {
    public final d_2 f;
    public final int a;
    public final SkuDetails b;
    public final String c_4;
    public final f_2 d;
    public final Bundle e;

    public w0(d_2 billingConnector, int n, SkuDetails skuDetails, String type, f_2 productParams, Bundle bundle) {
        this.f = billingConnector;
        this.a = n;
        this.b = skuDetails;
        this.c_4 = type;
        this.d = productParams;
        this.e = bundle;
    }

    @Override
    public final Object call() throws RemoteException {
        // The fifth argument is always null.
        return d_2.o(this.f).v3(this.a, d_2.n(this.f).getPackageName(), this.b.d(), this.c_4, null, this.e);
    }
}
