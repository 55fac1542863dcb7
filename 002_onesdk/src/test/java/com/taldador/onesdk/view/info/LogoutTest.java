/*
 * Checks the logout path end to end: a guest logs in, the exit button of the user-info window is
 * clicked, and the test then expects exit status 0, a logout record on the server for that uid,
 * and both the game and the info window finishing. A security manager installed for the test
 * records the status and turns System.exit into an exception, so the JVM keeps running and the
 * status can be asserted.
 */
package com.taldador.onesdk.view.info;

import static com.taldador.onesdk.view.info.PlayerSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.taldador.onesdk.R;
import com.taldador.onesdk.example.SdkTestSupport;
import com.taldador.onesdk.playerConfig.oneSDKPlayerConfig;
import com.taldador.onesdk.server.oneSDKStubServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.Permission;

/** Logout: the server records it, then the SDK ends the game (stopped at System.exit here). */
@RunWith(RobolectricTestRunner.class)
public class LogoutTest {
    /**
     * The exit hook writes this and the test thread polls it, so it is volatile; null means no
     * exit has been attempted yet.
     */
    private static volatile Integer exitStatus;

    @Test
    public void logoutIsRecordedThenTheGameEnds() throws Exception {
        oneSDKStubServer server = SdkTestSupport.startServer();
        System.setSecurityManager(new SecurityManager() {
            // Left empty so that every other permission check passes and only exits are
            // intercepted.
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                exitStatus = status;
                // Throwing stops System.exit from ending the test JVM; the status is stored first
                // so the assertion below can read it.
                throw new SecurityException("the test stops System.exit(" + status + ")");
            }
        });
        try {
            guestLogin();
            String uid = oneSDKPlayerConfig.getInstance().getUid();
            oneSDKUserInfoView info = openUserInfo();
            click(info, R.id.exitBtn);
            // The exit can come after the click returns, so the test polls until the hook has
            // fired.
            SdkTestSupport.waitFor("the exit", () -> exitStatus != null);
            assertEquals(0, (int) exitStatus);
            JSONObject logout = server.logouts().get(0);
            // Both fields are compared as one string so a mismatch shows both; a guest's nickname
            // is expected to be "Guest" plus its uid, e.g. uid 42 gives "42 Guest42".
            assertEquals(uid + " Guest" + uid, logout.getString("user_id") + " " + logout.getString("nickName"));
            assertTrue(game.isFinishing() && info.isFinishing());
        } finally {
            // Runs in finally so a failed assertion cannot leave exits blocked for later tests.
            System.setSecurityManager(null);
            server.stop();
        }
    }
}
