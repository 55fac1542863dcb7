/*
 * Runs the example game against the test server and checks that the first SDK window, the login
 * window, shows the buttons the server allows and holds the config it fetched. The test waits on a
 * saved device value as the sign that the config has arrived. It then prints the visible buttons
 * and checks the stored URLs, the button flags and the saved device value against the config.
 */
package com.taldador.onesdk.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.taldador.onesdk.R;
import com.taldador.onesdk.playerConfig.oneSDKPlayerConfig;
import com.taldador.onesdk.server.oneSDKStubServer;
import com.taldador.onesdk.utils.oneSDKUtils;
import com.taldador.onesdk.view.login.oneSDKLoginView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: the example game against the stand-in server (ID and Google login on, Facebook off),
 * printing what a player sees. The first SDK window fetches the config from the server.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGameRun {

    @Test
    public void theGameOpensTheLoginWindowWithTheServersButtons() throws Exception {
        // The three flags are "1" for shown and "0" for hidden, in the order ID, Facebook, Google,
        // as the assertions below read them.
        oneSDKStubServer server = SdkTestSupport.startServer().setButtons("1", "0", "1");
        try {
            ExampleGameActivity game = SdkTestSupport.startGame();
            oneSDKLoginView login = SdkTestSupport.nextWindow(oneSDKLoginView.class);
            View idBtn = login.findViewById(R.id.idBtn);
            // The saved phone_md5_code stays empty until the config answer is handled, so a
            // non-empty value means the worker thread is done.
            SdkTestSupport.waitFor("the config", () -> !oneSDKUtils.permanentLoad(game, "phone_md5_code").isEmpty());
            // Buttons are read only after the window reports focus and the looper drains, so
            // whatever the view does on gaining focus has already run.
            login.onWindowFocusChanged(true);
            SdkTestSupport.idle();

            // With the flags above, this prints "SDK window: oneSDKLoginView, buttons: idBtn
            // googleBtn", using the resource entry names of the visible buttons.
            StringBuilder seen = new StringBuilder("SDK window: " + login.getClass().getSimpleName() + ", buttons:");
            for (int id : new int[] {R.id.idBtn, R.id.facebookBtn, R.id.googleBtn}) {
                if (login.findViewById(id).getVisibility() == View.VISIBLE) {
                    seen.append(' ').append(login.getResources().getResourceEntryName(id));
                }
            }
            System.out.println(seen);

            oneSDKPlayerConfig config = oneSDKPlayerConfig.getInstance();
            // Each URL in the config is the server's base URL plus a path, so they point at
            // whichever port the server listens on.
            assertEquals(server.baseUrl() + "/login", config.getLoginFuncName());
            assertEquals(server.baseUrl() + "/authlogin", config.getAuthloginFuncName());
            assertTrue(config.getIdBtnIsCanShow() && config.getGoogleBtnIsCanShow() && !config.getFbBtnIsCanShow());
            assertEquals(config.getMacAddress(), oneSDKUtils.permanentLoad(game, "phone_md5_code"));
            assertEquals(View.VISIBLE, idBtn.getVisibility());
            assertFalse(login.findViewById(R.id.facebookBtn).getVisibility() == View.VISIBLE);
        } finally {
            // The port is fixed, so a server left running would hold it and block the next test's
            // start.
            server.stop();
        }
    }
}
