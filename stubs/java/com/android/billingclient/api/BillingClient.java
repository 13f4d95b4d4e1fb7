/*
 * Stand-in for the billing service's client library (com.android.billingclient 1.x), which no
 * registry here serves, with only what PurchaseService calls. It bills nothing and answers
 * unpaid: setup finishes OK, subscriptions are supported, a product query answers with those of
 * the stand-in's products that were asked for (none until a run adds one), the purchases and the
 * history answer with the owned purchases (none unless test code adds one), and a billing flow
 * is kept and answered USER_CANCELED with no purchases.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class BillingClient {
    public static final class BillingResponse {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
    }

    public static final class FeatureType {
        public static final String SUBSCRIPTIONS = "subscriptions";
    }

    public static final class SkuType {
        public static final String SUBS = "subs";
    }

    static final List<SkuDetails> products = new CopyOnWriteArrayList<>();
    static final List<Purchase> ownedPurchases = new CopyOnWriteArrayList<>();
    static final List<BillingFlowParams> launchedFlows = new CopyOnWriteArrayList<>();

    private final PurchasesUpdatedListener _listener;

    private BillingClient(PurchasesUpdatedListener listener) {
        _listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener _listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            _listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(_listener);
        }
    }

    public void startConnection(BillingClientStateListener listener) {
        listener.onBillingSetupFinished(BillingResponse.OK);
    }

    public int isFeatureSupported(String feature) {
        return BillingResponse.OK;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        List<SkuDetails> found = new ArrayList<>();
        for (SkuDetails details : products)
            if (params.getSkusList().contains(details.getSku()))
                found.add(details);
        listener.onSkuDetailsResponse(BillingResponse.OK, found);
    }

    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        launchedFlows.add(params);
        _listener.onPurchasesUpdated(BillingResponse.USER_CANCELED, null);
        return BillingResponse.OK;
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(BillingResponse.OK, new ArrayList<>(ownedPurchases));
    }

    public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener listener) {
        listener.onPurchaseHistoryResponse(BillingResponse.OK, new ArrayList<>(ownedPurchases));
    }
}
