/*
 * Takes oneSDK.sendPay through its refusals and both pay routes, after a guest login against a
 * stub server. order() builds a valid order, and refused() sends one and expects a given toast.
 * The metadata value isAPK picks the route: 1 opens the in-game web pay page and 2 goes through
 * Google Play Billing. The server keeps every order across the steps, so indexes 0, 1 and 2 are
 * the orders of the three accepted calls, in that order.
 */
package com.taldador.onesdk.payManager;

import static com.taldador.onesdk.view.info.PlayerSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.adjust.sdk.Adjust;
import com.android.billingclient.api.BillingClient;
import com.taldador.onesdk.R;
import com.taldador.onesdk.example.ExampleGameActivity;
import com.taldador.onesdk.example.SdkTestSupport;
import com.taldador.onesdk.onesdk.oneSDK;
import com.taldador.onesdk.server.oneSDKStubServer;
import com.taldador.onesdk.view.openWeb.oneSDKOpenWeb;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** oneSDK.sendPay: the refusals, the in-game pay page (isAPK 1) and Google Play Billing (isAPK 2). */
@RunWith(RobolectricTestRunner.class)
public class SendPayTest {

    @Test
    public void theGamesPayIsRefusedOrPlacedAndPaid() throws Exception {
        oneSDKStubServer server = SdkTestSupport.startServer();
        try {
            guestLogin();
            metaData().remove("isAPK");
            // With no isAPK key the pay is refused before any field of the order is checked.
            refused(order(), R.string.noisapk);
            metaData().putInt("isAPK", 1);
            String[] fields = {"payCode", "oid", "playerId", "serverId"};
            int[] toasts = {R.string.nopayCode, R.string.nooid, R.string.noplayerId, R.string.noserverId};
            // Each pass blanks one public field by reflection, and the fields and toasts arrays
            // are matched by index. For example, i = 1 empties oid and expects nooid.
            for (int i = 0; i < fields.length; i++) {
                oneSDKOrderInfo order = order();
                oneSDKOrderInfo.class.getField(fields[i]).set(order, "");
                refused(order, toasts[i]);
            }
            oneSDKOrderInfo none = order();
            // An orderNumber of 0 is refused on its own, with every other field still valid.
            none.orderNumber = 0;
            refused(none, R.string.orderNumberZero);
            // None of the refused orders may have reached the server.
            assertTrue(server.orders().isEmpty());

            // isAPK 1: the in-game pay page of the order, closed once the server reports it paid
            oneSDK.sendPay(order());
            // The pay page opens only after the server has created the order, so the test polls
            // for a started activity. The URL carries playerId, serverId, payCode and the order
            // number the server assigned.
            SdkTestSupport.waitFor("the pay page", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
            oneSDKOpenWeb web = SdkTestSupport.nextWindow(oneSDKOpenWeb.class);
            String number = server.orders().get(0).getString("order_number");
            assertTrue(shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl()
                    .endsWith("/pH5PayMentInGame?txtGameAccount=role7&txtServerID=s1&product_id=gem.pack&txtOrderID=" + number));
            // A real 1.5 s wait gives any background work on the unpaid order time to run; the
            // page must still be open afterwards.
            Thread.sleep(1500);
            SdkTestSupport.idle();
            assertFalse(web.isFinishing());
            tap(server.payUrl(number));
            SdkTestSupport.waitFor("the pay page to close", web::isFinishing);
            assertTrue(server.isPaid(number));

            // isAPK 2: Google Play Billing; unpaid, nothing is reported
            metaData().putInt("isAPK", 2);
            oneSDK.sendPay(order());
            // Two log lines starting with payCode under the tag oneSDKPayManager are the test's
            // sign that this billing flow has run.
            SdkTestSupport.waitFor("the Google pay", () -> ShadowLog.getLogsForTag("oneSDKPayManager").stream()
                    .filter(log -> log.msg.startsWith("payCode")).count() == 2);
            // A short wait and an idle let any late report arrive before the test checks that
            // order 1 is still unpaid.
            Thread.sleep(300);
            SdkTestSupport.idle();
            assertFalse(server.orders().get(1).getBoolean("paid"));

            // a purchase the test completes: consumed, reported, and the server's answer goes to the game
            BillingClient.completeNextPurchaseForTest("GPA.0001", "purchase-token-1");
            oneSDK.sendPay(order());
            SdkTestSupport.waitFor("the pay result", () -> ExampleGameActivity.results.toString().contains("onPayResult"));
            List<JSONObject> orders = server.orders();
            assertEquals(3, orders.size());
            // The third order is recorded as paid by google, with the Google order ID attached.
            assertEquals("google GPA.0001", orders.get(2).getString("paid_by") + " " + orders.get(2).getString("google_order_id"));
            assertFalse(orders.get(1).getBoolean("paid"));
            JSONObject result = ExampleGameActivity.results.get(ExampleGameActivity.results.size() - 1).getJSONObject("onPayResult");
            // The game gets code 200 with the same order number, and the order's adPayId "pay001"
            // is tracked in Adjust.
            assertEquals(200 + " " + orders.get(2).getString("order_number"), result.getInt("code") + " " + result.getString("order_number"));
            assertTrue(Adjust.getTrackedEvents().contains("pay001"));
            // Counts onPayResult in the results text: n occurrences split it into n + 1 pieces, so
            // 1 means the result was delivered exactly once.
            assertEquals(1, ExampleGameActivity.results.toString().split("onPayResult").length - 1);
        } finally {
            server.stop();
        }
    }

    /**
     * Builds a new, fully valid order on every call, with orderNumber 1, so each refusal case can
     * blank one field without affecting the other cases.
     */
    private static oneSDKOrderInfo order() {
        oneSDKOrderInfo order = new oneSDKOrderInfo();
        order.payCode = "gem.pack";
        order.oid = "game-order-1";
        order.adPayId = "pay001";
        order.playerId = "role7";
        order.playerName = "Hero";
        order.playerLevel = "10";
        order.playerVipLevel = "1";
        order.serverId = "s1";
        order.serverName = "Server 1";
        order.rmb = 6;
        order.doller = 0.99;
        order.orderNumber = 1;
        return order;
    }

    /**
     * Sends the order and idles the main looper so the posted toast can be checked against the
     * given string resource.
     */
    private static void refused(oneSDKOrderInfo order, int toast) {
        oneSDK.sendPay(order);
        SdkTestSupport.idle();
        assertTrue(ShadowToast.showedToast(game.getString(toast)));
    }
}
