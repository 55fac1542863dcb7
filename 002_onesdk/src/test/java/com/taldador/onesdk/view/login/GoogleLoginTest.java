/*
 * Exercises the Google button. A cancelled sign-in carrying status code 8 must toast a message
 * that begins with the failure text. A good result must then log in with loginType 3 and store the
 * display name as the server user's name. A second login with the same Google id, sent without
 * email or name and with the login window destroyed before the server answers, must still reach
 * the game listener with the same uid.
 */
package com.taldador.onesdk.view.login;

import static com.taldador.onesdk.view.login.IDLoginTest.loggedIn;
import static com.taldador.onesdk.view.login.IDLoginTest.server;
import static com.taldador.onesdk.view.login.IDLoginTest.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.taldador.onesdk.R;
import com.taldador.onesdk.example.SdkTestSupport;
import com.taldador.onesdk.onesdk.oneSDK;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GoogleLoginTest {

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void aFailedSignInIsShownThenTheGoogleUserLogsIn() throws Exception {
        // Enables the ID and Google buttons and leaves Facebook off.
        oneSDKLoginView login = IDLoginTest.start("1", "0", "1");
        signIn(login, R.id.googleBtn, Activity.RESULT_CANCELED, new Intent().putExtra(GoogleSignIn.EXTRA_STATUS_CODE, 8));
        // Only the start of the toast is fixed, so the test matches a prefix rather than the whole
        // text.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(login.getString(R.string.googleloginfailed)));

        signIn(login, R.id.googleBtn, Activity.RESULT_OK, new Intent().putExtra(GoogleSignIn.EXTRA_ID, "g-42")
                .putExtra(GoogleSignIn.EXTRA_ID_TOKEN, "id-token-42").putExtra(GoogleSignIn.EXTRA_EMAIL, "gina@gmail.com")
                .putExtra(GoogleSignIn.EXTRA_DISPLAY_NAME, "Gina"));
        String uid = loggedIn(1, 3, login).getString("uid");
        assertEquals("Gina", server.user(uid).getString("name"));
        SdkTestSupport.waitFor("the user log", () -> server.userLogs().size() == 1);

        // again, her account now showing no name, with the login window destroyed by Android before the server answers
        oneSDK.openLoginView(1);
        // The intent carries only the id and token, so the server must keep the name from the
        // first login for loggedIn to match.
        signIn(SdkTestSupport.nextWindow(oneSDKLoginView.class), R.id.googleBtn, Activity.RESULT_OK,
                new Intent().putExtra(GoogleSignIn.EXTRA_ID, "g-42").putExtra(GoogleSignIn.EXTRA_ID_TOKEN, "id-token-42"));
        // Destroys the newest window while the login request is still out, so the reply must be
        // handled without it.
        SdkTestSupport.lastWindow.destroy();
        // No windows are passed because the destroyed one cannot be checked for finishing; the uid
        // must equal the first login's uid, which shows the same Google id maps to one account.
        assertEquals(uid, loggedIn(2, 3).getString("uid"));
        SdkTestSupport.waitFor("the second user log", () -> server.userLogs().size() == 2);
    }
}
