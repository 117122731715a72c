/*
 * Holds a d_2 instance, product parameters and product details in a Callable, so the request runs
 * only when call() is invoked. Any RemoteException from the call goes to its caller.
 */
package c.a.a.a;

import android.os.RemoteException;

import com.android.billingclient.api.SkuDetails;

import java.util.Arrays;
import java.util.concurrent.Callable;

// Forwards a "subs" request for the stored product to the billing service's q3 call.
public final class x0 implements Callable {
    public final d_2 c_4;
    public final f_2 a;
    public final SkuDetails b;

    public x0(d_2 billingConnector, f_2 productParams, SkuDetails skuDetails) {
        this.c_4 = billingConnector;
        this.a = productParams;
        this.b = skuDetails;
    }

    @Override
    public final Object call() throws RemoteException {
        // The first argument is fixed at 5, and the list always holds one entry, taken from a.a().
        return d_2.o(this.c_4).q3(5, d_2.n(this.c_4).getPackageName(), Arrays.asList(new String[]{this.a.a()}), this.b.d(), "subs", null);
    }
}
