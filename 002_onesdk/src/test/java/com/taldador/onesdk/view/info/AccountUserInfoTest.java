/*
 * Runs one long scenario for a password account: ID login, the user-info window, changing the
 * password, switching account from the window and from the game, and picking a kept account in the
 * more-account window. Each step relies on the server accounts and the device's saved keys left by
 * the step before, so the order matters. For example, the second login must use the password set
 * in the modify step. ExampleGameActivity.results collects the game's callbacks and is cleared
 * before every step whose answer is read at index 0.
 */
package com.taldador.onesdk.view.info;

import static com.taldador.onesdk.view.info.PlayerSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.taldador.onesdk.R;
import com.taldador.onesdk.example.ExampleGameActivity;
import com.taldador.onesdk.example.SdkTestSupport;
import com.taldador.onesdk.onesdk.oneSDK;
import com.taldador.onesdk.playerConfig.oneSDKPlayerConfig;
import com.taldador.onesdk.server.oneSDKStubServer;
import com.taldador.onesdk.utils.oneSDKUtils;
import com.taldador.onesdk.view.oneSDKBaseActivity;
import com.taldador.onesdk.view.forget.oneSDKForgetView;
import com.taldador.onesdk.view.login.oneSDKLoginView;
import com.taldador.onesdk.view.login.oneSDKSelfLoginView;
import com.taldador.onesdk.view.moreAccount.oneSDKMoreAccount;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** An account's user-info window, modify password, switch account (button and game), the more-account window. */
@RunWith(RobolectricTestRunner.class)
public class AccountUserInfoTest {
    private static final String EMAIL = "han@example.com";

    @Test
    public void anAccountModifiesItsPasswordSwitchesAndPicksAKeptAccount() throws Exception {
        // setShowPayBtn("0") is why the pay button is INVISIBLE in the user-info window below.
        oneSDKStubServer server = SdkTestSupport.startServer().setShowPayBtn("0");
        try {
            String uid = server.addAccount(EMAIL, "secret1");
            idLogin(startGame(), EMAIL, "secret1");
            // The device keeps a JSON list of the accounts that have logged in, and each entry's
            // online value equals the player config's overdue time.
            JSONArray kept = new JSONArray(saved("oneSDKPlayerAccountAndOnline"));
            assertEquals(1, kept.length());
            assertEquals(EMAIL + " " + oneSDKPlayerConfig.getInstance().getOverdueTime(),
                    kept.getJSONObject(0).getString("account") + " " + kept.getJSONObject(0).getString("online"));

            oneSDKUserInfoView info = openUserInfo();
            // The window shows the account name and the uid that the server returned when the
            // account was added.
            assertEquals(EMAIL + " " + uid, text(info, R.id.accountPromptText) + " " + text(info, R.id.idPromptText));
            assertEquals(View.VISIBLE, info.findViewById(R.id.modifyBtn).getVisibility());
            assertEquals(View.GONE, info.findViewById(R.id.bindBtn).getVisibility());
            assertEquals(View.INVISIBLE, info.findViewById(R.id.payBtn).getVisibility());

            // modify password: only for the logged-in account
            click(info, R.id.modifyBtn);
            oneSDKForgetView modify = SdkTestSupport.nextWindow(oneSDKForgetView.class);
            assertEquals(EMAIL, text(modify, R.id.accountText));
            String otherUid = server.addAccount("other@example.com", "secret9");
            // Typing another account, even one the server knows, is refused with
            // noagreementaccount, and no code is sent to that account.
            type(modify, R.id.accountText, "other@example.com");
            click(modify, R.id.getBtn);
            assertTrue(ShadowToast.showedToast(info.getString(R.string.noagreementaccount)));
            assertNull(server.lastCode("other@example.com"));
            type(modify, R.id.accountText, EMAIL);
            click(modify, R.id.getBtn);
            // The code is sent asynchronously, so the test polls the stub for it and then types it
            // in.
            SdkTestSupport.waitFor("the code", () -> server.lastCode(EMAIL) != null);
            type(modify, R.id.VerificationCode, server.lastCode(EMAIL));
            type(modify, R.id.newPasswordText, "secret2");
            click(modify, R.id.okBtn);
            SdkTestSupport.waitFor("the new password", () -> ShadowToast.showedToast("password changed"));
            // A successful change closes both the modify window and the user-info window.
            assertTrue(modify.isFinishing() && info.isFinishing());

            // switch account from the user-info window
            info = openUserInfo();
            click(info, R.id.switchBtn);
            SdkTestSupport.waitFor("the switch", () -> ExampleGameActivity.results.toString().contains("onSwitchAccountResult"));
            assertSwitched(info);

            // the new password logs in; the game's switch account ends the session
            oneSDK.sendLogin();
            idLogin(SdkTestSupport.nextWindow(oneSDKLoginView.class), EMAIL, "secret2");
            // Logging in again with the same account does not add a second entry to the kept list.
            assertEquals(1, new JSONArray(saved("oneSDKPlayerAccountAndOnline")).length());
            ExampleGameActivity.results.clear();
            info = openUserInfo();
            oneSDK.sendSwitchAccount();
            SdkTestSupport.waitFor("the switch", () -> ExampleGameActivity.results.toString().contains("onSwitchAccountResult"));
            assertSwitched(info);

            // a second account on this device, switched out; the more-account window, opened from the
            // ID login window, logs in the account tapped with no password
            oneSDK.sendLogin();
            idLogin(SdkTestSupport.nextWindow(oneSDKLoginView.class), "other@example.com", "secret9");
            // The second account is switched out so the next sendLogin opens the login window
            // again. results is cleared after the idle, so the switch callback is not read as the
            // login answer.
            oneSDK.sendSwitchAccount();
            SdkTestSupport.idle();
            ExampleGameActivity.results.clear();
            oneSDK.sendLogin();
            oneSDKLoginView login = SdkTestSupport.nextWindow(oneSDKLoginView.class);
            click(login, R.id.idBtn);
            oneSDKSelfLoginView self = SdkTestSupport.nextWindow(oneSDKSelfLoginView.class);
            click(self, R.id.moreAccountBtn);
            oneSDKMoreAccount more = SdkTestSupport.nextWindow(oneSDKMoreAccount.class);
            ListView list = more.findViewById(R.id.lv);
            // Both accounts are kept on the device, and row 1 is expected to be the second
            // account.
            assertEquals(2, list.getCount());
            View row = list.getAdapter().getView(1, null, list);
            assertEquals("other@example.com", ((TextView) row).getText().toString());
            list.performItemClick(row, 1, 0);
            SdkTestSupport.waitFor("the login answer", () -> !ExampleGameActivity.results.isEmpty());
            JSONObject r = ExampleGameActivity.results.get(0).getJSONObject("onLoginResult");
            // The tapped account logs in with code 200, its own uid and loginType 2, and all three
            // windows close.
            assertEquals("200 " + otherUid + " 2", r.optString("code") + " " + r.optString("uid") + " " + r.optInt("loginType"));
            assertTrue(login.isFinishing() && self.isFinishing() && more.isFinishing());

            // no password from another device: refused, no login
            oneSDK.sendSwitchAccount();
            SdkTestSupport.idle();
            ExampleGameActivity.results.clear();
            oneSDK.sendLogin();
            click(SdkTestSupport.nextWindow(oneSDKLoginView.class), R.id.idBtn);
            self = SdkTestSupport.nextWindow(oneSDKSelfLoginView.class);
            // A different saved device code, followed by a config fetch, is what makes the server
            // refuse the same tap with 403. The ID login window stays open and no uid is set.
            oneSDKUtils.permanentSave(self, "phone_md5_code", "0a1b2c3d");
            oneSDKBaseActivity.doSDKInterfaceInfo();   // the SDK's config fetch, with the saved device code
            click(self, R.id.moreAccountBtn);
            list = SdkTestSupport.nextWindow(oneSDKMoreAccount.class).findViewById(R.id.lv);
            list.performItemClick(list.getAdapter().getView(1, null, list), 1, 0);
            SdkTestSupport.waitFor("the refusal", () -> !ExampleGameActivity.results.isEmpty());
            assertEquals(403, ExampleGameActivity.results.get(0).getJSONObject("onLoginResult").getInt("code"));
            assertTrue(!self.isFinishing() && oneSDKPlayerConfig.getInstance().getUid().isEmpty());
        } finally {
            server.stop();
        }
    }

    /**
     * Checks what every switch must leave behind. The three saved values are joined so one
     * assertion proves all of them empty; the uid must be empty, the floating icon gone and the
     * window closing.
     */
    private static void assertSwitched(oneSDKUserInfoView info) {
        assertEquals("", saved("onesdk_access_token") + saved("onesdk_access_account") + saved("onesdk_access_logintype"));
        assertEquals("", oneSDKPlayerConfig.getInstance().getUid());
        assertNull(floatIcon());
        assertTrue(info.isFinishing());
    }
}
