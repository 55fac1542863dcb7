/*
 * Checks ID login with email and password. A non-email account is refused on the device and
 * nothing is sent. A wrong password gives a 403 and saves no token. A stopped server fails without
 * closing the window. The right password reports the account and saves its token, account, login
 * type and nickname. That login closes both windows, shows the floating icon and sends one device
 * log.
 */
package com.taldador.onesdk.view.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.taldador.onesdk.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Job 1: ID login with email and password, its refusals, and what a login leaves behind. */
public class IdLoginTest extends LoginSteps {

    @Test
    public void anEmailAccountLogsInWithItsPasswordOnly() throws Exception {
        String uid = server.addAccount("ann@example.com", "secret1");
        oneSDKLoginView login = openLogin();
        oneSDKSelfLoginView self = tap(login, R.id.idBtn, oneSDKSelfLoginView.class);

        logIn(self, "ann.example", "secret1");
        assertTrue(ShadowToast.showedToast(self.getString(R.string.mustemail)));
        // pause lets the worker threads run; an empty result list then shows no answer reached the
        // listener.
        pause();
        assertTrue("an account that is not an email was sent", results.isEmpty());

        logIn(self, "ann@example.com", "wrong12");
        JSONObject failed = answer("onFailed");
        assertEquals("403", failed.getString("code"));
        assertEquals("wrong password", failed.getString("msg"));
        assertEquals("", saved("onesdk_access_token"));

        server.stop();   // no answer: the game is told, the window stays
        logIn(self, "ann@example.com", "secret1");
        // With no server, the failed post reaches the game as onFailed with a message starting
        // with post err.
        assertTrue(answer("onFailed").getString("msg").startsWith("post err"));
        assertFalse(self.isFinishing());
        server.start();
        logIn(self, "ann@example.com", "secret1");
        JSONObject ok = answer("onSuccess");
        assertEquals("200", ok.getString("code"));
        assertEquals("ann", ok.getString("name"));
        assertEquals(uid, ok.getString("uid"));
        assertEquals("2", ok.getString("loginType"));
        assertEquals("ann@example.com", ok.getString("unique_id"));
        assertFalse(ok.getString("token").isEmpty());
        assertEquals(ok.getString("token"), saved("onesdk_access_token"));
        assertEquals("ann@example.com", saved("onesdk_access_account"));
        assertEquals("2", saved("onesdk_access_logintype"));
        assertEquals("ann", saved("onesdk_access_nickName"));
        assertTrue(login.isFinishing() && self.isFinishing());
        assertTrue(floatingIconShows());
        // The device log arrives after the login, so the test waits until the server has recorded
        // exactly one.
        waitFor("the device log", () -> server.userLogs().size() == 1);
        assertEquals(uid, server.userLogs().get(0).getString("user_id"));
    }
}
