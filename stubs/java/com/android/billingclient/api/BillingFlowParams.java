/* Stand-in for the billing service's client library: see BillingClient in this folder. */
package com.android.billingclient.api;

/**
 * Carries only a product id and type; the library's builder also takes other options.
 */
public class BillingFlowParams {
    private final String _sku;
    private final String _skuType;

    private BillingFlowParams(String sku, String skuType) {
        _sku = sku;
        _skuType = skuType;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public String getSku() {
        return _sku;
    }

    public String getSkuType() {
        return _skuType;
    }

    public static final class Builder {
        private String _sku;
        private String _skuType;

        public Builder setSku(String sku) {
            _sku = sku;
            return this;
        }

        public Builder setType(String skuType) {
            _skuType = skuType;
            return this;
        }

        public BillingFlowParams build() {
            return new BillingFlowParams(_sku, _skuType);
        }
    }
}
