/* Stand-in for the billing service's client library: see BillingClient in this folder. */
package com.android.billingclient.api;

import java.util.List;

/**
 * Takes its fields directly, unlike the library's Purchase, which parses them from purchase JSON
 * and a signature.
 */
public class Purchase {
    private final String _orderId;
    private final String _sku;
    private final String _purchaseToken;

    public Purchase(String orderId, String sku, String purchaseToken) {
        _orderId = orderId;
        _sku = sku;
        _purchaseToken = purchaseToken;
    }

    public String getOrderId() {
        return _orderId;
    }

    public String getSku() {
        return _sku;
    }

    public String getPurchaseToken() {
        return _purchaseToken;
    }

    public static class PurchasesResult {
        private final int _responseCode;
        private final List<Purchase> _purchasesList;

        PurchasesResult(int responseCode, List<Purchase> purchasesList) {
            _responseCode = responseCode;
            _purchasesList = purchasesList;
        }

        public int getResponseCode() {
            return _responseCode;
        }

        public List<Purchase> getPurchasesList() {
            return _purchasesList;
        }
    }
}
