/* Stand-in for the billing service's client library: see BillingClient in this folder. */
package com.android.billingclient.api;

import java.util.List;

public class SkuDetailsParams {
    private final List<String> _skusList;

    private SkuDetailsParams(List<String> skusList) {
        _skusList = skusList;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public List<String> getSkusList() {
        return _skusList;
    }

    public static final class Builder {
        private List<String> _skusList;

        public Builder setSkusList(List<String> skusList) {
            _skusList = skusList;
            return this;
        }

        /** The stand-in's products are all of one type. */
        public Builder setType(String skuType) {
            return this;
        }

        public SkuDetailsParams build() {
            return new SkuDetailsParams(_skusList);
        }
    }
}
