package com.android.billingclient.api;

import java.util.List;

/**
 * Test code alone sets up the billing stand-in: its products, and the purchases that it owns.
 */
public final class BillingStandIn {
    private BillingStandIn() {
    }

    public static void reset() {
        BillingClient.products.clear();
        BillingClient.ownedPurchases.clear();
        BillingClient.launchedFlows.clear();
    }

    public static void offer(String sku, String price) {
        BillingClient.products.add(new SkuDetails(sku, price));
    }

    public static void own(String orderId, String sku, String purchaseToken) {
        BillingClient.ownedPurchases.add(new Purchase(orderId, sku, purchaseToken));
    }

    public static List<BillingFlowParams> launchedFlows() {
        return BillingClient.launchedFlows;
    }
}
