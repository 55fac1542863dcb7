/*
 * Runs sendPay on the in-game web pay path. Every required field is refused one at a time before
 * anything is sent. An order the server can't receive shows a request-failed message. A created
 * order opens the pay page with a URL built from the order, and the page closes once the server
 * marks it paid. A page the player has already left must not crash the SDK when the payment
 * arrives later.
 */
package com.taldador.onesdk.payManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.taldador.onesdk.R;
import com.taldador.onesdk.example.ExampleGameActivity;
import com.taldador.onesdk.example.SdkTestSupport;
import com.taldador.onesdk.http.oneSDKHttpManager;
import com.taldador.onesdk.onesdk.oneSDK;
import com.taldador.onesdk.playerConfig.oneSDKPlayerConfig;
import com.taldador.onesdk.server.oneSDKStubServer;
import com.taldador.onesdk.view.info.Player;
import com.taldador.onesdk.view.login.LoginSteps;
import com.taldador.onesdk.view.openWeb.oneSDKOpenWeb;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** sendPay with isAPK 1: refusals, then the order and the in-game pay page, which closes once paid. */
@RunWith(RobolectricTestRunner.class)
public class H5PayTest {

    @Test
    public void eachMissingFieldIsRefusedThenThePaidPageCloses() throws Exception {
        oneSDKStubServer server = SdkTestSupport.startServer();
        try {
            ExampleGameActivity game = SdkTestSupport.startGame();
            Player.loginAsGuest();
            Orders listen = new Orders();
            // The refusal texts are indexed like the switch cases below. For example, i = 5 sets
            // rmb to 0 and expects the rmb text.
            int[] refusals = {R.string.nopayCode, R.string.nooid, R.string.noplayerName, R.string.noplayerId,
                    R.string.noserverId, R.string.rmb, R.string.doller, R.string.orderNumberZero};
            for (int i = 0; i < refusals.length; i++) {
                oneSDKOrderInfo info = Orders.order();
                switch (i) {
                    case 0: info.setPayCode(null); break;
                    case 1: info.setOid(""); break;
                    case 2: info.setPlayerName(null); break;
                    case 3: info.setPlayerId(""); break;
                    case 4: info.setServerId(null); break;
                    case 5: info.setRmb(0); break;
                    case 6: info.setDoller(0); break;
                    default: info.setOrderNumber(0);
                }
                oneSDK.sendPay(info, listen);
                SdkTestSupport.idle();
                // Only the latest toast is compared, so each pass must show its own refusal.
                assertEquals(game.getString(refusals[i]), ShadowToast.getTextOfLatestToast());
            }
            // No refused order reached the server.
            assertTrue(server.orders().isEmpty());
            server.stop();   // no answer to the order: the player is told
            oneSDK.sendPay(Orders.order(), listen);
            SdkTestSupport.waitFor("the failed order", () -> ShadowToast.showedToast(game.getString(R.string.requestFailed)));
            // The same server object starts again on the same port, so later requests reach it.
            server.start();

            oneSDK.sendPay(Orders.order(), listen);
            // The page is started from a worker thread after the server answers, so the test waits
            // for it to be requested.
            oneSDKOpenWeb page = Player.awaitWindow(oneSDKOpenWeb.class);
            // Index 0 is this order, because the refused orders and the one sent while stopped
            // left none recorded.
            JSONObject order = server.orders().get(0);
            String number = order.getString("order_number");
            assertEquals(oneSDKPlayerConfig.getInstance().getUid(), order.getString("user_id"));
            assertEquals("gem_6", order.getString("product_id"));
            // The page URL carries playerId as txtGameAccount, serverId, payCode as product_id,
            // and the number the server assigned as txtOrderID.
            assertEquals(server.baseUrl() + "/pH5PayMentInGame?txtGameAccount=role1&txtServerID=s1&product_id=gem_6&txtOrderID="
                    + number, page.getIntent().getStringExtra("urlPath"));
            oneSDKHttpManager.get(server.payUrl(number)); // the player's tap on the page's pay link
            // Closing happens on another thread once the payment is seen, so the test polls until
            // the page is finishing.
            SdkTestSupport.waitFor("the paid page to close", page::isFinishing);
            assertTrue(server.isPaid(number));

            oneSDK.sendPay(Orders.order(), listen);   // the player leaves the next page, then pays elsewhere
            oneSDKOpenWeb left = Player.awaitWindow(oneSDKOpenWeb.class);
            left.finish();
            // finish() only marks the page, so destroying it here matches what Android does
            // afterwards.
            LoginSteps.destroy(left);
            List<Throwable> crashes = new CopyOnWriteArrayList<>();
            Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
            oneSDKHttpManager.get(server.payUrl(server.orders().get(1).getString("order_number")));
            // The 2.5 s sleep gives the SDK time to react to the late payment before the crash
            // list is checked.
            Thread.sleep(2500);
            assertTrue(crashes.toString(), crashes.isEmpty());
        } finally {
            server.stop();
        }
    }
}
