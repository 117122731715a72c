/*
 * Wraps the billing client for four one-shot tasks: checking purchase history, looking up product
 * details, buying one product and consuming a purchase. Each constructor stores the inputs and the
 * one listener its task needs, then calls startConnection, which builds the client and registers a
 * connection callback. When a() fires, that callback runs the flow for the stored BillingType, and
 * when b() fires it reports failure to that type's listener. Each flow's result handler notifies
 * its listener and then calls billingClient.c(). The type passed in must match the constructor
 * used, since every other listener and input stays null.
 */
package app;

import android.app.Activity;
import android.content.Context;

import app.billing.purchase.a_2;
import app.billing.purchase.c_2;
import app.billing.purchase.e_2;
import app.billing.purchase.f_2;
import app.billing.purchase.g;
import app.billing.purchase.h;
import app.billing.purchase.j;
import app.billing.purchase.k;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.util.List;

/**
 * Each instance serves one BillingType, so only the fields set by its constructor are filled in.
 */
public class BillingClientHelper {

    // Activity
    public Activity activity;

    // SkuDetails
    public SkuDetails skuDetails;

    // SKUList
    public List<String> skuList;

    // BillingClient
    public c_2 billingClient;

    // Listener
    public PurchaseListener purchaseListener;
    public ConsumeListener consumeListener;
    public HistoryListener historyListener;
    public SkuListListener skuListListener;


    // Constructor for purchase
    public BillingClientHelper(Activity activity, BillingType type, SkuDetails skuDetails, PurchaseListener purchaseListener) {
        // The fields are assigned before startConnection because its connection callback reads
        // them.
        this.activity = activity;
        this.purchaseListener = purchaseListener;
        this.skuDetails = skuDetails;
        // The client is built on the application context, while the Activity is kept for
        // launchPurchaseFlow.
        startConnection(activity.getApplicationContext(), type);
    }

    // Constructor for consume
    public BillingClientHelper(Context context, BillingType type, ConsumeListener consumeListener) {
        this.consumeListener = consumeListener;
        startConnection(context, type);
    }

    // Constructor for purchase history
    public BillingClientHelper(Context context, BillingType type, HistoryListener historyListener) {
        this.historyListener = historyListener;
        startConnection(context, type);
    }

    // Constructor for sku list
    public BillingClientHelper(Context context, BillingType type, List<String> skuList, SkuListListener skuListListener) {
        this.skuListListener = skuListListener;
        this.skuList = skuList;
        startConnection(context, type);
    }

    // Purchase state 1 means the item is purchased.
    public final void handlePurchaseHistory() {
        List<Purchase> history = queryPurchases();
        // Only the first purchase returned is checked; a null or empty list counts as failure, the
        // same as a first purchase whose b() is not 1.
        if (history != null && history.size() > 0 && history.get(0).b() == 1) {
            ScreenshotUtil.logInfo("PURCHASE HISTORY PURCHASED");
            historyListener.onHistorySuccess();
        } else
            historyListener.onHistoryFailure();
        billingClient.c();
    }

    /**
     * Needs at least one purchase from queryPurchases, since get(0) on an empty list throws before
     * any consume request is sent.
     */
    public final void consumePurchase() {
        List<Purchase> purchases = queryPurchases();
        h consumeParams = h.b()
                .b(purchases.get(0).c()).a();
        billingClient.b(consumeParams, this::handleConsume);
    }

    private void handleConsume(g billingResult, String s) {
        // Only a result whose b() is 0 counts as success; the string argument is ignored.
        if (billingResult.b() == 0)
            consumeListener.onConsumeSuccess();
        else
            consumeListener.onConsumeFailure();
        billingClient.c();
    }


    /**
     * Only the PURCHASE type gets a listener that routes updates to handlePurchase; every other
     * type gets a no-op, so updates reaching it are dropped.
     */
    public final j createPurchaseListener(BillingType billingType) {
        return billingType == BillingType.PURCHASE ?
                (billingResult, purchases) -> handlePurchase(billingResult, purchases) :
                (billingResult, purchases) -> {
                };
    }

    /**
     * Uses skuDetails and activity, which only the purchase constructor sets.
     */
    public final void launchPurchaseFlow() {
        f_2 productParams =
                f_2.e()
                        .b(skuDetails)
                        .a();
        billingClient.d(activity, productParams);
    }


    private void handlePurchase(g billingResult, List<Purchase> purchases) {
        // A null or empty purchase list is reported as failure even when b() is 0, and the logged
        // value is that b() code.
        if (billingResult.b() == 0 && purchases != null && purchases.size() > 0) {
            Purchase purchase = purchases.get(0);
            if (purchase.b() == 1) {
                ScreenshotUtil.logInfo("**************      PURCHASING DONE      **************");
                // The purchase is acknowledged only when e() is false, with parameters built from
                // purchase.c(); handleAcknowledge then reports the outcome.
                if (!purchase.e()) {
                    a_2 acknowledgeParams =
                            a_2.b()
                                    .b(purchase.c())
                                    .a();
                    billingClient.a(acknowledgeParams, this::handleAcknowledge);
                }
                // Returns before the billingClient.c() call at the end, so on this path only
                // handleAcknowledge makes that call, and only when an acknowledgement was sent.
                return;
            } else
                purchaseListener.onPurchaseCancel();
        } else {
            ScreenshotUtil.logInfo("PURCHASING ERROR! " + billingResult.b());
            purchaseListener.onPurchaseFailure();
        }
        billingClient.c();
    }

    private void handleAcknowledge(g billingResult) {
        if (billingResult.b() == 0)
            purchaseListener.onPurchaseSuccess();
        else {
            // The failure log adds billingResult.a() to give more detail than the numeric code.
            ScreenshotUtil.logInfo("BILLING ACKNOWLEDGE ERROR debugMessage : " + billingResult.a());
            purchaseListener.onPurchaseFailure();
        }
        billingClient.c();
    }

    public final List<Purchase> queryPurchases() {
        // Always queries with the fixed type "inapp" and returns a() of that result, which callers
        // must treat as possibly null.
        return billingClient.f("inapp").a();
    }

    /**
     * Reads the list passed in rather than the skuList field, and the query type is fixed to
     * "inapp".
     */
    public final void querySkuDetails(List<String> skuList) {
        k.a_2 params = k.c();
        params.b(skuList).c("inapp");
        billingClient.g(params.a(), this::handleSkuList);
    }

    private void handleSkuList(g billingResult, List<SkuDetails> skuDetailsList) {
        // An empty or null details list counts as failure even when b() is 0, so onSkuListSuccess
        // always gets at least one entry.
        if (billingResult.b() == 0 && skuDetailsList != null && skuDetailsList.size() > 0)
            skuListListener.onSkuListSuccess(skuDetailsList);
        else
            skuListListener.onSkuListFailure();
        billingClient.c();
    }


    // Builds the client and runs the requested billing action once the service is connected.
    public final void startConnection(Context context, BillingType type) {
        // Copied into a final local so the anonymous callback below can switch on it.
        final BillingType billingType = type;
        billingClient = c_2.e(context).c(createPurchaseListener(type)).b().a();

        billingClient.h(new e_2() {
            @Override
            public void a(g billingResult) {
                // Only one branch runs per connection, so one helper carries out exactly one
                // billing task.
                switch (billingType) {
                    case PURCHASE_HISTORY:
                        invokePurchaseHistory(BillingClientHelper.this);
                        break;
                    case SKU_LIST:
                        invokeSkuList(BillingClientHelper.this, skuList);
                        break;
                    case PURCHASE:
                        invokePurchase(BillingClientHelper.this);
                        break;
                    case CONSUME:
                        invokeConsume(BillingClientHelper.this);
                        break;
                }
            }

            @Override
            public void b() {
                ScreenshotUtil.logInfo("BILLING SERVICE DISCONNECTED");
                // Tells the listener of the active type that the task failed; the other listeners
                // may be null and are never touched.
                switch (billingType) {
                    case PURCHASE_HISTORY:
                        historyListener.onHistoryFailure();
                        break;
                    case SKU_LIST:
                        skuListListener.onSkuListFailure();
                        break;
                    case PURCHASE:
                        purchaseListener.onPurchaseFailure();
                        break;
                    case CONSUME:
                        consumeListener.onConsumeFailure();
                        break;
                }
            }
        });

    }

    /**
     * These static forwarders let the anonymous callback start a flow on the outer instance, which
     * it passes as BillingClientHelper.this.
     */
    public static void invokePurchaseHistory(BillingClientHelper helper) {
        helper.handlePurchaseHistory();
    }

    public static void invokeSkuList(BillingClientHelper helper, List<String> skuList) {
        helper.querySkuDetails(skuList);
    }

    public static void invokePurchase(BillingClientHelper helper) {
        helper.launchPurchaseFlow();
    }

    public static void invokeConsume(BillingClientHelper helper) {
        helper.consumePurchase();
    }

    public interface PurchaseListener {
        void onPurchaseSuccess();
        void onPurchaseFailure();
        void onPurchaseCancel();
    }

    public interface ConsumeListener {
        void onConsumeSuccess();
        void onConsumeFailure();
    }

    public interface HistoryListener {
        void onHistorySuccess();
        void onHistoryFailure();
    }

    public interface SkuListListener {
        void onSkuListSuccess(List<SkuDetails> skuDetailsList);
        void onSkuListFailure();
    }

    /**
     * Each value pairs with one constructor, one listener type and one flow chosen in
     * startConnection.
     */
    public enum BillingType {
        PURCHASE_HISTORY, SKU_LIST, PURCHASE, CONSUME
    }

}
