/*
 * Runs one scenario for a guest through the user-info window: the displayed fields, real-name
 * checks, the pay button, binding to an account and deleting the account. The steps share one uid
 * and one server, so later checks depend on earlier ones. After the bind, the same uid is an
 * account, which is why the modify button shows in the delete step.
 */
package com.taldador.onesdk.view.info;

import static com.taldador.onesdk.view.info.PlayerSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.taldador.onesdk.R;
import com.taldador.onesdk.example.ExampleGameActivity;
import com.taldador.onesdk.example.SdkTestSupport;
import com.taldador.onesdk.playerConfig.oneSDKPlayerConfig;
import com.taldador.onesdk.server.oneSDKStubServer;
import com.taldador.onesdk.view.forget.oneSDKForgetView;
import com.taldador.onesdk.view.openWeb.oneSDKOpenWeb;
import com.taldador.onesdk.view.realName.oneSDKRealNameView;
import com.taldador.onesdk.view.showTips.oneSDKEliminateTipsView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** A guest's user-info window: its fields and buttons, real-name, the pay button, bind, delete account. */
@RunWith(RobolectricTestRunner.class)
public class GuestUserInfoTest {

    @Test
    public void aGuestUsesTheUserInfoWindow() throws Exception {
        oneSDKStubServer server = SdkTestSupport.startServer();
        try {
            guestLogin();
            String uid = oneSDKPlayerConfig.getInstance().getUid();
            oneSDKUserInfoView info = openUserInfo();
            // The displayed fields are built from the uid: uid 123 would show the account
            // "guest_123", the ID "123" and the name "Guest123".
            assertEquals("guest_" + uid, text(info, R.id.accountPromptText));
            assertEquals(uid, text(info, R.id.idPromptText));
            assertEquals("Guest" + uid, text(info, R.id.namePrompttText));
            for (int id : new int[] {R.id.bindBtn, R.id.payBtn, R.id.realNameBtn}) {
                assertEquals(View.VISIBLE, info.findViewById(id).getVisibility());
            }
            // A guest has no password, so modify is GONE while bind, pay and real-name are shown.
            assertEquals(View.GONE, info.findViewById(R.id.modifyBtn).getVisibility());

            // real-name: an empty name and a malformed number are refused and nothing is sent
            click(info, R.id.realNameBtn);
            oneSDKRealNameView realName = SdkTestSupport.nextWindow(oneSDKRealNameView.class);
            // The ID is typed first with the name still empty, so the refusal here comes from the
            // empty name.
            type(realName, R.id.idText, "11010119900307777X");
            click(realName, R.id.confirmBtn);
            assertTrue(ShadowToast.showedToast(info.getString(R.string.realName)));
            type(realName, R.id.nameText, "Li Lei");
            // The ten-character ID is refused with idFailed, and the server must have received
            // nothing from either attempt.
            type(realName, R.id.idText, "1101011990");
            click(realName, R.id.confirmBtn);
            assertTrue(ShadowToast.showedToast(info.getString(R.string.idFailed)));
            assertTrue(server.realNames().isEmpty());
            // The 18-character ID with a name is accepted, and the record reaches the server with
            // the guest's uid, the name and the ID number.
            type(realName, R.id.idText, "11010119900307777X");
            click(realName, R.id.confirmBtn);
            waitForToast(info.getString(R.string.realNameSuccess));
            JSONObject record = server.realNames().get(0);
            assertEquals(uid + " Li Lei 11010119900307777X",
                    record.getString("user_id") + " " + record.getString("name") + " " + record.getString("id_number"));

            // pay button: the floating pay page of this user, closed once the server reports the payment
            click(info, R.id.payBtn);
            oneSDKOpenWeb web = SdkTestSupport.nextWindow(oneSDKOpenWeb.class);
            // The pay page loads the floating pay URL for this uid and stays open until the
            // server's floating pay URL for that uid is tapped.
            assertEquals(server.baseUrl() + "/pH5PayMent?sdkuid=" + uid,
                    shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());
            assertFalse(web.isFinishing());
            tap(server.floatingPayUrl(uid));
            SdkTestSupport.waitFor("the pay page to close", web::isFinishing);

            // bind: the guest becomes an account
            click(info, R.id.bindBtn);
            // Bind reuses the forget window: account, emailed code and new password. Success
            // closes both windows and makes the login type 2, both locally and on the server.
            oneSDKForgetView bind = SdkTestSupport.nextWindow(oneSDKForgetView.class);
            type(bind, R.id.accountText, "lily@example.com");
            click(bind, R.id.getBtn);
            SdkTestSupport.waitFor("the code", () -> server.lastCode("lily@example.com") != null);
            type(bind, R.id.VerificationCode, server.lastCode("lily@example.com"));
            type(bind, R.id.newPasswordText, "secret1");
            click(bind, R.id.okBtn);
            SdkTestSupport.waitFor("the bind", bind::isFinishing);
            assertTrue(info.isFinishing());
            assertEquals(2, oneSDKPlayerConfig.getInstance().getLoginType());
            assertEquals(2, server.user(uid).getInt("type"));
            assertEquals("lily@example.com", saved("oneSDKAccount"));

            // delete account: the confirm button waits 15 s, then the server deletes the user and the SDK switches
            info = openUserInfo();
            assertEquals(View.VISIBLE, info.findViewById(R.id.modifyBtn).getVisibility());
            // The device code is read before the delete so the test can require a new one
            // afterwards.
            String device = saved("phone_md5_code");
            click(info, R.id.clearBtn);
            oneSDKEliminateTipsView delete = SdkTestSupport.nextWindow(oneSDKEliminateTipsView.class);
            assertFalse(delete.findViewById(R.id.confirmBtn).isEnabled());
            // The confirm button stays disabled until 15 s of main-looper time have passed.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
            assertTrue(delete.findViewById(R.id.confirmBtn).isEnabled());
            click(delete, R.id.confirmBtn);
            SdkTestSupport.waitFor("the switch", () -> ExampleGameActivity.results.toString().contains("onSwitchAccountResult"));
            // The server no longer has the user. The SDK saves a new, non-empty device code and
            // clears the saved account, token and login type.
            assertNull(server.user(uid));
            SdkTestSupport.waitFor("a new device code", () -> !saved("phone_md5_code").isEmpty() && !saved("phone_md5_code").equals(device));
            assertEquals("", saved("oneSDKAccount") + saved("onesdk_access_token") + saved("onesdk_access_logintype"));
            assertNull(floatIcon());
            assertTrue(delete.isFinishing() && info.isFinishing());
        } finally {
            server.stop();
        }
    }
}
