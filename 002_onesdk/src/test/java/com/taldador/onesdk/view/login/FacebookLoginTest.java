/*
 * Drives the Facebook button of the login window through a cancelled and then an accepted sign-in
 * result, using the server and shared steps of IDLoginTest. The user id in the accepted result
 * must become the server user's unique_id, and exactly one user log must follow.
 */
package com.taldador.onesdk.view.login;

import static com.taldador.onesdk.view.login.IDLoginTest.loggedIn;
import static com.taldador.onesdk.view.login.IDLoginTest.server;
import static com.taldador.onesdk.view.login.IDLoginTest.signIn;
import static com.taldador.onesdk.view.login.IDLoginTest.toasted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.facebook.login.LoginManager;
import com.taldador.onesdk.R;
import com.taldador.onesdk.example.SdkTestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FacebookLoginTest {

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void aCancelledLoginIsShownThenTheFacebookUserLogsIn() throws Exception {
        // Enables the ID and Facebook buttons and leaves Google off.
        oneSDKLoginView login = IDLoginTest.start("1", "1", "0");
        // A cancelled result with no data must only show the cancel toast and must not reach the
        // game listener.
        signIn(login, R.id.facebookBtn, Activity.RESULT_CANCELED, null);
        assertTrue(toasted(R.string.facebooklogincancel));

        signIn(login, R.id.facebookBtn, Activity.RESULT_OK, new Intent().putExtra(LoginManager.EXTRA_USER_ID, "fb-7")
                .putExtra(LoginManager.EXTRA_TOKEN, "fb-token-7").putExtra(LoginManager.EXTRA_NAME, "Finn")
                .putExtra(LoginManager.EXTRA_EMAIL, "finn@mail.com"));
        // This is the first listener result, with loginType 4, and the login window must be
        // finishing.
        String uid = loggedIn(1, 4, login).getString("uid");
        assertEquals("fb-7", server.user(uid).getString("unique_id"));
        // The user log arrives after the login result, so it is polled rather than checked at
        // once.
        SdkTestSupport.waitFor("the user log", () -> server.userLogs().size() == 1);
    }
}
