// Stand-in for the billing "purchases updated" listener.
package app.billing.purchase;

import com.android.billingclient.api.Purchase;

import java.util.List;

@FunctionalInterface
public interface j {
    void a(g result, List<Purchase> purchases);
}
