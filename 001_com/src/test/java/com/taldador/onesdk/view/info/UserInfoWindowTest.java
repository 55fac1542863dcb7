package com.taldador.onesdk.view.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.taldador.onesdk.R;
import com.taldador.onesdk.example.ExampleGameActivity;
import com.taldador.onesdk.example.SdkTestSupport;
import com.taldador.onesdk.http.oneSDKHttpManager;
import com.taldador.onesdk.playerConfig.oneSDKPlayerConfig;
import com.taldador.onesdk.server.oneSDKStubServer;
import com.taldador.onesdk.utils.oneSDKUtils;
import com.taldador.onesdk.view.forget.oneSDKForgetView;
import com.taldador.onesdk.view.oneSDKBaseActivity;
import com.taldador.onesdk.view.openWeb.oneSDKOpenWeb;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The floating icon's user-info window of a guest: pay button, bind, then (an account now) modify password. */
@RunWith(RobolectricTestRunner.class)
public class UserInfoWindowTest {
    /**
     * Started inside the test and stopped in its finally block; submitCode and login read codes
     * and the base URL from it, so they need it running.
     */
    private oneSDKStubServer server;

    @Test
    public void aGuestPaysOnTheFloatingPageBindsAnEmailThenChangesThePassword() throws Exception {
        server = SdkTestSupport.startServer();
        try {
            ExampleGameActivity game = SdkTestSupport.startGame();
            Player.loginAsGuest();
            oneSDKPlayerConfig config = oneSDKPlayerConfig.getInstance();
            String uid = config.getUid();

            oneSDKUserInfoView info = Player.openUserInfo(game);
            // A guest's account shows as guest_ followed by the uid and its name as Guest followed
            // by the uid, e.g. uid 17 gives guest_17 and Guest17.
            assertEquals("guest_" + uid, text(info, R.id.accountPromptText));
            assertEquals(uid, text(info, R.id.idPromptText));
            assertEquals("Guest" + uid, text(info, R.id.namePrompttText));
            // Before binding, a guest sees bind and pay but not modify; the reverse is checked
            // after the bind.
            assertEquals(View.VISIBLE, info.findViewById(R.id.bindBtn).getVisibility());
            assertEquals(View.GONE, info.findViewById(R.id.modifyBtn).getVisibility());
            assertEquals(View.VISIBLE, info.findViewById(R.id.payBtn).getVisibility());

            info.findViewById(R.id.payBtn).performClick();
            oneSDKOpenWeb page = SdkTestSupport.nextWindow(oneSDKOpenWeb.class);
            // The page's URL is the server's base URL plus /pH5PayMent, with the uid passed as
            // sdkuid.
            assertEquals(server.baseUrl() + "/pH5PayMent?sdkuid=" + uid, page.getIntent().getStringExtra("urlPath"));
            oneSDKHttpManager.get(server.floatingPayUrl(uid)); // the player's tap on the page's pay link
            // The page finishes by itself once the server reports the payment; waitFor runs the
            // looper until then.
            SdkTestSupport.waitFor("the paid page to close", page::isFinishing);

            String email = "bound@example.com";
            info.findViewById(R.id.bindBtn).performClick();
            submitCode(SdkTestSupport.nextWindow(oneSDKForgetView.class), email, "secret1");
            // The bind is done when the config's login type becomes "2"; the server's user record
            // must show the same type as the number 2.
            SdkTestSupport.waitFor("the bind", () -> "2".equals(config.getLoginType()));
            assertEquals(email, config.getAccount());
            assertEquals(email, oneSDKUtils.permanentLoad(game, "onesdk_access_account"));
            assertEquals(2, server.user(uid).getInt("type"));
            // A successful bind also finishes the info window, so it is opened again below.
            assertTrue(info.isFinishing());

            info = Player.openUserInfo(game);
            assertEquals(View.VISIBLE, info.findViewById(R.id.modifyBtn).getVisibility());
            assertEquals(View.GONE, info.findViewById(R.id.bindBtn).getVisibility());
            info.findViewById(R.id.modifyBtn).performClick();
            oneSDKForgetView modify = SdkTestSupport.nextWindow(oneSDKForgetView.class);
            assertEquals(email, text(modify, R.id.accountText));
            // Asking for a code for an address other than the bound email must be refused with the
            // noagreementaccount toast, and no code may be issued for it.
            Player.type(modify, R.id.accountText, "other@example.com");
            modify.findViewById(R.id.getBtn).performClick();
            SdkTestSupport.idle();
            assertTrue(ShadowToast.showedToast(modify.getString(R.string.noagreementaccount)));
            assertNull(server.lastCode("other@example.com"));
            submitCode(modify, email, "newpass1");
            SdkTestSupport.waitFor("the new password", modify::isFinishing);
            // Only the new password works afterwards: 200 for it, 403 for the old one.
            assertEquals(200, login(email, "newpass1").getInt("code"));
            assertEquals(403, login(email, "secret1").getInt("code"));
        } finally {
            server.stop();
        }
    }

    /** Asks for the code for this email, then sends it with the new password. */
    private void submitCode(oneSDKForgetView window, String email, String password) {
        // Serves both the bind and the modify windows, since both are oneSDKForgetView; the code
        // is read from the server once issued, so the server must be running.
        Player.type(window, R.id.accountText, email);
        window.findViewById(R.id.getBtn).performClick();
        SdkTestSupport.waitFor("the code", () -> server.lastCode(email) != null);
        Player.type(window, R.id.VerificationCode, server.lastCode(email));
        Player.type(window, R.id.newPasswordText, password);
        window.findViewById(R.id.okBtn).performClick();
    }

    private JSONObject login(String email, String password) throws Exception {
        // The request carries the SDK's base fields plus account and password; SIGN is computed by
        // sortAndSHA256 over the fields already in json, so it is added after all of them.
        JSONObject json = oneSDKBaseActivity.getBaseJson().put("account", email).put("password", password);
        json.put("SIGN", oneSDKUtils.Companion.sortAndSHA256(json));
        // The server's reply is parsed as JSON so the caller can read its code.
        return new JSONObject(oneSDKHttpManager.post(server.baseUrl() + "/login", json));
    }

    private static String text(Activity window, int id) {
        // Casts to TextView, so id must name a TextView or a subclass such as EditText.
        return ((TextView) window.findViewById(id)).getText().toString();
    }
}
