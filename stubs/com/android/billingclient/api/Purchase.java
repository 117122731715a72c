// Stand-in for the Play Billing Purchase: product id, token, state (1 = purchased), acknowledged flag.
package com.android.billingclient.api;

public class Purchase {
    private final String productId;
    private final String token;
    private final int state;
    private final boolean acknowledged;

    /**
     * Built from fields here; the real Purchase parses purchase JSON and a signature.
     */
    public Purchase(String productId, String token, int state, boolean acknowledged) {
        this.productId = productId;
        this.token = token;
        this.state = state;
        this.acknowledged = acknowledged;
    }

    public String getProductId() {
        return productId;
    }

    public int b() {
        return state;
    }

    public String c() {
        return token;
    }

    public boolean e() {
        return acknowledged;
    }
}
