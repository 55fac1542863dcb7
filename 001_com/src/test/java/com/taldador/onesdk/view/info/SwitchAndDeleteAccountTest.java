/*
 * Tests switching and deleting an account from the user-info window before the game has set a
 * switch listener. Each path must leave the player signed out, with empty saved token and account,
 * an empty uid and no floating icon. A fresh guest login is needed after each path. It finally
 * checks that the game's own sendSwitchAccount calls its listener and also signs the player out.
 */
package com.taldador.onesdk.view.info;

import static com.taldador.onesdk.view.login.LoginSteps.destroy;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.Button;

import com.taldador.onesdk.R;
import com.taldador.onesdk.example.ExampleGameActivity;
import com.taldador.onesdk.example.SdkTestSupport;
import com.taldador.onesdk.onesdk.oneSDK;
import com.taldador.onesdk.playerConfig.oneSDKPlayerConfig;
import com.taldador.onesdk.server.oneSDKStubServer;
import com.taldador.onesdk.utils.oneSDKUtils;
import com.taldador.onesdk.view.login.oneSDKLoginView;
import com.taldador.onesdk.view.showTips.oneSDKEliminateTipsView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Switch account and delete account from the user-info window, with no switch listener yet; then the game's switch. */
@RunWith(RobolectricTestRunner.class)
public class SwitchAndDeleteAccountTest {
    /**
     * Counts calls to the game's switch listener.
     */
    private int switched;

    @Test
    public void thePlayerSwitchesAndDeletesBeforeTheGameSetsASwitchListenerThenTheGameSwitches() throws Exception {
        oneSDKStubServer server = SdkTestSupport.startServer();
        try {
            ExampleGameActivity game = SdkTestSupport.startGame();
            Player.loginAsGuest();
            oneSDKUserInfoView info = Player.openUserInfo(game);
            info.findViewById(R.id.switchBtn).performClick();
            SdkTestSupport.idle();
            // The switch finishes the window at once and shows both messages, even though no
            // listener exists yet.
            assertTrue(info.isFinishing());
            assertTrue(ShadowToast.showedToast(game.getString(R.string.noSwitchAccountListener)));
            assertTrue(ShadowToast.showedToast(game.getString(R.string.switchSuccess)));
            assertSignedOut(game);
            destroy(info);

            // After signing out, the next login again starts from sendLogin, which opens the login
            // window that loginAsGuest expects.
            oneSDK.sendLogin(ExampleGameActivity.LOGIN_LISTEN);
            Player.loginAsGuest();
            // The uid is kept to check that the server drops this user.
            String uid = oneSDKPlayerConfig.getInstance().getUid();
            info = Player.openUserInfo(game);
            info.findViewById(R.id.clearBtn).performClick();
            oneSDKEliminateTipsView delete = SdkTestSupport.nextWindow(oneSDKEliminateTipsView.class);
            Button confirm = delete.findViewById(R.id.confirmBtn);
            assertFalse(confirm.isEnabled());
            // The confirm button stays disabled for a delay that 16 s of looper time is enough to
            // cover.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
            assertTrue(confirm.isEnabled());
            confirm.performClick();
            SdkTestSupport.waitFor("the deletion", () -> ShadowToast.showedToast(game.getString(R.string.deleteAccount)));
            // The server has no record left under the deleted uid.
            assertNull(server.user(uid));
            assertSignedOut(game);
            destroy(delete, info);

            oneSDK.sendLogin(ExampleGameActivity.LOGIN_LISTEN);
            Player.loginAsGuest();
            // A new guest login gets a different uid from the deleted one.
            assertNotEquals(uid, oneSDKPlayerConfig.getInstance().getUid());
            oneSDK.sendSwitchAccount(() -> switched++);   // the game's listener, set after the player's switch
            SdkTestSupport.idle();
            // After one looper run, the listener has been called exactly once and the player is
            // signed out.
            assertEquals(1, switched);
            assertSignedOut(game);
            oneSDK.sendLogin(ExampleGameActivity.LOGIN_LISTEN);
            // After the game's own switch, sendLogin opens the login window again.
            SdkTestSupport.nextWindow(oneSDKLoginView.class);
        } finally {
            server.stop();
        }
    }

    /**
     * Signed out means both saved login values read empty, the config has no uid, and the floating
     * icon is gone from the game's window.
     */
    private static void assertSignedOut(Activity game) {
        assertEquals("", oneSDKUtils.permanentLoad(game, "onesdk_access_token"));
        assertEquals("", oneSDKUtils.permanentLoad(game, "onesdk_access_account"));
        assertEquals("", oneSDKPlayerConfig.getInstance().getUid());
        assertNull(Player.floatIcon(game));
    }
}
