/*
 * Plays Facebook's login screen. After the facebook button, the login window must have started the
 * Facebook login action for a result, and the test answers it with a user id, token, name and
 * email. The SDK's login then reports login type 4 with the Facebook id as unique_id and the
 * Facebook name as name.
 */
package com.taldador.onesdk.view.login;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.facebook.internal.CallbackManagerImpl;
import com.facebook.login.LoginManager;
import com.taldador.onesdk.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

/** Job 6: Facebook login; the test plays Facebook's login screen, the SDK asks the Graph "me" request. */
public class FacebookLoginTest extends LoginSteps {

    @Test
    public void theFacebookUserIsLoggedIn() throws Exception {
        oneSDKLoginView login = openLogin();
        tap(login, R.id.facebookBtn, null);
        ShadowActivity.IntentForResult screen = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(LoginManager.ACTION_LOGIN, screen.intent.getAction());
        assertEquals(CallbackManagerImpl.LOGIN_REQUEST_CODE, screen.requestCode);
        // Answered through the started intent, so the result reaches the login window's result
        // handling as a real screen's answer would.
        shadowOf(login).receiveResult(screen.intent, Activity.RESULT_OK, new Intent()
                .putExtra(LoginManager.EXTRA_USER_ID, "fb-7").putExtra(LoginManager.EXTRA_TOKEN, "fb-token")
                .putExtra(LoginManager.EXTRA_NAME, "Eve").putExtra(LoginManager.EXTRA_EMAIL, "eve@example.com"));
        JSONObject ok = answer("onSuccess");
        assertEquals("4", ok.getString("loginType"));
        assertEquals("fb-7", ok.getString("unique_id"));
        assertEquals("Eve", ok.getString("name"));
    }
}
