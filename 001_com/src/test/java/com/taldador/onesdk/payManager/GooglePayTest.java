/*
 * Drives sendPay down the Google Play Billing path, which isAPK 2 selects. A billing flow that
 * ends unpaid still creates a server order, but it is never marked paid and the game gets no
 * answer. A completed purchase is consumed and reported with its token, answered with code 200,
 * and tracked in Adjust.
 */
package com.taldador.onesdk.payManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.adjust.sdk.Adjust;
import com.android.billingclient.api.BillingClient;
import com.taldador.onesdk.example.SdkTestSupport;
import com.taldador.onesdk.onesdk.oneSDK;
import com.taldador.onesdk.server.oneSDKStubServer;
import com.taldador.onesdk.view.info.Player;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** sendPay with isAPK 2: Google Play Billing, unpaid, then with a purchase completed on the billing stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GooglePayTest {

    @Test
    public void anUnpaidFlowReportsNothingAndAPurchaseIsConsumedReportedAndAnswered() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The metadata must change before startGame, because initSDK reads isAPK when the game
        // starts.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putInt("isAPK", 2);
        oneSDKStubServer server = SdkTestSupport.startServer();
        try {
            SdkTestSupport.startGame();
            Player.loginAsGuest();
            assertEquals("2", oneSDK.getAPKState());
            Orders listen = new Orders();

            oneSDK.sendPay(Orders.order(), listen);
            // Creating the order on the server comes before billing, so an order exists even for a
            // flow that is never paid.
            SdkTestSupport.waitFor("the order", () -> server.orders().size() == 1);
            long end = System.currentTimeMillis() + 1500;
            // The condition depends only on time, so this runs the main looper for about 1.5 s and
            // lets the billing flow end on its own.
            SdkTestSupport.waitFor("the billing flow to end unpaid", () -> System.currentTimeMillis() > end);
            assertFalse(server.orders().get(0).getBoolean("paid"));
            assertTrue(listen.answers.isEmpty());

            // The next billing flow completes with this order id and token, so the second sendPay
            // is paid.
            BillingClient.completeNextPurchaseForTest("GPA.0001", "purchase-token-1");
            oneSDK.sendPay(Orders.order(), listen);
            SdkTestSupport.waitFor("the pay answer", () -> !listen.answers.isEmpty());
            // the server hears of a purchase only once it was consumed
            JSONObject order = server.orders().get(1);
            assertEquals("google", order.getString("paid_by"));
            assertEquals("purchase-token-1", order.getString("google_token"));
            JSONObject answer = listen.answers.get(0);
            assertEquals(200, answer.getInt("code"));
            // The order number the game receives is the one the server assigned when the purchase
            // was reported.
            assertEquals(order.getString("order_number"), answer.getString("order_number"));
            // "pay001" is the adPayId that Orders.order sets, tracked as the Adjust event once the
            // purchase goes through.
            assertEquals("pay001", Adjust.getTrackedEvents().get(0));
        } finally {
            server.stop();
        }
    }
}
