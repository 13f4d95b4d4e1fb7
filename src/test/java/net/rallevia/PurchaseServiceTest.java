package net.rallevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PurchaseServiceTest {
    private Host host;

    @Before
    public void launch() {
        // Products are offered before the Host builds the activity, so the billing client has them
        // from the app's start.
        BillingStandIn.reset();
        BillingStandIn.offer("hosting", "$4.99");
        BillingStandIn.offer("coins", "$0.99");
        host = new Host();
    }

    @After
    public void close() throws Exception {
        host.close();
        BillingStandIn.reset();
    }

    @Test
    public void activatedScriptingBridgeEnablesPurchaseWithTheHostingPrice() {
        host.idle(0);
        // Before the scripting bridge is activated, nothing about purchases reaches the engine.
        assertTrue(Host.engineCalls("setPurchase", "setGooglePlayReceipt").isEmpty());

        host.activity.onScriptingBridgeActivated();
        host.idle(0);
        // Activation enables purchase and passes the "hosting" product's price, $4.99, not the
        // price of "coins".
        assertEquals(List.of("setPurchaseEnabled(true)", "setPurchaseProduct($4.99)"), Host.engineCalls("setPurchase", "setGooglePlayReceipt"));
    }

    @Test
    public void restoreHandsTheOwnedHostingPurchaseAloneToTheEngine() {
        BillingStandIn.own("order-1", "hosting", "token-1");
        BillingStandIn.own("order-2", "coins", "token-2");
        SurfaceActivity.clickRestoreHostingPass();
        host.idle(0);
        // Of the two owned purchases, only the "hosting" one is passed, as its order id and token.
        assertEquals(List.of("setGooglePlayReceipt(order-1, token-1)"), Host.engineCalls("setPurchase", "setGooglePlayReceipt"));
    }

    @Test
    public void purchaseLaunchesTheHostingSubscriptionFlowAndUnpaidGivesNoReceipt() {
        SurfaceActivity.clickPurchaseHostingPass();
        host.idle(0);
        List<BillingFlowParams> flows = BillingStandIn.launchedFlows();
        assertEquals(1, flows.size());
        assertEquals("hosting", flows.get(0).getSku());
        // The flow is launched as a subscription for "hosting".
        assertEquals(BillingClient.SkuType.SUBS, flows.get(0).getSkuType());
        assertTrue(Host.engineCalls("setGooglePlayReceipt").isEmpty());
    }
}
