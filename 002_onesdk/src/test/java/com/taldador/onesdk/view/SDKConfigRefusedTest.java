/*
 * Checks what the login window does when the server refuses or never answers its config request.
 * The first stub server uses a key other than the test app's, so its answer is refused: the window
 * toasts interfaceNameFailed and the login function name stays empty. After that server is
 * stopped, the next login window asks again and the failure shows the same toast. Against a server
 * with the right key, the next window finally fills in the config.
 */
package com.taldador.onesdk.view;

import static org.junit.Assert.assertEquals;

import com.taldador.onesdk.R;
import com.taldador.onesdk.example.SdkTestSupport;
import com.taldador.onesdk.onesdk.oneSDK;
import com.taldador.onesdk.playerConfig.oneSDKPlayerConfig;
import com.taldador.onesdk.server.oneSDKStubServer;
import com.taldador.onesdk.view.login.oneSDKLoginView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SDKConfigRefusedTest {

    @Test
    public void aRefusedOrUnansweredConfigIsShownAndAskedAgainByTheNextWindow() throws Exception {
        // "another-key" differs from SdkTestSupport.APP_KEY, which is what makes the server's
        // answer refused.
        oneSDKStubServer server = new oneSDKStubServer(SdkTestSupport.PORT, SdkTestSupport.APP_ID, "another-key").start();
        try {
            SdkTestSupport.startGame();
            oneSDKLoginView login = SdkTestSupport.nextWindow(oneSDKLoginView.class);
            String refused = login.getString(R.string.interfaceNameFailed);
            SdkTestSupport.waitFor("the refusal", () -> ShadowToast.showedToast(refused));
            assertEquals("", oneSDKPlayerConfig.getInstance().getLoginFuncName());

            // the next window asks again; no server answers it, which is shown too
            server.stop();
            // Counting toasts lets the test wait for a new one even though its text is the same as
            // the earlier refusal.
            int shown = ShadowToast.shownToastCount();
            oneSDK.openLoginView(1);
            SdkTestSupport.nextWindow(oneSDKLoginView.class);
            SdkTestSupport.waitFor("the failure", () -> ShadowToast.shownToastCount() > shown);
            assertEquals(refused, ShadowToast.getTextOfLatestToast());
            server = SdkTestSupport.startServer();
            oneSDK.openLoginView(1);
            SdkTestSupport.nextWindow(oneSDKLoginView.class);
            SdkTestSupport.waitFor("the config", () -> !oneSDKPlayerConfig.getInstance().getLoginFuncName().isEmpty());
        } finally {
            // server was reassigned, so this stops the second server; the first one was stopped
            // earlier.
            server.stop();
        }
    }
}
