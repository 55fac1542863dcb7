/*
 * Plays Google's sign-in screen for the login window and checks the login type 3 result with the
 * Google id and name. It then drives the next sendLogin, where the auto-login window starts
 * sign-in again. A cancel shows the googleloginfailed toast, and the close button switches back to
 * the login window. A second sign-in without email or name still succeeds with the same id.
 */
package com.taldador.onesdk.view.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.taldador.onesdk.R;
import com.taldador.onesdk.example.ExampleGameActivity;
import com.taldador.onesdk.example.SdkTestSupport;
import com.taldador.onesdk.onesdk.oneSDK;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Job 5: Google login; the test plays Google's sign-in screen. */
public class GoogleLoginTest extends LoginSteps {

    @Test
    public void theGoogleUserIsLoggedIn() throws Exception {
        oneSDKLoginView login = openLogin();
        tap(login, R.id.googleBtn, null);
        ShadowActivity.IntentForResult signIn = shadowOf(login).getNextStartedActivityForResult();
        // The login window must start Google's sign-in for a result, answered below with an id, id
        // token, email and display name.
        assertEquals(GoogleSignIn.ACTION_SIGN_IN, signIn.intent.getAction());
        shadowOf(login).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent()
                .putExtra(GoogleSignIn.EXTRA_ID, "g-42").putExtra(GoogleSignIn.EXTRA_ID_TOKEN, "g-token")
                .putExtra(GoogleSignIn.EXTRA_EMAIL, "dan@gmail.com").putExtra(GoogleSignIn.EXTRA_DISPLAY_NAME, "Dan"));
        JSONObject ok = answer("onSuccess");
        assertEquals("3", ok.getString("loginType"));
        assertEquals("g-42", ok.getString("unique_id"));
        assertEquals("Dan", ok.getString("name"));
        destroy(login);

        // the next login signs in with Google again: cancelled (no Intent), then an account with no name
        oneSDK.sendLogin(ExampleGameActivity.LOGIN_LISTEN);
        oneSDKAutoLoginView auto = SdkTestSupport.nextWindow(oneSDKAutoLoginView.class);
        // A cancel carries no data Intent; the window must still handle it and show a toast
        // starting with the googleloginfailed text.
        shadowOf(auto).receiveResult(shadowOf(auto).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        idle();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(auto.getString(R.string.googleloginfailed)));
        auto.onWindowFocusChanged(true);
        login = tap(auto, R.id.closeBtn, oneSDKLoginView.class);   // the player switches and tries again
        tap(login, R.id.googleBtn, null);
        shadowOf(login).receiveResult(shadowOf(login).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra(GoogleSignIn.EXTRA_ID, "g-42").putExtra(GoogleSignIn.EXTRA_ID_TOKEN, "g-token"));
        assertEquals("g-42", answer("onSuccess").getString("unique_id"));
    }
}
