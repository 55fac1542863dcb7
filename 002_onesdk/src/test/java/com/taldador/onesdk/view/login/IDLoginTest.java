/*
 * The shared static state is the server and the game, which start sets up; each test class calls
 * start first and stops the server in its @After. The other login test classes reach these helpers
 * through static imports. ExampleGameActivity.results collects every listener call in order, and
 * loginResult(n) reads them one-based. loggedIn builds on loginResult and checks a successful
 * result against the server's user record, the closing windows and the floating icon.
 */
package com.taldador.onesdk.view.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.taldador.onesdk.R;
import com.taldador.onesdk.example.ExampleGameActivity;
import com.taldador.onesdk.example.SdkTestSupport;
import com.taldador.onesdk.onesdk.oneSDK;
import com.taldador.onesdk.server.oneSDKStubServer;
import com.taldador.onesdk.utils.oneSDKUtils;
import com.taldador.onesdk.view.info.PlayerSupport;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** ID login from the game's sendLogin; its shared steps serve the other login tests. */
@RunWith(RobolectricTestRunner.class)
public class IDLoginTest {
    /**
     * Static so that the other login tests use the server that start created; any helper that
     * reads it needs start to have run first.
     */
    static oneSDKStubServer server;
    /**
     * Used by toasted to look up string resources, so it too needs start to have run.
     */
    static ExampleGameActivity game;

    /** Starts the server with these login buttons and the game, and returns the login window once the config is in. */
    static oneSDKLoginView start(String id, String fb, String google) throws Exception {
        // Each button flag is "1" or "0", in the order ID, Facebook, Google; the test below shows
        // that "0" makes a button INVISIBLE.
        server = SdkTestSupport.startServer().setButtons(id, fb, google);
        game = SdkTestSupport.startGame();
        oneSDKLoginView login = SdkTestSupport.nextWindow(oneSDKLoginView.class);
        // A non-empty saved phone_md5_code is taken as the sign that the config reply has been
        // handled.
        SdkTestSupport.waitFor("the config", () -> !saved("phone_md5_code").isEmpty());
        // Robolectric sends no window focus event by itself, so one is delivered here, and idle
        // then runs the main-thread work it queued.
        login.onWindowFocusChanged(true);
        SdkTestSupport.idle();
        return login;
    }

    static String saved(String key) {
        // Reads through the application context, so it works independently of the game field.
        return oneSDKUtils.permanentLoad(RuntimeEnvironment.getApplication(), key);
    }

    static <T extends Activity> T click(Activity window, int id, Class<T> opens) {
        window.findViewById(id).performClick();
        SdkTestSupport.idle();
        // Pass null when the click opens no window or its effect comes later; otherwise the method
        // waits for and returns the next window of that class.
        return opens == null ? null : SdkTestSupport.nextWindow(opens);
    }

    /** Clicks a sign-in button and answers the sign-in screen it started as that screen would. */
    static void signIn(Activity login, int button, int resultCode, Intent data) {
        click(login, button, null);
        // Takes the sign-in screen the button started and hands it back the given code and data;
        // if the click started no such screen, this is null and the next line fails.
        ShadowActivity.IntentForResult screen = shadowOf(login).getNextStartedActivityForResult();
        shadowOf(login).receiveResult(screen.intent, resultCode, data);
        // Runs the result handling that receiveResult queued on the main thread.
        SdkTestSupport.idle();
    }

    static void type(Activity window, int id, String text) {
        ((TextView) window.findViewById(id)).setText(text);
    }

    static boolean toasted(int id) {
        return ShadowToast.showedToast(game.getString(id));
    }

    /** Waits for the game's n-th listener call and returns the login result it got. */
    static JSONObject loginResult(int n) throws Exception {
        // The index is one-based: n = 2 waits until at least two results exist and then reads
        // index 1.
        SdkTestSupport.waitFor("login result " + n, () -> ExampleGameActivity.results.size() >= n);
        return ExampleGameActivity.results.get(n - 1).getJSONObject("onLoginResult");
    }

    /** Checks a successful login of this type: the windows closed, the floating icon shown. */
    static JSONObject loggedIn(int n, int loginType, Activity... windows) throws Exception {
        JSONObject r = loginResult(n);
        assertEquals("200", r.getString("code"));
        assertEquals(loginType, r.getInt("loginType"));
        // The result is checked against the server's record for its uid, so name and unique_id
        // must agree with what the server stored.
        JSONObject user = server.user(r.getString("uid"));
        assertEquals(user.getString("name"), r.getString("name"));
        assertEquals(user.getString("unique_id"), r.getString("unique_id"));
        assertFalse(r.getString("token").isEmpty());
        // The simple class name is the failure message, showing which window is still open.
        for (Activity w : windows) assertTrue(w.getClass().getSimpleName(), w.isFinishing());
        // A successful login must also leave the floating icon added to the window manager.
        assertNotNull(PlayerSupport.floatIcon());
        return r;
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void idLoginSavesTheAccountAndRefusesAWrongPasswordAndANonEmail() throws Exception {
        oneSDKLoginView login = start("1", "0", "1");
        assertEquals(View.VISIBLE, login.findViewById(R.id.idBtn).getVisibility());
        // With the Facebook flag "0", the button is INVISIBLE rather than GONE, so it still takes
        // up its space.
        assertEquals(View.INVISIBLE, login.findViewById(R.id.facebookBtn).getVisibility());
        assertEquals(View.VISIBLE, login.findViewById(R.id.googleBtn).getVisibility());
        server.addAccount("ann@mail.com", "secret1");
        oneSDKSelfLoginView self = click(login, R.id.idBtn, oneSDKSelfLoginView.class);
        type(self, R.id.accountText, "ann@mail.com");
        type(self, R.id.passwordText, "secret1");
        click(self, R.id.loginBtn, null);
        JSONObject r = loggedIn(1, 2, login, self);
        // After a successful ID login, the token, the account and login type 2 are all saved.
        assertEquals(r.getString("token"), saved("onesdk_access_token"));
        assertEquals("ann@mail.com", saved("onesdk_access_account"));
        assertEquals("2", saved("onesdk_access_logintype"));

        oneSDK.openLoginView(1);
        login = SdkTestSupport.nextWindow(oneSDKLoginView.class);
        self = click(login, R.id.idBtn, oneSDKSelfLoginView.class);
        // The account saved by the first login is filled in when the ID login window reopens.
        assertEquals("ann@mail.com", ((TextView) self.findViewById(R.id.accountText)).getText().toString());
        type(self, R.id.passwordText, "wrong12");
        click(self, R.id.loginBtn, null);
        r = loginResult(2);
        assertEquals("403", r.getString("code"));
        assertEquals("wrong password", r.getString("msg"));
        // A refused login empties the saved token and leaves the login window open.
        assertEquals("", saved("onesdk_access_token"));
        assertFalse(login.isFinishing());

        // The account has no @, so the window refuses it with a toast before anything is sent.
        type(self, R.id.accountText, "ann.mail.com");
        click(self, R.id.loginBtn, null);
        assertTrue(toasted(R.string.mustemail));
        // The pause and idle give a late reply time to arrive; the count staying at 2 shows that
        // no request was sent.
        Thread.sleep(500);
        SdkTestSupport.idle();
        assertEquals(2, ExampleGameActivity.results.size());
    }
}
