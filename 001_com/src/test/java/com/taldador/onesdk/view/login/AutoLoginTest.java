/*
 * Covers the auto-login window that opens on the next sendLogin once a login has saved a token. It
 * logs in again and saves a fresh token. Its close button stops it and switches to the login
 * window. A token the server no longer knows ends in a 403 failure with the saved token cleared.
 * LoginSteps' answer reads listener results in order, so each step must consume exactly the
 * answers it causes.
 */
package com.taldador.onesdk.view.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.taldador.onesdk.R;
import com.taldador.onesdk.example.ExampleGameActivity;
import com.taldador.onesdk.example.SdkTestSupport;
import com.taldador.onesdk.onesdk.oneSDK;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Job 7: the next sendLogin logs in with the saved token; its closeBtn; a token the server no longer knows. */
public class AutoLoginTest extends LoginSteps {

    /**
     * With a token saved, the next window the SDK starts must be the auto-login window.
     */
    private oneSDKAutoLoginView sendLogin() {
        oneSDK.sendLogin(ExampleGameActivity.LOGIN_LISTEN);
        return SdkTestSupport.nextWindow(oneSDKAutoLoginView.class);
    }

    @Test
    public void theSavedTokenLogsInAgain() throws Exception {
        String uid = server.addAccount("ann@example.com", "secret1");
        oneSDKLoginView login = openLogin();
        oneSDKSelfLoginView self = tap(login, R.id.idBtn, oneSDKSelfLoginView.class);
        logIn(self, "ann@example.com", "secret1");
        String token = answer("onSuccess").getString("token");
        destroy(login, self);

        oneSDKAutoLoginView auto = sendLogin();
        JSONObject ok = answer("onSuccess");
        assertEquals(uid, ok.getString("uid"));
        assertEquals("2", ok.getString("loginType"));
        // The server hands out a new token on the auto-login, and that new one is the one saved.
        assertNotEquals(token, ok.getString("token"));
        assertEquals(ok.getString("token"), saved("onesdk_access_token"));
        destroy(auto);

        auto = sendLogin();
        // Gives the window focus, as Android would on showing it, before its close button is
        // tapped.
        auto.onWindowFocusChanged(true);
        login = tap(auto, R.id.closeBtn, oneSDKLoginView.class);
        assertTrue(auto.isFinishing());
        assertEquals("", saved("onesdk_access_token"));
        Thread.sleep(2500);   // past the auto-login's start: it was stopped
        pause();
        // Two answers only, the ID login and the first auto-login; the stopped auto-login added
        // none.
        assertEquals(2, results.size());
        assertTrue(ShadowToast.showedToast(auto.getString(R.string.switchSuccess)));   // a switch, not a deletion
        logIn(tap(login, R.id.idBtn, oneSDKSelfLoginView.class), "ann@example.com", "secret1");
        answer("onSuccess");

        // A fresh server instance knows none of the tokens issued before.
        server.stop();   // a new server knows no token
        server = SdkTestSupport.startServer();
        sendLogin();
        JSONObject failed = answer("onFailed");
        assertEquals("403", failed.getString("code"));
        assertEquals("", saved("onesdk_access_token"));
    }
}
