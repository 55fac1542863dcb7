/*
 * With no server running, the login window's config fetch fails: it shows interfaceNameFailed and
 * leaves the login URL empty. Once a server is up, tapping ID login opens the self-login window,
 * and that window fetches the config again and fills in the URLs.
 */
package com.taldador.onesdk.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.taldador.onesdk.R;
import com.taldador.onesdk.example.SdkTestSupport;
import com.taldador.onesdk.playerConfig.oneSDKPlayerConfig;
import com.taldador.onesdk.server.oneSDKStubServer;
import com.taldador.onesdk.view.login.oneSDKLoginView;
import com.taldador.onesdk.view.login.oneSDKSelfLoginView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SDKConfigUnreachableTest {

    @Test
    public void anUnreachableServerIsShownAndTheNextWindowAsksAgain() throws Exception {
        SdkTestSupport.startGame();   // no server yet
        oneSDKLoginView login = SdkTestSupport.nextWindow(oneSDKLoginView.class);
        SdkTestSupport.waitFor("the failure", () -> ShadowToast.showedToast(login.getString(R.string.interfaceNameFailed)));
        // The failed fetch stored nothing, so the next window still has a reason to ask.
        assertEquals("", oneSDKPlayerConfig.getInstance().getLoginFuncName());

        oneSDKStubServer server = SdkTestSupport.startServer();
        try {
            login.findViewById(R.id.idBtn).performClick();
            SdkTestSupport.nextWindow(oneSDKSelfLoginView.class);
            SdkTestSupport.waitFor("the config", () -> !oneSDKPlayerConfig.getInstance().getLoginFuncName().isEmpty());
            // The new URL starts with this server's base URL, so the value came from the second
            // fetch.
            assertTrue(oneSDKPlayerConfig.getInstance().getLoginFuncName().startsWith(server.baseUrl()));
        } finally {
            server.stop();
        }
    }
}
