/*
 * Listener results accumulate across the test, so the expected count runs from 1 to 4. The first
 * is the guest login, the second is the auto-login opened by sendLogin, the third is the
 * auto-login opened by openLoginView(2), and the fourth is the 403 caused by a token the server
 * does not know. The token lives in permanent storage under onesdk_access_token. The test
 * overwrites it directly to force the failure and expects it to be emptied afterwards, with the
 * login window opening again.
 */
package com.taldador.onesdk.view.login;

import static com.taldador.onesdk.view.login.IDLoginTest.click;
import static com.taldador.onesdk.view.login.IDLoginTest.loggedIn;
import static com.taldador.onesdk.view.login.IDLoginTest.loginResult;
import static com.taldador.onesdk.view.login.IDLoginTest.saved;
import static com.taldador.onesdk.view.login.IDLoginTest.server;
import static org.junit.Assert.assertEquals;

import com.taldador.onesdk.R;
import com.taldador.onesdk.example.SdkTestSupport;
import com.taldador.onesdk.onesdk.oneSDK;
import com.taldador.onesdk.utils.oneSDKUtils;
import com.taldador.onesdk.view.autoLogin.oneSDKAutoLoginView;
import com.taldador.onesdk.view.showTips.oneSDKTipsView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Guest login, then the auto-login with its saved token (from sendLogin and from openLoginView(2)); a stale token brings the login window back. */
@RunWith(RobolectricTestRunner.class)
public class GuestLoginTest {

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void aGuestLogsInThenComesBackWithTheSavedToken() throws Exception {
        // Enables all three login buttons.
        oneSDKLoginView login = IDLoginTest.start("1", "1", "1");
        oneSDKSelfLoginView self = click(login, R.id.idBtn, oneSDKSelfLoginView.class);
        oneSDKTipsView tips = click(self, R.id.guestBtn, oneSDKTipsView.class);
        click(tips, R.id.confirmBtn, null);
        // A guest login has loginType 1 and must close the login window, the ID login window and
        // the tips window.
        String uid = loggedIn(1, 1, login, self, tips).getString("uid");
        // The saved login type must match the result's loginType 1.
        assertEquals("1", saved("onesdk_access_logintype"));

        // With a token saved, sendLogin opens the auto-login window instead of the login window.
        oneSDK.sendLogin();
        oneSDKAutoLoginView auto = SdkTestSupport.nextWindow(oneSDKAutoLoginView.class);
        assertEquals(uid, loggedIn(2, 1, auto).getString("uid"));
        SdkTestSupport.waitFor("the user log", () -> server.userLogs().size() == 1);
        assertEquals(uid, server.userLogs().get(0).getString("user_id"));

        oneSDK.openLoginView(2);
        auto = SdkTestSupport.nextWindow(oneSDKAutoLoginView.class);
        JSONObject r = loggedIn(3, 1, auto);
        assertEquals(uid, r.getString("uid"));
        // The saved token must equal the one just returned, so each auto-login keeps storage up to
        // date.
        assertEquals(r.getString("token"), saved("onesdk_access_token"));
        SdkTestSupport.waitFor("the second user log", () -> server.userLogs().size() == 2);

        // Replaces the saved token with a value the server does not know, to force a refused
        // auto-login.
        oneSDKUtils.permanentSave(RuntimeEnvironment.getApplication(), "onesdk_access_token", "stale");
        oneSDK.sendLogin();
        SdkTestSupport.nextWindow(oneSDKAutoLoginView.class);
        // The refusal is the fourth result; after it, the login window must open again and the
        // saved token must be empty.
        assertEquals("403", loginResult(4).getString("code"));
        SdkTestSupport.nextWindow(oneSDKLoginView.class);
        assertEquals("", saved("onesdk_access_token"));
    }
}
