// Stand-in for the purchase flow parameters: the product to buy.
package app.billing.purchase;

import com.android.billingclient.api.SkuDetails;

public class f_2 {
    final SkuDetails sku;

    f_2(SkuDetails sku) {
        this.sku = sku;
    }

    public static Builder e() {
        return new Builder();
    }

    public static class Builder {
        private SkuDetails sku;

        public Builder b(SkuDetails sku) {
            this.sku = sku;
            return this;
        }

        public f_2 a() {
            return new f_2(sku);
        }
    }
}
