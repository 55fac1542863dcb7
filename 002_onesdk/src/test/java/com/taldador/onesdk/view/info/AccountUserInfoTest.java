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
import com.taldador.onesdk.view.forget.oneSDKForgetView;
import com.taldador.onesdk.view.login.oneSDKLoginView;
import com.taldador.onesdk.view.login.oneSDKSelfLoginView;
import com.taldador.onesdk.view.moreAccount.oneSDKMoreAccount;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** An account's user-info window, modify password, switch account (button and game), the more-account window. */
@RunWith(RobolectricTestRunner.class)
public class AccountUserInfoTest {
    private static final String EMAIL = "han@example.com";

    @Test
    public void anAccountModifiesItsPasswordSwitchesAndPicksAKeptAccount() throws Exception {
        oneSDKStubServer server = SdkTestSupport.startServer().setShowPayBtn("0");
        try {
            String uid = server.addAccount(EMAIL, "secret1");
            idLogin(startGame(), EMAIL, "secret1");
            JSONArray kept = new JSONArray(saved("oneSDKPlayerAccountAndOnline"));
            assertEquals(1, kept.length());
            assertEquals(EMAIL + " " + oneSDKPlayerConfig.getInstance().getOverdueTime(),
                    kept.getJSONObject(0).getString("account") + " " + kept.getJSONObject(0).getString("online"));

            oneSDKUserInfoView info = openUserInfo();
            assertEquals(EMAIL + " " + uid, text(info, R.id.accountPromptText) + " " + text(info, R.id.idPromptText));
            assertEquals(View.VISIBLE, info.findViewById(R.id.modifyBtn).getVisibility());
            assertEquals(View.GONE, info.findViewById(R.id.bindBtn).getVisibility());
            assertEquals(View.INVISIBLE, info.findViewById(R.id.payBtn).getVisibility());

            // modify password: only for the logged-in account
            click(info, R.id.modifyBtn);
            oneSDKForgetView modify = SdkTestSupport.nextWindow(oneSDKForgetView.class);
            assertEquals(EMAIL, text(modify, R.id.accountText));
            server.addAccount("other@example.com", "secret9");
            type(modify, R.id.accountText, "other@example.com");
            click(modify, R.id.getBtn);
            assertTrue(ShadowToast.showedToast(info.getString(R.string.noagreementaccount)));
            assertNull(server.lastCode("other@example.com"));
            type(modify, R.id.accountText, EMAIL);
            click(modify, R.id.getBtn);
            SdkTestSupport.waitFor("the code", () -> server.lastCode(EMAIL) != null);
            type(modify, R.id.VerificationCode, server.lastCode(EMAIL));
            type(modify, R.id.newPasswordText, "secret2");
            click(modify, R.id.okBtn);
            SdkTestSupport.waitFor("the new password", modify::isFinishing);
            assertTrue(ShadowToast.showedToast("password changed") && info.isFinishing());

            // switch account from the user-info window
            info = openUserInfo();
            click(info, R.id.switchBtn);
            SdkTestSupport.waitFor("the switch", () -> ExampleGameActivity.results.toString().contains("onSwitchAccountResult"));
            assertSwitched(info);

            // the more-account window, over the ID login window, sends the login of the account tapped
            oneSDK.sendLogin();
            oneSDKLoginView login = SdkTestSupport.nextWindow(oneSDKLoginView.class);
            click(login, R.id.idBtn);
            SdkTestSupport.nextWindow(oneSDKSelfLoginView.class);
            ListView list = Robolectric.setupActivity(oneSDKMoreAccount.class).findViewById(R.id.lv);
            assertEquals(1, list.getCount());
            View row = list.getAdapter().getView(0, null, list);
            assertEquals(EMAIL, ((TextView) row).getText().toString());
            list.performItemClick(row, 0, 0);
            SdkTestSupport.waitFor("the login answer", () -> ExampleGameActivity.results.toString().contains("wrong password"));

            // the new password logs in; the game's switch account ends the session
            idLogin(login, EMAIL, "secret2");
            assertEquals(1, new JSONArray(saved("oneSDKPlayerAccountAndOnline")).length());
            ExampleGameActivity.results.clear();
            info = openUserInfo();
            oneSDK.sendSwitchAccount();
            SdkTestSupport.waitFor("the switch", () -> ExampleGameActivity.results.toString().contains("onSwitchAccountResult"));
            assertSwitched(info);
        } finally {
            server.stop();
        }
    }

    private static void assertSwitched(oneSDKUserInfoView info) {
        assertEquals("", saved("onesdk_access_token") + saved("onesdk_access_account") + saved("onesdk_access_logintype"));
        assertEquals("", oneSDKPlayerConfig.getInstance().getUid());
        assertNull(floatIcon());
        assertTrue(info.isFinishing());
    }
}
