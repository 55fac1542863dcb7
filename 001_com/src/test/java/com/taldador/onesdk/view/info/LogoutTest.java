/*
 * Logs out from the user-info window's exit button. With the server down, the logout shows
 * requestFailed and the game keeps running. With the server up, the logout is recorded under the
 * player's uid, the window finishes and System.exit(0) is reached. A security manager turns that
 * exit into a recorded status.
 */
package com.taldador.onesdk.view.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.taldador.onesdk.R;
import com.taldador.onesdk.example.ExampleGameActivity;
import com.taldador.onesdk.example.SdkTestSupport;
import com.taldador.onesdk.playerConfig.oneSDKPlayerConfig;
import com.taldador.onesdk.server.oneSDKStubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;

@RunWith(RobolectricTestRunner.class)
public class LogoutTest {
    /**
     * Declared volatile because the exit may be called on a thread other than the one polling it.
     */
    private volatile Integer exitStatus;

    @Test
    @SuppressWarnings("removal")
    public void logoutIsRecordedThenTheSdkWindowsCloseAndTheGameExits() throws Exception {
        oneSDKStubServer server = SdkTestSupport.startServer();
        try {
            ExampleGameActivity game = SdkTestSupport.startGame();
            Player.loginAsGuest();
            String uid = oneSDKPlayerConfig.getInstance().getUid();
            oneSDKUserInfoView info = Player.openUserInfo(game);
            System.setSecurityManager(new SecurityManager() { // stops System.exit where exit() reaches it
                @Override
                public void checkPermission(Permission perm) {
                }

                @Override
                public void checkExit(int status) {
                    exitStatus = status;
                    // Throwing stops the JVM from exiting, and the status is already recorded.
                    throw new SecurityException("exit " + status);
                }
            });
            try {
                server.stop();   // a failed logout is shown and the game goes on
                info.findViewById(R.id.exitBtn).performClick();
                SdkTestSupport.waitFor("the failed logout", () -> ShadowToast.showedToast(game.getString(R.string.requestFailed)));
                server.start();
                info.findViewById(R.id.exitBtn).performClick();
                SdkTestSupport.waitFor("the exit", () -> exitStatus != null);
            } finally {
                // The manager is removed even if waitFor fails, so later code can exit normally.
                System.setSecurityManager(null);
            }
            assertEquals(0, (int) exitStatus);
            // Index 0 is the successful logout, because the attempt made while stopped recorded
            // nothing.
            assertEquals(uid, server.logouts().get(0).getString("user_id"));
            assertTrue(info.isFinishing());
        } finally {
            server.stop();
        }
    }
}
