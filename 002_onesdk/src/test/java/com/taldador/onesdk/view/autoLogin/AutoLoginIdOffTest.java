/*
 * Saves a token, an account and a login type as if from an earlier session, then starts the game
 * while the stub server, set up with ID login turned off, is not yet running. The first auto-login
 * window is destroyed while it waits, and the test checks that the timer thread it started ends.
 * After the server starts, the next auto-login window finishes and opens the login window. The
 * saved token and login type are cleared, and the game receives no result.
 */
package com.taldador.onesdk.view.autoLogin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.taldador.onesdk.example.ExampleGameActivity;
import com.taldador.onesdk.example.SdkTestSupport;
import com.taldador.onesdk.onesdk.oneSDK;
import com.taldador.onesdk.server.oneSDKStubServer;
import com.taldador.onesdk.utils.oneSDKUtils;
import com.taldador.onesdk.view.login.oneSDKLoginView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Set;

/** A saved token while the server has turned the ID login off: the token is dropped and the login window opens. */
@RunWith(RobolectricTestRunner.class)
public class AutoLoginIdOffTest {

    @Test
    public void theSavedTokenIsClearedAndTheLoginWindowOpens() throws Exception {
        // The server is built here but not started until after the first window is destroyed, so
        // that window gets no answer.
        oneSDKStubServer server = new oneSDKStubServer(SdkTestSupport.PORT, SdkTestSupport.APP_ID, SdkTestSupport.APP_KEY)
                .setButtons("0", "1", "1");
        try {
            android.app.Application app = RuntimeEnvironment.getApplication();
            oneSDKUtils.permanentSave(app, "onesdk_access_token", "token-of-yesterday");
            oneSDKUtils.permanentSave(app, "onesdk_access_account", "ann@mail.com");
            oneSDKUtils.permanentSave(app, "onesdk_access_logintype", "2");
            SdkTestSupport.startGame();
            // first the server is not up, and Android destroys the window while it waits: its wait ends
            Set<Thread> before = Thread.getAllStackTraces().keySet();
            SdkTestSupport.nextWindow(oneSDKAutoLoginView.class);
            Thread timer = Thread.getAllStackTraces().keySet().stream()
                    .filter(t -> t.getName().startsWith("Timer-") && !before.contains(t)).findFirst().get();
            SdkTestSupport.lastWindow.destroy();
            SdkTestSupport.waitFor("the destroyed window's timer to end", () -> !timer.isAlive());
            server.start();
            oneSDK.openLoginView(2);
            oneSDKAutoLoginView auto = SdkTestSupport.nextWindow(oneSDKAutoLoginView.class);
            // The login window is started only after the server's answer arrives, so the test
            // polls for it.
            SdkTestSupport.waitFor("the next window", () -> shadowOf(app).peekNextStartedActivity() != null);
            SdkTestSupport.nextWindow(oneSDKLoginView.class);
            assertTrue(auto.isFinishing());
            // Only the token and the login type are checked as cleared; the saved account is not
            // checked.
            assertEquals("", oneSDKUtils.permanentLoad(app, "onesdk_access_token"));
            assertEquals("", oneSDKUtils.permanentLoad(app, "onesdk_access_logintype"));
            assertTrue(ExampleGameActivity.results.isEmpty());
        } finally {
            server.stop();
        }
    }
}
