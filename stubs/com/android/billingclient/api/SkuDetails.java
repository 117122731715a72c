// Stand-in for the Play Billing SkuDetails: a product id, title and price string.
package com.android.billingclient.api;

public class SkuDetails {
    private final String id;
    private final String title;
    private final String price;

    public SkuDetails(String id, String title, String price) {
        this.id = id;
        this.title = title;
        this.price = price;
    }

    public String d() {
        return id;
    }

    public String c() {
        return title;
    }

    public String b() {
        return price;
    }
}
