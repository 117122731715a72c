// Stand-in for the Play BillingClient (no store here): answers from the static products/purchases
// lists, which are empty unless a test fills them; every result is posted to the main looper.
package app.billing.purchase;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Products and purchases are static, so every instance shares them, and the context and product
 * type arguments are ignored.
 */
public class c_2 {
    public static List<SkuDetails> products = new ArrayList<>();
    public static List<Purchase> purchases = new ArrayList<>();
    public static Purchase nextPurchase = null;

    private static final int OK = 0;
    private static final int USER_CANCELED = 1;
    private static final int ITEM_NOT_OWNED = 8;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final j purchasesListener;
    private boolean ended;

    public interface SkuDetailsListener {
        void a(g result, List<SkuDetails> list);
    }

    public interface AcknowledgeListener {
        void a(g result);
    }

    public interface ConsumeListener {
        void a(g result, String token);
    }

    public static class PurchasesResult {
        private final List<Purchase> list;

        PurchasesResult(List<Purchase> list) {
            this.list = list;
        }

        public List<Purchase> a() {
            return list;
        }
    }

    public static class Builder {
        private j listener;

        Builder() {
        }

        public Builder c(j listener) {
            this.listener = listener;
            return this;
        }

        public Builder b() {
            return this; // pending purchases: nothing to switch on here
        }

        /**
         * Builds without checking for a listener or the pending-purchases switch, both of which
         * the real builder requires.
         */
        public c_2 a() {
            return new c_2(listener);
        }
    }

    private c_2(j listener) {
        this.purchasesListener = listener;
    }

    public static Builder e(Context context) {
        return new Builder();
    }

    // startConnection
    public void h(e_2 listener) {
        final boolean wasEnded = ended;
        main.post(() -> {
            if (wasEnded) listener.b();
            else listener.a(new g(OK, ""));
        });
    }

    // endConnection
    public void c() {
        ended = true;
    }

    // queryPurchases
    public PurchasesResult f(String type) {
        // Returns every stored purchase whatever the type, where the real query filters by product
        // type.
        return new PurchasesResult(new ArrayList<>(purchases));
    }

    // querySkuDetailsAsync
    public void g(k params, SkuDetailsListener listener) {
        main.post(() -> {
            List<SkuDetails> found = new ArrayList<>();
            for (SkuDetails sku : products) {
                if (params.skus.contains(sku.d())) found.add(sku);
            }
            listener.a(new g(OK, ""), found);
        });
    }

    // launchBillingFlow
    public g d(Activity activity, f_2 params) {
        // A launch with no queued purchase for this product reports a user cancel instead of
        // showing a purchase screen.
        main.post(() -> {
            Purchase p = nextPurchase;
            boolean match = p != null && params.sku != null
                    && params.sku.d() != null && params.sku.d().equals(p.getProductId());
            if (match) {
                purchases.add(p);
                nextPurchase = null;
            }
            if (purchasesListener == null) return;
            if (match) purchasesListener.a(new g(OK, ""), Collections.singletonList(p));
            else purchasesListener.a(new g(USER_CANCELED, "user cancelled"), null);
        });
        return new g(OK, "");
    }

    // acknowledgePurchase: the stored purchase is replaced by an acknowledged copy
    public void a(a_2 params, AcknowledgeListener listener) {
        main.post(() -> {
            int i = indexOfToken(params.token);
            if (i < 0) {
                listener.a(new g(ITEM_NOT_OWNED, "item not owned"));
                return;
            }
            Purchase p = purchases.get(i);
            purchases.set(i, new Purchase(p.getProductId(), p.c(), p.b(), true));
            listener.a(new g(OK, ""));
        });
    }

    // consumeAsync
    public void b(h params, ConsumeListener listener) {
        main.post(() -> {
            int i = indexOfToken(params.token);
            if (i < 0) {
                listener.a(new g(ITEM_NOT_OWNED, "item not owned"), params.token);
                return;
            }
            purchases.remove(i);
            listener.a(new g(OK, ""), params.token);
        });
    }

    private static int indexOfToken(String token) {
        for (int i = 0; i < purchases.size(); i++) {
            if (purchases.get(i).c() != null && purchases.get(i).c().equals(token)) return i;
        }
        return -1;
    }
}
