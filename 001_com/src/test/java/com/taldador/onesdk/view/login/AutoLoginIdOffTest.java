/*
 * Checks that a saved earlier session does not log in by itself when the server has turned ID
 * login off. The auto-login window opens, hands over to the login window, clears the saved token
 * and tells the game nothing.
 */
package com.taldador.onesdk.view.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.taldador.onesdk.example.SdkTestSupport;
import com.taldador.onesdk.utils.oneSDKUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Job 7: with the ID login turned off by the server, the auto-login window goes to the login window. */
public class AutoLoginIdOffTest extends LoginSteps {

    @Test
    public void theAutoLoginWindowSwitchesToTheLoginWindow() throws Exception {
        // The first of the three flags is the ID login's, off here.
        server.setButtons("0", "1", "1");
        for (String[] kept : new String[][] {{"onesdk_access_token", "t-earlier"},
                {"onesdk_access_account", "ann@example.com"}, {"onesdk_access_logintype", "2"}}) {
            oneSDKUtils.permanentSave(RuntimeEnvironment.getApplication(), kept[0], kept[1]);   // an earlier session's
        }
        game = SdkTestSupport.startGame();
        oneSDKAutoLoginView auto = SdkTestSupport.nextWindow(oneSDKAutoLoginView.class);
        // The hand-over happens on SDK worker threads, so the looper runs until another Activity
        // start is queued.
        waitFor("another window", () ->
                shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        SdkTestSupport.nextWindow(oneSDKLoginView.class);
        assertTrue(auto.isFinishing());
        assertEquals("", saved("onesdk_access_token"));
        assertTrue(results.isEmpty());
    }
}
