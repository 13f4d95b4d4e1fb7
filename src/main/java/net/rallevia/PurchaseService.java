/*
 * Wraps the billing client for one subscription product, and every operation goes through
 * executeBilling, which connects on demand and then runs the operation. Purchases found by the
 * update listener, the current-purchase query or the history query all go to processPurchases,
 * which reports matching receipts to SurfaceActivity. All operations share the connection flag and
 * the lazily built client. Callers need no set order, but initializeBilling sets up availability,
 * price and owned-subscription state once the activity's scripting bridge is active.
 */
package net.rallevia;

import android.support.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.List;

class PurchaseService {
    private static final String HostingPassSku = "hosting";

    private SurfaceActivity _activity;

    private BillingClient mBillingClient;
    /**
     * Set true only by a successful setup callback and false on disconnect; while it is false, the
     * next executeBilling starts a new connection.
     */
    private boolean billingClientConnected;

    PurchaseService(SurfaceActivity activity) {
        _activity = activity;
    }

    /**
     * Every call made while not connected starts its own connection attempt, and its runnable runs
     * inside the setup callback only if that attempt reports OK; otherwise the runnable is
     * dropped. When already connected, the runnable is posted to the main handler instead of being
     * run inline.
     */
    private void executeBilling(final Runnable runnable) {
        if (billingClientConnected) {
            // Billing client is already connected, post runnable to the main handler.
            _activity.getMainHandler().post(runnable);
        } else {
            if (mBillingClient == null) {
                // Billing client is not initialized.
                mBillingClient = BillingClient.newBuilder(_activity).setListener(new PurchasesUpdatedListener() {
                    @Override
                    public void onPurchasesUpdated(int responseCode, @Nullable List<Purchase> purchases) {
                        if (responseCode == BillingClient.BillingResponse.OK) {
                            processPurchases(purchases);
                        }
                    }
                }).build();
            }

            // Try to connect.
            mBillingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(int responseCode) {
                    if (responseCode == BillingClient.BillingResponse.OK) {
                        billingClientConnected = true;
                        if (runnable != null) {
                            runnable.run();
                        }
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                    billingClientConnected = false;
                }
            });
        }
    }

    void initializeBilling() {
        executeBilling(new Runnable() {
            @Override
            public void run() {
                // Posting again moves the bridge check onto the main handler; each of the three
                // calls that follow re-enters executeBilling, which now finds the client connected
                // and posts its own runnable.
                _activity.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (_activity.isScriptingBridgeActivated()) {
                            updatePurchaseEnabled();
                            retrieveProducts();
                            retrievePurchase();
                        }
                    }
                });
            }
        });
    }

    private void updatePurchaseEnabled() {
        executeBilling(new Runnable() {
            @Override
            public void run() {
                // Purchases are allowed only when the device reports subscription support with an
                // OK response.
                boolean enabled = mBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS) == BillingClient.BillingResponse.OK;
                _activity.setPurchaseEnabled(enabled);
            }
        });
    }

    private void retrieveProducts() {
        executeBilling(new Runnable() {
            @Override
            public void run() {
                List<String> skuList = new ArrayList<>();
                skuList.add(HostingPassSku);
                SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);
                mBillingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(int responseCode, List skuDetailsList) {
                        if (responseCode == BillingClient.BillingResponse.OK && skuDetailsList != null) {
                            for (Object skuDetailsObject : skuDetailsList) {
                                SkuDetails skuDetails = (SkuDetails) skuDetailsObject;
                                // The query asks for one SKU, but the returned list is still
                                // filtered, so only the hosting entry sets the displayed price.
                                if (HostingPassSku.equals(skuDetails.getSku())) {
                                    String productPrice = skuDetails.getPrice();
                                    _activity.setPurchaseProduct(productPrice);
                                }
                            }
                        }
                    }
                });
            }
        });
    }

    void makePurchase() {
        executeBilling(new Runnable() {
            @Override
            public void run() {
                BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                        .setSku(HostingPassSku)
                        .setType(BillingClient.SkuType.SUBS) // SkuType.SUBS for subscription
                        .build();
                // The outcome arrives asynchronously in the PurchasesUpdatedListener set when the
                // client was built, not here.
                mBillingClient.launchBillingFlow(_activity, flowParams);
            }
        });
    }

    private void retrievePurchase() {
        executeBilling(new Runnable() {
            @Override
            public void run() {
                // Synchronous query for the subscriptions the client currently knows as owned; a
                // non-OK result is ignored.
                Purchase.PurchasesResult result = mBillingClient.queryPurchases(BillingClient.SkuType.SUBS);
                if (result.getResponseCode() == BillingClient.BillingResponse.OK) {
                    processPurchases(result.getPurchasesList());
                }
            }
        });
    }

    void restorePurchase() {
        executeBilling(new Runnable() {
            @Override
            public void run() {
                // Unlike queryPurchases, this fetches purchase history asynchronously from the
                // billing service; the results reach the same processPurchases path.
                mBillingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.SUBS, new PurchaseHistoryResponseListener() {
                    @Override
                    public void onPurchaseHistoryResponse(int responseCode, List<Purchase> purchases) {
                        if (responseCode == BillingClient.BillingResponse.OK) {
                            processPurchases(purchases);
                        }
                    }
                });
            }
        });
    }

    /**
     * A null list is skipped; each purchase whose SKU equals the hosting SKU passes its order id
     * and token to the activity, so several matches mean several calls in list order.
     */
    private void processPurchases(List<Purchase> purchases) {
        if (purchases != null) {
            for(Purchase item : purchases) {
                if (item.getSku().equals(HostingPassSku)) {
                    _activity.setGooglePlayReceipt(item.getOrderId(), item.getPurchaseToken());
                }
            }
        }
    }
}
