/* Stand-in for the billing service's client library: see BillingClient in this folder. */
package com.android.billingclient.api;

public class SkuDetails {
    private final String _sku;
    private final String _price;

    public SkuDetails(String sku, String price) {
        _sku = sku;
        _price = price;
    }

    public String getSku() {
        return _sku;
    }

    public String getPrice() {
        return _price;
    }
}
