package com.taldador.onesdk.view.login;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.EditText;

import com.taldador.onesdk.R;
import com.taldador.onesdk.example.ExampleGameActivity;
import com.taldador.onesdk.example.SdkTestSupport;
import com.taldador.onesdk.server.oneSDKStubServer;
import com.taldador.onesdk.utils.oneSDKUtils;
import com.taldador.onesdk.view.info.Player;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowInstrumentation;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The login tests' steps: the stand-in server, the game and its login window, a player's taps and typing. */
@RunWith(RobolectricTestRunner.class)
public abstract class LoginSteps {
    protected oneSDKStubServer server;
    protected ExampleGameActivity game;
    protected final List<JSONObject> results = ExampleGameActivity.loginResults;
    private int seen;

    @Before
    public void startServer() throws Exception {
        ShadowChoreographer.setPostFrameCallbackDelay(16);   // frames come with the clock: the auto-login window's spinner never ends
        server = SdkTestSupport.startServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** The game starts and asks to log in; the SDK's login window opens and fetches the config. */
    protected oneSDKLoginView openLogin() throws InterruptedException {
        game = SdkTestSupport.startGame();
        oneSDKLoginView login = SdkTestSupport.nextWindow(oneSDKLoginView.class);
        waitFor("the config", () -> !saved("phone_md5_code").isEmpty());
        return login;
    }

    /** Runs the main looper a frame's time (a drawing frame holds the messages behind it until then). */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** Runs the main looper until the SDK's worker threads have brought the condition about. */
    protected static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 15000; !condition.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            idle();
        }
    }

    /** Taps a button; returns the window it opens (null: none expected). */
    protected static <T extends Activity> T tap(Activity window, int id, Class<T> opens) {
        window.findViewById(id).performClick();
        idle();
        return opens == null ? null : SdkTestSupport.nextWindow(opens);
    }

    protected static void type(Activity window, int id, String text) {
        ((EditText) window.findViewById(id)).setText(text);
    }

    protected static void logIn(oneSDKSelfLoginView self, String account, String password) {
        type(self, R.id.accountText, account);
        type(self, R.id.passwordText, password);
        tap(self, R.id.loginBtn, null);
    }

    /** The next answer of the game's login listener, which must be onSuccess or onFailed (tag). */
    protected JSONObject answer(String tag) throws Exception {
        waitFor("the login listener", () -> results.size() > seen);
        JSONObject result = results.get(seen++);
        assertTrue(result.toString(), result.has(tag));
        return result.getJSONObject(tag);
    }

    /** Lets the SDK's threads run a moment, for checking that nothing was sent. */
    protected static void pause() throws InterruptedException {
        Thread.sleep(500);
        idle();
    }

    protected static String saved(String key) {
        return oneSDKUtils.permanentLoad(RuntimeEnvironment.getApplication(), key);
    }

    /** Android destroys the windows that the SDK finished. */
    public static void destroy(Activity... windows) {
        for (Activity window : windows) {
            assertTrue(window.getClass().getSimpleName() + " is still open", window.isFinishing());
            ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(window);
        }
    }

    /** Whether the floating icon shows in the game's window. */
    protected boolean floatingIconShows() {
        return Player.floatIcon(game) != null;
    }
}
